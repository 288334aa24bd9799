package com.telvinix.resourcesmanager;

import android.app.Activity;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * File, asset and log helpers of the resources manager. Version files hold one number; -1 stands
 * for a file that is missing, empty or not a number.
 */
final class Utils {
	private static final String TAG = "TelvinixResourcesManager";

	private Utils() {
	}

	static void logWarn(String message) {
		Log.w(TAG, message);
	}

	static void logError(String message) {
		Log.e(TAG, message);
	}

	/**
	 * Deletes a file, or a directory with all it holds.
	 */
	static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	static long getAssetsFileValue(String name, Activity activity) {
		try {
			return readValue(activity.getAssets().open(name));
		} catch (IOException e) {
			return -1;
		}
	}

	static boolean checkFileValue(File file, long value) {
		try {
			return readValue(new FileInputStream(file)) == value;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The value of a version file inside a zip (a pack), -1 when the zip or the entry is absent.
	 */
	static long getZipFileValue(String zipPath, String entryName) {
		try {
			ZipFile zip = new ZipFile(zipPath);
			try {
				ZipEntry entry = zip.getEntry(entryName);
				return entry == null ? -1 : readValue(zip.getInputStream(entry));
			} finally {
				zip.close();
			}
		} catch (IOException e) {
			return -1;
		}
	}

	static void unpackAssetsFile(String name, Activity activity, File dir) throws IOException {
		dir.mkdirs();
		OutputStream out = new FileOutputStream(new File(dir, name));
		try {
			copy(activity.getAssets().open(name), out);
		} finally {
			out.close();
		}
	}

	/**
	 * The last segment of a link or a path: "http://host/packs/main.zip" gives "main.zip".
	 */
	static String extractFileNameFromLink(String link) {
		return link.substring(link.lastIndexOf('/') + 1);
	}

	private static long readValue(InputStream in) throws IOException {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		copy(in, text);
		try {
			return Long.parseLong(text.toString("UTF-8").trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			in.close();
		}
	}
}
