/*
 * A list view that treats a horizontal line SNAP_OFFSET_DP pixels below its top as the reading
 * position. A fixed header and a screen-tall footer let the first and last rows reach that line.
 * drawChild darkens the row on the line from cached bitmaps. snap scrolls a stored index onto it,
 * and onScroll keeps index and the progress bar in step. The field index is shared by these paths:
 * setPos writes it, getPos and onScroll recompute it, and snap's follow-up reads it.
 */
package net.quanotix.fadosh;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

import net.quanotix.util.Log;
import net.quanotix.util.UT;

public class PlayerListViewFlat extends ListView implements AbsListView.OnScrollListener {

	private final static String TAG = "PlayerListViewFlat";
	//カレントタイトル
	private int index = -1;

	/**スクロール時の遅延*/
	public static final int SCROLL_DILAY_SEC = 500;
	/**潜在的ヘッダ分の高さDP*/
	public static final int SNAP_OFFSET_DP = 80;

	public ProgressBar progress;

	/**選択中の子Viewを暗く描画するためのフィルター*/
	private final PorterDuffColorFilter shadowFilter = new PorterDuffColorFilter(Color.argb(12, 0, 0, 0), PorterDuff.Mode.DARKEN);
	/**選択中の子Viewを描画するためのペイント*/
	private final Paint mPaint;
	/**次の子Viewを選択中として描画する。*/
	private boolean isNextSelected = false;

	/**
	 * フラットなヘッダ、フッタ付きリスト。
	 * @param cx
	 * @param attrs
	 * @param defStyle
	 */
	public PlayerListViewFlat(final Context cx, final AttributeSet attrs, final int defStyle) {
		super(cx, attrs, defStyle);

		//ヘッダ、フッタ関係
		setOnScrollListener(this);

		mHeader = LayoutInflater.from(cx).inflate(R.layout.player_list_item, null);
		mFooter = LayoutInflater.from(cx).inflate(R.layout.player_end, null);

		//スクリーンのサイズを求める
		final WindowManager wm = (WindowManager) cx.getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		final DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);

