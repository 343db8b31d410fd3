/*
 * Lays out six child views around one shared center: a full-size pulse view, the arm button, a
 * slider ring, a level ring, a motion strip and a hint that starts hidden. The constructor creates
 * and adds the children once, onMeasure sizes only this group, and onLayout measures and places
 * every child itself with exact specs. The ring sizes are chained: the slider and level radii are
 * built from armButton.ringOuterRadius, which the button fills in while it is being measured. The
 * level ring's size and the gauge width are then handed to the pulse view.
 */
package net.lanveria.headsupa

import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import uk.co.welvavel.common.Utils

class NotifyaViewGroup(context: Context, attrs: AttributeSet) : ViewGroup(context, attrs, 0) {
    lateinit var pulseView: PulseView
    lateinit var level: LevelView
    lateinit var armButton: OnButton
    lateinit var slider: SensitivitySliderView
    lateinit var motionView: MotionView
    lateinit var sensitivityHintView: SensitivityHintView
    /**
     * Width of the default display in pixels, read once at construction and used as the desired
     * size in onMeasure.
     */
    private var deviceWidth: Int
    /**
     * Midpoint of this group in its own coordinates, recomputed at the start of each onLayout;
     * every child is centered horizontally on it.
     */
    private val center = Point()

    companion object {
        private const val TAG = "NVG"
    }

    init {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        var size = Point()
        display.getSize(size)
        deviceWidth = size.x

        pulseView = PulseView(context)
        pulseView.id = Utils.generateViewId()
        addView(pulseView)

        level = LevelView(context)
        level.id = Utils.generateViewId()
        addView(level)

        armButton = OnButton(context, attrs)
        armButton.id = Utils.generateViewId()
        addView(armButton)

        slider = SensitivitySliderView(context)
        slider.id = Utils.generateViewId()
        addView(slider)

        motionView = MotionView(context)
        motionView.id = Utils.generateViewId()
        addView(motionView)

        sensitivityHintView = SensitivityHintView(context)
        sensitivityHintView.id = Utils.generateViewId()
        // INVISIBLE rather than GONE, and onLayout measures and places it anyway, so the hint
        // already has its place when shown.
        sensitivityHintView.visibility = View.INVISIBLE
        addView(sensitivityHintView)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Both sides start from the display width, with a floor of 400 px. For example, with
        // deviceWidth 1080, an AT_MOST width of 720 gives 720 and UNSPECIFIED gives 1080; height
        // follows the same rules on its own.
        var desiredWidth = deviceWidth.coerceAtLeast(400)
        var desiredHeight = deviceWidth.coerceAtLeast(400)
        val widthSize = View.MeasureSpec.getSize(widthMeasureSpec)
        val widthMode = View.MeasureSpec.getMode(widthMeasureSpec)
        val heightSize = View.MeasureSpec.getSize(heightMeasureSpec)
        val heightMode = View.MeasureSpec.getMode(heightMeasureSpec)

        var width = desiredWidth
        var height = desiredHeight
        when (widthMode) {
            View.MeasureSpec.EXACTLY -> //Must be this size
                width = widthSize
            View.MeasureSpec.AT_MOST -> //Can't be bigger than this size
                width = Math.min(desiredWidth, widthSize)
            View.MeasureSpec.UNSPECIFIED -> //Can be any size. Just be what you want.
                width = desiredWidth
        }

        when (heightMode) {
            View.MeasureSpec.EXACTLY -> //Must be this size
                height = heightSize
            View.MeasureSpec.AT_MOST -> //Can't be bigger than this size
                height = Math.min(desiredHeight, heightSize)
            View.MeasureSpec.UNSPECIFIED -> //Can be any size. Just be what you want.
                height = desiredHeight
        }
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val w = r - l
        val h = b - t
        center.x = w / 2
        center.y = h / 2

        run {
            // PULSE
            pulseView.measure(
                View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY)
            )
            val width = pulseView.measuredWidth
            val height = pulseView.measuredHeight
            pulseView.layout(
                center.x - width / 2,
                center.y - height / 2,
                center.x + width / 2,
                center.y + height / 2
            )
        }

