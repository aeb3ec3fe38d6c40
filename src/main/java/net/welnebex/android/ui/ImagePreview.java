/*
 * Activity that shows one image full screen with a title; both the image URL and the title come
 * from intent extras. The image is loaded through ImageCacheGeneral straight into the view, at a
 * width and height taken from integer resources.
 */
package net.welnebex.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.welnebex.android.ImageCacheGeneral;
import net.welnebex.android.ui.out_smart_flu.R;

public class ImagePreview extends Activity {
	public static final String EXTRA_IMAGE_URL = "WelneBexActivity_EXTRA_IMAGE_URL";
	public static final String EXTRA_TITLE = "WelneBexActivity_EXTRA_TITLE";


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.image_preview);
		ImageView imgPreview = (ImageView) findViewById(R.id.imgPreview);
		TextView txtPreviewTitle = (TextView) findViewById(R.id.txtPreviewTitle);

		int width = getResources().getInteger(R.integer.full_screen_image_width);
		int height = getResources().getInteger(R.integer.full_screen_image_height);

		ImageCacheGeneral.getInstance(this).startDownload(getIntent().getStringExtra(EXTRA_IMAGE_URL), imgPreview, width,height);
		txtPreviewTitle.setText(getIntent().getStringExtra(EXTRA_TITLE));
		// super.onCreate runs only after the view is set up and the download has started.
		super.onCreate(savedInstanceState);
	}

	/**
	 * Closes the preview; it takes a View so it can be used as a click handler.
	 */
	public void closeClicked(View view) {
		finish();
	}

}
