/*
 * Shows a three-button segmented toggle plus a today button, colours the buttons by which one is
 * selected, and reports taps to a ToggleListener. A host either creates it with newInstance or
 * sets listener, context and data directly. These are held only in plain fields, so a recreated
 * instance needs them set again before its view is built. onCreateView applies the titles and the
 * selection given through preselectButton, and that fires the matching callback. Every selection
 * goes through setToggleButtons, which redraws all three buttons, and then through toggleClicked,
 * which notifies the listener.
 */
package dk.daltario.dialognet.ui.fragment;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import dk.daltario.dialognet.R;
import dk.daltario.dialognet.utils.UiUtils;

public class ToggleFragment extends Fragment {

    /**
     * Selection values. setToggleButtons ignores any other value, while selectToggleButton and
     * onCreateView treat any other value as LEFT.
     */
    public static final int LEFT = 0;
    public static final int MIDDLE = 1;
    public static final int RIGHT = 2;

    public static final String TAG = "toggleFragment";

    private ToggleListener listener;
    /**
     * Used to load button drawables, so it must be set before the view is built.
     */
    private Context context;

    /**
     * Starts at 0, which is LEFT, until preselectButton changes it. It is read only in
     * onCreateView, and clicks do not update it.
     */
    private int currentSelection;
    private int color = 0xCCCCCC;
    private String leftTitle = "";
    private String middleTitle = "";
    private String rightTitle = "";
    private boolean isLarge = false;

    private Button leftButton;
    private Button middleButton;
    private Button rightButton;

    private ImageView todayImage;
    public interface ToggleListener {
        void onToggleLeftButtonClicked();
        void onToggleMiddleButtonClicked();
        void onToggleRightButtonClicked();
        void onToggleTodayButtonClicked();
    }

    /**
     * Same as the seven-argument form with isLarge false.
     */
    public static ToggleFragment newInstance(Context aContext, int aColor, String aLeft, String aMiddle, String aRight, ToggleListener aListener) {
        return newInstance(aContext, aColor, aLeft, aMiddle, aRight, aListener, false);
    }

    public static ToggleFragment newInstance(Context aContext, int aColor, String aLeft, String aMiddle, String aRight, ToggleListener aListener, boolean isLarge) {
        ToggleFragment toggleFragment = new ToggleFragment();
        toggleFragment.setListener(aListener);
        toggleFragment.setContext(aContext);
        toggleFragment.setData(aColor, aLeft, aMiddle, aRight, isLarge);
        return toggleFragment;
    }

    public void setListener(ToggleListener toggleListener) {
        listener = toggleListener;
    }

    public void setContext(Context aContext) {
        context = aContext;
    }

    public void setData(int aColor, String aLeft, String aMiddle, String aRight, boolean isLarge) {
        color = aColor;
        leftTitle = aLeft;
        middleTitle = aMiddle;
        rightTitle = aRight;
        this.isLarge = isLarge;
    }
    
    /**
     * Only stores the value. It takes effect the next time the view is built, and at that point it
     * also fires the listener.
     */
    public void preselectButton(int aSelection) {
        currentSelection = aSelection;
    }
    
    /**
     * Selects at once and notifies the listener. The view must already exist because the buttons
     * are redrawn.
     */
    public void selectToggleButton(int aSelection) {
        if (aSelection == MIDDLE) {
            middleSelected();
        } else if (aSelection == RIGHT) {
            rightSelected();
        } else {
            leftSelected();
        }
    }

