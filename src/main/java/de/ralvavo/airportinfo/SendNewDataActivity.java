/*
 * Shows one aerodrome's stored data in editable fields so the user can propose corrections, then
 * posts them as a form to a server URL taken from string resources. onCreate looks up the
 * aerodrome named by the intent's DESTINATION extra, fills the views, builds the FIR spinner and
 * closes both cursors, so everything after it works only on the views. sendData runs the POST on
 * one worker thread, waits for it on a second thread, then shows a dialog on the UI thread based
 * on the sendOK field the worker set. A success dialog closes the activity; a failure dialog
 * leaves the form open for another attempt.
 */
package de.ralvavo.airportinfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import de.ralvavo.airportinfo.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;

public class SendNewDataActivity extends Activity {
	/**
	 * Result states for sendOK: SEND_NULL before any attempt, SEND_OK only when the server
	 * answered exactly OK, SEND_PROBLEM for every other outcome.
	 */
	private final static int SEND_NULL = 0;
	private final static int SEND_OK = 1;
	private final static int SEND_PROBLEM = 2;
	
	/**
	 * Written by the send thread, or by the waiting thread on interruption, and read on the UI
	 * thread after the join, which makes the write visible there. It is not reset between
	 * attempts, but each attempt overwrites it.
	 */
	private int sendOK = SEND_NULL;
	
	private TextView icao;
	private TextView name;
	private EditText tower;
	private EditText radio;
	private EditText callsign;
	private EditText ground;

	private EditText rwy;
	private EditText rwyWidth;
	private EditText rwyLength;
	private Spinner  surface;

	private EditText latitude;
	private EditText longitude;

	private EditText elevation;

	private EditText gafor;
	private EditText met;

	private EditText trafficCircuit;
	private Spinner  fir;

	private CheckBox bearing;

	private EditText contactName;
	private EditText contactEMail;

