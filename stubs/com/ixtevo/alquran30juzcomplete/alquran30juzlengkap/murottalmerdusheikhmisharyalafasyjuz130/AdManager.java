/*
 * Stand-in for the ad service, which this project does not rebuild: it shows no ad. The banner
 * layout is hidden so the dashboard keeps its full height.
 */
package com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdManager {
    private AdManager() {
    }

    static void setupAdLayout(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    static void notifyActivityCreated() {
    }
}
