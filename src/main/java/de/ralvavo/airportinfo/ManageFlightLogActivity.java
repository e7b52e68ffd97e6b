/*
 * Lists the stored flight logs and acts on the one whose tag rides on the tapped view: it shows
 * its start and end times, deletes it after confirmation, or writes it to a cache file and passes
 * that file to a send chooser. Sending runs in order: sendFlightLog makes the cache folder and
 * asks for a format. The OK listener then calls sendFlightLogAsIGC or sendFlightLogAsKML, which
 * set exportFileName and exportFile. It then builds the share intent from those two fields. Each
 * export reads all track points from one database cursor and converts them with DEC2DMD or plain
 * decimal formatting.
 */
package de.ralvavo.airportinfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;

import de.ralvavo.airportinfo.util.FlightInfo;
import de.ralvavo.airportinfo.util.FlightLogLayout;
import de.ralvavo.airportinfo.util.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * List all flight logs from the database and provide common options.
 * <p/>
 * This activity shows all flight logs which are currently available in the database and allows to
 * show information about them, delete them or export them as IGC or KML files.
 */
public class ManageFlightLogActivity extends Activity {
    /**
     * These values are the positions of the IGC and KML entries in the choice list built in
     * sendFlightLog, so their order must match that array.
     */
    private static final int FORMAT_IGC = 0;
    private static final int FORMAT_KML = 1;

    /**
     * The flight list view, refreshed after a deletion so the removed log disappears.
     */
    private FlightLogLayout flights;
    /**
     * The tag of the tapped flight, kept in a field because the dialog listeners run later and
     * read it when the user confirms.
     */
    private String flight;
    private Context context;

