/*
 * Records in the shared TextureLimits fields the largest bitmap size that the hardware-accelerated
 * canvas can draw, taken during this layout's first draw. Drawing is enabled in the constructors
 * so that onDraw runs, and disabled again after that first pass.
 */
package com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
    
    public MaxTextureSizeLinearLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        
        setWillNotDraw(false);
    }
    
    public MaxTextureSizeLinearLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        
        setWillNotDraw(false);
    }
    
    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // The size getters exist from API 14, and only a hardware canvas reports the GPU limit;
        // otherwise the fields keep their earlier values.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (canvas.isHardwareAccelerated()) {
                TextureLimits.maximumWidth = canvas.getMaximumBitmapWidth();
                TextureLimits.maximumHeight = canvas.getMaximumBitmapHeight();
            }
        }
        
        setWillNotDraw(true);
    }
}
