/*
 * Settings row showing a float value at its right edge; tapping it opens a numeric entry dialog
 * primed with the title, current value and min/max bounds. Confirming with the right-hand button
 * saves the dialog's value under the cell key in default shared preferences, stores it in value
 * and redraws through updateFromData, which formats it to at most one decimal place.
 */
package uk.co.welvavel.common.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.text.NumberFormat;

import uk.co.welvavel.common.AppTheme;
import uk.co.welvavel.common.BrawDialog;
import uk.co.welvavel.common.FloatEntryDialog;
import uk.co.welvavel.common.Utils;

public class SettingsFloatCell extends SettingsBaseCell
{
	TextView		valueView;
	public float	value = 0.0f;
	public float	minValue = 0.0f, maxValue = 0.0f;
	
	FloatEntryDialog	editDialog;
	
    public SettingsFloatCell( AppTheme theme, Context context, String key, Activity parent )
    {
        super( theme, context, key );
        
		valueView = new TextView (context );
		valueView.setId( Utils.generateViewId() );
		valueView.setTextColor( theme.color( AppTheme.Element.menuText ) );
        addView( valueView );
        
        setOnClickListener( mOnCellClick );
        editDialog = new FloatEntryDialog( theme, parent, parent );
    }
    
    private OnClickListener mOnCellClick = new OnClickListener() 
    {
	    public void onClick( View v )
	    { 
            // Cells without a key are not editable: taps do nothing.
            if ( settingsKey.length() < 1 )
    			return;
        	
    		editDialog.setTitleText( titleText );
    		editDialog.setSingleButton( false );
    		editDialog.setValue( value );
    		editDialog.setMinValue( minValue );
    		editDialog.setMaxValue( maxValue );
    		
    		// Now show the dialog
    		editDialog.showMe( new BrawDialog.CompletionFunctor()
    		{
				@Override
				public void onComplete( BrawDialog.ButtonChoice buttonChoice )
				{
					// Only the right-hand button commits; any other choice leaves value and the
					// stored preference unchanged.
					if ( buttonChoice == BrawDialog.ButtonChoice.rhs )
					{
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences( mContext ).edit();
						editor.putFloat( settingsKey, editDialog.getValue() );
						editor.apply();
						
						value = editDialog.getValue();
						updateFromData();
					}
				}
    		} );
	    }
    };

	protected int layoutSetting(int we, int he)
	{
		// Width capped at 100 px; the value sits padding in from the right edge and is centred
		// vertically.
		valueView.measure(	View.MeasureSpec.makeMeasureSpec( 100, View.MeasureSpec.AT_MOST ),
							View.MeasureSpec.makeMeasureSpec( he , View.MeasureSpec.AT_MOST ) );
		int w = valueView.getMeasuredWidth();
		int h = valueView.getMeasuredHeight();
		
		int left = we - padding - w;
		int top = Math.round( he / 2.0f - h / 2.0f );
		valueView.layout( left, top, left + w, top + h );
		
		return w;		
	}
	
	@Override
	public void updateFromData()
	{
		NumberFormat formatter = NumberFormat.getInstance();
		// Locale-aware output with at most one decimal: 3.14 shows as 3.1 and 2.0 as 2 in an
		// English locale.
		formatter.setMaximumFractionDigits( 1 );

		valueView.setText( formatter.format( value ) );
		super.updateFromData();
	}
}
