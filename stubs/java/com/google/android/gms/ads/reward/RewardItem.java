/*
 * Stand-in for the Google Mobile Ads SDK, which can't be had here: what a watched video grants.
 */
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
