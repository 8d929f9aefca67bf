/*
 * Binds database cursor rows to list items for one of two layouts, chosen by the layout id passed
 * to the constructor: replacement pairs or documents. newView builds a Holder of that layout's
 * child views and stores it as a tag keyed by the layout id, which bindView and EditDialog read
 * back. bindView then fills in the texts and colours, and sizes a progress bar from the screen
 * width measured once in the constructor.
 */
package net.quanotix.fadosh;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.io.File;

public class FadoshCursorAdapter extends CursorAdapter {
    private final int width;
    private final int itemLayout;
    private String TAG=getClass().getCanonicalName();
    /**
     * Colour for catalog rows whose text is not downloaded; DoclistAct also applies it right after
     * deleting such a text.
     */
    public final int TEXT_COLOR_DISE;
    public final int TEXT_COLOR;
    public FadoshCursorAdapter(Context context, Cursor c, boolean autoRequery,int itemLayout) {
        super(context, c, autoRequery);

        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        disp.getMetrics(metrics);
        width=metrics.widthPixels;
        this.itemLayout=itemLayout;
 
        Resources r=context.getResources();
        TEXT_COLOR_DISE=r.getColor(R.color.main_text_disable);
        TEXT_COLOR=r.getColor(R.color.main_text);
    }


    class Holder{
        public TextView author;
        public TextView pattern;
        public TextView ruby;
        public View isAllFlg;
        public TextView body;
        public View progress;
        public int ruby_id;

    }
    
    // Viewを作成
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        LayoutInflater inflater_ = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater_.inflate(itemLayout, null);

        Holder tag=new Holder();

                
        // Any other layout id gets a Holder with no views set.
        if(itemLayout==R.layout.replace_list_item){
            tag.pattern=(TextView) v.findViewById(R.id.pattern);
            tag.ruby=(TextView) v.findViewById(R.id.replace_word);
            tag.isAllFlg=v.findViewById(R.id.is_all_flg);
            tag.ruby_id=new CW(cursor).num("_id");
        }else if(itemLayout==R.layout.document_list_item){
            tag.body=(TextView) v.findViewById(R.id.document_title_body);
            tag.author=(TextView) v.findViewById(R.id.author);
            tag.progress=v.findViewById(R.id.item_progress_view);
        }
        // A layout resource id is accepted here because setTag(int, Object) requires the key to be
        // a resource id.
        v.setTag(itemLayout, tag);

        return v;
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor) {

        CW c=new CW(cursor);
        Holder tag=(Holder)v.getTag(itemLayout);
        if(itemLayout==R.layout.replace_list_item){
            tag.pattern.setText(c.str("ruby_pattern"));
            tag.ruby.setText(c.str("ruby"));
            // The flag is shown only for pairs that belong to the shared general_data entry.
            tag.isAllFlg.setVisibility("general_data".equals(c.str("hash")) ?View.VISIBLE :View.GONE);
            tag.ruby_id=c.num("_id");
        }else if(itemLayout==R.layout.document_list_item){

            int type=c.num("data_type");
            String title=c.str("title");
            
            tag.author.setText(c.str("author"));
            tag.body.setText(title);
            // Catalog rows without a file named by their _id are drawn in the disabled colour.
            boolean no_downloaded=type == DocSetDB.AZ_DL_DATA && !new File(context.getFilesDir(),c.str("_id")).exists();
            tag.body.setTextColor(no_downloaded ? TEXT_COLOR_DISE : TEXT_COLOR); 

            int prog=c.num("progress");
            changeProgressViewSize(tag.progress,prog);
        }
    }
    
    /**
     * @param v
     * @param prog 0-100
     */
    private void changeProgressViewSize(View v ,int prog){
        int length=0;
        // The bar is as wide as the part not yet done: on a 720 px screen, progress 25 gives 720 -
        // 25 * 7.2 = 540 px, and 100 or more gives 0.
        if(prog < 100){
            double progressLengthRin=width/100.0d;
            length=width-(int)(prog*progressLengthRin);
        }
        ViewGroup.LayoutParams viewSize = v.getLayoutParams();
        viewSize.width=length;
        v.setLayoutParams(viewSize);
    }
}
