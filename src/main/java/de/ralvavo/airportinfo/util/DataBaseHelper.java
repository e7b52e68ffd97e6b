package de.ralvavo.airportinfo.util;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.os.AsyncTask;
import android.widget.Toast;

import de.ralvavo.airportinfo.MainActivity;
import de.ralvavo.airportinfo.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Wraps the single SQLite file "airportinfo.db". The tables are created in createDataBase, not in
 * onCreate, so createDataBase must run before any query method, because every query uses
 * myDataBase.
 */
public class DataBaseHelper extends SQLiteOpenHelper {
	
	private static int DATA_FIR        = 0;
	private static int DATA_AERODROME  = 1;
	private static int DATA_ATIS       = 2;
	private static int DATA_DUNNO      = -1;
	
	private SQLiteDatabase myDataBase;
	private ProgressDialog pd;
	private final Context myContext;
	private String dbFile;

	/**
	 * Constructor
	 * Requires current application context
	 */
	public DataBaseHelper(Context context) {
		// Version 1 is passed, and onCreate and onUpgrade are empty, so the schema comes only from
		// the SQL strings used in createDataBase.
		super(context, "airportinfo.db", null, 1);
		this.myContext = context;
		this.dbFile    = context.getDatabasePath("airportinfo.db").getAbsolutePath();
    }   

	
	/**
	 * Creates and initialise the database on the device
	 */
	public void createDataBase()  {
		// If the read-only probe cannot open the file, it counts as absent, and the four core
		// tables are created in one transaction that is committed only when
		// setTransactionSuccessful runs.
		if(!checkDataBase()) {
			// if the database does not exist on the device,
			// create it by opening the database with writing permissions
			Logger.debug("Initialising database: " + dbFile);
			openDataBase();
			myDataBase.beginTransaction();
			
			// Create table data version
			Logger.debug("Creating table version");
    		String sql = myContext.getString(R.string.sqlCreateDBVersion);
    		myDataBase.execSQL(sql);

			// Create table to store FIRs
    		Logger.debug("Creating table FIR");
    		sql = myContext.getString(R.string.sqlCreateDBFIR);
    		myDataBase.execSQL(sql);
			
			// Create table to store aerodromes    		
			Logger.debug("Creating table aerodrome");
    		sql = myContext.getString(R.string.sqlCreateDBaerodrome);
    		myDataBase.execSQL(sql);
			
			// Create table to store ATIS informations
    		Logger.debug("Creating table ATIS");
    		sql = myContext.getString(R.string.sqlCreateDBATIS);
    		myDataBase.execSQL(sql);
    		
    		myDataBase.setTransactionSuccessful();
			myDataBase.endTransaction();
		} else {
			// Opens only when there is no handle yet, so repeated calls reuse the same connection.
			if (myDataBase == null) {
				// Database exists but was not opened. Open it
				openDataBase();
			}
		}
		
		// Check existence of table for storing flight logs
		// if not available create it
		try {
			// This check runs on every call, on both branches above, so a database that already
			// has the core tables still gets a flight table. A missing table makes rawQuery throw
			// SQLiteException, so both paths run the same create statement.
			Cursor cur = myDataBase.rawQuery("SELECT COUNT(*) FROM flight", null);
			if (cur != null)
				cur.close();
			else {			
				Logger.debug("Table 'flight' not existent. Creating it");
				// Table not existing but do not fail
				String sql = myContext.getString(R.string.sqlCreateFlightLog);
	    		myDataBase.execSQL(sql);		
			}
		} catch (SQLiteException e) {
			Logger.debug("Table 'flight' not existent. Creating it");
			// Table not existing but do not fail
			String sql = myContext.getString(R.string.sqlCreateFlightLog);
    		myDataBase.execSQL(sql);		
		}
	}
 	
	

	/**
	 * Check if first time application start
	 * If database is empty is considered as first installation. 
	 * @return true if database is empty, false otherwise
	 */
	public boolean hasToImportData() {
		// A non-empty FIR table marks a finished import. If no cursor comes back, the result stays
		// true.
		boolean result = true;
		
		Logger.debug("Checking data");
		Cursor cur = myDataBase.rawQuery("SELECT * FROM FIR", null);
		if (cur != null) {
			if (cur.getCount() == 0) {
				result = true;
			} else {
				result = false;
			}
			
			// Close the cursor after it has been used
			cur.close();
		}
		
		return result;
	}
	
