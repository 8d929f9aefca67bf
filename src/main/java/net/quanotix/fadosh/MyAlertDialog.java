/*
 * An AlertDialog built with a theme resource the caller chooses, adding nothing else.
 */
package net.quanotix.fadosh;

import android.app.AlertDialog;
import android.content.Context;

public class MyAlertDialog extends AlertDialog {
	public MyAlertDialog(Context context, int theme) {
		super(context, theme);
	}
}
