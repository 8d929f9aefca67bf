/*
 * A spinner-style progress dialog in the R.style.Theme_CustomProgressDialog theme, with an
 * ellipsis as its message.
 */
package net.quanotix.fadosh;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Spinner shown while a task runs.
 */
public class CustomProgressDialog extends ProgressDialog {
	public CustomProgressDialog(Context context) {
		super(context, R.style.Theme_CustomProgressDialog);
		setProgressStyle(ProgressDialog.STYLE_SPINNER);
		setMessage("...");
	}
}
