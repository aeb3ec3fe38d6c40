/* Stand-in for ZBar's (net.sourceforge.zbar) Image: a greyscale (Y800) frame to scan. */
package net.sourceforge.zbar;

public class Image {
	final int width;
	final int height;
	byte[] data;

	/** Only greyscale frames are scanned ("Y800"; an NV21 camera frame starts with that plane). */
	public Image(int width, int height, String format) {
		this.width = width;
		this.height = height;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
