/*
 * Drives the connecting screen's bars from animators attached by the caller. Each listener reads
 * the animator's Int value as elapsed milliseconds, a sway step or a dot count, and maps it onto
 * bar progress, a sideways offset or dots. reportPhase and the dot listener pass only changes to
 * their callbacks, so per-frame updates stay quiet. stopped is a shared switch that every listener
 * checks first; reset clears it along with the counters. The bars are looked up in
 * onFinishInflate, so no listener and no reset may run before inflation finishes.
 */
package com.belsaro.components

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import com.belsaro.R
import com.belsaro.viewmodel.FlagsViewModel

/**
 * The connecting screen's progress indicator. It holds three bars, one per phase (Authenticating,
 * Transmitting, Confirming), that fill one after another over the 240000 ms progress run, and a
 * single bar used when the screen is reopened to refresh an account, which goes straight to
 * targetPhase. The animators are created by the screen; the listeners below move the bars, report
 * phase changes to phaseCallback and the dot count to dotSetCallback, and keep the progress in
 * model.retryCount so a new view resumes where the last one stopped.
 */
internal class LoadingCircle(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {
    /**
     * When set, the elapsed milliseconds are written to its retryCount on every progress frame.
     */
    var model: FlagsViewModel? = null
    var phaseCallback: ((Int) -> Unit)? = null
    var dotSetCallback: ((Int) -> Unit)? = null
    var savedProgressMs: Int = 0
    /**
     * Highest phase ever reported: refresh mode reports it at once, and normal mode stops climbing
     * there.
     */
    var targetPhase: Int = 4
    var progressAnimator: ValueAnimator? = null
    var bounceAnimator: ValueAnimator? = null
    var dotAnimator: ValueAnimator? = null
    /**
     * Set once the screen leaves: the bars are shown full and no more callbacks are made.
     */
    var stopped: Boolean = false

    /**
     * Last phase given to phaseCallback. It starts at 0, so the first report of any other phase
     * fires.
     */
    private var phase = 0
    private var dotCount = 0
    private lateinit var phaseBars: List<ProgressBar>
    private lateinit var soloBar: ProgressBar

    override fun onFinishInflate() {
        super.onFinishInflate()
        // List order is phase order: index 0 fills first.
        phaseBars = listOf(
            findViewById(R.id.progressBar1),
            findViewById(R.id.progressBar2),
            findViewById(R.id.progressBar3)
        )
        soloBar = findViewById(R.id.progressBarSolo)
        // Each phase bar spans a third of the run, 80000 ms, while the solo bar spans all 240000
        // ms.
        phaseBars.forEach { it.max = PHASE_MS }
        soloBar.max = TOTAL_MS
    }

    /**
     * Needed before a rerun: phase and dotCount return to 0, so the callbacks fire again for
     * values already reported.
     */
    fun reset() {
        phase = 0
        dotCount = 0
        stopped = false
        (phaseBars + soloBar).forEach { it.progress = 0 }
    }

    private fun reportPhase(newPhase: Int) {
        if (newPhase != phase) {
            phase = newPhase
            phaseCallback?.invoke(newPhase)
        }
    }

    private fun showFull(bars: List<ProgressBar>) {
        bars.forEach { it.progress = it.max }
    }

    /**
     * For example, with distance 90 and value 30 the offset is 30 * 90 / 900 = 3.
     */
    private fun sway(bars: List<ProgressBar>, value: Int, distance: Float) {
        // The bars drift sideways by at most 1/30 of the distance and back.
        bars.forEach { it.translationX = value * distance / (BOUNCE_STEPS * BOUNCE_STEPS) }
    }

    /**
     * Refresh mode: the single bar fills over the whole run and the phase is targetPhase at once.
     */
    class ProgressListener(private val circle: LoadingCircle) : ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animation: ValueAnimator) {
            if (circle.stopped) {
                circle.showFull(listOf(circle.soloBar))
                return
            }
            // The animator must produce Int values; any other type fails this cast.
            val elapsed = animation.animatedValue as Int
            circle.soloBar.progress = elapsed
            circle.model?.retryCount = elapsed
            // Called every frame, but after a reset only the first frame reaches phaseCallback.
            circle.reportPhase(circle.targetPhase)
        }
    }

    class BounceListener(private val circle: LoadingCircle, private val distance: Float) : ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animation: ValueAnimator) {
            if (circle.stopped) return
            circle.sway(listOf(circle.soloBar), animation.animatedValue as Int, distance)
        }
    }

    /**
     * Normal mode, resumed from savedProgressMs: phase 2, 3 and 4 (capped at targetPhase) each
     * last a third of the run, and each fills its own bar.
     */
    class ResumedProgressListener(private val circle: LoadingCircle) : ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animation: ValueAnimator) {
            if (circle.stopped) {
                circle.showFull(circle.phaseBars)
                return
            }
            // For example, at 100000 ms the first bar is full at 80000, the second holds 20000 and
            // the third 0.
            val elapsed = animation.animatedValue as Int
            circle.phaseBars.forEachIndexed { index, bar ->
                bar.progress = (elapsed - index * PHASE_MS).coerceIn(0, PHASE_MS)
            }
            circle.model?.retryCount = elapsed
            // For example, 100000 / 80000 = 1 gives phase 3. At 240000 the sum would be 5, but it
            // is capped at targetPhase, 4 by default.
            circle.reportPhase(minOf(FIRST_PHASE + elapsed / PHASE_MS, circle.targetPhase))
        }
    }

    class ResumedBounceListener(private val circle: LoadingCircle, private val distance: Float) : ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animation: ValueAnimator) {
            // While stopped, the bars keep their last sideways offset.
            if (circle.stopped) return
            circle.sway(circle.phaseBars, animation.animatedValue as Int, distance)
        }
    }

    /**
     * Reports 1 to 3 trailing dots, once per change.
     */
    class DotsCycleListener(private val circle: LoadingCircle) : ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animation: ValueAnimator) {
            if (circle.stopped) return
            // Values above 3 still give three dots. A value of 0 matches the starting count and
            // reports nothing.
            val dots = minOf(animation.animatedValue as Int, 3)
            if (dots != circle.dotCount) {
                circle.dotCount = dots
                circle.dotSetCallback?.invoke(dots)
            }
        }
    }

    private companion object {
        const val TOTAL_MS = 240000
        const val PHASES = 3
        const val PHASE_MS = TOTAL_MS / PHASES
        const val FIRST_PHASE = 2
        const val BOUNCE_STEPS = 30f
    }
}
