/*
 * Keeps the user on a window of at most three pages whose middle is always the current indicator.
 * One PageChangeHandler, added in the constructor, watches scrolling. When the scroll goes idle
 * away from the middle, settle moves the adapter's current indicator, rebuildPages builds the
 * window again and jumps back to the middle, and only then is onPageSelected reported. The
 * centering flag is raised around every jump the pager makes itself, so the handler ignores those
 * moves. The scroll limit is stored here as well as in the adapter, so a limit set before
 * setAdapter still applies.
 */
package dk.daltario.dialognet.ui.view.infiniteviewpager.view;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.AbsSavedState;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager without an end, over an InfinitePagerAdapter. It shows the current indicator's page
 * between its neighbours; when a swipe has settled on a neighbour, that neighbour's indicator
 * becomes the current one, the pages are rebuilt around it, and the listener gets onPageSelected
 * with the indicator now shown. Its saved state holds the current indicator and the adapter's
 * current date, which it hands back to the restore listener.
 */
public class InfiniteViewPager extends ViewPager {

    /**
     * Page changes, reported by indicator instead of position.
     */
    public interface OnInfinitePageChangeListener {
        void onPageScrolled(Object indicator, float positionOffset, int positionOffsetPixels);

        void onPageSelected(Object indicator);

        void onPageScrollStateChanged(int state);
    }

    /**
     * Called after the pager has restored its current indicator and the adapter's date.
     */
    public interface OnPagerRestoreListener {
        void onPageRestored(Integer currentIndicator, long selectedDate);
    }

    private OnInfinitePageChangeListener pageChangeListener;
    private OnPagerRestoreListener restoreListener;
    /**
     * Kept here so setAdapter can pass a limit set earlier on to a new adapter; null means no
     * limit.
     */
    private Integer minIndicator;
    private Integer maxIndicator;

    /** True while the pager itself moves to the current page, so that move is not reported. */
    private boolean centering;

