/*
 * Abstract list activity showing the cursor from the subclass's sort(), ordered by the selected
 * radio-group SortButton and filtered by the action-bar SearchView text. The constructor fixes
 * per-subclass layout, menu and dialog settings and derives preference keys from the runtime class
 * name. onCreate wires the views and sort handlers. onResume restores the search word, sort
 * button, filter toggle and scroll row from sharedPref, and onPause writes them back. After an add
 * or edit, the list is rebuilt hidden and RubyEditAnimation animates the changed row, ending in
 * another rebuild through AnimeEndListReflesh.
 */
package net.quanotix.fadosh;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;

import net.quanotix.util.Log;

abstract class CommonList extends FadoshActivity implements AdapterView.OnItemClickListener, View.OnClickListener, EditDialogEvent {
	public final String TAG = this.getClass().getName();
	/**
	 * This activity as seen from inner classes; RubyEditAnimation uses it as the animation Context
	 * and as the list that AnimeEndListReflesh rebuilds.
	 */
	protected CommonList ctx = this;

	protected MyListView listView;
	protected ToggleButton mAllBtn;
	protected ToggleButton mAozoraBtn;
	public View dialogLaunchItem;
	protected String hash;
	public static final String ALLHASH = "general_data";

	public final int ITEM_LAYOUT;
	public final int ITEM_MENU;
	public final int DEFAULT_BTN;
	public final boolean DEFAULT_ASC;
	public final int SEARCH_HINT;
	public final int ITEMDIALOG_FIRST_HINT;
	public final int ITEMDIALOG_SECOND_HINT;
	public final String ITEMDIALOG_FIRST_INSERT_DB_COL;
	public final String ITEMDIALOG_SECOND_INSERT_DB_COL;

	/**
	 * Taken from the first visible row when the search view expands and used again on collapse;
	 * reset to 0 after each successful sort.
	 */
	public int mLastPositionItemLine = 0;  // 最後のポジション
	/**
	 * Kept apart from the SearchView query because clearing the query on collapse would otherwise
	 * lose it.
	 */
	public String mSearchWord = ""; // 最後の検索ワード
	protected SortButton mLastSortBtn; // 最後ソート
	public MenuItem mSearchMenuItem; // 検索メニューアイテム キャンセル処理ようもつ
	protected SearchView searchView;

	// 各Listごとの設定キー
	public final String PREF_IS_VISIBLE_SEARCH_FORM;
	public final String PREF_SEARCH_WORD;
	public final String PREF_BTTON_ID;
	public final String PREF_ASC;
	public final String PREF_LAST_POSITION;

	protected ActionBar mActionBar;

	protected LayoutInflater inflater;

	/**
	 * getClass().getName() names the concrete subclass, so each list screen stores its search,
	 * sort and position under its own keys.
	 */
	public CommonList(
			int ITEM_LAYOUT, int ITEM_MENU,
			int DEFAULT_BTN, boolean DEFAULT_ASC, int SEARCH_HINT,
			int ITEMDIALOG_FIRST_HINT, int ITEMDIALOG_SECOND_HINT,
			String ITEMDIALOG_FIRST_INSERT_DB_COL, String ITEMDIALOG_SECOND_INSERT_DB_COL
			) {
		super();
		this.ITEM_LAYOUT = ITEM_LAYOUT;
		this.ITEM_MENU = ITEM_MENU;
		this.DEFAULT_BTN = DEFAULT_BTN;
		this.DEFAULT_ASC = DEFAULT_ASC;
		this.SEARCH_HINT = SEARCH_HINT;
		this.ITEMDIALOG_FIRST_HINT = ITEMDIALOG_FIRST_HINT;
		this.ITEMDIALOG_SECOND_HINT = ITEMDIALOG_SECOND_HINT;
		this.ITEMDIALOG_FIRST_INSERT_DB_COL = ITEMDIALOG_FIRST_INSERT_DB_COL;
		this.ITEMDIALOG_SECOND_INSERT_DB_COL = ITEMDIALOG_SECOND_INSERT_DB_COL;

		String className = this.getClass().getName();
		this.PREF_IS_VISIBLE_SEARCH_FORM = className + "_is_searciview_expanded";
		this.PREF_SEARCH_WORD = className+"_searchword";
		this.PREF_BTTON_ID = className+"_last_button_id";
		this.PREF_ASC = className+"_asc"; //最後ソート
		this.PREF_LAST_POSITION = className+"_last_list_position";
	}

	@Override public void onResume() {
		super.onResume();

		// home-as-up makes the action bar's home item reach onOptionsItemSelected.
		mActionBar  = this.getSupportActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);

