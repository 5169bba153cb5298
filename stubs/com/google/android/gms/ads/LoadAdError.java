/* Stand-in for the Mobile Ads SDK's LoadAdError. */
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {}
