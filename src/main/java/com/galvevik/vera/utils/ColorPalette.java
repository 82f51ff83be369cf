package com.galvevik.vera.utils;

/**
 * A fixed set of distinct colours; getColor gives each key (a name, an id) always the same one.
 */
public enum ColorPalette {
    COLORS(new int[]{
            0xFF1565C0, 0xFF2E7D32, 0xFFC62828, 0xFF6A1B9A, 0xFFEF6C00,
            0xFF00838F, 0xFF4E342E, 0xFFAD1457, 0xFF283593, 0xFF558B2F
    });

    private final int[] colors;

    ColorPalette(int[] colors) {
        this.colors = colors;
    }

    public int getColor(String key) {
        int hash = key == null ? 0 : key.hashCode();
        return colors[Math.floorMod(hash, colors.length)];
    }
}