		mSearchWord = sharedPref.getString(PREF_SEARCH_WORD, "");
		lastRadioBtnClick(); // 内部でlistのリフレッシュも行う
		mAozoraBtn.setChecked(sharedPref.getBoolean("aozora_filter", false));
		// A second rebuild, after the aozora toggle is restored, scrolls to the saved first
		// visible row and plays the fade-in.
		refleshList(sharedPref.getInt(PREF_LAST_POSITION, 0), true);
	}


	private void lastRadioBtnClick() {
		RadioGroup rg = (RadioGroup) findViewById(R.id.radio_group_sort);
		// The saved id is looked up inside the radio group. -1 (nothing saved) or an id not in the
		// group yields null and falls back to DEFAULT_BTN, whose direction is then read from
		// PREF_ASC.
		int radioChID = sharedPref.getInt(PREF_BTTON_ID, -1);
		mLastSortBtn = (SortButton) rg.findViewById(radioChID);
		// nullpointer
		if (mLastSortBtn==null) {
			radioChID = this.DEFAULT_BTN;
			mLastSortBtn = (SortButton) rg.findViewById(radioChID);
			mLastSortBtn.asc = sharedPref.getBoolean(PREF_ASC, DEFAULT_ASC);
		}
		// asc is flipped just before the programmatic click. The two steps belong together;
		// changing one alone changes the direction in which the restored list is sorted.
		mLastSortBtn.asc = !mLastSortBtn.asc;
		mLastSortBtn.performClick();
	}


	/**
	 * Makes the parent of the view with the given id visible, not the view itself.
	 */
	protected void viewVisible(int id) {
		View v = this.findViewById(id);
		View rl = (View)v.getParent();
		rl.setVisibility(View.VISIBLE);
	}

	private void uiRadio() {
		final RadioGroup rg = (RadioGroup) findViewById(R.id.radio_group_sort);

		// Each child of the radio group must be a RelativeLayout whose first child is a
		// SortButton; any other layout throws ClassCastException here.
		for (int i = 0; i < rg.getChildCount(); i++) {
			RelativeLayout rl = (RelativeLayout)rg.getChildAt(i);
			final SortButton SB =  (SortButton) rl.getChildAt(0);
			SB.defaultASC = DEFAULT_ASC;
			SB.setSortHandler(new SortButton.SortHandler() {
				@Override
				public void sort(SortButton sb) {
					mLastSortBtn = sb;
					// If the rebuild throws IllegalStateException, the handler returns before
					// resetting the scroll line and the other buttons.
					try {
						refleshList();
					} catch (IllegalStateException e) {
						return;
					}
					mLastPositionItemLine =0;
					// mLastSortBtn以外のボタンの選択状態を戻す
					for (int i = 0; i < rg.getChildCount(); i++) {
						RelativeLayout otherLayout = (RelativeLayout)rg.getChildAt(i);
						SortButton OTHER_SB =  (SortButton) otherLayout.getChildAt(0);
						if (sb!=OTHER_SB) {
							OTHER_SB.asc = !DEFAULT_ASC;
							OTHER_SB.setChecked(false);
						}
					};
				};
			}); // ボタンクリックしたらリストのソート処理
		}
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_list);

		inflater = LayoutInflater.from(this);
		setTitle(R.string.app_name);

		listView = (MyListView)findViewById(R.id.replace_list_view);

		mAllBtn = (ToggleButton)findViewById(R.id.btn_all_show);
		mAozoraBtn = (ToggleButton)findViewById(R.id.btn_aozora_show);
		listView.setOnItemClickListener(this);

		mAllBtn.setOnClickListener(this);
		mAozoraBtn.setOnClickListener(this);

		// Sort handlers must be in place before onResume's performClick depends on them.
		uiRadio();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_all_show:
		case R.id.btn_aozora_show:
			refleshList();
			break;
		}
	}


	protected void refleshList() {
		// Default refresh: top of the list, with the fade-in.
		this.refleshList(0, true);
	}
	void refleshList(int lastPosition, boolean isAnim) {
		// The list is hidden while the adapter is swapped and the selection set, then shown again.
		// Each call builds a new adapter over a fresh cursor.
		listView.setVisibility(View.GONE);
		listView.setAdapter(new FadoshCursorAdapter(this, thisStateSortAndGetCursor(), true, ITEM_LAYOUT));
		listView.setSelection(lastPosition);
		if (isAnim) listView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.doclist_in));
		listView.setVisibility(View.VISIBLE);
	}

	private CW thisStateSortAndGetCursor() {
		// The query is read from the SearchView itself, or "" before the options menu has created
		// it; mSearchWord is not consulted here.
		String s = searchView!=null ? searchView.getQuery().toString() : "";
		// mLastSortBtn must already be set, by lastRadioBtnClick or a sort handler.
		final String[] col = mLastSortBtn.getSortColmuns();
		final boolean asc = mLastSortBtn.isAsc();
		return sort(s, col, asc);
	}

	/**
	 * Implemented per subclass: receives the search text and the current sort button's columns and
	 * direction, and returns the cursor the list shows.
	 */
	abstract CW sort(String queryword, String[] colmuns, boolean asc);

	/**
	 * 対話ボックスからDBカーソル見て対象の_idに対するcurosrのインデックス取得
	 * @param pk
	 */
	protected void editPK(String pk, Dialog dialog, int type) {
		// The cursor is built with the current sort and query, so the found index matches the row
		// order after the rebuild.
		CW c = thisStateSortAndGetCursor();
		int i = c.getIndex(pk, "_id");
		editCange(dialog, type, i);
	}

	/**
	 * Cursorがわでデータ操作時の画面アニメーション
	 * @param patternStr 変更対象を識別するデータ
	 * @param dialog
	 * @param type
	 */
	protected void editCange(String patternStr, Dialog dialog, int type) {
		// Like editPK, but matches on the ruby_pattern column; yields -1 when no row matches.
		int targetIndex = getAnimationTargetIndex(patternStr);
		editCange(dialog, type, targetIndex);
	}
	protected void editCange(final Dialog dialog, int type, int targetIndex) {
		// 不可視化してからリストを作り直す
		listView.setVisibility(View.INVISIBLE);
		// itemAnimationIndex is evaluated before refleshList swaps the adapter, so its last-row
		// clamp uses the previous item count.
		refleshList(itemAnimationIndex(targetIndex), false);

		if (dialog != null) dialog.dismiss();
		// The animation is posted so it runs after the current UI pass, once the rebuilt list has
		// child views.
		if (targetIndex!=-1) {
			RubyEditAnimation startRubyAnimation = new RubyEditAnimation(targetIndex, type);
			listView.post(startRubyAnimation);
		} else {
			// 結果皆無時に不可視化してるから
			listView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Scroll target one row above the changed row, clamped. -1 or 0 gives 0; with 10 items (last
	 * index 9), 5 gives 4, 9 gives 9 and 12 gives 9.
	 */
	private int itemAnimationIndex(int targetIndex) {
		targetIndex = targetIndex==-1?0:targetIndex;
		int lastIndex = listView.getCount()-1;
		return targetIndex==0?0:targetIndex<lastIndex?targetIndex-1:lastIndex;
	}
	/**
	 * ADD combines a 600 ms ListItemDeleteOrAddAnimation with doclist_in lasting 1000 ms and
	 * delayed by 700 ms; EDIT plays ruby_reflesh.
	 */
	class RubyEditAnimation implements Runnable{
		public static final int ADD = 0;
		public static final int EDIT = 1;
		private final int type;
		private final int pos;
		public RubyEditAnimation(final int pos, final  int type) {
			this.pos = pos;
			this.type = type;
		}
		public void run() {
			// false: each child animation keeps its own interpolator.
			AnimationSet as = new AnimationSet(false);
			int gotoPosition = itemAnimationIndex(pos);
			listView.setSelection(gotoPosition);
			View item = getTargetItemOvViewGroup(pos);
			// A row out of sight (e.g. taller than the list) gets no animation.
			if (item == null) { listView.setVisibility(View.VISIBLE); return; }
			// The row is hidden and the list shown first, so the row appears only through its
			// animation.
			item.setVisibility(View.INVISIBLE);
			listView.setVisibility(View.VISIBLE);
			Animation anim = null;
			switch (type) {
			case ADD:
				Animation addAnim = new ListItemDeleteOrAddAnimation(item, false);
				addAnim.setDuration(600);
				// アニメーション設定の結合
				if (pos != listView.getCount()-1  ) as.addAnimation(addAnim);
				anim = AnimationUtils.loadAnimation(ctx, R.anim.doclist_in);
				anim.setDuration(1000);
				// The fade-in starts 100 ms after the 600 ms add animation has finished.
				anim.setStartOffset(700);
				break;
			case EDIT:
				anim = AnimationUtils.loadAnimation(ctx, R.anim.ruby_reflesh);
				break;
			}
			as.addAnimation(anim);
			// When the set ends, the list is rebuilt at gotoPosition without the fade-in.
			as.setAnimationListener(new AnimeEndListReflesh(ctx, gotoPosition));
			item.startAnimation(as);
		}
	}

	/**
	 * 現在のソート状態のカーソルからpatternに一致する行のpositionを取得
	 * @param pattern
	 * @return 見つからなければ-1
	 */
	private int getAnimationTargetIndex(String pattern) {
		return thisStateSortAndGetCursor().getIndex(pattern, "ruby_pattern");
	}

	/**
	 * 指定ポジションの表示中の行Viewを取得する
	 * 画面に表示されていなければnull
	 */
	private View getTargetItemOvViewGroup(final int wantedPosition) {
		listView.invalidate();
		// Converts an adapter position to a child index: with first visible row 4, position 6 is
		// child 2. Positions outside the visible children give null.
		final int wantedChild = wantedPosition -  listView.getFirstVisiblePosition();
		View targetView;
		if (wantedChild < 0 || wantedChild >= listView.getChildCount()) {
			Log.w(TAG, "Unable to get view for desired position, because it's not being displayed on screen.");
			targetView = null;
		}
		else {
			targetView = listView.getChildAt(wantedChild);
		}
		return targetView;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
			// Home/up goes back through the inherited back(); every path returns false.
			super.back();
			break;
		default: return false;
		}
		return false;
	}

	/**
	 * 各実装クラス定数にセットされたもの選択
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mif = getSupportMenuInflater();
		// ITEM_MENU must contain an item with id menu_search whose action view is a SearchView;
		// the lines below rely on both.
		mif.inflate(ITEM_MENU, menu);

		MenuItem searchItem = menu.findItem(R.id.menu_search);

		mSearchMenuItem = searchItem;
		mSearchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				// Remembers the scroll row so collapse can return to it, then puts the saved word
				// back and submits it.
				mLastPositionItemLine = listView.getFirstVisiblePosition();
				searchView.setQuery(mSearchWord, true);
				searchView.clearFocus();
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				// setQueryで検索ワードが空に変わるので退避しておく
				final String t = mSearchWord;
				// setQuery("") fires onQueryTextChange, which overwrites mSearchWord. The saved
				// copy is put back so the word survives for the next expand and for onPause.
				searchView.setQuery("", false);
				mSearchWord = t;
				refleshList(mLastPositionItemLine, false);
				return true;
			}
		});
		//searchitemからviewを取り出す
        searchView = (SearchView)searchItem.getActionView();
        searchView.setQueryHint(getString(this.SEARCH_HINT));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				searchView.clearFocus();
				// Returning false after clearing focus leaves the submit to the SearchView's
				// default handling.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String query) {
				// The rebuild reads the SearchView query directly, so it can run before
				// mSearchWord is updated.
				refleshList();
				mSearchWord = query;
				Log.e(TAG, "検索変更＊＊:["+mSearchWord+"]");
				return true;
			}
		});

		// 前回検索窓を開いていたなら検索キーワードを復元する
		if (sharedPref != null) {
			if (sharedPref.getBoolean(PREF_IS_VISIBLE_SEARCH_FORM, false)) {
				// Expanding fires onMenuItemActionExpand, which submits mSearchWord. The next
				// setQuery then sets the stored word without submitting.
				mSearchMenuItem.expandActionView();
				searchView.setQuery(sharedPref.getString(PREF_SEARCH_WORD, ""), false);
			}
		}
		return true;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {}
	@Override
	public void onPause() {
		if (sharedPref == null) return;
		// The search-form flag is false when the menu has not been created. commit writes
		// synchronously, before super.onPause runs.
		final boolean  b = mSearchMenuItem == null ? false : mSearchMenuItem.isActionViewExpanded();
		sharedPref.edit()
			.putBoolean(PREF_IS_VISIBLE_SEARCH_FORM, b)
			.putString(PREF_SEARCH_WORD, mSearchWord)
			.putInt(PREF_BTTON_ID, mLastSortBtn.getId())
			.putInt(PREF_LAST_POSITION, listView.getFirstVisiblePosition())
			.putBoolean(PREF_ASC, mLastSortBtn.asc)

			.putBoolean("aozora_filter", mAozoraBtn.isChecked())
			.commit();
		super.onPause();
	}

	@Override
	protected Dialog onCreateDialog(int idx) {
		Dialog d = super.onCreateDialog(idx);
		// Dialog ids the superclass returns null for get an EditDialog, built with this activity
		// for both of its first two arguments and the dialog id.
		return d!=null?d:new EditDialog(this, this, idx);
	}

}