	/**
	 * Reads and returns the current imported data version from the database
	 * @return long version. 0 if not found
	 */
	public Long getCurrentDataVersion() {
		// The version column is filled from the first line of the import file. getLong reads it
		// back as a number.
		Long version = 0L;
		
		Cursor cur = myDataBase.rawQuery("SELECT version FROM version", null);
		if (cur != null) {
			if (cur.moveToFirst())
				version = cur.getLong(0);
			cur.close();
		}
		
		return version;
		
	}
 	
 	/**
     * Check if the database already exists.
     * @return true if it exists, false if it doesn't
     */
    private boolean checkDataBase() {
		// A read-only open is used only as an existence test, and the handle is closed at once.
		SQLiteDatabase checkDB = null;

		try {
			checkDB = SQLiteDatabase.openDatabase(dbFile, null, SQLiteDatabase.OPEN_READONLY);

		} catch(SQLiteException e) {
			//database does't exist yet.

		}

		if(checkDB != null) {
			checkDB.close();
		}

		return checkDB != null ? true : false;
    }

    /**
     * Open the database. 
     * @throws SQLException
     */
    public void openDataBase() throws SQLException {
    		//Open the database
    		myDataBase = this.getWritableDatabase();
    }

    /**
     * Close database if open
     */
    @Override
	public synchronized void close() {
	    // Closes this class's handle first, then lets the helper close its own.
	    if(myDataBase != null) {
		    myDataBase.close();
	    }

	    super.close();
	}

    @Override
	public void onCreate(SQLiteDatabase db) {}

    
    @Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
 
