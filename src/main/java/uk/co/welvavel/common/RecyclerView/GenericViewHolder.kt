/*
 * Wraps any cell view as a RecyclerView row holder.
 */
package uk.co.welvavel.common.RecyclerView

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class GenericViewHolder(cell: View) : RecyclerView.ViewHolder(cell)
