package com.telbevio.sdk;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * STAND-IN for the game portal's sign-in service (not rebuilt here). It keeps one user, signed in
 * by signIn(), and answers loads later on the main thread, never inside the call.
 */
public final class AccountManager {
	public interface AccountCallback {
		void onAccountLoaded(boolean loggedIn);
	}

	public interface ImageCallback {
		void onImageLoaded(Bitmap image);
	}

	private static final AccountManager sInstance = new AccountManager();

	private Bitmap mPersonalImage;

	public static AccountManager getInstance() {
		return sInstance;
	}

	/** Signs a user in; for the example and the tests. */
	public void signIn(Bitmap personalImage) {
		mPersonalImage = personalImage;
	}

	public void signOut() {
		mPersonalImage = null;
	}

	public boolean isLoggedIn() {
		return mPersonalImage != null;
	}

	public Future<?> loadAccount(final AccountCallback callback) {
		return answerLater(new Runnable() {
			@Override
			public void run() {
				callback.onAccountLoaded(isLoggedIn());
			}
		});
	}

	public Future<?> loadPersonalImage(final ImageCallback callback) {
		return answerLater(new Runnable() {
			@Override
			public void run() {
				callback.onImageLoaded(mPersonalImage);
			}
		});
	}

	private static Future<?> answerLater(Runnable answer) {
		FutureTask<Void> request = new FutureTask<Void>(answer, null);
		new Handler(Looper.getMainLooper()).post(request);
		return request;
	}
}
