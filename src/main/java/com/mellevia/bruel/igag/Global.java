/*
 * Static slots shared across the app. GagLoader uses activity to open the login screen.
 */
package com.mellevia.bruel.igag;

import android.content.Intent;

import com.mellevia.bruel.igag.caching.ImageLoader;

public class Global {
	public static ImageLoader imageLoader;
	public static GagActivity activity;
	public static Intent loadService;
	public static boolean isHD;
	
}
