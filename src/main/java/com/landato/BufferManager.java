/*
 * Keeps a rolling buffer of slideshow items: a background Worker thread pulls items from the
 * current Source and appends their hashes to an ordered list. Two Runnables on a main-thread
 * Handler step forward and back through that list and pass each item to PhotoView. The shown
 * position is currentBufferHash, which both sides share. The Worker does nothing while
 * currentSource is null, so setSource must supply a source first. A second Handler re-indexes the
 * source every refresh period, and finish stops the worker, drops pending callbacks and may empty
 * the buffer folder.
 */
package com.landato;

import android.os.Handler;
import android.util.Log;

import com.landato.datatypes.BufferedFileData;
import com.landato.sources.Source;
import com.landato.sources.Source.Indexing;

import java.io.File;
import java.util.ArrayList;

public class BufferManager {
	private static final String TAG = "Netslide";
	PhotoView photoView;
	Source currentSource;
	String currentBufferHash = null;
	Retriever retriever=null;
	Handler slideshowHandler=null;
	Handler refreshSourceHandler=null;
	
	private boolean paused;
	
	public BufferManager(PhotoView pv){
		paused = false;
		photoView = pv;
		File bf = new File(Settings.getBufferFolder());
		// When the folder cannot be created, a message is shown but construction still goes on.
		bf.mkdirs();
		if (! bf.exists())
						Settings.showMessage(R.string.noBufferFolder, bf.toString(), true);
		slideshowHandler = new Handler();
		refreshSourceHandler = new Handler();
	}
	
	public void startRetrieverAndWork(){
		if(retriever == null) {
			Log.d(TAG, "Creating new retriever");
			retriever = new Retriever();
		}
		// Holding both locks clears the list and the position together, so the next forward step
		// starts from the first item; a worker that is already active just refills the cleared
		// list.
		synchronized (retriever) {
			synchronized (retriever.bufferHashes) {
				retriever.bufferHashes.clear();
				currentBufferHash = null;
			}
			if (!retriever.isActive()) {
				Log.d(TAG,"Starting retriever");
				retriever.startWork();
			} else {
				Log.d(TAG, "Retriever already active");
			}
		}
	}
	
	public void finish(String keepFile) {
		paused=true;
		Log.i(TAG,"Finishing current retriever and handlers");
		if(retriever != null){
			retriever.endWork();
		}
		if(slideshowHandler != null) {
			slideshowHandler.removeCallbacks(setNextContent);
			slideshowHandler.removeCallbacks(setPrevContent);
		}
		if(refreshSourceHandler != null) {
			refreshSourceHandler.removeCallbacks(refreshNow);
		}
		if (Settings.isDeleteCacheOnExit()) {
			Log.i(TAG, "Deleting cached content "+(keepFile!=null?"but "+keepFile:"all"));
			File bf = new File(Settings.getBufferFolder());
			if (bf.exists()) {
				File[] files = bf.listFiles();
				for (int i=0; i<files.length; i++) {
					// Only entries directly inside the buffer folder are deleted, and one whose
					// name equals keepFile is left in place.
					if(keepFile==null || !files[i].getName().equals(keepFile))
						files[i].delete(); //TODO: recursive delete needed?
				}
			}
		} else {
			Log.d(TAG, "Preserving cached content");
		}
	}

	public boolean isPaused() {
		return paused;
	}

	public void playingVideo() {
		//pause() sets paused to true which completely stops the thing;
		//just use this to stop the image slideshow when playing video
		if(slideshowHandler != null) slideshowHandler.removeCallbacks(setNextContent);
	}
	
	public void unpause() {
		paused=false;
	}

	public void pause() {
		paused=true;
		if(slideshowHandler != null) slideshowHandler.removeCallbacks(setNextContent);
	}

	public void reindexCurrentSource(){
		if(currentSource != null)  {
			Log.d(TAG,"ReindexingCurrentSource");
			setSource(currentSource, Indexing.FORCED);
		}
	}
	
	/**
	 * Through setSource this posts itself again, so refreshing repeats for as long as the refresh
	 * rate stays above zero.
	 */
	Runnable refreshNow=new Runnable() {
		@Override
		public void run() {
			refreshSource();
		}
	};
	private void refreshSource() {
		Log.d(TAG, "Refreshing source");
		setSource(currentSource,Indexing.AUTOMATED);
	}
	
	public void setSource(Source src, Indexing how) {
		Log.d(TAG,"Setting source "+how);
		photoView.updateTicker();
		currentSource = src;
		// A null position makes next() begin from the first buffered hash of the new source.
		currentBufferHash = null;
		if (currentSource != null)  {
			currentSource.index(how, this);
		}
		int refreshRate = Settings.getRefreshRate();
		if (refreshRate > 0) {
			refreshSourceHandler.removeCallbacks(refreshNow);
			// The refresh rate is in minutes; for example, 5 gives 5 * 1000 * 60 = 300000 ms.
			refreshSourceHandler.postDelayed(refreshNow, refreshRate * 1000 * 60);
		}
	}

