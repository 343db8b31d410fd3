/*
 * Supplies the app's single theme object. Its first loadColors call fills the inherited
 * standardColor map with one color per Element, read from this app's color resources, and records
 * the image for a selected list item. Callers reach it through getInstance and must call
 * loadColors with a Context before the maps hold anything. After one complete load, the static
 * loadDone flag turns every later call into a no-op, so the colors stay those resolved with the
 * first Context given.
 */
package net.lanveria.headsupa;

import android.content.Context;

import androidx.core.content.ContextCompat;

import uk.co.welvavel.common.AppTheme;

public class NotifyaTheme extends AppTheme {

    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares the same maps.
     */
    private static NotifyaTheme INSTANCE = new NotifyaTheme();
    /**
     * Static, so it lasts for the process. It is set only at the very end of loadColors, so a load
     * that throws part-way leaves it false and the next call starts over.
     */
    private static Boolean loadDone = false;

    /**
     * Private, so INSTANCE is the only object of this class.
     */
    private NotifyaTheme() {};

    public static NotifyaTheme getInstance() {
        return INSTANCE;
    }

    @Override
    public void loadColors(Context context) {

        // Returns even if a later Context carries a different configuration; the values from the
        // first load are kept.
        if(loadDone) {
            return;
        }

        // Cleared first so that a retry after a failed load does not keep entries from the partial
        // run. hcColor is emptied too, and this method puts nothing back into it.
        standardColor.clear();
        hcColor.clear();

        //System
        standardColor.put(Element.backgroundGradientFrom, ContextCompat.getColor(context,R.color.backgroundGradientFrom));
        standardColor.put(Element.backgroundGradientTo, ContextCompat.getColor(context, R.color.backgroundGradientTo));
        standardColor.put(Element.lightText, ContextCompat.getColor(context, R.color.lightText));
        standardColor.put(Element.medText, ContextCompat.getColor(context, R.color.medText));
        standardColor.put(Element.darkText, ContextCompat.getColor(context, R.color.darkText));
        standardColor.put(Element.gaugeDarkBackground, ContextCompat.getColor(context, R.color.gaugeDarkBackground));
        standardColor.put(Element.active, ContextCompat.getColor(context, R.color.active));
        standardColor.put(Element.averageIndicatorCenter, ContextCompat.getColor(context, R.color.averageIndicatorCenter));
        standardColor.put(Element.menu, ContextCompat.getColor(context, R.color.menu));
        standardColor.put(Element.menuArrow, ContextCompat.getColor(context, R.color.menuArrow));
        standardColor.put(Element.liveVolume, ContextCompat.getColor(context, R.color.liveVolume));
        standardColor.put(Element.emptyVolume, ContextCompat.getColor(context, R.color.emptyVolume));
        standardColor.put(Element.modeButtonSelected, ContextCompat.getColor(context, R.color.modeButtonSelected));
        standardColor.put(Element.instantIndicator, ContextCompat.getColor(context, R.color.instantIndicator));
        standardColor.put(Element.gaugeTick, ContextCompat.getColor(context, R.color.gaugeTick));
        standardColor.put(Element.menuText, ContextCompat.getColor(context, R.color.menuText));
        standardColor.put(Element.premiumBackground, ContextCompat.getColor(context, R.color.premiumBackground));

        standardColor.put(Element.dialogBackground, ContextCompat.getColor(context, R.color.dialogBackground));
        standardColor.put(Element.dialogText, ContextCompat.getColor(context, R.color.dialogText));

        standardColor.put(Element.settingsDescText, ContextCompat.getColor(context, R.color.settingsDescText));
        standardColor.put(Element.dimTo, ContextCompat.getColor(context, R.color.dimTo));

        standardColor.put(Element.calibrationStatusText, ContextCompat.getColor(context, R.color.calibrationStatusText));
        standardColor.put(Element.minWidthIndicator, ContextCompat.getColor(context, R.color.minWidthIndicator));

        standardColor.put(Element.headerCellBackground, ContextCompat.getColor(context, R.color.headerCellBackground));
        standardColor.put(Element.headerCellText, ContextCompat.getColor(context, R.color.headerCellText));
        standardColor.put(Element.cellBackground, ContextCompat.getColor(context, R.color.cellBackground));

        standardColor.put(Element.trackOff, ContextCompat.getColor(context, R.color.trackOff));
        standardColor.put(Element.thumbOff, ContextCompat.getColor(context, R.color.thumbOff));
        standardColor.put(Element.trackOn, ContextCompat.getColor(context, R.color.trackOn));
        standardColor.put(Element.thumbOn, ContextCompat.getColor(context, R.color.thumbOn));
        standardColor.put(Element.cellDivider, ContextCompat.getColor(context, R.color.cellDivider));

        // imageRes is not cleared above; put replaces any earlier value for listItemSelected.
        imageRes.put(ImageRes.listItemSelected, R.drawable.ic_braw_asset_tick);

        // Reached only once every getColor call above has returned.
        loadDone = true;
    }

}
