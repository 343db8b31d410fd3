/*
 * Shows the user's remote devices from the activity-shared MainViewModel in a RecyclerView and
 * forwards user actions (swipe-to-delete, monitor toggles, clearing alerts, sharing this device's
 * link, adding a remote by code) to the host MainActivity's appManager. Every action quietly does
 * nothing if the host is not a MainActivity or its appManager is null. Sharing and adding are
 * gated by needPremium, which reads a flag kept current by an observer registered in
 * onViewCreated. The add-remote lookup runs as a coroutine on the fragment's own Job, which
 * onDestroy cancels.
 */
package net.lanveria.headsupa.ui.remote

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import net.lanveria.headsupa.CloudManager
import net.lanveria.headsupa.MainActivity
import net.lanveria.headsupa.MainViewModel
import net.lanveria.headsupa.MarginItemDecoration
import net.lanveria.headsupa.R
import net.lanveria.headsupa.RemoteAdapter
import net.lanveria.headsupa.RemoteDeviceView
import net.lanveria.headsupa.databinding.FragmentRemoteBinding
import uk.co.welvavel.common.RecyclerView.SwipeToDeleteCallback

/**
 * Implements the device-view and adapter listener interfaces so row controls call straight back
 * into this fragment.
 */
class RemoteFragment : Fragment(), CoroutineScope,
    RemoteDeviceView.RemoteDeviceViewListener,
    RemoteAdapter.RemoteAdapterListener {

    /**
     * Assigned in onCreateView, so reading it before that throws.
     */
    private lateinit var binding: FragmentRemoteBinding
    /**
     * Scoped to the activity, so this fragment sees the same remoteDevices and premium state as
     * the activity's other users of the model.
     */
    private val model: MainViewModel by activityViewModels()
    private val job = Job()
    /**
     * Coroutines launched here run on the main thread and share the one job, cancelled in
     * onDestroy.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View {
        // Inflated without a parent container, and the fragment manager attaches the returned root
        // itself.
        binding = FragmentRemoteBinding.inflate(LayoutInflater.from(context))
        return binding.root
    }

    override fun onViewCreated(view: View, state: Bundle?) {
        super.onViewCreated(view, state)

        val adapter = RemoteAdapter(requireContext(), requireActivity(), this, this)
        // Bound to the view lifecycle, so updates stop once the view is destroyed; each emission
        // replaces the whole list and rebinds every row.
        model.remoteDevices.observe(viewLifecycleOwner, Observer { list ->
            adapter.items = list
            adapter.notifyDataSetChanged()
        })
        binding.remotesRecycler.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        binding.remotesRecycler.adapter = adapter

        // Only left swipes are handled, and the zero drag flags mean rows cannot be reordered.
        val swipeHandler = object: SwipeToDeleteCallback(requireContext(), 0, ItemTouchHelper.LEFT) {
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                val itemsCount = adapter.items.size
                val pos = viewHolder.adapterPosition
                // adapterPosition is -1 while a row is being removed or rebound, and a stale
                // position could exceed a shortened list, so both ends are checked.
                if (pos<0 || pos>=itemsCount) {
                    Log.w(TAG, "Adapter position not in items range")
                } else {
                    val deviceId = adapter.items[viewHolder.adapterPosition].main.id
                    (activity as? MainActivity)?.let { activity ->
                        activity.appManager?.let { m ->
                            Log.d(TAG, "User asked to delete device with id $deviceId")
                            // The row is not removed from the adapter here; the list changes only
                            // when remoteDevices emits a new value.
                            m.removeRemoteDevice(deviceId)
                        }
                    }
                }
            }
        }
        ItemTouchHelper(swipeHandler).attachToRecyclerView(binding.remotesRecycler)

        // The margin dimension is doubled, so a 6px cell_vertical_margin becomes 12px of spacing.
        val fullSpacing = resources.getDimensionPixelSize(R.dimen.cell_vertical_margin)*2
        binding.remotesRecycler.addItemDecoration(MarginItemDecoration(fullSpacing, 0))

        // If isPremium() returns null no observer is added, isPremium stays false, and every gated
        // action starts a purchase instead.
        model.isPremium()?.observe(viewLifecycleOwner, isPremiumObserver)
    }

    /**
     * Stays false until the observer delivers a value.
     */
    private var isPremium = false
    private val isPremiumObserver = Observer<Boolean> { premium -> isPremium = premium }

    /**
     * Shares this device's full link URL and short code through the system chooser.
     */
    override fun onShareThis() {
        if (needPremium()) return
        (activity as? MainActivity)?.let { activity ->
            activity.appManager?.let { m ->
                val linkCode = m.cloudManager.getLinkShortCode()
                // An empty short code means nothing is shared.
                if (linkCode.isNotEmpty()) {
                    val sendIntent: Intent = Intent().apply {
                        action = Intent.ACTION_SEND
                        putExtra(Intent.EXTRA_SUBJECT, "Get Notifya alerts from me")
                        putExtra(Intent.EXTRA_TEXT, "Get Notifya alerts from me by opening the link on your device:\n\n${m.cloudManager.getLinkFullUrl()}\n\nYou can also enter the identifier code below directly into the Notifya app (the code is Case Sensitive!):\n\n${m.cloudManager.getLinkShortCode()}")
                        type = "text/plain"
                    }
                    val shareIntent = Intent.createChooser(sendIntent, null)
                    startActivity(shareIntent)
                }
            }
        }
    }

    override fun onAddRemote() {
        if (needPremium()) return
        (activity as? MainActivity)?.let { activity ->
            activity.appManager?.let { m ->
                val builder = AlertDialog.Builder(activity)
                // A null root is passed because the AlertDialog supplies the parent for this view.
                val vw: View = layoutInflater.inflate(R.layout.alert_dialog_with_edittext, null)
                val editText: EditText = vw.findViewById(R.id.editText)
                editText.hint = "Identifier code (case sensitive)"
                builder.setView(vw)
                builder.setTitle("Enter identifier for remote device")
                builder.setPositiveButton("OK") { _, _ ->
                    val code = editText.text.toString()
                    // Empty or whitespace-only input closes the dialog without any lookup.
                    if (!code.isBlank()) {
                        // Runs in this fragment's scope, so cancelling job in onDestroy also stops
                        // an unfinished lookup.
                        launch(Dispatchers.Main) {
                            val addResult = m.cloudManager.addRemote(code)
                            // addRemote turns a cancelled lookup into a result; no dialog then.
                            ensureActive()
                            val remoteAdded = addResult == CloudManager.AddRemoteResult.Success

                            val alertDlg = AlertDialog.Builder(activity)
                            // LinkFetchFailed and InvalidCode share one message, so the user
                            // cannot tell a failed fetch from a bad code.
                            val alertMsg =
                                when (addResult) {
                                    CloudManager.AddRemoteResult.Success -> "Added remote device successfully"
                                    CloudManager.AddRemoteResult.AddingLocal -> "Sorry, that code is for this device"
                                    CloudManager.AddRemoteResult.DeviceExists -> "The code you entered is for a device you have already added"
                                    CloudManager.AddRemoteResult.LinkFetchFailed, CloudManager.AddRemoteResult.InvalidCode -> "Sorry, that code is not recognised"
                                }
                            alertDlg.setMessage(alertMsg).setPositiveButton("OK") { dialog, id -> }
                            val alert = alertDlg.create()
                            // The title follows remoteAdded, so DeviceExists, for example, shows
                            // "Problem adding remote" with the already-added message.
                            if (remoteAdded) {
                                alert.setTitle("Remote added")
                            } else {
                                alert.setTitle("Problem adding remote")
                            }
                            alert.show()
                        }
                    }
                }
                builder.setNegativeButton("Cancel") { dialog, id -> }
                builder.show()
            }
        }
    }

    /**
     * Runs every time the fragment becomes visible, so the badge is shown again after returning
     * from another screen.
     */
    override fun onStart() {
        super.onStart()
        (activity as? MainActivity)?.showMonitorBadge()
    }

    override fun onDestroy() {
        // Cancels the job before the fragment is torn down, so a pending add never builds its
        // result dialog against a dead activity.
        job.cancel()
        super.onDestroy()
    }

    /**
     * Forwards the row's monitoring toggle for that device id to appManager.
     */
    override fun onMonitorChanged(deviceId: String, value: Boolean) {
        (activity as? MainActivity)?.let { activity ->
            activity.appManager?.updateRemoteMonitoring(deviceId, value)
        }
    }

    /**
     * Forwards a clear of that device's event count to appManager.
     */
    override fun onAlertsCleared(deviceId: String) {
        (activity as? MainActivity)?.let { activity ->
            activity.appManager?.clearRemoteEventCount(deviceId)
        }
    }

    /**
     * Returns false when premium. Otherwise it starts the "notifya_premium" purchase flow and
     * returns true so the caller aborts; the purchase is not awaited, so the user has to repeat
     * the action afterwards.
     */
    private fun needPremium(): Boolean {
        if (isPremium) return false
        (activity as? MainActivity)?.let { activity ->
            activity.appManager?.let { m ->
                m.notifyaBillingRepository.buySku(requireActivity(), "notifya_premium")
            }
        }
        return true
    }

    companion object {
        /**
         * Log tag for the swipe-delete messages.
         */
        private const val TAG = "RemoteFragment"
    }
}
