/*
 * Holds a HeaderCell as a RecyclerView section row with typed access.
 */
package uk.co.welvavel.common.RecyclerView

import androidx.recyclerview.widget.RecyclerView
import uk.co.welvavel.common.cells.HeaderCell

class SectionHeaderViewHolder(val headerCell: HeaderCell): RecyclerView.ViewHolder(headerCell)
