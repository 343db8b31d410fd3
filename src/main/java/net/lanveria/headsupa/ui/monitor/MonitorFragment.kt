/*
 * Runs the monitoring screen: it arms and disarms recording through the host activity's appManager
 * and mirrors MainViewModel LiveData (armed state, alarm count, sound level, motion) onto the
 * bound views. The arm button checks the RECORD_AUDIO permission first, and a denied request ends
 * in a dialog that links to the app's system settings. Moving the slider writes a new dB limit to
 * appManager and caches it in dbLimit, which the level observer uses as the meter's full scale.
 * updateFromAppManager pulls the limit back whenever appManager becomes available, the sensitivity
 * changes elsewhere, or the fragment starts.
 */
package net.lanveria.headsupa.ui.monitor

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import kotlin.coroutines.CoroutineContext
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import net.lanveria.headsupa.Constants
import net.lanveria.headsupa.MainActivity
import net.lanveria.headsupa.MainViewModel
import net.lanveria.headsupa.SensitivitySliderView
import net.lanveria.headsupa.databinding.FragmentMonitorBinding

/**
 * onRequestPermissionsResult matches this request code to recognise replies to the microphone
 * request.
 */
private const val REQUEST_MIC_PERMISSION: Int = 200

class MonitorFragment : Fragment(), CoroutineScope, SensitivitySliderView.OnSliderChangedListener {

