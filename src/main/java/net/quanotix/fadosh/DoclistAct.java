/*
 * Shows the document list on top of CommonList and opens the text player for a tapped row. Each
 * resume deletes cache files older than a week. On the first run it copies the built-in raw texts
 * into the database, registers the shared general_data settings entry with its replacement word
 * pairs, and offers a speech engine download dialog. A long press opens a per-position edit dialog
 * whose fix and delete buttons call back into onEditFix and onDelete here.
 */
package net.quanotix.fadosh;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.quanotix.fadosh.data.DataAccess;
import net.quanotix.util.FileAccessUtil;

public final class DoclistAct extends CommonList implements AdapterView.OnItemLongClickListener{

    /**
     * Negative, so it cannot collide with the list positions that onItemLongClick uses as dialog
     * ids.
     */
    public static final int DIALOG_GET_REQUIRED_TTS_ENGINE = -21;
    /**
     * Raw resources registered as documents by first(); each is read as UTF-16 text whose first
     * line is used as a file name.
     */
    private static final int[] builtinTexts = {R.raw.hellow,R.raw.littlewomen};
    public DoclistAct() {
        super(R.layout.document_list_item,R.menu.docmenu,R.id.btn_sort_author,false,R.string.label_search_form_help,R.string.label_title,R.string.label_author,"title","author");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Long presses go to onItemLongClick below, which opens the edit dialog for that row.
        listView.setOnItemLongClickListener(this); 
    }
    @Override
    public void onResume() {
        super.onResume();
        viewVisible(R.id.btn_sort_author);
        viewVisible(R.id.btn_sort_history);
        viewVisible(R.id.btn_aozora_show);
        
        ctx.hash="general_data";

        cacheCleanap();

        // While the first key has never been written, its default is zero() on an unfiltered
        // ascending document query, and setup runs only when that is true; afterwards the key is
        // stored as false and later resumes skip setup.
        if(sharedPref.getBoolean("first",db.sortDocSet("", null, true,false).zero())){
            first();
            sharedPref.edit().putBoolean("first", false).commit();
        }
    }
    /** 一定量の時間経過で消去する */
    static private final long DELETETHREATIOLD=7*24*60*60*1000;
    private void cacheCleanap() {
        File dir=getCacheDir();
        File[] farray=dir.listFiles();
        // Each cache file whose last change lies more than a week back is deleted; the result of
        // delete() is not checked.
        for (File f:farray) {
            if(isTimeOver(f)){
                f.delete();
            }
        }
    }
    private boolean isTimeOver(File f) {
        
        
        // A file last modified 8 days ago gives 691,200,000 ms, above the limit, so it is removed;
        // one exactly 7 days old is kept.
        return (System.currentTimeMillis()-f.lastModified())>DELETETHREATIOLD;
    }
    @Override
    protected CW sort(String w, String[] col, boolean asc){
        // The catalog button's checked state is passed as the last flag, so the list content
        // follows that toggle.
        return db.sortDocSet(w, col, asc,mAozoraBtn.isChecked());
    }
    
