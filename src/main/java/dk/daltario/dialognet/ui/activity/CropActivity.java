/*
 * Lets the user crop an image and returns the cropped result as a saved file path. The image at
 * the path given in the "URI" extra is decoded on a background task and shown in the crop view,
 * and very large images are downscaled first. The crop button saves the current crop on another
 * background task and finishes with RESULT_OK and the path under "path". Back finishes with
 * RESULT_CANCELED. The navigation bar takes its colour from the passed node style when that colour
 * is valid.
 */
package dk.daltario.dialognet.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.edmodo.cropper.CropImageView;

import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.entity.NodeStyle;
import dk.daltario.dialognet.tasks.BitmapToFileTask;
import dk.daltario.dialognet.tasks.UriToBitmapTask;
import dk.daltario.dialognet.utils.ValidationUtils;

import java.io.File;

public class CropActivity extends BaseActivity
{

	private Bitmap croppedImage;
	private NodeStyle style;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_crop);

		// The extra named "URI" holds a plain file path; it becomes a file Uri only when the load
		// task is started below.
		String photoPath = this.getIntent().getExtras().getString("URI");

		style = (NodeStyle) getIntent().getExtras().getSerializable("node_style");
		// The bar is tinted only when a style was passed and its colour passes validation, so
		// Color.parseColor never receives an unchecked string.
		if (style != null && ValidationUtils.validateColor(style.getColor()))
		{
			findViewById(R.id.crop_nav_bar).setBackgroundColor(Color.parseColor(style.getColor()));
		}

		final CropImageView cropImageView = (CropImageView) findViewById(R.id.cropImageView);

		findViewById(R.id.crop_bar_back).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		findViewById(R.id.crop_bar_crop).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				croppedImage = cropImageView.getCroppedImage();
				// The crop is written to a file in the background, and the caller receives only
				// the saved path, not the bitmap.
				new BitmapToFileTask(croppedImage, new BitmapToFileTask.BitmapToFileListener()
				{
					@Override
					public void savingStarted()
					{
						showProgressDialog();
					}

					@Override
					public void savingFinished(String photoPath)
					{
						hideProgressDialog();
						Intent intent = new Intent();
						intent.putExtra("path", photoPath);
						setResult(RESULT_OK, intent);
						finish();
					}
				}).execute();
			}
		});

		new UriToBitmapTask(this, Uri.fromFile(new File(photoPath)), new UriToBitmapTask.UriToBitmapTaskListener()
		{

			@Override
			public void convertingStarted()
			{
				showProgressDialog();
			}

			@Override
			public void convertingFinished(Bitmap bmp)
			{
				hideProgressDialog();
				if (bmp != null)
				{

					// Images under 2048 pixels on both sides are shown as loaded. Otherwise both
					// sides are halved, so 3000x1800 becomes 1500x900 and 4096x4096 becomes
					// 2048x2048.
					if (bmp.getWidth() < 2048 && bmp.getHeight() < 2048)
					{
						cropImageView.setImageBitmap(bmp);
					}
					else
					{
						//reduce image size
						Bitmap bitmapScaled = Bitmap.createScaledBitmap(bmp, bmp.getWidth() / 2, bmp.getHeight() / 2, true);
						cropImageView.setImageBitmap(bitmapScaled);
					}
				}
				else
				{
					// A null bitmap means decoding failed; the activity stays open with an empty
					// crop view after the toast.
					Toast.makeText(CropActivity.this, getString(R.string.crop_error), Toast.LENGTH_LONG).show();
				}
			}
		}).execute();
	}

	/**
	 * Left empty: this screen does not react to data updates.
	 */
	@Override
	protected void onUpdateFinished(String type)
	{

	}

}
