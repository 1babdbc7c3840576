// Stand-in for the Dropbox client's error (not the real SDK): see DropboxAPI.
package com.dropbox.client2.exception;

public class DropboxException extends Exception {
	private static final long serialVersionUID = 1L;

	public DropboxException(String message) {
		super(message);
	}
}
