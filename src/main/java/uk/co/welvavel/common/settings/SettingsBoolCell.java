/*
 * Settings row with an on/off switch at its right edge, kept in step with a boolean preference.
 * Toggling copies the state into isChecked and, for a non-empty key, saves it to the default
 * shared preferences; updateFromData pushes isChecked onto the switch before the base class
 * refreshes.
 */
package uk.co.welvavel.common.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.preference.PreferenceManager;

import uk.co.welvavel.common.AppTheme;
import uk.co.welvavel.common.Utils;

public class SettingsBoolCell extends SettingsBaseCell
{
    /**
     * 48 dp in pixels, e.g. 96 px at density 2; getResources() works here because field
     * initializers run after the base constructor.
     */
    final int	switchWidth		= Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48.0f, getResources().getDisplayMetrics()));
    Switch		switchView		= null;
    public boolean		isChecked	= false;
    
    public SettingsBoolCell( AppTheme theme, Context context, String key )
    {
        super( theme, context, key );
        
		switchView = new Switch( context );
        switchView.setId( Utils.generateViewId() );
        switchView.setOnCheckedChangeListener( mOnSwitchChanged );  // wire up the listener
        addView( switchView );
    }

    private CompoundButton.OnCheckedChangeListener mOnSwitchChanged = new CompoundButton.OnCheckedChangeListener() 
    {
	    public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) 
	    { 
            SettingsBoolCell.this.isChecked = isChecked;
            // With an empty key the state is kept in memory only and nothing is saved.
            if ( settingsKey.length() < 1 )
    			return;
        	
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences( buttonView.getContext() ).edit();
			editor.putBoolean( settingsKey, isChecked );
			editor.apply();
	    }
    };

	protected int layoutSetting( int we, int he )
	{
		switchView.measure(	View.MeasureSpec.makeMeasureSpec( switchWidth, View.MeasureSpec.AT_MOST ),
							View.MeasureSpec.makeMeasureSpec( he, View.MeasureSpec.AT_MOST ) );
		int w = switchView.getMeasuredWidth();
		int h = switchView.getMeasuredHeight();
		
		int left = we - padding - w;
		// Centres the switch vertically: he 100 and h 40 give top 30, while left keeps it padding
		// away from the right edge.
		int top = Math.round( he / 2.0f - h / 2.0f );
		switchView.layout( left, top, left + w, top + h );
		
		return w;		
	}
	
	@Override
	public void updateFromData()
	{
		// setChecked fires the listener when the state changes, so this can also save the value.
		switchView.setChecked( isChecked );
		
		super.updateFromData();
	}
}
