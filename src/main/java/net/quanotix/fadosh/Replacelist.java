/*
 * Lists the pattern-to-ruby pairs for one hash (taken from the launching intent) and lets the user
 * add, edit and delete them through EditDialog. Rows are fetched with db.sortRuby, which can
 * optionally include the shared "general_data" set. Each change is written to db first. post then
 * reports it as a JSON "add"/"del" command to PRODUCT plus the hash, but not for "general_data" or
 * when the ruby_post_ok preference is off.
 */
package net.quanotix.fadosh;

import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

import net.quanotix.util.Log;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * おやもじを設定するリスト
 */
public final class Replacelist extends CommonList{
	/**
	 * 統計サーバーのURL。The system property fadosh.rubydb points it elsewhere.
	 */
	public static final String RUBYDB = System.getProperty("fadosh.rubydb", "http://stats.example/api/fadosh/");
	/**
	 * Prefix of the report URL. post appends the target hash to it.
	 */
	public static final String PRODUCT = RUBYDB + "product/";

	/**
	 * おやもじ、ルビの追加を行います
	 */
	public static final int DIALOG_RUBY_ADD = -20;

	private boolean 統計許可;

	/**
	 * Responses to reports are ignored, so the result of a report never affects the UI.
	 */
	final AsyncHttpResponseHandler emptyResHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
		}

		@Override
		public void onFailure(final int statusCode, final Header[] headers, final byte[] responseBody, final Throwable error) {
		}
	};
	final AsyncHttpClient client = new AsyncHttpClient();

	/**
	 * 置き換えリストを生成します
	 */
	public Replacelist() {
		super(R.layout.replace_list_item, R.menu.listmenu, R.id.btn_sort_pattern,
				true,
				R.string.label_search_form_help_ruby,
				R.string.label_hint_pattern,
				R.string.label_hint_ruby,
				"ruby_pattern", "ruby");
	}

	@Override
	public void onResume() {
		// hash and the visible buttons are set up before super.onResume runs. The "show all"
		// toggle is offered only when the list is not already the general set.
		hash = getIntent().getStringExtra("hash");
		viewVisible(R.id.btn_sort_pattern);
		viewVisible(R.id.btn_sort_ruby);
		if (!"general_data".equals(hash)) viewVisible(R.id.btn_all_show);
		setTitle(getString(R.string.label_ruby_edit_title) + ":" + getIntent().getStringExtra("title"));

		// The flag is re-read on every resume, so a changed preference takes effect when the
		// screen returns. It defaults to allowing reports.
		統計許可 = sharedPref.getBoolean("ruby_post_ok", true);


		super.onResume();
	}

	@Override
	CW sort(final String word, final String[] columns, final boolean ascending) {
		// When the toggle is checked, general entries are merged into the query alongside this
		// hash.
		final String[] hashes = mAllBtn.isChecked() ?
				new String[]{hash, "general_data"} : new String[]{hash};
		return db.sortRuby(hashes, word, columns, ascending);
	}

	@Override
	public void onItemClick(final AdapterView<?> adp, final View v, final int pos, final long id) {
		dialogLaunchItem = v;
		// The cached dialog is removed first, so onCreateDialog rebuilds it for the row just
		// clicked.
		removeDialog(pos);
		showDialog(pos);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dl = super.onCreateDialog(id);
		// Dialogs that are not EditDialogs make settingDlg throw ClassCastException. Such dialogs
		// are returned as the superclass built them.
		try {
			dl = settingDlg(dl, id);
		} catch (final ClassCastException e) {
		}
		return dl;

	}

	/**
	 * 編集ダイアログ と 追加ダイアログに共通する設定
	 * @param dl
	 * @param id
	 * @throws ClassCastException
	 */
	private EditDialog settingDlg(Dialog dl, final int id)	throws ClassCastException {
		//EditDialogでなければClassCastExceptionになる
		final EditDialog dlg = (EditDialog)dl;
		// The "general" checkbox is hidden when the hash being edited is already the general set.
		dlg.chx.setVisibility("general_data".equals(ctx.hash) ? View.GONE : View.VISIBLE);

		dlg.first.addTextChangedListener(new TextWatcher() {
			/**初期状態のテキスト*/
			final CharSequence defaultLabel = dlg.fixBtn.getText();

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
				//trueなら空ではない
				final boolean isSetText = !"".equals(s.toString());
				// An empty pattern disables the confirm button and replaces its label with the
				// empty-pattern message.
				dlg.fixBtn.setText(isSetText ? defaultLabel : getString(R.string.label_pattern_empty));
				dlg.fixBtn.setEnabled(isSetText);
			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
			}

			@Override
			public void afterTextChanged(final Editable s) {
			}
		});


		if (id == DIALOG_RUBY_ADD) {
			dlg.first.setText("");
			dlg.defaultPattern = "";
			dlg.second.setText("");
			//新規追加の時は消すボタン無い
			dlg.delBtn.setVisibility(View.GONE);
		}

		return dlg;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		super.onOptionsItemSelected(item);
		if (item.getItemId() == R.id.menu_add_ruby) {
			removeDialog(DIALOG_RUBY_ADD);
			showDialog(DIALOG_RUBY_ADD);
		}
		// Always returns false, even after opening the add dialog.
		return false;
	}

	@Override
	public void onEditFix(final EditDialog dlg, final String oya, final String ru, final boolean isGeneral, final CW cursor) {
		final String targetHash = isGeneral ? "general_data" : hash;
		final boolean isRubyAdd = DIALOG_RUBY_ADD == dlg.itemIdx;
		// An invalid regular expression throws PatternSyntaxException here, before anything is
		// written or reported.
		Pattern.compile(oya);	//構文チェック

		if (!isRubyAdd) {
			cursor.moveToPosition(dlg.itemIdx);
			rubyRewrite(cursor, targetHash, oya, ru);
		} else {
			// The id -1 is passed to the duplicate check for a new entry, while rubyRewrite passes
			// the edited row's own id.
			if (db.hasPatternRuby(-1, targetHash, oya)) throw new DialogMsgException(R.string.msg_pattern_is_overlaps);	//既存のパターンが無いかチェック
			db.insertRubyPares(targetHash, oya, ru);
			post(targetHash, "add", oya, ru);
		}
		editCange(oya, dlg, isRubyAdd? RubyEditAnimation.ADD : RubyEditAnimation.EDIT);
	}

	private void rubyRewrite(final CW cursor, final String targetHash, final String oya, final String ru) {
		//修正の場合
		final int rubyId = cursor.num("_id");
		final String _h = cursor.str("hash");
		final String _oya = cursor.str("ruby_pattern");
		final String _ru = cursor.str("ruby");
		if (db.hasPatternRuby(rubyId, targetHash, oya)) throw new DialogMsgException(R.string.msg_pattern_is_overlaps);

		// The old pair is reported as deleted and the new one as added only when the entry stays
		// in the same hash. A move between hashes sends no report.
		final boolean 変更前と同じハッシュ = targetHash.equals(_h);
		if (変更前と同じハッシュ) {
			post(targetHash, "del", _oya, _ru);
			post(targetHash, "add", oya, ru);
		}
		// The database is updated after the duplicate check, so a clash leaves the row unchanged.
		db.updateRuby(rubyId, oya, ru, targetHash);
	}

	@Override
	public boolean onDelete(final FadoshCursorAdapter.Holder tag, final CW cursor) {
		db.deleteRubyItem(tag.ruby_id);
		// Reported under the row's own hash, using the texts shown in the row.
		post(cursor.str("hash"), "del", tag.pattern.getText().toString(), tag.ruby.getText().toString());
		return true;
	}

	/**
	 * 統計サーバーに　dbの修正報告を行います
	 * @param targetHash 対象のhash
	 * @param cmd	delかaddのいずれかのcmdを送信
	 * @param oya おやもじ
	 * @param ru ルビ
	 */
	private void post(final String targetHash, final String cmd, final String oya, final String ru) {
		Log.d(TAG, "送信許可:"+統計許可);
		if (targetHash.equals("general_data") || !統計許可) return;
		HttpEntity entity = null;
		try {
			// Example body: {"cmd":"add","oyamoji":<pattern>,"ruby":<ruby>}, posted to PRODUCT +
			// targetHash.
			final JSONObject json = new JSONObject().put("cmd", cmd).put("oyamoji", oya).put("ruby", ru);
			//送信本体
			entity = new StringEntity(json.toString(), "UTF-8");
		} catch (final JSONException e) {
			e.printStackTrace();
		} catch (final UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		final String url = PRODUCT + targetHash;
		client.post(this, url, entity, "application/json", emptyResHandler);
	}
}
