package color.cam16;

/**
 * The sRGB transfer function and the matrices between linear sRGB, XYZ and the CAM16 cone space.
 */
public final class ColorMatrices {
    /**
     * Linear sRGB (0-100) to XYZ (D65 white 95.047, 100, 108.883): the Y row is the sRGB
     * luminance, the X and Z rows come from the primaries and sum to the white point.
     */
    public static final float[][] SRGB_TO_XYZ = {
            {0.41233895f, 0.35762064f, 0.18051042f},
            {0.2126f, 0.7152f, 0.0722f},
            {0.01932141f, 0.11916382f, 0.95034478f},
    };

    /** XYZ to CAM16's cone responses (the M16 matrix). */
    public static final float[][] XYZ_TO_CAM16RGB = {
            {0.401288f, 0.650173f, -0.051461f},
            {-0.250268f, 1.204414f, 0.045854f},
            {-0.002079f, 0.048952f, 0.953127f},
    };

    /** The inverse of XYZ_TO_CAM16RGB. */
    public static final float[][] CAM16RGB_TO_XYZ = {
            {1.86206786f, -1.01125463f, 0.14918678f},
            {0.38752654f, 0.62144744f, -0.00897399f},
            {-0.01584150f, -0.03412294f, 1.04996444f},
    };

    private ColorMatrices() {
    }

    /**
     * Undoes the sRGB gamma of an 8-bit channel (0-255), giving linear light on a 0-100 scale.
     */
    public static float linearized(int channel) {
        final double v = channel / 255.0;
        final double linear = v <= 0.04045 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
        return (float) (linear * 100.0);
    }
}
