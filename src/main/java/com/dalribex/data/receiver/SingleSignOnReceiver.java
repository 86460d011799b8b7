/*
 * Handles the token-changed broadcast. It stores the new single sign-on token in the application's
 * login session and refreshes the ssoid cookie for the launch URL when a previous token existed.
 * It then sends a local logout broadcast when the intent reports the user is not logged in.
 */
package com.dalribex.data.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import util.CookieUtils;

import pc.BaseApplication;

import core.LoginSessionHelper;

public final class SingleSignOnReceiver extends BroadcastReceiver {
	private LoginSessionHelper getSession(Context context) {
		return ((BaseApplication) context.getApplicationContext()).getComponent().getLoginSessionHelper();
	}

	private void broadcastLogout(Context context) {
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_EVDEDEX_LOGOUT_BROADCAST"));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction() != null && intent.getAction().equals("com.dalribex.release.action.TOKEN_CHANGED")) {
			String ssoToken = intent.getStringExtra("EXTRA_SESSION_TOKEN");

			// The old token is read before setToken so that the cookie is rewritten only when the
			// session already held a token.
			String old = getSession(context).getToken();
			getSession(context).setToken(ssoToken);

			String url = getSession(context).getLaunchUrl();
			if (old != null && url != null) {
				CookieUtils.setCookie(url, CookieUtils.createCookie(url, "ssoid", ssoToken));
			}

			if (intent.getExtras() != null) {
				// Bundle.getBoolean returns false for a missing key, so an extras bundle without
				// USER_LOGIN_STATE also triggers the logout broadcast.
				if (!intent.getExtras().getBoolean("USER_LOGIN_STATE")) {
					broadcastLogout(context);
				}
			}
		}
	}
}
