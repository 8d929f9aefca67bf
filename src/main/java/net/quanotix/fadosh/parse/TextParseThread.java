/*
 * Loads and parses a book off the UI thread while a progress dialog is shown, then hands the
 * resulting TextC to the activity. doInBackground picks the parser by document type: Aozora types
 * go through AozoraParcer, Project Gutenberg text is read line by line and cleaned by PGParcer,
 * and other text is kept as read. It then builds the replacement map from app-wide and per-book
 * entries stored in DocSetDB. onPostExecute dismisses the dialog and calls endParse, while
 * cancelling closes the activity instead.
 */
package net.quanotix.fadosh.parse;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import net.quanotix.fadosh.CustomProgressDialog;
import net.quanotix.fadosh.DocSetDB;
import net.quanotix.fadosh.DocumentsSet;
import net.quanotix.fadosh.TextPlayerActivity;
import net.quanotix.fadosh.util.StringUtil;

public class TextParseThread extends AsyncTask<String, Void, TextC> {

    static final String TAG = "TextParseThread";
    private final TextPlayerActivity cx;
    private final InputStreamReader isr;
    private DocSetDB db;
    private CustomProgressDialog dlg;

    public TextParseThread(TextPlayerActivity cx, InputStreamReader isr, DocSetDB db) {
        this.isr = isr;
        this.cx = cx;
        this.db = db;
    }

    @Override
    protected void onPreExecute() {
        dlg = cx.showProgressDialog();
    }

    @Override
    protected TextC doInBackground(String... params) {
        DocumentsSet doc = cx.doc;
        TextC tc = null;
        try {
            HashMap<Pattern, String> bookLevelRubyData = db.loadRuby(doc.hash);
            // The flag is passed to AozoraParcer. When no entries are stored for this hash, the
            // map the parser fills is inserted under doc.hash and reloaded, so later opens read it
            // from the database.
            boolean notHaveRuby = bookLevelRubyData.size() == 0; // 書籍ごとのルビをこれからセットする
            boolean isAozora = doc.type == DocSetDB.AZ || doc.type == DocSetDB.AZ_DL_DATA;
            boolean isPJG = doc.type == DocSetDB.PJGUTENBERG_DATA;
            // parseStart
            if (isAozora) {
                tc = AozoraParcer.getTextC(isr, notHaveRuby);
                if (isCancelled()) return null;
                // 書籍ごとのルビがセットされた場合の保存
                if (notHaveRuby) {
                    db.insertRubyPares(doc.hash, tc.wordReplace);
                    bookLevelRubyData = db.loadRuby(doc.hash);
                }
            } else {
                List<String> inText = new ArrayList<String>();
                BufferedReader br = new BufferedReader(isr);
                try {
                    String line = br.readLine();
                    while (!(line == null)) {
                        // Every piece returned by StringUtil.lineSplit for a read line is
                        // appended, in order.
                        inText.addAll(StringUtil.lineSplit(line));
                        line = br.readLine();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (isPJG) {
                    // PGParcer returns one string with "\n" only between paragraphs, and TextC
                    // splits it again, so each list entry is one paragraph.
                    tc = new TextC(PGParcer.parse(inText));
                } else {
                    tc = new TextC(inText);
                }
            }
            HashMap<Pattern, String> ruby = new HashMap<Pattern, String>();
            DocumentsSet appLevelDocSet = db.loadDoc("general_data");
            // Each source is added only when its document's isReplaced flag is set. Whatever map
            // the parser left in tc.wordReplace is replaced by this one.
            if (appLevelDocSet != null && appLevelDocSet.isReplaced) ruby.putAll(db.loadRuby(appLevelDocSet.hash));
            if (doc.isReplaced) ruby.putAll(bookLevelRubyData);
            tc.wordReplace = ruby;
        } catch(IllegalStateException e) {
            e.printStackTrace();
            // A null result still reaches onPostExecute and is passed to endParse; other
            // exceptions are not caught here.
            return null;
        } finally {
            db = null;
        }
        return tc;
    }

    @Override
    protected void onPostExecute(TextC tc) {
        if (dlg != null) dlg.dismiss();
        cx.endParse(tc);
    }

    @Override
    protected void onCancelled() {
        if (dlg != null) dlg.dismiss();
        cx.finish();
    }
}
