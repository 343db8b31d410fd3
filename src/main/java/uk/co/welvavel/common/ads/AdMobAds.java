package uk.co.welvavel.common.ads;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import uk.co.welvavel.common.Utils;

/**
 * Manages one AdMob banner: addToContainer creates it on first use and reuses it on later calls.
 * removeFromContainer pauses it, removes it, destroys it and clears it, so the next add builds a
 * fresh banner. resume and pause do nothing while no banner exists.
 */
public class AdMobAds implements IAds {

    // MEMBERS
    AdView mAdView = null;

    // INTERFACE METHODS
    @Override
    public void resume() {
    	if (mAdView != null)
    		mAdView.resume();
    }

    @Override
    public void pause() {
    	if (mAdView != null)
    		mAdView.pause();
    }

    @Override
    public void removeFromContainer(Activity context, RelativeLayout container) {
    	if (mAdView != null) {
    		mAdView.pause();
    		// Looks up the view by id in the whole activity before removing it from container.
    		if (context.findViewById(mAdView.getId()) != null)
    			container.removeView(mAdView);
    		mAdView.destroyDrawingCache();
    		mAdView.destroy();
    		mAdView = null;
    	}
    }

    @Override
    public void addToContainer(Activity context, RelativeLayout container, String adUnitId) {
    	if (mAdView == null) {
    		mAdView = new AdView(context);
    		mAdView.setAdSize(AdSize.SMART_BANNER);
    		mAdView.setAdUnitId(adUnitId);
    		// The id lets later calls find the banner through the activity.
    		mAdView.setId(Utils.generateViewId());
    	}

    	// Skips adding a banner already present in the activity, since a view with a parent cannot
    	// be added again.
    	if (context.findViewById(mAdView.getId()) == null)
    		container.addView(mAdView);

    	// Every call requests a new ad, even when the banner was already showing.
    	AdRequest adRequest = new AdRequest.Builder().build();
    	mAdView.loadAd(adRequest);
    	mAdView.resume();
    }
}
