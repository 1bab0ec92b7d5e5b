package ui.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/** Simple list adapter backed by an array of strings. */
public class TextArrayAdapter extends ArrayAdapter<String> {

  private int resourceId;
  private int textViewId;
  private LayoutInflater inflater;
  private String[] items;

  /** Constructor. Creates an adapter of strings for a list view. */
  public TextArrayAdapter(Context context, int resourceId, int textViewId,
      String[] items) {

    super(context, resourceId, textViewId, items);
    
    // Remember layout IDs.
    this.resourceId = resourceId;
    this.textViewId = textViewId;

    // Create layout inflater and save the items.
    inflater = LayoutInflater.from(context);
    // getView reads this array directly, so every position it is asked for must be below
    // items.length.
    this.items = items;
  }
  
  /** Holds the text view to avoid frequent searches based on ID. */
  static final class ViewHolder {
	    public TextView label;
	  }

  /**
   * A new row is inflated and its label looked up only when there is no view to recycle; the
   * holder then rides in the view's tag.
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

	  // Get the view into a holder for efficiency.
	  ViewHolder holder;
	  if (convertView == null) {
	    convertView = inflater.inflate(resourceId, null);
	    holder = new ViewHolder();
	    holder.label = (TextView)convertView.findViewById(textViewId);
	    convertView.setTag(holder);
	  } else {
	    // A recycled view must come from this adapter, because its tag is cast to ViewHolder.
	    holder = (ViewHolder)convertView.getTag();
	  }
	    
	  // Replace the text.
	  holder.label.setText(items[position]);
	  return convertView;
	}
}
