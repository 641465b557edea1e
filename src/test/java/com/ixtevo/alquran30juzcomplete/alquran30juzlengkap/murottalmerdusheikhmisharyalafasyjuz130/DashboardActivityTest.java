/*
 * Checks the dashboard screen under Robolectric. It covers the launcher intent opening a
 * DashboardActivity with the expected grid, layout manager and action bar, a subclass hiding the
 * bar, and the options menu. It also covers how ColumnGridLayoutManager picks its column count on
 * large and normal screens, and a detached DetachingRecyclerView dropping its adapter. The last
 * two tests cover the decode format the Glide module sets and MaxTextureSizeLinearLayout recording
 * a hardware canvas's bitmap limits in TextureLimits. Most tests build the activity from the
 * launcher intent, so the manifest entry point is what gets tested.
 */
package com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.RenderNode;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {
    /**
     * Overrides two hooks to hide the action bar and turn off the ad banner. With the bar hidden,
     * activityIndex is expected to stay at -1 instead of 0.
     */
    public static class HiddenBarActivity extends DashboardActivity {
        @Override
        protected boolean shouldHideActionBar() {
            return true;
        }

        @Override
        protected boolean showsAdBanner() {
            return false;
        }
    }

    /**
     * Resolves the launcher activity through the package manager and runs it through setup. The
     * cast throws if the manifest's launcher is not a DashboardActivity.
     */
    private static DashboardActivity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<?> activityClass = Class.forName(launcher.getComponent().getClassName());
        return (DashboardActivity) Robolectric.buildActivity(activityClass.asSubclass(Activity.class), launcher)
                .setup().get();
    }

    @Test
    public void launcherShowsTheDashboard() throws Exception {
        DashboardActivity activity = launch();

        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        assertTrue(grid instanceof DetachingRecyclerView);
        assertTrue(grid.getLayoutManager() instanceof ColumnGridLayoutManager);
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(0, activity.activityIndex);
    }

    @Test
    public void subclassCanHideTheActionBar() {
        DashboardActivity activity = Robolectric.buildActivity(HiddenBarActivity.class).setup().get();

        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(-1, activity.activityIndex);
    }

    @Test
    public void optionsMenuSharesAndNavigates() throws Exception {
        DashboardActivity activity = launch();
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);

        // Share is expected to return true and start a chooser wrapping an ACTION_SEND whose text
        // is the app name.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.share)));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(activity.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_TEXT));

        // An unknown item id returns false and leaves the activity running, while
        // android.R.id.home returns true and finishes it.
        assertFalse(activity.onOptionsItemSelected(menu.add(0, View.generateViewId(), 0, "other")));
        assertFalse(activity.isFinishing());
        assertTrue(activity.onOptionsItemSelected(menu.add(0, android.R.id.home, 0, "home")));
        assertTrue(activity.isFinishing());
    }

    /** Lays out a grid of two columns twice as wide as the screen and returns its column count. */
    private static int columnsOfDoubleWidthGrid() {
        // A plain Activity hosts the grid, so no dashboard layout takes part in the measurement.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int screenWidth = DisplayHelper.getScreenWidth(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        RecyclerView grid = new DetachingRecyclerView(activity);
        grid.setLayoutManager(layoutManager);
        FrameLayout root = new FrameLayout(activity);
        // The grid is forced to twice the screen width and 100 pixels high. Idling the main looper
        // runs the layout pass in which the manager may recompute its spans.
        root.addView(grid, new FrameLayout.LayoutParams(2 * screenWidth, 100));
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2 * screenWidth, grid.getWidth());
        return layoutManager.getSpanCount();
    }

    /**
     * The "large" qualifier puts Robolectric into a large-screen configuration.
     */
    @Test
    @Config(qualifiers = "large")
    public void largeScreenKeepsTheColumnWidth() {
        // target width: screen / 2; a grid of twice that width fits it best with 4 columns
        assertEquals(4, columnsOfDoubleWidthGrid());
    }

    @Test
    public void normalScreenKeepsTheColumnCount() {
        // On a normal screen, the count of two given to the constructor is expected to stand even
        // though the grid is twice as wide.
        assertEquals(2, columnsOfDoubleWidthGrid());
    }

    @Test
    public void detachedRecyclerDropsItsAdapter() throws Exception {
        DashboardActivity activity = launch();
        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        // An empty adapter is enough, since only whether the grid clears it after leaving the
        // window is checked.
        grid.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 0;
            }
        });

        ((ViewGroup) grid.getParent()).removeView(grid);

        // Removing the grid from its parent detaches it, and a DetachingRecyclerView is expected
        // to set its adapter to null at that point.
        assertNull(grid.getAdapter());
    }

    @Test
    public void glideModuleFromTheManifestPrefersArgb8888() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDecodeFormat is not public, so it is read by reflection. The Glide instance it is
        // read from is built with the module declared in the manifest.
        Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        getDecodeFormat.setAccessible(true);

        assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(glide));
    }

    @Test
    public void hardwareCanvasLimitsAreRecorded() throws Exception {
        DashboardActivity activity = launch();
        MaxTextureSizeLinearLayout layout = (MaxTextureSizeLinearLayout) activity.findViewById(R.id.recycler_view).getParent();
        // Both limits are set to -1 first, so the asserts prove that draw wrote them rather than
        // an earlier test leaving the same values.
        TextureLimits.maximumWidth = -1;
        TextureLimits.maximumHeight = -1;
        // A RenderNode's recording canvas reports isHardwareAccelerated, which is the kind of
        // canvas the layout records limits from.
        RenderNode node = new RenderNode("dashboard");
        node.setPosition(0, 0, 100, 100);
        Canvas hardwareCanvas = node.beginRecording();
        assertTrue(hardwareCanvas.isHardwareAccelerated());

        layout.draw(hardwareCanvas);
        node.endRecording();

        assertEquals(hardwareCanvas.getMaximumBitmapWidth(), TextureLimits.maximumWidth);
        assertEquals(hardwareCanvas.getMaximumBitmapHeight(), TextureLimits.maximumHeight);
        // After drawing on a hardware canvas, the layout is expected to have turned willNotDraw
        // on.
        assertTrue(layout.willNotDraw());
    }
}
