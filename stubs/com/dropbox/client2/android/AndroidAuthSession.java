// Stand-in for the Dropbox client's Android session (not the real SDK). The Dropbox sign-in can't be
// had here, so it is a plain stand-in: startAuthentication marks it done, and finishAuthentication
// then puts a new access token pair on the session.
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.util.UUID;

public class AndroidAuthSession extends Session {
	private boolean authenticated = false;

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type) {
	}

	public void startAuthentication(Context context) {
		authenticated = true;
	}

	public boolean authenticationSuccessful() {
		return authenticated;
	}

	public void finishAuthentication() {
		if (!authenticated)
			throw new IllegalStateException("Authentication was not started");
		authenticated = false;
		setAccessTokenPair(new AccessTokenPair(UUID.randomUUID().toString(), UUID.randomUUID().toString()));
	}
}
