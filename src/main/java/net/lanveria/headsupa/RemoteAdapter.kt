/*
 * Fills a RecyclerView with one row per device in items, then two fixed action rows: one to
 * monitor a new device and one to share this device. Taps on the action rows go to
 * RemoteAdapterListener. View types choose between RemoteDeviceView and ActionButton, and binding
 * casts each row to the view its position implies.
 */
package net.lanveria.headsupa

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import uk.co.welvavel.common.RecyclerView.GenericViewHolder
import uk.co.welvavel.common.cells.BaseCell

class RemoteAdapter(
        val context: Context,
        val activity: Activity,
        private val adapterListener: RemoteAdapterListener,
        private val deviceAdapterListener: RemoteDeviceView.RemoteDeviceViewListener) : RecyclerView.Adapter<GenericViewHolder>() {
    /**
     * Replacing or changing this list does not notify the adapter from within this class.
     */
    var items = ArrayList<CloudDevice.FullDetails>()

    /**
     * With 3 items there are 5 rows: 0 to 2 are devices, 3 is add and 4 is share.
     */
    override fun getItemCount() = items.size + 2

    override fun getItemViewType(position: Int) = when {
        position == items.size -> ViewType.VIEW_ADD
        position == items.size + 1 -> ViewType.VIEW_SHARE_THIS
        position in 0 until items.size -> ViewType.VIEW_DEVICE
        else -> ViewType.VIEW_DEVICE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GenericViewHolder {

        val view = when (viewType) {
            ViewType.VIEW_DEVICE -> RemoteDeviceView(deviceAdapterListener, NotifyaTheme.getInstance(), parent.context)
            // The share row's type equals VIEW_ADD, so it is also built here as an ActionButton,
            // which the casts in onBindViewHolder rely on.
            ViewType.VIEW_ADD -> ActionButton(parent.context, null)
            else -> RemoteDeviceView(deviceAdapterListener, NotifyaTheme.getInstance(), parent.context)
        }

        return GenericViewHolder(view)
    }

    override fun onBindViewHolder(holder: GenericViewHolder, position: Int) {

        // A recycled cell may still carry a click listener and state from its previous row, so
        // both are cleared before rebinding.
        if (holder.itemView is BaseCell) {
            (holder.itemView as BaseCell).setOnClickListener(null)
            (holder.itemView as BaseCell).resetToDefaults()
        }

        when {
            position == items.size -> {
                (holder.itemView as ActionButton).title = "Monitor new device"
                (holder.itemView as ActionButton).imageView.setImageResource(R.drawable.ic_plus)
                holder.itemView.setOnClickListener {
                    adapterListener.onAddRemote()
                }
            }
            position == items.size + 1 -> {
                (holder.itemView as ActionButton).title = "Share this device"
                (holder.itemView as ActionButton).imageView.setImageResource(R.drawable.ic_baseline_share_24)
                holder.itemView.setOnClickListener {
                    adapterListener.onShareThis()
                }
            }
            position in 0 until items.size -> {
                (holder.itemView as RemoteDeviceView).setDevice(items[position])
            }
        }

    }

    object ViewType {
        // View types
        const val VIEW_DEVICE = 7005
        const val VIEW_ADD = 7015
        /**
         * Same value as VIEW_ADD, so RecyclerView pools both action rows together.
         */
        const val VIEW_SHARE_THIS = 7015
    }

    interface RemoteAdapterListener {
        fun onAddRemote()
        fun onShareThis()
    }
}
