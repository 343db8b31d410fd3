/*
 * Builds the rows of a settings list for a RecyclerView and keeps each row's value in the app's
 * default SharedPreferences. The list has switches for alert sound, screen, background running,
 * movement and Home Assistant MQTT, entry cells for the MQTT host, port, user and password, two
 * spacer rows, action buttons, and a premium row shown only while locked. A name-to-position map
 * built by initLookup decides which rows exist and in what order. getItemViewType,
 * onCreateViewHolder and onBindViewHolder all read that map to pick the cell class and fill it.
 * Every edit is written to preferences first and then passed to SettingsAdapterListener.
 */
package net.lanveria.headsupa

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.ViewGroup

import androidx.core.content.edit
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView

import uk.co.welvavel.common.RecyclerView.GenericViewHolder
import uk.co.welvavel.common.cells.BaseCell
import uk.co.welvavel.common.cells.BlankCell
import uk.co.welvavel.common.cells.FloatEntryCell
import uk.co.welvavel.common.cells.IntEntryCell
import uk.co.welvavel.common.cells.LabelAndLabelCell
import uk.co.welvavel.common.cells.LabelAndSwitchCell
import uk.co.welvavel.common.cells.LabelCell
import uk.co.welvavel.common.cells.PremiumCell
import uk.co.welvavel.common.cells.StringEntryCell

/**
 * The listener receives every preference change and button tap, and the activity is handed to the
 * numeric and text entry cells when they are built.
 */
