/*
 * Builds a button in code with white text, fixed padding and a background drawable tinted by a
 * given color. Both constructors store the text and color first, because styling reads them. One
 * constructor uses a shared selector drawable; the other uses a drawable resource id supplied by
 * the caller.
 */
package dk.daltario.dialognet.ui.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.Button;

import dk.daltario.dialognet.R;
import dk.daltario.dialognet.utils.UiUtils;

public class ButtonShapeClass extends Button {

    private String text;
    private int color;

    public ButtonShapeClass(Context context, String text, int color){
        super(context);
        this.text = text;
        this.color = color;
        init();
    }

    public ButtonShapeClass(Context context, String text, int color, int image){
        super(context);
        this.text = text;
        this.color = color;
        initCustomImage(image);
    }

    private void init() {
        setText(text);
        Drawable d = getResources().getDrawable(R.drawable.shape_button_selector);
        // MULTIPLY scales each pixel of the drawable by the color, so white areas take the full
        // color and darker areas stay darker.
        d.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        setTextColor(getResources().getColor(android.R.color.white));
        // Padding is 40 dp left and right and 10 dp top and bottom, converted to pixels for the
        // screen density.
        setPadding(UiUtils.dpToPx(40), UiUtils.dpToPx(10), UiUtils.dpToPx(40), UiUtils.dpToPx(10));
        setBackgroundDrawable(d);
    }

    private void initCustomImage(int image) {
        setText(text);
        Drawable d = getResources().getDrawable(image);
        d.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        setTextColor(getResources().getColor(android.R.color.white));
        setPadding(UiUtils.dpToPx(40), UiUtils.dpToPx(10), UiUtils.dpToPx(40), UiUtils.dpToPx(10));
        setBackgroundDrawable(d);
    }
}