    /**
     * Perform the update transaction
     * Connect to on-line Web service and parses the text file
     * @throws IOException when unable to connect to Internet for online import
     */
    private void doUpdateDatabase(ProgressDialog pd) throws IOException {
    	// Record lines before the first section marker match no branch, so they are not stored.
    	// They are still counted for progress.
    	int dataType = DATA_DUNNO;
    	int dataLength = 0;
    	int index = 0;
    	String line;
    	ContentValues cv = new ContentValues();
    	
    	// Buffer for saving temporary file
    	byte[] buffer = new byte[1024];

    	// Opening connection to Web service
		Logger.debug("Getting data");
		URL url = new URL(myContext.getString(R.string.airportInfoDBURL));
		URLConnection ucon = url.openConnection();
		
		// Get a temporary file 
		File file = File.createTempFile("import", "000" , myContext.getCacheDir());
		Logger.debug("Temporary file for installation: [" + file.getAbsolutePath() + "]");
		
		// Reading the file from the remote server and storing it locally 
		FileOutputStream fos = new FileOutputStream(file);
		InputStream is = ucon.getInputStream();
		while (true) {
			int read = is.read(buffer);
			if (read == -1) {
				break;
			}
			
			fos.write(buffer, 0, read);
		}
		fos.close();
		is.close();
		
		// Reopen temporary file and check its length
		InputStream lengthSize = new FileInputStream(file);
		BufferedReader bReaderSize = new BufferedReader(new InputStreamReader(lengthSize));
		// The version line is skipped, so dataLength counts the same lines that raise index below.
		// Example: version, "FIR:", 2 FIR lines, "-----", "AERODROME:", 3 lines gives a max of 5.
		line = bReaderSize.readLine();  // discarding first line
		while ((line = bReaderSize.readLine()) != null) {
			if (line.compareTo("FIR:") != 0 && 
				line.compareTo("AERODROME:") != 0 && 
				line.compareTo("ATIS:") != 0 && 
				line.compareTo("-----") != 0) {
				dataLength++;
			}
		}
		bReaderSize.close();
		lengthSize.close();
		
		// Invalidate current progress dialog because it will be with determinate information
		pd.setProgress(0);
		pd.setMax(dataLength);

		// Disable locking for writing a lot of data
		myDataBase.setLockingEnabled(false);
		
		// Start transaction for data import; it is ended and locking enabled again even when the
		// import fails
		myDataBase.beginTransaction();
		try {
		
		// Reopening the temporary file for analysis
		InputStream is2 = new FileInputStream(file);
		BufferedReader bReader = new BufferedReader(new InputStreamReader(is2));
		
		// Reading first line as version string
		line = bReader.readLine();
		cv.clear();
		cv.put("version", line);
		// The version table holds a single row, so it is cleared before the insert.
		myDataBase.delete("version", null, null);
		myDataBase.insert("version", null, cv);
		
		// Deleting previous content on all tables
		myDataBase.delete("FIR", null, null);
		myDataBase.delete("aerodrome", null, null);
		myDataBase.delete("ATIS", null, null);
		
		// Processing all lines
		while ((line = bReader.readLine()) != null) {
			// Checking if line is "FIR:"
			if (line.compareTo("FIR:") == 0) {
				dataType = DATA_FIR;
				Logger.debug("Importing FIRs");
			// Checking if line is "AERODROME:"
			} else if (line.compareTo("AERODROME:") == 0) {
				dataType = DATA_AERODROME;
				Logger.debug("Importing aerodromes");
			// Checking if line is "ATIS:"
			} else if (line.compareTo("ATIS:") == 0) {
				dataType = DATA_ATIS;
				Logger.debug("Importing ATIS");
			// Processing current line
			} else if (line.compareTo("-----") != 0) {
				index++;
				pd.setProgress(index);

				// Splitting line into fields. 
				// symbol is TABULATOR
				String[] fields = line.split("\t");
			
				if (dataType == DATA_FIR) {
					cv.clear();
					cv.put("ICAO", fields[0]);
					cv.put("callsign", fields[1]);
					cv.put("frequency", fields[2]);
					myDataBase.insert("FIR", null, cv);
				} else if (dataType == DATA_AERODROME) {
					cv.clear();
					cv.put("ICAO", fields[0]);
					cv.put("name", fields[1]);
					cv.put("type", fields[2]);
					// The literal text "NULL" in an optional aerodrome column is stored as SQL
					// NULL. ICAO, name, type, latitude, longitude and bearing are stored exactly
					// as given.
					cv.put("tower", fields[3].compareTo("NULL") != 0 ? fields[3] : null);
					cv.put("info", fields[4].compareTo("NULL") != 0 ? fields[4] : null);
					cv.put("ground", fields[5].compareTo("NULL") != 0 ? fields[5] : null);
					cv.put("traffic_direction", fields[6].compareTo("NULL") != 0 ? fields[6] : null);
					cv.put("traffic_altitude", fields[7].compareTo("NULL") != 0 ? fields[7] : null);
					cv.put("elevation", fields[8].compareTo("NULL") != 0 ? fields[8] : null);					
					cv.put("runways", fields[9].compareTo("NULL") != 0 ? fields[9] : null);
					cv.put("length", fields[10].compareTo("NULL") != 0 ? fields[10] : null);
					cv.put("width", fields[11].compareTo("NULL") != 0 ? fields[11] : null);
					cv.put("surface", fields[12].compareTo("NULL") != 0 ? fields[12] : null);
					cv.put("latitude", fields[13]);
					cv.put("longitude", fields[14]);
					cv.put("GAFOR", fields[15].compareTo("NULL") != 0 ? fields[15] : null);										
					cv.put("callsign", fields[16].compareTo("NULL") != 0 ? fields[16] : null);	
					cv.put("bearing", fields[17]);
					cv.put("FIR", fields[18].compareTo("NULL") != 0 ? fields[18] : null);
					cv.put("MET", fields[19].compareTo("NULL") != 0 ? fields[19] : null);
					myDataBase.insert("aerodrome", null, cv);
				} else if (dataType == DATA_ATIS) {
					cv.clear();
					cv.put("aerodrome", fields[0]);
					cv.put("frequency", fields[1]);
					myDataBase.insert("ATIS", null, cv);
				}
			}
		}
		
		// Closing temporary file and deleting it
		bReader.close();
		is2.close();
		
		// Committing transaction
		myDataBase.setTransactionSuccessful();
		} finally {
		myDataBase.endTransaction();
		myDataBase.setLockingEnabled(true);
		}
		
		Logger.debug("Deleting temporary file: [" + file.getAbsolutePath() + "]");
		// The temp file is removed only after the commit.
		file.delete();
		
    }
    
