package net.welnebex.android;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files kept on external storage as base/dir/name, where base is the app's external files
 * directory (internal files when there is no external storage). Names are used as given.
 */
public class SDCardUtils {

	private static final String TAG = "SDCardUtils";

	public static String getExternalDirectory(Context ctx) {
		File base = ctx.getExternalFilesDir(null);
		if (base == null)
			base = ctx.getFilesDir();
		return base.getAbsolutePath();
	}

	/**
	 * The file base/dir/name; the directory is created. An empty name gives the directory.
	 */
	public static File getFile(Context ctx, String dir, String name) {
		File d = new File(getExternalDirectory(ctx), dir);
		d.mkdirs();
		return new File(d, name);
	}

	public static String readAsText(Context ctx, String dir, String name) throws IOException {
		return readText(new FileInputStream(getFile(ctx, dir, name)));
	}

	/** Reads the stream to its end as UTF-8 text and closes it. */
	static String readText(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/** Replaces the file's content. Returns false on failure. */
	public static boolean saveToSdcard(Context ctx, String content, String dir, String name) {
		return write(ctx, content, dir, name, false);
	}

	public static boolean appendToSdcard(Context ctx, String content, String dir, String name) {
		return write(ctx, content, dir, name, true);
	}

	private static boolean write(Context ctx, String content, String dir, String name, boolean append) {
		try {
			OutputStream out = new FileOutputStream(getFile(ctx, dir, name), append);
			try {
				out.write(content.getBytes("UTF-8"));
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			Utils.printLog(TAG, "Cannot write " + dir + "/" + name + ": " + e, 'e');
			return false;
		}
	}

	public static boolean deleDatabseFile(Context ctx, String fileName) {
		return new File(getExternalDirectory(ctx), fileName).delete();
	}

	public static boolean isDatabaseExist(Context ctx, String fileName) {
		return new File(getExternalDirectory(ctx), fileName).exists();
	}
}
