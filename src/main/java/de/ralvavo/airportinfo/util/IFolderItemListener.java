package de.ralvavo.airportinfo.util;

import android.view.View;

/*
 * Listener per la selezione della directory
 */
public interface IFolderItemListener {
	/**
	 * Receives the view that stands for the chosen directory.
	 */
	void selectDirectory(View dir);
}
