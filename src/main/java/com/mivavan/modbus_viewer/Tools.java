/*
 * Provides display size helpers and a routine that dims the screen behind a shown PopupWindow by
 * changing the layout parameters of the popup's top-level window view. popupGrayBackground must
 * run after the popup is shown, because only then does that view carry WindowManager.LayoutParams.
 */
package com.mivavan.modbus_viewer;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class Tools {
    public static int displayWidth(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
    }

    public static int displayHeight(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
    }

    public static void popupGrayBackground(PopupWindow popupWindow) {
        View container;
        // The number of getParent steps needed to reach the window view depends on the popup's
        // setup. A popup background adds one level of wrapping, and API 23 and later add one more.
        if (popupWindow.getBackground() == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                container = (View) popupWindow.getContentView().getParent();
            } else {
                container = popupWindow.getContentView();
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                container = (View) popupWindow.getContentView().getParent().getParent();
            } else {
                container = (View) popupWindow.getContentView().getParent();
            }
        }
        Context context = popupWindow.getContentView().getContext();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
        // FLAG_DIM_BEHIND is added to the flags already on the window; 0.5 dims by half.
        p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        p.dimAmount = 0.5f;
        if (wm != null) {
            wm.updateViewLayout(container, p);
        }
    }

}
