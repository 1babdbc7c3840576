/*
 * Indexes image files from one or more comma-separated folders on the device's storage and copies
 * single files to a destination file. doIndexing scans each trimmed, non-blank folder on a
 * background thread through addFolder, which can recurse into subfolders, and hands the collected
 * set to sort. copyToLocal stops with an exception when its thread is interrupted. The folder list
 * and recursion flag round-trip through JSON alongside the base Source fields.
 */
package com.landato.sources;

import android.os.Environment;
import android.util.Log;

import com.landato.datatypes.FileData;
import com.landato.datatypes.LocalFileData;
import com.landato.util.ImageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalSource extends Source {

    /**
     * Defaults to the external storage root, so a source built with the no-argument constructor is
     * already configured.
     */
    String sourceFolder = Environment.getExternalStorageDirectory().getPath();
    boolean subFolders;

    public LocalSource() {
    }

    public LocalSource(String name, String folder, boolean recursive) {
        super(name);
        this.sourceFolder = folder;
        this.subFolders = recursive;
    }

    @Override
    public File copyToLocal(FileData fileData, File dest) throws Exception {
        dest.createNewFile();
        // Reads from the File held in the entry's content field, set during indexing.
        InputStream in = new FileInputStream(((LocalFileData) fileData).content);
        OutputStream out = new FileOutputStream(dest);
        try {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
                // Checks after each 1 KiB chunk, so a cancelled copy stops quickly but leaves a
                // partial file at dest.
                if (Thread.interrupted()) {
                    throw new Exception("Interrupt flagged");
                }
            }
        } finally {
            in.close();
            out.close();
        }
        return dest;
    }

    public String getSourceFolder() {
        return sourceFolder;
    }

    public boolean isSubFolders() {
        return subFolders;
    }

    protected boolean doIndexing(final Indexing indexingLevel) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashSet<FileData> tmpList = new HashSet<FileData>();
                try {
                    // Entries are trimmed and blanks skipped, so "/a, ,/b" scans two folders.
                    String[] folders = sourceFolder.split(",");
                    for (int i = 0; i < folders.length; i++) {
                        String currentFolder = folders[i];
                        Log.d("Netslide", "Scanning " + currentFolder);
                        if (!currentFolder.trim().equals("")) {
                            addFolder(tmpList, currentFolder.trim());
                        }
                    }
                } catch (Exception e) {
                    Log.e("Netslide", "Bad input " + e); 
                }
                sort(tmpList, indexingLevel);
            }
        }).start();
        return true;
    }

    private void addFolder(HashSet<FileData> list, String folder) {
        // listFiles returns null when the path is missing, not a directory or unreadable, and such
        // folders are skipped. Only files and directories that the filter accepts are visited.
        File[] filesToList = (new File(folder)).listFiles(ImageManager.getFileFilter());
        if (filesToList != null) for (int i = 0; i < filesToList.length; i++) {
            if (filesToList[i].isDirectory()) {
                if (subFolders) {
                    addFolder(list, filesToList[i].getPath());
                }
            } else {
                LocalFileData fileData = new LocalFileData();
                fileData.content = filesToList[i];
                // The file's last-modified time becomes the entry date, so no parsing can fail
                // here.
                fileData.date = new Date(filesToList[i].lastModified());
                fileData.name = filesToList[i].getName();
                int fileDataType = ImageManager.getValidType(filesToList[i].getName());
                // Files that pass the filter but have no valid type are still dropped.
                if (fileDataType != -1) {
                    fileData.type = fileDataType;
                    list.add(fileData);
                }
            }
        }
    }

    public String toString() {
        return sourceFolder;
    }

    @Override
    protected boolean isInnerConfigured() {
        // Blank or whitespace-only folder text counts as unconfigured.
        return (sourceFolder != null && !sourceFolder.trim().equals(""));
    }

    @Override
    public JSONObject writeJSON(boolean withListings) {
        JSONObject object = super.writeJSON(withListings);
        try {
            object.put("folder", sourceFolder);
            object.put("recursive", subFolders);
        } catch (JSONException jsone) {
            Log.e("Netslide", "Could not write JSON", jsone);
        }
        return object;
    }

    @Override
    public LocalSource readJSON(JSONObject object, boolean withListings) {
        // Returns null when a key is missing, after the base fields have already been read.
        super.readJSON(object, withListings);
        try {
            sourceFolder = object.getString("folder");
            subFolders = object.getBoolean("recursive");
        } catch (Throwable t) {
            Log.w("Netslide", "Failed to read JSON fileData " + object, t);
            return null;
        }
        return this;
    }

    @Override
    protected JSONObject writeJSONFileData(FileData fd) {
        return ((LocalFileData) fd).writeJSON();
    }

    @Override
    protected FileData readJSONFileData(JSONObject object) {
        return new LocalFileData().readJSON(object);
    }
}
