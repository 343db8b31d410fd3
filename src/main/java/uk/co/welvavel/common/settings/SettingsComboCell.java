/*
 * Settings row that shows valueText right-aligned and vertically centred, limited to half the cell
 * width; updateFromData copies valueText into the view before the base refresh.
 */
package uk.co.welvavel.common.settings;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import uk.co.welvavel.common.AppTheme;
import uk.co.welvavel.common.Utils;

public class SettingsComboCell extends SettingsBaseCell
{
	TextView	valueView;
	String		valueText = "";
    
    public SettingsComboCell( AppTheme theme, Context context, String key )
    {
        super( theme,context, key );
        
		valueView = new TextView (context );
		valueView.setId( Utils.generateViewId() );
		valueView.setTextColor( theme.color( AppTheme.Element.menuText ) );
        addView( valueView );
    }

	protected int layoutSetting(int we, int he)
	{
		// The we / 2 cap means a 600 px wide cell gives the value at most 300 px; the measured
		// width is returned to the caller.
		valueView.measure(	View.MeasureSpec.makeMeasureSpec( we / 2, View.MeasureSpec.AT_MOST ),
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
		valueView.setText( valueText );
		super.updateFromData();
	}

}
