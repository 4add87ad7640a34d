/* Stand-in for HoloEverywhere's HoloToast: makeText_2 makes a plain Android toast. */
package com.WazaBe.HoloEverywhere;

import android.content.Context;
import android.widget.Toast;

public class HoloToast {
    public static Toast makeText_2(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }
}
