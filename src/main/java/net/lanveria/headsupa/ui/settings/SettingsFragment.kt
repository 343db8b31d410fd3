/*
 * Shows the app's settings as a RecyclerView list and acts as the adapter's listener for every
 * setting change and action row. Each change callback ignores its new value and only tells the
 * activity's appManager that settings were updated. Premium status comes from the MainViewModel
 * shared with the activity: it is read once to set the adapter's unlocked state, then observed to
 * keep that state current. The binding must be set in onCreateView and the adapter attached before
 * the observer is registered, because the observer casts the recycler's adapter.
 */
package net.lanveria.headsupa.ui.settings

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import net.lanveria.headsupa.BuildConfig
import net.lanveria.headsupa.MainActivity
import net.lanveria.headsupa.MainViewModel
import net.lanveria.headsupa.NotifyaSettingsAdapter
import net.lanveria.headsupa.R
import net.lanveria.headsupa.databinding.FragmentSettingsBinding

class SettingsFragment : Fragment(), NotifyaSettingsAdapter.SettingsAdapterListener {
    private val model: MainViewModel by activityViewModels()

    /**
     * Kept in a field so the same observer instance is registered with the view lifecycle in
     * onViewCreated.
     */
    private val isPremiumObserver = Observer<Boolean> { premium ->
        handlePremiumChanged(premium)
    }

    private lateinit var binding: FragmentSettingsBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentSettingsBinding.inflate(LayoutInflater.from(context))
        return binding.root
    }

    /**
     * Runs on every start, so the badge is shown again whenever the user returns to this screen.
     */
    override fun onStart() {
        super.onStart()

        (activity as? MainActivity)?.showMonitorBadge()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val adapter = NotifyaSettingsAdapter(this, requireContext(), requireActivity())
        // Falls back to locked when isPremium() returns null or its value has not been set yet.
        adapter.isUnlocked = model.isPremium()?.value ?: false

        binding.settingsRecycler.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        binding.settingsRecycler.adapter = adapter

        // Registered after the adapter is attached, so handlePremiumChanged can rely on the cast;
        // with no view-model data nothing is observed and the adapter stays as set above.
        model.isPremium()?.observe(viewLifecycleOwner, isPremiumObserver)
    }

    /**
     * The value is not used here or in the other change callbacks; appManager is expected to
     * reread the settings itself.
     */
    override fun onPlayAlertSoundChanged(value: Boolean) {
        notifySettingsChanged()
    }

    override fun onKeepScreenOnChanged(value: Boolean) {
        notifySettingsChanged()
    }

    override fun onRunInBackgroundChanged(value: Boolean) {
        notifySettingsChanged()
    }

    override fun onDisableWhenMovingChanged(value: Boolean) {
        notifySettingsChanged()
    }

    override fun onShowOnboarding() {
        (activity as? MainActivity)?.showOnboardingIfRequired()
    }

    /**
     * Builds an email draft whose body carries device model, manufacturer, SDK level, version code
     * and premium flag, then lets the user pick an app.
     */
    override fun onFeedback() {

        val subject = "Feedback " + resources.getString(R.string.app_name) + " Android"
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.type = "plain/text"
        // The mailto scheme with ACTION_SENDTO limits the choices to apps that handle email.
        intent.data = Uri.parse("mailto:")
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@mail.example"))
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        var report = "Model: " + Build.MODEL
        report += "\nManufacturer: " + Build.MANUFACTURER
        report += "\nOS Version: " + Build.VERSION.SDK_INT
        report += "\nNotifya Version: " + BuildConfig.VERSION_CODE
        report += "\nPro: " + (model.isPremium()?.value ?: false).toString()

        intent.putExtra(Intent.EXTRA_TEXT, report
                + "\n\nWe welcome any feedback you might have, and will do our best to solve any problems for you:\n\n")
        startActivity(Intent.createChooser(intent, "Send mail..."))
    }

    override fun onPrivacy() {
        val privacyIntent = Intent(Intent.ACTION_VIEW)
        privacyIntent.data = Uri.parse("https://site.example/app/privacy/index.html")
        startActivity(privacyIntent)
    }

    override fun onCalibrationChanged(value: Float) {
        notifySettingsChanged()
    }

    override fun onMqttEnabledChanged(value: Boolean) {
        notifySettingsChanged()
    }

    override fun onMqttHostChanged(value: String) {
        notifySettingsChanged()
    }

    override fun onMqttPortChanged(value: String) {
        notifySettingsChanged()
    }

    override fun onMqttUserChanged(value: String) {
        notifySettingsChanged()
    }

    override fun onMqttPassChanged(value: String) {
        notifySettingsChanged()
    }

    /**
     * Saves settings first, then starts the purchase flow; nothing happens if the activity or its
     * billing repository is missing.
     */
    override fun onPremium() {
        notifySettingsChanged()
        (activity as? MainActivity)?.appManager?.notifyaBillingRepository?.buySku(
            requireActivity(), "notifya_premium")
    }

    override fun onAlertSoundChanged(value: String) {
        notifySettingsChanged()
    }

    /**
     * The safe-call chain makes this a no-op when the fragment is detached or hosted outside
     * MainActivity.
     */
    private fun notifySettingsChanged() {
        (activity as? MainActivity)?.appManager?.settingsUpdated()
    }

    // Keeps the adapter's unlocked state in sync with the premium status
    private fun handlePremiumChanged(premium: Boolean) {
        val adapter = binding.settingsRecycler.adapter as NotifyaSettingsAdapter

        // Only assigns on a real change, since LiveData redelivers the current value each time the
        // view starts.
        if (premium != adapter.isUnlocked) {
            adapter.isUnlocked = premium
        }
    }
}
