/* Stand-in for the Mobile Ads SDK's AdError, which no registry here serves; AdSession reads nothing from it. */
package com.google.android.gms.ads;

public class AdError {}
