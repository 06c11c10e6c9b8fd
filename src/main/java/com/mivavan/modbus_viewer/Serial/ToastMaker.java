/*
 * Shows a short toast with the given text, centred on the screen.
 */
package com.mivavan.modbus_viewer.Serial;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastMaker {
    public static void showToast(Context context, String s) {
        Toast toast = Toast.makeText(context, s, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
