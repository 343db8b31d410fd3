/*
 * Holds a LabelAndSwitchCell as a RecyclerView row, keeping a typed reference to it.
 */
package uk.co.welvavel.common.RecyclerView

import androidx.recyclerview.widget.RecyclerView
import uk.co.welvavel.common.cells.LabelAndSwitchCell

class LabelAndSwitchViewHolder(val labelAndSwitchCell: LabelAndSwitchCell): RecyclerView.ViewHolder(labelAndSwitchCell)
