// Stand-in for the ad SDK's Ad (com.facebook.android:audience-network-sdk), which no registry here
// serves.
package com.facebook.ads;

public interface Ad {
}
