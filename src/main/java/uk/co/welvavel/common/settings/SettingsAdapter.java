/*
 * Feeds a settings list from items that each describe one row: a premium banner, or a boolean,
 * combo, float or int setting bound to a key in the default shared preferences. The value-bearing
 * items read their stored value when constructed, falling back to the given default. On the first
 * getView, an item copies that value, its label, description and enabled flag into a matching
 * settings cell, then caches the cell and returns it on every later request. The adapter only
 * looks up the item for a position and returns that item's cached view, so convertView is never
 * reused.
 */
package uk.co.welvavel.common.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.preference.PreferenceManager;

import java.util.List;

import uk.co.welvavel.common.AppTheme;

public class SettingsAdapter extends ArrayAdapter<SettingsAdapter.CellItem> {
    public Context mContext;

    public enum CellItemType {
        PREMIUM,
        BOOL,
        COMBO,
        FLOAT,
        INT,
    }

    /**
     * Common state for every row; settingsKey names the preference the row is bound to and is
     * empty for the premium row.
     */
    public static abstract class CellItem {
        public CellItemType cellItemType;
        /**
         * Copied into the cell only when its view is first built, so it must be set before the
         * list first asks for this row.
         */
        public boolean isEnabled = true;
        Context context;
        AppTheme theme;
        String labelText, descText, settingsKey;

        public interface ItemFunctor {
            void onItemFunctor(CellItem sender);
        }

        private ItemFunctor mItemFunctor;

        public CellItem(AppTheme theme, Context context, CellItemType cellItemType, String labelText, String descText, final String settingsKey, ItemFunctor itemFunctor) {
            this.context = context;
            this.theme = theme;
            this.cellItemType = cellItemType;
            this.labelText = labelText;
            this.descText = descText;
            this.settingsKey = settingsKey;
            this.mItemFunctor = itemFunctor;
        }

        protected View view = null;

        /**
         * Runs the row's callback with the item itself. The bool, int and float items always pass
         * a null callback, so this does nothing for them.
         */
        public void callFunctor() {
            if (mItemFunctor != null)
                mItemFunctor.onItemFunctor(this);
        }

        public abstract View getView(Context context);
    }

    public static class PremiumCellItem extends CellItem {
        public PremiumCellItem(AppTheme theme, Context context, ItemFunctor itemFunctor) {
            // An empty label and description leave PremiumCell's default texts in place, and the
            // empty settings key means this row reads no preference.
            super(theme, context, CellItemType.PREMIUM, "", "", "", itemFunctor);
        }
        public PremiumCellItem(AppTheme theme, Context context, ItemFunctor itemFunctor, String labelText, String descText) {
            super(theme, context, CellItemType.PREMIUM, labelText, descText, "", itemFunctor);
        }

        @Override
        public View getView(Context context) {
            if (view == null) {
                PremiumCell cpView = new PremiumCell(theme, context);
                if (this.labelText.length() > 0)
                    cpView.titleTextView.setText(this.labelText);
                if (this.descText.length() > 0)
                    cpView.subTitleTextView.setText(this.descText);
                view = cpView;
            }
            return view;
        }
    }

    public static class BoolCellItem extends CellItem {
        boolean value;

        public BoolCellItem(AppTheme theme, Context context, String labelText, String descText, final String settingsKey, boolean defaultValue) {
            super(theme, context, CellItemType.BOOL, labelText, descText, settingsKey, null);
            // Read once at construction, with the stored value winning over defaultValue when the
            // key exists. A later change to the preference is not reflected in this item's value.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            this.value =  prefs.getBoolean(settingsKey, defaultValue);
        }

        @Override
        public View getView(Context context) {
            if (view == null) {
                // The cell receives the key as well as the starting state, and every field is set
                // before updateFromData so the first display already shows them.
                SettingsBoolCell cpView = new SettingsBoolCell(theme, context, settingsKey);
                cpView.isEnabled = this.isEnabled;
                cpView.titleText = this.labelText;
                cpView.descText = this.descText;
                cpView.isChecked = this.value;
                cpView.updateFromData();
                view = cpView;
            }
            return view;
        }
    }

