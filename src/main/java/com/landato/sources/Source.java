/*
 * Keeps one source's catalogue of files in three lists (still to show, already shown, rejected),
 * plus a map of local buffered copies keyed by file hash, all guarded by `lock`. `index` decides
 * by level whether to run the subclass's `doIndexing`. `sort` turns a freshly found set of files
 * into the ordered listing and always ends in `indexingAndSortingFinished`, which saves listings,
 * prunes the buffer folder, restarts the buffer manager's retriever and clears the indexing flag.
 * `getNext` takes a listed file, and `processFile` fetches it through `copyToLocal`, scales images
 * and builds a `BufferedFileData`. After that the file moves to the shown list. `writeJSON` and
 * `readJSON` persist the name, the active flag and optionally all listings.
 */
package com.landato.sources;

import android.graphics.Bitmap;
import android.util.Log;

import com.landato.BufferManager;
import com.landato.R;
import com.landato.Settings;
import com.landato.datatypes.BufferedFileData;
import com.landato.datatypes.FileData;
import com.landato.util.ImageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Source {
	// ///////////////////ATTRIBUTES

	public enum Indexing {
		NONE, OPTIONAL, AUTOMATED, FORCED
	};

	String name;

	/**
	 * Replaced on every index call and used by indexingAndSortingFinished to restart retrieval, so
	 * index must run before any finish path.
	 */
	BufferManager bufferManager = null;

	boolean active = true;
	/**
	 * True from the first accepted index call until indexingAndSortingFinished resets it; while it
	 * is true, getNext returns null.
	 */
	Boolean indexing = false;

	/**
	 * Files not yet shown, kept in the order sort produced; getNext removes from here and adds to
	 * seenFiles.
	 */
	private ArrayList<FileData> listedFiles = new ArrayList<FileData>();
	private ArrayList<FileData> seenFiles = new ArrayList<FileData>();
	/**
	 * Filled only by removeFileFromSeen; not counted by getSize but counted in the AUTOMATED
	 * change check in sort.
	 */
	private ArrayList<FileData> badFiles = new ArrayList<FileData>();
	private HashMap<String, BufferedFileData> bufferedFiles = new HashMap<String, BufferedFileData>();

	Random rnd = new Random();
	Object lock = new Object();

	// Indicates process has started
	boolean processing = false;

	// ///////////////////CONSTRUCTORS

	public Source() {
	}

	public Source(String n) {
		this.name = n;
	}

	// ///////////////////GETTERS & SETTERS

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	// ///////////////////INDEXING

	public boolean index(Indexing level, BufferManager manager) {
		// Records whether this call won the indexing flag and whether doIndexing reported that it
		// will finish the work itself.
		boolean uniqueIndexingRequest = false;
		bufferManager = manager;
		boolean goingToReindex = false;
		// Checks if this was the only indexing request
		synchronized (indexing) {
			if (!indexing) {
				indexing = true;
				uniqueIndexingRequest = true;
			}
		}
		// Only the caller that flipped the flag from false to true indexes; concurrent callers
		// just log and still return true.
		if (uniqueIndexingRequest) {
			switch (level) {
			case OPTIONAL:
				// Only "Optional" indexing rebuilds shares that are empty, meaning those that were never refreshed
				if (this.getSize() == 0) {
					Settings.showMessage(R.string.indexing, name, false);
					goingToReindex = doIndexing(level);
				}
				break;
			case AUTOMATED:
				// "Automated" indexing checks if there was any change in the files that need to be shown
				// TODO make this smarter for things that do read listings for example
				goingToReindex = doIndexing(level);
				break;
			case FORCED:
				// Forced indexing rebuild all
				this.clearListings();
				this.clearStrandedFiles();
				Settings.showMessage(R.string.indexing, name, false);
				goingToReindex = doIndexing(level);
				break;
			default:
				break;
			}
			// If there was no re-indexing (most likely happened in only OPTIONAL level when listings were present)
			if (!goingToReindex) {
				indexingAndSortingFinished(false, level);
			}
		}
		Log.d("Netslide", "Reindexing requested " + level + " unique? " + uniqueIndexingRequest + " going to reindex? "
				+ goingToReindex);
		return true;
	}

	protected void indexingAndSortingFinished(boolean newContent, Indexing indexingLevel) {
		// An empty source shows a "no content" message, with its own text for RSS sources, and its
		// listings are not saved.
		if (this.getSize() == 0) {
			int noContent = R.string.noContent;
			if (this instanceof RSSSource) {
				noContent = R.string.noContentRss;
			}
			Settings.showMessage(noContent, true);
		} else {
			if (newContent) {
				// Save listing only when there is new content
				Log.d("Netslide", "Saving new content list");
				Settings.saveLastSourceWithListings(this);
				Settings.showMessage(R.string.refreshing, name, false);
			}
		}
		Log.i("Netslide", name + " found " + (newContent ? "(New) " : "(Old) ") + this.getSize() + " files");
		// The buffer folder is pruned only after a new listing, so cached copies of files still
		// listed survive.
		if (newContent) {
			clearStrandedFiles();
		}
		bufferManager.startRetrieverAndWork();
		// Clearing the flag is the last step; until then getNext yields nothing.
		synchronized (indexing) {
			indexing = false;
		}
	}

	public int getBufferSize() {
		return bufferedFiles.size();
	}

	public int getSize() {
		synchronized (lock) {
			// Counts listed plus shown files; rejected files are excluded.
			return listedFiles == null ? 0 : listedFiles.size() + seenFiles.size();
		}
	}

	public String testSource() {
		return null;
	}

	abstract protected boolean doIndexing(Indexing level);

	public String getName() {
		return this.name;
	}

	public void reset() {
		synchronized (lock) {
			// Recreates the lists when listedFiles is null; otherwise it puts every shown file
			// back into the to-show list.
			if (listedFiles == null) {
				listedFiles = new ArrayList<FileData>();
				seenFiles = new ArrayList<FileData>();
			} else {
				listedFiles.addAll(seenFiles);
				seenFiles.clear();
			}
		}
	}

	public boolean isConfigured() {
		// Needs a non-blank name and the subclass's own check to pass.
		return name != null && !name.trim().equals("") && isInnerConfigured();
	}

	abstract protected boolean isInnerConfigured();

	public abstract String toString();

	public boolean allShown() {
		synchronized (lock) {
			// Returns false for an empty source, since nothing has been shown.
			return listedFiles.size() == 0 && seenFiles.size() > 0;
		}
	}

	// ///////////////////WORK

	public BufferedFileData getBufferFileData(String hash) {
		return bufferedFiles.get(hash);
	}

	public void removeFromBuffer(String hash) {
		synchronized (lock) {
			// Drops the entry and deletes its buffered data; an unknown hash does nothing.
			if (bufferedFiles.containsKey(hash)) {
				BufferedFileData fileData = bufferedFiles.remove(hash);
				fileData.deleteData();
			}
		}
	}

	public BufferedFileData getNext(boolean random) {
		FileData listedFile = null;
		BufferedFileData result = null;

		// During indexing, no file is picked and the method returns null.
		if (indexing) {
			Log.d("Netslide", "Source still indexing");
		} else {

			synchronized (lock) {
				if (listedFiles.size() != 0) {
					// Random mode picks a uniform index via getRandom; otherwise it takes the head
					// of the sorted listing.
					if (random) {
						listedFile = getRandom();
					} else {
						listedFile = listedFiles.get(0);
					}
				}
			}
		}

		// The file moves to seenFiles only when processing succeeded; on failure processFile has
		// already removed it from listedFiles.
		if (listedFile != null && !processing) {
			processing = true;
			result = processFile(listedFile);
			if (result != null && listedFile != null) {
				synchronized (lock) {
					listedFiles.remove(listedFile);
					seenFiles.add(listedFile);
				}
			}
			processing = false;
		}

		return result;
	}

	protected BufferedFileData processFile(FileData file) {
		BufferedFileData result = null;

		// A buffered entry is reused only if its content file still exists; otherwise the file is
		// rebuilt from scratch.
		String hashName = file.getHash();
		synchronized (bufferedFiles) {
			result = bufferedFiles.get(hashName);
		}
		if (result != null && result.content.exists()) {
			Log.d("Netslide", "Reusing cached " + file.getHash());
		} else {
			result = new BufferedFileData();
			result.hashName = hashName;

			// The local path is the buffer folder string directly followed by the hash, so a file
			// left from earlier runs skips the download.
			File dest = new File(Settings.getBufferFolder() + hashName);
			try {
				if (dest.exists()) {
					// No need to download
				} else {
					Log.d("Netslide", "Downloading " + file.getFileReference());
					dest = copyToLocal(file, dest);
				}

				// Thread.interrupted also clears the flag; the thrown exception goes to the catch,
				// which deletes dest and drops the file from the listing.
				if (Thread.interrupted()) {
					throw new Exception("Process interrupted");
				}
				if (file.type == FileData.TYPE_IMAGE) {
					// Extra data is read before scaling, so it comes from the downloaded file
					// rather than the re-encoded one.
					file.extraData = ImageManager.getExtraData(dest);
					scaleImage(dest);
				}

				Log.d("Netslide", file.name + " downloaded and scaled " + file.getHash());

				if (Thread.interrupted()) {
					throw new Exception("Process interrupted");
				}
				// If has extra data, copy it, ensure correct date
				if (file.type == FileData.TYPE_IMAGE) {
					result.type = FileData.TYPE_IMAGE;
					if (file.extraData != null) {
						result.extraData = file.extraData;
						result.info = file.extraData.info;
						result.caption = file.extraData.caption;
						if (file.extraData.date != null) {
							result.date = file.extraData.date;
						}
					}
				} else if (file.type == FileData.TYPE_VIDEO) {
					result.type = FileData.TYPE_VIDEO;
				}

				result.delay = file.delay;
				result.transition = file.transition;
				result.name = file.name;
				result.content = dest;
				// Date precedence is extraData date, then the file's own date, then the current
				// time; with neither date set, the current time is used.
				result.date = result.date != null ? result.date : (file.date != null ? file.date : new Date());
				if (result.info != null) {
					// Any existing info from the extra data gets the formatted date appended with
					// no separator, followed by a space and the file reference.
					result.info = result.info + Settings.formatDate(result.date) + " " + file.getFileReference();
				} else {
					result.info = Settings.formatDate(result.date) + " " + file.getFileReference();
				}

				synchronized (bufferedFiles) {
					bufferedFiles.put(hashName, result);
				}

			} catch (Throwable th) {
				// Any failure removes the file from the listing so it is not picked again, and
				// deletes the partial local copy.
				Log.e("Netslide", "Unable to copy file " + file + " (removing " + hashName + ")because " + th);
				synchronized (listedFiles) {
					listedFiles.remove(file);
				}
				if (dest != null) {
					dest.delete();
				}
				result = null;
			}
		}
		// Create and copy map
		if (result != null && result.type == FileData.TYPE_IMAGE) {
			if (result.extraData != null && result.extraData.location != null && !Settings.getMapZoom().equals("-1")) {
				try {
					File dest = new File(Settings.getBufferFolder() + hashName);
					result.map = result.extraData.location.getMiniMap(dest);
					result.gMaps = result.extraData.location.getGMap();
				} catch (Exception e) {
					Log.i("Netslide", "Could not get map " + e);
				}
			}
		}

		return result;
	}

	protected abstract File copyToLocal(FileData file, File dest) throws Exception;

	FileData getRandom() {
		FileData result = null;
		synchronized (lock) {
			if (listedFiles.size() > 0) {
				// Uniform index from 0 to size minus one; an empty list yields null.
				int ind = rnd.nextInt(listedFiles.size());
				result = listedFiles.get(ind);
			}
		}
		return result;
	}

	protected void sort(HashSet<FileData> tmpList, Indexing indexingLevel) {
		boolean newContent = false;
		int sorting = Settings.getSorting();
		Log.d("Netslide", "Now checking changes and sorting");
		// TODO refactor this code
		// If this was an AUTOMATED ONE, reindex only if there where changes
		if (tmpList != null && tmpList.size() > 0 && indexingLevel == Indexing.AUTOMATED) {
			newContent = tmpList != null && tmpList.size() > 0 && tmpList.size() != getSize() + badFiles.size();
			if (!newContent) {
				// If the same size, there may be new content, must check deeper
				HashSet<FileData> existingFiles = new HashSet<FileData>(listedFiles);
				existingFiles.addAll(seenFiles);
				existingFiles.addAll(badFiles);
				Log.d("Netslide", "Automated refresh, same size (" + (tmpList.size() == existingFiles.size())
						+ ")... comparing content ");
				// Also we must be sure each of the FileDatas is the same
				newContent = !tmpList.containsAll(existingFiles);
				if (!newContent) {
					newContent = !existingFiles.containsAll(tmpList);
				}
			}
		} else {
			// Other levels treat any non-empty set as new; a null or empty set keeps the existing
			// listings untouched.
			newContent = tmpList != null && tmpList.size() > 0;
		}

		// Massive sorting
		if (newContent) {
			Log.d("Netslide", "Now sorting new content");
			// Clearing also empties badFiles, so previously rejected files get another chance once
			// they reappear.
			clearListings();
			Iterator<FileData> it = tmpList.iterator();
			switch (sorting) {
			case Settings.SORTING_DATE:
				// By date
				TreeMap<Date, Vector<FileData>> sortDateMap = new TreeMap<Date, Vector<FileData>>();
				while (it.hasNext()) {
					FileData fD = it.next();
					// Missing dates are set to now on the FileData itself, so such files sort
					// last; files with equal dates share one Vector.
					if (fD.date == null) {
						fD.date = new Date();
					}
					Vector<FileData> vec = sortDateMap.get(fD.date);
					if (vec == null) {
						vec = new Vector<FileData>();
						sortDateMap.put(fD.date, vec);
					}
					vec.add(fD);
				}
				// TreeMap iterates dates in ascending order, so the oldest file is listed first.
				Iterator<Vector<FileData>> dateIt = sortDateMap.values().iterator();
				while (dateIt.hasNext()) {
					Vector<FileData> vec = dateIt.next();
					for (FileData fileData : vec) {
						listedFiles.add(fileData);
					}
				}
				break;
			case Settings.SORTING_FILE:
				// By file reference
				TreeMap<String, FileData> sortFileMap = new TreeMap<String, FileData>();
				while (it.hasNext()) {
					FileData fD = it.next();
					// Files with the same reference collapse into one entry, and the last one
					// iterated wins; order is ascending string order.
					sortFileMap.put(fD.getFileReference(), fD);
				}
				Iterator<Map.Entry<String, FileData>> fileIt = sortFileMap.entrySet().iterator();
				while (fileIt.hasNext()) {
					Map.Entry<String, FileData> entry = fileIt.next();
					listedFiles.add(entry.getValue());
				}
				break;
			default:
				// Any other sorting value keeps HashSet iteration order, which has no defined
				// sequence.
				listedFiles.addAll(tmpList);
			}
			Log.d("Netslide", "Sorted");
		} else {
			Log.i("Netslide", "New indexing had nothing new, sticking to existing files " + this.getSize());
		}
		// Runs even when nothing changed, so the indexing flag is always released after sorting.
		indexingAndSortingFinished(newContent, indexingLevel);
	}

	public void clearStrandedFiles() {
		Log.d("Netslide", "Clearing stranded (" + this.getSize() + ")");
		// Buffer-folder files are named by hash, which is how they are matched against the
		// listings below.
		File bufferFolder = new File(Settings.getBufferFolder());
		File[] files = bufferFolder.listFiles();
		// With delete-on-exit enabled, every buffered file is removed regardless of the listings.
		if (Settings.isDeleteCacheOnExit()) {
			for (File file : files) {
				file.delete();
				Log.d("Netslide", "CDeleting old file " + file.getName());
			}
		} else {
			HashSet<String> hashedListing = new HashSet<String>();
			for (FileData fileData : listedFiles) {
				hashedListing.add(fileData.getHash());
			}
			for (FileData fileData : seenFiles) {
				hashedListing.add(fileData.getHash());
			}
			for (File file : files) {
				if (!hashedListing.contains(file.getName())) {
					Log.d("Netslide", "DDeleting old file " + file.getName());
					file.delete();
				}
			}
		}
		Log.d("Netslide", "Cleared stranded");
	}

	protected void scaleImage(File content) throws IOException {
		// Decodes a sampled bitmap sized for the screen and overwrites the file in place; if
		// decoding yields null, the original file stays.
		Bitmap scaledBitmap = ImageManager.decodeSampledBitmap(content.getAbsolutePath(), Settings.screenWidth,
				Settings.screenHeight);
		if (scaledBitmap != null) {
			FileOutputStream fos = new FileOutputStream(content.getAbsolutePath());
			ImageManager.compressBitmap(scaledBitmap, fos);
			fos.close();
			scaledBitmap.recycle();
		}
	}

	// ///////////////////OTHER

	public void clearShown() {
		synchronized (lock) {
			// Moves every shown file back to the to-show list so the cycle starts over; rejected
			// files stay out.
			if (listedFiles != null) {
				listedFiles.addAll(seenFiles);
				seenFiles.clear();
			}
		}
	}

	public void clearListings() {
		synchronized (lock) {
			if (listedFiles != null) {
				listedFiles.clear();
			}
			if (seenFiles != null) {
				seenFiles.clear();
			}
			if (badFiles != null) {
				badFiles.clear();
			}
		}
	}

	public String getDesc() {
		return name + ":" + toString();
	}

	// ///////////////////SERIALIZATION

	public JSONObject writeJSON(boolean withListings) {
		// Listings are written only on request, and empty arrays are omitted; a JSONException is
		// logged and the partly filled object is returned.
		synchronized (lock) {
			JSONObject object = new JSONObject();
			try {
				Log.d("Netslide", "Writing json with listings " + withListings);
				object.put("name", name);
				// The canonical class name is stored so that a reader can tell which subclass to
				// create.
				object.put("type", this.getClass().getCanonicalName());
				object.put("active", active);

				if (withListings) {
					JSONArray arrBuffered = new JSONArray();
					synchronized (bufferedFiles) {
						for (BufferedFileData fileData : bufferedFiles.values()) {
							arrBuffered.put(fileData.writeJSON());
						}
					}
					if (arrBuffered.length() > 0) {
						object.put("bufferedFiles", arrBuffered);
					}

					JSONArray arrListed = new JSONArray();
					for (int i = 0; i < listedFiles.size(); i++) {
						arrListed.put(writeJSONFileData(listedFiles.get(i)));
					}
					if (arrListed.length() > 0) {
						object.put("listedFiles", arrListed);
					}

					JSONArray arrSeen = new JSONArray();
					for (int i = 0; i < seenFiles.size(); i++) {
						arrSeen.put(writeJSONFileData(seenFiles.get(i)));
					}
					if (arrSeen.length() > 0) {
						object.put("seenFiles", arrSeen);
					}
				}

			} catch (JSONException e) {
				Log.e("Netslide", "Error writing JSON " + this, e);
			}
			return object;
		}
	}

	protected abstract JSONObject writeJSONFileData(FileData file);

	public Source readJSON(JSONObject object, boolean withListings) {
		synchronized (lock) {
			try {
				name = object.getString("name");
				// A missing "active" key defaults to true.
				if (object.has("active")) {
					active = object.getBoolean("active");
				} else {
					active = true;
				}

				// Entries are appended to the current lists without clearing them first, and
				// entries that parse to null are skipped.
				if (withListings) {
					JSONArray arr;
					if (object.has("bufferedFiles")) {
						arr = object.getJSONArray("bufferedFiles");
						for (int i = 0; i < arr.length(); i++) {
							BufferedFileData fileData = new BufferedFileData().readJSON((JSONObject) arr.get(i));
							if (fileData != null) {
								bufferedFiles.put(fileData.getHash(), fileData);
							}
						}
					}

					if (object.has("listedFiles")) {
						arr = object.getJSONArray("listedFiles");
						for (int i = 0; i < arr.length(); i++) {
							FileData fileData = readJSONFileData((JSONObject) arr.get(i));
							if (fileData != null) {
								listedFiles.add(fileData);
							}
						}
					}

					if (object.has("seenFiles")) {
						arr = object.getJSONArray("seenFiles");
						for (int i = 0; i < arr.length(); i++) {
							FileData fileData = readJSONFileData((JSONObject) arr.get(i));
							if (fileData != null) {
								seenFiles.add(fileData);
							}
						}
					}
				}

			} catch (JSONException e) {
				Log.e("Netslide", "Error reading JSON " + object, e);
			}
			return this;
		}
	}

	protected abstract FileData readJSONFileData(JSONObject object);

	/**
	 * Finds the first shown file with this hash, deletes its buffered data and moves it to
	 * badFiles, where it still counts in AUTOMATED size checks.
	 */
	public void removeFileFromSeen(String hashName) {
		FileData removeFD = null;
		for (FileData fileData : seenFiles) {
			if (fileData.getHash().equals(hashName)) {
				removeFD = fileData;
				BufferedFileData bufferedFileData = bufferedFiles.get(fileData.getHash());
				if (bufferedFileData != null) {
					bufferedFileData.deleteData();
				}
				break;
			}
		}
		if (removeFD != null) {
			seenFiles.remove(removeFD);
			badFiles.add(removeFD);
		}
	}
}