	/**
	 * Reached from next() once the source reports everything shown; the worker is then started
	 * again, or its list is cleared if it is still running.
	 */
	private void resetSource(){
		Log.i(TAG,"BufferManager.resetSource ["+currentSource+"]");
		currentSource.reset();
		currentBufferHash = null;
		if(Settings.isCycleSources()) photoView.getNextSource();
		startRetrieverAndWork();
	}
	
	public boolean hasNext() {
		return retriever != null && retriever.hasNext(currentBufferHash);
	}

	public boolean hasPrev()  {
		return retriever != null && retriever.hasPrev(currentBufferHash);
	}
	
	/**
	 * Replaces any pending forward step with one that runs after wait milliseconds.
	 */
	public void customJumpToNext(long wait) {
		slideshowHandler.removeCallbacks(setNextContent);
		slideshowHandler.postDelayed(setNextContent, wait);
	}
	
	public void jumpToNext() {
		slideshowHandler.removeCallbacks(setNextContent);
		slideshowHandler.post(setNextContent);
	}
	public void jumpToPrev() {
		slideshowHandler.removeCallbacks(setNextContent);
		slideshowHandler.post(setPrevContent);
	}
	
	Runnable setNextContent=new Runnable() {
		@Override
		public void run() {
			try{
				BufferedFileData bfd = next();
				// Rescheduling comes before showing, so when nothing is ready yet the progress
				// indicator appears and the next tick tries again.
				slideshowHandler.removeCallbacks(setNextContent);
				slideshowHandler.postDelayed(setNextContent,Settings.getSlideShowDelay());
				if (bfd != null) {
					currentBufferHash = bfd.getHash();
					photoView.setProgressVisible(false);
					photoView.setContent(bfd);
				} else {
					photoView.setProgressVisible(true);
				}
			} catch(Throwable e) {
				Log.w(TAG, "Fail in PROCESS COLLECTED ",e);
			}

		}
	};

	Runnable setPrevContent=new Runnable() {
		@Override
		public void run() {
			try{
				BufferedFileData bfd = prev();
				if (bfd != null) {
					currentBufferHash = bfd.getHash();
					photoView.setProgressVisible(false);
					photoView.setContent(bfd);
				} else {
					photoView.setProgressVisible(true);
				}
			} catch(Throwable e) {
				Log.w(TAG, "Fail in PROCESS COLLECTED ",e);
			}
			// The forward step is rescheduled whether or not going back worked, so the slideshow
			// resumes from the shown item after one delay.
			slideshowHandler.removeCallbacks(setNextContent);
			slideshowHandler.postDelayed(setNextContent,Settings.getSlideShowDelay());
		}
	};

	/**
	 * For a list [a,b,c]: current b gives c; current c gives null, which resets the source once
	 * allShown is true; a current hash no longer in the list also gives null.
	 */
	private BufferedFileData next() {
		BufferedFileData next = null;
		String nextHash = null;
		if(currentSource != null && retriever!=null && retriever.isActive()) {
			if (currentBufferHash == null) {
				nextHash = retriever.getFirstBufferHash();
			} else {
				nextHash = retriever.getNextBufferHash(currentBufferHash);
			}
			if ( nextHash == null) {
				if (currentSource.allShown()) {
					Log.d(TAG,"All shown, time to reset source");
					resetSource();
				}
			} else if (!nextHash.equals(currentBufferHash)) {
				next = currentSource.getBufferFileData(nextHash);
			}
			Log.d(TAG, "Current hash "+currentBufferHash + " next: "+nextHash+" "+next);
		} else {
			Log.d(TAG,"Can't get next? "+(currentSource!=null)+" "+(retriever!=null) );
		}
		return next;
	}

	/**
	 * Gives null when there is no current hash, when it sits at index 0, or when it has been
	 * trimmed from the list.
	 */
	private BufferedFileData prev() {
		BufferedFileData prev = null;
		if(currentSource != null && retriever!=null ) {
			String prevHash = retriever.getPrevBufferHash(currentBufferHash);
			if (prevHash != null) {
				prev = currentSource.getBufferFileData(prevHash);
			}
			Log.d(TAG, "Current hash "+currentBufferHash + " prev: "+((prev==null)?"None":prev.getHash()));
		}
		return prev;
	}

	/**
	 * Stop signal shared by Retriever and its Worker; clearing it ends the worker loop after its
	 * current pass.
	 */
	public class ActiveFlag{
		boolean keepGoing=false;

		public ActiveFlag() {
			super();
		}
		public boolean isActive() {
			return keepGoing;
		}
		void setActive(boolean active) {
			keepGoing=active;
		}
	}
	
	class Retriever {
		private ArrayList<String> bufferHashes;
		Worker worker;
		ActiveFlag activeFlag;
		
		public Retriever() {
			super();
			activeFlag = new ActiveFlag();
			bufferHashes = new ArrayList<String>();
			worker = null;
		}
		
