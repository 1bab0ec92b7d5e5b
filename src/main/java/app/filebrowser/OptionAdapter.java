package app.filebrowser;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.jalvilix.gstompercommon.ViewIds;

/*
 * Custom adapter for the rows of an option list
 */
public class OptionAdapter extends ArrayAdapter<String> {
    Drawable plainBackground;    // normal items background
    Drawable altBackground;      // alternate items background
    Drawable checkedBackground;  // marked normal items background
    Drawable checkedAltBackground;    // marked alternate items background
    Drawable headerBackground;

    private int layoutRes;   // row layout resource
    private int textViewRes;   // text view
    private LayoutInflater inflater;

    private OptionList options;

    public OptionAdapter(Context context, int resource, int textViewResourceId, OptionList options,
                        Drawable plainBg, Drawable altBg, Drawable checkBg,
                        Drawable checkAltBg, Drawable headerBg) {
        super(context, resource, textViewResourceId, options.titles);
        layoutRes = resource;
        textViewRes = textViewResourceId;
        inflater = LayoutInflater.from(context);
        this.options = options;

        // save the right background set
        plainBackground = plainBg;
        altBackground = altBg;
        checkedBackground = checkBg;
        this.checkedAltBackground = checkAltBg;

        headerBackground = headerBg;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        RowHolder holder;

        // First let's verify the convertView is not null
        if (convertView == null) {
            // This a new view we inflate the new layout
            convertView = inflater.inflate(layoutRes, null);
            // Now we need to setup our object holder (RowHolder)
            holder = new RowHolder();
            holder.rowView = convertView.findViewById(ViewIds.optionRow);
            // The id passed as textViewResourceId must name a CheckedTextView in the row layout.
            holder.checkBox = convertView.findViewById(textViewRes);
            holder.label = convertView.findViewById(ViewIds.optionHeader);

            convertView.setTag(holder);
        } else {
            // View is not null we get our object holder back to modify it
            holder = (RowHolder) convertView.getTag();
        }

        // Each branch sets text, visibility and background, because a recycled row may still show
        // the state of a header or of an item with other flags.
        if (options.isHeader[position]) {
            holder.checkBox.setText(null);
            holder.checkBox.setVisibility(View.GONE);
            holder.label.setText(options.titles[position]);
            holder.label.setVisibility(View.VISIBLE);
            holder.rowView.setBackground(headerBackground);
        } else {
            holder.checkBox.setText(options.titles[position]);
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.label.setText(null);
            holder.label.setVisibility(View.GONE);

            // pick the background from the alternate and marked flags
            if (options.useAltBackground[position]) {
                Drawable myBack = (options.isChecked[position] ? checkedAltBackground : altBackground);
                holder.rowView.setBackground(myBack);
            } else {
                Drawable myBack = (options.isChecked[position] ? checkedBackground : plainBackground);
                holder.rowView.setBackground(myBack);
            }
        }

        return convertView;
    }

    /**
     * Object to hold our views, this way we avoid having to call
     * findViewById() over and over
     */
    static final class RowHolder {
        public View rowView;
        public CheckedTextView checkBox;
        public TextView label;
    }
}
