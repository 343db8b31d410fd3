/*
 * Implements ITracker by turning each call into a Firebase Analytics event built from a Bundle:
 * screens become select_content events, generic events are named after their category, and
 * campaign data goes to a campaign_details event.
 */
package uk.co.welvavel.common.tracking;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class GoogleTracker implements ITracker
{
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Creates instance.
     */
    public GoogleTracker( FirebaseAnalytics firebaseAnalytics )
    {
        mFirebaseAnalytics = firebaseAnalytics;
    }

    /**
     * @see ITracker
     */
    @Override
    public void recordScreen( String screenName )
    {
    	// Screens are logged as content selections, with the screen name as item name and the
    	// content type "screen".
    	Bundle bundle = new Bundle();
    	bundle.putString( FirebaseAnalytics.Param.ITEM_NAME, screenName );
    	bundle.putString( FirebaseAnalytics.Param.CONTENT_TYPE, "screen" );
    	mFirebaseAnalytics.logEvent( FirebaseAnalytics.Event.SELECT_CONTENT, bundle  );
    }

    /**
     * @see ITracker
     */
    @Override
    public void recordEvent( String category, String action, String label )
    {
    	Bundle bundle = new Bundle();
    	bundle.putString( "action", action );
    	bundle.putString( "label", label );
    	// The category becomes the event name itself, so action and label travel as parameters.
    	mFirebaseAnalytics.logEvent( category, bundle  );
    }

    @Override
    public void setCampaign( String source, String medium, String campaign )
    {
    	Bundle bundle = new Bundle();
    	bundle.putString( "source", source );
    	bundle.putString( "medium", medium );
    	bundle.putString( "campaign", campaign );
    	mFirebaseAnalytics.logEvent( "campaign_details", bundle  );
    }
}
