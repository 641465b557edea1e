/*
 * Shared base for the dashboard screens. On creation it either hides the action bar or finds this
 * screen's position in the app's list of activity class names. It then sets up the ad banner when
 * the subclass asks for one and reports the creation to AdManager. The options menu adds a share
 * action that is always visible, and a selected item goes first to share, then to
 * NavigationHelper, then to the default handling.
 */
package com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class DashboardActivity extends AndromoRecyclerActivity {
    /**
     * Position of this class in getActivityClassNames(), or -1 while it has not been looked up or
     * was not found; the lookup runs only when the action bar is shown.
     */
    int activityIndex = -1;
    private ImageView backgroundImage;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (shouldHideActionBar()) {
            final ActionBar actionBar  = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
        else {
            if (activityIndex == -1) {
                // Determine index of the activity in the list of activities
                final String[] activityClasses = getActivityClassNames();
                final String thisClass = getClass().getName();
                final String base = getPackageName() + ".";
                int index = -1;
                for (int i = 0, len = activityClasses.length; i < len; ++i) {
                    // The list holds names relative to the package, so each entry gets the package
                    // as a prefix: package a.b and entry Foo give a.b.Foo, which must equal the
                    // runtime class name exactly.
                    if (thisClass.equals(base + activityClasses[i])) {
                        index = i;
                        break;
                    }
                }
                activityIndex = index;
            }
        }

        // When showsAdBanner returns true, the layout must contain a LinearLayout with the id
        // contentAdLayout, because the found view is cast and handed straight to AdManager.
        if (showsAdBanner())
            AdManager.setupAdLayout(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        AdManager.notifyActivityCreated();
    }
    
    protected abstract boolean shouldHideActionBar();
    protected abstract boolean showsAdBanner();
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        if (inflater != null) {
            inflater.inflate(R.menu.dashboard_options_menu, menu);
        }
    
        MenuItem share = menu.add(Menu.NONE, R.id.share, Menu.NONE,
                R.string.options_menu_share);
        if (share != null) {
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            share.setIcon(R.drawable.ic_share_black_24dp);
        }

        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.share) {
            startActivity(ShareHelper.createShareIntent(this));
            return true;
        }
        
        // The first handler that returns true ends the chain, so super only sees items that
        // NavigationHelper does not consume.
        return NavigationHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
