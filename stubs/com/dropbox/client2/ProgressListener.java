// Stand-in for the Dropbox client's download progress callback (not the real SDK).
package com.dropbox.client2;

public interface ProgressListener {
	void onProgress(long bytes, long total);
}
