package com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;

/**
 * Lays out the dashboard: its grid is a DetachingRecyclerView laid out by a
 * ColumnGridLayoutManager, with the ad banner layout below it.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity {
    /** Columns of the grid on a normal screen; large screens adjust it to the grid's width. */
    private static final int COLUMNS = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout has to be set first: before it, findViewById finds no recycler_view and
        // returns null.
        setContentView(R.layout.dashboard);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        // Installed in onCreate, so the grid is laid out in COLUMNS columns from its first pass.
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, COLUMNS));
    }

    /**
     * The app's activity class names, relative to the package.
     */
    protected String[] getActivityClassNames() {
        return getResources().getStringArray(R.array.activity_class_names);
    }
}
