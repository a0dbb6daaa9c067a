// Stand-in for the ad network's mediation adapter: only its class names the extras it is given.
package com.google.ads.mediation.admob;

/**
 * Empty, unlike the real adapter.
 */
public class AdMobAdapter {
}
