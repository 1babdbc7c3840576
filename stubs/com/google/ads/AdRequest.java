// Stand-in for the ad service's request (not the real SDK): no ad is ever served here, so a test
// device id changes nothing.
package com.google.ads;

public class AdRequest {
	public enum ErrorCode {
		NO_FILL
	}

	public AdRequest addTestDevice(String device) {
		return this;
	}
}
