/* Stand-in for the AdMob SDK's AdRequest: an empty ad request. */
package com.google.ads;

public class AdRequest {
}
