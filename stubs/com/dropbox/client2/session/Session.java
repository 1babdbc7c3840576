// Stand-in for the Dropbox client's session (not the real SDK): it is linked while it holds an
// access token pair.
package com.dropbox.client2.session;

public abstract class Session {
	public enum AccessType {
		DROPBOX
	}

	private AccessTokenPair accessTokenPair;

	public AccessTokenPair getAccessTokenPair() {
		return accessTokenPair;
	}

	public void setAccessTokenPair(AccessTokenPair pair) {
		accessTokenPair = pair;
	}

	public boolean isLinked() {
		return accessTokenPair != null;
	}
}
