/*
 * Backs a single-choice list in which each CellItem holds a label and a selected flag. Each item
 * builds one LabelAndImageCell the first time it is asked and keeps it. The adapter returns that
 * cached cell for the item's position and does not recycle convertView. To change a row, callers
 * edit labelText or isSelected and then call updateFromData, which pushes the new values into the
 * cell already built.
 */
package uk.co.welvavel.common.settings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import uk.co.welvavel.common.AppTheme;
import uk.co.welvavel.common.cells.LabelAndImageCell;

public class ComboSettingAdapter extends ArrayAdapter<ComboSettingAdapter.CellItem> {
    private Context mContext;
    protected AppTheme theme;

    public static class CellItem {
        public String labelText;
        public boolean isSelected;
        protected AppTheme theme;
        protected LabelAndImageCell view = null;


        public CellItem(AppTheme theme, String labelText, boolean isSelected) {
            this.labelText = labelText;
            this.isSelected = isSelected;
            this.theme = theme;
        }

        /**
         * Builds the cell on the first call only: it hides the image, turns selection display on,
         * then applies the current label and flag. Later calls return the same cell.
         */
        public View getView(Context context) {
            if (view == null) {
                view = new LabelAndImageCell(theme, context);
                view.getImageView().setVisibility(View.INVISIBLE);
                view.setSelectionEnabled(true);

                setViewData();
            }
            return view;
        }

        public void updateFromData() {
            setViewData();
        }

        /**
         * Does nothing before getView has created the cell, because getView applies the data
         * itself when it builds it.
         */
        private void setViewData() {
            if (view == null)
                return;

            view.setTitle(labelText);
            view.setIsMarkedSelected(isSelected);
        }
    }

    public ComboSettingAdapter(AppTheme theme, Context context, List<CellItem> items) {
        // The -1 resource ids are never inflated, because getView is overridden and never calls
        // the base version.
        super(context, -1, -1, items);
        mContext = context;
        this.theme = theme;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CellItem item = super.getItem(position);
        return item.getView(mContext);
    }
}
