package de.ralvavo.airportinfo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

/**
 * Show information about the program.
 * <p/>
 * This activity shows general information about the program but also allows the user to send an
 * email to the author.
 */
public class AboutActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        // Show revision number passed by the caller
        Intent i = getIntent();
        TextView tv = findViewById(R.id.prgName);
        // Without a "REVISION" extra, getStringExtra returns null and the format prints the text
        // "null" in its place.
        tv.setText(String.format(getString(R.string.prgName), i.getStringExtra("REVISION")));

        // Show currently loaded database version
        tv = findViewById(R.id.dbVersion);
        // This reads the static MainActivity.dbHelper, which must already be set when this screen
        // opens.
        tv.setText(String.format(getString(R.string.databaseVersion), MainActivity.dbHelper.getCurrentDataVersion()));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated here, so the options menu stays empty.
        return true;
    }

    /**
     * Creates a new email and opens the standard Email application to actually send it.
     * <p/>
     * @param v
     */
    public void sendEMail(View v) {
        Intent email = new Intent(android.content.Intent.ACTION_SEND);
        email.setType("message/rfc822");

        email.putExtra(android.content.Intent.EXTRA_SUBJECT, "AirportInfo");
        // EXTRA_EMAIL expects an array of addresses, even when there is only one recipient.
        email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {
                getString(R.string.airportInfoEMail)
        });

        // The chooser asks the user to pick the mail app every time instead of using a default.
        startActivity(Intent.createChooser(email, getString(R.string.strSendEMail)));

    }

    /**
     * Open a web browser to show the web site of AirportInfo
     * <p/>
     * @param v
     */
    public void browseSite(View v) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.airportInfoURL)));
        startActivity(browserIntent);
    }

    /**
     * Open a web browser or RSS reader to access the RSS feed.
     * <p/>
     * @param v
     */
    public void browseRSS(View v) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.airportInfoRSS)));
        startActivity(browserIntent);
    }

}
