// Stand-in for the ad SDK's AdError (com.facebook.android:audience-network-sdk), which no registry
// here serves.
package com.facebook.ads;

public class AdError {
}
