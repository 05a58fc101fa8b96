/*
 * Converts between ARGB ints and CAM16 appearance values, and derives the CAM16-UCS J*, a* and b*
 * values from them. fromRgb runs the full forward model under ViewingConditions.DEFAULT, and
 * fromJch fills the same fields from lightness, chroma and hue with no RGB step. toRgb inverts the
 * model using only hue, chroma and lightness, under the viewing conditions passed to it. Instances
 * are immutable.
 */
package color.cam16;

import android.graphics.Color;

import graphics.ColorConverter;

/**
 * A color in the CAM16 color appearance model, together with its CAM16-UCS coordinates.
 */
public final class Cam16Color {
    /**
     * Hue in degrees, in the range [0, 360) when produced by fromRgb.
     */
    public final float hue;
    public final float chroma;
    public final float lightness;
    /**
     * Both factories store the CAM16-UCS lightness J* in this field.
     */
    public final float saturation;
    public final float astar;
    public final float bstar;

    public Cam16Color(float hue, float chroma, float lightness, float saturation, float astar, float bstar) {
        this.hue = hue;
        this.chroma = chroma;
        this.lightness = lightness;
        this.saturation = saturation;
        this.astar = astar;
        this.bstar = bstar;
    }

    /**
     * Create a CAM16 color from a color in the ARGB format.
     */
    public static Cam16Color fromRgb(final int rgb) {
        final ViewingConditions vc = ViewingConditions.DEFAULT;
        final float redL = ColorMatrices.linearized(Color.red(rgb));
        final float greenL = ColorMatrices.linearized(Color.green(rgb));
        final float blueL = ColorMatrices.linearized(Color.blue(rgb));
        // The first product goes through SRGB_TO_XYZ and the second through XYZ_TO_CAM16RGB, so x,
        // y and z are the CAM16 RGB responses used below.
        final float[][] coneMatrix = ColorMatrices.SRGB_TO_XYZ;
        final float lmsL = (coneMatrix[0][0] * redL) + (coneMatrix[0][1] * greenL) + (coneMatrix[0][2] * blueL);
        final float lmsM = (coneMatrix[1][0] * redL) + (coneMatrix[1][1] * greenL) + (coneMatrix[1][2] * blueL);
        final float lmsS = (coneMatrix[2][0] * redL) + (coneMatrix[2][1] * greenL) + (coneMatrix[2][2] * blueL);

        final float[][] pMatrix = ColorMatrices.XYZ_TO_CAM16RGB;
        final float x = (pMatrix[0][0] * lmsL) + (pMatrix[0][1] * lmsM) + (pMatrix[0][2] * lmsS);
        final float y = (pMatrix[1][0] * lmsL) + (pMatrix[1][1] * lmsM) + (pMatrix[1][2] * lmsS);
        final float z = (pMatrix[2][0] * lmsL) + (pMatrix[2][1] * lmsM) + (pMatrix[2][2] * lmsS);

        // rgbD scales each channel for chromatic adaptation, and toRgb later divides by the same
        // factors.
        final float rD = vc.rgbD[0] * x;
        final float gD = vc.rgbD[1] * y;
        final float bD = vc.rgbD[2] * z;
        // Compression runs on the magnitude and signum restores the sign, so negative channels
        // mirror positive ones; for example, an rAF of 27.13 gives rA = 400 × 27.13 / 54.26 = 200.
        final float rAF = (float) Math.pow(Math.abs(rD) * vc.fl / 100.0, 0.42);
        final float gAF = (float) Math.pow(Math.abs(gD) * vc.fl / 100.0, 0.42);
        final float bAF = (float) Math.pow(Math.abs(bD) * vc.fl / 100.0, 0.42);
        final float rA = Math.signum(rD) * 400.0f * rAF / (rAF + 27.13f);
        final float gA = Math.signum(gD) * 400.0f * gAF / (gAF + 27.13f);
        final float bA = Math.signum(bD) * 400.0f * bAF / (bAF + 27.13f);

        final float opponentA = (float) (gA * -12.0 + rA * 11.0 + bA) / 11.0f;
        final float opponentB = (float) (rA + gA - bA * 2.0) / 9.0f;
        final float uA = (21.0f * bA + (rA * 20.0f + gA * 20.0f)) / 20.0f;
        final float p2 = (rA * 40.0f + gA * 20.0f + bA) / 20.0f;


        // atan2 returns radians in [-π, π], so h starts in [-180, 180]; for atan2 = -π/2, h is -90
        // and the branch below turns it into 270.
        final float atan2 = (float) Math.atan2(opponentB, opponentA);

        float h = atan2 * 180.0f / 3.1415927f;

        if (h < 0.0f)
            h += 360.0f;
        else if (h >= 360.0f)
            h -= 360.0f;

        final float hRad = h * 3.1415927f / 180.0f;

        // J comes from the achromatic response p2 relative to the white response aw, and toRgb
        // undoes this with the reciprocal exponent.
        final float j = (float) Math.pow(p2 * vc.nbb / vc.aw, vc.z * vc.surround) * 100f;

        // Hues below 20.14 degrees are shifted by 360; the cosine is periodic, so eHue is the same
        // either way.
        final float hr = (h < 20.14) ? h + 360 : h;
        final float eHue = 0.25f * (float) (Math.cos(hr * Math.PI / 180.0 + 2.0) + 3.8);
        final float p1 = 50000f / 13f * eHue * vc.nc * vc.ncb * (float) Math.sqrt(opponentB * opponentB + opponentA * opponentA);
        final float t = p1 / (uA + 0.305f);
        // toRgb inverts alphaF by dividing by the same n-dependent factor and raising the result
        // to 1/0.9.
        final float alphaF = (float) Math.pow(t, 0.9) * (float) Math.pow(1.64 - Math.pow(0.29, vc.n), 0.73);
        final float c = alphaF * (float) Math.sqrt(j / 100.0);
        // J* = 1.7J / (1 + 0.007J); for J = 100 this is 170 / 1.7 = 100.
        final float jstar = 1.7f * j / (0.007f * j + 1.0f);
        final float m = vc.flRoot * c;
        // M* = ln(1 + 0.0228M) / 0.0228, where 43.85965 is 1/0.0228; M = 0 gives M* = 0.
        final float mstar = (float) Math.log(m * 0.0228f + 1.0f) * 43.85965f;
        final float aStar = mstar * (float) Math.cos(hRad);
        final float bStar = mstar * (float) Math.sin(hRad);

        return new Cam16Color(h, c, j, jstar, aStar, bStar);
    }

