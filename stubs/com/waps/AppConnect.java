/*
 * Stand-in for the WAPS ad SDK (offer wall, push ads, points), which no registry serves: only the
 * members MainActivity calls. It shows no ads; the balance starts at 0 and nothing here adds to it.
 * It answers later on the main thread, not inside the call, as MainActivity's buy check expects.
 */
package com.waps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AppConnect {

	private static final String TAG = "AppConnect";
	private static AppConnect instance;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private int points = 0;

	public static AppConnect getInstance(Context context) {
		if (instance == null)
			instance = new AppConnect();
		return instance;
	}

	public void getPoints(final UpdatePointsNotifier notifier) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				notifier.getUpdatePoints("积分", points);
			}
		});
	}

	public void spendPoints(int amount, final UpdatePointsNotifier notifier) {
		if (points < amount) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					notifier.getUpdatePointsFailed("积分不足");
				}
			});
			return;
		}
		points -= amount;
		getPoints(notifier);
	}

	public void getPushAd() {
		Log.i(TAG, "getPushAd");
	}

	public void showOffers(Context context) {
		Log.i(TAG, "showOffers");
	}

	/** Releases the instance; a stale one, finalized by the collector, leaves the live one alone. */
	@Override
	public void finalize() {
		if (instance == this)
			instance = null;
	}
}
