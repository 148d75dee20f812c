package dk.daltario.dialognet.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import dk.daltario.dialognet.DialogNetApplication;
import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.entity.NodeStyle;
import dk.daltario.dialognet.tasks.CloudMediaLoaderTask;
import dk.daltario.dialognet.ui.activity.AddNewItemActivity;
import dk.daltario.dialognet.ui.activity.BaseActivity;
import dk.daltario.dialognet.utils.Utils;

import java.io.File;

/** Take video dialog. Can be used to add video data to node. */
public class AddVideoDialogFragment extends AddDialogFragment {
	/** Tag of AddVideoDialogFragment fragment. */
	public static final String TAG = "AddVideoDialogFragment";
	//Private data
	private Dialog dialog;
	/**
	 * Only coverUri is written to the bundle. Style, context and listener come from setData alone
	 * and are null after recreation until set again.
	 */
	private NodeStyle style;
	private AddVideoListener listener;
	private String text;
	private String path;
	private Uri coverUri;
	private Context context;

	/**
	 * Create dialog instance.
	 * @param context app. context.
	 * @param style style.
	 * @param listener video listener.
	 * @return instance of AddVideoDialogFragment fragment.
	 */
	public static AddVideoDialogFragment newInstance(Context context, NodeStyle style, AddVideoListener listener) {
		AddVideoDialogFragment dialog = new AddVideoDialogFragment();
		dialog.setData(context, style, listener);
		return dialog;
	}

