/*
 * Downloads one image over HTTP and decodes it subsampled so its width nears the target and its
 * height aims to stay at or below 2048 px. Any exception closes the client and returns null.
 */
package com.mellevia.bruel.igag.caching;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import com.mellevia.bruel.igag.model.Gag;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class ImageLoaderBackground {

    public static Bitmap getBitmap(String url, Gag thisGag, int width) {
        AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
        try {
            HttpGet httpRequest = new HttpGet(url);
            System.out.println(url);
            HttpResponse response = client.execute(httpRequest);

            // The whole body is read into memory first because the bytes are decoded twice: once
            // for bounds only, then for pixels.
            byte[] bytes = EntityUtils.toByteArray(response.getEntity());
            client.close();
            response.getEntity().consumeContent();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

            // Calculate inSampleSize
            int heightRatio = (int) Math.ceil(options.outHeight / (float) 2048);
            int widthRatio = (int) Math.floor(options.outWidth / (float) width);
            int outHeight = options.outHeight;
            options.inSampleSize = 1;
            if (heightRatio > 1 || widthRatio > 1) {
                // Rounds heightRatio up to a power of two, since 32 minus the leading zeros of
                // heightRatio-1 is ceil(log2(heightRatio)), then takes the larger of that and
                // widthRatio. For an 800x5000 image and width 720, heightRatio is 3 and widthRatio
                // is 1, so inSampleSize is max(1, 4) = 4.
                options.inSampleSize = Math.max(widthRatio, (int) Math.round(Math.pow(2, (heightRatio == 0 ? 0 : (32 - Integer.numberOfLeadingZeros(heightRatio - 1))))));
            }
            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inPurgeable = true;
            options.inInputShareable = true;
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

            // Logged when subsampling still leaves the height above 2048.
            if (bitmap.getHeight() > 2048) {
                Log.d("RESOLUTION", "result = " + bitmap.getHeight() + " insamplesize = " + options.inSampleSize + " heightratio = " + heightRatio + " widthration = " + widthRatio + " options.outHeight = " + outHeight);
            }
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            client.close();
            return null;
        }
    }
}