    /**
     * Performs the update transaction in background
     */
    public void updateDatabase() {
        //Download in background
        (new AsyncTask<Void, Void, Void>() {
        	private boolean failed = false;

        	@Override
			protected void onPreExecute() {
				// Shows the modal progress dialog
				pd = new ProgressDialog(myContext);
				pd.setTitle(myContext.getString(R.string.importDataTitle));
				pd.setMessage(myContext.getString(R.string.importDataText));
				// The dialog is not cancelable, so it cannot be dismissed by the user while the
				// import runs.
				pd.setCancelable(false);
				pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				pd.setProgress(0);
				pd.setMax(0);
				pd.show();
			}

			@Override
			protected Void doInBackground(Void... p1) {
				try {
				    doUpdateDatabase(pd);
				} catch (IOException e) {
					// Error occurred when getting data from Web service
					Logger.notice(e);
					failed = true;
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void nothing) {
				// Dimissing the progress dialog
				if (pd != null) {
					pd.dismiss();
					if (failed)
						Toast.makeText(myContext, myContext.getString(R.string.errorReadingData), Toast.LENGTH_LONG).show();
					// MainActivity.doingUpdate is reset only here, once the dialog exists and is
					// dismissed.
					MainActivity.doingUpdate = false;
				}
			}

        }).execute((Void[])null);
    }
    
    /**
     * Search database for the first 10 matching ICAO or name of aerodrome
     * @param query
     * @return Cursor with list of aerodromes
     */
    public Cursor searchAerodrome(String query) {
    	Logger.debug("Searching for [" + query.toString() + "]");
    	// The ICAO code is matched as a prefix and the name anywhere. ICAO is aliased to _id, as
    	// Android's CursorAdapter requires. Query "ED" gives ICAO LIKE 'ED%' OR name LIKE '%ED%',
    	// and the result looks like "[EDxx] name". A % or _ in the query acts as a wildcard.
    	Cursor cur = myDataBase.rawQuery("SELECT ICAO AS _id, ICAO, name, '[' || ICAO || '] ' || name AS result FROM aerodrome WHERE ICAO LIKE ? OR name LIKE ? ORDER BY name ASC LIMIT 10", new String[] {query + "%", "%" + query + "%"});
    	Logger.debug("Found " + cur.getCount() + " rows");
    	cur.moveToFirst();
    	return cur;
    }

    public Cursor searchAerodromeByCoordinates(Location location) {
    	Logger.debug("Searching aerodrome. Lat: " + location.getLatitude() + ", Lng: " + location.getLongitude());
    	
    	// Distance is |dlat| + |dlon| in degrees, not along the earth. From 50.0,8.0 an aerodrome
    	// at 50.1,8.3 scores 0.4. The five lowest scores are returned.
    	String sql = "SELECT ICAO, name, latitude, longitude, ABS(ABS(latitude - ?) + ABS(longitude - ?)) AS nearest FROM aerodrome ORDER BY nearest ASC LIMIT 5";
    	Cursor cur = myDataBase.rawQuery(sql, new String[] { String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()) });
    	cur.moveToFirst();
    	return cur;
    }
    
    /**
     * Returns aerodrome with TWR closest to the aerodrome whose ICAO is equals to aerodrome parameter
     *  
     * @param aerodrome, String
     * @return Cursor
     */
    public Cursor getNearestCTRAerodrome(String aerodrome) {
    	Logger.debug("Searching nearest aerodrome to: " + aerodrome);
    	
    	// Self-join: start is the requested aerodrome and ctr is every aerodrome with a tower
    	// value. The requested one is included if it has a tower, at distance 0.
    	String sql = "SELECT ctr.ICAO, ctr.latitude, ctr.longitude, ABS(ABS(ctr.latitude - start.latitude) + ABS(ctr.longitude - start.longitude)) AS nearest FROM aerodrome start LEFT OUTER JOIN aerodrome ctr ON (ctr.tower IS NOT NULL) WHERE start.ICAO = ? ORDER BY nearest ASC LIMIT 1";
    	Cursor cur = myDataBase.rawQuery(sql, new String[] {aerodrome});
    	cur.moveToFirst();
    	
    	return cur;
    }

    
    /**
     * Return the cursor object with all FIRs in the system
     * @return Cursor with FIRs
     */
    public Cursor getFIRs() {
    	Cursor cur = myDataBase.rawQuery("SELECT * FROM FIR", null);
    	cur.moveToFirst();
    	return cur;
    }
    
