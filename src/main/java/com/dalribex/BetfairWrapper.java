/*
 * Installs a logging tree before the base application starts, so log calls go to Android logcat
 * and any attached throwable is recorded in Firebase Crashlytics, while verbose and debug entries
 * are dropped.
 */
package com.dalribex;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import pc.BaseApplication;

import mg.ErrorLogger;

public final class BetfairWrapper extends BaseApplication {

	@Override
	public void onCreate() {
		// Planted before super.onCreate() so that logging during base initialisation already
		// reaches this tree.
		ErrorLogger.plant(new CrashlyticsLogTree());
		super.onCreate();
	}

	private class CrashlyticsLogTree extends ErrorLogger.Tree {

		@Override protected void log(int priority, String tag, String message, Throwable throwable) {
			Log.println(priority, tag == null ? "?" : tag, message);
			if (throwable != null) {
				FirebaseCrashlytics.getInstance().recordException(throwable);
			}
		}

		@Override protected boolean isLoggable(String tag, int priority) {
			return priority != Log.VERBOSE && priority != Log.DEBUG;
		}
	}
}
