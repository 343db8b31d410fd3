package uk.co.welvavel.common.ads;

import android.app.Activity;
import android.widget.RelativeLayout;

/**
 * Defines what functions the ads implementation must implement in order to be controlled inside
 * a container (container allows for controlling the view tree, removing/adding/etc)
 */
public interface IAds {

    void resume();

    void pause();

    /**
     * Takes the ad view out of container and releases it.
     */
    void removeFromContainer(Activity context, RelativeLayout container);

    /**
     * Adds the ad view to container if absent and requests an ad.
     */
    void addToContainer(Activity context, RelativeLayout container, String adUnitId);
}
