/*
 * Shows a browsable list of directories inside an inflated folder view, starting at the file
 * system root. getDir rebuilds three parallel lists (display text, full path and readability) and
 * hands the text and readability lists to RowsAdapter. A tap looks up the path at the same index
 * and descends only into readable directories. setDir jumps straight to a given directory, and
 * getCurrentDirectory reports the one last shown.
 */
package de.ralvavo.airportinfo.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.ralvavo.airportinfo.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FolderLayout extends LinearLayout 
                       implements AdapterView.OnItemClickListener {
	/**
	 * item, path and canRead stay index-aligned: entry i of each list describes the same row.
	 */
	private List<String> item = null;
	private List<String> path = null;
	private List<Boolean> canRead = null;
	private String root="/";
	private String currentDirectory = "/";
	private TextView myPath;
	private ListView lstView;
	
	Context context;
	IFolderItemListener folderListener;
	public void setIFolderItemListener(IFolderItemListener folderItemListener) {
		this.folderListener = folderItemListener;
	}
	
	public FolderLayout(Context parent, AttributeSet attr) {		
		super(parent, attr);
		
		this.context = parent;
		LayoutInflater mInflater = (LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.folderview, this);
		
	    myPath = (TextView)findViewById(R.id.path);
	    lstView = (ListView)findViewById(R.id.list);
	    
	    getDir(root, lstView);
	    
    }
	
	public void setDir(String dir) {
		currentDirectory = dir;
		getDir(currentDirectory, lstView);
	}
	
	public String getCurrentDirectory() {
		return currentDirectory;
	}
	
	private void getDir(String dirPath, ListView lstView) {
		currentDirectory = dirPath;
		
		myPath.setText("Location: " + dirPath);
	    item  = new ArrayList<String>();
	    path  = new ArrayList<String>();
	    canRead  = new ArrayList<Boolean>();
	    
	    File f        = new File(dirPath);
	    File[] files  = f.listFiles();
	    
	    // Outside the root, the first two rows lead back to the root and to the parent; for
	    // /sdcard both point to /, since the parent of /sdcard is /.
	    if (!dirPath.equals(root)) {
	       item.add(root);     
	       path.add(root);
	       canRead.add(new Boolean(true));
	       item.add("../");
           path.add(f.getParent());
           canRead.add(new Boolean(true));         
	    }
	        
	    // listFiles gives null for an unreadable or missing directory, which leaves only the
	    // navigation rows; plain files are never listed.
	    if (files != null) {
		    for(int i=0; i < files.length; i++) {
		      File file = files[i];

		      if(file.isDirectory()) {
		        path.add(file.getPath());
		        item.add(file.getName() + "/");
		        if (file.canRead()) {
		        	canRead.add(new Boolean(true));
		        } else {
		        	canRead.add(new Boolean(false));
		        }
		      }
		    }
	    }
	    
	    final RowsAdapter adapter = new RowsAdapter(context, R.layout.row, R.layout.row_disabled, R.id.rowtext, R.id.rowtext_disabled,  item, canRead);
	    lstView.setAdapter(adapter);
	    lstView.setOnItemClickListener(this);
     
	}
	
	@Override
	public void onItemClick(AdapterView<?> a, View v, int position, long arg3) {
		onListItemClick((ListView) a, v, position, arg3);
	}
	
	public void onListItemClick(ListView l, View view, int position, long arg3) {
		File sel = new File(path.get(position));

		// A tap on anything other than a readable directory is ignored, so the listing stays as it
		// was.
		if (sel.isDirectory()) {
			if (sel.canRead()) {
				getDir(path.get(position), l);
			}
		}
		
	}
}
