/*
 * Offers the pager at most three pages: previous, current and next. They are worked out again from
 * the current indicator on every call, not kept in a list. Subclasses decide how indicators step
 * and how they become strings. This class maps those indicators to pager positions through
 * getCurrent and getIndicatorAt, and to a count of one to three when a scroll limit cuts off a
 * neighbour. InfiniteViewPager moves the current indicator and then calls notifyDataSetChanged,
 * and every page is built again.
 */
package dk.daltario.dialognet.ui.view.infiniteviewpager.view;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Adapter of an InfiniteViewPager. Each page is named by an indicator of type T (for example a
 * month offset from now). The pager shows the page of the current indicator between the pages of
 * the previous and the next indicator, and moves the current indicator as the user pages, so there
 * is no end in either direction unless the pager sets a scroll limit. The adapter also holds a
 * date that the pager saves and restores with its state.
 */
public abstract class InfinitePagerAdapter<T> extends PagerAdapter {

    private T currentIndicator;
    /**
     * Not used for paging; InfiniteViewPager writes it into its saved state and sets it back on
     * restore.
     */
    private long currentDate;

    /** Scroll limit set through InfiniteViewPager.setScrollLimit; null when there is none. */
    private Integer minIndicator;
    private Integer maxIndicator;

    public InfinitePagerAdapter(T initValue) {
        this.currentIndicator = initValue;
    }

    /**
     * Builds the page of the given indicator.
     */
    public abstract ViewGroup instantiateItem(T indicator);

    /**
     * The indicator after the current one.
     */
    public abstract T getNextIndicator();

    /**
     * The indicator before the current one.
     */
    public abstract T getPreviousIndicator();

    /**
     * The indicator as a string, as the pager saves it.
     */
    public abstract String getStringRepresentation(T indicator);

    /**
     * The indicator that getStringRepresentation turned into the given string.
     */
    public abstract T convertToIndicator(String representation);

    public T getCurrentIndicator() {
        return currentIndicator;
    }

    public void setCurrentIndicator(T indicator) {
        // Does not refresh the pages; InfiniteViewPager calls notifyDataSetChanged after setting
        // it.
        this.currentIndicator = indicator;
    }

    /**
     * The pager position of the current indicator's page: 0 when a scroll limit leaves no page
     * before it, 1 otherwise.
     */
    public int getCurrent() {
        // Example: with a limit of 0..5, if getPreviousIndicator returns -1 it is out of range, so
        // the current page is at position 0; if it returns 2, the current page is at 1.
        return isWithinLimit(getPreviousIndicator()) ? 1 : 0;
    }

    public void setCurrentDate(long currentDate) {
        this.currentDate = currentDate;
    }

    public long getCurrentDate() {
        return currentDate;
    }

    /**
     * Only pages whose (Integer) indicators lie within minIndicator and maxIndicator, both
     * included, are offered to the pager.
     */
    void setScrollLimit(int minIndicator, int maxIndicator) {
        // The adapter only checks minIndicator for null, so both values are always set together
        // here.
        this.minIndicator = minIndicator;
        this.maxIndicator = maxIndicator;
    }

    /**
     * The indicator of the page at the given pager position.
     */
    T getIndicatorAt(int position) {
        // Because getCount allows at most three pages, the offset is -1, 0 or +1. Example: with a
        // page before the current one, position 2 gives offset 1 and the next indicator.
        int offset = position - getCurrent();
        if (offset < 0) {
            return getPreviousIndicator();
        } else if (offset > 0) {
            return getNextIndicator();
        }
        return currentIndicator;
    }

    private boolean isWithinLimit(T indicator) {
        if (minIndicator == null) {
            return true;
        }
        // A limit can only be used when T is Integer; otherwise this cast throws
        // ClassCastException.
        int value = (Integer) indicator;
        return value >= minIndicator && value <= maxIndicator;
    }

    @Override
    public int getCount() {
        // The current page always counts, and each neighbour adds one only when it is inside the
        // limit. With no limit the count is always 3; when both neighbours are out of range it is
        // 1.
        int count = 1;
        if (isWithinLimit(getPreviousIndicator())) {
            count++;
        }
        if (isWithinLimit(getNextIndicator())) {
            count++;
        }
        return count;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The added view is also the object returned for the page, which isViewFromObject and
        // destroyItem depend on.
        ViewGroup page = instantiateItem(getIndicatorAt(position));
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Every page is built again when the data changes, since the pages move with the current
     * indicator.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
