package color.cam16;

/**
 * The viewing conditions of the CAM16 model, with the values derived from them that the model's
 * equations read.
 */
public final class ViewingConditions {
    /**
     * D65 white, an adapting luminance of (200 / pi) times the luminance of L* 50 over 100, a
     * background of L* 50 and an average surround (F = 1, c = 0.69, Nc = 1).
     */
    public static final ViewingConditions DEFAULT = new ViewingConditions(
            new float[]{95.047f, 100.0f, 108.883f},
            (float) (200.0 / Math.PI * yFromLstar(50.0) / 100.0),
            50.0f, 1.0f, 0.69f, 1.0f);

    public final float[] rgbD;
    public final float fl;
    public final float flRoot;
    public final float nbb;
    public final float ncb;
    public final float nc;
    public final float aw;
    public final float z;
    public final float n;
    /** The exponent factor c of the surround. */
    public final float surround;

    private ViewingConditions(float[] whitePoint, float adaptingLuminance, float backgroundLstar,
                              float f, float c, float nc) {
        final float[][] m = ColorMatrices.XYZ_TO_CAM16RGB;
        final double[] rgbW = new double[3];
        for (int i = 0; i < 3; i++)
            rgbW[i] = m[i][0] * whitePoint[0] + m[i][1] * whitePoint[1] + m[i][2] * whitePoint[2];

        // Degree of adaptation, clamped to [0, 1].
        double d = f * (1.0 - (1.0 / 3.6) * Math.exp((-adaptingLuminance - 42.0) / 92.0));
        d = Math.max(0.0, Math.min(1.0, d));

        final double k = 1.0 / (5.0 * adaptingLuminance + 1.0);
        final double k4 = k * k * k * k;
        final double fl = k4 * adaptingLuminance
                + 0.1 * (1.0 - k4) * (1.0 - k4) * Math.cbrt(5.0 * adaptingLuminance);
        final double n = yFromLstar(backgroundLstar) / whitePoint[1];
        final double nbb = 0.725 / Math.pow(n, 0.2);

        this.rgbD = new float[3];
        final double[] rgbA = new double[3];
        for (int i = 0; i < 3; i++) {
            rgbD[i] = (float) (d * 100.0 / rgbW[i] + 1.0 - d);
            final double af = Math.pow(fl * rgbD[i] * rgbW[i] / 100.0, 0.42);
            rgbA[i] = 400.0 * af / (af + 27.13);
        }

        this.fl = (float) fl;
        this.flRoot = (float) Math.pow(fl, 0.25);
        this.n = (float) n;
        this.z = (float) (1.48 + Math.sqrt(n));
        this.nbb = (float) nbb;
        this.ncb = (float) nbb;
        this.nc = nc;
        this.surround = c;
        // The achromatic response of white, without the -0.305 offset, as Cam16Color forms A.
        this.aw = (float) ((2.0 * rgbA[0] + rgbA[1] + 0.05 * rgbA[2]) * nbb);
    }

    /** Relative luminance Y (0-100) of a CIE L* value. */
    private static double yFromLstar(double lstar) {
        final double ft = (lstar + 16.0) / 116.0;
        final double ft3 = ft * ft * ft;
        return 100.0 * (ft3 > 216.0 / 24389.0 ? ft3 : lstar * 27.0 / 24389.0);
    }
}
