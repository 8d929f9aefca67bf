/*
 * Base activity for the app's screens: it opens a DocSetDB on resume and closes it on pause, so db
 * is usable only between those two calls. It also reads default preferences and lets the action
 * bar title wrap to two lines. A left-to-right swipe across the middle band of the screen finishes
 * the activity. Any dialog id that is a string resource id, collected once at class load from
 * R.string's fields, becomes a plain message dialog.
 */
package net.quanotix.fadosh;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import net.quanotix.util.Log;

public class FadoshActivity extends SherlockActivity {
    /**
     * Filled by the static block with the int value of every declared field of R.string;
     * onCreateDialog uses it to recognise message ids.
     */
    public static final Set<Integer> rStringId =new HashSet<Integer>();
    private final String TAG=getClass().getName();
    static {
        Field[] fields=R.string.class.getDeclaredFields();
        for (int index = 0; index < fields.length; index++) {

            try {
                // The fields are static, so getInt ignores the object passed to it.
                rStringId.add(fields[index].getInt(R.string.class));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            
        }
    }
    protected SharedPreferences sharedPref;
    public DocSetDB db;
    protected GestureDetector mGestureDetector;
    protected DisplayMetrics dm;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPref=PreferenceManager.getDefaultSharedPreferences(this);
        db=new DocSetDB(this);

        mGestureDetector=new GestureDetector(this,mOnGestureListener);
        dm=dm();
        
        

        // getIdentifier returns 0 when the platform has no such id, and the action bar library's
        // own title id is used then.
        int id = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        if(id == 0) {
          id = R.id.abs__action_bar_title;
        }
        // When no title view is found, nothing is changed.
        TextView title = (TextView) findViewById(id);
        if (title != null){
            title.setSingleLine(false);
            title.setMaxLines(2);
            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                
        }
       }
    

    private final GestureDetector.SimpleOnGestureListener mOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
            private final int SWIPE_MIN_DISTANCE = 90;
            private final int SWIPE_MAX_OFF_PATH = 250;
            private final int SWIPE_THRESHOLD_VELOCITY = 150;
            
            @Override
            public boolean onFling(MotionEvent ev1,MotionEvent ev2, float velocityX, float velocityY) {
                // Only flings that start between 35% and 70% of the screen height count: on an 800
                // px tall display that is y from 280 to 560.
                int topThreasiold=(int) (dm.heightPixels*.35f);
                int bottomThreasiold=(int) (dm.heightPixels*.7f);
                try {
                    float y1 = ev1.getY();
                    float x1 = ev1.getX();
                    float y2 = ev2.getY();
                    float x2 = ev2.getX();
                    Log.e(TAG,"y1"+y1);

                    boolean isGestureArea= (y1>topThreasiold && y1<bottomThreasiold);
                    boolean left2right=x2-x1 > 0 ;
                    // The swipe also needs at most 250 px of vertical drift, more than 90 px of
                    // rightward travel and a horizontal speed over 150 px per second.
                    boolean verticalMove=Math.abs(y1-y2) > SWIPE_MAX_OFF_PATH ;
                    boolean justMotion = (x2-x1) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY;

                    Log.e(TAG,"isGestureArea :" +isGestureArea+
                              "   left2right:"+left2right+
                              "   !verticalMove:"+!verticalMove+
                              "   justMotion :"+justMotion);
                    if(isGestureArea && left2right && !verticalMove &&justMotion){
                        FadoshActivity.this.back();
                    }
                    
                } catch (Exception e) {

                }
                // false is returned even after back(), so the fling is never reported as consumed;
                // any exception while reading the events is dropped.
                return false;
            }
        };
        /**
         * 戻ってなかったらtrue
         * @return
         */
        protected boolean back(){
            // Subclasses can override this to change what the swipe does.
            this.finish();
            return false;
        }
        public boolean onTouchEvent(MotionEvent event) {
            // Touches no child view consumes reach the gesture detector here.
            return mGestureDetector.onTouchEvent(event);
        }
    
    private DisplayMetrics dm() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        return dm;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.docmenu,menu);
        return true;
    }

    
    public  CustomProgressDialog showProgressDialog() {
        CustomProgressDialog waitDialog = new CustomProgressDialog(this);
        // Cancelling the wait dialog, for example with the back key, finishes the whole activity,
        // while a touch outside does not cancel it.
        waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                FadoshActivity.this.finish();
            }
        });
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.show();
        return waitDialog;
    }
    @Override
    public void onResume() {
        super.onResume();
        db.open();
    }
    @Override
    public void onPause() {
        db.close();
        super.onPause();
    }
    /**
     * Stringに定義されいているid番号(R.stringで始まるstring.xmlの定義名)ならリソースからstringを取り出して表示する
     */
    protected Dialog onCreateDialog(int id){
        // Ids that are not string resources give null.
        if(!rStringId.contains(id)){
            return null;
        }else{
            final MyAlertDialog dlg= new MyAlertDialog(this,R.style.CustomDialog);
            dlg.setMessage(getString(id));
            return dlg;
        }
        
    }

}
