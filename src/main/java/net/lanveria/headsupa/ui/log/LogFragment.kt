/*
 * Shows the event log held by the activity-scoped MainViewModel in a vertical RecyclerView,
 * replacing the adapter's whole list and redrawing every row on each update of model.events. The
 * clear button asks the model to empty the events. Starting the fragment asks a MainActivity host
 * to show its monitor badge.
 */
package net.lanveria.headsupa.ui.log

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager

import net.lanveria.headsupa.EventAdapter
import net.lanveria.headsupa.MainActivity
import net.lanveria.headsupa.MainViewModel
import net.lanveria.headsupa.MarginItemDecoration
import net.lanveria.headsupa.R
import net.lanveria.headsupa.databinding.FragmentLogBinding

class LogFragment : Fragment() {

    private lateinit var binding : FragmentLogBinding
    /**
     * Scoped to the activity, so this fragment shares one MainViewModel instance with the activity
     * and its other fragments.
     */
    private val model: MainViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentLogBinding.inflate(LayoutInflater.from(context))
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val adapter = EventAdapter()

        // Tied to the view lifecycle, so the observer stops when the view is destroyed, and a
        // recreated view registers a new one.
        model.events.observe(viewLifecycleOwner) {
            adapter.events = it
            adapter.notifyDataSetChanged()
        }

        binding.logRecycler.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        binding.logRecycler.adapter = adapter

        binding.logRecycler.addItemDecoration(MarginItemDecoration(resources
            .getDimensionPixelSize(R.dimen.cell_vertical_margin), 0))

        binding.clearButton.setOnClickListener {
            model.clearEvents()
        }
    }

    /**
     * The as? cast makes the badge call a no-op when the host is not a MainActivity.
     */
    override fun onStart() {
        super.onStart()
        (activity as? MainActivity)?.showMonitorBadge()
    }
}
