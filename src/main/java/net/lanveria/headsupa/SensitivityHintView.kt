/*
 * Draws a pill-shaped hint with "Less sensitive" and "More sensitive" on either side of a central
 * circle holding "?", plus two small triangles pointing outward. onLayout works out all geometry
 * from the view's size, and onDraw only paints from those cached values, looking up colours on
 * each draw. fadeIn and fadeOut run 300ms alpha animations, and each one cancels the other before
 * starting.
 */
package net.lanveria.headsupa

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View
import android.view.animation.AlphaAnimation
import kotlin.math.pow

class SensitivityHintView(context: Context) : View(context)  {

  /**
   * Because fillAfter is set, the final alpha stays after the animation ends, so after fadeOut the
   * view stays transparent but its visibility is left unchanged.
   */
  val animIn = AlphaAnimation(0f, 1f)
  val animOut = AlphaAnimation(1f, 0f)

  private var middleTextSize = 0f

  private val paint = Paint()

  private val mainRect = RectF()
  private var circleRadius = 0f
  private val lhsText = "Less sensitive"
  private val rhsText = "More sensitive"
  private var mainTextSize = 0f
  private val middleText = "?"
  private val textBounds = Rect()

  private val lhsTextPos = PointF()
  private val rhsTextPos = PointF()
  private val middleTextPos = PointF()
  private val center = PointF()

  private val lhsTrianglePath = Path()
  private val rhsTrianglePath = Path()

  init {
    paint.isAntiAlias = true
    paint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    animIn.duration = 300
    animIn.fillAfter = true
    animOut.duration = 300
    animOut.fillAfter = true
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    mainRect.set(0f, 0f, (right - left).toFloat(), (bottom - top).toFloat())

    center.x = mainRect.centerX()
    center.y = mainRect.centerY()

    // All sizes scale with the height; a 70px tall view gives a radius of 20, label text of about
    // 23.3 and a "?" size of 24.
    circleRadius = mainRect.height() / 3.5f

    mainTextSize = (bottom - top) / 3f
    paint.textSize = mainTextSize
    paint.getTextBounds(lhsText, 0, lhsText.length, textBounds)
    // Each label is centred at a quarter or three quarters of the width; for a width of 400 the
    // centres are at 100 and 300.
    lhsTextPos.x = center.x / 2f - textBounds.width() / 2f
    lhsTextPos.y = center.y - textBounds.top - (textBounds.height() / 2f)

    paint.getTextBounds(rhsText, 0, rhsText.length, textBounds)
    rhsTextPos.x = (center.x + center.x / 2f) - textBounds.width() / 2f
    rhsTextPos.y = center.y - textBounds.top - (textBounds.height() / 2f)

    middleTextSize = circleRadius * 1.2f
    paint.textSize = middleTextSize
    paint.getTextBounds(middleText, 0, middleText.length, textBounds)
    middleTextPos.x = center.x - textBounds.width() / 2f
    middleTextPos.y = center.y - textBounds.top - (textBounds.height() / 2f)

    // Each triangle has side halfSideLen = height/4, and halfTriangleHeight is that side times
    // √3/2. For a height of 80, the left triangle's vertical edge is at x=32, spans y from
    // centre−10 to centre+10, and its point is at about x=14.7. The right triangle mirrors it from
    // the right edge.
    val lhsTriangleLeft = mainRect.height() / 2.5f
    val halfSideLen = (mainRect.height() / 4f)
    val halfTriangleHeight = Math.sqrt((halfSideLen.pow(2) - (halfSideLen / 2f).pow(2)).toDouble()).toFloat()

    lhsTrianglePath.reset()
    lhsTrianglePath.moveTo(lhsTriangleLeft - halfTriangleHeight, center.y)
    lhsTrianglePath.lineTo(lhsTriangleLeft, center.y + (halfSideLen / 2f))
    lhsTrianglePath.lineTo(lhsTriangleLeft, center.y - (halfSideLen / 2f))
    lhsTrianglePath.lineTo(lhsTriangleLeft - halfTriangleHeight, center.y)
    lhsTrianglePath.close()

    val rhsTriangleRight = mainRect.right - lhsTriangleLeft
    rhsTrianglePath.reset()
    rhsTrianglePath.moveTo(rhsTriangleRight + halfTriangleHeight, center.y)
    rhsTrianglePath.lineTo(rhsTriangleRight, center.y + (halfSideLen / 2f))
    rhsTrianglePath.lineTo(rhsTriangleRight, center.y - (halfSideLen / 2f))
    rhsTrianglePath.lineTo(rhsTriangleRight + halfTriangleHeight, center.y)
    rhsTrianglePath.close()
  }

  override fun onDraw(canvas: Canvas) {
    paint.style = Paint.Style.FILL
    paint.color = context.getColor(R.color.colorSensitivityHint)
    canvas.drawRoundRect(mainRect, mainRect.height() / 2f, mainRect.height() / 2f, paint)

    paint.color = context.getColor(R.color.colorSensitivityHintDetail)
    canvas.drawCircle(center.x, center.y, circleRadius, paint)

    canvas.drawPath(lhsTrianglePath, paint)
    canvas.drawPath(rhsTrianglePath, paint)

    paint.textSize = mainTextSize
    paint.color = context.getColor(R.color.colorLight)
    canvas.drawText(lhsText, lhsTextPos.x, lhsTextPos.y, paint)
    canvas.drawText(rhsText, rhsTextPos.x, rhsTextPos.y, paint)

    paint.textSize = middleTextSize
    canvas.drawText(middleText, middleTextPos.x, middleTextPos.y, paint)
  }

  /**
   * Only INVISIBLE is turned into VISIBLE; a GONE view stays gone.
   */
  fun fadeIn() {
    animOut.cancel()
    if (visibility == INVISIBLE) {
      visibility = VISIBLE
    }
    startAnimation(animIn)
  }

  fun fadeOut() {
    animIn.cancel()
    startAnimation(animOut)
  }
}
