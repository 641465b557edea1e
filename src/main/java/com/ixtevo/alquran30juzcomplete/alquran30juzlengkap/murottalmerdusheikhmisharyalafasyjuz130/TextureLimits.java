package com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130;

/**
 * The largest bitmap a hardware canvas can draw, recorded by MaxTextureSizeLinearLayout; 0 until
 * known.
 */
final class TextureLimits {
    /**
     * Static, so a limit recorded once is seen by every later reader.
     */
    static int maximumWidth;
    static int maximumHeight;

    private TextureLimits() {
    }
}