    /**
     * Given the ICAO code it returns all the data from aerodrome table
     * @param icao, String
     * @return Cursor
     */
	public Cursor getAerodrome(String icao) {
		Logger.debug("Getting detail for [" + icao.toString() + "]");
		// The left join keeps the aerodrome even when its FIR code is not in the FIR table. The
		// FIR columns are aliased so they do not clash with aerodrome.callsign.
		Cursor cur = myDataBase.rawQuery("SELECT aerodrome.*, FIR.callsign AS FIRCallsign, FIR.frequency AS FIRFrequency FROM aerodrome LEFT OUTER JOIN FIR on (aerodrome.FIR = FIR.ICAO) WHERE aerodrome.ICAO = ?", new String[] { icao });
    	cur.moveToFirst();
		return cur;
	}
	
	
	/**
	 * Returns the ATIS info for the ATIS closest to the aerodrome whose ICAO is given as parameter
	 * @param icao, String, ICAO code of aerodrome
	 * @return Cursor
	 */
	public Cursor getATIS(String icao) {
		Logger.debug("Getting ATIS for [" + icao + "]");
		
		// Only ATIS stations whose code begins like the requested one, as compared by SUBSTR(...,
		// 1, 2), are considered. Of those, the one nearest by |dlat| + |dlon| is picked.
		String sql = "SELECT ATIS.*, aerodrome.name,"
				+ "        ABS(ABS(aerodrome.latitude - a.latitude) + ABS(aerodrome.longitude - a.longitude)) AS nearest"
				+ "       FROM ATIS"
				+ "       JOIN aerodrome ON (aerodrome.ICAO = ATIS.aerodrome)"
				+ "       LEFT JOIN aerodrome a ON (a.ICAO IS NOT NULL)"
				+ "       WHERE a.ICAO = ? AND SUBSTR(a.ICAO, 1, 2) = SUBSTR(ATIS.aerodrome, 1, 2)"
				+ "       ORDER BY nearest ASC LIMIT 1";

		Cursor cur = myDataBase.rawQuery(sql, new String[] { icao });
		
		// Returns null when nothing matches, so callers must check for null before using the
		// cursor.
		if (cur.getCount() == 0) {
			// No data exist
			cur.close();
			return null;
		}
		
		// Return the data
		cur.moveToFirst();
		return cur;
	}
	
	/**
	 * Returns true if the given flight log exists
	 * 
	 * @param flight
	 * @return
	 */
	public boolean checkFlightLog(String flight) {
		// COUNT(*) always yields one row, so the cursor has a first row to read.
		Cursor c = myDataBase.rawQuery("SELECT COUNT(*) AS c FROM flight WHERE flight = ?", new String[] { flight });
		c.moveToFirst();
		boolean exists = (c.getInt(0) != 0);
		c.close();
		return exists;
	}
	
	
	/**
	 * Stores the location in automatic flight log
	 * 
	 * @param flight
	 * @param loc
	 */
	public void saveLocation(String flight, Location loc) {
		// The zero-padded text format makes string order match time order. ORDER BY time and
		// MIN/MAX in the other flight queries rely on this.
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");

		ContentValues cv = new ContentValues();
		Logger.debug("Saving position " + loc.getLatitude() + "," + loc.getLongitude() + " (" + loc.getAltitude() + ")");
		cv.put("flight", flight);
		cv.put("time", formatter.format(new Date())); // Using phone time
		cv.put("latitude", loc.getLatitude());
		cv.put("longitude", loc.getLongitude());
		cv.put("altitude", loc.getAltitude());
		myDataBase.insert("flight", null, cv);
	}
	
	
	/**
	 * Get list of all flight logs
	 * @return
	 */
	public Cursor getFlightLogs() {
		Logger.debug("Getting list of flight logs");
		Cursor c = myDataBase.rawQuery("SELECT DISTINCT(flight) FROM flight ORDER BY flight ASC", null);
		if (c != null)
			c.moveToFirst();
		
		return c;
	}
	
	
	/**
	 * Gets all position and times for a particular flight log
	 * @param flightLogName
	 * @return
	 */
	public Cursor getFlight(String flightLogName) {
		Logger.debug("Getting flight data");
		Cursor c = myDataBase.rawQuery("SELECT * FROM flight WHERE flight = ? ORDER BY time ASC", new String[] { flightLogName });
		if (c != null)
			c.moveToFirst();
		
		return c;
	}
	
	
	/**
	 * Gets the start and end time of a particulat flight
	 * @param flightLogName
	 * @return
	 */
	public FlightInfo getFlightInfo(String flightLogName) {
		FlightInfo info = new FlightInfo();
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Logger.debug("Getting flight info");
		// If parsing fails it is only logged, and start and end stay null.
		Cursor c = myDataBase.rawQuery("SELECT MIN(time), MAX(time) FROM flight WHERE flight = ?", new String[] { flightLogName });
		c.moveToFirst();
		info.flight = flightLogName;
		try {
			info.start = formatter.parse(c.getString(0));
			info.end   = formatter.parse(c.getString(1));
		} catch (ParseException e) {
			Logger.notice(e);
		}
		
		c.close();

		return info;
	}
	
	/**
	 * Deletes a single flight log
	 * @param flightLogName
	 */
	public void deleteFlight(String flightLogName) {
		// Removes every stored position with this flight name.
		myDataBase.delete("flight", "flight = ?", new String[] { flightLogName });
	}
}
