package uk.co.welvavel.common

import android.graphics.Paint
import android.graphics.Rect
import android.os.Build
import android.view.View
import java.util.concurrent.atomic.AtomicInteger

object Utils {
	private val sNextGeneratedId = AtomicInteger(1)

	@JvmStatic
	fun generateViewId(): Int {
		// View.generateViewId does not exist before API 17, so a compare-and-set loop does the
		// same job.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			var result: Int
			do {
				result = sNextGeneratedId.get()
				// aapt-generated IDs have the high byte nonzero; clamp to the range under that.
				var newValue: Int = result + 1
				if (newValue > 0x00FFFFFF) newValue = 1 // Roll over to 1, not 0.
			} while (!sNextGeneratedId.compareAndSet(result, newValue))
			return result
		} else {
			return View.generateViewId()
		}
	}

	@JvmStatic
	fun boundF(`val`: Float, min: Float, max: Float): Float {
		return Math.min(Math.max(`val`, min), max)
	}

	@JvmStatic
	fun boundI(`val`: Int, min: Int, max: Int): Int {
		return Math.min(Math.max(`val`, min), max)
	}

	@JvmStatic
	fun closeTo(a: Double, b: Double, eps: Double): Boolean {
		return Math.abs(a - b) < eps
	}

	// Shrinks the paint's text size until the text fits within the given width and height
	@JvmStatic
	fun sizeFontToFit(paint: Paint, text: String, maxWidth: Float, maxHeight: Float): Rect {
		// Starts at 101 so the first pass tries 100. Returns the bounds at the last size tried and
		// leaves the paint at it; size 0 ends the loop even if the text never fits.
		var size: Int = 101
		var textHeight = maxHeight + 1
		var textWidth = maxWidth + 1
		val rect = Rect()

		while ((textHeight >= maxHeight || textWidth >= maxWidth) && size > 0) {
			--size
			paint.setTextSize(size.toFloat())
			paint.getTextBounds(text, 0, text.length, rect)
			textWidth = rect.width().toFloat()
			textHeight = rect.height().toFloat()
		}
		return rect
	}

	// Frequency ratio of one cent
	@JvmStatic
	val ONE_CENT_BASE = Math.pow(2.0, 1.0 / 1200)

	@JvmStatic
	fun changeFreqByCents(freq_Hz: Float, cents: Float): Float {
		// e.g. 440 Hz + 1200 cents = 880 Hz; negative cents lower it.
		return (freq_Hz.toDouble() * Math.pow(ONE_CENT_BASE, cents.toDouble())).toFloat()
	}

	@JvmStatic
	fun elementHeightForNumElements(numElements: Int, height: Float, padding: Float): Float {
		// e.g. 3 elements, height 100, padding 5: (100 - 10) / 3 = 30. Zero elements divides by
		// zero.
		return (height - (numElements - 1) * padding) / numElements
	}

	@JvmStatic
	fun elementHeightForNumElementsAndPaddingProportion(
		numElements: Int,
		height: Float,
		paddingProportion: Float
	): Float {
		// Padding is a fraction of element height, e.g. 3, 100, 0.25: 100 / 3.5 ≈ 28.57.
		return height / (numElements + (numElements - 1) * paddingProportion)
	}

	// Whether a local point lies within the view's bounds, extended by slop
	@JvmStatic
	fun pointInView(
		localX: Float, localY: Float,
		slop: Float,
		viewLeft: Float, viewTop: Float,
		viewRight: Float, viewBottom: Float
	): Boolean {
		// The point is relative to the view's own origin. The left and top edges are inclusive and
		// the right and bottom exclusive, each widened by slop.
		return localX >= -slop && localY >= -slop && localX < ((viewRight - viewLeft) + slop) &&
				localY < ((viewBottom - viewTop) + slop)
	}
}
