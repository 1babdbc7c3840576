// Stand-in for the Dropbox client's error for a session with no access token pair (not the real SDK).
package com.dropbox.client2.exception;

public class DropboxUnlinkedException extends DropboxException {
	private static final long serialVersionUID = 1L;

	public DropboxUnlinkedException() {
		super("Session is not linked");
	}
}
