// Stand-in for the MuPDF viewer's reader view (dk.daltario.stp.pdf; the native library is not
// here): shows one page of the adapter at a time; a sideways swipe turns the page and a tap
// reaches onTapMainDocArea.
package dk.daltario.stp.pdf;

import android.content.Context;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;

/**
 * Page-by-page document view. Subclasses hear of taps (onTapMainDocArea) and of the page shown
 * after each move (onMoveToChild, 0-based).
 */
public class MuPDFReaderView extends FrameLayout {

    private final GestureDetector gestureDetector;
    private Adapter adapter;
    private int current;
    private View pageView;

    public MuPDFReaderView(Context context) {
        super(context);
        setBackgroundColor(Color.GRAY);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTapMainDocArea();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityX) <= Math.abs(velocityY)) {
                    return false;
                }
                // A swipe to the left shows the next page, to the right the previous one.
                int next = velocityX < 0 ? current + 1 : current - 1;
                if (adapter != null && next >= 0 && next < adapter.getCount()) {
                    setDisplayedViewIndex(next);
                }
                return true;
            }
        });
    }

    /**
     * Shows the adapter's first page.
     */
    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        current = 0;
        showPage();
    }

    public int getDisplayedViewIndex() {
        return current;
    }

    /**
     * Shows the page at the index and reports it through onMoveToChild.
     */
    public void setDisplayedViewIndex(int index) {
        if (adapter == null || index < 0 || index >= adapter.getCount()) {
            return;
        }
        current = index;
        showPage();
        onMoveToChild(index);
    }

    public View getDisplayedView() {
        return pageView;
    }

    protected void onTapMainDocArea() {
    }

    protected void onMoveToChild(int i) {
    }

    private void showPage() {
        View recycled = pageView;
        removeAllViews();
        pageView = null;
        if (adapter != null && adapter.getCount() > 0) {
            pageView = adapter.getView(current, recycled, this);
            addView(pageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Like the reader it stands in for, it takes all the room its parent offers.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }
}
