/*
 * Drops the adapter when the view leaves its window, so held item views are cleared instead of
 * lingering after detach.
 */
package net.mivorio.dev540217.app656642;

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

    /**
     * The superclass detach runs first. Then swapAdapter with true removes and recycles the
     * current item views. The adapter stays null, so code that reattaches this view must set an
     * adapter again.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // swap adapter to null
        this.swapAdapter(null, true);
    }
}