    /**
     * Written by the export methods and read afterwards by the send listener to set the mail
     * subject and attach the file.
     */
    private String exportFileName;
    private File exportFile;
    /**
     * The index picked in the format list; -1 until the user makes a choice.
     */
    private int format;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manageflightlog);

        flights = findViewById(R.id.availableFlights);

        // Export state starts empty; it only becomes valid once an export method has run for a
        // chosen flight.
        exportFileName = null;
        flight = null;
        exportFile = null;
        format = -1;

        // Kept because inside the anonymous dialog listeners "this" means the listener, while
        // FileProvider needs a Context.
        context = this;
    }

    /**
     * Display information about the selected Flight Log.
     * <p/>
     * @param v
     */
    public void infoFlightLog(View v) {
        // This local shadows the field, so showing info leaves the flight remembered for delete or
        // send unchanged.
        String flight = v.getTag().toString();

        // The date and time formats follow the device's locale and 12/24-hour settings, not a
        // fixed pattern.
        DateFormat df = android.text.format.DateFormat.getDateFormat(getApplicationContext());
        DateFormat tf = android.text.format.DateFormat.getTimeFormat(getApplicationContext());

        Logger.debug("Getting info for flight '" + flight + "'");

        // The message fills five placeholders: the flight name, then the start date and time, then
        // the end date and time.
        FlightInfo info = MainActivity.dbHelper.getFlightInfo(flight);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.logFlightInfoTitle)).setMessage(
                String.format(getString(R.string.logFlightInfoMessage), info.flight, df.format(info.start),
                        tf.format(info.start), df.format(info.end), tf.format(info.end)));

        builder.setPositiveButton(getString(R.string.strClose), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Dismiss
            }
        });

        builder.show();
    }

    /**
     * Delete the selected Flight Log.
     * <p/>
     * @param v
     */
    public void deleteFlightLog(View v) {
        // The flight is stored before the dialog opens so the OK listener deletes the flight that
        // was tapped.
        flight = v.getTag().toString();

        AlertDialog.Builder adb = new AlertDialog.Builder(this);

        adb.setTitle(getString(R.string.logFlightDeleteTitle)).setMessage(
                String.format(getString(R.string.logFlightDeleteMessage), flight));

        adb.setPositiveButton(getString(R.string.strOK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Really delete flight
                Logger.debug("Deleting flight '" + flight + "'");
                MainActivity.dbHelper.deleteFlight(flight);
                // The list is reloaded after the delete so the removed entry no longer shows.
                flights.displayAvailableFlights();
            }
        });

        adb.setNegativeButton(getString(R.string.strCancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Dismiss
            }
        });

        adb.show();
    }

    /**
     * Convert coordinates in decimal format to degrees, minutes and thousandths of minutes.
     * <p/>
     * The degrees are written with two digits, or three for a longitude, followed by two digits of
     * minutes and three digits of thousandths of minutes.
     * @param d coordinate in decimal format
     * @param longitude flag to indicate if this is a longitude returned in 3 digits format with leading zeroes
     *            or not
     * @return string representation of the decimal coordinate
     */
    private String DEC2DMD(double d, boolean longitude) {
        // The sign is dropped here; callers add the hemisphere letter themselves from the original
        // value.
        d = Math.abs(d);
        long deg = (long) d;
        // The fractional degrees become minutes. Example: 7.25 gives deg 7 and 0.25 * 60 = 15.0
        // minutes.
        double min_dec = (d - deg) * 60;
        int min_int = (int) min_dec;
        // Thousandths of a minute are truncated, not rounded, so 15.0 minutes gives 15 and 000.
        int min_dec_int = (int) (1000 * (min_dec - min_int));
        String value;
        // Continuing the example, a latitude gives "0715000" (two degree digits) and a longitude
        // gives "00715000" (three).
        if (longitude)
            value = String.format("%03d%02d%03d", deg, min_int, min_dec_int);
        else
            value = String.format("%02d%02d%03d", deg, min_int, min_dec_int);

        return value;
    }

    /**
     * Send the selected Flight Log.
     * <p/>
     * @param v
     */
    public void sendFlightLog(View v) {
        // The array order must match FORMAT_IGC and FORMAT_KML, because the chosen index selects
        // both the label and the export branch.
        final String items[] = new String[] {
                getString(R.string.formatIGC), getString(R.string.formatKML)
        };

        // Both export methods write into this subfolder of the cache, and FileWriter does not
        // create missing parent folders.
        new File(getCacheDir() + File.separator + "flights").mkdirs();

        flight = v.getTag().toString();

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.logFlightExportMessage))
                .setPositiveButton(getString(R.string.sendNewData), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // This only runs once OK is enabled, and OK is enabled only after a format
                        // is picked, so format is a valid index here.
                        Logger.debug("Export flight as " + items[format]);

                        // The export methods set exportFile and exportFileName as a side effect;
                        // the lines after the switch rely on them.
                        switch (format) {
                            case FORMAT_IGC:
                                sendFlightLogAsIGC(flight);
                                break;
                            case FORMAT_KML:
                                sendFlightLogAsKML(flight);
                                break;
                        }

                        Logger.debug("Sending flight '" + flight + "' (" + exportFile.getAbsolutePath() + ")");

                        // Launch email client
                        Intent email = new Intent(Intent.ACTION_SEND);
                        email.setType("application/octet-stream");
                        email.putExtra(Intent.EXTRA_SUBJECT, exportFileName);
                        // The file is shared as a content URI through FileProvider. The provider
                        // registered under this authority must expose the cache "flights" folder.
                        email.putExtra(Intent.EXTRA_STREAM,
                                FileProvider.getUriForFile(context, "org.example.fileprovider", exportFile));
                        email.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                        // The read grant lets whichever app the user picks open the attached
                        // content URI.
                        email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        startActivity(Intent.createChooser(email, getString(R.string.strSendEMail)));

                    }
                }).setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Choosing an item records the format and turns on OK; the dialog stays
                        // open until OK or Cancel is pressed.
                        format = whichButton;
                        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                    }
                }).setNegativeButton(getString(R.string.strCancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismiss
                    }
                }).create();

        // OK is disabled only after show(), because an AlertDialog's buttons are not available
        // before it has been shown.
        dialog.show();
        // Initially disable button OK
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

    }

    /**
     * Exports current Flight Log to external file as IGC.
     * <p/>
     * @param flight flight to export
     */
    private void sendFlightLogAsIGC(String flight) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Spaces become underscores after trimming. Example: " My Flight " becomes
        // "My_Flight.igc".
        exportFileName = flight.trim().replace(' ', '_') + ".igc";
        // Writing with append=false replaces any earlier export of the same flight.
        exportFile = new File(getCacheDir(), "flights" + "/" + exportFileName);
        FileWriter fw;
        BufferedWriter bw;

        Logger.debug("Creating temporary file '" + exportFileName + "'");

        try {
            // The cursor must already sit on the first point: the header and the do-while loop
            // both read the current row before any move.
            Cursor c = MainActivity.dbHelper.getFlight(flight);
            fw = new FileWriter(exportFile, false);
            bw = new BufferedWriter(fw);

            // Write header
            // Line 1
            bw.append("AXXX AirportInfo Ver. " + MainActivity.currentVersion + "\r\n");
            // The date header takes its date from the first point's stored "yyyy-MM-dd HH:mm:ss"
            // time, written as ddMMyy.
            bw.append("HFDTE" + android.text.format.DateFormat.format("ddMMyy",
                    sdf.parse(c.getString(c.getColumnIndex("time")))) + "\r\n");
            bw.append("HFFXA035\r\n");
            bw.append("HFPLTPILOTINCHARGE: not recorded\r\n");
            bw.append("HFCM2CREW2: not recorded\r\n");
            bw.append("HFGTYGLIDERTYPE: not recorded\r\n");
            bw.append("HFGIDGLIDERID: not recorded\r\n");
            bw.append("HFDTM100GPSDATUM: WGS-1984\r\n");
            bw.append("HFRFWFIRMWAREVERSION: " + MainActivity.versionName + "\r\n");
            bw.append("HFRHWHARDWAREVERSION: " + MainActivity.versionCode + "\r\n");
            bw.append("HFFTYFRTYPE: AirportInfo - John Doe 2014-averyfarawaydate\r\n");
            bw.append("HFGPSGPS: Unknown\r\n");
            bw.append("HFPRSPRESSALTSENSOR: Unknown\r\n");
            bw.append("HFCIDCOMPETITIONID: not recorded\r\n");
            bw.append("HFCCLCOMPETITIONCLASS: not recorded\r\n");

            // Each pass writes one B record: the HHmmss time, the latitude as 7 digits plus N or
            // S, the longitude as 8 digits plus E or W, "A", then the altitude padded to five
            // digits twice. A point at -7.25 longitude gives "00715000W".
            do {
                // Begin log points
                // B 175117 4456896N 00602941E A 53331 48012
                bw.append(String.format("B%s%s%c%s%cA%05d%05d\r\n",

                android.text.format.DateFormat.format("HHmmss",
                        sdf.parse(c.getString(c.getColumnIndex("time")))),

                        DEC2DMD(c.getDouble(c.getColumnIndex("latitude")), false),
                        (c.getDouble(c.getColumnIndex("latitude"))) >= 0 ? 'N' : 'S',

                        DEC2DMD(c.getDouble(c.getColumnIndex("longitude")), true),
                        (c.getDouble(c.getColumnIndex("longitude"))) >= 0 ? 'E' : 'W',

                        c.getLong(c.getColumnIndex("altitude")),
                        c.getLong(c.getColumnIndex("altitude"))));

            } while (c.moveToNext());

            // The writers are closed only on the success path; close flushes the buffered records
            // to the file.
            c.close();

            bw.close();
            fw.close();

        } catch (IOException e) {
            // Failures are only logged, so the send listener still goes on to share whatever file
            // exists at exportFile.
            Logger.notice(e);
        } catch (ParseException e) {
            Logger.notice(e);
        }

    }

    /**
     * Exports current Flight Log to external file as KML.
     * <p/>
     * @param flight flight to export
     */
    private void sendFlightLogAsKML(String flight) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date d;

        // The naming follows the same rule as the IGC export, with a .kml extension.
        exportFileName = flight.trim().replace(' ', '_') + ".kml";
        exportFile = new File(getCacheDir(), "flights" + "/" + exportFileName);
        FileWriter fw;
        BufferedWriter bw;

        Logger.debug("Creating temporary file '" + exportFileName + "'");

        try {
            // As with IGC, the cursor must start on the first point, since the header reads the
            // first row's time and position at once.
            Cursor c = MainActivity.dbHelper.getFlight(flight);
            fw = new FileWriter(exportFile, false);
            bw = new BufferedWriter(fw);

            // Start KML
            bw.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            bw.append("<kml xmlns=\"http://earth.google.com/kml/2.0\">\n");
            bw.append("  <Document>\n");
            // Write header
            bw.append("    <Style id=\"line\">\n");
            bw.append("    <LineStyle>\n");
            bw.append("    <color>ffffffff</color>\n");
            bw.append("    <width>1</width>\n");
            bw.append("    </LineStyle>\n");
            bw.append("    </Style>\n");
            bw.append("    <name>" + flight + "</name>\n");
            // Save date from first GPS points
            d = sdf.parse(c.getString(c.getColumnIndex("time")));
            // The first point's time gives the date shown in the document description.
            bw.append("    <description><![CDATA[Date:"
                    + android.text.format.DateFormat.format("dd/MM/yy", d.getTime())
                    + "<BR>PILOTINCHARGE: not recorded<BR>GLIDERTYPE: not recorded<BR>GLIDERID: not recorded<BR>COMPETITIONID: not recorded<BR>COMPETITIONCLASS: not recorded]]></description>\n");
            // Add first point
            bw.append("    <Placemark>\n");
            bw.append("      <name>First record</name>\n");
            // The "kk" pattern writes the hour as 1 to 24, followed by minutes and seconds with h,
            // m and s letters.
            bw.append("      <description>" + android.text.format.DateFormat.format("kk'h'mm'm'ss's'", d.getTime())
                    + "</description>\n");
            bw.append("      <Point>\n");
            bw.append("        <tessellate>1</tessellate>\n");
            // KML lists coordinates as longitude, latitude, altitude. Locale.US keeps a dot as the
            // decimal separator so the output stays valid KML in any device locale.
            bw.append(String.format(Locale.US, "        <coordinates>%.5f,%.5f,%d</coordinates>\n",
                    c.getDouble(c.getColumnIndex("longitude")), c.getDouble(c.getColumnIndex("latitude")),
                    c.getLong(c.getColumnIndex("altitude"))));
            bw.append("      </Point>\n");
            bw.append("    </Placemark>\n");
            // Start flight path itself
            bw.append("    <Placemark>\n");
            bw.append("      <styleUrl>#line</styleUrl>\n");
            bw.append("      <LineString>\n");
            bw.append("        <tessellate>1</tessellate>\n");
            bw.append("        <altitudeMode>absolute</altitudeMode>\n");

            bw.append("        <coordinates>\n");
            // The loop stops while on the last row without writing it. The extra format after the
            // loop writes that last row and leaves the cursor on it for the "Last record"
            // placemark. With one row, the loop is skipped and only that final line is written.
            while (!c.isLast()) {
                // Line points
                bw.append(String.format(Locale.US, "          %.5f,%.5f,%d\n",
                        c.getDouble(c.getColumnIndex("longitude")), c.getDouble(c.getColumnIndex("latitude")),
                        c.getLong(c.getColumnIndex("altitude"))));
                c.moveToNext();
            }
            bw.append(String.format(Locale.US, "          %.5f,%.5f,%d\n",
                    c.getDouble(c.getColumnIndex("longitude")), c.getDouble(c.getColumnIndex("latitude")),
                    c.getLong(c.getColumnIndex("altitude"))));

            bw.append("        </coordinates>\n");
            bw.append("      </LineString>\n");
            bw.append("    </Placemark>\n");
            // Add last point
            bw.append("    <Placemark>\n");
            bw.append("      <name>Last record</name>\n");
                // The cursor still points at the last row, so this time is the end of the flight.
                bw.append("      <description>" + android.text.format.DateFormat.format("kk'h'mm'm'ss's'",
                        sdf.parse(c.getString(c.getColumnIndex("time"))).getTime()) + "</description>\n");
            bw.append("      <Point>\n");
            bw.append("        <tessellate>1</tessellate>\n");
            bw.append("        <altitudeMode>absolute</altitudeMode>\n");
            bw.append(String.format(Locale.US, "        <coordinates>%.5f,%.5f,%d</coordinates>\n",
                    c.getDouble(c.getColumnIndex("longitude")),
                    c.getDouble(c.getColumnIndex("latitude")),
                    c.getLong(c.getColumnIndex("altitude"))));
            bw.append("      </Point>\n");
            bw.append("    </Placemark>\n");
            // Close KML
            bw.append("  </Document>\n");
            bw.append("</kml>\n");

            // The cursor is closed only after the last placemark, because that placemark reads the
            // final row.
            c.close();

            bw.close();
            fw.close();

        } catch (IOException e) {
            Logger.notice(e);
        } catch (ParseException e) {
            Logger.notice(e);
        }
    }

}
