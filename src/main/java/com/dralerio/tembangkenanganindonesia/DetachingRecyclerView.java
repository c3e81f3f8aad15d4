/*
 * A RecyclerView that drops its adapter whenever it is detached from its window, so the adapter
 * and its item views are released on detach.
 */
package com.dralerio.tembangkenanganindonesia;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the current item views while the adapter is replaced
        // with null; on reattach no items show until an adapter is set again.
        swapAdapter(null, true);
    }

}
