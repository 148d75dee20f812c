/*
 * Adds no behaviour; its one constructor is the two-argument form that layout inflation calls.
 */
package dk.daltario.dialognet.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The search field of the search screen, inflated from its layout; it is used as a plain EditText.
 */
public class SearchEditText extends EditText {

    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