    /**
     * Parent job for every coroutine this fragment launches; coroutineContext pairs it with the
     * main dispatcher.
     */
    private var job: CompletableJob = Job()
    private val model: MainViewModel by activityViewModels()
    /**
     * Starts at the default and is replaced by updateFromAppManager or the slider; levelObserver
     * divides incoming levels by it.
     */
    private var dbLimit : Float = Constants.SettingsDefault.db_limit
    private lateinit var binding : FragmentMonitorBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentMonitorBinding.inflate(LayoutInflater.from(context))
        return binding.root
    }

    /**
     * Turning recording off skips the permission check. Turning it on needs RECORD_AUDIO, and a
     * missing grant hands off to onRequestPermissionsResult. The click is silently ignored if the
     * host isn't MainActivity or appManager is null.
     */
    private val armButtonHandler = View.OnClickListener {

        val mainActivity = (activity as? MainActivity) ?: return@OnClickListener

        val appManager = mainActivity.appManager ?: return@OnClickListener

        val localContext = context ?: return@OnClickListener

        if (appManager.recording()) {
            toggleRecording()
            return@OnClickListener
        }

        // we're not recording. If permission is granted, record
        if (ContextCompat.checkSelfPermission(
                localContext,
                android.Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            toggleRecording()
            return@OnClickListener
        }

        // Permission hasn't been granted yet. Show the system dialogue.
        Log.d(TAG, "Permission required for mic. Asking user.")
        requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_MIC_PERMISSION)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.notifyaViewGroup.armButton.setOnClickListener(armButtonHandler)
        binding.notifyaViewGroup.slider.setSliderChangedListener(this)

        // The observers are fields that outlive each view, and LiveData rejects re-adding one
        // observer under a different lifecycle owner, so earlier registrations are removed before
        // observing with the new viewLifecycleOwner.
        model.appManagerAvailable.removeObserver(appManagerAvailableObserver)
        model.armed.removeObserver(armedObserver)
        model.alarmCount.removeObserver(alarmCountObserver)
        model.level_dB.removeObserver(levelObserver)
        model.inMotion.removeObserver(motionObserver)

        model.appManagerAvailable.observe(viewLifecycleOwner, appManagerAvailableObserver)
        model.armed.observe(viewLifecycleOwner, armedObserver)
        model.alarmCount.observe(viewLifecycleOwner, alarmCountObserver)
        model.level_dB.observe(viewLifecycleOwner, levelObserver)
        model.inMotion.observe(viewLifecycleOwner, motionObserver)
        model.sensitivityExternallyUpdated.observe(viewLifecycleOwner, sensitivityExternallyUpdatedObserver)

        binding.alertsButton.setOnClickListener(alertButtonHandler)
    }

    /**
     * Clears the count through appManager and does nothing while appManager is unavailable.
     */
    private val alertButtonHandler = View.OnClickListener {
        val mainActivity = activity as? MainActivity
        val appManager = mainActivity?.appManager
        appManager?.clearLocalAlertCount()
    }

    private val appManagerAvailableObserver  = Observer<Boolean> {
        updateFromAppManager()
    }

    private val sensitivityExternallyUpdatedObserver = Observer<Int> {
        updateFromAppManager()
    }

    /**
     * One armed flag drives the button, pulse, level meter and slider, so they always switch
     * together.
     */
    private val armedObserver = Observer<Boolean> {
        binding.notifyaViewGroup.armButton.on = it
        binding.notifyaViewGroup.pulseView.active = it
        binding.notifyaViewGroup.level.active = it
        binding.notifyaViewGroup.slider.active = it
    }

    /**
     * While disarmed the badge shows 0 whatever the count; the !! assumes armed already holds a
     * value.
     */
    private val alarmCountObserver = Observer<Int> {
        if (model.armed.value!!) {
            binding.alertsButton.numAlerts = it
        }
        else {
            binding.alertsButton.numAlerts = 0
        }
    }

    /**
     * With dbLimit 60, a level of 45 gives 45/60 = 0.75, a level of 80 clamps to 60 and gives 1.0,
     * and a negative level gives 0. The 0.1 floor stops a zero or negative limit from causing
     * division by zero.
     */
    private val levelObserver = Observer<Int> {
        if (model.armed.value!!) {
            val max_dB = max(0.1f, dbLimit)
            val value_dB = min(max_dB, max(0.0f, it.toFloat()))
            binding.notifyaViewGroup.level.setLevelValue(value_dB / max_dB)
        }
        else {
            binding.notifyaViewGroup.level.setLevelValue(0f)
        }
    }

    private val motionObserver = Observer<Boolean> {
        binding.notifyaViewGroup.motionView.moving = it
    }

    /**
     * Coroutines launched here run on the UI thread as children of job.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            REQUEST_MIC_PERMISSION -> {
                // An empty grantResults array means the request was cancelled, which is treated as
                // a denial. A grant resumes the toggle the arm button started.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "Mic permission granted")
                    toggleRecording()
                }
                else {
                    Log.w(TAG, "Mic permission denied")
                    showPermissionDenied()
                }
            }
            else -> {
                Log.w(TAG, "Unknown request code: $requestCode")
            }
        }
    }

    /**
     * The activity and appManager are looked up inside the coroutine because they may have changed
     * by the time it runs.
     */
    private fun toggleRecording() {
        launch(Dispatchers.Main) {
            val mainActivity = (activity as? MainActivity) ?: return@launch
            val appManager = mainActivity.appManager ?: return@launch
            appManager.toggleRecording()
        }
    }

    private fun showPermissionDenied() {
        launch(Dispatchers.Main) {
            // Without a context, for example after detaching, no dialog is shown.
            val localContext = context ?: return@launch

            val builder = AlertDialog.Builder(localContext).apply {
                setTitle("Permission needed")
                setMessage("The Microphone permission is required to listen for door opening.")
                // Opens the app's system details page so the user can grant the microphone
                // permission by hand.
                setPositiveButton("Open Settings") { _, _ ->
                    val i = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    val uri = Uri.fromParts("package", activity?.packageName, null)
                    i.data = uri
                    startActivity(i)
                }
                setNegativeButton("Cancel") { _, _ ->
                    Log.d(TAG, "onClick: Cancelling")
                }
            }.create()
            builder.show()
        }
    }

    /**
     * Copies both the raw dB limit and its normalized slider position; if appManager isn't ready
     * yet, appManagerAvailableObserver calls this again later.
     */
    private fun updateFromAppManager() {
        val mainActivity = (activity as? MainActivity) ?: return
        val appManager = mainActivity.appManager ?: return

        dbLimit = appManager.dbLimit
        binding.notifyaViewGroup.slider.setSliderValue(appManager.dbLimit_normalized)
    }

    override fun onStart() {
        super.onStart()

        (activity as? MainActivity)?.hideMonitorBadge()

        // Refreshes on every start so changes made while the screen was hidden reach the slider
        // and meter scale.
        updateFromAppManager()
    }

    /**
     * Converts the slider position to dB through appManager, stores it there, and caches it so
     * meter scaling follows at once.
     */
    override fun onSliderValueChanged(val_normalized: Float) {
        val mainActivity = (activity as? MainActivity) ?: return
        val appManager = mainActivity.appManager ?: return

        val newDbLimit = appManager.dbFromNormalized(val_normalized)
        appManager.setDbLimit(newDbLimit)

        dbLimit = newDbLimit
    }

    /**
     * The sensitivity hint stays visible only while the slider is being dragged.
     */
    override fun onSliderStarted() {
        binding.notifyaViewGroup.sensitivityHintView.fadeIn()
    }

    override fun onSliderFinished() {
        binding.notifyaViewGroup.sensitivityHintView.fadeOut()
    }

    companion object {
        private const val TAG = "MonitorFrag"
    }
}
