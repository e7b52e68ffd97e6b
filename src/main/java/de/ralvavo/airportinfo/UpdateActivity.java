/*
 * Offers an available update and carries it out. For a new app version, startUpdateApp downloads
 * the package into the cache directory on background threads and hands the file to the system
 * installer. For a new data version it only returns result code 3, so the caller does that update.
 * The download runs in three steps: a thread opens the connection and picks the progress units,
 * then afterOpen on the UI thread opens the streams and creates a Handler, then a second thread
 * copies the bytes and posts a message per chunk so the Handler can update the progress dialog.
 */
package de.ralvavo.airportinfo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import de.ralvavo.airportinfo.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateActivity extends Activity {

    /**
     * Name of the downloaded package file inside the cache directory.
     */
    public static String APKFILENAME = "AirportInfo.apk";

    private URL url;
    private int updType;
    private ProgressDialog progressBar;
    private Handler progressBarHandler;
    private HttpURLConnection connection;
    private String apkFile;
    private FileOutputStream fileOutputStream;
    private InputStream inputStream;
    private Runnable afterOpen;
    /**
     * length holds the content length already divided into display units, divisor turns the
     * running byte count total into those units, and numberFormat labels them. The open thread
     * sets them and the Handler reads them on the UI thread; the defaults mean plain bytes.
     */
    private int length;
    private int total;
    private int divisor = 1;
    private String numberFormat = "%d Bytes";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Intent iIntent;
        Bundle extras;

        // Stays NONEWVERSION when the intent carries no extras.
        updType = UpdateChecker.NONEWVERSION;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        iIntent = getIntent();
        extras = iIntent.getExtras();
        if (extras != null) {
            updType = extras.getInt("UPDATE_TYPE");
        }

        TextView cl = (TextView) findViewById(R.id.txtCurrentVersion);
        TextView nl = (TextView) findViewById(R.id.txtNewVersionAvailable);
        // The current version shown is the app version for an app update, and the data version for
        // any other type.
        if (updType == UpdateChecker.NEWAPPVERSION) {
            nl.setText(getString(R.string.strNewVersionSummary));
            cl.setText(MainActivity.currentVersion);
        } else {
            nl.setText(getString(R.string.strNewDataVersionSummary));
            cl.setText(MainActivity.currentDataVersion);
        }

        TextView nv = (TextView) findViewById(R.id.txtNewVersion);
        nv.setText(MainActivity.remoteVersion);

    }

    /**
     * Launches the installer for the downloaded file by its package-archive MIME type, then
     * finishes with result code 2 and data UPDATE.
     */
    private void afterDownload() {

        Intent resultIntent = new Intent();

        Logger.debug("Starting installation process");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(apkFile)),
            "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        resultIntent.setData(Uri.parse("UPDATE"));
        setResult(2, resultIntent);
        finish();

    }

    /**
     * Only app and data updates act here; any other type leaves the screen open.
     */
    public void startUpdate(View view) {

        Intent resultIntent = new Intent();

        if (updType == UpdateChecker.NEWAPPVERSION) {
            startUpdateApp(view);
        } else if (updType == UpdateChecker.NEWDATAVERSION) {
            resultIntent.setData(Uri.parse("UPDATEDATA"));
            // The data update is not done here; result code 3 with UPDATEDATA tells the caller to
            // start it.
            setResult(3, resultIntent);
            finish();
        }
    }

    public void startUpdateApp(View view) {

        length = 0;

        try {

            progressBar = new ProgressDialog(this);
            progressBar.setCancelable(false);
            progressBar.setMessage(getString(R.string.strDownloadNewVersion));
            progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressBar.setProgressNumberFormat("");
            // Indeterminate and with no number shown until the content length is known.
            progressBar.setIndeterminate(true);
            progressBar.setProgress(0);
            progressBar.setMax(0);
            progressBar.show();

            url = new URL(getString(R.string.airportInfoAPKURL));

            // Open the connection off the UI thread
            Thread threadOpen = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestMethod("GET");
                        connection.connect();
                        length = connection.getContentLength();
                        // Scales the length to the largest unit it exceeds. For example, 5,000,000
                        // bytes gives 5000000 / 1048576 = 4 with divisor 1048576 and "%d MB",
                        // 3,000 bytes gives 2 with "%d KB", and 800 bytes stays in bytes. An
                        // unknown length of -1 also stays in bytes.
                        if (length > 1048576) {
                            length = length / 1048576;
                            divisor = 1048576;
                            numberFormat = "%d MB";
                        } else if (length > 1024) {
                            length = length / 1024;
                            divisor = 1024;
                            numberFormat = "%d KB";
                        }
                    } catch (Exception e) {
                        Logger.debug("Unable to update App");
                        Logger.debug(e);
                    }
                    // The download is set up on the UI thread once the connection is open
                    runOnUiThread(afterOpen);
                }

            });

            // Assigned before threadOpen.start() below, so the open thread finds it set when it
            // calls runOnUiThread. That call happens even after a failed open, and then any error
            // here is caught, logged and the dialog dismissed.
            afterOpen = new Runnable() { @Override public void run() { try {
            apkFile = getCacheDir() + File.separator + APKFILENAME;
            Logger.debug("Temporary file for installation: [" + apkFile + "]");
            fileOutputStream = new FileOutputStream(apkFile);
            inputStream = connection.getInputStream();
            progressBar.setIndeterminate(false);
            progressBar.setProgressNumberFormat(numberFormat);
            progressBar.setMax(length);
            total = 0;

            // Created inside afterOpen, which runs on the UI thread, so its messages are handled
            // there. Each message shows total / divisor; for example, 3,145,728 bytes read with
            // divisor 1048576 shows 3.
            progressBarHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    progressBar.setProgressNumberFormat(numberFormat);
                    progressBar.setProgress(total / divisor);
                }
            };

            new Thread(new Runnable() {
                @Override
                public void run() {

                    byte[] buffer = new byte[1024];
                    int bufferLength;

                    try {

                        // Posts one message so the dialog shows zero, then waits half a second
                        // before the first read.
                        progressBarHandler.sendMessage(progressBarHandler.obtainMessage());
                        Thread.sleep(500);

                        // Reads up to 1024 bytes per pass until the stream ends, writes exactly
                        // the bytes read, and posts a progress message per chunk.
                        while ((bufferLength = inputStream.read(buffer)) != -1) {
                            total += bufferLength;
                            fileOutputStream.write(buffer, 0, bufferLength);
                            progressBarHandler.sendMessage(progressBarHandler.obtainMessage());
                        }

                        fileOutputStream.close();
                        inputStream.close();

                        // Mode 644 makes the cached file readable by other processes, such as the
                        // installer launched by afterDownload.
                        Runtime.getRuntime().exec("chmod 644 " + apkFile);

                        Thread.sleep(1000);
                        progressBar.dismiss();

                        afterDownload();

                    } catch (Exception e) {
                        Logger.notice(e);
                        progressBar.dismiss();
                        try {
                            fileOutputStream.close();
                            inputStream.close();
                        } catch (Exception c) {
                            Logger.notice(c);
                        }
                        // On any failure the streams are closed where possible and the partial
                        // file is deleted, so no incomplete package stays in the cache.
                        new File(apkFile).delete();
                    }
                }
            }).start();

            } catch (Exception e) {
                Logger.notice(e);
                progressBar.dismiss();
            } } };
            threadOpen.start();

        } catch (Exception e) {
            Logger.notice(e);
        }

    }

    /**
     * Opens the update web page instead of downloading, then finishes with RESULT_OK and data
     * UPDATE.
     */
    public void visitPage(View view) {

        Intent resultIntent = new Intent();

        Logger.debug("doVisitUpdatePage");
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.airportInfoUpdateURL))));
        resultIntent.setData(Uri.parse("UPDATE"));
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Finishes with RESULT_CANCELED and data CANCEL, so the caller can tell a declined update from
     * the other outcomes.
     */
    public void cancelUpdate(View view) {

        Intent resultIntent = new Intent();

        Logger.debug("Update cancelled");
        resultIntent.setData(Uri.parse("CANCEL"));
        setResult(Activity.RESULT_CANCELED, resultIntent);
        finish();

    }

}
