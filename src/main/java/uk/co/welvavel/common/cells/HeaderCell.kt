/*
 * A section header cell that reuses the label-and-image layout with header colours from the theme.
 * It uses a smaller title and places the title lower than the centre.
 */
package uk.co.welvavel.common.cells

import android.content.Context

import uk.co.welvavel.common.AppTheme

class HeaderCell(theme: AppTheme, context: Context) : LabelAndImageCell(theme, context) {

    override fun setThemeColors() {
        super.setThemeColors()
        contentColor = theme.color(AppTheme.Element.headerCellText)
        setBackgroundColor(theme.color(AppTheme.Element.headerCellBackground))
    }

    override fun positionText(l: Int, t: Int, r: Int, b: Int, selectionLeft: Int) {
        titleTextPos.x = selectionLeft.toFloat()

        // The title's vertical middle sits at two thirds of the cell height; in a 150px cell it
        // lands at y=100.
        val textBottomPos = (b - t) * 2 / 3f
        titleTextPos.y = textBottomPos - titleTextBounds.top - titleTextBounds.height() / 2
    }

    override fun getTextSize(width: Int, height: Int): Float {
        // The text size is a quarter of the height, so 150px gives 37.5px.
        return height / 2f * 0.5f
    }


    companion object {
        const val adapterViewTypeId = 300
    }
}
