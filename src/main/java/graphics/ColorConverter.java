package graphics;

/**
 * Conversions from CIE XYZ to sRGB colors.
 */
public final class ColorConverter {
    /** XYZ (D65 white 95.047, 100, 108.883) to linear sRGB. */
    private static final double[][] XYZ_TO_SRGB = {
            {3.2413775, -1.53766524, -0.49885366},
            {-0.96914526, 1.87588535, 0.04156585},
            {0.05562095, -0.20395525, 1.05717991},
    };

    private ColorConverter() {
    }

    /**
     * Converts XYZ on a 0-100 scale to an opaque ARGB int, applying the sRGB gamma and clamping
     * each channel to 0-255.
     */
    public static int xyzToColor(float x, float y, float z) {
        int argb = 0xFF000000;
        for (int i = 0; i < 3; i++) {
            final double linear = (XYZ_TO_SRGB[i][0] * x + XYZ_TO_SRGB[i][1] * y + XYZ_TO_SRGB[i][2] * z) / 100.0;
            final double v = linear <= 0.0031308 ? linear * 12.92 : 1.055 * Math.pow(linear, 1.0 / 2.4) - 0.055;
            final int channel = (int) Math.round(Math.max(0.0, Math.min(1.0, v)) * 255.0);
            argb |= channel << (16 - 8 * i);
        }
        return argb;
    }
}
