/*
 * Draws a 270° tachometer dial with green, yellow and red zones, tick marks, a needle and a
 * numeric readout. Callers set the scale with setMaxRpm and setRedline, then push readings through
 * setRpm, which clamps each reading and animates displayRpm toward it. Every animation frame
 * invalidates the view, and onDraw redraws the needle and readout from displayRpm. onDraw
 * recomputes all geometry from the current width and height on each pass. Detaching the view
 * cancels any running animation.
 */
package com.car.supercarsound.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import com.car.supercarsound.R
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

class TachometerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * currentRpm holds the last clamped target; displayRpm is the value actually drawn, and it
     * trails currentRpm while an animation runs.
     */
    private var currentRpm = 0f
    private var displayRpm = 0f
    private var maxRpm = 8000f
    private var redlineRpm = 7000f

    // Gauge spans 270°, starting at the bottom-left
    private val startAngle = 135f  // Bottom-left
    /**
     * Canvas angles run clockwise in degrees from the 3 o'clock direction, so the arc starts at
     * 135° (bottom-left) and ends at 405° (bottom-right), leaving a 90° gap at the bottom.
     */
    private val sweepAngle = 270f  // Total sweep

    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.tacho_bg)
        style = Paint.Style.FILL
    }

    private val arcBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.tacho_scale)
        style = Paint.Style.STROKE
        strokeWidth = 12f
        strokeCap = Paint.Cap.ROUND
    }

    private val arcGreenPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.tacho_green)
        style = Paint.Style.STROKE
        strokeWidth = 12f
        strokeCap = Paint.Cap.ROUND
    }

    private val arcYellowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.tacho_yellow)
        style = Paint.Style.STROKE
        strokeWidth = 12f
        strokeCap = Paint.Cap.ROUND
    }

    private val arcRedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.tacho_redline)
        style = Paint.Style.STROKE
        strokeWidth = 14f
        strokeCap = Paint.Cap.ROUND
    }

    private val needlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.tacho_needle)
        style = Paint.Style.STROKE
        strokeWidth = 4f
        strokeCap = Paint.Cap.ROUND
    }

    private val needleDotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.tacho_needle)
        style = Paint.Style.FILL
    }

    private val tickPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 2f
    }

    private val tickTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.text_secondary)
        textSize = 28f
        textAlign = Paint.Align.CENTER
    }

    private val rpmTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 56f
        textAlign = Paint.Align.CENTER
        isFakeBoldText = true
    }

    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.text_secondary)
        textSize = 24f
        textAlign = Paint.Align.CENTER
    }

    /**
     * Reset in every onDraw rather than allocated each frame.
     */
    private val arcRect = RectF()
    private var animator: ValueAnimator? = null

    /**
     * Both setters only trigger a redraw; maxRpm must be nonzero because onDraw divides by it.
     */
    fun setMaxRpm(rpm: Float) { maxRpm = rpm; invalidate() }
    fun setRedline(rpm: Float) { redlineRpm = rpm; invalidate() }

    fun setRpm(rpm: Float) {
        // Clamping keeps the needle on the arc; a repeated identical target returns early, so a
        // running animation is not restarted.
        val target = rpm.coerceIn(0f, maxRpm)
        if (target == currentRpm) return
        // The new animation starts from displayRpm, not currentRpm, so an interrupted sweep
        // continues from where the needle is shown. For example, with the needle at 3000 on its
        // way to 5000, a new reading of 2000 animates 3000→2000 over 150 ms.
        animator?.cancel()
        val from = displayRpm
        currentRpm = target
        animator = ValueAnimator.ofFloat(from, target).apply {
            duration = 150
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                displayRpm = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        val radius = min(cx, cy) * 0.85f

        // Background circle
        canvas.drawCircle(cx, cy, radius, bgPaint)

        // Arc rect
        val arcRadius = radius * 0.82f
        arcRect.set(cx - arcRadius, cy - arcRadius, cx + arcRadius, cy + arcRadius)

        // Background arc (full sweep)
        canvas.drawArc(arcRect, startAngle, sweepAngle, false, arcBgPaint)

        // Green zone
        val greenEnd = (redlineRpm - maxRpm * 0.1f) / maxRpm
        canvas.drawArc(arcRect, startAngle, sweepAngle * greenEnd, false, arcGreenPaint)

        // Yellow zone
        val yellowEnd = redlineRpm / maxRpm
        canvas.drawArc(arcRect, startAngle + sweepAngle * greenEnd,
            sweepAngle * (yellowEnd - greenEnd), false, arcYellowPaint)

        // Red zone
        canvas.drawArc(arcRect, startAngle + sweepAngle * yellowEnd,
            sweepAngle * (1f - yellowEnd), false, arcRedPaint)

        // Tick marks
        val tickInnerR = radius * 0.72f
        val tickOuterR = radius * 0.80f
        val tickTextR = radius * 0.60f
        // The count is truncated, so a maximum of 8000 gives 8 and labels 0 through 8; a partial
        // final thousand gets no major tick.
        val numTicks = (maxRpm / 1000).toInt()  // Major ticks every 1000

        for (i in 0..numTicks) {
            val rpmVal = i * 1000f
            val frac = rpmVal / maxRpm
            // For i = 4 with a maximum of 8000: 135 + 0.5·270 = 270°, the top of the dial.
            val angle = Math.toRadians((startAngle + frac * sweepAngle).toDouble())
            val cosA = cos(angle).toFloat()
            val sinA = sin(angle).toFloat()

            // Major tick
            canvas.drawLine(cx + cosA * tickInnerR, cy + sinA * tickInnerR,
                cx + cosA * tickOuterR, cy + sinA * tickOuterR, tickPaint.also { it.strokeWidth = 2.5f })

            // Number label
            val tx = cx + cosA * tickTextR
            // Adding a third of the text size lowers the baseline so the digit sits roughly
            // centred on its point.
            val ty = cy + sinA * tickTextR + tickTextPaint.textSize / 3
            canvas.drawText("$i", tx, ty, tickTextPaint)

            // Minor ticks between majors
            if (i < numTicks) {
                // There are four minor ticks at 200 RPM steps between majors. They start 6 px
                // further out than major ticks, so they draw shorter.
                for (j in 1..4) {
                    val minorRpm = rpmVal + j * 200f
                    val minorFrac = minorRpm / maxRpm
                    val minorAngle = Math.toRadians((startAngle + minorFrac * sweepAngle).toDouble())
                    val mCos = cos(minorAngle).toFloat()
                    val mSin = sin(minorAngle).toFloat()
                    // The shared tickPaint's stroke width is switched between 2.5 and 1 on every
                    // tick, so each drawLine call sets its own width first.
                    canvas.drawLine(cx + mCos * (tickInnerR + 6), cy + mSin * (tickInnerR + 6),
                        cx + mCos * tickOuterR, cy + mSin * tickOuterR,
                        tickPaint.also { it.strokeWidth = 1f })
                }
            }
        }

        // Needle
        val needleFrac = displayRpm / maxRpm
        val needleAngle = Math.toRadians((startAngle + needleFrac * sweepAngle).toDouble())
        val needleLen = radius * 0.68f
        val nx = cx + cos(needleAngle).toFloat() * needleLen
        val ny = cy + sin(needleAngle).toFloat() * needleLen
        // The needle is drawn twice: a wide translucent stroke as a glow, then a thin opaque line
        // on top. The alpha is restored to 255 for the second pass.
        needlePaint.strokeWidth = 6f
        needlePaint.alpha = 80
        canvas.drawLine(cx, cy, nx, ny, needlePaint)
        needlePaint.strokeWidth = 3f
        needlePaint.alpha = 255
        canvas.drawLine(cx, cy, nx, ny, needlePaint)
        canvas.drawCircle(cx, cy, 8f, needleDotPaint)

        // Center RPM text
        canvas.drawText(displayRpm.toInt().toString(), cx, cy + radius * 0.35f, rpmTextPaint)
        canvas.drawText("x1000 RPM", cx, cy + radius * 0.35f + 30f, labelPaint)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops the update listener from invalidating a view that is no longer attached.
        animator?.cancel()
    }
}
