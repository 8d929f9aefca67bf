/*
 * Cursor wrapper that reads columns by name, returning fallbacks ("" or -1) when a read fails. It
 * also offers a row search by column value and a helper that writes a column's text into a view.
 */
package net.quanotix.fadosh;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.view.View;

import net.quanotix.util.Log;
import net.quanotix.util.UT;

/**
 * 列名を指定して中身を取得
 *
 */
public class CW extends CursorWrapper {

    public CW(Cursor c) { super(c); }

    //
    // curosr lib
    //
    // 列名指定　取得 例えば SELECT hoge as _id では value Hogeがとれる。
    public String str(String name) {
        String r = "";
        try {
            // getColumnIndex returns -1 for an unknown name, which is checked first; any exception
            // from getString also leaves r as "".
            r = getColumnIndex(name) == -1 ? "" : getString(getColumnIndex(name));
        } catch(Exception e){}
        return r;
    }

    public int num(String name) {
        // s and i start at -1 so the error log shows how far the read got. Any failure returns -1,
        // which callers cannot tell apart from a stored -1.
        int s =-1, i= -1;
        try {
            s =getColumnIndex(name);
            i =getInt(s);
        } catch(Exception e){
            Log.e("DB失敗:" + name +";" + s +";val:"+i);
            e.printStackTrace();
            i=-1;
        }
        return i;
    }

    public long lng(String name) {
        long r = -1;
        try {
            r = getLong(getColumnIndex(name));
        } catch(Exception e){}
        return r;
    }

    /**
     * A cursor whose count cannot be read is treated as empty.
     */
    public boolean zero() {
        boolean r = true;
        try {
            r = getCount() == 0;
        } catch(Exception e){}
        return r;
    }
    //
    // 便利メソッド
    //
    /** cursor-emptyのときは空文字がセットされる。 */
    public void setText(View v, int id, String str) {
        UT.setText(v, id, str(str));
    }
    /**
     * めんどいデータソート状態を考慮して検索してposition探す
     *
     */
    public int getIndex(String pattern, String curosrColName) {
        // カーソルの先頭行に移動する
        moveToFirst();
        // Linear scan comparing str() of the column, so a missing column compares as "". On a
        // match the cursor stays on that row and its position is returned; otherwise it is rewound
        // to the first row and -1 is returned. pattern must not be null.
        while (!pattern.equals(str(curosrColName)) ) {
            if (!moveToNext()) {
                moveToFirst();
                return -1;
            }
        }
        return getPosition();
    }
}
