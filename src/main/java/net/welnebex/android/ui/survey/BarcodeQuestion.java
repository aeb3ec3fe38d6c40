/*
 * Shows a barcode question: a camera preview is scanned frame by frame with ZBar, and the first
 * decoded code fills scanText. When a network is up, the code is then sent to one of two
 * background HTTP lookups, which may replace the text with resolved details. Fields carry the
 * state between callbacks: barcodeScanned is true when idle and false while scanning, and the
 * static camera and previewing flag are shared with the static releaseCamera. The scan button
 * opens the camera and starts the preview and autofocus loop, and cancel stops them. Save checks
 * the text and stores it in the first question's response, then frees the camera, as goingBack
 * does.
 */
package net.welnebex.android.ui.survey;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;
import net.welnebex.ResourceFinder;
import net.welnebex.android.Utils;
import net.welnebex.android.model.Question;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.out_smart_flu.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class BarcodeQuestion implements ISurveyUI {
	private View view;
	private Context context;
	private Section section;
	private String validationMsg;
	/**
	 * Static, so the static releaseCamera can free it; null means no camera is held.
	 */
	private static Camera mCamera;
	private CameraPreview mPreview;
	private Handler autoFocusHandler;
	private TextView scanText;
	private Button scanButton;
	private Button mCancelBtn;
	private ImageScanner scanner;
	/**
	 * Gates the autofocus loop: doAutoFocus refocuses only while this is true.
	 */
	private static boolean previewing = false;
	private final int btnScanBarcode = 1002;
	private String finalbarcodeResult;
	private TextView tapToScanTxt;
	static {
		System.loadLibrary("iconv");
	}

	public BarcodeQuestion() {

	}

	public View load(ViewGroup parent, final Context context, Survey survey, Section section) {
		this.context = context;
		this.section = section;
		// The view is inflated once; later load calls bind fields and listeners on the same view
		// again.
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.survey_barcode_scaner, parent, false);
		}

		TextView instruction = (TextView) view.findViewById(R.id.surveyQuestion);
		Utils.setQuestionText(this.context, section, instruction);
		tapToScanTxt = (TextView) view.findViewById(R.id.tap_to_scan_text);

		autoFocusHandler = new Handler();
		// May be null when the camera is busy or missing; the scan button tries to open it again.
		mCamera = getCameraInstance();
		// Create the ZBar image scanner
		scanner = new ImageScanner();
		// Each frame is scanned on every third column and row, which is faster than a full scan.
		scanner.setConfig(0, Config.X_DENSITY, 3);
		scanner.setConfig(0, Config.Y_DENSITY, 3);
		mPreview = new CameraPreview(context, mCamera, previewCb, autoFocusCB);
		preview = (FrameLayout) view.findViewById(R.id.cameraPreview);
		preview.addView(mPreview);
		// Kept hidden until a scan starts; the tap-to-scan hint shows in its place.
		preview.setVisibility(View.INVISIBLE);
		scanText = (TextView) view.findViewById(R.id.scanText);

		// Restores an earlier saved answer; any exception, such as a section with no questions,
		// leaves scanText unchanged.
		try {
			if (!Utils.stringIsNullOrEmpty(section.getQuestions().get(0).getResponse().getText())) {
				scanText.setText(section.getQuestions().get(0).getResponse().getText());
			}
		} catch (Exception e) {

		}
		scanButton = (Button) view.findViewById(R.id.ScanButton);
		scanButton.setId(btnScanBarcode);
		scanButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// True means no scan is running, so presses during a scan are ignored.
				if (barcodeScanned) {
					if (mCamera == null) {
						mCamera = getCameraInstance();
					}
					if (mCamera == null) // busy or missing: nothing to scan with
						return;
					// Set false before the preview starts, so save treats the answer as unfinished
					// until a frame decodes.
					barcodeScanned = false;
					tapToScanTxt.setVisibility(View.GONE);
					preview.setVisibility(View.VISIBLE);
					scanText.setText(context.getResources().getString(R.string.scanning));
					mCamera.setPreviewCallback(previewCb);
					mCamera.startPreview();
					// Starts the loop autoFocus, then autoFocusCB, then a one-second delay, then
					// doAutoFocus, which repeats while previewing stays true.
					previewing = true;
					mCamera.autoFocus(autoFocusCB);
				}
			}
		});

		
		mCancelBtn = (Button) view.findViewById(R.id.CancelButton);
		mCancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Returns to the idle state and blanks the answer; with scanText empty, a required
				// section fails save.
				barcodeScanned = true;
				scanText.setText("");
				finalbarcodeResult = "";
				tapToScanTxt.setVisibility(View.VISIBLE);
				preview.setVisibility(View.INVISIBLE);
				if (mCamera != null) {
					mCamera.setPreviewCallback(null);
					mCamera.stopPreview();
				}
			}
		});
		

		return view;
	}

	public static Camera getCameraInstance() {
		Camera c = null;
		try {
			c = Camera.open(); // attempt to get a Camera instance
		} catch (Exception e) {

		}
		return c; // returns null if camera is unavailable
	}

	/**
	 * Clearing previewing first stops a pending doAutoFocus from refocusing. Nulling mCamera lets
	 * the scan button open it again, and errors are printed rather than thrown.
	 */
	public static void releaseCamera() {
		try {
			if (mCamera != null) {
				previewing = false;
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();
				mCamera.release();

				mCamera = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public boolean save(Section section) throws Exception {
		try {
			// While a scan runs (barcodeScanned false) the text only says so, and is no answer.
			if (section.isRequired() && (Utils.stringIsNullOrEmpty(scanText.getText().toString()) || !barcodeScanned)) {
				validationMsg = context.getResources().getString(R.string.generaliz_validation_msg);
				return false;
			} else {
				// Sections that are not required and are empty or mid-scan keep their old
				// response; only a finished, non-empty scan overwrites it.
				if (barcodeScanned && !Utils.stringIsNullOrEmpty(scanText.getText().toString())) {
					Question question = section.getQuestions().get(0);
					// clear any previous response
					question.getResponse().clear();
					question.getResponse().setText(scanText.getText().toString());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached on every path that passes validation, even when storing threw. A failed
		// validation returns earlier and keeps the camera open.
		releaseCamera();
		return true;

	}

	public boolean goingBack() {
		releaseCamera();
		return true;
	}

	public boolean requiresScroll() {

		return true;
	}

	public String getValidationMessage() {
		return validationMsg;
	}

	private Runnable doAutoFocus = new Runnable() {
		public void run() {
			if (previewing) {
				try {
					mCamera.autoFocus(autoFocusCB);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
	/**
	 * Assigned in load and shown or hidden by the scan and cancel buttons.
	 */
	FrameLayout preview;
	Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) {
			Camera.Parameters parameters = camera.getParameters();
			Camera.Size size = parameters.getPreviewSize();

			// Y800 is ZBar's 8-bit greyscale format; the first width×height bytes of the default
			// NV21 preview frame are its brightness values.
			Image barcode = new Image(size.width, size.height, "Y800");
			barcode.setData(data);

			// Returns the number of symbols found; 0 means this frame had none and the next frame
			// is tried.
			int result = scanner.scanImage(barcode);

			// Frames stop at once, so no more frames reach the scanner after a hit.
			if (result != 0) {
				previewing = false;
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();
				SymbolSet syms = scanner.getResults();
				// With several symbols, the last one ends up in scanText and barcodeScanText, and
				// one lookup starts for each symbol.
				for (Symbol sym : syms) {

					scanText.setText(sym.getData());
					barcodeScanned = true;
					Toast t = Toast.makeText(context, context.getResources().getString(R.string.barcode_scane_successfully), Toast.LENGTH_LONG);
					t.setDuration(6000);
					t.show();
					// The raw code that both resolvers put in their request and show again when a
					// lookup fails.
					barcodeScanText = sym.getData();
					Utils.printLog("ScanLog", "Barcode scan Result: "+barcodeScanText, 'd');
					ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo mWifi = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					// With no active network the raw code stays as the answer.
					if (conMgr.getActiveNetworkInfo() == null) {
						t = Toast.makeText(context, context.getResources().getString(R.string.nte_not_available_unable_to_resolve_barcode), Toast.LENGTH_LONG);
						t.setDuration(2000);
						t.show();
					} else {
						if (conMgr.getActiveNetworkInfo().getState() == NetworkInfo.State.CONNECTED || conMgr.getActiveNetworkInfo().getState() == NetworkInfo.State.CONNECTING || mWifi.isConnected()) {
							// A section allowing exactly one answer uses UPCBarcodeResolver; any
							// other maximum, such as 3, uses SABarcodeResolver.
							if (section.getMaxAnswers() == 1) {
								// Query only UPCBarcode resolver.
								UPCBarcodeResolver res = new UPCBarcodeResolver();
								res.execute();
							} else { 
								// send barcode to SA resolve.
								SABarcodeResolver res = new SABarcodeResolver();
								res.execute();
							}
						}
					}
				}
			}
		}
	};

	private String barcodeScanText = "";
	/**
	 * Starts true (idle), so the first press on the scan button begins a scan.
	 */
	private boolean barcodeScanned = true;

	/**
	 * A callback invoked when the camera finishes auto focusing.
	 */
	Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			// Wait before the next auto focus.
			autoFocusHandler.postDelayed(doAutoFocus, 1000);
		}
	};

	/**
	 * A background class which call UPCBarcode resolver on execution
	 */
	private class UPCBarcodeResolver extends AsyncTask<Void, Void, Void> implements DialogInterface.OnCancelListener {
		String scanResult;
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(context);
			dialog.setTitle("WelneBex");
			dialog.setIcon(R.drawable.appicon);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage("Resolving UPCBarcode");
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			HttpParams httpParameters = new BasicHttpParams();
			// Connection and read each time out after 10000 ms, that is 10 seconds.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
			HttpConnectionParams.setSoTimeout(httpParameters, 10000);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			String apiKey = context.getString(ResourceFinder.getResourceId(context, R.string.class, "api_key"));
			// Both path parts are encoded so that a slash or space in the key or the code cannot
			// change the path.
			HttpGet httpget = new HttpGet("http://upcdatabase.org/api/json/" + encodeUrlComponent(apiKey) + "/" + encodeUrlComponent(barcodeScanText));

			try {
				HttpResponse response = httpclient.execute(httpget);
				HttpEntity entity = response.getEntity();

				if (entity != null) {
					InputStream instream = entity.getContent();
					// Stays null when there is no entity or the request fails; parsing it in
					// onPostExecute then lands in the catch.
					scanResult = convertStreamToString(instream);
					Utils.printLog("ScanLog", "Barcode result UPCBarcodeResolver: "+scanResult, 'd');
					instream.close();

				}

			} catch (Exception e) {

				e.printStackTrace();
			}
			return null;
		}

		
		@Override
		protected void onPostExecute(Void result) {
			try {
				// Expects valid, number, itemname, description, price, ratingsup and ratingsdown.
				// If any field is missing, the code jumps to the catch, which shows the raw code.
				JSONObject json = new JSONObject(scanResult);
				boolean valid = json.getBoolean("valid");
				if (valid) {
					String text = json.getString("number") + ", Item Name : " + json.getString("itemname") + ", Item Description : " + json.getString("description") + ", price: " + json.getString("price") + ", ratingsup : "
							+ json.getString("ratingsup") + ", ratingsdown : " + json.getString("ratingsdown");
					scanText.setText(text);
					finalbarcodeResult = text;
					Toast t = Toast.makeText(context, context.getResources().getString(R.string.barcode_was_resolve_successfully), Toast.LENGTH_LONG);
					t.setDuration(5000);
					t.show();
				} else {
					scanText.setText(barcodeScanText);
					Toast t = Toast.makeText(context, context.getResources().getString(R.string.Unable_to_resolve_barcode_from_UPC_database), Toast.LENGTH_LONG);
					t.setDuration(5000);
					t.show();
				}
			} catch (Exception e) {
				scanText.setText(barcodeScanText);
				Toast t = Toast.makeText(context, context.getResources().getString(R.string.Unable_to_resolve_barcode_from_UPC_database), Toast.LENGTH_LONG);
				t.setDuration(5000);
				t.show();
			}
			// Dismissed after either branch, since both catch the exceptions they raise.
			dialog.dismiss();
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			cancel(true);
			dialog.dismiss();
		}

	}

	/**
	 * A background class which call SA barcode resolver on execution
	 */
	private class SABarcodeResolver extends AsyncTask<Void, Void, Void> implements DialogInterface.OnCancelListener {
		String scanResult;
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(context);
			dialog.setTitle("WelneBex");
			dialog.setIcon(R.drawable.appicon);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage("Resolving Barcode");
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
			HttpConnectionParams.setSoTimeout(httpParameters, 10000);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);

			HttpGet httpget = null;
			String apiKey = context.getString(ResourceFinder.getResourceId(context, R.string.class, "api_key"));
			
			try {
				// Query values are encoded, so a code that contains & or = cannot add parameters.
				httpget = new HttpGet("http://www.surveyanalytics.com/a/api/surveyanalytics.barcodelookup.lookup?apiKey=" + encodeUrlComponent(apiKey) + "&barcode=" + encodeUrlComponent(barcodeScanText));
			
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			try {
				HttpResponse response = httpclient.execute(httpget);

				HttpEntity entity = response.getEntity();

				if (entity != null) {
					InputStream instream = entity.getContent();
					scanResult = convertStreamToString(instream);
					Utils.printLog("ScanLog", "Barcode Result SABarcodeResolver: "+scanResult, 'd');
					instream.close();

				}

			} catch (Exception e) {

				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				JSONObject json = new JSONObject(scanResult);
				JSONObject response = json.getJSONObject("response");
				// The status string goes in finalbarcodeResult. On "Success" in any case, scanText
				// shows the whole response object as JSON; otherwise only a toast appears, and the
				// raw code stays.
				finalbarcodeResult = response.getString("result");
				if (finalbarcodeResult.equalsIgnoreCase("Success")) {
					scanText.setText(json.getString("response"));
					Toast t = Toast.makeText(context, context.getResources().getString(R.string.barcode_was_resolve_successfully), Toast.LENGTH_LONG);
					t.setDuration(5000);
					t.show();
				} else {
					Toast t = Toast.makeText(context, context.getResources().getText(R.string.unable_to_resolve_barcode_from_SA_api), Toast.LENGTH_LONG);
					t.setDuration(5000);
					t.show();
				}
			} catch (Exception e) {
				scanText.setText(barcodeScanText);
				Toast t = Toast.makeText(context, context.getResources().getText(R.string.unable_to_resolve_barcode_from_SA_api), Toast.LENGTH_LONG);
				t.setDuration(5000);
				t.show();
			}
			dialog.dismiss();
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			cancel(true);
			dialog.dismiss();
		}

	}

	/**
	 * URLEncoder uses form encoding, which turns a space into "+". Swapping in "%20" keeps it
	 * valid in a path: "a b" becomes "a+b", then "a%20b". A literal "+" is already encoded as
	 * "%2B" and stays as it is.
	 */
	private static String encodeUrlComponent(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/*
	 * To convert the InputStream to String we use the BufferedReader.readLine() method. We iterate until the BufferedReader return null which means there's no more data to read. Each line will appended to a StringBuilder and returned
	 * as String.
	 */
	private String convertStreamToString(InputStream is) throws IOException {
		// Uses the platform's default charset. Every line, the last one included, gets a "\n", so
		// "a\nb" comes back as "a\nb\n".
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// Closes the stream even when reading fails; callers close it again afterwards.
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

}
