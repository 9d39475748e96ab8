/*
 * Stand-in for the recyclerviewpager library, which no registry here serves: a RecyclerView whose
 * items snap so that one shows at a time.
 */
package com.lsjwzh.widget.recyclerviewpager;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class LoopRecyclerViewPager extends RecyclerView {

    private float triggerOffset = 0.25f;
    private float flingFactor = 1f;
    private boolean singlePageFling;
    private int dragStart;

    public LoopRecyclerViewPager(Context context) {
        this(context, null);
    }

    public LoopRecyclerViewPager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoopRecyclerViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // The share of an item's width that a drag must pass to move on to the next
    public void setTriggerOffset(float triggerOffset) {
        this.triggerOffset = triggerOffset;
    }

    // Scales a fling's speed
    public void setFlingFactor(float flingFactor) {
        this.flingFactor = flingFactor;
    }

    // Limits a fling to one item
    public void setSinglePageFling(boolean singlePageFling) {
        this.singlePageFling = singlePageFling;
    }

    // The adapter position of the item that shows
    public int getCurrentPosition() {
        View shown = findChildViewUnder(getWidth() / 2f, getHeight() / 2f);
        return shown == null ? NO_POSITION : getChildAdapterPosition(shown);
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        if (!singlePageFling) return super.fling((int) (velocityX * flingFactor), (int) (velocityY * flingFactor));
        smoothScrollToPosition(Math.max(0, dragStart + Integer.signum(velocityX)));
        return true;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        View first = getChildAt(0);
        if (state == SCROLL_STATE_DRAGGING) {
            dragStart = getCurrentPosition();
        } else if (state == SCROLL_STATE_IDLE && first != null && first.getLeft() != 0) {
            // Between items first and first + 1: move on when the drag passed the trigger offset
            int position = getChildAdapterPosition(first);
            float passed = -first.getLeft() / (float) first.getWidth();
            boolean next = position >= dragStart ? passed > triggerOffset : 1 - passed <= triggerOffset;
            smoothScrollToPosition(next ? position + 1 : position);
        }
    }
}
