package com.telvinix.resourcesmanager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Downloads one file on a background thread into its local (".tmp") path, resuming from the
 * length already there with an HTTP Range request.
 */
class FileDownload {

	/**
	 * Download state of one file; called on the download thread.
	 */
	interface DownloadState {
		void startDownload(long fileSize);

		void downloadProgress(long currentPosition, long length);

		void downloadError(String errorMessage);

		void downloadError(int messageId);

		void downloadComplete();
	}

	/**
	 * Whole length of the file, the part already on disk included; known once the server answers.
	 */
	public long contentLength;

	private final File mDir;
	private final DownloadState mState;
	private final String mLocalPath;
	private volatile boolean mCancelled;
	private Thread mThread;

	private FileDownload(File dir, DownloadState state, String localPath) {
		mDir = dir;
		mState = state;
		mLocalPath = localPath;
	}

	/**
	 * The boolean is false at every caller and changes nothing here.
	 */
	static FileDownload startDownload(String url, File dir, DownloadState state, boolean flag, String localPath) {
		FileDownload download = new FileDownload(dir, state, localPath);
		download.resumeDownload(url, flag);
		return download;
	}

	/**
	 * Downloads again what is missing; a download still running just goes on.
	 */
	void resumeDownload(final String url, boolean flag) {
		if (mThread != null && mThread.isAlive())
			return;
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				download(url);
			}
		});
		mThread.start();
	}

	/**
	 * Stops the download for good: a callback that blocks the download thread is interrupted, and
	 * nothing read after this is written.
	 */
	void cancel() {
		mCancelled = true;
		if (mThread != null)
			mThread.interrupt();
	}

	private void download(String url) {
		File file = new File(mLocalPath);
		long position = file.length();
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			if (position > 0)
				con.setRequestProperty("Range", "bytes=" + position + "-");
			int code = con.getResponseCode();
			// A server that ignores Range sends the whole file again.
			if (code == HttpURLConnection.HTTP_OK)
				position = 0;
			else if (code != HttpURLConnection.HTTP_PARTIAL)
				throw new IOException("Server answered " + code + " for " + url);
			contentLength = position + con.getContentLengthLong();
			mState.startDownload(contentLength);
			if (mCancelled)
				return;
			mDir.mkdirs();
			InputStream in = con.getInputStream();
			OutputStream out = new FileOutputStream(file, position > 0);
			try {
				byte[] buffer = new byte[65536];
				int count;
				while ((count = in.read(buffer)) != -1 && !mCancelled) {
					out.write(buffer, 0, count);
					position += count;
					mState.downloadProgress(position, contentLength);
				}
			} finally {
				out.close();
				in.close();
			}
			// A connection closed early ends the stream as if the file were whole.
			if (position < contentLength && !mCancelled)
				throw new IOException("Connection closed after " + position + " of " + contentLength + " bytes");
			if (!mCancelled)
				mState.downloadComplete();
		} catch (IOException e) {
			if (!mCancelled)
				mState.downloadError(e.getMessage());
		} finally {
			if (con != null)
				con.disconnect();
		}
	}

	/**
	 * Asks the size with HEAD on a worker thread, as network calls are not allowed on the main
	 * thread; -1 when it can't be had.
	 */
	static long getFileSize(final String url) {
		final AtomicLong size = new AtomicLong(-1);
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
					con.setRequestMethod("HEAD");
					if (con.getResponseCode() == HttpURLConnection.HTTP_OK)
						size.set(con.getContentLengthLong());
					con.disconnect();
				} catch (IOException e) {
					Utils.logWarn("Can't get size of " + url + ": " + e.getMessage());
				}
			}
		});
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return size.get();
	}
}