		// The header's height equals the offset that the child tops are compared against, so row 0
		// can sit exactly on the snap line.
		mHeader.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, SNAP_OFFSET_DP));
		// The footer fills the rest of the screen height, so even the last row can be scrolled up
		// to the line.
		mFooter.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, dm.heightPixels - SNAP_OFFSET_DP));

		addHeaderView(mHeader);
		addFooterView(mFooter);

		//描画用
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
		mPaint.setAlpha(0xff);
		mPaint.setColorFilter(shadowFilter);
	}

	/**
	 * フラットなヘッダ、フッタ付きリスト。
	 * @param context
	 * @param attrs
	 */
	public PlayerListViewFlat(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public final View mHeader;
	public final View mFooter;

	/**
	 * 喋ってるViewならtrue
	 * @param v 判定する子View
	 */
	private boolean chiledViewIsSelect(final View v) {
		final int top = v.getTop();
		final int bottom = v.getBottom();
		final int centerAtTop = top + v.getHeight() / 2;
		// Example: top 20 and height 100 give bottom 120 and center 70. Since 70 <= 80, the next
		// child is flagged and this one returns false.
		if (top <= SNAP_OFFSET_DP && SNAP_OFFSET_DP < bottom) {
			//中心が上端より上なら次のViewを選択扱いにする
			isNextSelected = SNAP_OFFSET_DP >= centerAtTop;
			return !isNextSelected;

		}
		return false;
	}

	/**
	 * いま上に存在してるアイテムのインデクスを取ります
	 */
	private int currentSelectTitemIndex() {
		int i = 0;
		final int size = getChildCount();
		// If no child spans the line, i ends at getChildCount(), so the result is one past the
		// last visible position.
		for (; i < size; i++) {
			final View v = getChildAt(i);
			final int top = v.getTop();
			final int bottom = v.getBottom();
			if (top <= SNAP_OFFSET_DP && SNAP_OFFSET_DP < bottom) {
				break;
			}
		}

		return getFirstVisiblePosition() + i;
	}

	public boolean changeIndex() {
		// Returns true only when the recomputed position differs from the cached one, and updates
		// the cache either way.
		final int lastIndex = index;
		index = currentSelectTitemIndex();
		return index != lastIndex;
	}

	@Override
	protected boolean drawChild(final Canvas canvas, final View child, final long drawingTime) {
		Bitmap bitmap = child.getDrawingCache();
		if (bitmap == null) {
			// With no drawing cache, the child is drawn directly. An empty bitmap of its size then
			// stands in for the drawBitmap call below.
			super.drawChild(canvas, child, drawingTime);
			bitmap = Bitmap.createBitmap(child.getWidth(), child.getHeight(), Bitmap.Config.ARGB_8888);
		}

		boolean colorChange = false;
		// The flag set by a previous child's check darkens this child and is then cleared, so at
		// most one row per pass is drawn with mPaint.
		if (isNextSelected || chiledViewIsSelect(child)) {
			colorChange = true;
			isNextSelected = false;
		}

		canvas.drawBitmap(bitmap, 0, child.getTop(), colorChange ? mPaint : null);
		return false;
	}

	/**
	 * indexを指定した場所に飛ばします。
	 * @param pos
	 * @param doanim アニメーションOK?
	 */
	public void setPos(final int pos, final boolean doanim) {
		index = pos;
		snap(!doanim);
	}

	/**
	 * 現在の発声のインデックスを返します
	 */
	public int getPos() {
		index = currentSelectTitemIndex();
		return index;
	}

	private View getTargetItemOvViewGroup(final int wantedPosition) {
		invalidate();
		// Converts an adapter position to a child index. It is null when the row is not on screen.
		final int wantedChild = wantedPosition - getFirstVisiblePosition();
		if (wantedChild < 0 || wantedChild >= getChildCount()) {
			Log.w(TAG, "Unable to get view for desired position, because it's not being displayed on screen.");
			return null;
		}

		return getChildAt(wantedChild);
	}

	/**
	 * 最後にテキストを読み込んだ場所に飛ばす
	 * @param fastScroll 高速スクロール
	 */
	private void snap(final boolean fastScroll) {
		// The index is captured at call time, so later changes to index do not redirect this snap.
		final int idx = index;
		postDelayed(new Runnable() {
			@Override
			public void run() {
				// Before Honeycomb, and for non-animated moves, the list jumps directly.
				if (fastScroll || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					setSelectionFromTop(idx, SNAP_OFFSET_DP);
					return;
				}

				final int LIST_H = getHeight();
				final int MAX_SIZE = LIST_H - SNAP_OFFSET_DP;
				final View v = getTargetItemOvViewGroup(idx);
				final int vH = v == null ? 0 : v.getHeight();
				// If the row is taller than the list minus the offset, it is aligned at 0 instead.
				// Example: list 800 and row 750 give MAX_SIZE 720, so space is 0.
				final int space = MAX_SIZE < vH ? 0 : SNAP_OFFSET_DP;
				smoothScrollToPositionFromTop(idx, space, SCROLL_DILAY_SEC);

				//スクロール後、目的の位置まで届いていなければ合わせる
				postDelayed(new Runnable() {
					@Override
					public void run() {
						// index is refreshed by onScroll during the animation. If it is still
						// short of the target after the animation, the list jumps to the target.
						if (idx > index) setSelectionFromTop(idx, space);
					}
				}, SCROLL_DILAY_SEC + 50);
			}
		}, 10);
	}

	@Override
	public void onScrollStateChanged(final AbsListView view, final int scrollState) {
	}

	/**
	 * スクロール同期させるための一時的防止フラッグ<br>
	 * trueならスクロール同期をさせない
	 */
	private boolean progressMoving = false;

	@Override
	public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
		// Only one progress update runs per 50 ms window. progress must be assigned before the
		// first scroll, because the posted task dereferences it.
		if (progressMoving) return;
		progressMoving = true;
		getPos();
		postDelayed(new Runnable() {
			@Override
			public void run() {
				progress.setProgress(UT.getProgressVolume(index, totalItemCount));
				progressMoving = false;
			}
		}, 50);
	}
}
