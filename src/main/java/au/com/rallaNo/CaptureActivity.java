package au.com.rallaNo;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

import org.holoeverywhere.app.Activity;

/**
 * Camera scanner for QR codes and barcodes. Each preview frame (NV21, whose first width*height
 * bytes are the luminance plane) is decoded until one holds a code. Started with the action
 * com.google.zxing.client.android.SCAN, it then returns RESULT_OK with the extras SCAN_RESULT
 * (the text) and SCAN_RESULT_FORMAT (the format name, e.g. QR_CODE).
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private static final String TAG = "CaptureActivity";
	private static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";

	private final MultiFormatReader mReader = new MultiFormatReader();
	private IntentSource mSource = IntentSource.NONE;
	private SurfaceHolder mHolder;
	private Camera mCamera;
	private Camera.Size mPreviewSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (ACTION_SCAN.equals(getIntent().getAction())) {
			mSource = IntentSource.NATIVE_APP_INTENT;
		}
		SurfaceView preview = new SurfaceView(this);
		setContentView(preview);
		mHolder = preview.getHolder();
		mHolder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mCamera = Camera.open();
		mPreviewSize = mCamera.getParameters().getPreviewSize();
		mCamera.setPreviewCallback(this);
		if (mHolder.getSurface() != null && mHolder.getSurface().isValid()) {
			surfaceChanged(mHolder, 0, 0, 0);
		}
	}

	@Override
	protected void onPause() {
		mCamera.setPreviewCallback(null);
		mCamera.stopPreview();
		mCamera.release();
		mCamera = null;
		super.onPause();
	}

	public void surfaceCreated(SurfaceHolder holder) {
	}

	/**
	 * The preview starts once the surface has its size.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (mCamera == null) {
			return;
		}
		try {
			mCamera.stopPreview();
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (IOException e) {
			Log.e(TAG, "Could not start the camera preview", e);
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	public void onPreviewFrame(byte[] data, Camera camera) {
		int width = mPreviewSize.width;
		int height = mPreviewSize.height;
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		Result result;
		try {
			result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			// No code in this frame
			return;
		} finally {
			mReader.reset();
		}

		camera.setPreviewCallback(null);
		if (mSource == IntentSource.NATIVE_APP_INTENT) {
			Intent intent = new Intent(getIntent().getAction());
			intent.putExtra("SCAN_RESULT", result.getText());
			intent.putExtra("SCAN_RESULT_FORMAT", result.getBarcodeFormat().toString());
			setResult(RESULT_OK, intent);
		}
		finish();
	}
}
