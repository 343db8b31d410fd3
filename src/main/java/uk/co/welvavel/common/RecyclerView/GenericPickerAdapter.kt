/*
 * Shows a picker list in a RecyclerView. Adapter position 0 is always a header cell showing the
 * title, and each later position p shows items[p - 1] in a LabelAndImageCell. getItemViewType
 * picks the cell type, onCreateViewHolder builds the matching cell, and onBindViewHolder fills it
 * and sends clicks to itemSelectedListener. Items are kept in the adapter's own list, which
 * updateDataSet replaces.
 */
package uk.co.welvavel.common.RecyclerView

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import uk.co.welvavel.common.AppTheme
import uk.co.welvavel.common.cells.HeaderCell
import uk.co.welvavel.common.cells.LabelAndImageCell

class GenericPickerAdapter(
        val theme: AppTheme,
        val title: String,
        val selectionEnabled: Boolean,
        initialItems: List<Item>,
        val itemSelectedListener: ItemSelectedListener): RecyclerView.Adapter<GenericViewHolder>() {

    val items: MutableList<Item> = ArrayList()

    data class Item(
            val key: Any,
            val title: String,
            val subTitle: String?,
            val imageResource: Int,
            val isSelected: Boolean)

    interface ItemSelectedListener {
        fun onItemSelected(index: Int, item: Item)
    }

    init {
        items.addAll(initialItems)
    }

    override fun getItemCount(): Int {
        // The extra row is the header. For example, 3 items give 4 rows, and an empty list still
        // shows the header.
        return items.size + 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GenericViewHolder {
        val cell =
                when(viewType) {
                    CELL_TYPE_DEFAULT -> LabelAndImageCell(theme, parent.context)
                    CELL_TYPE_HEADER -> HeaderCell(theme, parent.context)
                    else -> LabelAndImageCell(theme, parent.context)
                }

        return GenericViewHolder(cell)
    }

    override fun onBindViewHolder(holder: GenericViewHolder, position: Int) {
        if (position == 0) {
            (holder.itemView as HeaderCell).title = title
        } else {
            // The casts hold because getItemViewType gives the header type only at position 0.
            val cell = holder.itemView as LabelAndImageCell
            // Shifts past the header, so position 1 maps to items[0].
            val index: Int = position - 1

            cell.title = items[index].title
            cell.subTitle = items[index].subTitle ?: ""

            cell.setSelectionEnabled(selectionEnabled)
            cell.setIsMarkedSelected(items[index].isSelected)

            // An imageResource of 0 means no image. The transparent fill keeps a recycled cell
            // from showing an earlier row's image.
            if (items[index].imageResource != 0) {
                cell.imageView.setImageResource(items[index].imageResource)
            } else {
                cell.imageView.setImageResource(android.R.color.transparent)
            }

            cell.setOnClickListener {
                // Reports the index into items, not the adapter position.
                itemSelectedListener.onItemSelected(index, items[index])
            }
        }
    }

    fun updateDataSet(newItems: List<Item>) {
        // Clears and refills the same list, so the items reference stays the same.
        this.items.clear()
        this.items.addAll(newItems)
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            CELL_TYPE_HEADER
        } else {
            CELL_TYPE_DEFAULT
        }
    }

    companion object {
        private const val CELL_TYPE_DEFAULT = 100
        private const val CELL_TYPE_HEADER = 300
    }
}
