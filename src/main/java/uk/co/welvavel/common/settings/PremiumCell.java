/*
 * Draws a premium banner row. A vertical pair of title and subtitle texts sits on the left and a
 * tinted image on the right, both in the theme's light text colour over the premium background
 * colour. init builds and adds the children once, and calculateTextSizes fits the title to the
 * default height. onMeasure picks the cell size, and onLayout places the text block and a square
 * image from the final bounds. Callers may replace the default texts through titleTextView and
 * subTitleTextView after construction.
 */
package uk.co.welvavel.common.settings;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import uk.co.welvavel.common.AppTheme;
import uk.co.welvavel.common.Utils;

public class PremiumCell extends ViewGroup {
    /**
     * Pixel sizes converted from dp with the current display density; at 3x density they come to
     * 30, 60 and 300 px.
     */
    final int verticalPadding = Math.round((float) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()));
    final int padding = Math.round((float) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()));
    final int desiredCellHeight = Math.round((float) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics()));

    ImageView imageView = null;

    protected AppTheme theme;
    /**
     * Tints both texts and the image, so the whole banner content shares one colour.
     */
    private int contentColor;
    TextView titleTextView = null;
    TextView subTitleTextView = null;
    LinearLayout textViewLayout = null;


    public PremiumCell(AppTheme theme, Context context) {
        super(context, null, 0);

        this.theme = theme;
        // contentColor must be set before init runs, because init reads it for the text colours
        // and the image tint.
        contentColor = theme.color(AppTheme.Element.lightText);
        init(context);
    }

        protected void init(Context context) {
            setBackgroundColor(theme.color(AppTheme.Element.premiumBackground));
        titleTextView = new TextView(context);
        titleTextView.setId(Utils.generateViewId());
            titleTextView.setTextColor(contentColor);

            titleTextView.setText(new String("Upgrade to Premium"));

        subTitleTextView = new TextView(context);
        subTitleTextView.setId(Utils.generateViewId());
            subTitleTextView.setTextColor(contentColor);
            subTitleTextView.setText(new String("Remove ads, unlock features, professional precision"));

        textViewLayout = new LinearLayout(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        textViewLayout.setLayoutParams(params);
        textViewLayout.setOrientation(LinearLayout.VERTICAL);
        textViewLayout.addView(titleTextView);
        textViewLayout.addView(subTitleTextView);
        textViewLayout.setGravity(Gravity.CENTER_VERTICAL);
        addView(textViewLayout);

        // Runs only after both text views exist, because the subtitle size is derived from the
        // title size found here.
        calculateTextSizes();

        imageView = new ImageView(context);
        imageView.setId(Utils.generateViewId());
            imageView.setImageResource(theme.imageRes(AppTheme.ImageRes.premium));
            imageView.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
        addView(imageView);
    }

    @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height defaults to 100dp and width to 2000 px when unconstrained. An EXACTLY spec
        // replaces the default and AT_MOST caps it, so at 3x density AT_MOST 250 px gives 250
        // while AT_MOST 400 px gives 300.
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
            // The image is a square half the cell height. For a 1080 x 300 px cell with 60 px
            // padding, imageSize is 150. The text width is 1080 - 180 - 150 = 750, running from x
            // 60 to 810. The image x is 1080 - 60 - 150 = 870, leaving one padding between text
            // and image and one at the right edge.
            float imageRatio = 0.5f;
            final float imageSize = heightSpecSize * imageRatio;
            int updateWidth = Math.round(widthSpecSize - padding * 3 - imageSize);
            final int textHeight = heightSpecSize - verticalPadding*2;
            final int textWidth = updateWidth;
            final int textX = padding;
            updateWidth = Math.round(widthSpecSize - padding - imageSize);

            final int imageX = updateWidth;
            // Dividing the free height by 2.5 rather than 2 lifts the image above centre: (300 -
            // 150) / 2.5 = 60 px from the top, against 75 for true centring.
            final int imageY = Math.round((heightSpecSize - imageSize)/2.5f);

            // The text block gets an exact height of the cell minus top and bottom padding and at
            // most the computed width, then is placed that padding below the top.
            textViewLayout.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(textHeight, MeasureSpec.EXACTLY));
            textViewLayout.layout(textX, verticalPadding, textX + textWidth, textHeight + verticalPadding);

            imageView.layout(imageX, imageY, Math.round(imageX + imageSize), Math.round(imageY + imageSize));
            imageView.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
        }


    private void calculateTextSizes() {
        // Aims the title at a third of the 100dp default height minus padding, so at 3x density
        // (300 - 60) / 3 = 80 px. Dividing by scaledDensity turns this into the sp value
        // setTextSize expects, about 26.7.
        int maxTextHeight = (desiredCellHeight - verticalPadding*2) / 3;
        float textSize = 1.0f * maxTextHeight / (float)getResources().getDisplayMetrics().scaledDensity;
        titleTextView.setTextSize(textSize);
        titleTextView.measure(0,0);

        // Shrink the title until it fits a third of the usable height
        int measuredHeight = titleTextView.getMeasuredHeight();
        // Steps the size down 1 sp at a time, remeasuring with unspecified specs, until the
        // title's height fits. The loop also stops if the measured height falls to 1 px or less.
        while (measuredHeight > 1 && measuredHeight > maxTextHeight) {
            textSize -= 1.0f;

            titleTextView.setTextSize(textSize);
            titleTextView.measure(0,0);
            measuredHeight = titleTextView.getMeasuredHeight();
        }
        // The subtitle takes 70% of the final title size, e.g. 18.7 sp when the title stays at
        // 26.7.
        subTitleTextView.setTextSize(textSize * 0.7f);
    }
}
