/* Stand-in for HoloEverywhere's DialogHolo: a plain AlertDialog whose body is the view given to setCustom. */
package com.WazaBe.HoloEverywhere;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

public class DialogHolo extends AlertDialog {
    public DialogHolo(Context context) {
        super(context);
    }

    public void setCustom(View view) {
        setView(view);
    }
}
