/*
 * Shows a dialog-only picker for the status-bar icon theme. onCreate inflates a grid, wraps it in
 * an AlertDialog and fills it through IconThemeAdapter, whose cells pair each thumbnail with its
 * name. Tapping a cell saves that cell's position as the "statusbaricon_theme" preference and
 * closes both the dialog and the activity; Cancel and the Back key close them without saving. The
 * thumbnail and entry arrays are read at the same position, so they must stay in the same order,
 * and the entry array must be at least as long as the thumbnail array.
 */
package com.dranevo.batteryminder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class IconThemeSelector extends Activity
{
    /**
     * Kept as a field so the grid's click listener, which is set after the dialog is built, can
     * dismiss it.
     */
    private Dialog mDialog;
    /**
     * Cell and icon sizes are in dp and are multiplied by the display density in getView.
     */
    private static final int CELL_SIZE = 48;
    private static final int ICON_SIZE = 25;


    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        GridView gridView = (GridView)
            inflater.inflate(R.layout.icontheme, (ViewGroup)findViewById(R.id.iconthemeselector));
        // The dialog is created first and shown only at the end, once the grid has its adapter and
        // click listener.
        mDialog = new AlertDialog.Builder(this)
            .setView(gridView)
            .setTitle(R.string.activity_icon_theme_selector)
            .setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        finish();
                    }
                })
            .setOnKeyListener(
                new Dialog.OnKeyListener()
                {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                    {
                        // Only Back finishes the activity; returning false leaves every key, Back
                        // included, to the dialog's default handling.
                        if (keyCode == KeyEvent.KEYCODE_BACK)
                        {
                            dialog.dismiss();
                            finish();
                        }
                        return false;
                    }
                })
            .create();
        gridView.setAdapter(new IconThemeAdapter(this));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                // The preference holds the tapped position as a decimal string, so the third cell
                // saves "2"; commit writes it synchronously before finish.
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .edit().putString("statusbaricon_theme", Integer.toString(position)).commit();
                mDialog.dismiss();
                finish();
            }
        });
        mDialog.show();
    }


    /**
     * Supplies one grid cell per entry in the thumbnail array. Items carry no data object or id,
     * so getItem and getItemId return fixed values and only the position matters.
     */
    public class IconThemeAdapter extends BaseAdapter
    {
        private Context mContext;


        public IconThemeAdapter(Context c)
        {
            mContext = c;
        }


        /* (non-Javadoc)
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public int getCount()
        {
            // The count is the thumbnail array length. The array is obtained on each call and
            // recycled straight after, since a TypedArray must be recycled once read.
            TypedArray iconThemes = getResources().obtainTypedArray(R.array.statusbaricon_theme_thumbnails);
            int count = iconThemes.length();
            iconThemes.recycle();
            return count;
        }


        /* (non-Javadoc)
         * @see android.widget.Adapter#getItem(int)
         */
        @Override
        public Object getItem(int position)
        {
            return null;
        }


        /* (non-Javadoc)
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(int position)
        {
            return 0;
        }


        /* (non-Javadoc)
         * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Builds a new cell on every call without reusing convertView: a vertical layout
            // holding the centred thumbnail above its centred name.
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            LinearLayout layout = new LinearLayout(mContext);
            layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
                AbsListView.LayoutParams.FILL_PARENT));
            // Converts dp to pixels and rounds. At density 1.5 the cell is 48 × 1.5 = 72 px, and
            // the icon is 25 × 1.5 = 37.5, rounded to 38 px.
            int cellSize = Math.round(metrics.density * CELL_SIZE);
            layout.setMinimumWidth(cellSize);
            layout.setMinimumHeight(cellSize);
            layout.setOrientation(LinearLayout.VERTICAL);

            ImageView icon = new ImageView(mContext);
            icon.setScaleType(ImageView.ScaleType.CENTER);
            TypedArray thumbnails = getResources().obtainTypedArray(R.array.statusbaricon_theme_thumbnails);
            icon.setImageDrawable(thumbnails.getDrawable(position));
            thumbnails.recycle();
            int iconSize = Math.round(metrics.density * ICON_SIZE);
            icon.setMinimumWidth(iconSize);
            icon.setMinimumHeight(iconSize);
            layout.addView(icon);

            TextView text = new TextView(mContext);
            text.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            // The name comes from the entries array at the same position as the thumbnail.
            text.setText(getResources().getStringArray(R.array.statusbaricon_theme_entries)[position]);
            text.setTextColor(getResources().getColor(R.color.pick_icon_theme_text));
            layout.addView(text, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);

            return layout;
        }

    }
}
