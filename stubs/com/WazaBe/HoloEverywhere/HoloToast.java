/* Stand-in for HoloEverywhere's HoloToast: makeText makes a plain Android toast. */
package com.WazaBe.HoloEverywhere;

import android.content.Context;
import android.widget.Toast;

public class HoloToast {
    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }
}
