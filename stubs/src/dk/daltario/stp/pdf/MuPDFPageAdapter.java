// Stand-in for the MuPDF viewer's page adapter (dk.daltario.stp.pdf; the native library is not
// here): one plain page view per page of the document, showing the page's number.
package dk.daltario.stp.pdf;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The pages of a MuPDFCore document for MuPDFReaderView.
 */
public class MuPDFPageAdapter extends BaseAdapter {

    private final Context context;
    private final MuPDFCore core;

    public MuPDFPageAdapter(Context context, FilePicker.FilePickerSupport filePickerSupport, MuPDFCore core) {
        this.context = context;
        this.core = core;
    }

    @Override
    public int getCount() {
        return core.countPages();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PageView page = convertView instanceof PageView ? (PageView) convertView : new PageView(context);
        page.setPage(position, getCount());
        return page;
    }

    /**
     * A plain page: white, with its number. It carries no text layer, so a selection on it holds
     * no text.
     */
    static class PageView extends TextView implements MuPDFView {

        PageView(Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);
            setTextColor(Color.DKGRAY);
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
            setGravity(Gravity.CENTER);
        }

        void setPage(int index, int count) {
            setText((index + 1) + " / " + count);
        }

        @Override
        public void selectText(float x0, float y0, float x1, float y1) {
            // No text lies under any rectangle of a plain page.
        }

        @Override
        public boolean copySelection() {
            // The selection on a plain page is always empty, so nothing is copied.
            return false;
        }

        @Override
        public void deselectText() {
            // Nothing was selected.
        }
    }
}
