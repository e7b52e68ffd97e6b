/*
 * Inflates the flight list view and fills its ListView with the distinct flight log names read
 * through the shared database helper in MainActivity, one row per name via FlightLogAdapter. The
 * list is built once in the constructor, and displayAvailableFlights can be called again to
 * rebuild it. Both need the helper's database already opened.
 */
package de.ralvavo.airportinfo.util;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import de.ralvavo.airportinfo.MainActivity;
import de.ralvavo.airportinfo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Layout per la selezione del volo da visualizzare
 *
 */

public class FlightLogLayout extends LinearLayout 
                       implements AdapterView.OnItemClickListener {
	
	private List<String> item = null;
	private ListView lstView;
	private Context context;
	
	public FlightLogLayout(Context parent, AttributeSet attr) {		
		super(parent, attr);
		
		LayoutInflater mInflater = (LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.flightsview, this);
		
	    lstView = (ListView)findViewById(R.id.listFlights);
	    context = parent;
	    
	    displayAvailableFlights();
	    
    }

	public void displayAvailableFlights() {
	    item  = new ArrayList<String>();
	    
	    Cursor c = MainActivity.dbHelper.getFlightLogs();
	    if (c != null) {
		    if (c.getCount()!=0){
		        // getFlightLogs leaves the cursor on its first row, so the loop adds every row
		        // before the last and the final add picks up the last one; the count check keeps
		        // an empty result from reading any row.
		        while(c.isLast()==false) {
		          item.add(c.getString(0));
		          c.moveToNext();
		        }
		        item.add(c.getString(0));
		     }
		    
		    c.close();
	    }
	    
	    final FlightLogAdapter adapter = new FlightLogAdapter(context, R.layout.flightrow, R.id.rowtext, R.id.btnInfo, R.id.btnDelete, R.id.btnSend, item);
	    lstView.setAdapter(adapter);
	    lstView.setOnItemClickListener(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> a, View v, int position, long arg3) {
	}
}
