package dk.daltario.dialognet.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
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

/** Take photo dialog. */
public class AddPhotoDialogFragment extends AddDialogFragment {

	/** Tag of AddPhotoDialogFragment fragment. */
	public static final String TAG = "AddPhotoDialogFragment";
	//Private data
	private Dialog dialog;
	/**
	 * Only style and coverUri are written to the bundle. Context and listener are set only by
	 * newInstanse/setData, so after the fragment is recreated they stay null until set again.
	 */
	private NodeStyle style;
	private AddPhotoListener listener;
	private String text;
	private String path;
	private Uri coverUri;
	private Context context;

	/**
	 * Create AddPhotoDialogFragment instance.
	 * @param style style.
	 * @param listener photo listener.
	 * @return instance of AddPhotoDialogFragment fragment.
	 */
	public static AddPhotoDialogFragment newInstanse(Context context, NodeStyle style, AddPhotoListener listener) {
		AddPhotoDialogFragment dialog = new AddPhotoDialogFragment();
		dialog.setListener(listener);
		dialog.setData(context, style);
		return dialog;
	}

	/**
	 * Set listener.
	 * @param listener photo listener.
	 */
	public void setListener(AddPhotoListener listener) {
		this.listener = listener;
	}

	/**
	 * Set data dialog.
	 * @param context Context of application.
	 * @param style style.
	 */
	public void setData(Context context, NodeStyle style) {
		this.context = context;
		this.style = style;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Restore cover data from the intent that could be processed while intent of taking the photo
		if (savedInstanceState != null) {
			// These keys must match the ones written in onSaveInstanceState.
			this.style = (NodeStyle) savedInstanceState.getSerializable("style");
			this.coverUri = savedInstanceState.getParcelable("coverUri");
		}
		dialog = new Dialog(getActivity());
		// requestFeature has to come before setContentView; Android refuses window features once
		// content has been added.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		dialog.setContentView(R.layout.dialog_add_media);
		//Set dialog data
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCanceledOnTouchOutside(false);
		TextView addMediaTitle = (TextView) dialog.findViewById(R.id.add_media_title);
		addMediaTitle.setText(getResources().getString(R.string.select_image));
		Drawable titleBg = getResources().getDrawable(R.drawable.title_round_corners_shape);
		if (style != null) {
			// Color.parseColor throws IllegalArgumentException for a colour string it cannot read.
			// MULTIPLY tints the rounded title shape with the style colour.
			titleBg.setColorFilter(Color.parseColor(style.getColor()), PorterDuff.Mode.MULTIPLY);
		}
		addMediaTitle.setBackgroundDrawable(titleBg);
		//Take from camera button
		Button takeFromCameraButton = (Button) dialog.findViewById(R.id.add_media_from_camera);
		takeFromCameraButton.setText(getResources().getString(R.string.pick_photo_camera));
		takeFromCameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takeFromCamera();
			}
		});
		//Take from gallery button
		Button takeFromGalleryButton = (Button) dialog.findViewById(R.id.add_media_from_gallery);
		takeFromGalleryButton.setText(getResources().getString(R.string.pick_photo_gallery));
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
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		// With a parent fragment, the result goes to the parent's onActivityResult, not this one.
		// processActivityResult is public so the parent can hand the result on. GALLERY_REQUEST_CODE is
		// the gallery branch there.
		if (getParentFragment() != null) {
			getParentFragment().startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.select)), AddNewItemActivity.GALLERY_REQUEST_CODE);
		} else {
			startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.select)), AddNewItemActivity.GALLERY_REQUEST_CODE);
		}
	}

	// CAMERA
	private void takeFromCamera() {
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		// The target file is chosen before launch and kept in coverUri, which is saved with the
		// instance state. The camera writes to EXTRA_OUTPUT, so the result is read from this URI
		// rather than from the returned intent. The millisecond timestamp gives each capture its
		// own name.
		coverUri = Uri.fromFile(new File(Utils.getStorageDirectory(), 
				DialogNetApplication.getInstance().getString(R.string.filename_prefix) + 
				String.valueOf(System.currentTimeMillis()) + ".jpg"));
		intent.putExtra(MediaStore.EXTRA_OUTPUT, coverUri);
		intent.putExtra("return-data", true);
		if (getParentFragment() != null) {
			// CAMERA_REQUEST_CODE is the camera branch in processActivityResult.
			getParentFragment().startActivityForResult(intent, AddNewItemActivity.CAMERA_REQUEST_CODE);
		} else {
			startActivityForResult(intent, AddNewItemActivity.CAMERA_REQUEST_CODE);
		}
	}

	// RESULTS
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed picks are ignored and the dialog stays open.
		if (resultCode == Activity.RESULT_OK) {
			processActivityResult(requestCode, data);
		}
	}
	

	@Override
	public void processActivityResult(final int requestCode, final Intent data) {
		// All handling is posted back to the UI thread, because it shows Toasts, touches views and
		// calls dismiss().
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
							if (isFileSizeNormal()) {
								if (listener != null) {
									listener.onPhotoSelected(path);
								}
								dismiss();
							}
							break;
						case AddNewItemActivity.GALLERY_REQUEST_CODE:
							if (data != null) {
								// Photos and gallery3d URIs are first copied to a local file by
								// CloudMediaLoaderTask. Its callbacks cast context to
								// BaseActivity, so the context given to newInstanse must be one.
								if (data.getData().toString().
										contains("content://com.google.android.apps.photos.content") ||
										data.getData().toString().contains("gallery3d")) {
									CloudMediaLoaderTask loaderTask = new CloudMediaLoaderTask(context, data.getData(), new CloudMediaLoaderTask.GoogleMediaLoaderListener() {
										
										@Override
										public void savingStarted() {
											((BaseActivity)context).showProgressDialog(getString(R.string.download_from_cloud));
										}
										
										@Override
										public void savingFinished(String photoPath, String type) {
											((BaseActivity)context).hideProgressDialog();
											// path is a field read by isFileSizeNormal, so it must
											// be set before the check.
											path = photoPath;
											if (isFileSizeNormal() && listener != null && path != null && !path.isEmpty()) {
												listener.onPhotoSelected(path);
											}
										}
									});
									// The dismiss below runs at once, before the download ends;
									// the listener is called later from savingFinished.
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
										listener.onPhotoSelected(path);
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
		// Integer division counts whole MiB, so only files of 31 MiB or more are rejected. For
		// example, 31,457,281 bytes / 1,048,576 = 30 passes, and 32,505,856 / 1,048,576 = 31
		// fails. File.length() returns 0 for a missing file, which passes.
		if (file.length() / (1024 * 1024) > 30) {
			// The application's context, since a cloud download can end after the dialog is dismissed.
			Toast.makeText(DialogNetApplication.getInstance(), DialogNetApplication.getInstance().getString(R.string.exceed_file_size), Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys must match those read in onCreateDialog.
		outState.putSerializable("style", style);
		outState.putParcelable("coverUri", coverUri);
		super.onSaveInstanceState(outState);
	}

	/** Interface used to transfer photo data from dialog to the activity */
	public interface AddPhotoListener {
		
		/**
		 * Called when user has selected image.
		 * @param pathToFile user selected image path.
		 */
		public void onPhotoSelected(String pathToFile);
	}

}
