/*
 * Extends the tick cell with an ImageView tinted by a theme colour and pinned to the right edge,
 * inside horizPadding. The image is created in init but is only added as a child during
 * initialize. Its bounds and tint are recomputed after the superclass lays out, on every pass.
 */
package uk.co.welvavel.common.cells

import android.content.Context
import android.graphics.PorterDuff
import android.widget.ImageView

import uk.co.welvavel.common.AppTheme
import uk.co.welvavel.common.Utils

open class LabelAndImageCell(theme: AppTheme, context: Context) : LabelAndTickCell(theme, context) {

    internal var imageColor = 0
    var imageView: ImageView

    init {
        imageView = ImageView(context)
        imageView.setId(Utils.generateViewId())
    }

    override fun initialize() {
        super.initialize()

        addView(imageView)

        setThemeColors()
    }

    override fun setThemeColors() {
        super.setThemeColors()
        imageColor = theme.color(AppTheme.Element.menuText)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)

        // The image is a square half the default cell height, vertically centred. With
        // desiredCellHeight 100, height 120, width 720 and padding 16, its bounds are 654,35 to
        // 704,85.
        val imageBoundSize = desiredCellHeight / 2f
        val imageTopPos = Math.rint(((b - t - imageBoundSize) / 2f).toDouble()).toFloat().toInt()
        val imageLeft = Math.rint((r - l - horizPadding - imageBoundSize).toDouble()).toFloat().toInt()
        val imageRight = Math.rint(imageLeft + imageBoundSize.toDouble()).toFloat().toInt()
        val imageBottom = Math.rint(imageTopPos + imageBoundSize.toDouble()).toFloat().toInt()
        imageView.layout(imageLeft, imageTopPos, imageRight, imageBottom)

        // SRC_IN keeps the image's shape and replaces its colour with imageColor.
        imageView.setColorFilter(imageColor, PorterDuff.Mode.SRC_IN)
    }

    /**
     * Applies at once; the next layout pass reapplies the same colour.
     */
    fun setImageColor(color: Int) {
        imageColor = color
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN)
    }


    companion object {
        const val adapterViewTypeId = 100
    }
}
