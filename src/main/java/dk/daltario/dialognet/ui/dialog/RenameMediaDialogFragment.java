/*
 * A rename dialog for a media node that shows a preview and an edit field pre-filled with the
 * node's current name. The preview is a video placeholder, an image loaded by Picasso from a
 * numeric id, or a local image file. OK hides the keyboard and rejects empty input with a toast;
 * otherwise it passes the text, the video flag and the node to the listener and dismisses. Cancel
 * hides the keyboard and dismisses without any callback. The title and both buttons are coloured
 * from the node style. Path, type, node and style are saved for recreation; the listener and
 * context are not.
 */
package dk.daltario.dialognet.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import dk.daltario.dialognet.DialogNetApplication;
import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.entity.Node;
import dk.daltario.dialognet.data.entity.NodeStyle;
import dk.daltario.dialognet.ui.view.ButtonShapeClass;
import dk.daltario.dialognet.utils.UiUtils;
import dk.daltario.dialognet.utils.Utils;

public class RenameMediaDialogFragment extends BaseDialogFragment {


    public static final String TAG = "RenameMediaDialogFragment";
    private RenameMediaListener listener;
    private String previousText;

    private Context context;
    private Node node;
    private NodeStyle style;
    private String path;
    private boolean isVideoType;
    private EditText mediaText;
    private Button okButton;
    private Button cancelButton;


    public interface RenameMediaListener {
        public void onMediaRenamed(String text, boolean isTypeVideo, Node node);
    }


    /**
     * Sets the listener, the context and the media data before the fragment is shown; none of
     * these are checked for null here.
     */
    public static RenameMediaDialogFragment newInstanse(Context context, boolean isTypeVideo, NodeStyle style, String path, Node node, RenameMediaListener listener) {
        RenameMediaDialogFragment dialog = new RenameMediaDialogFragment();
        dialog.setListener(listener);
        dialog.setContext(context);
        dialog.setData(isTypeVideo, style, path, node);
        return dialog;
    }


    public void setContext(Context context) {
        this.context = context;
    }


    public void setListener(RenameMediaListener listener) {
        this.listener = listener;
    }


    private void setData(boolean type, NodeStyle style, String path, Node node) {
        this.style = style;
        this.path = path;
        this.node = node;
        this.isVideoType = type;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            path = savedInstanceState.getString("path");
            isVideoType = savedInstanceState.getBoolean("isVideoType");
            node = (Node) savedInstanceState.getSerializable("node");
            style = (NodeStyle) savedInstanceState.getSerializable("style");
        }

        // The starting text is derived from the node each time the dialog is built rather than
        // saved, so a missing node gives an empty field.
        if (node != null) {
            previousText = node.getNodeName();
        } else {
            previousText = "";
        }


        dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        // ADJUST_RESIZE shrinks the window when the soft keyboard opens, keeping the edit field
        // and buttons visible above it.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.setContentView(R.layout.dialog_rename_media);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);

        TextView renameMediaTitle = ((TextView) dialog.findViewById(R.id.rename_media_title));
        renameMediaTitle.setText(getResources().getString(R.string.rename));
        Drawable titleBackground = getResources().getDrawable(R.drawable.title_round_corners_shape);
        if (style != null) {
            // MULTIPLY scales each colour channel of the shape by the style colour, so white parts
            // of the shape take the style colour exactly.
            titleBackground.setColorFilter(Color.parseColor(style.getColor()), PorterDuff.Mode.MULTIPLY);
        }
        renameMediaTitle.setBackgroundDrawable(titleBackground);

        ImageView renamedImageView = ((ImageView) dialog.findViewById(R.id.rename_media_image));

        if (isVideoType) {
            renamedImageView.setImageResource(R.drawable.video_background_play_shape);
        } else {
            // The whole path must be digits to match. For example, "1234" is loaded remotely
            // through Utils.getImageLink, while "/sdcard/a.jpg" is decoded from disk.
            String regex = "[0-9]+";
            if (path.matches(regex)) { //If path is image id
                Picasso.with(getActivity()).load(Utils.getImageLink(path)).into(renamedImageView);
            } else {
                // decodeFile returns null when the file cannot be decoded, and the image view is
                // then left empty.
                Bitmap myBitmap = BitmapFactory.decodeFile(path);
                renamedImageView.setImageBitmap(myBitmap);
            }
        }

        mediaText = ((EditText) dialog.findViewById(R.id.rename_media_edit_text));
        mediaText.setText(previousText);
        // Both branches yield the text length, so the cursor always ends up after the pre-filled
        // name.
        mediaText.setSelection(previousText.length() == 0 ? 0 : previousText.length());

        ViewGroup notificationActionsView = (ViewGroup) dialog.findViewById(R.id.rename_media_action_view);


        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 0, 10, 0);

        // Unlike the title tint, this call has no null check, so style must be non-null by this
        // point.
        okButton = new ButtonShapeClass(this.getActivity(), DialogNetApplication.getInstance().getString(R.string.ok), Color.parseColor(style.getColor()));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The keyboard is hidden before validation, so it closes even when the empty-text
                // toast is shown.
                UiUtils.hideSoftKeyboard(mediaText, getActivity());
                // Only an empty string is rejected; whitespace such as " " counts as text and is
                // passed on.
                if (!mediaText.getText().toString().isEmpty()) {
                    if (listener != null) {
                        listener.onMediaRenamed(mediaText.getText().toString(), isVideoType, node);
                    }
                    dismiss();
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.empty_text_error), Toast.LENGTH_SHORT).show();
                }
            }
        });


        okButton.setWidth(UiUtils.dpToPx(120));
        okButton.setTextSize(16f);
        okButton.setPadding(UiUtils.dpToPx(10), UiUtils.dpToPx(5), UiUtils.dpToPx(10), UiUtils.dpToPx(5));
        notificationActionsView.addView(okButton, params);

        // Cancel uses the same style colour as OK and notifies no listener.
        cancelButton = new ButtonShapeClass(this.getActivity(), getActivity().getString(R.string.cancel), Color.parseColor(style.getColor()));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UiUtils.hideSoftKeyboard(mediaText, getActivity());
                dismiss();
            }
        });

        cancelButton.setWidth(UiUtils.dpToPx(120));
        cancelButton.setTextSize(16f);
        cancelButton.setPadding(UiUtils.dpToPx(10), UiUtils.dpToPx(5), UiUtils.dpToPx(10), UiUtils.dpToPx(5));
        notificationActionsView.addView(cancelButton, params);


        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the media data is saved; previousText is recomputed from the restored node.
        outState.putString("path", path);
        outState.putBoolean("isVideoType", isVideoType);
        outState.putSerializable("node", node);
        outState.putSerializable("style", style);
    }
}
