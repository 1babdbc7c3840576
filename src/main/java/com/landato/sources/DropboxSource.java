/*
 * Indexes image files from one or more comma-separated Dropbox folders and downloads single files
 * for display, using the shared session and API client held by Settings. doIndexing first applies
 * the stored access token, then walks each folder's metadata listing on a background thread and
 * passes the collected entries to sort. link() reapplies the stored token when the session is not
 * linked, and copyToLocal, createBrowseDialog and isInnerConfigured call it before using the API.
 * createBrowseDialog lets the user navigate folders and append the chosen ones to a text field,
 * producing the comma-separated list that indexing later splits.
 */
package com.landato.sources;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.EditText;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.landato.R;
import com.landato.Settings;
import com.landato.datatypes.DropboxFileData;
import com.landato.datatypes.FileData;
import com.landato.util.ImageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads files from a Dropbox source
 *
 */
public class DropboxSource extends Source {

    /**
     * Comma-separated list of Dropbox paths; doIndexing splits it on "," and uses each entry
     * without trimming.
     */
    String sourceFolder = "/";
    boolean subFolders = false;
    /**
     * Parses Dropbox clientMtime strings such as "Sat, 21 Aug 2010 22:31:20 +0000", whose day and
     * month names are English in any locale. It is shared by every instance, so parsing locks it.
     */
    static SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
    /**
     * Output stream of the download in progress, kept in a field so the progress listener, which
     * runs during getFile, can close it when the thread is interrupted.
     */
    FileOutputStream os = null;

	public DropboxSource() {
	}

	public DropboxSource(String name, String folder, boolean recursive) {
		super(name);
		this.sourceFolder = folder;
		this.subFolders = recursive;		
	}
	
	public String getSourceFolder() {
		return sourceFolder;
	}
	
	public boolean isSubFolders() {
		return subFolders;
	}

	@Override
	protected File copyToLocal(FileData fD, File dest) throws Exception {
        // Applies a stored token if the session is not yet linked, so the download can run without
        // a prior indexing pass.
        link();
		DropboxFileData fileData = (DropboxFileData)fD;
		dest.createNewFile();
        os = new FileOutputStream(dest);
        try {
            Settings.mDBApi.getFile(fileData.path, null, os, new ProgressListener() { 
            	int lastProgress=0;
            	@Override
            	//track download progress and stop on interrupt
                public void onProgress(long bytes, long total) {
                	// Integer division gives a step from 0 to 20; the added 1 keeps total 0 from
                	// dividing by zero. For example, 500 of 999 bytes gives 20*500/1000 = 10.
                	float p = (20L*bytes/(1L+total));
                	if(p > lastProgress) { 
                		lastProgress = (int)p; 
                	}
                	// Thread.interrupted() also clears the flag, so the stream is closed at most
                	// once per interrupt; closing it cuts off the stream that getFile writes into.
                	if(Thread.interrupted() && os!=null) { //check inside the dropbox downloading thread
                		try { os.close(); }catch(IOException ex) {}
                    	Log.w("Netslide", "Dropbox download interrupted");
                	}            	
                }	        	 
            });
        } finally {
            // Runs after success or failure, so the local file handle is released even if getFile
            // throws.
            os.close();
        }
        
        return dest;
	}

