/*
 * Thin static wrappers around android.util.Log. The one-argument forms log under the fixed tag
 * "MyLog", and the two-argument forms pass the caller's tag through. heap logs native heap figures
 * at verbose level.
 */
package net.quanotix.util;

import android.os.Debug;

/**
 * android.util.Logへの依存を軽減
 */
public class Log {
	
	public static final boolean debug = true;
	
	private static final String TAG = "MyLog";
	
	/**
	 * Each level pair forwards unchanged to the matching android.util.Log method, so output and
	 * filtering follow that class.
	 */
	public final static void d(String msg) { android.util.Log.d(TAG, msg); }
	public final static void d(String tag, String msg) {android.util.Log.d(tag, msg);}
	
	public final static void e(String msg) { android.util.Log.e(TAG, msg); }
	public final static void e(String tag, String msg) { android.util.Log.e(tag, msg);}

	public final static void i(String msg) { android.util.Log.i(TAG, msg); }
	public final static void i(String tag, String msg) { android.util.Log.i(tag, msg);}
	
	public final static void v(String msg) { android.util.Log.v(TAG, msg); }
	public final static void v(String tag, String msg) { android.util.Log.v(tag, msg); }
	
	public final static void w(String msg) { android.util.Log.w(TAG, msg); }
	public final static void w(String tag, String msg) { android.util.Log.w(tag, msg); }
	
	/**
	 * 使用状況を覗き見るメソッド
	 */
	public final static void heap() {
		heap(TAG);
	}
	public final static void heap(String tag) {
		// Each Debug figure is in bytes and is divided by 1024, truncating, to report whole kb.
		// For example, 1,500,000 bytes shows as 1464kb.
		String msg = "heap : Free="
		+ Long.toString(Debug.getNativeHeapFreeSize()/1024)
		+ "kb, Allocated="
		+ Long.toString(Debug.getNativeHeapAllocatedSize()/1024)
		+ "kb, Size="
		+ Long.toString(Debug.getNativeHeapSize()/1024)+"kb";
		android.util.Log.v(tag, msg);
	}
}
