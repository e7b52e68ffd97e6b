/*
 * Shows the NOTAMs for a destination. Both the destination and the NOTAM list arrive as intent
 * extras; the descriptions are joined into one text shown under a title built from the
 * destination.
 */
package de.ralvavo.airportinfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import de.ralvavo.airportinfo.util.Notam;

import java.util.ArrayList;
import java.util.ListIterator;

public class NotamActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notam);
		
		TextView notamTitle = (TextView) findViewById(R.id.notamTitle);
		TextView notamTxt = (TextView) findViewById(R.id.notams);
		Intent i = getIntent();
		String destination = i.getStringExtra("DESTINATION");
		String notams="";

		@SuppressWarnings("unchecked")
		ArrayList<Notam> n = (ArrayList<Notam>) i.getSerializableExtra("NOTAMS");
		ListIterator<Notam> it = n.listIterator();
		while (it.hasNext()){
			Notam no = it.next();
	
			notams += no.description;
			if (it.hasNext()) notams += "\n\n";
		}
		
		notamTitle.setText(String.format(getString(R.string.notamTitle),destination));
		notamTxt.setText(notams);
	}

}
