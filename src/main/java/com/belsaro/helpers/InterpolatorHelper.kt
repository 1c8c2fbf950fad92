package com.belsaro.helpers

import android.graphics.PointF
import android.view.animation.Interpolator

/**
 * A collection of Interpolator operators based on the Bezier Curve easing from a startPoint to an
 * endPoint.
 */
class InterpolatorHelper : Interpolator {
    private val start: PointF
    private val end: PointF

    private val cubicCoefficient = PointF()
    private val quadraticCoefficient = PointF()
    private val linearCoefficient = PointF()

    /**
     * @param startX x-coord of startPoint value within the range [0, 1]
     * @param startY y-coord of startPoint value (unbounded)
     * @param endX x-coord of endPoint value within the range [0, 1]
     * @param endY y-coord of endPoint value (unbounded)
     */
    private constructor(startX: Float, startY: Float, endX: Float, endY: Float) : this(
        PointF(startX, startY),
        PointF(endX, endY)
    )

    /**
     * Alternative constructor of [.InterpolatorHelper]
     */
    private constructor(
        startX: Double,
        startY: Double,
        endX: Double,
        endY: Double
    ) : this(
        startX.toFloat(),
        startY.toFloat(),
        endX.toFloat(),
        endY.toFloat()
    )

    /**
     * @param start position where x-coord belongs with the range [0, 1]
     * @param end position where x-coord belongs with the range [0, 1]
     */
    private constructor(start: PointF, end: PointF) {
        this.start = start
        this.end = end
        // X values outside [0, 1] are rejected here, and every constructor ends here, so x(t)
        // stays within [0, 1].
        if (start.x < 0f || start.x > 1f) {
            throw IllegalArgumentException("startX value must be in the range [0, 1]")
        }
        if (end.x < 0f || end.x > 1f) {
            throw IllegalArgumentException("endX value must be in the range [0, 1]")
        }
    }

    override fun getInterpolation(time: Float): Float {
        // First compute what t should be for the given x
        var t = time
        // Newton iteration solves x(t) = time for up to 13 steps; t starts at time.
        for (i in 1..SUBDIVISION_PRECISION) {
            // The curve runs from (0,0) to (1,1), so coefficients come from the two control points
            // only. For EASE: linear 0.87, quadratic -1.02, cubic 1.15, which sum to 1, so x(1) =
            // 1.
            linearCoefficient.x = 3f * start.x
            quadraticCoefficient.x = 3f * (end.x - start.x) - linearCoefficient.x
            cubicCoefficient.x = 1f - linearCoefficient.x - quadraticCoefficient.x
            val currentX =
                t * (linearCoefficient.x + t * (quadraticCoefficient.x + t * cubicCoefficient.x)) - time
            // Stops once x(t) is within 0.001 of time; otherwise the t after the last step is
            // used.
            if (Math.abs(currentX) < SUBDIVISION_THRESHOLD) {
                break
            }
            // Newton step using the derivative of the x curve
            t -= currentX / (linearCoefficient.x + t * (2f * quadraticCoefficient.x + 3f * cubicCoefficient.x * t))
        }

        // Now find y for that t
        linearCoefficient.y = 3f * start.y
        // For EASE: linear 0.27, quadratic 2.43, cubic -1.7, so y(1) = 0.27 + 2.43 - 1.7 = 1.
        quadraticCoefficient.y = 3f * (end.y - start.y) - linearCoefficient.y
        cubicCoefficient.y = 1f - linearCoefficient.y - quadraticCoefficient.y
        return (t * (linearCoefficient.y + t * (quadraticCoefficient.y + t * cubicCoefficient.y)))
    }

    companion object {
        /** iterations */
        private const val SUBDIVISION_PRECISION = 13

        /** threshold for precision */
        private const val SUBDIVISION_THRESHOLD = .001

        /**
         * Listing of [InterpolatorHelper] values
         */
        private val EASE = InterpolatorHelper(0.29, 0.09, 0.24, 0.99)

        private val OVERSHOOT = InterpolatorHelper(
            0.0, 1.34,
            1.0, 1.81
        )

        /** Splits the difference between easing in and easing out.  */
        val ease: InterpolatorHelper
            get() = EASE
    }
}
