/*
 * Keeps which of two display themes is active and answers colour and image lookups from per-theme
 * tables keyed by enum. The maps start empty, and loadColors is the abstract hook left to
 * subclasses. color and imageRes unbox the stored Integer, so a key with no entry throws
 * NullPointerException. Name maps between constants and display strings.
 */
package uk.co.welvavel.common;

import android.content.Context;

import java.util.HashMap;

public abstract class AppTheme {

    // MEMBERS
    protected Name mName;

    // LOOKUPS
    protected HashMap<Element, Integer> standardColor;
    protected HashMap<Element, Integer> hcColor;
    
    protected HashMap<ImageRes, Integer> imageRes;
    
    // CONSTRUCTORS
    
    protected AppTheme() {
    	// Every theme starts as Standard until setTheme is called.
    	mName = AppTheme.Name.Standard;
    	standardColor = new HashMap<Element, Integer>();
    	hcColor = new HashMap<Element, Integer>();
    	imageRes = new HashMap<ImageRes, Integer>();
    }

    // METHODS
    
    public Name getName() {
    	return mName;
    }
    
    public void setTheme(Name themeName) {
    	mName = themeName;
    }
    
    /**
     * Throws NullPointerException when the current theme's table has no entry for element, because
     * the Integer is unboxed.
     */
    public int color(Element element) {
    	// Switching on a null mName throws NullPointerException. The trailing return satisfies the
    	// compiler and is not reached for either existing constant.
    	switch (mName) {
    	case Standard:		return standardColor.get(element);
    	case HighContrast:	return hcColor.get(element);
    	}
    	return 0;
    }
    
    public int imageRes(ImageRes icon) {
    	// Not theme dependent: the same table serves both themes.
    	return imageRes.get(icon);
    }
    
    public abstract void loadColors(Context context);
    
    // NESTED TYPES
    
    public enum Name {
    	Standard,
    	HighContrast;
    	
    	@Override
    	public String toString() {
    		// Gives the display text, which differs from the constant name for HighContrast ("High
    		// Contrast"). The final throw is not reached for either existing constant.
    		switch (this) {
    		case Standard:			return "Standard";
    		case HighContrast:		return "High Contrast";
    		}
    		throw new IllegalArgumentException();
    	}
    	
    	/**
    	 * Parses the constant name, so "HighContrast" yields HighContrast. Any failure, such as an
    	 * unknown string or null, falls back to Standard.
    	 */
    	public static Name toName(String val) {
    		try {
    			return valueOf(val);
    		} catch (Exception ex) {
    			return Standard;
    		}
    	}
    	
    	/**
    	 * Matches display text, so "High Contrast" yields HighContrast while "HighContrast" yields
    	 * Standard. A null argument makes contentEquals throw NullPointerException.
    	 */
    	public static Name fromString(String val) {
    		for (Name e : AppTheme.Name.values()) {
    			if (e.toString().contentEquals(val))
    				return e;
    		}
    		return Standard;
    	}
    }
    
    public enum ImageRes {
    	premium,
    	listItemSelected,
    }
    
    public enum Element {
        backgroundGradientFrom,
        backgroundGradientTo,
        lightText,
        medText,
        darkText,
        
        gaugeDarkBackground,
        
        active,
        averageIndicatorCenter,
        menu,
        menuArrow,
        liveVolume,
        emptyVolume,
        modeButtonSelected,
        instantIndicator,
    	gaugeTick,
    	menuText,
    	premiumBackground,
    	dialogBackground,
    	dialogText,
    	settingsDescText,
    	dimTo,
    	calibrationStatusText,
    	minWidthIndicator,

    	headerCellBackground,
    	headerCellText,
    	cellBackground,
    	trackOff,
    	thumbOff,
    	trackOn,
    	thumbOn,
    	cellDivider,
    }

}
