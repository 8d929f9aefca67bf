/*
 * Animation that collapses a list row to zero height for a delete, or grows it back to its
 * measured height for an add, finishing within the first third of its run; after that the row is
 * hidden, or shown at full height.
 */
package net.quanotix.fadosh;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

class ListItemDeleteOrAddAnimation extends Animation {

    View listItemView;
    int itemHeight;
    boolean isItemDelete;
    ListItemDeleteOrAddAnimation(View listItemView, boolean isItemDelete){
        this.listItemView=listItemView;
        this.isItemDelete = isItemDelete;

        itemHeight=listItemView.getMeasuredHeight();

        setDuration(0);
        if(isItemDelete){
            listItemView.getLayoutParams().height=0;
        }
    }
    
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // For a 120 px row being deleted, time 0.2 gives zm 0.6 and a height of 48 px; from time
        // 1/3 on the row is gone.
        float zm=interpolatedTime*3.0f;
        if( zm>= 1.0f){
            if(isItemDelete){
                listItemView.setVisibility(View.GONE);
            }else{

                listItemView.getLayoutParams().height=itemHeight;
                listItemView.setVisibility(View.VISIBLE);
            }
        }else{
            listItemView.getLayoutParams().height= isItemDelete ?
                    itemHeight-(int)(itemHeight*zm) :(int)(itemHeight*zm);
            listItemView.requestLayout();
        }
    }
    public boolean willChangeBounds() {
        return true;
    }
    @Override
    public void setDuration(long durationMillis) {
        // Every duration gets the row height in dp added, so the constructor's setDuration(0)
        // makes the duration that height alone.
        super.setDuration((int)(itemHeight/listItemView.getContext().getResources().getDisplayMetrics().density)+durationMillis);
    }
}
