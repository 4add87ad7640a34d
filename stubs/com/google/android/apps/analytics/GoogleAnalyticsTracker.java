/* Stand-in for Google Analytics' GoogleAnalyticsTracker: keeps the page views of the session in memory; nothing is sent. */
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleAnalyticsTracker {
    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();
    public final List<String> pageViews = Collections.synchronizedList(new ArrayList<String>());

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    /**
     * Ignores the account id and the context.
     */
    public void startNewSession(String accountId, Context context) {
        pageViews.clear();
    }

    public void trackPageView(String page) {
        pageViews.add(page);
    }

    public void dispatch() {
    }
}