    /**
     * 初回起動時に組み込みテキストと全体設定を登録する
     */
    private void first() {
        try {
            File outStrage=Environment.getExternalStorageDirectory();
            File fadosh = new File(outStrage,"fadosh");
            // Creates a fadosh folder in external storage when it is not there yet.
            if(outStrage != null && !fadosh.exists()) {
                fadosh.mkdir();
            }
            for (int textID : builtinTexts) {
                // The first element names a temporary file in the app's files directory; saveDoc
                // registers the text from that file, and the file is deleted right after.
                List<String> builtinTextStringData=FileAccessUtil.getFileStringData(this.getResources().openRawResource(textID), "UTF-16",true);
                File tmpFile=new File(getFilesDir(),builtinTextStringData.get(0));
                FileAccessUtil.saveString(builtinTextStringData, new FileOutputStream(tmpFile), false);
                db.saveDoc(tmpFile);
                tmpFile.delete();
            }
            
            DocumentsSet doc;
            // The shared settings entry uses the fixed hash general_data, which onResume,
            // startSettingActivity and EditDialog's checkbox also use; its pairs come from the
            // replace_word string and it is flagged as already replaced before saving.
            doc = new DocumentsSet("general_data",new ArrayList<String>(),getString(R.string.pref_app));
            db.insertRubyPares("general_data",SettingAppActivity.text2RubyHashMap(getString(R.string.replace_word)));
            doc.isReplaced=true;
            List<DocumentsSet> li=new ArrayList<DocumentsSet>();
            li.add(doc);
            db.saveDocs(li);
            // Asks for a speech engine once everything is stored, then reloads the list so the new
            // rows show.
            showDialog(DIALOG_GET_REQUIRED_TTS_ENGINE);
            refleshList();
        } catch (IOException e) {
            // An IOException stops the remaining setup steps and is only printed.
            e.printStackTrace();
        }
    }
    private Dialog wellcomDialog() {
        final MyAlertDialog dlg= new MyAlertDialog(this,R.style.CustomDialog);
        String decodedLocalename=null;
        try {
            // The decoded language name is appended to the store search used outside the Japan
            // locale; if decoding throws, the name stays null.
            decodedLocalename = URLDecoder.decode(Locale.getDefault().getDisplayLanguage(),"utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        // Locale.JAPAN gets a fixed store listing; other locales get a store search for tts plus
        // their language name.
        final String market = (Locale.getDefault()).equals(Locale.JAPAN) ?
                "market://details?id=jp.kddilabs.n2tts" :
                    "market://search?q=tts "+decodedLocalename ;
        dlg.setMessage(getString(R.string.msg_get_tts));
        dlg.setButton(Dialog.BUTTON_POSITIVE,"Get TTS",new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dlg, int which) {

                Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse(market));
                startActivity(intent);
            }
        });
        return dlg;
    }
    
    private void startTextPlayer(String hash){
        
        // The initializer block of this anonymous Intent subclass sets the action, the hash extra
        // and the flags; CLEAR_TOP closes activities above an already running player in its task.
        Intent intent=new Intent(this,TextPlayerActivity.class){
            {
                setAction("net.quanotix.document");
                putExtra("hash",hash);
                setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
        };
        startActivity(intent);
    }    
    private void startSettingActivity(){
        Intent intent = new Intent(this,SettingAppActivity.class);
        intent.putExtra("hash","general_data");
        startActivity(intent);        
    }
    private boolean hasTextCache(String hash) {
        // A document's text counts as downloaded when a file named by its hash exists in the app's
        // files directory.
        return new File(getFilesDir(),hash).exists();
        
    }
    @Override
    protected Dialog  onCreateDialog(int id) {
        if(id == DIALOG_GET_REQUIRED_TTS_ENGINE ){
            return wellcomDialog();
        }else {
            return super.onCreateDialog(id);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The parent handles the item first, and false is returned in every case, settings
        // included.
        super.onOptionsItemSelected(item);
        if(item.getItemId()==R.id.menu_setting){
            startSettingActivity();
        }
        
        return false;
    }
    @Override
    public void onItemClick(AdapterView<?> adp, View v, int pos, long id) {
        ListView listView=(ListView) adp;
        // The row is read from the adapter's own cursor at the tapped position; the id argument is
        // not used.
        CW cw=new CW(((FadoshCursorAdapter) listView.getAdapter()).getCursor());
        cw.moveToPosition(pos);
        final DocumentsSet doc = new DocumentsSet(cw);
        // Catalog entries without a cached text are fetched first, and the player opens only if
        // the server answers.
        if(doc.type == DocSetDB.AZ_DL_DATA && !hasTextCache(doc.hash)){
            // The handler hands DataAccess the document to fetch and receives a server-available
            // flag when the task ends.
            final DataAccess da=new DataAccess(this,new DataAccess.NetHandler() {
                
                @Override
                public DocumentsSet getDoc() {
                    return doc;
                }
    
                @Override
                public void postexe(boolean isServerEnable) {
                    if(isServerEnable){
                        startTextPlayer(doc.hash);
                    }
                }
            });
            // The progress dialog is shown before the task starts.
            da.showDlg();
            da.execute("");
        
        }else{
            
            startTextPlayer(doc.hash);
        }
    }
    @Override
    public boolean onItemLongClick(AdapterView<?> adp, View v, int pos,
            long id) {
        // Stored so EditDialog can read this row's Holder tag and animate this view.
        dialogLaunchItem = v;
        // Each position is its own dialog id; removing it first makes onCreateDialog build a fresh
        // dialog for the current row instead of reusing a cached one.
        removeDialog(pos);
        showDialog(pos);
        // Consumed, so the tap that ends the press does not also open the player.
        return true;
    }
    @Override
    public void onEditFix(EditDialog dlg,String first, String second, boolean checked,CW cursor) {
        // Writes the two edited fields for the document's hash before editPK runs for the same
        // hash.
        db.update(dlg.doc.hash, first, second);
        editPK(dlg.doc.hash,dlg,RubyEditAnimation.EDIT);
    }
    @Override
    public boolean onDelete(FadoshCursorAdapter.Holder holder,CW cursor) {
        boolean isAZDL=false;
        DocumentsSet doc=new DocumentsSet(cursor);
        if(doc.type == DocSetDB.AZ_DL_DATA){
            isAZDL=true;
        }
        // Catalog rows keep their entry and lose only the cached text, so they are greyed out
        // and not animated away.
        db.deleteItem(doc.hash,!isAZDL);
        if(isAZDL ){
            ctx.deleteFile(doc.hash);
            holder.body.setTextColor(((FadoshCursorAdapter)listView.getAdapter()).TEXT_COLOR_DISE);
            return false;
        }
        // Ordinary documents return true, which makes EditDialog play the row removal animation.
        return true;
    }
    
    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
        // The hardware menu key opens settings directly instead of the options menu.
        if(keycode==KeyEvent.KEYCODE_MENU){
            startSettingActivity();
            return false;
        }else{
            return super.onKeyDown(keycode, event) ;
        }
    }
}
