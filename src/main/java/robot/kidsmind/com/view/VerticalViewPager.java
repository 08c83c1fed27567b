/*
 * Lays out an adapter's pages one under another and scrolls between them in whole page heights.
 * setAdapter creates every page up front and keeps the key objects in items, whose index is the
 * page position; onMeasure sizes each child to the pager less its padding; onLayout finds each
 * position's child through pageView and places it. Touches are taken from children once a move
 * passes the touch slop. onTouchEvent then drags scrollY, and on release settleTo starts the
 * Scroller that computeScroll runs frame by frame. currentItem, scrollState and the listener are
 * shared by these paths, and the listener is told of selected pages, scroll offsets and state
 * changes.
 */
package robot.kidsmind.com.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A pager whose pages lie one under the other, each as large as the pager. A vertical drag moves
 * them; on release the pager settles on the nearest page, or on the next one after a fling.
 */
public class VerticalViewPager extends ViewGroup {

    /**
     * These values reach onPageScrollStateChanged, and setScrollState reports only real changes of
     * state.
     */
    private static final int SCROLL_STATE_IDLE = 0;
    private static final int SCROLL_STATE_DRAGGING = 1;
    private static final int SCROLL_STATE_SETTLING = 2;

    /**
     * Runs the settle animation started in settleTo; computeScroll reads its position on each
     * frame.
     */
    private final Scroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    /**
     * Key objects from instantiateItem, kept in page order, so index k is page k; pageView matches
     * children against them.
     */
    private final List<Object> items = new ArrayList<>();
    private VerticalPagerAdapter adapter;
    private OnPageChangeListener listener;
    private VelocityTracker velocityTracker;
    /**
     * The page last chosen by settleTo; onLayout scrolls to currentItem times the page height, so
     * a relayout keeps the same page in view.
     */
    private int currentItem;
    private int scrollState = SCROLL_STATE_IDLE;
    /**
     * downY is where the gesture went down and is used for the slop test; lastY is the latest move
     * position and gives the step for each drag.
     */
    private float downY;
    private float lastY;

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    /** Takes down the old adapter's pages and puts up all pages of the new one, on its first page. */
    public void setAdapter(VerticalPagerAdapter adapter) {
        // The old pages are taken down through the old adapter, with list indexes as positions,
        // before the field is replaced.
        if (this.adapter != null) {
            for (int i = 0; i < items.size(); i++) {
                this.adapter.destroyItem(this, i, items.get(i));
            }
        }
        items.clear();
        this.adapter = adapter;
        currentItem = 0;
        // The new adapter starts on page 0 at the top; this reset does not call onPageSelected.
        scrollTo(0, 0);
        if (adapter != null) {
            // Every page is created at once, with no window of nearby pages, so the child count
            // grows with getCount.
            for (int i = 0; i < adapter.getCount(); i++) {
                items.add(adapter.instantiateItem(this, i));
            }
        }
        // The new children have to be measured and placed before they can show.
        requestLayout();
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.listener = listener;
    }

