/*
 * Feeds the events list to a RecyclerView: each row gets a new EventCellView wrapped in an
 * EventViewHolder, and binding hands the event at that position to the holder.
 */
package net.lanveria.headsupa

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView


class EventAdapter : RecyclerView.Adapter<EventViewHolder>() {
    /**
     * Nothing in this class signals changes, so whoever edits or replaces this list must notify
     * the adapter before rows update.
     */
    var events = ArrayList<EventsModel.Event>() // Initialize with an empty list.

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EventViewHolder {
        val eventCell = EventCellView(NotifyaTheme.getInstance(), parent.context)
        return EventViewHolder(eventCell)
    }

    override fun onBindViewHolder(holder: EventViewHolder, position: Int) {
        val event = events[position]
        holder.bind(event)
    }

    override fun getItemCount(): Int = events.size
}
