package de.ralvavo.airportinfo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import de.ralvavo.airportinfo.util.FolderLayout;
import de.ralvavo.airportinfo.util.IFolderItemListener;

/**
 * Select a directory.
 * <p/>
 * This activity is shown to let the user pick a directory that will be used when importing data from
 * directory.
 */
public class DirectoryPicker extends Activity implements IFolderItemListener {
    /**
     * Static so the choice outlives this activity: the caller reads it after finish(), and the
     * next visit starts from it.
     */
    public static String selectedDirectory;
    private FolderLayout localFolders;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.folders);

        localFolders = findViewById(R.id.localfolders);
        localFolders.setIFolderItemListener(this);
        localFolders.setDir(selectedDirectory);
    }

    @Override
    public void selectDirectory(View v) {
        localFolders.setVisibility(View.GONE);
        // Stored before finish() so the value is in place when the caller resumes.
        selectedDirectory = localFolders.getCurrentDirectory();
        finish();
    }
}
