// Stand-in for the Dropbox client's app key pair (not the real SDK): the local stand-in server
// checks no app key.
package com.dropbox.client2.session;

public class AppKeyPair {
	public AppKeyPair(String key, String secret) {
	}
}