    public InfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registered once for the pager's lifetime; the outside listener is held separately and
        // called from this handler.
        addOnPageChangeListener(new PageChangeHandler());
    }

    /**
     * Takes an InfinitePagerAdapter and shows its current indicator's page.
     */
    @Override
    public void setAdapter(PagerAdapter adapter) {
        // The adapter must be an InfinitePagerAdapter; the cast in getInfiniteAdapter below throws
        // ClassCastException for any other adapter, even when no limit is set.
        if (minIndicator != null) {
            ((InfinitePagerAdapter<?>) adapter).setScrollLimit(minIndicator, maxIndicator);
        }
        // The limit reaches the adapter before super.setAdapter, so the first getCount already
        // leaves out neighbours outside the range.
        super.setAdapter(adapter);
        // Without the flag, the jump to the middle page would reach the handler and be passed on
        // to the listener as a scroll.
        centering = true;
        setCurrentItem(getInfiniteAdapter().getCurrent(), false);
        centering = false;
    }

    /**
     * Makes the given indicator the current one and shows its page, without reporting a page
     * change to the listener.
     */
    public void setCurrentIndicator(Object indicator) {
        // A new indicator changes every page, so rebuildPages must follow. No onPageSelected is
        // sent, because settle is not involved and centering is raised during the rebuild.
        getInfiniteAdapter().setCurrentIndicator(indicator);
        rebuildPages();
    }

    /**
     * Keeps paging within the (Integer) indicators minIndicator to maxIndicator, both included.
     */
    public void setScrollLimit(int minIndicator, int maxIndicator) {
        this.minIndicator = minIndicator;
        this.maxIndicator = maxIndicator;
        // Before an adapter exists the limit is only stored; setAdapter applies it later.
        if (getAdapter() != null) {
            getInfiniteAdapter().setScrollLimit(minIndicator, maxIndicator);
            rebuildPages();
        }
    }

    /**
     * Replaces the listener set before.
     */
    public void setOnInfinitePageChangeListener(OnInfinitePageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    public void setOnRestoreListener(OnPagerRestoreListener listener) {
        this.restoreListener = listener;
    }

    @SuppressWarnings("unchecked")
    private InfinitePagerAdapter<Object> getInfiniteAdapter() {
        // Unchecked: the adapter's type parameter is not known here, so indicators are handled as
        // Object both here and by the listeners.
        return (InfinitePagerAdapter<Object>) getAdapter();
    }

    private void rebuildPages() {
        centering = true;
        // getItemPosition returns POSITION_NONE, so the pager throws away and recreates every
        // page. setCurrentItem then puts the view back on the middle page without animation, using
        // the new count and position.
        getAdapter().notifyDataSetChanged();
        setCurrentItem(getInfiniteAdapter().getCurrent(), false);
        centering = false;
    }

    /**
     * After a swipe has settled on a neighbour page, makes its indicator the current one.
     */
    private void settle() {
        InfinitePagerAdapter<Object> adapter = getInfiniteAdapter();
        // Example: with three pages the middle is 1; a swipe that settles on 2 makes
        // getIndicatorAt(2), the next indicator, the current one, and the rebuild jumps back to
        // position 1.
        int position = getCurrentItem();
        // Idle on the middle page, as after a swipe that snapped back, changes nothing and reports
        // nothing.
        if (position != adapter.getCurrent()) {
            // Read before the rebuild, because afterwards the same position refers to a different
            // page.
            Object shown = adapter.getIndicatorAt(position);
            adapter.setCurrentIndicator(shown);
            rebuildPages();
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(shown);
            }
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Needs an adapter, since the current indicator is read from it without a check. The
        // indicator is saved as a string using the adapter's own conversion.
        InfinitePagerAdapter<Object> adapter = getInfiniteAdapter();
        return new SavedState(super.onSaveInstanceState(),
                adapter.getStringRepresentation(adapter.getCurrentIndicator()), adapter.getCurrentDate());
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Assumes the state came from onSaveInstanceState above, and that an adapter is already
        // set, because the adapter converts the indicator back.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        InfinitePagerAdapter<Object> adapter = getInfiniteAdapter();
        Object indicator = adapter.convertToIndicator(savedState.indicator);
        // The date is set before setCurrentIndicator, so it is already in place when the pages are
        // rebuilt.
        adapter.setCurrentDate(savedState.currentDate);
        setCurrentIndicator(indicator);
        if (restoreListener != null) {
            // The cast to Integer means a restore listener can only be used with Integer
            // indicators.
            restoreListener.onPageRestored((Integer) indicator, savedState.currentDate);
        }
    }

    private class PageChangeHandler implements OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position is the leftmost page in view during a drag, so the listener gets that
            // page's indicator, with positionOffset running from 0 to 1 toward the next page.
            if (!centering && pageChangeListener != null) {
                pageChangeListener.onPageScrolled(getInfiniteAdapter().getIndicatorAt(position),
                        positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Reported in settle, once the swipe has ended and the indicator has moved.
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Moves the pager makes itself are not passed on and do not call settle, which would
            // otherwise run again inside rebuildPages.
            if (centering) {
                return;
            }
            // Settling waits for the idle state instead of acting in onPageSelected, so the pages
            // are not rebuilt while a swipe is still moving.
            if (state == SCROLL_STATE_IDLE) {
                settle();
            }
            // The listener hears the state after settle has run, so by the idle state its
            // onPageSelected has already been called.
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }

    /**
     * The ViewPager's own state plus the current indicator (as its string) and the adapter's date.
     */
    static class SavedState extends AbsSavedState {

        private final String indicator;
        private final long currentDate;

        SavedState(Parcelable superState, String indicator, long currentDate) {
            super(superState);
            this.indicator = indicator;
            this.currentDate = currentDate;
        }

        /**
         * Reads in the same order that writeToParcel writes: the super state, then the indicator
         * string, then the date.
         */
        SavedState(Parcel source, ClassLoader loader) {
            super(source, loader);
            this.indicator = source.readString();
            this.currentDate = source.readLong();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(indicator);
            dest.writeLong(currentDate);
        }

        public static final Creator<SavedState> CREATOR = new ClassLoaderCreator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source, ClassLoader loader) {
                // A null loader falls back to this class's own loader for reading the super state.
                return new SavedState(source, loader != null ? loader : SavedState.class.getClassLoader());
            }

            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source, SavedState.class.getClassLoader());
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
