/*
 * Maps an animation's time fraction to progress along a cubic Bezier curve from (0,0) to (1,1),
 * shaped by two control points. getInterpolation first uses Newton-Raphson to find the curve
 * parameter whose x equals the input, then returns the y at that parameter. The coefficient fields
 * are scratch values rewritten on every call.
 */
package com.norsalix.game.colorfy.view;

import android.graphics.PointF;
import android.view.animation.Interpolator;

public final class CubicBezierInterpolator implements Interpolator {

    protected PointF bCoeff = new PointF();

    protected PointF aCoeff = new PointF();

    protected PointF startPoint;
    protected PointF endPoint;
    protected PointF cCoeff = new PointF();

    private CubicBezierInterpolator() {
        this(new PointF(0.48f, 0.04f), new PointF(0.52f, 0.96f));
    }

    /**
     * The byte argument is ignored, and this is the only public constructor, so every instance
     * uses the control points (0.48, 0.04) and (0.52, 0.96).
     */
    public CubicBezierInterpolator(byte unused) {
        this();
    }

    private CubicBezierInterpolator(PointF start, PointF end) {
        // Only the x coordinates are checked, so y values outside [0, 1] are accepted and let the
        // output go past 0 or 1.
        if (start.x < 0.0f || start.x > 1.0f)
            throw new IllegalArgumentException("startX value must be in the range [0, 1]");
        if (end.x < 0.0f || end.x > 1.0f)
            throw new IllegalArgumentException("endX value must be in the range [0, 1]");

        startPoint = start;
        endPoint = end;
    }

    @Override
    public final float getInterpolation(float input) {
        double epsilon = 0.001;
        int nrRefinementIterations = 14;

        float x = input;

        // This uses the Newton-Raphson method to converge on an
        // approximation of the x value on the curve.

        aCoeff.x = 3.0f * startPoint.x;
        // For startX 0.48 and endX 0.52: a = 1.44, b = 3 × 0.04 − 1.44 = −1.32 and c = 1 − 1.44 +
        // 1.32 = 0.88, so x(t) = 0.88t³ − 1.32t² + 1.44t and x(1) = 1.
        bCoeff.x = 3.0f * (endPoint.x - startPoint.x) - aCoeff.x;
        cCoeff.x = 1.0f - aCoeff.x - bCoeff.x;

        // Starts from t = input and takes at most 13 steps, stopping early once x(t) is within
        // 0.001 of the input.
        for (int i = 1; i < nrRefinementIterations; i++) {
            float currentX = ((cCoeff.x * x + bCoeff.x) * x + aCoeff.x) * x;
            float currentSlope = (3.0f * cCoeff.x * x + 2.0f * bCoeff.x) * x + aCoeff.x;
            float diff = currentX - input;

            if (Math.abs(diff) < epsilon)
                break;

            x -= diff / currentSlope;
        }

        aCoeff.y = startPoint.y * 3.0f;
        bCoeff.y = 3.0f * (endPoint.y - startPoint.y) - aCoeff.y;
        cCoeff.y = 1.0f - aCoeff.y - bCoeff.y;

        return ((cCoeff.y * x + bCoeff.y) * x + aCoeff.y) * x;
    }
}
