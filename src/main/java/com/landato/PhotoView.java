/*
 * Runs a full-screen slideshow screen that shows images and videos handed to it by a
 * BufferManager, with fading on-screen controls, a source picker, an optional banner ad cycle and
 * an overlay text ticker. onResume loads settings, creates the slider, restores the last source
 * and starts playback, and onPause saves the picked source position and drops the slider. The
 * slider calls back into setContent, setProgressVisible, showToast and the ticker methods, and
 * those marshal their view work onto the UI thread. Handlers time the control fades and the ad
 * show/hide cycle.
 */
package com.landato;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdRequest.ErrorCode;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.landato.datatypes.BufferedFileData;
import com.landato.datatypes.FileData;
import com.landato.sources.Source;
import com.landato.sources.Source.Indexing;
import com.landato.systemui.SystemUiHider;
import com.landato.util.RSSTicker;
import com.landato.util.TriggerManager;

import java.util.ArrayList;

public class PhotoView extends Activity {
	private SystemUiHider mSystemUiHider;
	/**
	 * Holds the hashName of an item that was handed to another app (map link or external video
	 * player). onPause passes it to slider.finish, and onResume clears it.
	 */
	private String preserveFile=null;
	/**
	 * True from onCreate until the end of the next onResume, so a forced initial reindex applies
	 * only to the first resume after creation.
	 */
	boolean onCreateHappened=false;
	/**
	 * Set in onResume when the last source was already given to the slider, so the selection
	 * callback that follows does not set it again; the listener clears it after each selection.
	 */
	boolean sourceSet=false;
	/**
	 * Static link to the most recently created instance, assigned first thing in onCreate.
	 */
	public static PhotoView activity;
	private AdView adView;
	/**
	 * Last item passed to setContent, shared statically; the video error listener reads its name
	 * and hashName.
	 */
	static BufferedFileData contentRef=null;
	Handler controlsHandler=new Handler();
	/**
	 * Fades the controls from opaque to transparent over 500 ms, then makes them INVISIBLE so they
	 * keep their layout space, and hides the system UI again once the fade ends.
	 */
	Runnable mHideRunnable= new Runnable() {

		@Override
		public void run() {
			final View controlsView = findViewById(R.id.fullscreen_content_controls);
	    	mSystemUiHider.hide();
			Animation anim= new AlphaAnimation(1.0f,0.0f);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					controlsView.setVisibility(View.INVISIBLE);
					mSystemUiHider.hide();
				}
			});
			anim.setDuration(500);
			anim.setInterpolator(new LinearInterpolator());
			anim.setRepeatCount(0);
			controlsView.startAnimation(anim);
		}
	};
	/**
	 * Mirror of the hide fade; the nav buttons are refreshed when the fade starts so they are
	 * correct as the controls appear.
	 */
	Runnable mShowRunnable= new Runnable() {
		@Override
		public void run() {
			final View controlsView = findViewById(R.id.fullscreen_content_controls);
			mSystemUiHider.show();
			Animation anim= new AlphaAnimation(0.0f,1.0f);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					updateNavButtons();
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					controlsView.setVisibility(View.VISIBLE);
					mSystemUiHider.show();
				}
			});
			anim.setDuration(500);
			anim.setInterpolator(new LinearInterpolator());
			anim.setRepeatCount(0);
			controlsView.startAnimation(anim);
		}
	};
	Handler adHandler=new Handler();
	/**
	 * Upper bound in ms of the random part of the gap before the next ad; 840000 ms is 14 minutes,
	 * and it shrinks by 42000 ms after each removal while it still exceeds MIN_AD_DELAY.
	 */
	int adDelay=840000;
	/**
	 * Alternates between two states: when both ad views are GONE it shows the banner, requests an
	 * ad and reposts itself to remove it; when either is visible it hides both and reposts itself
	 * for the next show.
	 */
	Runnable adSchedule= new Runnable() {
		@Override
		public void run() {
			// Dropping any pending copy first keeps at most one scheduled run in the handler.
			adHandler.removeCallbacks(adSchedule);
			final ImageView adBasic=(ImageView)findViewById(R.id.adBasic);
			if (adView.getVisibility()==View.GONE && adBasic.getVisibility()==View.GONE){
				long lastingDelay=Settings.rnd.nextInt(Settings.MIN_AD_DELAY)+Settings.MIN_AD_DELAY;//7 min min till next check
				Log.i("Netslide","Posting ad, to last "+lastingDelay/1000+" secs");
				adView.setVisibility(View.VISIBLE);

				AdRequest req=new AdRequest();
				if (Settings.testDevice!=null)
					req=req.addTestDevice(Settings.testDevice);
				adView.loadAd(req);
				adHandler.postDelayed(adSchedule, lastingDelay); //to schedule removal of ad

			}
			else if (adView.getVisibility()==View.VISIBLE || adBasic.getVisibility()==View.VISIBLE){
				adBasic.setVisibility(View.GONE);
				// Example: with adDelay at 840000 the wait is MIN_AD_DELAY plus 0 to 839999 ms,
				// after which adDelay becomes 798000; each cycle cuts 42 s until adDelay no longer
				// exceeds MIN_AD_DELAY.
				long removingDelay=Settings.rnd.nextInt(adDelay)+Settings.MIN_AD_DELAY;//7 min min till next show
				Log.i("Netslide","Removing ad, next shown in "+removingDelay/1000+" secs");
				adView.setVisibility(View.GONE);
				adHandler.postDelayed(adSchedule,removingDelay );
				if (adDelay>Settings.MIN_AD_DELAY)adDelay-=42000;//starts at 14 minutes, goes down to 7 min
			}

		}	
	};

	/**
	 * Created by setupSlider in onResume and set to null in onPause; several handlers below check
	 * for null before using it.
	 */
	BufferManager slider=null;
	/**
	 * -1 means the ticker height has not been measured; the first placeTicker run reads the view
	 * height and keeps it.
	 */
	int tickerHeight=-1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity=this;
		onCreateHappened=true;
		TriggerManager.init(getApplicationContext());

		// Hide the window title.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		//Sets orientation
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// The quick setting is parsed as an int: missing means 0 (follow the sensor), 1 forces
		// landscape and 2 forces portrait; any other value keeps the landscape request made just
		// above.
		Object so=Settings.getQuickSetting(this,"orientation");
		int orientation=0;
		if (so!=null)
			orientation=Integer.parseInt(so.toString());
		Log.i("Netslide","Orientation "+so);
		switch (orientation){
		case 0:{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			break;
		}
		case 1:{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		}
		case 2:{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		}
		}



		// Must come before every findViewById call below, which would otherwise return null.
		setContentView(R.layout.activity_photo_view);

		final View controlsView = findViewById(R.id.fullscreen_content_controls);
		final View contentView = findViewById(R.id.fullscreen_content);
		// Set up an instance of SystemUiHider to control the system UI for
		// this activity.
		mSystemUiHider = SystemUiHider.getInstance(this, contentView,SystemUiHider.FLAG_HIDE_NAVIGATION);
		mSystemUiHider.setup();

		// Set up the user interaction to manually show or hide the system UI.
		contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Tapping the content toggles the controls at once, using the current visibility
				// as the state.
				if (controlsView.getVisibility()==View.VISIBLE)
					hideControls(0);
				else
					showControls(0);
			}
		});
		final ImageView adBasic=(ImageView)findViewById(R.id.adBasic);
		adBasic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( Settings.APP_URL ) );
				startActivity( browse );

			}
		});
		adBasic.setVisibility(View.GONE);
		// The banner exists only when ads are on and starts GONE; adSchedule makes it visible
		// later, and the listener swaps between it and the fallback image that opens APP_URL.
		if (Settings.withAds){
			adView=new AdView(this, AdSize.BANNER,  "YOUR_ADMOB_PUBLISHER_ID");
			FrameLayout				  mainLayout = (FrameLayout)findViewById(R.id.adLayout);
			mainLayout.addView(adView);
			adView.setVisibility(View.GONE);
			adView.setAdListener(new AdListener() {
				@Override
				public void onReceiveAd(Ad arg0) {
					adBasic.setVisibility(View.GONE);
					adView.setVisibility(View.VISIBLE);
				}

				@Override
				public void onFailedToReceiveAd(Ad arg0, ErrorCode arg1) {
					adView.setVisibility(View.GONE);
					adBasic.setVisibility(View.VISIBLE);					
					Log.i("Netslide", "Could not get ad, displaying default and hoping user will buy the affordable full version");
				}

				@Override
				public void onDismissScreen(Ad arg0) {
				}

				@Override
				public void onLeaveApplication(Ad arg0) {					
				}

				@Override
				public void onPresentScreen(Ad arg0) {
				}
			
			});
		}
		final ImageButton playButton=(ImageButton)findViewById(R.id.playButton);
		final ImageButton settingsButton=(ImageButton)findViewById(R.id.settingsButton);
		final ImageButton prevButton=(ImageButton)findViewById(R.id.prevButton);
		final ImageButton nextButton=(ImageButton)findViewById(R.id.nextButton);
		final ImageButton refreshButton=(ImageButton)findViewById(R.id.refreshButton);
		final VideoView videoView=(VideoView)findViewById(R.id.videoView);
		final Spinner sourcesCombobox=(Spinner)findViewById(R.id.sourcesCombobox);
		videoView.setZOrderOnTop(false);
		videoView.setZOrderMediaOverlay(false);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While paused, unpausing resumes a visible video or else advances to the next
				// item; otherwise the video is paused before the slider, and the button icon is
				// refreshed afterward.
				if (slider!=null){
					if (slider.isPaused()){
						slider.unpause();
						if (videoView.getVisibility()==View.VISIBLE)
							videoView.start();
						else
							slider.jumpToNext();
					}else{
						if (videoView.getVisibility()==View.VISIBLE)
							videoView.pause();
						slider.pause();
					}
					updateNavButtons();
				}
			}

		});
		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				slider.jumpToPrev();
				updateNavButtons();
			}

		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				slider.jumpToNext();
				updateNavButtons();
			}

		});
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(slider!=null)
					slider.reindexCurrentSource();
			}
		});
		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), ConfigActivity.class);
				startActivity(intent);
			}
		});
		// set the audio volume once the video is ready
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				// Sets both channels to 1 or 0 from the audio setting each time a video is
				// prepared, so muting takes effect per video.
				mediaPlayer.setVolume(Settings.getPlayAudio()?1f:0,Settings.getPlayAudio()?1f:0);
			}
		});

		// set a listener for errors
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Logs and toasts the failing item, asks Settings to drop it from the current
				// source and moves on unless paused; returning true marks the error handled so
				// MediaPlayer does not also invoke the completion listener.
				Log.e("Netslide","Can't play "+contentRef.name+" video "+what +" "+extra);
				showToast(R.string.badVideo,"("+contentRef.name+")",false);
				if (slider!=null){
					Settings.removeFileFromSource(slider.currentSource,contentRef.hashName);
					if (!slider.isPaused())
						slider.jumpToNext();
				}
				return true;
			}
		});
		// set a listener for end
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Playback ends advance the slideshow only when it is not paused.
				if (slider!=null && !slider.isPaused())
					slider.jumpToNext();
			}
		});


		sourcesCombobox.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				if (slider!=null){
					// Forces a reindex of the picked source only while onCreateHappened is still
					// true and the setting asks for it; otherwise a user pick (sourceSet false)
					// loads the source with optional indexing.
					if (onCreateHappened && Settings.isForceInitialReindex()){
						Source source=getSelectedSourceWithListings();
						slider.setSource(source,Source.Indexing.FORCED);
					} else if (!sourceSet) {//Item selected without source set, means user start playing optional items
						Source source=getSelectedSourceWithListings();
						slider.setSource(source,Source.Indexing.OPTIONAL);
					}
				}
				sourceSet=false;

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});		

	}
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// With controls enabled they stay visible for 5 s after start, otherwise they are hidden
		// at once.
		if (Settings.showControls())
			hideControls(5000);
		else
			hideControls(0);
	}
	/**
	 * Cancelling both pending runnables before posting makes the latest show or hide request win;
	 * the info text is hidden immediately and the ticker replaced once Settings is inited.
	 */
	private void hideControls(int delayMillis){
		controlsHandler.removeCallbacks(mShowRunnable);
		controlsHandler.removeCallbacks(mHideRunnable);
		controlsHandler.postDelayed(mHideRunnable, delayMillis);
		TextView infoText=(TextView)findViewById(R.id.fileText);
		infoText.setVisibility(View.GONE);	
		if (Settings.inited)
			placeTicker();

	}
	private void showControls(int delayMillis) {
		// The fade-in only runs when controls are enabled, but the info text and ticker are still
		// updated either way.
		if (Settings.showControls()){
			// Schedule a runnable to display UI elements after a delay
			controlsHandler.removeCallbacks(mShowRunnable);
			controlsHandler.removeCallbacks(mHideRunnable);
			controlsHandler.postDelayed(mShowRunnable, delayMillis);
		}		
		TextView infoText=(TextView)findViewById(R.id.fileText);
		if (Settings.isShowInfo())
				infoText.setVisibility(View.VISIBLE);
		if (Settings.inited)
			placeTicker();
	}

	/**
	 * Uses INVISIBLE rather than GONE so the remaining buttons keep their positions; does nothing
	 * when there is no slider.
	 */
	private void updateNavButtons(){
		final ImageButton prevButton=(ImageButton)findViewById(R.id.prevButton);
		final ImageButton nextButton=(ImageButton)findViewById(R.id.nextButton);
		final ImageButton playButton=(ImageButton)findViewById(R.id.playButton);
		if (slider!=null){
			if (slider.isPaused())
				playButton.setImageResource(R.drawable.ic_play);
			else
				playButton.setImageResource(R.drawable.ic_pause);
			if (slider.hasPrev())
				prevButton.setVisibility(View.VISIBLE);
			else
				prevButton.setVisibility(View.INVISIBLE);
			if (slider.hasNext())
				nextButton.setVisibility(View.VISIBLE);
			else
				nextButton.setVisibility(View.INVISIBLE);						
		}
	}
	/**
	 * An unknown or absent spinner name falls back to Settings.loadFirstSource; a known one is
	 * loaded through loadSource with true.
	 */
	public Source getSelectedSourceWithListings(){
		final Spinner sourcesCombobox=(Spinner)findViewById(R.id.sourcesCombobox);
		String sourceName=(String)sourcesCombobox.getSelectedItem();
		Source source=Settings.getSource(sourceName);
		if (source==null)
			source=Settings.loadFirstSource();
		else
			source=Settings.loadSource(source,true);
		return source;
	}
	public Source getNextSource(){
		final Spinner sourcesCombobox=(Spinner)findViewById(R.id.sourcesCombobox);
		// Picks the entry after the current one, wrapping to 0 at the end: with 3 entries and
		// position 2 selected, 3 becomes 0.
		int selectedPostion=sourcesCombobox.getSelectedItemPosition()+1;
		if (selectedPostion==-1 || selectedPostion>=sourcesCombobox.getAdapter().getCount())
			selectedPostion=0;
		String sourceName=(String)sourcesCombobox.getItemAtPosition(selectedPostion);
		Source source=Settings.getSource(sourceName);
		// An unknown name resets the spinner and returns source 0; otherwise the selection change
		// is posted through runOnUiThread so the Spinner is touched on the UI thread.
		if (source==null){
			sourcesCombobox.setSelection(0);
			source=Settings.getSource(0);
		} else {
			final int sp = selectedPostion;
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					sourcesCombobox.setSelection(sp);					
				}
				
			});

		}
		return source;
	}
	/**
	 * Creates a manager only when none exists; since onPause nulls the field, each resume gets a
	 * fresh one.
	 */
	private void setupSlider(){
		if (slider==null){
			Log.i("Netslide","Creating Slideshow manager");
			slider=new BufferManager(this);
		}	
	}
	@Override
	public void onResume() {
		super.onResume();
		preserveFile=null;
		// Settings is initialised before anything below reads it.
		Settings.init(getApplicationContext());
		TextView fullscreen_content=(TextView)findViewById(R.id.fullscreen_content);
		fullscreen_content.setBackgroundColor(Settings.getBackgroundColor());
		fullscreen_content.setTextColor(Settings.getTextColor());
		if (Settings.isShowBackgroundText())
			fullscreen_content.setText(Settings.getBackgroundText());
		else
			fullscreen_content.setText("");
		ImageView logoView=(ImageView)findViewById(R.id.logoView);
		if (Settings.promoSource!=null){
			// getIdentifier returns 0 when no drawable has the promo source's name; the logo is
			// then left unchanged, but the promo source is still indexed.
			int id=getResources().getIdentifier(Settings.promoSource.getName(),"drawable",getPackageName());
			if (id!=0){
				logoView.setImageResource(id);
				logoView.setVisibility(View.VISIBLE);
				logoView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Settings.promoUrl)); 
						startActivity(intent);	
					}
				});
			}
			Settings.promoSource.index(Indexing.FORCED,slider);
		}else
			logoView.setVisibility(View.GONE);
		TextView overlayTextView=(TextView)findViewById(R.id.overlayTextView);
		ImageView overlayImageView=(ImageView)findViewById(R.id.overlayImageView);
		FrameLayout overlayView=(FrameLayout)findViewById(R.id.mainOverlayView);
		// With no sources configured, a hint overlay pointing to the settings screen is shown and
		// the tutorial is reset to step "0".
		if (!Settings.hasSources()){
			overlayTextView.setText(getString(R.string.hintFirstSource));
			overlayImageView.setImageResource(R.drawable.settings);
			overlayView.setVisibility(View.VISIBLE);
			Settings.setTutorialStep("0");
		} else {
			overlayView.setVisibility(View.GONE);
			Settings.doTutorial(Settings.TUTORIAL_BACK);

		}
		setupSlider();
		final Spinner sourcesCombobox=(Spinner)findViewById(R.id.sourcesCombobox);
		ArrayList<String> sourceNames=Settings.getSourceNames();
		Indexing index=Indexing.OPTIONAL;
		// Forced indexing when an indexing-related setting changed, or on the first resume after
		// onCreate when forced initial reindex is on; otherwise optional.
		if (Settings.isIndexingPropertyChanged() || (onCreateHappened && Settings.isForceInitialReindex()))
			index=Indexing.FORCED;
		Source source=Settings.loadLastSourceWithListings();
		if (source!=null){
			// Set before setSelection below so the selection callback it triggers does not hand
			// the same source to the slider twice.
			sourceSet=true;
			slider.setSource(source,index);
		}
		int lastSource=Settings.loadLastSourcePosition();
		// A stale saved position is clamped: with 3 names a saved 5 or -1 becomes 0.
		if (sourceNames.size()<=lastSource || lastSource<0)
			lastSource=0;
		ArrayAdapter<String> spinnerArrayAdapter=
				new ArrayAdapter<String>(this,
						android.R.layout.simple_spinner_dropdown_item,
						sourceNames);		
		sourcesCombobox.setAdapter(spinnerArrayAdapter);
		sourcesCombobox.setSelection(lastSource);

		// Cleared so later resumes and spinner picks no longer count as the first start.
		onCreateHappened=false;
		slider.jumpToNext();
		if (Settings.withAds){
			// The first ad comes after a third of a normal gap, (random below adDelay +
			// MIN_AD_DELAY) / 3 ms.
			adHandler.postDelayed(adSchedule,(Settings.rnd.nextInt(adDelay)+Settings.MIN_AD_DELAY)/3); //this line schedules ad display
		}
		updateNavButtons();
		placeTicker();

		Log.i("Netslide","Netslide resumed");
	}
	@Override
	public void onPause() {
		super.onPause();
		final Spinner sourcesCombobox=(Spinner)findViewById(R.id.sourcesCombobox);
		// The spinner position is saved for the next onResume, the slider is finished with any
		// preserved file and dropped, and pending ad runs are cancelled while the screen is
		// paused.
		int pos=sourcesCombobox.getSelectedItemPosition();
		Settings.saveLastSourcePosition(pos);
		if (slider!=null){
			slider.finish(preserveFile);
			slider=null;
		}
		if (Settings.withAds)
			adHandler.removeCallbacks(adSchedule);
		Log.i("Netslide","Netslide paused");
	}
	public void showToast(final int text,boolean longDuration){
		showToast(text,null,longDuration);
	}
	/**
	 * Posted through runOnUiThread so the slider can call it from any thread; extra, when given,
	 * is appended after a space.
	 */
	public void showToast(final int text,final String extra, final boolean longDuration){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (extra!=null)
					Toast.makeText(getApplicationContext(),getString(text)+" "+extra,longDuration?Toast.LENGTH_LONG:Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(getApplicationContext(),getString(text),longDuration?Toast.LENGTH_LONG:Toast.LENGTH_SHORT).show();

			}
		});
	}
	/**
	 * Shows or hides the progress bar on the UI thread; INVISIBLE keeps its layout space when
	 * hidden.
	 */
	private class ProgressVisible implements Runnable{
		final View progressView=findViewById(R.id.progressBar);
		boolean visible=true;
		public ProgressVisible(boolean isVisible){
			visible=isVisible;
		}
		public void run(){
			if (visible)
				progressView.setVisibility(View.VISIBLE);
			else
				progressView.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * Displays one buffered item; the view fields are looked up when the object is constructed in
	 * setContent, and run does the view work.
	 */
	private class PostContent implements Runnable{
		final ImageView imageView=(ImageView)findViewById(R.id.imageView);
		final VideoView videoView=(VideoView)findViewById(R.id.videoView);
		final ImageView miniMap=(ImageView)findViewById(R.id.miniMap);
		BufferedFileData fileData;
		public PostContent(BufferedFileData fD){
			fileData=fD;
		}
		/**
		 * Sets the specified image or video content of fileData.
		 */
		public void run()
		{
			// Existence is checked again when the runnable runs; a missing file leaves the display
			// unchanged.
			boolean exists=fileData.content.exists();
			try{
				if (exists){
					switch (fileData.type){
					case FileData.TYPE_IMAGE:{
						if (Settings.isStretch())
							imageView.setScaleType(ScaleType.FIT_XY);
						else
							imageView.setScaleType(ScaleType.FIT_CENTER);
						imageView.setImageURI(Uri.fromFile(fileData.content));
						if (fileData.map!=null){
							miniMap.setImageURI(Uri.fromFile(fileData.map));
							miniMap.setVisibility(View.VISIBLE);
							miniMap.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									preserveFile=fileData.hashName;
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fileData.gMaps));
									startActivity(intent);													
								}
							});
						}else{
							miniMap.setVisibility(View.GONE);						
						}
						if(videoView.isPlaying())
							videoView.stopPlayback();
						videoView.setVisibility(View.INVISIBLE);
						imageView.setVisibility(View.VISIBLE);
						if (slider!=null && !slider.isPaused()){
							// A per-file delay in seconds overrides the global one: delay 8
							// schedules the next jump after 8000 ms.
							long delay=Settings.getSlideShowDelay();
							if (fileData.delay>0)
								delay=fileData.delay*1000;
							slider.customJumpToNext(delay);
						}
						break;
					}
					case FileData.TYPE_VIDEO:{
						// With an external player configured, the video is sent to that package
						// and its hashName preserved for onPause; otherwise it plays in place with
						// the image and mini map hidden.
						if	(Settings.isExternalVideoPlayer() && Settings.getExternalVideoPackage()!=null){
							preserveFile=fileData.hashName;						
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(fileData.content));
							intent.setPackage(Settings.getExternalVideoPackage());
							intent.setDataAndType(Uri.fromFile(fileData.content), "video/*");
							startActivity(intent);															
						}else{
							imageView.setImageURI(null);
							imageView.setVisibility(View.INVISIBLE);
							miniMap.setVisibility(View.INVISIBLE);
							videoView.setVideoURI(Uri.fromFile(fileData.content));
							videoView.setVisibility(View.VISIBLE);
							videoView.start();
						}
						// The slider is told a video is playing in both branches, external or in
						// place.
						if (slider!=null)
							slider.playingVideo();
						break;
					}
					}
					// Captions are shown only for images, and only when enabled and present.
					if (Settings.isShowCaption() && fileData.caption!=null && fileData.type==FileData.TYPE_IMAGE){
						TextView captionText=(TextView)findViewById(R.id.captionText);
						captionText.setText(fileData.caption);
						captionText.setVisibility(View.VISIBLE);
					}
					else{
						TextView captionText=(TextView)findViewById(R.id.captionText);
						captionText.setVisibility(View.INVISIBLE);
					}
					TextView infoText=(TextView)findViewById(R.id.fileText);
					if (Settings.isShowInfo() && fileData.info!=null)
						infoText.setText(fileData.info);						
					else
						infoText.setText("");


				}
			}
			catch (OutOfMemoryError e){
				// An image too large to decode is reported with a toast and a collection request
				// instead of crashing the activity.
				showToast(R.string.memoryError,false);
				System.gc();
			}
		}
	}
	/**
	 * Returns the mini map's laid-out width and height; both are 0 before layout.
	 */
	public int[] getMapSize(){
		ImageView miniMap=(ImageView)findViewById(R.id.miniMap);
		int[] bounds={miniMap.getWidth(),miniMap.getHeight()};
		return bounds;
	}
	public void setProgressVisible(boolean visible){
		runOnUiThread(new ProgressVisible(visible));
	}
	/**
	 * The transition comes from the per-file value when it is above -1, else from settings; an
	 * empty or missing file is not posted, but the nav buttons are still refreshed.
	 */
	public void setContent(BufferedFileData fD){
		contentRef=fD;
		ImageView imageView=(ImageView)findViewById(R.id.imageView);
		int transition=Settings.getTransition();
		if (fD.transition>-1)transition=fD.transition;
		if (fD.content.exists() && fD.content.length()>0)//All we need to know is if exists and has something
			runOnUiThread(new Transition(imageView,transition,new PostContent(fD)));//File exists and has content, could be corrupted
		updateNavButtons();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		placeTicker();
	}
	/**
	 * Runs only when the ticker has text; it applies the colors and size from settings and
	 * positions the ticker on the UI thread.
	 */
	public void placeTicker(){
		final TextView overlayTickerView=(TextView)findViewById(R.id.overlayTickerView);
		if (overlayTickerView.getText().length()>0)
		runOnUiThread(new Runnable(){
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				overlayTickerView.setVisibility(View.VISIBLE);
				overlayTickerView.setBackgroundColor(Settings.getTickerBackgroundColor());
				overlayTickerView.setTextColor(Settings.getTickerTextColor());
				overlayTickerView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,Settings.getTickerTextSize());
				Display display = getWindowManager().getDefaultDisplay();
				DisplayMetrics outMetrics = new DisplayMetrics ();
			    display.getMetrics(outMetrics); 	    
				if (tickerHeight==-1)
					tickerHeight=overlayTickerView.getHeight();
				// Example: on a 1080 px tall screen at relative position 0.9 the top would be 972;
				// with a cached height of 120 the ticker would overrun (1092 > 1080), so it is
				// pinned to the bottom instead.
				int verticalPos=(int)((float)outMetrics.heightPixels * Settings.getTickerRelativePosition());
				FrameLayout.LayoutParams llp=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
				if ((tickerHeight + verticalPos)>outMetrics.heightPixels){
					Log.d("Netslide","Ticker at edge, moving up!");
					llp.gravity=Gravity.BOTTOM;
				}else{
					llp.setMargins(0,verticalPos,0,0);
					Log.d("Netslide","Ticker with height "+tickerHeight+" placed at "+verticalPos+" from "+outMetrics.heightPixels+", from relative pos "+Settings.getTickerRelativePosition()+", text length "+overlayTickerView.getText().length());
				}
				overlayTickerView.setLayoutParams(llp);
				overlayTickerView.requestLayout();

			}
			
		});	
	}
	/**
	 * Skips posting when the text equals what the view already shows; otherwise it sets the text
	 * and re-places the ticker.
	 */
	public void setTicker(final String text) {
		final TextView overlayTickerView=(TextView)findViewById(R.id.overlayTickerView);
		Log.d("Netslide","Ticker text :"+text);
		if (!text.equals(overlayTickerView.getText()))
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				overlayTickerView.setText(text);
				placeTicker();
			}
			
		});		
	}
	/**
	 * Fetches the ticker feed through RSSTicker only when the user level allows the ticker;
	 * otherwise the ticker is removed from layout.
	 */
	public void updateTicker(){
		if (Settings.enoughLevelToSee(Settings.tickerConfigAllowed))
			RSSTicker.getTicker(this,Settings.getTickerUrl());
		else
			((TextView)findViewById(R.id.overlayTickerView)).setVisibility(View.GONE);
	}
}
