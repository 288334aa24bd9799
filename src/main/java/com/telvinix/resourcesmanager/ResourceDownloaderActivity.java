/*
 * Shows a progress screen that downloads app resource files, asking first about Wi-Fi or mobile
 * data as the caller requests. A caller starts it with downloadResources, which packs directories
 * and options into the intent; onCreate reads them, and each onResume and each network event calls
 * tryToStartDownloading. That method either waits for ResourcesManager.getSize to become
 * non-negative, shows the connection dialog, or starts a ResourcesDownloader. The downloader
 * reports through downloadState, and each report is posted to the UI thread to update the bar and
 * text. checkingComplete finishes with RESULT_OK; errors, Back and dialog exits go through
 * closeActivity with RESULT_CANCELED.
 */
package com.telvinix.resourcesmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.StatFs;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvinix.resourcesmanager.NetworkWatcher.NetworkStateObserver;
import com.telvinix.resourcesmanager.ResourcesDownloader.ResourcesDownloadState;
import com.telvinix.resourcesmanager.ResourcesManager.AskDownload;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ResourceDownloaderActivity extends Activity {
	/**
	 * Bytes in one megabyte (1048576); sizes are divided by it for display, e.g. 157286400 bytes
	 * shows as 150.
	 */
	static final int MEGABYTE = 1024 * 1024;

	/**
	 * Constant for WiFi checking
	 */
	public static final int CHECK_WIFI_STATUS = 3;

	/**
	 * Constant for result code cancelled execution activity
	 */
	public static final int RESULT_CANCELED = 1;
	/**
	 * Constant for result code successful execution activity
	 */
	public static final int RESULT_OK = 2;

	private static final String TAG = "TelvinixResourceDownloaderActivity";
	
	private Class<?> mMainActivityClass;

	private LinearLayout mLayout;

	private TextView mPercentsView;
	private ProgressBar mProgressBar;
	/**
	 * Highest whole percent reached in the current phase; initProgressBar resets it to 0 and
	 * setProgress only raises it.
	 */
	private int mProgressPercents = 0;
	private boolean mStopOnError;
	/**
	 * Set while a tryToRetryLater polling thread runs, so repeated calls start no second poller;
	 * atomic because the poller clears it from its own thread.
	 */
	private AtomicBoolean mWiFiTrying = new AtomicBoolean(false);
	/**
	 * Connection policy from the intent; it becomes Never once the user accepts a download or
	 * Only3G finds Wi-Fi, so later re-entries skip the dialog.
	 */
	private AskDownload mCheckWiFi;
	private File mFilesDir;
	private File mDownloadFilesDir;
	/**
	 * Kept because the directories and caller class are read only when a download actually starts.
	 */
	private Bundle mExtras;
	/**
	 * When true, Back asks for confirmation before cancelling.
	 */
	private boolean mExitQuery;
	
	/**
	 * Start downloading resources from server
	 * @param activity calling activity
	 */	
	public static void downloadResources(Activity activity, String dwnFilesPath, String filesPath, AskDownload wifi, boolean stopOnError, int requestCode, boolean exitQuery) {
		Log.d(TAG, "downloadResources");
		// The extras written here are read back under the same keys in onCreate and
		// tryToStartDownloading; the caller's class travels as a Serializable Class object.
		Intent intent = new Intent(activity, ResourceDownloaderActivity.class);
		intent.putExtra("downloadFilesDir", dwnFilesPath);
		intent.putExtra("filesDir",  filesPath);
		intent.putExtra("checkWiFi", wifi);
		intent.putExtra("stopOnError", stopOnError);
		intent.putExtra("exitQuery", exitQuery);
		intent.putExtra("mainActivityClass", activity.getClass());
		// SINGLE_TOP keeps a second launch from stacking another copy while this activity is
		// already on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The caller's onActivityResult receives requestCode with this class's own result codes, 1
		// or 2.
		activity.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Get current view
	 * @return root layout
	 */
	public View getView() {
		return mLayout;
	}
	
	/**
	 * Request exit from activity
	 */
	@Override
	public void onBackPressed() {
		// Yes cancels the download and finishes; No only dismisses the dialog, and the download
		// carries on.
		if (mExitQuery) {
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setMessage(R.string.quit)
					.setCancelable(false)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									// cancel downloader
									closeActivity(RESULT_CANCELED);
								}
							})
					.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			// Stored in mAlertDialog so the next tryToStartDownloading dismisses it.
			mAlertDialog = ad.create();
			mAlertDialog.show();
		}
		else {
			// closeActivity sets the cancelled result before the default Back handling runs.
			closeActivity(RESULT_CANCELED);
			super.onBackPressed();
		}
	}
	
	/**
	 * Close activity with result code
	 * @param resultCode
	 */
	private void closeActivity(int resultCode) {
		// The observer is removed before finish, so network events no longer re-enter
		// tryToStartDownloading for a closing screen.
		cancelDownload();
		NetworkWatcher.unregisterObserver(mNetworkObserver, this);
		// resultCode is this class's RESULT_OK (2) or RESULT_CANCELED (1), which shadow Activity's
		// -1 and 0, so callers must compare against these constants.
		setResult(resultCode);
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "OnCreate");
		// The activity expects to be started through downloadResources; getExtras returns null for
		// an intent with no extras.
		mExtras = getIntent().getExtras();
		setContentView(R.layout.download_resources);
		mLayout = (LinearLayout)findViewById(R.id.download_layout);
		mProgressBar = ((ProgressBar) findViewById(R.id.progressBarDownload));
		mProgressBar.setProgress(0);
		// A placeholder maximum until initProgressBar sets the real length from the first start
		// callback.
		mProgressBar.setMax(Integer.MAX_VALUE);
		mPercentsView = (TextView) findViewById(R.id.textDownloadPercents);
		mStopOnError = mExtras.getBoolean("stopOnError");
		mExitQuery = mExtras.getBoolean("exitQuery");
		mCheckWiFi	= (AskDownload)mExtras.get("checkWiFi");
		
	    // Keeps the display on while this window is shown, so the progress stays visible during a
	    // long download.
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    
		ResourcesManager.sCallback.downloadStarted(this);
	}
	

	@Override
	public void onResume() {
	   super.onResume();
	   Log.d(TAG, "OnResume");
	   // Runs on each resume, including the return from the Wi-Fi or system settings screens, so
	   // the connection check is repeated with the policy as it now stands.
	   tryToStartDownloading(mCheckWiFi);
	   // closeActivity unregisters this observer.
	   NetworkWatcher.registerObserver(mNetworkObserver, this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results from the settings screens are not read here; onResume re-runs the check when
		// this activity comes back.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Check connection and start download
	 * @param checkConnection
	 */
	private void tryToStartDownloading(AskDownload checkConnection) {
		Log.d(TAG, "try to start download, type: " + checkConnection.ordinal() + " and WIFI is:  " + (isWifiOn() ? "ON" : "OFF"));	
		// A negative size takes the error or retry path; any size of zero or more goes on to the
		// connection policy.
		double size = ResourcesManager.getSize();
		Utils.logError(String.valueOf((int) (size / MEGABYTE)));
		
		// Each resume or network event re-enters here, so any dialog from an earlier pass is
		// dismissed first rather than stacked; dismiss failures are ignored.
		if (mAlertDialog != null) {
			try {
				mAlertDialog.dismiss();
			} catch (Exception e) {
			}
			mAlertDialog = null;
		}
		
		// With stopOnError the user decides at once; otherwise at most one background poller waits
		// for the size.
		if (size < 0) {
			if (mStopOnError)
				showRetryDialog();
			else {
				if (!mWiFiTrying.get()) {
					mWiFiTrying.set(true);
					tryToRetryLater();
				}
			}
		}
		// check connection types (wifi, only 3g, always 3g)
		else if (checkConnection == AskDownload.Always || checkConnection == AskDownload.Only3G) {
			// Always asks every time; Only3G asks only when Wi-Fi is off.
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			
			// With Wi-Fi up, Only3G needs no question: the policy becomes Never and the recursive
			// call re-reads the size and goes straight to startDownload.
			if (mCheckWiFi == AskDownload.Only3G && isWifiOn()) {
				mCheckWiFi = AskDownload.Never;
				tryToStartDownloading(mCheckWiFi);
			}
			else {
				// The dialog text gets the size in whole megabytes, e.g. 52428800 bytes gives 50.
				ad.setMessage(String.format(getString(R.string.download_suggestion), (int)(size / MEGABYTE)));
				
				// With Wi-Fi up the only choice besides Exit is Download; without it the user can
				// open Wi-Fi settings or accept mobile data.
				if (isWifiOn()) {
					ad.setPositiveButton(R.string.download, (new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mCheckWiFi = AskDownload.Never;
							tryToStartDownloading(mCheckWiFi);
						}
					}));
				}
				else {
					ad.setPositiveButton(R.string.wifi_button, (new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The settings result is ignored; coming back triggers onResume, which
							// asks again.
							startActivityForResult(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS), CHECK_WIFI_STATUS);
						}
					}));
					
					ad.setNeutralButton(R.string.internet3g_button, (new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Choosing mobile data switches the policy to Never, so the recursion
							// downloads and later resumes do not ask again.
							mCheckWiFi = AskDownload.Never;
							tryToStartDownloading(mCheckWiFi);
						}
					}));
				}
				ad.setNegativeButton(R.string.exit_button, (new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						closeActivity(RESULT_CANCELED);
					}
				}));
	
				// Cancelling the dialog, e.g. with Back, is treated like Exit.
				ad.setCancelable(true);
				ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
		            public void onCancel(DialogInterface dialog) {
		            	closeActivity(RESULT_CANCELED);
		            }
		        });
				
				mAlertDialog = ad.create();
				mAlertDialog.show();
			}
		}
		else {
			// Read only here, just before the download starts.
			mFilesDir = new File(mExtras.getString("filesDir"));
			mDownloadFilesDir = new File(mExtras.getString("downloadFilesDir"));
			mMainActivityClass = (Class<?>) mExtras.get("mainActivityClass");
			startDownload();
		}
	}

	/**
	 * Polls ResourcesManager.getSize once a second on a background thread, up to ten times, about
	 * ten seconds. A positive size hands control back to tryToStartDownloading on the UI thread;
	 * otherwise the retry dialog is shown. Unlike tryToStartDownloading, a size of exactly zero
	 * keeps it waiting. mWiFiTrying is cleared on both exits so a later call can start a new
	 * poller.
	 */
	private void tryToRetryLater() {
		Thread thread = new Thread (new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < 10; i++) {
					double size = ResourcesManager.getSize();
					if (size > 0) {
						mWiFiTrying.set(false);
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								tryToStartDownloading(mCheckWiFi);
							}});
						return;
					}
					
					try {
						// An interrupt only cuts one wait short; the loop carries on.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				}
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						showRetryDialog();
					}});
				mWiFiTrying.set(false);
			}});
		thread.start();
		
	}
	
	/**
	 * Show dialog for error situation
	 */
	private void showRetryDialog() {
		// Offers Retry, which re-runs the check with the current policy, the system settings
		// screen, or Exit; cancelling counts as Exit.
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setMessage(R.string.retry_downloading);
		ad.setCancelable(true);
		
		ad.setPositiveButton(R.string.retry_button, (new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				tryToStartDownloading(mCheckWiFi);
			}
		}));
		
		ad.setNeutralButton(R.string.network_settings, (new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS), CHECK_WIFI_STATUS);
			}
		}));
		

		ad.setNegativeButton(R.string.exit_button, (new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				closeActivity(RESULT_CANCELED);
			}
		}));

		ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            	closeActivity(RESULT_CANCELED);
            }
        });
		
		mAlertDialog = ad.create();
		// Failures from show are swallowed, leaving no dialog on screen.
		try {
			mAlertDialog.show();
		} catch(Exception e) {
		}		
	}

	/**
	 * The running download, or null; null lets startDownload begin a new one, and both
	 * downloadState.onError and cancelDownload reset it.
	 */
	ResourcesDownloader mResourcesDownloader;	

	/**
	 * Stops the shared downloader and drops the reference, so the next startDownload creates a
	 * fresh download.
	 */
	private void cancelDownload() {
		if (mResourcesDownloader != null) {
			mResourcesDownloader.cancel();
			mResourcesDownloader = null;
		}
	}
	
	
	private void startDownload(){
		// A download already running goes on; a resume or a network wake-up starts no second one.
		if (mResourcesDownloader == null)
			mResourcesDownloader = ResourcesDownloader.downloadResources(mDownloadFilesDir, mFilesDir, downloadState);
	}

	
	/**
	 * Reached from checkingComplete, the downloader's last event.
	 */
	private void downloadComplete() {
		closeActivity(RESULT_OK);
	}
	
	
	/**
	 * The dialog currently on screen, if any; every dialog builder here stores into it so
	 * tryToStartDownloading can dismiss whichever is open.
	 */
	private AlertDialog mAlertDialog = null;
		
	/**
	 * Shows an error dialog with no buttons; only cancelling it leads on, closing the activity
	 * with RESULT_CANCELED. The 300 ms sleep runs on whichever thread calls this, which is the UI
	 * thread when reached from downloadState.onError. For a Korean default locale the given
	 * message is replaced by one fixed network error string, whatever the cause.
	 */
	private void onError(final String message) {
		try {
			Thread.sleep(300);
		} catch (InterruptedException e1) {
		}
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(ResourceDownloaderActivity.this);
				String lang = Locale.getDefault().getLanguage();
				String newMessage = message;
				if (lang.equals("ko")) {
					newMessage = getString(R.string.network_connection_error_ko);
				}
				builder.setMessage(newMessage)
				.setTitle(getString(R.string.error_dialog_caption))
				.setCancelable(true)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
			            public void onCancel(DialogInterface dialog) {
			            	closeActivity(RESULT_CANCELED);
			            }
			        });
				mAlertDialog = builder.create();
				mAlertDialog.show();
			}});
	}
	
	/**
	 * Receives ResourcesDownloader's reports and posts each to the UI thread before touching views
	 * or mResourcesDownloader.
	 */
	ResourcesDownloadState downloadState = new ResourcesDownloadState() {

		@Override
		public void startDownload(final long contentLength) {
			runOnUiThread(new Runnable() { 
				@Override
				public void run() {
					// clearProgress is false here: only the maximum changes, and the bar keeps its
					// position until the first progress report.
					initProgressBar(contentLength, false);
				}
			});
			// On the download thread: on low storage it waits there until the download is
			// cancelled, while onError shows the dialog.
			checkMemory(contentLength);
		}

		@Override
		public void downloadProgress(final long downloadedLength, final long contentLength) {
			runOnUiThread(new Runnable() { 
				@Override
				public void run() {
					// Lengths are narrowed to int, so the bar and text assume files under
					// 2147483647 bytes.
					ResourceDownloaderActivity.this.downloadProgress((int) downloadedLength, (int) contentLength);
				}
			});
		}

		// Completion is not taken from this callback; the activity closes on checkingComplete
		// instead.
		@Override
		public void downloadComplete() {
		}

		@Override
		public void startChecking(final long totalSize) {
			runOnUiThread(new Runnable() { 
				@Override
				public void run() {
					// Checking and unpacking restart the bar from zero with the new total.
					initProgressBar(totalSize, true);
				}
			});
		}

		@Override
		public void checkingProgress(final long checkedSize, final long totalSize) {
			runOnUiThread(new Runnable() { 
				@Override
				public void run() {
					ResourceDownloaderActivity.this.checkingProgress((int)checkedSize, (int)totalSize);
				}
			});
		}
		
		@Override
		public void checkingComplete() {
			runOnUiThread(new Runnable() { 
				@Override
				public void run() {
					// The final event: it closes the activity with RESULT_OK.
					ResourceDownloaderActivity.this.downloadComplete();
				}
			});
		}

		@Override
		public void unpackingProgress(final long unpackedSize, final long totalSize) {
			runOnUiThread(new Runnable() { 
				@Override
				public void run() {
					ResourceDownloaderActivity.this.unpackingProgress((int)unpackedSize, (int)totalSize);
				}
			});
		}

		@Override
		public void onError(final String message) {
			runOnUiThread(new Runnable() { 
				@Override
				public void run() {
					// A null message is neither logged nor shown, but the downloader reference is
					// dropped in both cases so the next resume or network wake-up can start a new
					// download.
					if (message != null) {
						Utils.logError(message);
						if (mStopOnError) {
							// Without stopOnError the failure is only logged; the activity waits
							// for a resume or network event to try again.
							ResourceDownloaderActivity.this.onError(message);
						}
					}
					mResourcesDownloader = null;
				}
			});
		}

		@Override
		public void startUnpacking(final long totalSize) {
			runOnUiThread(new Runnable() { 
				@Override
				public void run() {
					initProgressBar(totalSize, true);
				}
			});
		}

		@Override
		public void onError(final int messageId) {
			runOnUiThread(new Runnable() { 
				@Override
				public void run() {
					String errorMessage = getString(messageId);
					// Unqualified onError here resolves to this callback object's onError(String),
					// not the activity's, so the text goes through the same logging, stopOnError
					// check and reset one more UI-thread hop later.
					onError(errorMessage);
				}
			});
		}};

	/**
	 * Downloading progress - update view
	 * @param currentPosition
	 * @param length
	 */
	private void downloadProgress(int currentPosition, int length) {
		// The three progress methods differ only in the label placed before convertProgress's
		// figures.
		String text = getString(R.string.loader_downloading_progress) + " " + convertProgress(currentPosition, length);

		setProgress(text, currentPosition, length);
	}

	/**
	 * Checking process - update view
	 * @param currentPosition
	 * @param length
	 */
	private void checkingProgress(int currentPosition, int length) {
		String text = getString(R.string.loader_checking_progress) + " " + convertProgress(currentPosition, length);

		setProgress(text, currentPosition, length);
	}

	/**
	 * Unpacking state - update view
	 * @param currentPosition
	 * @param length
	 */
	private void unpackingProgress(int currentPosition, int length) {
		String text = getString(R.string.loader_unpacking_progress) + " " + convertProgress(currentPosition, length);

		setProgress(text, currentPosition, length);
	}

	
	/**
	 * Update progress states
	 * @param text
	 * @param currentPosition
	 * @param length
	 */
	private void setProgress(final String text, final int currentPosition, final int length) {
		// runOnUiThread runs the update at once when already on the UI thread; exceptions from the
		// views are logged as a warning and dropped.
		if (mPercentsView != null) {
			runOnUiThread(new Runnable() { 
				@Override
				public void run() {
					try {
						ResourceDownloaderActivity.this.mPercentsView.setText(new SpannableString(text == null ? "" : text));
						ResourceDownloaderActivity.this.mProgressBar.setProgress(currentPosition);
					}
					catch (Exception e) {
						Utils.logWarn("setProgress error");
					}
				}});
		}

		// 100L forces long arithmetic so large positions do not overflow int, e.g. 52428800 of
		// 104857600 gives 50; a zero length throws ArithmeticException here.
		int currentProgressPercents = (int) (currentPosition * 100L / length);

		// The stored percent never goes down within one phase.
		if (currentProgressPercents > mProgressPercents) {
			mProgressPercents = currentProgressPercents;
		}
	}

	/**
	 * Reset progress
	 * @param length
	 * @param clearProgress whether to reset the current progress to zero
	 */
	private void initProgressBar(final long length, final boolean clearProgress) {
		// The percent is reset at once on the calling thread; the bar itself changes on the UI
		// thread, with its maximum narrowed to int.
		mProgressPercents = 0;
		runOnUiThread(new Runnable() { 
			@Override
			public void run() {
				if (clearProgress) {
					ResourceDownloaderActivity.this.mProgressBar.setProgress(0);
				}
				mProgressBar.setMax((int)length);
			}});
	}

	/**
	 * Convert progress values to readable state
	 * @param currentPosition
	 * @param length
	 * @return progress text in megabytes
	 */
	private String convertProgress(int currentPosition, int length) {
		// Float division keeps one decimal, e.g. 5242880 of 104857600 becomes "5.0/100.0 " before
		// the megabytes label; String.format uses the default locale, so the decimal mark may be a
		// comma.
		float mb = MEGABYTE;
		float current = currentPosition / mb;
		float common = length / mb;

		return String.format("%.1f/%.1f ", current, common) + getString(R.string.loader_megabytes);
	}

	/**
	 * Compares the needed bytes with the total and free space of the files directory's file
	 * system. Both messages show whole megabytes plus one, e.g. needing 314572800 bytes with
	 * 209715200 free gives 201 free, 301 needed and 101 short. After reporting, the calling thread
	 * sleeps for Long.MAX_VALUE ms, ending only on an interrupt; with enough space it returns at
	 * once.
	 */
	private void checkMemory(long newFilesSize) {
		StatFs stat = new StatFs(mFilesDir.getAbsolutePath());
		// Casting to long before multiplying keeps block count times block size from overflowing
		// int.
		final long memorySize = ((long)stat.getBlockCount()) * stat.getBlockSize();
		final long freeMemory = ((long)stat.getFreeBlocks()) * stat.getBlockSize();
		// Total capacity is checked first, since freeing space could not help when it is too
		// small.
		if (memorySize < newFilesSize) {
			onError(String.format(getString(R.string.no_memory_message), newFilesSize / MEGABYTE + 1));
		}
		else if (freeMemory < newFilesSize) {
			onError(String.format(getString(R.string.no_free_memory_message), freeMemory / MEGABYTE + 1, newFilesSize / MEGABYTE + 1, (newFilesSize - freeMemory) / MEGABYTE + 1));
		}
		else
			return;
		
		try {
			Thread.sleep(Long.MAX_VALUE);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Check WiFi state
	 * @return true if WiFi is connected or connecting
	 */
	private boolean isWifiOn() {
		// Connecting counts as on, so Download is offered while the Wi-Fi link is still being set
		// up.
		ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return netInfo.isConnectedOrConnecting();
	}

	/**
	 * Network events re-enter with the Never policy, so they never show the connection question;
	 * mCheckWiFi itself is left unchanged.
	 */
	private NetworkStateObserver mNetworkObserver = new NetworkStateObserver() {
		@Override
		public void onNetworkWakeup(){
			runOnUiThread(new Runnable() { 
				@Override
				public void run() {
					// A wake-up re-reads the size and dismisses any open dialog before deciding
					// what to do.
					tryToStartDownloading(AskDownload.Never);
				}
			});
		}
		
		@Override
		public void onNetworkShutdown(){			   
			runOnUiThread(new Runnable() { 
				@Override
				public void run() {
					// Shutdown drops the current download first, so the following call starts a
					// fresh one or, with a negative size, takes the retry path.
					ResourceDownloaderActivity.this.cancelDownload();
					tryToStartDownloading(AskDownload.Never);
				}
			});
		}
	};
}
