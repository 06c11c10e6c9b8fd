/*
 * Turns off the shifting animation on every item of a bottom navigation bar and makes all item
 * labels always visible.
 */
package com.mivavan.modbus_viewer;

import android.annotation.SuppressLint;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import static com.google.android.material.bottomnavigation.LabelVisibilityMode.LABEL_VISIBILITY_LABELED;

public class BottomNavigationViewHelper
{
    @SuppressLint("RestrictedApi")
    public static void disableShiftMode(BottomNavigationView view) {
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) view.getChildAt(0);
        for (int i = 0; i < menuView.getChildCount(); i++) {
            BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt(i);
            item.setShifting(false);
            item.setLabelVisibilityMode(LABEL_VISIBILITY_LABELED);
            // Re-applies each item's checked state from its menu data so the changed mode is
            // redrawn for the selected item.
            item.setChecked(item.getItemData().isChecked());
        }
    }
}