class NotifyaSettingsAdapter(
    private val adapterListener: SettingsAdapterListener,
    val context: Context,
    val activity: Activity
) : RecyclerView.Adapter<GenericViewHolder>() {
    companion object {
        private const val TAG = "NotifyaSettingsAdapter"
    }

    /**
     * Maps a row key to its adapter position, or to -1 when the row is hidden; getItemViewType and
     * onBindViewHolder compare positions against these values.
     */
    private val itemLookup = HashMap<String, Int>()

    /**
     * Number of visible rows, counted from the map by initLookup; getItemCount returns it
     * directly.
     */
    var numItems = 0

    /**
     * Changing the lock state rebuilds the map, because the premium row is added or removed and
     * every other row moves by one position.
     */
    var isUnlocked = false
        set(value) {
            field = value
            initLookup()
        }

    init {
        // The map must exist before the RecyclerView asks for the item count or view types.
        initLookup()
    }

    // Assigns each row its position; -1 marks rows that are not shown
    private fun initLookup() {
        itemLookup.clear()
        // Starting at -1 and pre-incrementing gives the first shown row position 0, so positions
        // stay contiguous whatever rows are hidden.
        var counter = -1
        // While locked the premium row takes position 0, so play_alert_sound is 1 and feedback is
        // 14, giving 15 rows; once unlocked play_alert_sound is 0 and feedback is 13, giving 14
        // rows.
        if (!isUnlocked) {
            itemLookup["premium"] = ++counter
        } else {
            itemLookup["premium"] = -1
        }
        itemLookup["play_alert_sound"] = ++counter
        itemLookup["screen"] = ++counter
        itemLookup["run_in_background"] = ++counter
        itemLookup["disable_when_moving"] = ++counter
        // Calibration is given -1 and no counter value, so it takes no position and is left out of
        // the count.
        itemLookup["calibration"] = -1
        itemLookup["mqtt_enabled"] = ++counter
        itemLookup["mqtt_host"] = ++counter
        itemLookup["mqtt_port"] = ++counter
        itemLookup["mqtt_user"] = ++counter
        itemLookup["mqtt_pass"] = ++counter
        itemLookup["blank1"] = ++counter
        itemLookup["blank2"] = ++counter
        itemLookup["show_onboarding"] = ++counter
        itemLookup["privacy"] = ++counter
        itemLookup["feedback"] = ++counter

        numItems = 0

        // Only non-negative positions are counted, so keys set to -1 add nothing to numItems.
        itemLookup.forEach {
            if (it.value > -1) {
                ++numItems
            }
        }

        // Redraws the whole list, since any rebuild can shift every position.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return numItems
    }

    override fun getItemViewType(position: Int): Int {
        // A position that matches no key keeps 0, which onCreateViewHolder handles through its
        // else branch with a switch cell.
        var type = 0

        // The key groups here must match the casts in onBindViewHolder; moving a key to another
        // cell type in only one place causes a ClassCastException when binding.
        if (itemLookup["premium"] != null && position == itemLookup["premium"]!!) {
            type = PremiumCell.adapterViewTypeId
        } else if ((itemLookup["play_alert_sound"] != null && position == itemLookup["play_alert_sound"]!!) ||
            (itemLookup["screen"] != null && position == itemLookup["screen"]!!) ||
            (itemLookup["run_in_background"] != null && position == itemLookup["run_in_background"]!!) ||
            (itemLookup["disable_when_moving"] != null && position == itemLookup["disable_when_moving"]!!) ||
            (itemLookup["mqtt_enabled"] != null && position == itemLookup["mqtt_enabled"]!!)
        ) {
            type = LabelAndSwitchCell.adapterViewTypeId
        } else if (itemLookup["blank1"] != null && position == itemLookup["blank1"]!! ||
            itemLookup["blank2"] != null && position == itemLookup["blank2"]!!
        ) {
            type = BlankCell.adapterViewTypeId
        } else if (itemLookup["show_onboarding"] != null && position == itemLookup["show_onboarding"]!! ||
            itemLookup["feedback"] != null && position == itemLookup["feedback"]!! ||
            itemLookup["privacy"] != null && position == itemLookup["privacy"]!!
        ) {
            type = ActionButton.adapterViewTypeId
        } else if ((itemLookup["calibration"] != null && position == itemLookup["calibration"]!!)
        ) {
            type = FloatEntryCell.adapterViewTypeId
        } else if ((itemLookup["mqtt_host"] != null && position == itemLookup["mqtt_host"]!!) ||
            (itemLookup["mqtt_user"] != null && position == itemLookup["mqtt_user"]!!) ||
            (itemLookup["mqtt_pass"] != null && position == itemLookup["mqtt_pass"]!!) ){
            type = StringEntryCell.adapterViewTypeId
        } else if ((itemLookup["mqtt_port"] != null && position == itemLookup["mqtt_port"]!!) ) {
            type = IntEntryCell.adapterViewTypeId
        }

        return type
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): GenericViewHolder {
        // Builds a fresh cell of the class named by the view type; every cell gets the shared
        // theme, and the entry cells also get the activity.
        val cell: ViewGroup = when (viewType) {
            LabelAndSwitchCell.adapterViewTypeId -> {
                LabelAndSwitchCell(NotifyaTheme.getInstance(), parent.context)
            }
            LabelAndLabelCell.adapterViewTypeId -> {
                LabelAndLabelCell(NotifyaTheme.getInstance(), parent.context)
            }
            FloatEntryCell.adapterViewTypeId -> {
                FloatEntryCell(NotifyaTheme.getInstance(), parent.context, activity)
            }
            IntEntryCell.adapterViewTypeId -> {
                IntEntryCell(NotifyaTheme.getInstance(), parent.context, activity)
            }
            PremiumCell.adapterViewTypeId -> {
                PremiumCell(NotifyaTheme.getInstance(), parent.context)
            }
            StringEntryCell.adapterViewTypeId -> {
                StringEntryCell(NotifyaTheme.getInstance(), parent.context, activity)
            }
            BlankCell.adapterViewTypeId -> {
                BlankCell(NotifyaTheme.getInstance(), parent.context)
            }
            ActionButton.adapterViewTypeId -> {
                ActionButton(parent.context, null)
            }
            else -> {
                // Any unknown type, including the default 0, falls back to a switch cell.
                LabelAndSwitchCell(NotifyaTheme.getInstance(), parent.context)
            }
        }

        // Sets the overlay used for locked rows to 60% opacity in the background colour, once per
        // created cell rather than on every bind.
        if (cell is BaseCell) {
            cell.overlayAlpha = 0.6f
            cell.overlayColor = context.getColor(R.color.colorBackground)
        }

        return GenericViewHolder(cell)
    }

    override fun onBindViewHolder(holder: GenericViewHolder, position: Int) {
        // Every row reads and writes the default preferences, so these keys are shared with
        // whatever else uses that store.
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // Cells are reused for other positions, so the old click handler and state are cleared
        // before this row's values go in.
        if (holder.itemView is BaseCell) {
            val cell = holder.itemView as BaseCell
            cell.setOnClickListener(null)
            cell.resetToDefaults()
        }

        if (holder.itemView is LabelCell) {
            (holder.itemView as LabelCell).drawDivider = true
        }

        // The branches run in the same key order as getItemViewType, so the cell is already of the
        // class each cast expects.
        if (itemLookup["premium"] != null && position == itemLookup["premium"]!!) {
            val cell = holder.itemView as PremiumCell
            cell.title = "Upgrade to Notifya pro"
            cell.imageView.setImageResource(R.drawable.ic_baseline_favorite_24)
            cell.premiumBlurb = "Upgrade to Notifya pro to unlock more features."

            cell.setOnClickListener {
                adapterListener.onPremium()
            }
        } else if (itemLookup["play_alert_sound"] != null && position == itemLookup["play_alert_sound"]!!) {
            val cell = holder.itemView as LabelAndSwitchCell
            cell.title = "Play alert sound"
            cell.subTitle = ""
            // The switch shows the stored value, or the default given here when none is stored
            // yet; the defaults differ from row to row.
            cell.switch.isChecked = preferences.getBoolean("play_alert_sound", true)
            // While locked the cell is disabled and no change listener is attached, so the switch
            // cannot write the preference.
            cell.isCellEnabled = isUnlocked

            if (isUnlocked) {
                cell.switch.setOnCheckedChangeListener { _, isChecked ->
                    preferences.edit {
                        putBoolean("play_alert_sound", isChecked)
                    }
                    adapterListener.onPlayAlertSoundChanged(isChecked)
                }
            } else {
                // While locked, a tap on the overlay sends the user to the upgrade flow instead.
                cell.overlayView.setOnClickListener {
                    adapterListener.onPremium()
                }
            }
        } else if (itemLookup["screen"] != null && position == itemLookup["screen"]!!) {
            val cell = holder.itemView as LabelAndSwitchCell
            cell.title = "Keep screen on"
            cell.subTitle = ""
            cell.switch.isChecked = preferences.getBoolean("keep_screen_on", false)
            cell.isCellEnabled = isUnlocked

            if (isUnlocked) {
                cell.switch.setOnCheckedChangeListener { _, isChecked ->
                    preferences.edit {
                        putBoolean("keep_screen_on", isChecked)
                    }
                    adapterListener.onKeepScreenOnChanged(isChecked)
                }
            } else {
                cell.overlayView.setOnClickListener {
                    adapterListener.onPremium()
                }
            }
        } else if (itemLookup["run_in_background"] != null && position == itemLookup["run_in_background"]!!) {
            val cell = holder.itemView as LabelAndSwitchCell
            cell.title = "Run in background"
            cell.subTitle = ""
            cell.switch.isChecked = preferences.getBoolean("run_in_background", true)
            cell.isCellEnabled = isUnlocked

            if (isUnlocked) {
                cell.switch.setOnCheckedChangeListener { _, isChecked ->
                    preferences.edit {
                        putBoolean("run_in_background", isChecked)
                    }
                    adapterListener.onRunInBackgroundChanged(isChecked)
                }
            } else {
                cell.overlayView.setOnClickListener {
                    adapterListener.onPremium()
                }
            }
        } else if (itemLookup["disable_when_moving"] != null && position == itemLookup["disable_when_moving"]!!) {
            val cell = holder.itemView as LabelAndSwitchCell
            cell.title = "Disable when moving"
            cell.subTitle = ""
            cell.switch.isChecked = preferences.getBoolean("disable_when_moving", true)
            cell.isCellEnabled = isUnlocked

            if (isUnlocked) {
                cell.switch.setOnCheckedChangeListener { _, isChecked ->
                    preferences.edit {
                        putBoolean("disable_when_moving", isChecked)
                    }
                    adapterListener.onDisableWhenMovingChanged(isChecked)
                }
            } else {
                cell.overlayView.setOnClickListener {
                    adapterListener.onPremium()
                }
            }
        } else if (itemLookup["calibration"] != null && position == itemLookup["calibration"]!!) {
            // Reached only while calibration has a position of 0 or more.
            val cell = holder.itemView as FloatEntryCell
            cell.title = "Calib"
            // Uses a float preference, unlike the MQTT port, which is stored as a string.
            cell.value = preferences.getFloat("calibrated_noise_floor", 0.0f)

            cell.setOnValueChangedListener(object : FloatEntryCell.OnValueChangedListener {
                override fun onValueChanged(newValue: Float) {
                    preferences.edit {
                        putFloat("calibrated_noise_floor", newValue)
                    }
                    adapterListener.onCalibrationChanged(newValue)
                }
            })
        } else if (itemLookup["mqtt_enabled"] != null && position == itemLookup["mqtt_enabled"]!!) {
            val cell = holder.itemView as LabelAndSwitchCell
            cell.title = "Enable Home Assistant"
            cell.subTitle = ""
            cell.switch.isChecked = preferences.getBoolean("mqtt_enabled", false)
            cell.isCellEnabled = isUnlocked

            if (isUnlocked) {
                cell.switch.setOnCheckedChangeListener { _, isChecked ->
                    preferences.edit {
                        putBoolean("mqtt_enabled", isChecked)
                    }
                    adapterListener.onMqttEnabledChanged(isChecked)
                }
            } else {
                cell.overlayView.setOnClickListener {
                    adapterListener.onPremium()
                }
            }
        } else if (itemLookup["mqtt_host"] != null && position == itemLookup["mqtt_host"]!!) {
            val cell = holder.itemView as StringEntryCell
            cell.title = "Home Assistant MQTT Host"
            cell.secure = false
            // The null check turns a missing string into an empty one, so value is never null; the
            // default host is used when nothing is stored.
            cell.value = preferences.getString("mqtt_host", "homeassistant.local") ?: ""
            cell.subTitle = cell.value
            cell.isCellEnabled = isUnlocked

            if (isUnlocked) {
                cell.setOnValueChangedListener(object: StringEntryCell.OnValueChangedListener{
                    override fun onValueChanged(newValue: String) {
                        Log.d(TAG, "host changed")
                        // The subtitle is updated inside the callback because the row is not
                        // re-bound after an edit.
                        cell.subTitle = newValue
                        preferences.edit {
                            putString("mqtt_host", newValue)
                        }
                        adapterListener.onMqttHostChanged(newValue)
                    }
                })
            } else {
                cell.overlayView.setOnClickListener {
                    adapterListener.onPremium()
                }
            }
        } else if (itemLookup["mqtt_port"] != null && position == itemLookup["mqtt_port"]!!) {
            val cell = holder.itemView as IntEntryCell
            cell.title = "Home Assistant MQTT Port"
            // Limits entry to the TCP/UDP port range 0 to 65535.
            cell.maxValue = 65535
            cell.minValue = 0
            // The port is kept as a string and parsed here; a stored value that is not a number,
            // such as "abc", shows as 0, and nothing stored gives 1883.
            cell.value = preferences.getString("mqtt_port", "1883")?.toIntOrNull() ?: 0
            cell.subTitle = cell.value.toString()
            cell.isCellEnabled = isUnlocked

            if (isUnlocked) {
                cell.setOnValueChangedListener(object : IntEntryCell.OnValueChangedListener{
                    override fun onValueChanged(newValue: Int) {
                        Log.d(TAG, "port changed")
                        cell.subTitle = newValue.toString()
                        preferences.edit {
                            putString("mqtt_port", newValue.toString())
                        }
                        // Both the preference and the listener get the port as text, the same form
                        // it is read back in.
                        adapterListener.onMqttPortChanged(newValue.toString())
                    }
                })
            } else {
                cell.overlayView.setOnClickListener {
                    adapterListener.onPremium()
                }
            }
        } else if (itemLookup["mqtt_user"] != null && position == itemLookup["mqtt_user"]!!) {
            val cell = holder.itemView as StringEntryCell
            cell.title = "Home Assistant MQTT Username"
            cell.secure = false
            cell.value = preferences.getString("mqtt_user", "mqttuser") ?: ""
            cell.subTitle = cell.value
            cell.isCellEnabled = isUnlocked

            if (isUnlocked) {
                cell.setOnValueChangedListener(object: StringEntryCell.OnValueChangedListener {
                    override fun onValueChanged(newValue: String) {
                        Log.d(TAG, "user changed")
                        cell.subTitle = newValue
                        preferences.edit {
                            putString("mqtt_user", newValue)
                        }
                        adapterListener.onMqttUserChanged(newValue)
                    }
                })
            } else {
                cell.overlayView.setOnClickListener {
                    adapterListener.onPremium()
                }
            }
        } else if (itemLookup["mqtt_pass"] != null && position == itemLookup["mqtt_pass"]!!) {
            val cell = holder.itemView as StringEntryCell
            cell.title = "Home Assistant MQTT Password"
            // Marks this entry cell as secure, unlike the host and user cells.
            cell.secure = true
            cell.value = preferences.getString("mqtt_pass", "") ?: ""
            // Shows one bullet per character so only the length is visible, for example "abc"
            // shows three bullets and an empty password shows a blank subtitle.
            cell.subTitle = "●".repeat(cell.value.length)
            cell.isCellEnabled = isUnlocked

            if (isUnlocked) {
                cell.setOnValueChangedListener(object: StringEntryCell.OnValueChangedListener {
                    override fun onValueChanged(newValue: String) {
                        Log.d(TAG, "pass changed")
                        cell.subTitle = "●".repeat(newValue.length)
                        preferences.edit {
                            putString("mqtt_pass", newValue)
                        }
                        adapterListener.onMqttPassChanged(newValue)
                    }
                })
            } else {
                cell.overlayView.setOnClickListener {
                    adapterListener.onPremium()
                }
            }
        } else if (itemLookup["blank1"] != null && position == itemLookup["blank1"]!! ||
            itemLookup["blank2"] != null && position == itemLookup["blank2"]!!
        ) {
            val cell = holder.itemView as BlankCell
            // Both spacer rows are filled with the background colour so they read as gaps between
            // groups.
            cell.cellBackgroundColor = context.getColor(R.color.colorBackground)
        } else if (itemLookup["show_onboarding"] != null && position == itemLookup["show_onboarding"]!!) {
            val cell = holder.itemView as ActionButton
            cell.title = "Show quick guide"
            cell.imageView.setImageResource(R.drawable.ic_braw_asset_info)

            cell.setOnClickListener {

                // The flag is saved before the listener is called, so the listener can already
                // read it as true.
                preferences.edit {
                    putBoolean("show_onboarding", true)
                }

                adapterListener.onShowOnboarding()
            }
        } else if (itemLookup["privacy"] != null && position == itemLookup["privacy"]!!) {
            val cell = holder.itemView as ActionButton
            cell.title = "Privacy policy"
            cell.imageView.setImageResource(R.drawable.ic_braw_asset_lock)

            cell.setOnClickListener {
                adapterListener.onPrivacy()
            }
        } else if (itemLookup["feedback"] != null && position == itemLookup["feedback"]!!) {
            val cell = holder.itemView as ActionButton
            cell.title = "Feedback"
            cell.imageView.setImageResource(R.drawable.ic_braw_asset_feedback)

            cell.setOnClickListener {
                adapterListener.onFeedback()
            }
        }
    }

    /**
     * The adapter calls these after the matching preference has been saved, so a handler reading
     * preferences sees the new value; onPremium also handles taps on locked rows.
     */
    interface SettingsAdapterListener {
        fun onPremium()
        fun onAlertSoundChanged(value: String)
        fun onPrivacy()
        fun onRunInBackgroundChanged(value: Boolean)
        fun onPlayAlertSoundChanged(value: Boolean)
        fun onKeepScreenOnChanged(value: Boolean)
        fun onShowOnboarding()
        fun onFeedback()
        fun onMqttEnabledChanged(value: Boolean)
        fun onMqttHostChanged(value: String)
        fun onMqttPortChanged(value: String)
        fun onMqttUserChanged(value: String)
        fun onMqttPassChanged(value: String)
        fun onDisableWhenMovingChanged(value: Boolean)
        fun onCalibrationChanged(value: Float)
    }
}