    /** The page view of each position, in page order, whatever order they were added in. */
    private View pageView(int position) {
        // A linear search for each position, so onLayout costs pages times children; a position
        // with no matching child yields null, and onLayout skips it.
        for (int i = 0; i < getChildCount(); i++) {
            if (adapter.isViewFromObject(getChildAt(i), items.get(position))) {
                return getChildAt(i);
            }
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The pager takes whatever size the parent allows, and every child is measured EXACTLY to
        // that size less padding, so each page fills the pager.
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidth = MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(height - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (adapter == null) {
            return;
        }
        // The page stride is the full view height: with height 800, page 2 has its top at
        // paddingTop + 1600.
        int pageHeight = b - t;
        for (int position = 0; position < items.size(); position++) {
            View child = pageView(position);
            if (child != null) {
                int top = getPaddingTop() + position * pageHeight;
                child.layout(getPaddingLeft(), top, getPaddingLeft() + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            }
        }
        // Restores the scroll to the current page after a new layout, for example when the height
        // changes.
        scrollTo(0, currentItem * pageHeight);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // On a down the positions are recorded and any settle animation is stopped so the finger
        // holds the page; returning false lets children still receive the down.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = lastY = ev.getY();
            if (!scroller.isFinished()) {
                scroller.abortAnimation();
            }
            return false;
        }
        // The gesture is taken only on a move more than touchSlop from the down point and only
        // when there are two or more pages: with a slop of 16, a 20 px move is intercepted.
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && items.size() > 1
                && Math.abs(ev.getY() - downY) > touchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With fewer than two pages, or before layout, there is nothing to page, and a zero height
        // would divide by zero further down.
        if (items.size() < 2 || getHeight() == 0) {
            return super.onTouchEvent(ev);
        }
        // The tracker is obtained lazily for each gesture and recycled on up or cancel.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            // Returning true keeps the rest of the gesture coming here when no child took the
            // down.
            case MotionEvent.ACTION_DOWN:
                downY = lastY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                setScrollState(SCROLL_STATE_DRAGGING);
                // The drag moves scrollY by lastY minus the new y, kept within 0 and the last
                // page's top: with 3 pages of 1000 px, scrollY 1950 and a 100 px move up give
                // 2050, which is clamped to 2000.
                int maxScroll = (items.size() - 1) * getHeight();
                int y = (int) Math.max(0, Math.min(maxScroll, getScrollY() + lastY - ev.getY()));
                lastY = ev.getY();
                scrollTo(0, y);
                dispatchScrolled();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Velocity in pixels per second; a negative value means the finger moved up,
                // toward the next page.
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                // Without a fling the nearest page wins (scrollY 1400 / 1000 rounds to page 1). An
                // upward fling takes the ceiling (page 2) and a downward fling takes the floor
                // (page 1). A fling exactly on a page boundary stays on that page.
                int target = Math.round(getScrollY() / (float) getHeight());
                if (Math.abs(velocity) > minFlingVelocity) {
                    target = velocity < 0 ? (int) Math.ceil(getScrollY() / (float) getHeight())
                            : (int) Math.floor(getScrollY() / (float) getHeight());
                }
                // Keeps the target inside 0..count-1, so a fling past either end settles on the
                // end page.
                settleTo(Math.max(0, Math.min(items.size() - 1, target)));
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }

    private void settleTo(int page) {
        setScrollState(SCROLL_STATE_SETTLING);
        // Duration is 100 ms plus 1 ms per pixel, capped at 600: dy -400 gives 500 ms and dy 800
        // gives 600 ms.
        int dy = page * getHeight() - getScrollY();
        scroller.startScroll(0, getScrollY(), 0, dy, Math.min(600, Math.abs(dy) + 100));
        // onPageSelected fires when the settle starts, not when it ends, and only if the page
        // changes.
        if (page != currentItem) {
            currentItem = page;
            if (listener != null) {
                listener.onPageSelected(page);
            }
        }
        // Asks for the next frame, which calls computeScroll to move the animation on.
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        // While the Scroller runs, each frame scrolls, reports and schedules the next frame. After
        // it finishes, the state drops from settling to idle once.
        if (scroller.computeScrollOffset()) {
            scrollTo(0, scroller.getCurrY());
            dispatchScrolled();
            postInvalidateOnAnimation();
        } else if (scrollState == SCROLL_STATE_SETTLING) {
            setScrollState(SCROLL_STATE_IDLE);
        }
    }

    private void dispatchScrolled() {
        if (listener != null && getHeight() > 0) {
            // position is the page whose top is at or above the scroll, and offsetPixels is the
            // rest: scrollY 1250 with height 1000 gives page 1, 0.25 and 250 px.
            int position = getScrollY() / getHeight();
            int offsetPixels = getScrollY() - position * getHeight();
            listener.onPageScrolled(position, offsetPixels / (float) getHeight(), offsetPixels);
        }
    }

    private void setScrollState(int state) {
        // Repeated calls with the same state, such as every drag move, notify nothing.
        if (scrollState != state) {
            scrollState = state;
            if (listener != null) {
                listener.onPageScrollStateChanged(state);
            }
        }
    }

    public interface OnPageChangeListener {
        void onPageSelected(int position);

        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageScrollStateChanged(int state);
    }
}
