package net.welnebex.android.ui.survey;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import net.welnebex.android.Utils;

/**
 * Shows the camera's preview frames on a surface and runs the given preview and autofocus
 * callbacks. The owner opens and releases the camera, which may be null.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "CameraPreview";

	private Camera camera;
	private Camera.PreviewCallback previewCallback;
	private Camera.AutoFocusCallback autoFocusCallback;

	@SuppressWarnings("deprecation")
	public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCb,
			Camera.AutoFocusCallback autoFocusCb) {
		super(context);
		this.camera = camera;
		this.previewCallback = previewCb;
		this.autoFocusCallback = autoFocusCb;

		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (camera == null)
			return;
		try {
			camera.setPreviewDisplay(holder);
		} catch (Exception e) {
			Utils.printLog(TAG, "Error setting camera preview: " + e.getMessage(), 'e');
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (camera == null || holder.getSurface() == null)
			return;

		// The preview is restarted on the new surface; the frames are portrait.
		try {
			camera.stopPreview();
		} catch (Exception e) {
			// the preview was not running
		}
		try {
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(previewCallback);
			camera.startPreview();
			camera.autoFocus(autoFocusCallback);
		} catch (Exception e) {
			Utils.printLog(TAG, "Error starting camera preview: " + e.getMessage(), 'e');
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The camera is stopped and released by its owner.
	}
}
