// Stand-in for DiscreteScrollView of the discrete-scrollview library (com.yarolegovich), which is in
// no reachable registry. A horizontal RecyclerView carousel that keeps one item in the centre and
// reports it; only the members the app calls are here.
package com.yarolegovich.discretescrollview;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.util.AttributeSet;
import android.view.View;

import com.yarolegovich.discretescrollview.transform.ScaleTransformer;

import java.util.ArrayList;
import java.util.List;

/**
 * The side padding is half the free width, so the first and the last item can stand in the centre.
 * A snap helper brings the nearest item to the centre after every drag or fling.
 */
public class DiscreteScrollView extends RecyclerView {

    private final List<ScrollStateChangeListener> scrollStateChangeListeners = new ArrayList<>();
    private final List<OnItemChangedListener> onItemChangedListeners = new ArrayList<>();
    private SnapHelper snapHelper;
    private ScaleTransformer itemTransformer;
    private int itemTransitionTimeMillis = 150;
    private int currentPosition = NO_POSITION;

    /**
     * Only this two-argument constructor exists here; the library's view can also be built from a
     * Context alone or with a style attribute as well.
     */
    public DiscreteScrollView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setClipToPadding(false);
        // Items are laid out by a plain LinearLayoutManager and snapped by a stock support-library
        // snap helper here, whereas the library lays out, scrolls and snaps with its own
        // DiscreteScrollLayoutManager.
        setLayoutManager(new LinearLayoutManager(context, HORIZONTAL, false) {
            @Override
            public void smoothScrollToPosition(RecyclerView view, State state, int position) {
                LinearSmoothScroller scroller = new LinearSmoothScroller(getContext()) {
                    @Override
                    public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                        return (boxStart + boxEnd) / 2 - (viewStart + viewEnd) / 2;
                    }

                    @Override
                    protected int calculateTimeForScrolling(int dx) {
                        int itemWidth = getChildCount() > 0 ? Math.max(1, getChildAt(0).getWidth()) : 1;
                        return itemTransitionTimeMillis * Math.max(1, Math.round(dx / (float) itemWidth));
                    }
                };
                scroller.setTargetPosition(position);
                startSmoothScroll(scroller);
            }
        });
        setSlideOnFling(false);
        addOnScrollListener(new OnScrollListener() {
            private int lastState = SCROLL_STATE_IDLE;

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (lastState == SCROLL_STATE_IDLE && newState != SCROLL_STATE_IDLE && currentPosition != NO_POSITION) {
                    ViewHolder holder = findViewHolderForAdapterPosition(currentPosition);
                    if (holder != null) {
                        for (ScrollStateChangeListener listener : scrollStateChangeListeners) {
                            listener.onScrollStart(holder, currentPosition);
                        }
                    }
                } else if (newState == SCROLL_STATE_IDLE) {
                    View centre = snapHelper.findSnapView(getLayoutManager());
                    if (centre != null) {
                        currentPosition = getChildAdapterPosition(centre);
                        ViewHolder holder = getChildViewHolder(centre);
                        for (ScrollStateChangeListener listener : scrollStateChangeListeners) {
                            listener.onScrollEnd(holder, currentPosition);
                        }
                        notifyCurrentItemChanged();
                    }
                }
                lastState = newState;
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                applyItemTransform();
                View centre = snapHelper.findSnapView(getLayoutManager());
                if (centre == null || centre.getWidth() == 0 || currentPosition == NO_POSITION) {
                    return;
                }
                float offset = (centre.getLeft() + centre.getWidth() / 2f - getWidth() / 2f) / centre.getWidth();
                int target = getChildAdapterPosition(centre);
                if (target == currentPosition) {
                    target = offset > 0 ? currentPosition - 1 : currentPosition + 1;
                }
                for (ScrollStateChangeListener listener : scrollStateChangeListeners) {
                    listener.onScroll(offset, currentPosition, target,
                            findViewHolderForAdapterPosition(currentPosition), findViewHolderForAdapterPosition(target));
                }
            }
        });
    }

    /** With slide on fling a fling may pass several items; without it, one item per fling. */
    public void setSlideOnFling(boolean slideOnFling) {
        if (snapHelper != null) {
            snapHelper.attachToRecyclerView(null);
        }
        snapHelper = slideOnFling ? new LinearSnapHelper() : new PagerSnapHelper();
        snapHelper.attachToRecyclerView(this);
    }

    public void setItemTransitionTimeMillis(int millis) {
        itemTransitionTimeMillis = millis;
    }

    /**
     * Only a ScaleTransformer is accepted here, while the library's setter takes any
     * DiscreteScrollItemTransformer, of which its ScaleTransformer is one.
     */
    public void setItemTransformer(ScaleTransformer transformer) {
        itemTransformer = transformer;
        applyItemTransform();
    }

    public void addScrollStateChangeListener(ScrollStateChangeListener<?> listener) {
        scrollStateChangeListeners.add(listener);
    }

    public void addOnItemChangedListener(OnItemChangedListener<?> listener) {
        onItemChangedListeners.add(listener);
    }

    /** Puts the item in the centre at once and reports it as the current item after the layout. */
    @Override
    public void scrollToPosition(int position) {
        currentPosition = position;
        ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(position, 0);
        post(new Runnable() {
            @Override
            public void run() {
                applyItemTransform();
                notifyCurrentItemChanged();
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (getChildCount() > 0) {
            int side = Math.max(0, (getWidth() - getChildAt(0).getWidth()) / 2);
            if (side != getPaddingLeft()) {
                setPadding(side, getPaddingTop(), side, getPaddingBottom());
                // A new layout is asked for once this one is over, with the current item at the centre.
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (currentPosition != NO_POSITION) {
                            ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(currentPosition, 0);
                        }
                    }
                });
            }
        }
        applyItemTransform();
    }

    private void applyItemTransform() {
        if (itemTransformer == null) {
            return;
        }
        float centre = getWidth() / 2f;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getWidth() > 0) {
                float position = (child.getLeft() + child.getWidth() / 2f - centre) / child.getWidth();
                itemTransformer.transformItem(child, Math.max(-1f, Math.min(1f, position)));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void notifyCurrentItemChanged() {
        if (currentPosition == NO_POSITION) {
            return;
        }
        ViewHolder holder = findViewHolderForAdapterPosition(currentPosition);
        for (OnItemChangedListener listener : onItemChangedListeners) {
            listener.onCurrentItemChanged(holder, currentPosition);
        }
    }

    public interface ScrollStateChangeListener<T extends ViewHolder> {
        void onScrollStart(@NonNull T currentItemHolder, int adapterPosition);

        void onScrollEnd(@NonNull T currentItemHolder, int adapterPosition);

        void onScroll(float scrollPosition, int currentPosition, int newPosition,
                      @Nullable T currentHolder, @Nullable T newCurrent);
    }

    public interface OnItemChangedListener<T extends ViewHolder> {
        void onCurrentItemChanged(@Nullable T viewHolder, int adapterPosition);
    }
}