	/**
	 * Set data dialog.
	 * @param context Context of application.
	 * @param style style.
	 * @param listener video listener.
	 */
	public void setData(Context context, NodeStyle style, AddVideoListener listener) {
		this.context = context;
		this.style = style;
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Restore cover data from the intent that could be processed while intent of taking the photo
		if (savedInstanceState != null) {
			// Style is not saved, so after recreation the title keeps the drawable's own colour.
			this.coverUri = savedInstanceState.getParcelable("coverUri");
		}
		dialog = new Dialog(getActivity());
		// requestFeature has to come before setContentView; Android refuses window features once
		// content has been added.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		dialog.setContentView(R.layout.dialog_add_media);
		//Set data
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCanceledOnTouchOutside(false);
		TextView addMediaTitle = (TextView) dialog.findViewById(R.id.add_media_title);
		addMediaTitle.setText(getResources().getString(R.string.select_video));
		Drawable titleBg = getResources().getDrawable(R.drawable.title_round_corners_shape);
		if (style != null) {
			// Color.parseColor throws IllegalArgumentException for a colour string it cannot read.
			titleBg.setColorFilter(Color.parseColor(style.getColor()), PorterDuff.Mode.MULTIPLY);
		}
		addMediaTitle.setBackgroundDrawable(titleBg);
		//Take from camera button
		Button takeFromCameraButton = (Button) dialog.findViewById(R.id.add_media_from_camera);
		takeFromCameraButton.setText(getResources().getString(R.string.pick_video_camera));
		takeFromCameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takeFromCamera();
			}
		});
		//Take from gallery button
		Button takeFromGalleryButton = (Button) dialog.findViewById(R.id.add_media_from_gallery);
		takeFromGalleryButton.setText(getResources().getString(R.string.pick_video_gallery));
		takeFromGalleryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				takeFromGallery();
			}
		});
		return dialog;
	}

	// GALLERY
	private void takeFromGallery() {
		Intent intent = new Intent(
				Intent.ACTION_PICK,
				android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
		intent.setType("video/*");
		// With a parent fragment, the result goes to the parent's onActivityResult, and
		// processActivityResult lets it be handed on. GALLERY_REQUEST_CODE is the gallery branch.
		if (getParentFragment() != null) {
			getParentFragment().startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.select)), AddNewItemActivity.GALLERY_REQUEST_CODE);
		} else {
			startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.select)), AddNewItemActivity.GALLERY_REQUEST_CODE);
		}
	}

	// CAMERA
	private void takeFromCamera() {
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		// Quality 0 asks the camera for low quality, which gives smaller files for the 30 MB
		// check.
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
		// The output file is chosen before launch and saved in onSaveInstanceState; the result is
		// read from this URI because the camera writes to EXTRA_OUTPUT.
		coverUri = Uri.fromFile(new File(Utils.getStorageDirectory(), 
				DialogNetApplication.getInstance().getString(R.string.filename_prefix) + 
				String.valueOf(System.currentTimeMillis()) + ".mp4"));
		intent.putExtra(MediaStore.EXTRA_OUTPUT, coverUri);
		try {
			intent.putExtra("return-data", true);
			if (getParentFragment() != null) {
				getParentFragment().startActivityForResult(intent, AddNewItemActivity.CAMERA_REQUEST_CODE);
			} else {
				startActivityForResult(intent, AddNewItemActivity.CAMERA_REQUEST_CODE);
			}
		} catch (ActivityNotFoundException e) {
			// Without a camera app nothing opens; the failure is only logged and the dialog stays
			// as it is.
			Log.e(TAG, "Can't take video from camera.");
		}
	}

	// RESULTS
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are processed; cancelled picks leave the dialog open.
		if (resultCode == Activity.RESULT_OK) {
			processActivityResult(requestCode, data);
		}
	}

	@Override
	public void processActivityResult(final int requestCode, final Intent data) {
		// The work is posted back to the UI thread, since it shows Toasts and calls dismiss().
		new Thread(new Runnable() {
			@Override
			public void run() {
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						switch (requestCode) {
						case AddNewItemActivity.CAMERA_REQUEST_CODE:
						// take from camera
							path = Utils.getRealPathFromURI(getActivity(), coverUri);
							// An oversized recording keeps the dialog open with the message shown.
							if (isFileSizeNormal()) {
								if (listener != null) {
									listener.onVideoSelected(path);
								}
								dismiss();
							}
							break;
						case AddNewItemActivity.GALLERY_REQUEST_CODE:
							if (data != null) {
								if (data.getData().toString().
										contains("content://com.google.android.apps.photos.content") ||
										data.getData().toString().contains("content://com.google.android.gallery3d")) {
									// The progress callbacks cast context to BaseActivity, so the
									// context given to newInstance must be one.
									CloudMediaLoaderTask loaderTask = new CloudMediaLoaderTask(getActivity(), data.getData(), new CloudMediaLoaderTask.GoogleMediaLoaderListener() {
										
										@Override
										public void savingStarted() {
											((BaseActivity)context).showProgressDialog(getString(R.string.download_from_cloud));
										}
										
										@Override
										public void savingFinished(String videoPath, String type) {
											((BaseActivity)context).hideProgressDialog();
											path = videoPath;
											if (isFileSizeNormal() && listener != null && path != null && !path.isEmpty()) {
												listener.onVideoSelected(path);
											}
										}
									});
									// The dismiss below runs at once; the listener is called later
									// from savingFinished.
									loaderTask.execute();
								}
								else {
									// take from gallery
									path = Utils.getRealPathFromURI(getActivity(), data.getData());
									if (!isFileSizeNormal()) {
										// Breaking here skips dismiss, so an oversized gallery
										// pick keeps the dialog open.
										break;
									}
									if (listener != null) {
										listener.onVideoSelected(path);
									}
								}
							}
							dismiss();
							break;
						default:
							break;
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Check that the selected file is not bigger than 30 Mb, show a message otherwise.
	 * @return true if the file size is acceptable.
	 */
	private boolean isFileSizeNormal() {
		File file = new File(path); // 30Mb size
		// Whole-MiB integer division: 31,457,281 bytes gives 30 and passes, 32,505,856 gives 31
		// and fails. A missing file has length 0 and passes.
		if (file.length() / (1024 * 1024) > 30) {
			Toast.makeText(getActivity(), getString(R.string.exceed_file_size), Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("coverUri", coverUri);
		super.onSaveInstanceState(outState);
	}

	/** Interface used to transfer video data from video dialog to the activity */
	public interface AddVideoListener {
		
		/**
		 * Called when user selected the video.
		 * @param pathToFile video path.
		 */
		public void onVideoSelected(String pathToFile);
	}

}
