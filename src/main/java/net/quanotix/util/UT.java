/*
 * Small static helpers for the app: an interrupt-tolerant sleep, null-safe truncation of strings,
 * setting a TextView found by id, a progress percentage, and a non-cancelable loading dialog.
 */
package net.quanotix.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import net.quanotix.fadosh.R;

public class UT {

	public static final String UA = "Android application Fadosh";

	public static boolean sleep(long t) {
		boolean slept = false;
		try {
			Thread.sleep(t);
			slept = true;
		} catch (InterruptedException ie) {}
		// True only if the full sleep finished. An interrupt returns false, and the thrown
		// exception has cleared the interrupt flag.
		return slept;
	}

	/**
	 * ellipsisだぜよ（的な？）
	 * @param s
	 * @param len
	 * @return
	 */
	public static String ellipsis(String s, int len) {
		try {
			if (s.length() > len) {
				// For example, ellipsis("abcdef", 3) gives "abc...". A null s throws inside the
				// try and is returned as "".
				s = substr(s, len) + "...";
			}
		} catch (Exception e) {
			e.printStackTrace();
			s = "";
		}
		return s;
	}

	/**
	 * 先頭からlen文字を切り出す。nullなら空文字。
	 * @param s
	 * @param len
	 * @return
	 */
	public static String substr(String s, int len) {
		return s == null ? "" : substr(s, 0, len);
	}

	public static String lastSubstr(String s, int offset) {
		return s == null ? "" : substr(s, offset, s.length());
	}

	public static String substr(String s, int offset, int len) {

		// The third argument acts as an end index, not a length. For example, substr("abcdef", 2,
		// 4) gives "cd". An offset outside the string falls back to 0, and len <= 0 or beyond the
		// length means "to the end". lastSubstr("abcdef", 2) therefore gives "cdef".
		return s == null ? "" :
			 s.substring(
							offset < 0 || s.length() <= offset ? 0 : offset
				, 			s.length() < len     || len <= 0   ? s.length() : len
			);
	}

	/**
	 * 指定IDのTextViewに文字列をセットする。
	 * @param v
	 * @param viewId
	 * @param text
	 * @return
	 */
	public static TextView setText(View v, int viewId, String text) {
		TextView tv = (TextView) v.findViewById(viewId);
		tv.setText(text);
		return tv;
	}

	/**
	 * 進捗のパーセントを計算させるぜよ。
	 * @param index
	 * @param textLength
	 * @return
	 */
	public static int getProgressVolume(int index, int textLength) {
		final double rin = (double)index / textLength;
		// Within the last two indices the result is forced to 100. With textLength 10, index 7
		// gives 70, while index 8 gives 1 < 2 and returns 100.
		final boolean さいごらへんです = textLength - 1 - index < 2;
		return さいごらへんです ? 100 : (int)(100 * rin);
	}


	/**
	 * おなじみの(?)
	 * ローディンかえすぜ。
	 * @param cx
	 * @return
	 */
	public static ProgressDialog loadingDlg(Context cx) {
		ProgressDialog dlg = new ProgressDialog(cx,
				R.style.Theme_CustomProgressDialog);
		dlg.setCancelable(false);
		dlg.setCanceledOnTouchOutside(false);
		dlg.setMessage("...");
		return dlg;
	}
}
