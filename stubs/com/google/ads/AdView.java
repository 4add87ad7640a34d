/* Stand-in for the AdMob SDK's AdView: a plain, empty banner view, filled with one colour so that it shows, that keeps the last ad request it was given; it fetches nothing. */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdRequest lastRequest;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFF546E7A);
    }

    public void loadAd(AdRequest request) {
        lastRequest = request;
    }
}
