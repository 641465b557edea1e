/*
 * Builds a plain-text ACTION_SEND intent whose body is the app's name, wrapped in a system chooser
 * titled with the share menu label.
 */
package com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130;

import android.content.Context;
import android.content.Intent;

final class ShareHelper {
    private ShareHelper() {
    }

    /**
     * A chooser for sending a text that names the app.
     */
    static Intent createShareIntent(Context context) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.app_name));
        return Intent.createChooser(send, context.getString(R.string.options_menu_share));
    }
}
