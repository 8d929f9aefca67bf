package net.quanotix.fadosh;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DoclistActTest {
	@Test
	public void firstLaunchListsBuiltinTextsAndShowsTtsPrompt() {
		DoclistAct act = Robolectric.buildActivity(DoclistAct.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) act.findViewById(R.id.replace_list_view);
		assertEquals(2, list.getAdapter().getCount());
		CW c = new CW(((FadoshCursorAdapter) list.getAdapter()).getCursor());
		c.moveToPosition(0);
		assertEquals("ようこそ", c.str("title"));
		assertEquals("案内係", c.str("author"));
		c.moveToPosition(1);
		assertEquals("Little Women", c.str("title"));
		assertEquals("Louisa May Alcott", c.str("author"));
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(act.getString(R.string.msg_get_tts), shadowOf(dlg).getMessage().toString());
	}
}
