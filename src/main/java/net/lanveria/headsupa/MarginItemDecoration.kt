package net.lanveria.headsupa

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Spaces rows apart: vertical pixels above the first row and below every row, horizontal pixels
 * on both sides.
 */
class MarginItemDecoration(private val vertical: Int, private val horizontal: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.top = vertical
        }
        outRect.bottom = vertical
        outRect.left = horizontal
        outRect.right = horizontal
    }
}
