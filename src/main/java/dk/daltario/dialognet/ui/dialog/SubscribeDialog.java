/*
 * A full-screen translucent dialog that asks for a name and hands the trimmed name to a
 * SubscribeClickListener. The static SHOW flag is set when the dialog is created and cleared on
 * the back key, the cancel button or a successful subscribe, so other code can check whether one
 * is open. Colours come from a theme string applied to the title bar and buttons once the layout
 * exists. An empty name is refused only when the current user is a common user.
 */
package dk.daltario.dialognet.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.entity.User;
import dk.daltario.dialognet.utils.UiUtils;
import dk.daltario.dialognet.utils.ValidationUtils;

public class SubscribeDialog extends Dialog {


    private static final String TAG = "SubscribeDialog";
    private SubscribeClickListener clickListener;
    /**
     * Static, so it is shared by every instance and reflects whichever dialog last changed it;
     * dismissing by any other path leaves it true.
     */
    public static boolean SHOW = false;
    private String currentTheme;
    private EditText userName;
    private String title = "";

    public interface SubscribeClickListener {
        void subscribe(String username);
    }

    public SubscribeDialog(Context context, String currentTheme, SubscribeClickListener clickListener) {
        // The translucent no-title theme makes the dialog cover the screen without a standard
        // title bar.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.currentTheme = currentTheme;
        this.clickListener = clickListener;
    }

    public SubscribeDialog(Context context, String currentTheme, String title, SubscribeClickListener clickListener) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.currentTheme = currentTheme;
        this.clickListener = clickListener;
        this.title = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscribe_dialog_layout);
        SHOW = true;

        // Tablets get an opaque light grey form background in place of the layout's own.
        if (UiUtils.isTabletDevice(getContext())) {
            findViewById(R.id.subscribeForm).setBackgroundDrawable(new ColorDrawable(Color.parseColor("#f8f8f8")));
        }

        setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the back key is consumed: it cancels the dialog and clears SHOW, while
                // every other key returns false and gets default handling.
                boolean handled = false;
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.cancel();
                    SHOW = false;
                    handled = true;
                }
                return handled;
            }
        });

        userName = (EditText) findViewById(R.id.commonLoginUsername);
        if (!TextUtils.isEmpty(title)) {
            ((TextView) findViewById(R.id.dialog_title)).setText(title);
        }

        // Must run after setContentView, since the theme is applied by finding views inside the
        // decor view.
        applyCurrentTheme(getWindow().getDecorView());
        findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SHOW = false;
                dismiss();
            }
        });

        findViewById(R.id.subscribeBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                String username = userName.getText().toString().trim();

                // An empty name stops the subscribe only for a common user; for any other user the
                // empty string is passed on.
                if (User.getCurrent().isCommonUser() && TextUtils.isEmpty(username)) {
                    Toast.makeText(getContext(), R.string.please_enter_your_name, Toast.LENGTH_SHORT).show();
                } else {
                    // The dialog is closed and SHOW cleared before the callback runs, so the
                    // listener sees the dialog as already gone.
                    dismiss();
                    SHOW = false;
                    if (clickListener != null) {
                        clickListener.subscribe(userName.getText().toString().trim());
                    }
                }
            }
        });
    }

    @SuppressWarnings("deprecation")
    public void applyCurrentTheme(View root) {

        if (!TextUtils.isEmpty(currentTheme)) {

            int defaultColor = getContext().getResources().getColor(R.color.default_application_color);
            int color = getContext().getResources().getColor(R.color.default_dialog_list_title_color);

            try {
                if (ValidationUtils.validateColor(currentTheme)) {
                    color = Color.parseColor(currentTheme);
                } else if (ValidationUtils.validateColor("#" + currentTheme)) {
                    color = Color.parseColor("#" + currentTheme);
                }
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Error parsing color.");
            }

            View titleBar = root.findViewById(R.id.title);
            if (titleBar != null) {
                titleBar.setBackgroundColor(color);
            }

            Button createButton = (Button) root.findViewById(R.id.subscribeBtn);
            if (createButton != null) {
                UiUtils.setBackground(createButton, UiUtils.getButtonDrawable(color, false));
            }

            Button cancelButton = (Button) root.findViewById(R.id.cancelBtn);
            if (cancelButton != null) {
                UiUtils.setBackground(cancelButton, UiUtils.getButtonDrawable(defaultColor, true));
            }
        }
    }
}