        // The radius is rounded to whole pixels before doubling: at density 2.625, 70 dp is 183.75
        // px, which rounds to 184, so the button is measured as a 368 px square.
        val ONBUTTON_RADIUS =
            Math.rint(
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    70f,
                    resources.displayMetrics
                ).toDouble()
            ).toFloat()

        // One 25 dp gauge width is shared by the slider and level rings, and the ring spacing
        // below is set in multiples of it.
        val gaugeWidth : Float = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            25f,
            resources.displayMetrics
        )
        slider.gaugeWidth = gaugeWidth
        level.gaugeWidth = gaugeWidth

        run {
            // EARLY ON BUTTON RADIUS TO FIND CENTER
            val diameter = ONBUTTON_RADIUS * 2
            // Measuring the button runs its geometry update, which sets ringOuterRadius, so this
            // block must stay ahead of every block below that reads it. At density 1 a 140 px
            // button has ringOuterRadius of about 58.33.
            armButton.measure(
                View.MeasureSpec.makeMeasureSpec(diameter.toInt(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(diameter.toInt(), View.MeasureSpec.EXACTLY)
            )
            val width = armButton.measuredWidth
            val height = armButton.measuredHeight
            armButton.layout(
                center.x - width / 2, center.y - height / 2,
                center.x + width / 2, center.y + height / 2
            )
        }


        run {
            //SLIDER
            // points to the center of the ring
            val r: Float = armButton.ringOuterRadius + gaugeWidth * 3

            // The slider radius is the button's outer ring edge plus three gauge widths: 58.33 +
            // 75 = 133.33, so the slider is measured as a 266 px square.
            slider.measure(
                View.MeasureSpec.makeMeasureSpec((r * 2).toInt(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec((r * 2).toInt(), View.MeasureSpec.EXACTLY)
            )
            val width = slider.measuredWidth
            val height = slider.measuredHeight
            slider.layout(
                center.x - width / 2, center.y - height / 2,
                center.x + width / 2, center.y + height / 2
            )
        }

        run {
            // LEVELS
            val r : Float = armButton.ringOuterRadius + gaugeWidth * 3 + gaugeWidth

            // The level ring sits one gauge width beyond the slider: 133.33 + 25 = 158.33, which
            // gives a 316 px square after truncation.
            level.measure(
                View.MeasureSpec.makeMeasureSpec((r * 2).toInt(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec((r * 2).toInt(), View.MeasureSpec.EXACTLY)
            )

            val width = level.measuredWidth
            val height = level.measuredHeight
            level.layout(
                center.x - width / 2, center.y - height / 2,
                center.x + width / 2, center.y + height / 2
            )
            // Half the level ring's measured height (158 in the example) becomes the pulse view's
            // starting radius.
            pulseView.startRadius = height / 2
            pulseView.startGaugeWidth = gaugeWidth
        }


        run {
            // MOTION VIEW
            val height =
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    80f,
                    resources.displayMetrics
                ).toInt()

            motionView.measure(
                View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
            )
            val width = motionView.measuredWidth
            val height2 = motionView.measuredHeight

            val r: Float = armButton.ringOuterRadius + gaugeWidth * 3 + gaugeWidth
            // The strip is the full width and 80 dp tall, and its top sits circleDiameter above
            // the level ring's bottom edge. With center.y 400, r 158.33 and a circleDiameter of
            // 60, the top is at 498.
            val yPos = (center.y + r - motionView.circleDiameter).toInt()

            motionView.layout(
                center.x - width / 2, yPos,
                center.x + width / 2, yPos + height2
            )
        }


        run {
            // SENSITIVITY HINT VIEW
            // halfway between the top and the outer edge of the levels ring
            val r: Float = armButton.ringOuterRadius + gaugeWidth * 3 + gaugeWidth
            // The radius is truncated first: with center.y 400 and r 158.33, yPos is (400 - 158) /
            // 2 = 121.
            val yPos = (center.y - r.toInt()) / 2
            // The hint is at most 320 dp wide and never wider than this group, its height is a
            // seventh of that width, and it is centered vertically on yPos.
            val width1 = w.coerceAtMost(
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    320f,
                    resources.displayMetrics
                ).toInt()
            )
            val height = width1 / 7
            sensitivityHintView.measure(
                View.MeasureSpec.makeMeasureSpec(width1, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
            )

            val width2 = sensitivityHintView.measuredWidth
            val height2 = sensitivityHintView.measuredHeight

            sensitivityHintView.layout(
                center.x - width2 / 2, (yPos - height2 / 2),
                center.x + width2 / 2, (yPos + height2 / 2)
            )
        }


    }

}
