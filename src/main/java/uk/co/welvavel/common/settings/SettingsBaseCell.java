/*
 * Provides the shared layout for a settings row. A title and description block sits on the left,
 * and each subclass lays out its control on the right through layoutSetting. A translucent white
 * overlay covers the whole row while it is disabled. Owners set titleText, descText and isEnabled,
 * then call updateFromData to copy the texts into the views and request a new layout. onLayout
 * applies isEnabled to the overlay each time it runs.
 */
package uk.co.welvavel.common.settings;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import uk.co.welvavel.common.AppTheme;
import uk.co.welvavel.common.Utils;

public abstract class SettingsBaseCell extends ViewGroup {
    /**
     * Pixel sizes converted from dp at the current density; at 3x they come to 15, 60, 15 and 180
     * px.
     */
    final int verticalPadding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()));
    final int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()));
    final int textEdgePadding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()));
    final int desiredCellHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));

    protected AppTheme theme;
    TextView titleTextView = null;
    TextView subTitleTextView = null;
    LinearLayout textViewLayout = null;
    /**
     * Created in init but attached to the cell only during onLayout.
     */
    View overlayView = null;
    Context mContext;
    public String titleText = "";
    public String descText = "";
    /**
     * Read in onLayout, so a change takes effect at the next layout pass, such as the one
     * updateFromData requests.
     */
    boolean isEnabled = true;
    public String settingsKey;

    public SettingsBaseCell(AppTheme theme, Context context, String settingsKey) {
        super(context, null, 0);
        this.theme = theme;
        mContext = context;
        this.settingsKey = settingsKey;
        init(context);
    }

    protected void init(Context context) {
        titleTextView = new TextView(context);
        titleTextView.setId(Utils.generateViewId());
            titleTextView.setTextColor(theme.color(AppTheme.Element.menuText));
            titleTextView.setText(new String("A boolean setting"));

        subTitleTextView = new TextView(context);
        subTitleTextView.setId(Utils.generateViewId());
            subTitleTextView.setTextColor(theme.color(AppTheme.Element.settingsDescText));
            subTitleTextView.setText(new String("Hope there is enough room with the switch and everything"));

        textViewLayout = new LinearLayout(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        textViewLayout.setLayoutParams(params);
        textViewLayout.setOrientation(LinearLayout.VERTICAL);
        textViewLayout.addView(titleTextView);
        textViewLayout.addView(subTitleTextView);
        textViewLayout.setGravity(Gravity.CENTER_VERTICAL);
        addView(textViewLayout);

            overlayView = new View(context);
        overlayView.setBackgroundColor(Color.WHITE);
        overlayView.setAlpha(0.7f);
        overlayView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swallows clicks so a disabled cell cannot be used
            }
        });


        // Text sizes come from the default 60dp height rather than the final one, because this
        // runs before any measure pass.
        calculateTextSizes();
    }

    @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the same rules as PremiumCell with a 60dp default height. Unspecified height gives
        // 60dp, AT_MOST caps it and EXACTLY replaces it; unspecified width gives 2000 px.
        int desiredHeight = desiredCellHeight;
        final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        if (heightSpecMode == MeasureSpec.EXACTLY) {
            desiredHeight = heightSpecSize;
        } else if (heightSpecMode == MeasureSpec.AT_MOST) {
            desiredHeight = Math.min(desiredHeight, heightSpecSize);
        }

        int desiredWidth = 2000;
        if (widthSpecMode == MeasureSpec.EXACTLY) {
            desiredWidth = widthSpecSize;
        } else if (widthSpecMode == MeasureSpec.AT_MOST) {
            desiredWidth = Math.min(desiredWidth, widthSpecSize);
        }

        setMeasuredDimension(desiredWidth, desiredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int heightSpecSize = b - t;
            final int widthSpecSize = r - l;
        final int textHeight = heightSpecSize - verticalPadding*2;

            // layoutSetting must place the subclass's control itself and return the width that
            // control takes, which the text block then leaves free. For a 1080 px row with 60 px
            // padding, a returned 150 and 15 px edge padding, the text gets 1080 - 120 - 150 - 15
            // = 795 px.
            final int switchSize = layoutSetting(widthSpecSize, heightSpecSize);
            int textWidth = widthSpecSize - padding * 2 - switchSize - textEdgePadding;
            final int textX = padding;
            final int textY = verticalPadding;

        // Re-add the overlay so it stays on top of the other children
        removeView(overlayView);
        addView(overlayView);
        // Sized to the whole row, so when visible it covers the control as well as the text.
        overlayView.measure(MeasureSpec.makeMeasureSpec(widthSpecSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightSpecSize, MeasureSpec.EXACTLY));
        overlayView.layout(0,0,widthSpecSize, heightSpecSize);

        // An INVISIBLE overlay receives no touches, so clicks reach the row's children normally
        // while the row is enabled.
        if (isEnabled) {
            overlayView.setVisibility(INVISIBLE);
        } else {
            overlayView.setVisibility(VISIBLE);
        }


        // The text block is measured with an exact height of the row minus top and bottom padding
        // and at most textWidth wide, then placed at the padding offsets.
        textViewLayout.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(textHeight, MeasureSpec.EXACTLY));
        textViewLayout.layout(textX, textY, textX + textWidth, textHeight + textY);


    }

    protected abstract int layoutSetting(int widthSpecSize, int heightSpecSize);


    private void calculateTextSizes() {
        int maxTextHeight = (desiredCellHeight - verticalPadding*2) / 3;
        // At 3x density this gives (180 - 30) / 3 = 50 px, or about 16.7 sp after dividing by
        // scaledDensity. Unlike PremiumCell, there is no shrink loop, so the title is never
        // measured against this limit.
        float textSize = 1.0f * maxTextHeight / getResources().getDisplayMetrics().scaledDensity;

        titleTextView.setTextSize(textSize);


        float subTextSize = textSize * 0.7f;
        // The description uses 70% of the title size, about 11.7 sp in that example.
        subTitleTextView.setTextSize(subTextSize);
    }

    /**
     * Call after setting titleText or descText; until then the views keep the placeholder texts
     * that init put in them.
     */
    public void updateFromData() {
        titleTextView.setText(titleText);
        subTitleTextView.setText(descText);
        requestLayout();
    }
}
