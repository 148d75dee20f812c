/*
 * Adds no behaviour; its one constructor is the two-argument form that layout inflation calls.
 */
package dk.daltario.dialognet.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView of the node detail page, inflated from its layout; it is used as a plain WebView.
 */
public class ObservableWebView extends WebView {

    public ObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
