/* Stand-in for HoloEverywhere's TextViewHolo: a plain TextView. */
package com.WazaBe.HoloEverywhere;

import android.content.Context;
import android.widget.TextView;

public class TextViewHolo extends TextView {
    public TextViewHolo(Context context) {
        super(context);
    }
}