	/**
	 * Row of the aerodrome being edited; only valid during onCreate, which closes it at the end.
	 */
	private Cursor aerodrome;

	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sendnewdata);

        icao             = (TextView)findViewById(R.id.icaoContentEdit);
        name             = (TextView)findViewById(R.id.nameContentEdit);
        callsign         = (EditText)findViewById(R.id.callsignContentEdit);
        tower            = (EditText)findViewById(R.id.towerContentEdit);
        radio            = (EditText)findViewById(R.id.radioContentEdit);
        ground           = (EditText)findViewById(R.id.groundContentEdit);
        trafficCircuit   = (EditText)findViewById(R.id.trafficCircuitContentEdit);

        elevation        = (EditText)findViewById(R.id.elevationContentEdit);

        rwy              = (EditText)findViewById(R.id.rwyContentEdit);
        rwyWidth         = (EditText)findViewById(R.id.rwyWidthContentEdit);
        rwyLength        = (EditText)findViewById(R.id.rwyLengthContentEdit);
        surface          = (Spinner)findViewById(R.id.rwySurfaceContentEdit);

        latitude         = (EditText)findViewById(R.id.latitudeContentEdit);
        longitude        = (EditText)findViewById(R.id.longitudeContentEdit);

        gafor            = (EditText)findViewById(R.id.gaforContentEdit);
        met              = (EditText)findViewById(R.id.metContentEdit);

        fir              = (Spinner)findViewById(R.id.firContentEdit);

        bearing          = (CheckBox)findViewById(R.id.bearingContentEdit); 

        contactName      = (EditText)findViewById(R.id.contactNameEdit);
        contactEMail     = (EditText)findViewById(R.id.contactEMailEdit);

        // Shared by both spinners; recolours the closed spinner's displayed text, its first child
        // view, each time a selection is made, including the initial one.
        AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
		        /*
		         * Workaround to show the selected spinner text in the correct color.
		         */
		        TextView textView = (TextView)parent.getChildAt(0);
                // getChildAt returns null when the spinner has no child view yet, so that case is
                // skipped.
                if (textView  != null)
                    textView.setTextColor(getResources().getColor(R.color.fgColor));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		};

        // The listener and foreground colour are applied only from API level 11 on; older releases
        // keep the theme's default text colours.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            surface.setOnItemSelectedListener(spinnerListener);
            fir.setOnItemSelectedListener(spinnerListener);

            callsign        .setTextColor(getResources().getColor(R.color.fgColor));
            tower           .setTextColor(getResources().getColor(R.color.fgColor));
            radio           .setTextColor(getResources().getColor(R.color.fgColor));
            ground          .setTextColor(getResources().getColor(R.color.fgColor));
            trafficCircuit  .setTextColor(getResources().getColor(R.color.fgColor));
            elevation       .setTextColor(getResources().getColor(R.color.fgColor));
            rwy             .setTextColor(getResources().getColor(R.color.fgColor));
            rwyWidth        .setTextColor(getResources().getColor(R.color.fgColor));
            rwyLength       .setTextColor(getResources().getColor(R.color.fgColor));
            latitude        .setTextColor(getResources().getColor(R.color.fgColor));
            longitude       .setTextColor(getResources().getColor(R.color.fgColor));
            gafor           .setTextColor(getResources().getColor(R.color.fgColor));
            met             .setTextColor(getResources().getColor(R.color.fgColor));
            contactName     .setTextColor(getResources().getColor(R.color.fgColor));
            contactEMail    .setTextColor(getResources().getColor(R.color.fgColor));
        }

        Intent prgIntent     = getIntent();
        
        // The columns are read right away without moving the cursor, so getAerodrome must return
        // it already on the aerodrome's row.
        aerodrome            = MainActivity.dbHelper.getAerodrome(prgIntent.getStringExtra("DESTINATION"));

        icao          .setText(aerodrome.getString(aerodrome.getColumnIndex("ICAO")));
        name          .setText(aerodrome.getString(aerodrome.getColumnIndex("name")));
        callsign      .setText(aerodrome.getString(aerodrome.getColumnIndex("callsign")));
        // A stored frequency of 0 means none, so the field stays empty; otherwise it gets three
        // decimals, e.g. 118.5 becomes 118.500, with the separator following the default locale.
        if (aerodrome.getFloat(aerodrome.getColumnIndex("tower")) != 0)
        	tower     .setText( String.format("%.3f", aerodrome.getFloat(aerodrome.getColumnIndex("tower"))));
        if (aerodrome.getFloat(aerodrome.getColumnIndex("info")) != 0)
        	radio     .setText( String.format("%.3f", aerodrome.getFloat(aerodrome.getColumnIndex("info"))));
        if (aerodrome.getFloat(aerodrome.getColumnIndex("ground")) != 0)
        	ground    .setText( String.format("%.3f", aerodrome.getFloat(aerodrome.getColumnIndex("ground"))));
        // The circuit is shown as direction and altitude joined by a space, e.g. L and 1000 give
        // "L 1000"; with no direction the field stays empty and the altitude is not shown.
        if (aerodrome.getString(aerodrome.getColumnIndex("traffic_direction")) != null)
        	trafficCircuit.setText(String.format("%s %d",
        		aerodrome.getString(aerodrome.getColumnIndex("traffic_direction")),
        		aerodrome.getInt   (aerodrome.getColumnIndex("traffic_altitude"))));

        elevation     .setText(aerodrome.getString(aerodrome.getColumnIndex("elevation")));

        rwy           .setText(aerodrome.getString(aerodrome.getColumnIndex("runways")));
        rwyLength     .setText(aerodrome.getString(aerodrome.getColumnIndex("length")));
        rwyWidth      .setText(aerodrome.getString(aerodrome.getColumnIndex("width")));

        // Coordinates are printed with nine decimals, again in the default locale's number format.
        latitude      .setText(String.format("%.9f", aerodrome.getFloat(aerodrome.getColumnIndex("latitude"))));
        longitude     .setText(String.format("%.9f", aerodrome.getFloat(aerodrome.getColumnIndex("longitude"))));

        gafor         .setText(aerodrome.getString(aerodrome.getColumnIndex("GAFOR")));
        met           .setText(aerodrome.getString(aerodrome.getColumnIndex("MET")));

        // Only the stored value 1 ticks the box; any other value leaves it clear.
        bearing       .setChecked(aerodrome.getInt(aerodrome.getColumnIndex("bearing")) == 1?true:false);

        /*
         * Select the row with the correct surface entry
         */
    	String[] surfaceValues  = getResources().getStringArray(R.array.surfacesValues);
    	// Searches the surfaces array for the stored surface and passes the match index straight
    	// to setSelection, so the spinner's entries must be in the same order as surfacesValues.
    	// Setting i to the length stops after the first match; with no match, or a null column,
    	// the spinner keeps its default selection.
    	for(int i=0; i<surfaceValues.length; i++){
    		if (surfaceValues[i].equals(aerodrome.getString(aerodrome.getColumnIndex("surface")))) {
    			surface.setSelection(i);
    			i = surfaceValues.length;
    		}
    	}

    	/*
    	 * Get all FIRs and select the one of the aerodrome.
    	 */
    	Cursor firData = MainActivity.dbHelper.getFIRs();
    	
    	ArrayAdapter<String> adapterFIRs;      // Array adapter for the FIRs
        // The adapter starts empty and uses the platform's simple spinner layouts; entries are
        // added one by one below.
        adapterFIRs = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, android.R.id.text1);
        adapterFIRs.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		fir.setAdapter(adapterFIRs);

		/*
		 * Go through the list of all FIRs and add it to the list.
		 * If this is the row for the selected FIR mark it and select it at the end.
		 */
        String currentFIR    = aerodrome.getString(aerodrome.getColumnIndex("FIR"));

        int firCount     = 0; // Counter to to get the list entry to select.
        int selectedFIR  = 0; // Count to the FIR that is to select
        // Starts at the cursor's current position, so getFIRs must return it on its first row.
        // Each row adds one adapter entry in cursor order, so firCount before the increment is
        // that row's spinner position: a match on the third row sets selectedFIR to 2. A null
        // aerodrome FIR, or no match, leaves 0; if several rows match, the last one wins.
        while (!firData.isAfterLast()) {
        	if (currentFIR != null) {
        		String fd = firData.getString(firData.getColumnIndex("ICAO"));
            	if (fd .equals(currentFIR))
            		selectedFIR = firCount;
        	}
        	
            firCount++;
            // Entry text is callsign and frequency, e.g. callsign X with 123.45 gives "X 123.450
            // MHz"; this whole string is what sendData later sends as fir.
            String dataTxt = String.format("%s %.3f MHz",
        			firData.getString(firData.getColumnIndex("callsign")),
        			firData.getFloat (firData.getColumnIndex("frequency")));
            
            adapterFIRs.add(dataTxt);
            firData.moveToNext();
        }
        firData.close();
        // Selection is set after all rows are added, so the index refers to a filled adapter.
        fir.setSelection(selectedFIR);
				
        adapterFIRs.notifyDataSetChanged();

        // Closed here because every value now lives in the views; sendData never reads the cursor.
        aerodrome.close();
    }
    
	/**
	 * Send the changed data to the server.
	 * 
	 * Callback for the button to send the data.
	 * @param _view The button that was pushed. 
	 */
	public void sendData(View _view) {
		final AlertDialog.Builder alert = new AlertDialog.Builder(this);

		/*
		 * Post the data to the server and remember whether it was accepted.
		 */
		Runnable r = new Runnable() {
			@Override
			public void run() {
				// The 2 is only an initial capacity; the list grows to hold all fields. Values are
				// the views' current texts, so unedited fields send what onCreate filled in, e.g.
				// an empty tower field for a stored 0.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

				nameValuePairs.add(new BasicNameValuePair("APPVERSION", MainActivity.currentVersion));
				// The data version is sent as a decimal integer string.
				nameValuePairs.add(new BasicNameValuePair("DBVERSION", String.format("%d", MainActivity.dbHelper.getCurrentDataVersion())));
				
				nameValuePairs.add(new BasicNameValuePair("ICAO",        (String) icao.getText()));
				nameValuePairs.add(new BasicNameValuePair("callsign",    callsign.getText().toString()));
				nameValuePairs.add(new BasicNameValuePair("tower",       tower.getText().toString()));
				nameValuePairs.add(new BasicNameValuePair("radio",       radio.getText().toString()));
				nameValuePairs.add(new BasicNameValuePair("ground",      ground.getText().toString()));
				nameValuePairs.add(new BasicNameValuePair("trafficCircuit", trafficCircuit.getText().toString()));

				nameValuePairs.add(new BasicNameValuePair("elevation",   elevation.getText().toString()));

				nameValuePairs.add(new BasicNameValuePair("rwy",         rwy.getText().toString()));
				nameValuePairs.add(new BasicNameValuePair("rwyWidth",    rwyWidth.getText().toString()));
				nameValuePairs.add(new BasicNameValuePair("rwyLength",   rwyLength.getText().toString()));
				// Spinners send their displayed item text, not a position.
				nameValuePairs.add(new BasicNameValuePair("surface",     surface.getSelectedItem().toString()));

				nameValuePairs.add(new BasicNameValuePair("latitude",    latitude.getText().toString()));
				nameValuePairs.add(new BasicNameValuePair("longitude",   longitude.getText().toString()));

				nameValuePairs.add(new BasicNameValuePair("gafor",       gafor.getText().toString()));
				nameValuePairs.add(new BasicNameValuePair("met",         met.getText().toString()));

				nameValuePairs.add(new BasicNameValuePair("fir",         fir.getSelectedItem().toString()));

				// The checkbox state goes as the literal strings true or false.
				nameValuePairs.add(new BasicNameValuePair("bearing",     bearing.isChecked()?"true":"false"));
				
				nameValuePairs.add(new BasicNameValuePair("contactName",  contactName.getText().toString()));
				nameValuePairs.add(new BasicNameValuePair("contactEmail", contactEMail.getText().toString()));

                Logger.debug("Sending data");

                try {
					/*
					 * HTTPS uses the default socket factory, which validates the server certificate.
					 */
					SchemeRegistry schemeRegistry = new SchemeRegistry();
					// Plain HTTP on port 80 and HTTPS on port 443 are both registered, so the
					// scheme of airportInfoSendUpdateURL picks the socket factory.
					schemeRegistry.register(
					    new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
					schemeRegistry.register(
					    new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

					// A fresh connection manager and client are built for each attempt; the
					// shutdown below releases their connections once the answer is read.
					ThreadSafeClientConnManager connMgr = new ThreadSafeClientConnManager(new BasicHttpParams(), schemeRegistry);

					DefaultHttpClient httpClient = new DefaultHttpClient(connMgr, new BasicHttpParams());
					   
					HttpPost  httpPost = new HttpPost(getString(R.string.airportInfoSendUpdateURL));
                    // The fields go as an application/x-www-form-urlencoded body.
                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    HttpProtocolParams.setUserAgent(httpClient.getParams(), "AirportInfo");
					
					HttpResponse    httpResponse  = httpClient.execute(httpPost);
					InputStream     inputStream   = httpResponse.getEntity().getContent();
					BufferedReader  inputReader   = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

					StringBuilder   serverAnswer  = new StringBuilder("");
					String          line          = "";
					// The body is read only for HTTP 200; any other status leaves the answer
					// empty, which counts as a problem below.
					if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
						// Lines are appended up to the first empty line or the end of the body,
						// with line breaks dropped, so a body of OK, a blank line and more text
						// yields OK, and a body of O and K on two lines also yields OK.
						while ((line = inputReader.readLine()) != null) {
							if (line.length() == 0)
								break;
							serverAnswer.append(line);
						}
						inputReader.close();
						inputStream.close();
					}

					String answer = serverAnswer.toString();
					connMgr.shutdown();

					Logger.debug("Answer from server: [" + answer + "]");
					
					// Only an exact, case-sensitive OK is success; anything else, including an
					// empty answer, is a problem.
					if (answer.equals("OK"))
						sendOK = SEND_OK;
					else
						sendOK = SEND_PROBLEM;

                } catch (Exception _ex) {
                    // Any failure while building, sending or reading, such as a network error, is
                    // logged and reported as a problem.
                    Logger.notice(_ex);
					sendOK = SEND_PROBLEM;
                }
			}
		};

		Logger.debug("Sending new data");
		// The network call runs off the UI thread, as Android does not allow network access on the
		// main thread.
		Thread sendDataThread = new Thread(r);  
		sendDataThread.start();

		// The answer is awaited off the UI thread, then shown on it.
		new Thread(new Runnable() { @Override public void run() {
		try {
			// Blocks this helper thread, not the UI, until the send thread ends, so sendOK holds
			// its final value below; an interruption is treated as a failure.
			sendDataThread.join();
		} catch (InterruptedException _ie) {
            Logger.debug("Unable to send data");
            Logger.debug(_ie);
			sendOK = SEND_PROBLEM;
		}

		// The dialog is built and shown on the UI thread, since views and dialogs must be touched
		// there.
		runOnUiThread(new Runnable() { @Override public void run() {
		if (sendOK == SEND_OK) {
			alert.setTitle( getString(R.string.strChangeSentTitle ));
			alert.setMessage( getString(R.string.strChangeSentMessage));
			alert.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// After a successful send, confirming the dialog also closes the form.
					finish ();
				}
			});
		} else {
			alert.setTitle(getString(R.string.strChangeNotSentTitle));
			alert.setMessage(getString(R.string.strChangeNotSentMessage));
			alert.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// On failure only the dialog closes, so the entered data stays for another
					// try.
					dialog.dismiss();
				}
			});
		}

        AlertDialog alertDlg = alert.create();

        alertDlg.show();
		} });
		} }).start();
	}

	/**
	 * Cancel Button was pushed.
	 * 
	 * @param _view The button that was pushed.
	 */
	public void cancel(View _view) {
        Logger.debug("Data update cancelled");
		// Leaves without sending anything.
		finish();		
	}

	/**
	 * SSL socket factory using the platform's default trust managers.
	 */
	public static class Naive_SSLSocketFactory extends SSLSocketFactory {
	    /**
	     * TLS context whose socket factory creates every socket this class returns.
	     */
	    protected SSLContext Cur_SSL_Context;

	    public Naive_SSLSocketFactory() throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
	        // The superclass gets no keystores; createSocket below uses Cur_SSL_Context instead of
	        // the superclass's own setup.
	        super(null, null, null, null, null, null);

	        Cur_SSL_Context = SSLContext.getInstance("TLS");

	        // Null managers and random source make init use the platform's default key managers,
	        // trust managers and secure random source.
	        Cur_SSL_Context.init(null, null, null);
	    }

	    @Override
	    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException  {
	        // Layers TLS over an already connected socket, then checks the host name with the
	        // inherited verifier, which throws if the certificate does not match the host, before
	        // the socket is returned.
	        SSLSocket sslSocket = (SSLSocket) Cur_SSL_Context.getSocketFactory().createSocket(socket, host, port, autoClose);
	        getHostnameVerifier().verify(host, sslSocket);
	        return sslSocket;
	    }

	    @Override
	    public Socket createSocket() throws IOException  {
	        // Returns an unconnected socket; no host is known at this point, so no host name check
	        // is made here.
	        return Cur_SSL_Context.getSocketFactory().createSocket();
	    }
	}
}