    @Override
    public View onCreateView(LayoutInflater anInflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = anInflater.inflate(R.layout.fragment_toggle, null);

        todayImage = (ImageView)parent.findViewById(R.id.today_jumper_btn);
        todayImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                todaySelected();
            }
        });

        leftButton = (Button)parent.findViewById(R.id.left_toggle_button);
        leftButton.setText(leftTitle);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                leftSelected();
            }
        });

        middleButton = (Button)parent.findViewById(R.id.middle_toggle_button);
        middleButton.setText(middleTitle);
        middleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                middleSelected();
            }
        });

        rightButton = (Button)parent.findViewById(R.id.right_toggle_button);
        rightButton.setText(rightTitle);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rightSelected();
            }
        });

        // Applying the stored selection also calls the listener, so the host gets a callback every
        // time this view is built.
        if (currentSelection == MIDDLE) {
            middleSelected();
        } else if (currentSelection == RIGHT) {
            rightSelected();
        } else {
            leftSelected();
        }

        // Landscape tablets and large layouts get a white bar with a tinted today icon; all other
        // cases get a bar filled with color and the plain icon.
        if ((UiUtils.isLandscape(getActivity()) && UiUtils.isTabletDevice(getActivity())) || isLarge) {
            parent.setBackgroundResource(R.color.white);
            Drawable background = context.getResources().getDrawable(R.drawable.btn_today_jumper);
            todayImage.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            todayImage.setImageDrawable(background);
        } else {
            todayImage.setImageResource(R.drawable.btn_today_jumper);
            parent.setBackgroundColor(color);
        }

        return parent;
    }

    /**
     * The today button has no selected state; it only notifies the listener.
     */
    private void todaySelected() {
        if (listener != null) {
            listener.onToggleTodayButtonClicked();
        }
    }

    private void middleSelected() {
        setToggleButtons(MIDDLE);
        toggleClicked(MIDDLE);
    }

    private void leftSelected() {
        setToggleButtons(LEFT);
        toggleClicked(LEFT);        
    }

    private void rightSelected() {
        setToggleButtons(RIGHT);
        toggleClicked(RIGHT);
    }

    private void setToggleButtons(int aSelection) {
        switch (aSelection) {
        case LEFT:
            leftButtonOn();
            middleButtonOff();
            rightButtonOff();
            break;
        case MIDDLE:
            leftButtonOff();
            middleButtonOn();
            rightButtonOff();
            break;
        case RIGHT:
            leftButtonOff();
            middleButtonOff();
            rightButtonOn();
            break;
        }
    }

    /**
     * The listener may be null, in which case taps only change how the buttons look.
     */
    private void toggleClicked(int aSelection) {
        if (listener != null) {
            if (aSelection == LEFT) {
                listener.onToggleLeftButtonClicked();
            } else if (aSelection == MIDDLE) {
                listener.onToggleMiddleButtonClicked();
            } else if (aSelection == RIGHT) {
                listener.onToggleRightButtonClicked();
            }        
        }
    }




    /**
     * Each side has an active and an inactive selector drawable; setButtonColor tints the chosen
     * one and sets it as the button background.
     */
    private void leftButtonOn() {
        Drawable background = context.getResources().getDrawable(R.drawable.news_button_left_act_selector);
        setButtonColor(leftButton, background, true);
    }

    private void leftButtonOff() {
        Drawable background = context.getResources().getDrawable(R.drawable.news_button_left_inact_selector);
        setButtonColor(leftButton, background, false);
    }

    private void middleButtonOn() {
        Drawable background = context.getResources().getDrawable(R.drawable.news_button_middle_act_selector);
        setButtonColor(middleButton, background, true);
    }

    private void middleButtonOff() {
        Drawable background = context.getResources().getDrawable(R.drawable.news_button_middle_inact_selector);
        setButtonColor(middleButton, background, false);
    }

    private void rightButtonOn() {
        Drawable background = context.getResources().getDrawable(R.drawable.news_button_right_act_selector);
        setButtonColor(rightButton, background, true);
    }

    private void rightButtonOff() {
        Drawable background = context.getResources().getDrawable(R.drawable.news_button_right_inact_selector);
        setButtonColor(rightButton, background, false);
    }

    /**
     * Tints the drawable using MULTIPLY and sets the text colour. On the white-bar layout the
     * background takes color, the selected text is white and the unselected text is color.
     * Otherwise the background is tinted white, the selected text takes color and the unselected
     * text is white, which keeps the selected label readable on the coloured bar.
     */
    private void setButtonColor(Button button, Drawable background, boolean aSelected) {
        if ((UiUtils.isLandscape(getActivity()) && UiUtils.isTabletDevice(getActivity())) || isLarge) {
            background.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            if (aSelected) {
                button.setTextColor(getResources().getColor(R.color.white));
            } else {
                button.setTextColor(color);
            }
        } else {
            background.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
            if (aSelected) {
                button.setTextColor(color);
            } else {
                button.setTextColor(getResources().getColor(R.color.white));
            }
        }
        button.setBackgroundDrawable(background);
    }

}
