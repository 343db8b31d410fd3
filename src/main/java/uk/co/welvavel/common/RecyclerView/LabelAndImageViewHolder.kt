/*
 * Holds a LabelAndImageCell as a RecyclerView row, keeping a typed reference to it.
 */
package uk.co.welvavel.common.RecyclerView

import androidx.recyclerview.widget.RecyclerView
import uk.co.welvavel.common.cells.LabelAndImageCell

class LabelAndImageViewHolder(val labelAndImageCell: LabelAndImageCell): RecyclerView.ViewHolder(labelAndImageCell)
