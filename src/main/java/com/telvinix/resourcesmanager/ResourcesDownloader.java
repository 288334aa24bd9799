/*
 * Runs resource downloads through one shared instance: downloadResources creates or reuses it, and
 * start fetches the file list from ResourcesManager and downloads the files pair by pair through
 * FileDownload. Each pair holds the source passed to FileDownload and a file name under the
 * download directory. When a file finishes, its name loses its last four characters and the pair
 * is removed; an empty list reports checkingComplete. FileDownload events are forwarded to the
 * most recently given ResourcesDownloadState callback.
 */
package com.telvinix.resourcesmanager;

import java.io.File;
import java.util.ArrayList;

/**
 * Preparing resources files for device
 */
class ResourcesDownloader {

	/**
	 * Initialize execution downloading
	 * @param callback callback receiving the download state
	 */
	public static ResourcesDownloader downloadResources(File downloadFilesDir, File filesDir, ResourcesDownloadState callback) {
		// Only the download directory and callback are kept; filesDir is not stored. Reusing the
		// instance re-runs start, which resumes the current FileDownload if one exists.
		if (instance == null) {
			instance = new ResourcesDownloader(downloadFilesDir, filesDir, callback);
		}
		else {
			instance.setParams(downloadFilesDir, filesDir, callback);
		}
		instance.start();
		return instance;
	}
	
	/**
	 * Cancel downloading
	 */
	public void cancel() {
		// The shared instance is cleared only when a file download exists; when instance is this
		// object, the nested instance.cancel() finds mFileDownloader already null and returns.
		if (mFileDownloader != null) {
			mFileDownloader.cancel();
			mFileDownloader = null;
			instance.cancel();
			instance = null;
		}
	}

	/**
	 * Current execution state
	 */
	private ResourcesDownloadState mCallback;

	private ResourcesDownloader(File downloadFilesDir, File filesDir, ResourcesDownloadState callback) {
		mDownloadFilesDir = downloadFilesDir;
		mCallback = callback;
	}
	
	public void setParams(File downloadFilesDir, File filesDir, ResourcesDownloadState callback) {
		mDownloadFilesDir = downloadFilesDir;
		mCallback = callback;
	}
	
	private File mDownloadFilesDir;
	
	private ArrayList<String> mFilesList;
	
	private void start() {
		try {
			// Existing resources are deleted before the list is fetched, on every start including
			// a resume.
			ResourcesManager.deleteExistingResources();
			mFilesList = ResourcesManager.getFilesList();
			// A missing or empty list becomes an error passed to onError; a list with one entry
			// fails at get(1) the same way.
			if (mFilesList == null || mFilesList.size() == 0) {
				throw new Exception("Can't check license");
			}
			
			if (mFileDownloader == null) {
				mFileDownloader = FileDownload.startDownload(mFilesList.get(0), mDownloadFilesDir, downloadState, false, mDownloadFilesDir.getPath() + "/" + mFilesList.get(1));
			}
			else {
				// A resume reports checking with the known content length before resuming the
				// first pair.
				mCallback.startChecking(mFileDownloader.contentLength);
				mFileDownloader.resumeDownload(mFilesList.get(0), false);
			}
		}
		catch (Exception e) {
			mCallback.onError(e.getMessage());
		}
	}
	
	/**
	 * Current file downloading
	 */
	private FileDownload mFileDownloader;

	/**
	 * Downloading files state
	 */
	FileDownload.DownloadState downloadState = new FileDownload.DownloadState() {
		
		@Override
		public void startDownload(long fileSize) {
			mCallback.startDownload(fileSize);
		}
		
		@Override
		public void downloadProgress(long currentPosition, long length) {
			mCallback.downloadProgress(currentPosition, length);
		}
		
		@Override
		public void downloadError(String errorMessage) {
			mCallback.onError(errorMessage);
		}

		@Override
		public void downloadComplete() {
			// Example: a name "a.dat.tmp" is renamed to "a.dat". renameTo reports failure by
			// returning false rather than throwing, so the catch handles exceptions such as index
			// errors.
			String downloadedFile = mDownloadFilesDir.getPath() + "/" + mFilesList.get(1);
			try {
				new File(downloadedFile).renameTo(new File(downloadedFile.substring(0, downloadedFile.length() - 4)));
				// Two removals drop the finished pair, so indexes 0 and 1 name the next file.
				mFilesList.remove(0);
				mFilesList.remove(0);
				if (mFilesList.size() == 0)
					mCallback.checkingComplete();
				else {
					mFileDownloader = FileDownload.startDownload(mFilesList.get(0), mDownloadFilesDir, downloadState, false, mDownloadFilesDir.getPath() + "/" + mFilesList.get(1));
				}
			} catch (Exception e) {
				try {
					// On failure the partial file is deleted and the pair now at the front is
					// downloaded again; only a second failure goes to onError.
					new File(downloadedFile).delete();
					mFileDownloader = FileDownload.startDownload(mFilesList.get(0), mDownloadFilesDir, downloadState, false, mDownloadFilesDir.getPath() + "/" + mFilesList.get(1));
				} catch (Exception e1) {
					mCallback.onError(e1.getMessage());
				}
			}
		}

		@Override
		public void downloadError(final int messageId) {
			mCallback.onError(messageId);
		}};

	/**
	 * Download resources files state
	 */
	public interface ResourcesDownloadState {
		/**
		 * Files load
		 * @param totalSize common size of files
		 */
		void startDownload(long totalSize);

		/**
		 * Downloading progress
		 * @param currentPosition
		 * @param totalSize
		 */
		void downloadProgress(long currentPosition, long totalSize);
		
		/**
		 * Downloading complete
		 */
		void downloadComplete();

		/**
		 * Start checking
		 * @param length
		 */
		void startChecking(long length);
		
		/**
		 * Checking progress
		 * @param checkedSize
		 * @param totalSize
		 */
		void checkingProgress(long checkedSize, long totalSize);

		/**
		 * Checking complete
		 */
		void checkingComplete();
		
		/**
		 * Unpacking progress
		 * @param unpackedSize
		 * @param totalSize
		 */
		void unpackingProgress(long unpackedSize, long totalSize);

		/**
		 * Handle error messages pass resourceId
		 * @param messageId
		 */
		void onError(int messageId);

		/**
		 * Handle error message
		 * @param errorMessage
		 */
		void onError(String errorMessage);

		/**
		 * Start unpacking files
		 * @param totalSize common size of files
		 */
		void startUnpacking(long totalSize);
	}

	/**
	 * The single shared downloader; downloadResources sets it and cancel clears it.
	 */
	private static ResourcesDownloader instance;
}