	@Override
	protected boolean doIndexing(final Indexing indexingLevel) {
		// Indexing runs off the calling thread, and the method returns true at once; results
		// arrive later through sort.
		new Thread(new Runnable() { 
			@Override
			public void run() {
				boolean ready = false;
				
				AccessTokenPair pair = Settings.getDropboxAccess();
				// Without a stored token, indexing still finishes by calling sort with an empty
				// set.
				if(pair==null) {
					Settings.showMessage(R.string.dropboxInvalidAuth, "No auth", true);
					Log.i("Netslide", "No dropbox link defined");
				} else {
					Settings.mDBApi.getSession().setAccessTokenPair(pair);
					ready = true;
				}

				HashSet<FileData> tmpList = new HashSet<FileData>();
				
				if(ready) {
					try {
						String[] folders = sourceFolder.split(",");
						for(int i=0;i<folders.length;i++) {		
							String currentFolder = folders[i];
							//test connection and list folders
							DropboxAPI.Entry existingEntry = Settings.mDBApi.metadata(currentFolder, 0, null, true, null);
							if(existingEntry!=null) {
								addFolder(tmpList, existingEntry);
							}
						}
					} catch (DropboxException e) {
						Log.e("Netslide", "Bad input " + e);
						// An unlinked error means the stored token is no longer accepted, so it is
						// cleared and the user is told. Any DropboxException also stops the loop,
						// so later folders are skipped while earlier results are kept.
						if(e instanceof DropboxUnlinkedException) {
							Settings.clearDropboxAccess();
							Settings.showMessage(R.string.unlinkedDropbox, true);
						}
					} 				
				}
				// Called whether or not listing succeeded, so the indexing level always receives a
				// result set, possibly empty.
				sort(tmpList, indexingLevel);				
			}
        }).start();
		return true;
	}

	/**
	 * Adds every file in the entry's contents whose name has a recognized image type, recursing
	 * into subfolders only when subFolders is set.
	 */
	private void addFolder(HashSet<FileData> tmpList,
			DropboxAPI.Entry entry) {
		List<DropboxAPI.Entry> entryList = entry.contents;
		if(entry.contents!=null)
		for(DropboxAPI.Entry e: entryList) {			
			if(e.isDir) {
				if(subFolders)
					addFolder(tmpList, e);
			} else {
				DropboxFileData fileData = new DropboxFileData();
				fileData.path = e.path;
				fileData.name = e.fileName();
				try {
					// The static formatter is not thread-safe and is shared by every instance, so
					// parsing holds its lock.
					synchronized (sdf) {
						fileData.date = sdf.parse(e.clientMtime);
					}
				} catch (ParseException e1) {	
					Log.i("Netslide", "Could not parse date from file " + fileData.name + " " + e.clientMtime);
					// An unparsable modification time falls back to the moment of indexing, so the
					// file is still listed.
					fileData.date = (new Date());
				}
				int fileDataType = ImageManager.getValidType(e.fileName());
        		// getValidType returns -1 for names without a supported type; such files are
        		// dropped.
        		if(fileDataType != -1) {
        			fileData.type = fileDataType;
        			tmpList.add(fileData);
        		}
			}
		}
	}

	/**
	 * Leaves the session unchanged when it is already linked or no token is stored; callers check
	 * isLinked afterwards.
	 */
	static void link() {
        // Load the persisted dropbox auth
		if(!Settings.mDBApi.getSession().isLinked() ) {
			Log.d("Netslide", "Dropbox not linked");
			AccessTokenPair pair = Settings.getDropboxAccess();
			if(pair!=null) {
				Settings.mDBApi.getSession().setAccessTokenPair(pair);			
			}
		}
	}
	
	/**
	 * Returns only the bare names of direct subfolders, not full paths; callers join them to the
	 * parent path. Errors propagate as DropboxException.
	 */
	protected static String[] listFolders(String folder) throws DropboxException {
		DropboxAPI.Entry existingEntry = Settings.mDBApi.metadata(folder, 0, null, true, null);
		List<DropboxAPI.Entry> entryList = existingEntry.contents;
		List<String> folders = new ArrayList<String>();
		for(DropboxAPI.Entry e: entryList) {			
			if(e.isDir) {
				folders.add(e.fileName());				
			}
		}
		return folders.toArray(new String[0]);
	}

