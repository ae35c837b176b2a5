/*
 * Wraps its own list and watches two gestures. Scroll callbacks spot the last item coming into
 * view on a downward scroll and report load-more, remembering the item count so the same end does
 * not fire twice. Touch interception takes over a downward drag that begins while the list cannot
 * scroll further up, and the drag distance at release decides whether refresh fires. downY links
 * the two touch methods: it holds the press position and goes back to -1 when the gesture ends or
 * is cancelled.
 */
package com.midero.homeschool.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A list (its own AdmireListView) with pull-to-refresh and load-more: pulling down past 64 dp while
 * the list is at its top (and the layout is enabled) calls onRefresh; scrolling down to the last
 * item calls onLoadMore, once for each time the list reaches its end.
 */
public class CompatSwipeRefreshLayout extends FrameLayout {
    public interface OptListener {
        void onRefresh(CompatSwipeRefreshLayout layout);

        void onLoadMore(CompatSwipeRefreshLayout layout);
    }

    private final AdmireListView admireListView;
    private OptListener optListener;
    private float downY = -1f;
    /** The item count at the last onLoadMore: asked again only once the list has grown or been reset. */
    private int loadMoreCount = -1;

    public CompatSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public CompatSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        admireListView = new AdmireListView(context);
        addView(admireListView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        admireListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                int count = adapter == null ? 0 : adapter.getItemCount();
                // A list now shorter than at the last load-more has been replaced, so its end may
                // ask again.
                if (count < loadMoreCount) {
                    loadMoreCount = -1; // the list was reset
                }
                // Only downward scrolls count, so scrolling up at the end or a layout pass with dy
                // 0 loads nothing.
                if (dy <= 0 || optListener == null) {
                    return;
                }
                // With 20 items, load-more fires when position 19 shows and stores 20; it fires
                // again only once the adapter has more than 20 items.
                if (lm instanceof LinearLayoutManager && adapter != null && count > loadMoreCount
                        && ((LinearLayoutManager) lm).findLastVisibleItemPosition() == count - 1) {
                    loadMoreCount = count;
                    optListener.onLoadMore(CompatSwipeRefreshLayout.this);
                }
            }
        });
    }

    public AdmireListView getAdmireListView() {
        return admireListView;
    }

    public OptListener getOptListener() {
        return optListener;
    }

    public void setOptListener(OptListener optListener) {
        this.optListener = optListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return false;
        }
        // The press itself is never taken, so the list still gets taps and scrolls; only its
        // position is kept.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            return false;
        }
        // Takes over a move that has gone below the press point while the list is at its top; from
        // then on this layout's onTouchEvent receives the gesture.
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && downY >= 0
                && ev.getY() - downY > 0 && !admireListView.canScrollVertically(-1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return false;
        }
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP) {
            // Drag distance from the press; at density 3 the threshold is 192 px, so releasing 200
            // px below the press refreshes.
            float pulled = ev.getY() - downY;
            downY = -1f;
            if (pulled > 64 * getResources().getDisplayMetrics().density && optListener != null) {
                optListener.onRefresh(this);
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            downY = -1f;
        }
        // Claims every event so the rest of the pull comes here, even when no refresh follows.
        return true;
    }
}
