/*
 * Checks whether a newer app build or a newer data set is available, and reports the result to the
 * caller's Handler. It shows a spinner, then does the work on a background thread. That thread
 * reads the stored data version from MainActivity.dbHelper and downloads a two-line version file.
 * It compares that file with the package versionName and the stored data version. The static
 * fields MainActivity.currentDataVersion and MainActivity.remoteVersion are written along the way,
 * and the spinner is dismissed after the check, whatever its outcome.
 */
package de.ralvavo.airportinfo;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import de.ralvavo.airportinfo.util.Logger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class UpdateChecker{

	/**
	 * Codes sent under the "NEWVERSION" bundle key; versionType holds one of them.
	 */
	public static int NONEWVERSION = 0;
	public static int NEWAPPVERSION = 1;
	public static int NEWDATAVERSION = 2;

	/**
	 * Set to NONEWVERSION only in the constructor, so it keeps the last found type across later
	 * checks.
	 */
	public int versionType;

	private boolean newVersion;
	private MainActivity main;
	private Handler messageHandler;

	public UpdateChecker(MainActivity main, Handler messageHandler){

		this.versionType = UpdateChecker.NONEWVERSION;

		this.main = main;
		this.messageHandler = messageHandler;
	}

	/**
	 * With popup false, a check that finds nothing sends no message at all; with popup true, the
	 * caller always hears back.
	 */
	public void checkForNewVersion(final boolean popup){

		final ProgressDialog waitDlg = new ProgressDialog(this.main);
		waitDlg.setMessage(this.main.getString(R.string.checkForNewVersion));
		waitDlg.setIndeterminate(true);
		waitDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		waitDlg.show();

		// Reset before the thread starts so an earlier call's result cannot trigger a message.
		newVersion = false;

		//Download file with version codes
		Thread t = new Thread(new Runnable(){

			@Override
			public void run() {

				try{

					Long currentDataVersion = MainActivity.dbHelper.getCurrentDataVersion();

					MainActivity.currentDataVersion = Long.toString(currentDataVersion);

					URL url = new URL(UpdateChecker.this.main.getString(R.string.airportInfoCheckURL));
					URLConnection ucon = url.openConnection();

					InputStream is = ucon.getInputStream();
					BufferedReader buffBR = new BufferedReader(new InputStreamReader(is));

					// The first line is expected as "APP: <major>-<minor>" and the second as
					// "DATA: <number>"; a missing line gives null and fails below, in the catch.
					String appString = buffBR.readLine();
					String dataString = buffBR.readLine();

					//Close streams
					buffBR.close();
					is.close();

					String appVString = appString.replace("APP: ", "");
					String dataVString = dataString.replace("DATA: ", "");

					// For example, "2-15" splits into major 2.0 and minor 15.0; comparing them as
					// numbers makes 15 newer than 9, where string order would not.
					String appVSplit[] = appVString.split("-");

					Float remoteAppMajorVer = Float.parseFloat(appVSplit[0]);
					Float remoteAppMinorVer = Float.parseFloat(appVSplit[1]);
					Long remoteDataVer = Long.parseLong(dataVString);

					// The local versionName is split at its first hyphen, as "2-9" gives major 2
					// and minor 9; a name with no hyphen throws here and counts as no update.
					Float currentAppMinorVer = Float.parseFloat(UpdateChecker.this.main.pkgInfo.versionName.substring(UpdateChecker.this.main.pkgInfo.versionName.indexOf("-") + 1));
					Float currentAppMajorVer = Float.parseFloat(UpdateChecker.this.main.pkgInfo.versionName.substring(0, UpdateChecker.this.main.pkgInfo.versionName.indexOf("-")));

					Logger.debug(String.format("myMaj: %f - myMin: %f", currentAppMajorVer, currentAppMinorVer));
					Logger.debug(String.format("ReMaj: %f - reMin: %f", remoteAppMajorVer, remoteAppMinorVer));

					Logger.debug(String.format("APP: remoteVersion: %s - currentVersion: %s-%d", appVString, UpdateChecker.this.main.pkgInfo.versionName, UpdateChecker.this.main.pkgInfo.versionCode));

					// The minor part decides only when the majors are equal: remote 2-15 against
					// local 2-9 is newer, while remote 1-20 against local 2-0 is not.
					if(remoteAppMajorVer > currentAppMajorVer || (remoteAppMajorVer.equals(currentAppMajorVer) && remoteAppMinorVer > currentAppMinorVer)){

						UpdateChecker.this.newVersion = true;
						UpdateChecker.this.versionType = UpdateChecker.NEWAPPVERSION;
						MainActivity.remoteVersion = appVString;
					}

					Logger.debug(String.format("DATA: remoteVersion: %d - currentVersion: %d", remoteDataVer, currentDataVersion));

					// Runs after the app check, so when both are newer, versionType and
					// remoteVersion end up holding the data values. Version 0 means no data yet,
					// whose import MainActivity asks for itself.
					if(currentDataVersion != 0 && remoteDataVer > currentDataVersion){

						UpdateChecker.this.newVersion = true;
						UpdateChecker.this.versionType = UpdateChecker.NEWDATAVERSION;
						MainActivity.remoteVersion = dataVString;
					}

				}catch (Exception e) {

					Logger.debug("Unable to read remote version");
					Logger.debug(e);
				}

				waitDlg.dismiss();

				if(UpdateChecker.this.newVersion){

					Logger.debug("New version available");

					Message msg = new Message();
					Bundle b = new Bundle();
					b.putString("TYPE", "UPDATER");
					b.putInt("NEWVERSION", UpdateChecker.this.versionType);
					msg.setData(b);
					UpdateChecker.this.messageHandler.sendMessage(msg);

				}else{

					if(popup){

						Message msg = new Message();
						Bundle b = new Bundle();
						b.putString("TYPE", "UPDATER");
						b.putInt("NEWVERSION", UpdateChecker.NONEWVERSION);
						msg.setData(b);
						UpdateChecker.this.messageHandler.sendMessage(msg);
					}

				}


			}

		});

		Logger.debug("Checking for new version");

		//Start thread
		t.start();
	}

}