	public static void createBrowseDialog(final EditText view, final String folder, final Activity activity) throws Exception { 
        link();
		
		// Listing is a network call, so it runs on a new thread, and only showing the dialog goes
		// back to the UI thread.
		new Thread(new Runnable() { 
			@Override
			public void run() {
				Log.i("Netslide", "Listing files in " + folder);

				final AlertDialog.Builder builder  = new AlertDialog.Builder(activity);
				builder.setTitle( folder );
				String[] tmp = null;
				try {
					tmp = listFolders(folder);
				} catch (DropboxException dbe) {
					Log.e("Netslide", "Listing error " + dbe);
					if(dbe instanceof DropboxUnlinkedException) {
						Settings.clearDropboxAccess();
						Settings.showMessage(R.string.unlinkedDropbox, true);
					}
				}
				final String[] folders = tmp;
				
				// The two fixed entries, back and choose, are always present; when listing failed,
				// folders is null and only these appear.
				String[] fileListStr = new String[folders!=null?2+folders.length:2];
		        fileListStr[0] = activity.getString(R.string.backFolder);
		        fileListStr[1] = activity.getString(R.string.chooseFolder);				
				if(folders!=null)
					for(int i=2;i<fileListStr.length;i++) {
						fileListStr[i] = folders[i-2];
					}
				builder.setItems(fileListStr, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if(which==0) {
								//move to previous folder
								int lastSlash = folder.lastIndexOf("/");
								// Requiring lastSlash greater than 0 makes "/Photos/2010" go back
								// to "/Photos", while "/Photos", whose only slash is at index 0,
								// does nothing.
								if(lastSlash>0)
								try {
									createBrowseDialog(view, folder.substring(0, lastSlash),activity);
								} catch (Exception e) {
									Log.e("Netslide", "Prev folder error " + e);
								}
							} else if(which==1) {
								String currentText = view.getText().toString();
								// Appends with a comma separator unless the field is empty or
								// already ends with one, so "/A" becomes "/A,/B".
								if(currentText.trim().equals("")) {
									view.setText(folder);
								} else if (currentText.trim().endsWith(",")) {
									view.setText(currentText+folder);
								} else {
									view.setText(currentText+","+folder);
								}								
							} else {
								// Offsets by 2 to skip the fixed entries. Each click dismisses
								// this list dialog, and a new one opens for the chosen subfolder.
								String selected = folders[which-2];
								try {
									// Avoids a doubled slash at the root: "/" plus "Photos" gives
									// "/Photos", while "/A" plus "B" gives "/A/B".
									if(folder.endsWith("/"))
										createBrowseDialog(view,folder+selected,activity);
									else
										createBrowseDialog(view,
												folder+"/"+selected,
												activity);
								} catch (Exception e) {
									Log.e("Netslide", "Sub browse error " + e);
								}
							} 
						}
					});		
				activity.runOnUiThread( new Runnable() {
				  public void run() {
					  builder.show();
			        }
				});				
		 				
			}
        }).start();
	}
	
	@Override
	protected boolean isInnerConfigured() {
        // Linking first means a stored token counts as configured even before any indexing has
        // run.
        link();
		return (sourceFolder != null && Settings.mDBApi.getSession().isLinked());
	}

	@Override
	public String toString() {
		return "Dropbox " + sourceFolder;
	}

	@Override
	public JSONObject writeJSON(boolean withListings) {
		JSONObject object = super.writeJSON(withListings);
		try {
			object.put("folder",sourceFolder);
			object.put("recursive", subFolders);
		} catch (JSONException jsone) {
			Log.e("Netslide","Could not write JSON",jsone);
		}
		return object;
	}

	@Override
	public DropboxSource readJSON(JSONObject object, boolean withListings) {
		// The base fields are read first; on a missing "folder" or "recursive" key null is
		// returned, though those base fields are already set.
		super.readJSON(object, withListings);
		try {
			sourceFolder = object.getString("folder");
			subFolders = object.getBoolean("recursive");
		} catch(Throwable t) {
			Log.w("Netslide","Failed to read JSON fileData " + object,t);
			return null;
		}
		return this;
	}

	@Override
	protected JSONObject writeJSONFileData(FileData fd) {
		return ((DropboxFileData)fd).writeJSON();
	}

	@Override
	protected FileData readJSONFileData(JSONObject object) {
		return new DropboxFileData().readJSON(object);
	}

}