    public static class IntCellItem extends CellItem {
        int value;
        int minValue, maxValue;
        Activity activity;

        public IntCellItem(AppTheme theme, Context context, String labelText, String descText, String settingsKey, int defaultValue, int minValue, int maxValue, Activity activity) {
            super(theme, context, CellItemType.INT, labelText, descText, settingsKey, null);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // minValue and maxValue are passed to the cell as given; the stored value is not
            // clamped to them here.
            this.value = prefs.getInt(settingsKey, defaultValue);
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.activity = activity;
        }

        @Override
        public View getView(Context context) {
            if (view == null) {
                SettingsIntCell cpView = new SettingsIntCell(theme, context, settingsKey, activity);
                cpView.isEnabled = this.isEnabled;
                cpView.titleText = this.labelText;
                cpView.descText = this.descText;
                cpView.value = this.value;
                cpView.minValue = minValue;
                cpView.maxValue = maxValue;
                // Runs last, so the cell refreshes its views only after all its fields have been
                // filled in.
                cpView.updateFromData();
                view = cpView;
            }
            return view;
        }
    }

    public static class FloatCellItem extends CellItem {
        float value;
        float minValue, maxValue;
        Activity activity;

        public FloatCellItem(AppTheme theme, Context context, String labelText, String descText, String settingsKey, float defaultValue, float minValue, float maxValue, Activity activity) {
            super(theme, context, CellItemType.FLOAT, labelText, descText, settingsKey, null);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Follows the int item's flow with float storage. SharedPreferences throws
            // ClassCastException if the key holds a value of another type.
            this.value = prefs.getFloat(settingsKey, defaultValue);
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.activity = activity;
        }

        @Override
        public View getView(Context context) {
            if (view == null) {
                SettingsFloatCell cpView = new SettingsFloatCell(theme, context, settingsKey, activity);
                cpView.isEnabled = this.isEnabled;
                cpView.titleText = this.labelText;
                cpView.descText = this.descText;
                cpView.value = this.value;
                cpView.minValue = minValue;
                cpView.maxValue = maxValue;
                cpView.updateFromData();
                view = cpView;
            }
            return view;
        }
    }

    public static class ComboCellItem extends CellItem {
        String value;
        /**
         * Optional mapping from the stored string to the text shown as the row's value.
         */
        EnumConversionInterface mEnumConversionInterface;
        public ComboCellItem(AppTheme theme, Context context, String labelText, String descText, final String settingsKey, String defaultValue, EnumConversionInterface enumConversionInterface, ItemFunctor itemFunctor) {
            super(theme, context, CellItemType.COMBO, labelText, descText, settingsKey, itemFunctor);
            this.mEnumConversionInterface = enumConversionInterface;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // With a converter, the row shows the converted text rather than the raw stored
            // string. Without one, it shows the stored string, or defaultValue when the key is
            // unset.
            if (mEnumConversionInterface != null)
                this.value = mEnumConversionInterface.toString(prefs.getString(settingsKey, defaultValue));
            else
                this.value = prefs.getString(settingsKey, defaultValue);
        }

        /**
         * Maps a raw stored preference string to the display text for the row.
         */
        public interface EnumConversionInterface {
            String toString(String value);
        }


        @Override
        public View getView(Context context) {
            if (view == null) {
                SettingsComboCell cpView = new SettingsComboCell(theme, context, settingsKey);
                cpView.isEnabled = this.isEnabled;
                cpView.titleText = this.labelText;
                cpView.descText = this.descText;
                // The cell shows the value text as read at construction time.
                cpView.valueText = this.value;
                cpView.updateFromData();
                view = cpView;
            }
            return view;
        }
    }

    public SettingsAdapter(Context context, List<CellItem> items) {
        // The -1 resource ids are never used, because getView is overridden.
        super(context, -1, -1, items);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Ignores convertView and parent; each item hands back the one view it built on its first
        // request.
        CellItem item = super.getItem(position);
        return item.getView(mContext);
    }
}
