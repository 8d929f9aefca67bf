/*
 * Sort toggle for a list. Checking an already checked button flips between ascending and
 * descending, while selecting a different button starts from defaultASC. Each check recolours the
 * background, notifies the SortHandler and exposes the direction as the state_asc drawable state.
 * getSortColmuns maps the button's id to its sort columns.
 */
package net.quanotix.fadosh;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RadioButton;

import java.util.HashMap;

public class SortButton extends RadioButton {
	private static final HashMap<Integer, String[]> targetColMap = new HashMap<Integer, String[]>();

	static {
		targetColMap.put(R.id.btn_sort_author, new String[] { "author", "title" });
		targetColMap.put(R.id.btn_sort_history, new String[] { "last_time", null });
		targetColMap.put(R.id.btn_sort_pattern, new String[] { "ruby_pattern", null });
		targetColMap.put(R.id.btn_sort_ruby, new String[] { "ruby", "ruby_pattern" });
	}

	public boolean asc = false;
	public boolean defaultASC;

	public String[] getSortColmuns() {
		return targetColMap.get(getId());
	}
	public String col;
	public SortButton(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		// 48 dip converted to pixels, e.g. 96 px at density 2.0; only this constructor sizes the
		// button.
		float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SortButton.SIZE_DPI, ctx.getResources().getDisplayMetrics());
		setWidth((int) size);
		setHeight((int) size);
	}

	public SortButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private SortHandler sortHandler;

	public void setSortHandler(SortHandler sortHandler) {
		this.sortHandler = sortHandler;
	}

	public boolean isAsc() {
		return asc;
	}

	@Override
	public void toggle() {
		setChecked(true);
	}

	private static final int[] STATE_ASC = { R.attr.state_asc };

	interface SortHandler {
		void sort(SortButton b);
	}

	@Override
	public void setChecked(boolean checked) {
		// Direction is settled before the background, the handler and super.setChecked, so
		// isChecked still reports the old state here and the handler sees the new direction.
		if (isChecked() && checked) {
			asc = !asc;
		}
		if (!isChecked() && checked) {
			asc = this.defaultASC;
		}

		int bg = checked ? asc ? R.drawable.list_footer_bg_asc : R.drawable.list_footer_bg_desc : R.drawable.list_footer;
		setBackgroundResource(bg);
		if (sortHandler != null && checked)
			sortHandler.sort(this);

		super.setChecked(checked);
	}

	/**
	 * サイズ
	 */
	private static final int SIZE_DPI = 48;

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		final int[] drawableState;
		if (asc) {
			// One extra slot holds state_asc, so drawable selectors can style ascending buttons.
			drawableState = super.onCreateDrawableState(extraSpace + 1);
			mergeDrawableStates(drawableState, STATE_ASC);
		} else {
			drawableState = super.onCreateDrawableState(extraSpace);
		}
		return drawableState;
	}
}
