/*
 * Supplies the rows of a menu list from a fixed list of items. Each item builds its row view once,
 * caches it in the shared view field and returns that same view on every later request. There are
 * two kinds of row: a titled row with an image resource, and a premium banner row built from
 * PremiumCell. An item may carry a callback; the code that owns the list decides when to call
 * callFunctor, which passes the item itself to that callback.
 */
package uk.co.welvavel.common.settings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import uk.co.welvavel.common.AppTheme;
import uk.co.welvavel.common.cells.LabelAndImageCell;

public class MenuAdapter extends ArrayAdapter<MenuAdapter.CellItem> {
    private Context mContext;

    public enum CellItemType {
        LABEL_AND_IMAGE,
        PREMIUM,
    }

    public static abstract class CellItem {
        public CellItemType cellItemType;

        /**
         * Callback run by callFunctor, receiving the item it belongs to.
         */
        public interface ItemFunctor {
            void onItemFunctor(CellItem sender);
        }

        private ItemFunctor mItemFunctor;

        public CellItem(AppTheme theme, CellItemType cellItemType, ItemFunctor itemFunctor) {
            this.cellItemType = cellItemType;
            this.mItemFunctor = itemFunctor;
            this.theme = theme;
        }

        protected AppTheme theme;
        protected View view = null;

        /**
         * Does nothing when the item was built without a callback, as the shorter constructors
         * pass null.
         */
        public void callFunctor() {
            if (mItemFunctor != null)
                mItemFunctor.onItemFunctor(this);
        }

        public abstract View getView(Context context);
    }

    public static class LabelAndImageCellItem extends CellItem {
        public String labelText;
        public int imageResId;

        public LabelAndImageCellItem(AppTheme theme, String labelText, int imageResId) {
            this(theme, labelText, imageResId, null);
        }

        public LabelAndImageCellItem(AppTheme theme, String labelText, int imageResId, ItemFunctor itemFunctor) {
            super(theme, CellItemType.LABEL_AND_IMAGE, itemFunctor);
            this.labelText = labelText;
            this.imageResId = imageResId;
        }

        @Override
        public View getView(Context context) {
            // The label and image are applied only when the view is first built, so changing
            // labelText or imageResId afterwards does not update the row.
            if (view == null) {
                LabelAndImageCell cpView = new LabelAndImageCell(theme, context);
                cpView.setTitle(labelText);
                cpView.getImageView().setImageResource(imageResId);
                view = cpView;
            }
            return view;
        }
    }

    public static class PremiumCellItem extends CellItem {
        String labelText, descText;
        public PremiumCellItem(AppTheme theme)            {
            this(theme, null);
        }

        /**
         * Blank strings make getView leave PremiumCell's own default title and subtitle in place
         * instead of blanking them.
         */
        public PremiumCellItem(AppTheme theme, ItemFunctor itemFunctor) {
            super(theme, CellItemType.PREMIUM, itemFunctor);
            this.labelText = "";
            this.descText = "";
        }
        public PremiumCellItem(AppTheme theme, ItemFunctor itemFunctor, String labelText, String descText) {
            super(theme, CellItemType.PREMIUM, itemFunctor);
            this.labelText = labelText;
            this.descText = descText;
        }

        @Override
        public View getView(Context context) {
            if (view == null) {
                PremiumCell cpView = new PremiumCell(theme, context);
                if (this.labelText.length() > 0)
                    cpView.titleTextView.setText(this.labelText);
                if (this.descText.length() > 0)
                    cpView.subTitleTextView.setText(this.descText);
                view = cpView;
            }
            return view;
        }
    }

    public MenuAdapter(Context context, List<CellItem> items) {
        // The -1 resource ids go unused, because getView is overridden and never inflates from a
        // resource.
        super(context, -1, -1, items);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Ignores convertView and parent and returns the item's cached view, so each item owns one
        // view for as long as it exists.
        CellItem item = super.getItem(position);
        return item.getView(mContext);
    }
}
