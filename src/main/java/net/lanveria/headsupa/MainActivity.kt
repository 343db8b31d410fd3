/*
 * Main screen that hosts the bottom navigation bar and keeps its badges in step with
 * MainViewModel's LiveData. onCreate locks narrow screens to portrait, sets up navigation and
 * registers observers that add, number or remove the monitor and remote badges. onStart starts and
 * binds HeadsUpService. When the binding connects, the service's AppManager is handed to the view
 * model, and any pending dynamic link can then add a remote through the cloud manager. onStop
 * either stops the service or saves cloud state, then unbinds, so each start pairs with one bind
 * and one unbind.
 */
package net.lanveria.headsupa

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.MotionEvent
import android.view.WindowManager
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.navigation.findNavController
import androidx.navigation.ui.setupWithNavController
import androidx.preference.PreferenceManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.ktx.Firebase

class MainActivity : AppCompatActivity() {
    val model : MainViewModel by viewModels()
    /**
     * Set only after the battery-optimization settings screen has actually been launched, so the
     * request is shown at most once per activity instance.
     */
    private var mAskedBackgroundPermission = false
    /**
     * Cleared on every onResume and set when onboarding is launched, so one resume cannot start
     * OnboardingActivity twice.
     */
    private var mLaunchedOnboarding = false
    /**
     * Written by mConnection; mBound turns true only when the binder yields a non-null service,
     * and it is cleared on disconnect and in onStop.
     */
    internal var mService: HeadsUpService? = null
    internal var mBound: Boolean = false
    /**
     * Toggled by showMonitorBadge and hideMonitorBadge; the monitor badge appears only while this
     * flag and model.armed are both true.
     */
    private var displayMonitorBadge = false

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate $this")
        super.onCreate(savedInstanceState)

        NotifyaTheme.getInstance().loadColors(this)

        // Width in dp is pixels divided by density: 1080 px at density 2.625 gives about 411 dp,
        // under 700, so the screen is locked to portrait, while 1280 px at density 1.0 gives 1280
        // dp and rotation stays free.
        var displayMetrics = this.resources.displayMetrics
        val dpHeight = displayMetrics.heightPixels / displayMetrics.density
        val dpWidth = displayMetrics.widthPixels / displayMetrics.density

        Log.d(TAG, "Main screen w: $dpWidth, h: $dpHeight")

        if (dpWidth < 700) {
            requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        setContentView(R.layout.activity_main)

        val navView: BottomNavigationView = findViewById(R.id.nav_view)
        val navController = findNavController(R.id.nav_host_fragment)
        navView.setupWithNavController(navController)

        // Observers are tied to this activity's lifecycle, so they receive values only while it is
        // at least started and are removed when it is destroyed.
        model.armed.observe(this, armedObserver)
        model.anyRemoteMonitored.observe(this, anyRemoteMonitoredObserver)
        model.alarmCount.observe(this, alarmCountObserver)
        model.remoteAlarmCount.observe(this, remoteAlarmCountObserver)
        model.settingsUpdated.observe(this, settingsUpdatedObserver)

        Log.d(TAG, "Premium status during create: ${model.isPremium()?.value}")
    }

    /**
     * When armed becomes true, asks the user to exempt the app from battery optimizations unless
     * it already is, then redraws the monitor badge whatever the value.
     */
    private val armedObserver = Observer<Boolean> { v ->
        if (v && !mAskedBackgroundPermission) {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager

            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                val intent = Intent()
                intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                intent.data = Uri.parse("package:$packageName")
                startActivity(intent)
                mAskedBackgroundPermission = true
            }
        }

