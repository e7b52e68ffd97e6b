/*
 * Renders each flight log name in a list row built from a caller-supplied layout. The name goes
 * into a text view and is also set as the tag of three image buttons, so anything that reads a
 * button's tag gets that row's name. All view ids come in through the constructor, so the same
 * class works for any row layout that contains those four views.
 */
package de.ralvavo.airportinfo.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

public class FlightLogAdapter extends ArrayAdapter<String> {
	// id of the row text view
	private int rowLayout;  
	// ids of the 3 buttons of a row:
	// btnInfo
	// btnDelete
	// btnSend
	private int rowInfo;
	private int rowDelete;
	private int rowSend;
	private int layout;
	/**
	 * Raw list; each entry is turned into text with toString, so the elements need not be strings.
	 */
	@SuppressWarnings("rawtypes")
	private final List values;
	private final Context context;

    public FlightLogAdapter(Context context, int layout, int rowLayout, int rowInfo, int rowDelete, int rowSend, @SuppressWarnings("rawtypes") List values) {
		super(context, layout, values);
		this.context = context;
		this.values = values;
		this.layout = layout;
		this.rowLayout = rowLayout;
		this.rowInfo = rowInfo;
		this.rowDelete = rowDelete;
		this.rowSend = rowSend;
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {	
	    LayoutInflater inflater = (LayoutInflater) context
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View rowView = inflater.inflate(this.layout, parent, false);
	    TextView textView = (TextView) rowView.findViewById(this.rowLayout);
	    textView.setText(values.get(position).toString());
	    // tag each button with the flight log name
	    ImageButton btnInfo = (ImageButton) rowView.findViewById(this.rowInfo);
	    // The same name goes on all three buttons, so a handler that reads the tag can tell which
	    // flight log the row belongs to, whichever button was pressed.
	    btnInfo.setTag(values.get(position).toString());
	    
	    ImageButton btnDelete = (ImageButton) rowView.findViewById(this.rowDelete);
	    btnDelete.setTag(values.get(position).toString());
	    
	    ImageButton btnSend = (ImageButton) rowView.findViewById(this.rowSend);
	    btnSend.setTag(values.get(position).toString());
	    
	    return rowView;
    }
}
