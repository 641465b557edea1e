package com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * Records the local broadcasts of the given actions, in order; while waiting for them it starts
 * the services that the app asked to start.
 */
final class Broadcasts extends BroadcastReceiver {
    static final String PACKAGE = "com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130";

    final List<Intent> received = new ArrayList<>();

    /**
     * Registers at once, so broadcasts sent before await is called are still recorded.
     */
    Broadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // Intents that carry the default category still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** Runs the main looper until a broadcast of the action arrives, and returns the latest such. */
    Intent await(String action) {
        return await(action, 1);
    }

    /** Runs the main looper until count broadcasts of the action have arrived; returns the latest. */
    Intent await(String action, int count) {
        // Gives up after 20 seconds of wall time. Each round sleeps 5 ms.
        long end = System.currentTimeMillis() + 20000;
        do {
            // Services start before the looper idles, since their commands may post the broadcast
            // being awaited.
            startRequestedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (count(action) >= count)
                return last(action);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps polling until the deadline.
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        // Lists every recorded action to show what arrived instead.
        fail("no " + count + " broadcasts " + action + " in " + actions());
        // Not reached, since fail throws.
        return null;
    }

    /** Creates and starts each service that the app asked to start, as Android would. */
    private static void startRequestedServices() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // Drains the queue. A service started by another's command during this loop is picked up
        // in the same pass.
        for (Intent intent; (intent = application.getNextStartedService()) != null; ) {
            try {
                Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // Each request builds a new service instance with start id 1.
                Robolectric.buildService(service, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Returns the earliest matching broadcast, or null if none arrived.
     */
    Intent find(String action) {
        for (Intent intent : received)
            if (action.equals(intent.getAction()))
                return intent;
        return null;
    }

    /**
     * Returns the latest matching broadcast, or null if none arrived.
     */
    private Intent last(String action) {
        Intent last = null;
        for (Intent intent : received)
            if (action.equals(intent.getAction()))
                last = intent;
        return last;
    }

    int count(String action) {
        int count = 0;
        for (Intent intent : received)
            if (action.equals(intent.getAction()))
                count++;
        return count;
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received)
            actions.add(intent.getAction());
        return actions;
    }
}
