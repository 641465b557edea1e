package com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130;

import android.app.Activity;
import android.view.MenuItem;

final class NavigationHelper {
    private NavigationHelper() {
    }

    /**
     * The action bar's home/up item leaves the screen; returns whether the item was handled.
     */
    static boolean handleOptionsItem(Activity activity, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishing returns to whatever started this activity.
            activity.finish();
            return true;
        }
        // Other items are left to the caller.
        return false;
    }
}