		public boolean isActive() {
			return activeFlag.isActive();
		}
		public boolean hasPrev(String currentHash) {
			return getPrevBufferHash(currentHash) != null;
		}
		public boolean hasNext(String currentHash) {
			return getNextBufferHash(currentHash) != null;
		}
		public String getFirstBufferHash() {
			return bufferHashes.size()>0?bufferHashes.get(0):null;
		}
		/**
		 * Linear search; for [a,b,c], b gives a and a gives null.
		 */
		public String getPrevBufferHash(String currentHash) {
			String newHash = null;
			if (currentHash != null) {
				synchronized(bufferHashes) {
					for (int i=0; i < bufferHashes.size(); i++) {
						if (bufferHashes.get(i).equals(currentHash)) {
							if (i>0) 
								newHash = bufferHashes.get(i-1);
							break;
						}
					}
				}
			}
			return newHash;
		}
		public String getNextBufferHash(String currentHash) {
			String newHash = null;
			if (currentHash != null) {
				synchronized(bufferHashes) {
					for (int i=0; i < bufferHashes.size(); i++) {
						if (bufferHashes.get(i).equals(currentHash)) {
							if (i< bufferHashes.size()-1) 
								newHash = bufferHashes.get(i+1);
							break;
						}
					}
				}
			}
			return newHash;
		}

		/**
		 * The old worker is stopped and polled once a second until its thread ends, so two workers
		 * never fill the list at once; the list and position are then cleared before the new one
		 * starts.
		 */
		public void startWork() {
			Log.d(TAG,"Starting retriever");
			if(worker != null){
				worker.finish();
				while(worker.isAlive()) {
					Log.d(TAG,"Waiting for existing worker "+worker+" to end");
					try{
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				}
			}
			synchronized (bufferHashes) {
				bufferHashes.clear();
			}
			currentBufferHash = null;
			worker = new Worker();
			// The flag must be set before start(), otherwise the worker's loop would exit at once.
			activeFlag.setActive(true);
			worker.start();
		}
		
		public void endWork() {
			if(worker != null) {
				Log.d(TAG,"Ending retriever");
				worker.finish();
			}
		}

		class Worker extends Thread {
			public void run() {
				BufferedFileData bfd = null;
				while(activeFlag.isActive()){
					try {
						if (currentSource != null) {
							// Buffering goes on while the list is shorter than the buffer size;
							// duplicate hashes are skipped, so each hash appears once.
							boolean buffering=(bufferHashes.size()<Settings.getBufferSize());
							if(buffering) {
								bfd = currentSource.getNext(Settings.getSorting()==Settings.SORTING_NONE);
								if (bfd != null) {
									String hash = bfd.getHash();
									synchronized (bufferHashes) {
										if (!bufferHashes.contains(hash))
											bufferHashes.add(hash);
									}
								}
							} else if(hashBufferPosition(currentBufferHash) > (bufferHashes.size()/2) ) { //Hash is past half mark, lets lose old buffer
								//remove 1st hash and delete file associated with it
								synchronized (bufferHashes) {
									// With buffer size 10 and the position at index 6 (more than
									// 10/2), the oldest hash is removed and its data dropped from
									// the source, leaving 9, so the next pass buffers again; a
									// position of -1 never trims.
									String bufToRemove = bufferHashes.remove(0);
									Log.d(TAG, "Removing "+bufToRemove);
									currentSource.removeFromBuffer(bufToRemove);
								}
							}
						}
						// bfd keeps its last value across passes that do not fetch, so the shorter
						// wait follows any earlier successful fetch.
						Thread.sleep(bfd==null?2000:1000); //wait if didn't download
					} catch (Throwable e) {
						Log.i(TAG, "Failed to retrieve content "+e);
						// A listed item is still shown or kept for navigation, so only an unlisted
						// one loses its data.
						if (bfd != null && !bufferHashes.contains(bfd.getHash())) {
							bfd.deleteData();
						}
					}
				}
				Log.d(TAG,"Retriever ended");
			}
			
			/**
			 * After clearing the flag, the worker gets half a second to finish; if it is still
			 * alive it is interrupted, which breaks its sleep into the catch block, and the loop
			 * then sees the cleared flag.
			 */
			public void finish() {
				activeFlag.setActive(false);
				if(isAlive()) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
					if(isAlive()) {
						Log.i(TAG,"Retriever "+this+" is taking too long to finish, interrupting!");
						interrupt();
					}
				}
			}
		}

		/**
		 * For [a,b,c], c gives 2, while an unknown hash runs i to 3 and gives -1, as does null.
		 */
		private int hashBufferPosition(String h) {
			int i=-1;
			if(h != null){
				synchronized (bufferHashes) {
					while(++i<bufferHashes.size())
						if(bufferHashes.get(i).equals(h)) break;
				}
			}
			return (i>=bufferHashes.size() || i< 0)?-1:i;
		}
	}
}
