/*
 * Turns a list of values into list rows, choosing for each position between a normal layout and a
 * disabled layout whose text is struck through. The canSee list is read at the same index as
 * values, so it needs a Boolean entry for every position of values.
 */
package de.ralvavo.airportinfo.util;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class RowsAdapter extends ArrayAdapter<String> {
	private final Context context;
	private final List values;
	private final List canSee;
	private int layout;
	private int layoutDisabled;
	private int rowLayout;
	private int rowLayoutDisabled;

	public RowsAdapter(Context context, int layout, int layoutDisabled, int rowLayout, int rowLayoutDisabled, List values, List canSee) {
	    super(context, layout, values);
	    this.context = context;
	    this.values = values;
	    this.canSee = canSee;
	    this.layout = layout;
	    this.layoutDisabled = layoutDisabled;
	    this.rowLayout = rowLayout;
	    this.rowLayoutDisabled = rowLayoutDisabled;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    // A new row view is inflated on every call and convertView is never reused, so each row
	    // always gets the layout that matches its own flag.
	    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View rowView;
	    TextView textView;
		if (!((Boolean) canSee.get(position))) {
			rowView = inflater.inflate(this.layoutDisabled, parent, false);
			textView = (TextView) rowView.findViewById(this.rowLayoutDisabled);
			textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		} else {
			rowView = inflater.inflate(this.layout, parent, false);
			textView = (TextView) rowView.findViewById(this.rowLayout);
		}
	    // The text comes from toString, so values may hold any object type.
	    textView.setText(values.get(position).toString());

	    return rowView;
	  }
}
