/*
 * Builds the list activity on a fixed 360×640 dp xhdpi screen with native graphics, so drawing
 * yields real pixels. It idles the main looper so the first load finishes, then prints each shown
 * row's title and author. If a dialog is up, its message is printed and its window is drawn
 * centred over the activity on the same bitmap.
 */
package net.quanotix.fadosh;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as a user opens it (the launcher's DoclistAct on a fresh install), prints what
 * the list and any dialog show, and saves the window as target/fadosh-start.png. Not part of the
 * test suite: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
	@Test
	public void start() throws Exception {
		DoclistAct act = Robolectric.buildActivity(DoclistAct.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) act.findViewById(R.id.replace_list_view);
		// getChildCount counts only rows laid out on screen, not every item in the adapter.
		System.out.println("== " + act.getTitle() + ": " + list.getChildCount() + " rows shown");
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			System.out.println(((TextView) row.findViewById(R.id.document_title_body)).getText()
					+ " / " + ((TextView) row.findViewById(R.id.author)).getText());
		}
		Dialog dlg = ShadowDialog.getLatestDialog();
		// getLatestDialog is null when no dialog was opened; a showing dialog is assumed to be an
		// AlertDialog here.
		if (dlg != null && dlg.isShowing()) System.out.println("== dialog: " + shadowOf((AlertDialog) dlg).getMessage());
		View root = act.getWindow().getDecorView();
		// The bitmap matches the decor view's size in pixels, which the xhdpi qualifier sets at
		// twice the dp size.
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		if (dlg != null && dlg.isShowing()) {
			View d = dlg.getWindow().getDecorView();
			Canvas c = new Canvas(bmp);
			// Centres the dialog: with a 720 px wide root and a 600 px wide dialog, the canvas
			// shifts (720 − 600) / 2 = 60 px right, and likewise down.
			c.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
			d.draw(c);
		}
		// FileOutputStream does not create folders, so target must already exist.
		try (FileOutputStream out = new FileOutputStream("target/fadosh-start.png")) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot: target/fadosh-start.png");
	}
}
