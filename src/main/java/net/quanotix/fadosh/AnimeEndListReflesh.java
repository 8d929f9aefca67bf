/*
 * Animation listener that, once an animation ends, rebuilds a CommonList scrolled to a fixed
 * position, with no fade-in.
 */
package net.quanotix.fadosh;

import android.os.Handler;
import android.view.animation.Animation;

class AnimeEndListReflesh implements Animation.AnimationListener {

	final int position;
	final CommonList list;

	public AnimeEndListReflesh(final CommonList list, int position) {
		this.position = position;
		this.list = list;
	}

	public void onAnimationEnd(Animation animation) {
		// アニメーション終了後にリストを再描画する
		new Handler().post(new Runnable(){
			public void run() {
				try {
					list.refleshList(position, false);
				} catch (IllegalStateException e) {
					// 再描画できない状態では何もしない
				}
			};
		});
	}

	public void onAnimationRepeat(Animation animation) {
	}
	public void onAnimationStart(Animation animation) {
	}

}
