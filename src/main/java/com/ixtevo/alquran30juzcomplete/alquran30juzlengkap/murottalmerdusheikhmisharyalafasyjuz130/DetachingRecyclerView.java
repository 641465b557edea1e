package com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Recycler view subclass that detaches the adapter from the view on detachment from the window. 
 */
public class DetachingRecyclerView extends RecyclerView {
    
    /**
     * @see android.support.v7.widget.RecyclerView#RecyclerView(Context)
     */
    public DetachingRecyclerView(final Context context) {
        super(context);
    }
    
    /**
     * @see android.support.v7.widget.RecyclerView#RecyclerView(Context, AttributeSet)
     */
    public DetachingRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * @see android.support.v7.widget.RecyclerView#RecyclerView(Context, AttributeSet, int)
     */
    public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * Dropping the adapter here lets it and its views be released when the view leaves the window.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        
        // Drop the adapter so this view no longer holds on to it
        swapAdapter(null, true);
    }
}
