/*
 * Binds events to its row view, forwarding only when that view is an EventCellView.
 */
package net.lanveria.headsupa

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class EventViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    fun bind(event: EventsModel.Event) {
        (itemView as? EventCellView)?.setEvent(event)
    }
}