    /**
     * Create a CAM16 color from lightness, chroma and hue in degrees under the default viewing conditions.
     */
    public static Cam16Color fromJch(final float j, final float c, final float h) {
        final ViewingConditions vc = ViewingConditions.DEFAULT;

        float m = vc.flRoot * c;
        float mstar = (float) Math.log(m * 0.0228 + 1.0) * 43.85965f;
        float jstar = 1.7f * j / (0.007f * j + 1.0f);
        float hRadians = h * (float) Math.PI / 180f;
        float aStar = mstar * (float) Math.cos(hRadians);
        float bStar = mstar * (float) Math.sin(hRadians);
        return new Cam16Color(h, c, j, jstar, aStar, bStar);
    }

    /**
     * Converts this color to an ARGB int under the given viewing conditions.
     */
    public final int toRgb(final ViewingConditions vc) {
        // Zero chroma or zero lightness forces alpha to 0, which also keeps a lightness of 0 from
        // causing a division by zero.
        final float alpha = (chroma == 0.0f || lightness == 0.0f) ? 0.0f : chroma / (float) Math.sqrt(lightness / 100.0);
        final float t = (float) Math.pow(alpha / Math.pow(1.64 - Math.pow(0.29, vc.n), 0.73), 1.0 / 0.9);
        final float hRad = hue * (float) Math.PI / 180.0f;
        final float eHue = 0.25f * (float) (Math.cos(hRad + 2.0) + 3.8);
        // This reverses the J formula in fromRgb: J/100 raised to 1/(surround·z) and scaled by aw
        // gives the achromatic response, and dividing by nbb then yields p2.
        final float ac = vc.aw * (float) Math.pow(lightness / 100.0, 1.0 / vc.surround / vc.z);
        final float p1 = 50000f / 13f * eHue * vc.nc * vc.ncb;
        final float p2 = ac / vc.nbb;
        final float hSin = (float) Math.sin(hRad);
        final float hCos = (float) Math.cos(hRad);
        // gamma is the opponent-colour magnitude solved from t, eHue and p2, and a and b place it
        // on the hue angle.
        final float gamma = (0.305f + p2) * 23.0f * t / (t * 108.0f * hSin + (11.0f * t * hCos + p1 * 23.0f));
        final float a = hCos * gamma;
        final float b = gamma * hSin;
        final float p2Scaled = p2 * 460.0f;
        final float rA = (288.0f * b + (451.0f * a + p2Scaled)) / 1403.0f;
        final float gA = (p2Scaled - 891.0f * a - 261.0f * b) / 1403.0f;
        final float bA = (p2Scaled - a * 220.0f - b * 6300.0f) / 1403.0f;
        // This inverts the compression in fromRgb, where 2.380952380952381 is 1/0.42; an |rA|
        // above 400 makes the ratio negative, and max clamps it to 0.
        final float rCBase = (float) Math.max(0.0, Math.abs(rA) * 27.13 / (400.0 - Math.abs(rA)));
        final float flScale = 100.0f / vc.fl;
        final float redL = Math.signum(rA) * flScale * (float) Math.pow(rCBase, 2.380952380952381);
        final float gCBase = (float) Math.max(0.0, Math.abs(gA) * 27.13 / (400.0 - Math.abs(gA)));
        final float greenL = Math.signum(gA) * flScale * (float) Math.pow(gCBase, 2.380952380952381);
        final float bCBase = (float) Math.max(0.0, Math.abs(bA) * 27.13 / (400.0 - Math.abs(bA)));
        final float blueL = Math.signum(bA) * flScale * (float) Math.pow(bCBase, 2.380952380952381);
        // Dividing by rgbD undoes the adaptation scaling applied in fromRgb.
        final float redCone = redL / vc.rgbD[0];
        final float greenCone = greenL / vc.rgbD[1];
        final float blueCone = blueL / vc.rgbD[2];
        final float[][] xyzUnscaled = ColorMatrices.CAM16RGB_TO_XYZ;
        final float xn = redCone * xyzUnscaled[0][0] + greenCone * xyzUnscaled[0][1] + blueCone * xyzUnscaled[0][2];
        final float yn = redCone * xyzUnscaled[1][0] + greenCone * xyzUnscaled[1][1] + blueCone * xyzUnscaled[1][2];
        final float zn = redCone * xyzUnscaled[2][0] + greenCone * xyzUnscaled[2][1] + blueCone * xyzUnscaled[2][2];

        // xn, yn and zn go to ColorConverter.xyzToColor to form the ARGB result.
        return ColorConverter.xyzToColor(xn, yn, zn);
    }
}
