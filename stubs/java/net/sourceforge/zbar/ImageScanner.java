/*
 * Stand-in for ZBar's (net.sourceforge.zbar) ImageScanner, whose native library no registry
 * serves as a plain jar: decoding is handed on to ZXing's MultiFormatReader. As in ZBar, a positive
 * X_DENSITY scans the frame's rows and a positive Y_DENSITY its columns (the frame turned a
 * quarter), so a 1D barcode is found lying either way. TRY_HARDER makes ZXing scan every
 * row, as ZBar does, not just the middle band.
 */
package net.sourceforge.zbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImageScanner {
	private final MultiFormatReader reader = new MultiFormatReader();
	private int xDensity = 1;
	private int yDensity = 1;
	private SymbolSet results = new SymbolSet(new ArrayList<Symbol>());

	public ImageScanner() {
		reader.setHints(Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
	}

	/** Only the densities count; the symbology is ignored (ZXing reads every format). */
	public void setConfig(int symbology, int config, int value) {
		if (config == Config.X_DENSITY)
			xDensity = value;
		else if (config == Config.Y_DENSITY)
			yDensity = value;
	}

	/** Returns the number of barcodes found (0 or 1). */
	public int scanImage(Image image) {
		int w = image.width, h = image.height;
		String text = null;
		if (xDensity > 0)
			text = decode(new PlanarYUVLuminanceSource(image.data, w, h, 0, 0, w, h, false));
		if (text == null && yDensity > 0) {
			byte[] turned = new byte[w * h];
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					turned[x * h + (h - 1 - y)] = image.data[y * w + x];
			text = decode(new PlanarYUVLuminanceSource(turned, h, w, 0, 0, h, w, false));
		}
		List<Symbol> found = new ArrayList<Symbol>();
		if (text != null)
			found.add(new Symbol(text));
		results = new SymbolSet(found);
		return found.size();
	}

	private String decode(LuminanceSource source) {
		try {
			Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			// ZXing reads an EAN-13 that starts with 0 as 12-digit UPC-A; ZBar reports it as EAN-13.
			return (result.getBarcodeFormat() == BarcodeFormat.UPC_A ? "0" : "") + result.getText();
		} catch (ReaderException e) {
			return null;
		} finally {
			reader.reset();
		}
	}

	public SymbolSet getResults() {
		return results;
	}
}
