// Stand-in for the ad service's Ad type (not the real SDK): no ad network is reached from here.
package com.google.ads;

public interface Ad {
}