        updateMonitorBadge()
    }

    /**
     * Shows a plain red badge on the remote tab while any remote is monitored and removes it
     * otherwise; remoteAlarmCountObserver later adds or clears the number on that badge.
     */
    private val anyRemoteMonitoredObserver = Observer<Boolean> {v ->
        val navView: BottomNavigationView = findViewById(R.id.nav_view)
        if (v) {
            navView.getOrCreateBadge(R.id.navigation_remote).apply {
                this.backgroundColor = Color.RED
            }
        } else {
            navView.removeBadge(R.id.navigation_remote)
        }
    }

    private val alarmCountObserver = Observer<Int> {
        updateMonitorBadge()
    }

    /**
     * Ignores counts while no remote is monitored, so a count cannot create a badge that
     * anyRemoteMonitoredObserver has removed; a count of 3 shows "3", and 0 leaves the badge as a
     * dot.
     */
    private val remoteAlarmCountObserver = Observer<Int> {
        if (model.anyRemoteMonitored.value == true) {
            val navView: BottomNavigationView = findViewById(R.id.nav_view)
            if (it > 0) {
                navView.getOrCreateBadge(R.id.navigation_remote).apply {
                    this.number = it
                }
            } else {
                navView.getOrCreateBadge(R.id.navigation_remote).apply {
                    this.clearNumber()
                }
            }
        }
    }

    private val settingsUpdatedObserver = Observer<Int> {
        updateFromPreferences()
    }

    private val isPremiumObserver = Observer<Boolean> {
        Log.d(TAG, "Premium state is: $it")
    }

    /**
     * Null unless a connected binding exists, so callers such as onStop do nothing when the
     * service is not available.
     */
    val appManager: AppManager?
        get() = if (mBound && mService != null) mService!!.appManager else null

    /**
     * Runs on each successful connection: it gives the AppManager to the model, marks it
     * available, and only then registers the premium observer, because isPremium depends on the
     * manager being set.
     */
    private fun onServiceConnected() {
        val am = appManager ?: return
        model.setAppManager(am)

        model.appManagerAvailable.value = true

        model.isPremium()?.observe(this, isPremiumObserver)
    }

    /** Defines callbacks for service binding, passed to bindService()  */
    private val mConnection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName,
                                        service: IBinder) {
            // We've bound to HeadsUpService, cast the IBinder and get the HeadsUpService instance
            Log.d(TAG, "onServiceConnected")
            // The cast requires the service to return its LocalBinder, which holds for a binding
            // within the same process.
            val binder = service as HeadsUpService.LocalBinder
            mService = binder.getService()
            mService?.let {
                mBound = true
                Log.d(TAG, "Bound to service")
                onServiceConnected()

            } ?: Log.e(TAG, "Error binding to service (null)")
        }

        // Only the flags are reset; mService keeps its reference, but appManager still returns
        // null because mBound is false.
        override fun onServiceDisconnected(arg0: ComponentName) {
            mBound = false
            model.appManagerAvailable.value = false
            Log.d(TAG, "Service disconnected")
        }
    }

    override fun onStart() {
        super.onStart()
        Log.d(TAG, "onStart $this")
        // Starting the service before binding keeps it alive after unbindService in onStop until
        // stopService is called, so monitoring can go on in the background.
        startService(Intent(this, HeadsUpService::class.java))

        // Bind to HeadsUpService
        Intent(this, HeadsUpService::class.java).also { intent ->
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE)
        }

        // Runs on every start; the link is acted on only if the binding has already connected when
        // the success listener fires.
        handleDynamicLink()
    }

    override fun onStop() {
        super.onStop()
        Log.d(TAG, "onStop: $this")

        // If updateMonitoringState returns false the service is stopped; otherwise it keeps
        // running and the cloud manager's state is saved first.
        appManager?.let {
            if (!it.updateMonitoringState()) {
                Log.d(TAG, "Stopping service")
                stopService(Intent(this, HeadsUpService::class.java))
            } else {
                it.cloudManager.save()
            }
        }

        // Always unbinds, matching the bindService call in onStart, and clears mBound at once
        // because onServiceDisconnected is not called for a deliberate unbind.
        unbindService(mConnection)
        mBound = false
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy $this")
    }


    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume  $this Thread = ${Thread.currentThread().id}")

        // Applies keep_screen_on on each resume; onPause clears the flag again, so the screen is
        // held on only while this activity is in the foreground.
        updateFromPreferences()

        mLaunchedOnboarding = false
        showOnboardingIfRequired()
    }

    private fun updateFromPreferences() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)

        if (prefs.getBoolean("keep_screen_on", false)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    override fun onPause() {
        super.onPause()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        Log.d(TAG, "onPause $this")
    }

    fun showMonitorBadge() {
        displayMonitorBadge = true
        updateMonitorBadge()
    }

    fun hideMonitorBadge() {
        displayMonitorBadge = false
        updateMonitorBadge()
    }

    private fun updateMonitorBadge() {
        val navView: BottomNavigationView = findViewById(R.id.nav_view)

        // A null armed value counts as false and a null alarm count as 0; for example, armed true,
        // badge enabled and count 2 gives a red badge showing 2, while count 0 gives a red dot.
        if (displayMonitorBadge && (model.armed.value?:false)) {
            navView.getOrCreateBadge(R.id.navigation_monitor).apply {
                backgroundColor = Color.RED
            }

            val c = model.alarmCount.value?:0

            if (c > 0) {
                navView.getOrCreateBadge(R.id.navigation_monitor).apply {
                    this.number = c
                }
            } else {
                navView.getOrCreateBadge(R.id.navigation_monitor).apply {
                    this.clearNumber()
                }
            }
        } else {
            navView.removeBadge(R.id.navigation_monitor)
        }
    }

    /**
     * Reads any Firebase dynamic link from the current intent and, when bound, passes it to
     * CloudManager.addRemote, then reports the result in a dialog; a null result shows nothing.
     */
    private fun handleDynamicLink() {
        Firebase.dynamicLinks
            .getDynamicLink(intent)
            .addOnSuccessListener(this) { pendingDynamicLinkData ->
                // Get deep link from result (may be null if no link is found)
                var deepLink: Uri? = null
                if (pendingDynamicLinkData != null) {
                    deepLink = pendingDynamicLinkData.link
                    Log.d(TAG, "Got the dynamic link with url: $deepLink")

                    if (deepLink != null) {
                        if (mBound) {
                            mService?.appManager?.cloudManager?.let {
                                val result = it.addRemote(deepLink)
                                if (result != null) {
                                    val builder = AlertDialog.Builder(this)
                                    val text: String = when (result) {
                                        CloudManager.AddRemoteResult.Success -> {
                                            // Clearing the intent data after a successful add
                                            // stops the same link from being processed again on
                                            // the next onStart, since getDynamicLink reads this
                                            // intent.
                                            intent.setData(null)
                                            "Added remote"
                                        }
                                        CloudManager.AddRemoteResult.DeviceExists -> {
                                            "Device already exists"
                                        }
                                        CloudManager.AddRemoteResult.InvalidCode -> {
                                            "Invalid code"
                                        }
                                        CloudManager.AddRemoteResult.LinkFetchFailed -> {
                                            "Failed to fetch link"
                                        }
                                        CloudManager.AddRemoteResult.AddingLocal -> {
                                            "Cannot add local"
                                        }
                                    }
                                    builder.setMessage(text).apply {
                                        // Pressing OK after any result other than Success finishes
                                        // the activity; after Success the activity stays open.
                                        setPositiveButton("OK", fun (_, _) {
                                            if (result != CloudManager.AddRemoteResult.Success) {
                                                finish()
                                            }
                                        })
                                    }
                                    val dialog = builder.create()
                                    dialog.setTitle("Add remote result from dl")
                                    dialog.show()
                                }
                            }
                        }

                    } else {
                        Log.w(TAG, "Dynamic link has null uri")
                    }
                } else {
                    Log.d(TAG, "Dynamic link empty")
                }
            }
            .addOnFailureListener(this) { e ->
                Log.w(TAG,  "getDynamicLink:onFailure", e)
            }
    }

    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        // Stores the time of every touch in the model before normal dispatch, without consuming
        // the event.
        model.lastTouch.value = System.currentTimeMillis()
        return super.dispatchTouchEvent(event)
    }

    companion object {
        private const val TAG = "MA"
    }

    /**
     * The preference defaults to true, so the first run shows onboarding; it is written false
     * before launching, so later resumes skip it unless the preference is set back to true.
     */
    fun showOnboardingIfRequired() {
        if (mLaunchedOnboarding) {
            return
        }

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)

        val showOnboarding = prefs.getBoolean("show_onboarding", true)

        if (showOnboarding) {
            Log.d(TAG, "Showing onboarding. Manual = $showOnboarding")

            val editor = prefs.edit()
            editor.putBoolean("show_onboarding", false)
            editor.apply()

            mLaunchedOnboarding = true

            startActivity(Intent(this, OnboardingActivity::class.java))
        }
    }
}
