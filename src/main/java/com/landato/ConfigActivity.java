/*
 * Settings screen built on a TabHost with general, sources, triggers, an optional advanced tab and
 * a help tab. onCreate wires every widget once, onResume copies the stored values from the static
 * Settings store into the widgets, and onPause copies the widgets back, hands the trigger boxes to
 * TriggerManager and calls Settings.save. Each gated option has three cases: it is hidden when
 * Settings.enoughLevelToSee fails; it stays visible but listeners show a limited-version message
 * and undo the change when enoughLevelToUse fails; otherwise it works normally. Sources are
 * created and edited in one form whose visible panel follows the source type spinner, with
 * sourceToUpdate and updateSelected carrying the edit state between updateSource, that spinner's
 * listener and the add button. Dropbox linking is started by the browse button and finished in the
 * next onResume through firstTimeDropboxAuth.
 */
package com.landato;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.dropbox.client2.session.AccessTokenPair;
import com.landato.datatypes.LocalFileData;
import com.landato.sources.DropboxSource;
import com.landato.sources.LocalSource;
import com.landato.sources.RSSSource;
import com.landato.sources.ServerSource;
import com.landato.sources.Source;
import com.landato.util.ColorPickerDialog;
import com.landato.util.Trigger;
import com.landato.util.TriggerManager;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import jcifs.smb.SmbFile;

public class ConfigActivity extends Activity {
	/**
	 * Spinner position chosen when an existing RSS source is loaded for editing. The spinner is
	 * then hidden, so the stored URL and filter are edited directly instead of being picked from a
	 * preset.
	 */
	private static final int RSS_CUSTOM = 7; //xml filter
	/**
	 * Positions in sourceTypeCombobox for each source kind. Position 0 matches none of them:
	 * selecting it leaves every creation panel hidden, and pressing the add button then builds no
	 * Source and shows the invalid-data toast.
	 */
	static final int LOCAL_SOURCE_POS=1;
	static final int NETWORK_SOURCE_POS=2;
	static final int RSS_SOURCE_POS=3;
	static final int DROPBOX_SOURCE_POS=4;
	/**
	 * Set when the Dropbox browse button starts authentication. The next onResume, reached when
	 * the user comes back from the Dropbox login, finishes the link and then clears the flag.
	 */
	boolean firstTimeDropboxAuth=false;
	/**
	 * Snapshot taken at the end of onResume. onPause compares it with the value it has just saved
	 * and flags an indexing property change when they differ.
	 */
	boolean oldIsShowVideos=false;
	/**
	 * Holds -1 only until the first onResume stores the real sorting value.
	 */
	int oldSorting=-1;
	
	/**
	 * Hides the soft keyboard of the focused view's window. The window token is read from
	 * getCurrentFocus, so a view must have focus; both callers run from an editor action, where
	 * the edited field holds focus.
	 */
	private void hideKeyboard() {  
	    InputMethodManager inputManager = (InputMethodManager)
	        getSystemService(Context.INPUT_METHOD_SERVICE); 
	    inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
	        InputMethodManager.HIDE_NOT_ALWAYS);
	}
	/**
	 * Only builds tabs and installs listeners; no stored values are loaded here. onResume runs
	 * afterwards and loads them through setProgress and setChecked, which fire the listeners set
	 * up here, so slider labels get their first text at that point.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_config);
		// Must run before any Settings query, because the level checks and flags read below come
		// from Settings.
		Settings.init(getApplicationContext());
		final TabHost tabHost = (TabHost) findViewById(R.id.tabhost);

		tabHost.setup();

		TabSpec spec1 = tabHost.newTabSpec("Tab 1");
		spec1.setIndicator(getString(R.string.title_section1));
		spec1.setContent(R.id.general);

		TabSpec spec2 = tabHost.newTabSpec("Tab 2");
		spec2.setIndicator(getString(R.string.title_section2));
		spec2.setContent(R.id.sources);

		TabSpec spec3 = tabHost.newTabSpec("Tab 3");
		spec3.setIndicator(getString(R.string.title_section3));
		spec3.setContent(R.id.triggers);



		TabSpec spec4 = tabHost.newTabSpec("Tab 4");
		spec4.setIndicator(getString(R.string.title_section4));
		spec4.setContent(R.id.advanced);
		
		TabSpec tabAbout = tabHost.newTabSpec("Tab 5");
		tabAbout.setIndicator(getString(R.string.title_section5));
		tabAbout.setContent(R.id.help);

		// Tabs are added in this order, so the sources tab is always index 1, which the tab change
		// listener relies on. The advanced tab is added only when Settings.advancedConfigAllowed
		// is set; without it, the help tab sits at index 3 instead of 4.
		tabHost.addTab(spec1);
		tabHost.addTab(spec2);
		tabHost.addTab(spec3);
		if(Settings.advancedConfigAllowed){
		tabHost.addTab(spec4);
		}
		tabHost.addTab(tabAbout);
		// The same three-way gate is used for most restricted options below: a failed see check
		// hides the whole row, a failed use check keeps the control but undoes every change, and
		// otherwise no extra listener is added.
		final View cycleCb =findViewById(R.id.cycleSourcesCheckbox);
		
		//TODO refactor to a method on Settings
		if(!Settings.enoughLevelToSee(Settings.cycleSourcesCheckboxConfigAllowed)){
			//hide
			findViewById(R.id.cycleSourcesLayout).setVisibility(View.GONE);
		}else if(!Settings.enoughLevelToUse(Settings.cycleSourcesCheckboxConfigAllowed)){
			//never check
			cycleCb.setOnClickListener(new View.OnClickListener(){
				// Runs after the click has already toggled the box, so forcing it back to false
				// undoes any attempt to check it. onPause copies the box state, which keeps the
				// stored cycle option off.
				public void onClick(View v) {
					// The gate object's string form is passed as the detail of the limited-version
					// message.
					Settings.showMessage(R.string.limitedVersion, Settings.cycleSourcesCheckboxConfigAllowed.toString(), false);
					((CheckBox)v).setChecked(false);
				}

			});
		}
		final EditText customTextEditText= (EditText) findViewById(R.id.customTextEditText);
		
		if(!Settings.enoughLevelToSee(Settings.editBackgroundTextConfigAllowed)){
			findViewById(R.id.customTextLayout).setVisibility(View.GONE); 
		}else if(!Settings.enoughLevelToUse(Settings.editBackgroundTextConfigAllowed)){
			// Returning true consumes every touch, so the field never gains focus or opens the
			// keyboard; each tap only shows the message.
			customTextEditText.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Settings.showMessage(R.string.limitedVersion, Settings.editBackgroundTextConfigAllowed.toString(), false);
					return true;
				}
			});
			// Catches edits that still reach the editor action. The text is put back to the stored
			// background text, so onPause saves the old value unchanged.
			customTextEditText.setOnEditorActionListener(new OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent arg2) {
					Settings.showMessage(R.string.limitedVersion, false);
					hideKeyboard();
					v.setText(Settings.getBackgroundText());
					return true;
				}
			});
		}
		
		// Slider progress is a raw position; Settings.scaleBufferSizeProgress turns it into the
		// number shown in the label, and onPause stores the raw progress through setBufferSize.
		final SeekBar bufferSizeBar= (SeekBar) findViewById(R.id.bufferFilesSlider);
		
		if(!Settings.enoughLevelToSee(Settings.bufferSizeConfigAllowed)){
			findViewById(R.id.bufferSizeLayout).setVisibility(View.GONE); 
		}else if(!Settings.enoughLevelToUse(Settings.bufferSizeConfigAllowed)){
			//all but setting
			bufferSizeBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				
				// When a drag ends, the bar snaps back to the stored progress, so onPause saves
				// the stored value again and the user's drag has no effect.
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					TextView bufferLabel = (TextView) findViewById(R.id.bufferSizeLabel);
					bufferLabel.setText(Settings.scaleBufferSizeProgress(Settings.getBufferSizeProgress())+getString(R.string.labelBufferSize));
					seekBar.setProgress(Settings.getBufferSizeProgress());
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					Settings.showMessage(R.string.limitedVersion, Settings.bufferSizeConfigAllowed.toString(), false);
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// The label is always built from the stored progress, never from the dragged
					// position, so it does not move while the user drags.
					TextView bufferLabel = (TextView) findViewById(R.id.bufferSizeLabel);
					bufferLabel.setText(Settings.scaleBufferSizeProgress(Settings.getBufferSizeProgress())+getString(R.string.labelBufferSize));
				}
			});
		}else {
			//All
			bufferSizeBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				
				// Unrestricted case: the label follows the bar's current position, and nothing is
				// stored until onPause reads the bar.
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					TextView bufferLabel = (TextView) findViewById(R.id.bufferSizeLabel);
					bufferLabel.setText(Settings.scaleBufferSizeProgress(seekBar.getProgress())+getString(R.string.labelBufferSize));
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				} 
				
				// Also fires for the setProgress call in onResume (fromUser false), which is how
				// the label gets its first text when the screen opens.
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					TextView bufferLabel = (TextView) findViewById(R.id.bufferSizeLabel);
					bufferLabel.setText(Settings.scaleBufferSizeProgress(seekBar.getProgress())+getString(R.string.labelBufferSize));
				}
			});
		}
		
		// Same pattern as the buffer slider. scaleFileSizeProgress converts the raw progress into
		// megabytes for the label, while onPause stores the raw progress through setMaxFileSize.
		final SeekBar fileSizeBar= (SeekBar) findViewById(R.id.maxSizeSlider);
		
		if(!Settings.enoughLevelToSee(Settings.maxFileMBConfigAllowed)){
			findViewById(R.id.maxSizeLayout).setVisibility(View.GONE); 
		}else if(!Settings.enoughLevelToUse(Settings.maxFileMBConfigAllowed)){
			// Restricted case: the label and, once the drag ends, the bar itself both return to
			// the stored maximum file size, so onPause writes the same value back.
			fileSizeBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					TextView sizeLabel = (TextView) findViewById(R.id.maxSizeLabel);
					sizeLabel.setText(Settings.scaleFileSizeProgress(Settings.getMaxFileSizeProgress())+"Mb "+getString(R.string.labelMaxSize));
					seekBar.setProgress(Settings.getMaxFileSizeProgress());
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					Settings.showMessage(R.string.limitedVersion, Settings.maxFileMBConfigAllowed.toString(), false);
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					TextView sizeLabel = (TextView) findViewById(R.id.maxSizeLabel);
					sizeLabel.setText(Settings.scaleFileSizeProgress(Settings.getMaxFileSizeProgress())+"Mb "+getString(R.string.labelMaxSize));
				}
			});
		}else{
			// Unrestricted case: the label follows the bar, e.g. a scaled value of 20 reads "20Mb
			// " followed by the label string.
			fileSizeBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					TextView sizeLabel = (TextView) findViewById(R.id.maxSizeLabel);
					sizeLabel.setText(Settings.scaleFileSizeProgress(seekBar.getProgress())+"Mb "+getString(R.string.labelMaxSize));
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					TextView sizeLabel = (TextView) findViewById(R.id.maxSizeLabel);
					sizeLabel.setText(Settings.scaleFileSizeProgress(seekBar.getProgress())+"Mb "+getString(R.string.labelMaxSize));
				}
			});
		}
		
		// Progress is the refresh interval in minutes, and 0 means no automatic refresh.
		final SeekBar refreshBar= (SeekBar) findViewById(R.id.autoRefreshSlider);
		
		if(!Settings.enoughLevelToSee(Settings.refreshRateConfigAllowed)){
			findViewById(R.id.autoRefreshRateLayout).setVisibility(View.GONE); 
		}else if(!Settings.enoughLevelToUse(Settings.refreshRateConfigAllowed)){
			// Restricted case: automatic refresh is pinned at 0. The label always reads Never, and
			// ending a drag resets the bar to 0, so onPause stores 0 whatever the stored value
			// was.
			refreshBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					TextView rateLabel = (TextView) findViewById(R.id.autoRefreshRateLabel);
					rateLabel.setText("Never "+getString(R.string.labelAutoRefresh));
					seekBar.setProgress(0);
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					Settings.showMessage(R.string.limitedVersion, Settings.refreshRateConfigAllowed.toString(), false);
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					TextView rateLabel = (TextView) findViewById(R.id.autoRefreshRateLabel);
					rateLabel.setText("Never "+getString(R.string.labelAutoRefresh));
				}
			});
		}else{
			refreshBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					TextView rateLabel = (TextView) findViewById(R.id.autoRefreshRateLabel);
					// Zero is shown as Never; any other value is shown in minutes, e.g. progress
					// 15 reads "15min. " followed by the label string.
					int refreshTime=seekBar.getProgress();
					if(refreshTime==0) {
						rateLabel.setText("Never "+getString(R.string.labelAutoRefresh));
					}else{
						rateLabel.setText(seekBar.getProgress()+"min. "+getString(R.string.labelAutoRefresh));
					}
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Also fires for the setProgress in onResume, so the label shows the stored
					// rate as soon as the screen opens.
					TextView rateLabel = (TextView) findViewById(R.id.autoRefreshRateLabel);
					if(progress==0) {
						rateLabel.setText("Never "+getString(R.string.labelAutoRefresh));
					}else{
						rateLabel.setText(seekBar.getProgress()+"min. "+getString(R.string.labelAutoRefresh));
					}
				}
			});
		}
		
		// The checkbox state is what onPause stores through setDeleteCacheOnExit.
		final CheckBox delCheckbox = (CheckBox) findViewById(R.id.deleteCacheOnExitCheckbox);
		//deleteCacheExitConfigAllowed
		if(!Settings.enoughLevelToSee(Settings.deleteCacheExitConfigAllowed)){
			//hide
			findViewById(R.id.deleteCacheOnExitLayout).setVisibility(View.GONE);
		}else if(!Settings.enoughLevelToUse(Settings.deleteCacheExitConfigAllowed)){
			//never uncheck
			delCheckbox.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The box has already been toggled when this runs. Setting it back to true
					// means onPause keeps storing the option as on.
					Settings.showMessage(R.string.limitedVersion, Settings.deleteCacheExitConfigAllowed.toString(), false);
					((CheckBox)v).setChecked(true);
				}
			});
		}
		// setChecked does not fire the click listener, so loading the stored value shows no message.
		delCheckbox.setChecked(Settings.isDeleteCacheOnExit());
		
		// onPause passes this box to TriggerManager.setOnBootTrigger, and onResume checks it when
		// a BOOTED trigger is stored.
		final CheckBox bootCheckbox = (CheckBox) findViewById(R.id.onBootCheckbox);
		//bootTriggerConfigAllowed
		if(!Settings.enoughLevelToSee(Settings.bootTriggerConfigAllowed)){
			//hide
			findViewById(R.id.bootTriggerLayout).setVisibility(View.GONE);
		}else if(!Settings.enoughLevelToUse(Settings.bootTriggerConfigAllowed)){
			//never check
			bootCheckbox.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Forcing false after the toggle keeps the boot trigger off, because onPause
					// reads this box.
					Settings.showMessage(R.string.limitedVersion, Settings.bootTriggerConfigAllowed.toString(), false);
					((CheckBox)v).setChecked(false);
				}
			});
		}

		// onResume loads this box from isShowBackgroundText, and onPause saves it back.
		final CheckBox showBackgTextCb = (CheckBox) findViewById(R.id.showBackgroundTextCheckbox);
		//showBackgroundTextConfigAllowed
		if(!Settings.enoughLevelToSee(Settings.showBackgroundTextConfigAllowed)){
			//hide
			findViewById(R.id.showBackgroundTextLayout).setVisibility(View.GONE);
		}else if(!Settings.enoughLevelToUse(Settings.showBackgroundTextConfigAllowed)){
			//never uncheck
			showBackgTextCb.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The box is forced back to true, so a user at this level cannot turn
					// background text off.
					Settings.showMessage(R.string.limitedVersion, Settings.showBackgroundTextConfigAllowed.toString(), false);
					((CheckBox)v).setChecked(true);
				}
			});
		}
		// Fires on every tab switch. Index 1 is the sources tab because of the order in which the
		// tabs were added, so the source tutorial starts each time that tab is opened.
		tabHost.setOnTabChangedListener(new OnTabChangeListener() {
			
			public void onTabChanged(String tabId) {
				 int i = tabHost.getCurrentTab();
			     if(i==1 ){ //sources's
			    	 Settings.doTutorial(Settings.TUTORIAL_TYPE_SOURCE);
			     }
			}
		});

		// Name field shared by all source kinds. The add button and the network browse button read
		// it for every source type.
		EditText sname=(EditText)findViewById(R.id.sourceName);
		sname.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// NEXT or DONE closes the keyboard. When the RSS panel and its type spinner are
				// both visible, focus moves to the spinner and its dropdown opens, so picking a
				// feed type is the next step.
				if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
				    // Capture soft enters in a singleLine EditText that is the last EditText.
					hideKeyboard();
					if(findViewById(R.id.rssSourceCreationContent).getVisibility()==View.VISIBLE && findViewById(R.id.rssTypeSpinner).getVisibility() == View.VISIBLE){
						Spinner rssCombobox=(Spinner)findViewById(R.id.rssTypeSpinner);
						rssCombobox.requestFocus();
						rssCombobox.performClick();
					}
					Settings.doTutorial(Settings.TUTORIAL_SET_SOURCE);
					return true;
				  } else if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
					return true;
				  } else {
					  return true;
				  }
			}
		});
		//addSource fields
		findViewById(R.id.localSourceCreationContent).setVisibility(View.GONE);
		// All creation panels start hidden; sourceTypeSelected shows at most one of them at a
		// time.
		findViewById(R.id.networkSourceCreationContent).setVisibility(View.GONE);
		findViewById(R.id.rssSourceCreationContent).setVisibility(View.GONE);
		findViewById(R.id.dropboxSourceCreationContent).setVisibility(View.GONE);

		//listeners
		final Spinner transitionCombobox=(Spinner)findViewById(R.id.transitionCombobox);
		// The allowed transitions depend on Settings.withAds.
		transitionCombobox.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int pos, long arg3) {
				
				// With ads, only positions 0 and 1 are allowed. Choosing 2 or more shows a message
				// and reselects 1, which calls this listener again with pos 1 and stops there. It
				// can also fire when onResume restores a stored transition above 1.
				if(Settings.withAds && pos>1) {
					Settings.showMessage(R.string.liteTransitions, false);
					transitionCombobox.setSelection(1);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				// do nothing
			}
		});
		// Drives the create/edit form: it decides whether a selection keeps the source being
		// edited or starts a new one.
		final Spinner sourceTypeCombobox=(Spinner)findViewById(R.id.sourceTypeCombobox);
		sourceTypeCombobox.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos,
					long id) {
				// Any real source type (pos > 0) moves the tutorial to the naming step.
				if(pos > 0){
					Settings.doTutorial(Settings.TUTORIAL_NAME_SOURCE);
				}
				// Picking a type that differs from the edited source's type drops the edit, even
				// if updateSource set the flag.
				if(sourceToUpdate!= null && pos != getSourceType(sourceToUpdate)){
					updateSelected=false;
				}
				// For a plain user selection, the form leaves edit mode and is cleared, so
				// sourceTypeSelected receives null and the button reads Add. Example: editing an
				// RSS source while the spinner shows Local makes updateSource set the flag and
				// select 3; here pos 3 equals the source's type, so the RSS fields are filled
				// instead of cleared.
				if(!updateSelected){
					sourceToUpdate=null;
					clearSourceFields();
				}
				sourceTypeSelected(pos,sourceToUpdate);
				// Reset so the next selection, made by the user, counts as a new source.
				updateSelected=false;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				//do nothing

			}
		});
		//set 0
		sourceTypeCombobox.setSelection(0);
		
		// The selected preset fills the URL and XML filter fields of the RSS panel.
		Spinner rssTypeCombobox=(Spinner)findViewById(R.id.rssTypeSpinner);
		rssTypeCombobox.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Each rss_type_values entry holds an XML filter and a URL joined by "-". The text
				// before the first dash goes into the filter field, and the text between the first
				// and second dash goes into the URL field.
				String[] val=getValueFromPos(R.array.rss_type_values, arg2).split("-");
				((EditText)findViewById(R.id.rssXmlFilterEditText)).setText(val[0]);
				((EditText)findViewById(R.id.rssUrlEditText)).setText(val[1]);
				// The filter field is shown only for the CustomTag preset, where it can be edited;
				// every other preset keeps it hidden with the preset's filter.
				if(val[0].equals("CustomTag")){
					((EditText)findViewById(R.id.rssXmlFilterEditText)).setVisibility(View.VISIBLE);
				}else{
					((EditText)findViewById(R.id.rssXmlFilterEditText)).setVisibility(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				//do nothing
			}
		});

		// Adds a new source, or replaces sourceToUpdate when the form is in edit mode.
		final Button addButton=(Button)findViewById(R.id.addSourceButton);
		addButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// With ads, at most two sources can be stored; an update replaces one.
				if(Settings.withAds && sourceToUpdate==null && Settings.getSourcesSize()>=2) {
					ConfigActivity.this.showToast(R.string.sourcesLimit, true);
				} else {
				
					Settings.doTutorial(Settings.TUTORIAL_FINISH);
					// The type spinner position selects the Source subclass. Each one takes the
					// shared name field plus the fields of its own panel.
					int pos=sourceTypeCombobox.getSelectedItemPosition();
					Source data=null;
	
					switch(pos){
					case LOCAL_SOURCE_POS:
						data=new LocalSource(((EditText)findViewById(R.id.sourceName)).getText().toString(),
								((EditText)findViewById(R.id.localPathEditText)).getText().toString(),
								((CheckBox)findViewById(R.id.localDoSubfoldersCheckbox)).isChecked());
						break;
					case NETWORK_SOURCE_POS:
						data=new ServerSource(((EditText)findViewById(R.id.sourceName)).getText().toString(),
								((EditText)findViewById(R.id.networkHostEditText)).getText().toString(),
								((EditText)findViewById(R.id.networkUserEditText)).getText().toString(),
								((EditText)findViewById(R.id.networkPasswordEditText)).getText().toString(),
								((EditText)findViewById(R.id.networkPathEditText)).getText().toString(),
								((CheckBox)findViewById(R.id.networkDoSubfoldersCheckbox)).isChecked());
						break;
					case RSS_SOURCE_POS:
							data=new RSSSource(((EditText)findViewById(R.id.sourceName)).getText().toString(),
								((EditText)findViewById(R.id.rssUrlEditText)).getText().toString(),
								((EditText)findViewById(R.id.rssXmlFilterEditText)).getText().toString());
						break;
					case DROPBOX_SOURCE_POS:
							data=new DropboxSource(((EditText)findViewById(R.id.sourceName)).getText().toString(),
									((EditText)findViewById(R.id.dropboxPathEditText)).getText().toString(),
									((CheckBox)findViewById(R.id.dropboxDoSubfoldersCheckbox)).isChecked());
						break;
					}
					// A source is stored only when isConfigured holds and testSource returns null.
					// A non-null result is the error text shown to the user, and the form is left
					// as it is so the input can be corrected.
					if(data!=null && data.isConfigured() ){
						String testSource=data.testSource();
						if(testSource!=null){ //error when testing
							Settings.showMessage(R.string.sourceError, testSource, true);
						}else{
							// In edit mode, the old source is removed before the replacement is
							// added, and the button and edit state go back to adding a new source.
							if(sourceToUpdate!=null){
								Settings.removeSource(sourceToUpdate);
								addButton.setText(R.string.addSourceButton);
								sourceToUpdate=null;
							}
							Settings.addSource(data);
							// The list is rebuilt so that row ids match the new positions. Then
							// the form is reset: selecting 0 hides the panels through the spinner
							// listener, and the fields are emptied.
							populateSourcesList();
							sourceTypeCombobox.setSelection(0);
							clearSourceFields();
						}
					}else{
						showToast(R.string.invalidData,false);				
					}
				}
			}
		});
		
		Button localBrowseButton=(Button)findViewById(R.id.localBrowseButton);
		localBrowseButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				EditText pathView=(EditText)findViewById(R.id.localPathEditText);
				// Browsing always starts at the external storage directory, whatever the path
				// field already contains; the path field is handed to the dialog.
				File currentFolder = Environment.getExternalStorageDirectory();
				LocalFileData.createBrowseDialog(pathView , currentFolder,ConfigActivity.this);
			}
		});

		
		Button dropboxBrowseButton=(Button)findViewById(R.id.dropboxBrowseButton);
		dropboxBrowseButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				EditText pathView=(EditText)findViewById(R.id.dropboxPathEditText);
				AccessTokenPair pair = Settings.getDropboxAccess();
				// Browsing needs both a stored token pair and a linked session. Otherwise
				// authentication is started and firstTimeDropboxAuth tells onResume to finish it
				// when the user returns.
				if(pair!=null && Settings.mDBApi.getSession().isLinked()){
					Log.i("Netslide","Ready for browsing");
					try{
						// The Dropbox browse dialog starts at the root folder "/".
						DropboxSource.createBrowseDialog(pathView, "/", ConfigActivity.this);
						//TODO path needs to start with slash but can end with it
					}catch(Exception e){
						Log.e("Netslide","Problems browsing "+e);
						showToast(R.string.invalidData,false);
					}
				}else{ //wait for auth // TODO improve
					Log.d("Netslide","Dropbox not linked");
					// startAuthentication leaves this activity, so onPause runs and onResume
					// follows once the user comes back.
					Settings.mDBApi.getSession().startAuthentication(ConfigActivity.this);
					firstTimeDropboxAuth=true;
				}
			}
		});
		
		Button netBrowseButton=(Button)findViewById(R.id.networkBrowseButton);
		netBrowseButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Builds a temporary ServerSource from the current fields only to test the
				// connection and get its base folder; this object is never added to Settings.
				ServerSource data=new ServerSource(((EditText)findViewById(R.id.sourceName)).getText().toString(),
						((EditText)findViewById(R.id.networkHostEditText)).getText().toString(),
						((EditText)findViewById(R.id.networkUserEditText)).getText().toString(),
						((EditText)findViewById(R.id.networkPasswordEditText)).getText().toString(),
						((EditText)findViewById(R.id.networkPathEditText)).getText().toString(),
						((CheckBox)findViewById(R.id.networkDoSubfoldersCheckbox)).isChecked());
				// The base folder is fetched only after isConfigured holds and testSource returns
				// null. An error text from testSource is shown and no dialog opens.
				if(data.isConfigured()){
					String testSource=data.testSource();
					if(testSource!=null){ //error when testing
						Settings.showMessage(R.string.sourceError, testSource, true);
					}else{
				
					EditText pathview=(EditText)findViewById(R.id.networkPathEditText);
					try{
						// getBaseFolder and the dialog can throw; any exception is logged and only
						// the invalid-data toast is shown.
						SmbFile sambaFile = data.getBaseFolder();
				
						ServerSource.createBrowseDialog(pathview, sambaFile, ConfigActivity.this);
					}catch(Exception e){
						Log.e("Netslide","Problems browsing "+e);
						showToast(R.string.invalidData,false);
					}
					}
				}else{
					showToast(R.string.invalidData,false);
				}
			}
		});
		// Its state is stored through setExternalVideoPlayer in onPause, while the chosen player
		// package is stored as soon as it is picked.
		final CheckBox externalVideoCheckbox =  (CheckBox) findViewById(R.id.externalPlayerCheckbox);
		//externalVideoPlayerConfigAllowed
		if(!Settings.enoughLevelToSee(Settings.externalVideoPlayerConfigAllowed)){
			//hide
			findViewById(R.id.externalPlayerLayout).setVisibility(View.GONE); 
		}else if(!Settings.enoughLevelToUse(Settings.externalVideoPlayerConfigAllowed)){
			//never check
			externalVideoCheckbox.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Passes true as the last argument, unlike the other limited-version messages
					// here; the box is forced back to false afterwards.
					Settings.showMessage(R.string.limitedVersion, Settings.externalVideoPlayerConfigAllowed.toString(), true);
					((CheckBox)v).setChecked(false);
				}
			});
		}else{	
			//all are allowed
			externalVideoCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					if(isChecked){
						Intent vidIntent = new Intent(android.content.Intent.ACTION_VIEW);
						vidIntent.addCategory(Intent.CATEGORY_DEFAULT);
						vidIntent.setType("video/*");
						final PackageManager manager = getPackageManager();
						final List<ResolveInfo> info = manager.queryIntentActivities(vidIntent, PackageManager.MATCH_DEFAULT_ONLY);
						 // The labels are built in the same order as info, so the index the dialog
						 // returns maps straight back to the matching ResolveInfo.
						 if (info.size() > 0) {
							 String[] options=new String[info.size()];
							 for (int i=0;i<info.size();i++) {
				                 options[i] =info.get(i).activityInfo.loadLabel(manager).toString();
				             }
							 AlertDialog.Builder builder = new AlertDialog.Builder(ConfigActivity.this);
							 builder.setTitle(R.string.chooseExternalPlayer);
							 builder.setItems(options,new DialogInterface.OnClickListener() {
								
								// Only the package name of the chosen activity is stored.
								// Dismissing the dialog leaves the box checked and the stored
								// package unchanged.
								public void onClick(DialogInterface dialog, int which) {
									ResolveInfo sel = info.get(which);
									Settings.setExternalVideoPackage(sel.activityInfo.packageName);
								}
							});
							 AlertDialog d = builder.create();
							 d.show();
						 }else{
							 // With no matching activity, a message is shown and the box stays
							 // checked.
							 Settings.showMessage(R.string.noExternalPlayer, true);
						 }
					}
					
				}
			});
		}

		
		// Rebuilds the RSS spinner adapter from the rss_type_titles entries plus one extra title
		// at the end. For example, n titles become n + 1, with the new one at index n.
		if(Settings.macAddressRssConfigAllowed){ 
			//appends the mac address entry to the rss type combobox
			Spinner rssSpinner=(Spinner)findViewById(R.id.rssTypeSpinner);
			String[] entries = getResources().getStringArray(R.array.rss_type_titles);
			String[] newEntries=new String[entries.length+1];
			System.arraycopy(entries, 0, newEntries, 0, entries.length);
			newEntries[newEntries.length-1]=getString(R.string.macAddressRssSource);
			ArrayAdapter<String> adapter=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, newEntries);
			rssSpinner.setAdapter(adapter);
		}
		
		// Colours are not read back in onPause; they are stored as soon as they are picked.
		final Button backgroundColorButton= (Button)findViewById(R.id.backgroundColorButton);
		final ImageView backgroundColorView=(ImageView)findViewById(R.id.backgroundColor);
		if(!Settings.enoughLevelToSee(Settings.colorsConfigAllowed)){
			findViewById(R.id.colorsLayout).setVisibility(View.GONE); 
		}else{ 
			backgroundColorButton.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					// The use level is checked on every click rather than once, so a visible but
					// unusable button shows the message each time.
					if(Settings.enoughLevelToUse(Settings.colorsConfigAllowed)){
						int color=Settings.getBackgroundColor();
						new ColorPickerDialog(ConfigActivity.this, new ColorPickerDialog.OnColorChangedListener() {
							
							@Override
							public void colorChanged(int a, int r, int g, int b) {
								// The picker reports each channel separately, and Color.argb packs
								// them into one int. The swatch is updated and the value stored at
								// once, so closing the screen is not needed to keep it.
								int newColor = Color.argb(a, r, g, b);
								backgroundColorView.setBackgroundColor(newColor);
								Settings.setBackgroundColor(newColor);
							}
						}, color, false).show();
					}else{
						Settings.showMessage(R.string.limitedVersion, Settings.colorsConfigAllowed.toString(), false);
					}
				}
			});
		}
		// The text colour button works like the background colour button: it opens the picker on
		// the stored text colour and stores each pick at once.
		final Button textColorButton= (Button)findViewById(R.id.textColorButton);
		final ImageView textColorView=(ImageView)findViewById(R.id.textColor);
		if(!Settings.enoughLevelToSee(Settings.colorsConfigAllowed)){
			findViewById(R.id.colorsLayout).setVisibility(View.GONE); 
		}else{ 
			textColorButton.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					if(Settings.enoughLevelToUse(Settings.colorsConfigAllowed)){
						int color=Settings.getTextColor();
						new ColorPickerDialog(ConfigActivity.this, new ColorPickerDialog.OnColorChangedListener() {
							
							@Override
							public void colorChanged(int a, int r, int g, int b) {
								int newColor = Color.argb(a, r, g, b);
								textColorView.setBackgroundColor(newColor);
								Settings.setTextColor(newColor);
							}
						}, color, false).show();
					}else{
						Settings.showMessage(R.string.limitedVersion, Settings.colorsConfigAllowed.toString(), false);
					}
				}
			});

		}
		
		// One ticker gate covers three rows. When it fails the see check, the colour, URL and tags
		// rows are all hidden.
		if(!Settings.enoughLevelToSee(Settings.tickerConfigAllowed)){
			findViewById(R.id.tickerColorsLayout).setVisibility(View.GONE); 
			findViewById(R.id.tickerUrlLayout).setVisibility(View.GONE); 
			findViewById(R.id.tickerTagsLayout).setVisibility(View.GONE); 
		}else{ 
			final Button tickerBackgroundColorButton= (Button)findViewById(R.id.tickerBackgroundColorButton);
			final ImageView tickerBackgroundColorView=(ImageView)findViewById(R.id.tickerBackgroundColor);
			if(!Settings.enoughLevelToSee(Settings.tickerConfigAllowed)){
				findViewById(R.id.tickerColorsLayout).setVisibility(View.GONE); 
			}else{ 
				tickerBackgroundColorButton.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
						// Same flow as the main colours, using the ticker background colour. Here
						// true is passed as the picker's last argument where the main colours pass
						// false.
						if(Settings.enoughLevelToUse(Settings.tickerConfigAllowed)){
							int color=Settings.getTickerBackgroundColor();
							new ColorPickerDialog(ConfigActivity.this, new ColorPickerDialog.OnColorChangedListener() {
								
								@Override
								public void colorChanged(int a, int r, int g, int b) {
									int newColor = Color.argb(a, r, g, b);
									tickerBackgroundColorView.setBackgroundColor(newColor);
									Settings.setTickerBackgroundColor(newColor);
								}
							}, color, true).show();
						}else{
							Settings.showMessage(R.string.limitedVersion, Settings.tickerConfigAllowed.toString(), false);
						}
					}
				});
			}
			final Button tickerTextColorButton= (Button)findViewById(R.id.tickerTextColorButton);
			final ImageView tickerTextColorView=(ImageView)findViewById(R.id.tickerTextColor);
			if(!Settings.enoughLevelToSee(Settings.tickerConfigAllowed)){
				findViewById(R.id.tickerColorsLayout).setVisibility(View.GONE); 
			}else{ 
				tickerTextColorButton.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
						// The ticker text colour is stored immediately, and its swatch is updated
						// from the same packed value.
						if(Settings.enoughLevelToUse(Settings.tickerConfigAllowed)){
							int color=Settings.getTickerTextColor();
							new ColorPickerDialog(ConfigActivity.this, new ColorPickerDialog.OnColorChangedListener() {
								
								@Override
								public void colorChanged(int a, int r, int g, int b) {
									int newColor = Color.argb(a, r, g, b);
									tickerTextColorView.setBackgroundColor(newColor);
									Settings.setTickerTextColor(newColor);
								}
							}, color, true).show();
						}else{
							Settings.showMessage(R.string.limitedVersion, Settings.tickerConfigAllowed.toString(), false);
						}
					}
				});
			}
		}
		// The source rows are built only after all the form listeners exist, because each row's
		// buttons call into them.
		populateSourcesList();
	}
	/**
	 * Returns the string at pos in a string-array resource, or null when pos is past the end.
	 * Example: for a three-entry array, pos 2 gives the last entry and pos 3 gives null.
	 */
	private String getValueFromPos(int source,int pos){
		String[] array=getResources().getStringArray(source);
		if(array!=null && array.length>pos){
			return array[pos];
		}
		return null;
	}
	
	/**
	 * Linear search for an exact string match. Any value not in the array falls back to position
	 * 0, so a stored setting missing from the array shows the first entry.
	 */
	private int getPosFromValue(int source,String val){
		String[] array=getResources().getStringArray(source);
		for(int i=0;i<array.length;i++){
			if(array[i].equals(val)){
				return i;
			}
		}
		return 0;
	}
	
	/**
	 * Runs after onCreate and on every return to the screen, overwriting the widgets with the
	 * stored values. Settings.init runs again only when Settings reports it is not initialised.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(!Settings.inited){
			Settings.init(getApplicationContext());
		}
		Settings.doTutorial(Settings.TUTORIAL_CREATE_SOURCE);
		// The help texts come from HTML string resources rendered with Html.fromHtml and are
		// refreshed on every resume.
		Log.i("Netslide","Loading props");
		
		((TextView)findViewById(R.id.helpVersionTextView)).setText(Html.fromHtml(Settings.getVersionName()));
		((TextView)findViewById(R.id.helpGeneralTextView)).setText(Html.fromHtml(getString(R.string.helpGeneral)));
		((TextView)findViewById(R.id.helpSourcesTextView)).setText(Html.fromHtml(getString(R.string.helpSources)));
		((TextView)findViewById(R.id.helpTriggersTextView)).setText(Html.fromHtml(getString(R.string.helpTriggers)));
		((TextView)findViewById(R.id.helpAdvancedTextView)).setText(Html.fromHtml(getString(R.string.helpAdvanced)));
		
		// setChecked here does not fire the gate click listeners, so loading a value that a
		// restricted box would refuse shows no message.
		CheckBox showCaptionCheckbox = (CheckBox) findViewById(R.id.showCaptionCheckbox);
		showCaptionCheckbox.setChecked(Settings.isShowCaption());

		CheckBox showVideoCheckbox = (CheckBox) findViewById(R.id.showVideoCheckbox);
		showVideoCheckbox.setChecked(Settings.isShowVideos());

		CheckBox playAudioCheckbox = (CheckBox) findViewById(R.id.playAudioCheckbox);
		playAudioCheckbox.setChecked(Settings.getPlayAudio());

		CheckBox cycleSourcesCheckbox= (CheckBox) findViewById(R.id.cycleSourcesCheckbox);
		cycleSourcesCheckbox.setChecked(Settings.isCycleSources());
		
		CheckBox stretchCheckbox = (CheckBox) findViewById(R.id.stretchImageCheckbox);
		stretchCheckbox.setChecked(Settings.isStretch());

		CheckBox showInfoCheckbox = (CheckBox) findViewById(R.id.showInfoCheckbox);
		showInfoCheckbox.setChecked(Settings.isShowInfo());

		CheckBox forceReindexCheckbox= (CheckBox) findViewById(R.id.forceInitReindex);
		forceReindexCheckbox.setChecked(Settings.isForceInitialReindex());

		
		// Each spinner position is found by matching the stored number's string form in its values
		// array. For example, a sorting of 2 selects the entry whose value is "2".
		Spinner sortingCombobox=(Spinner)findViewById(R.id.sortingCombobox);
		sortingCombobox.setSelection(getPosFromValue(R.array.config_sorting_values,String.valueOf(Settings.getSorting())));
		Spinner minimapCombobox=(Spinner)findViewById(R.id.minimapCombobox);
		minimapCombobox.setSelection(getPosFromValue(R.array.config_mini_map_zoom_values,String.valueOf(Settings.getMapZoom())));
		Spinner transCombobox=(Spinner)findViewById(R.id.transitionCombobox);
		// A restored transition above 1 fires the transition listener, which with ads resets it to
		// 1.
		transCombobox.setSelection(getPosFromValue(R.array.config_transition_values,String.valueOf(Settings.getTransition())));
		Spinner orientationCombobox=(Spinner)findViewById(R.id.orientationCombobox);
		orientationCombobox.setSelection(getPosFromValue(R.array.orientation_values,String.valueOf(Settings.getOrientation())));
		Spinner delayCombobox=(Spinner)findViewById(R.id.delayCombobox);
		delayCombobox.setSelection(getPosFromValue(R.array.config_slideshow_speed_values,String.valueOf(Settings.getSlideShowDelay())));
		
		CheckBox showBackgTextCb = (CheckBox) findViewById(R.id.showBackgroundTextCheckbox);
		showBackgTextCb.setChecked(Settings.isShowBackgroundText());
		
		CheckBox delCacheCb = (CheckBox) findViewById(R.id.deleteCacheOnExitCheckbox);
		delCacheCb.setChecked(Settings.isDeleteCacheOnExit());

		CheckBox externalVideoCb = (CheckBox) findViewById(R.id.externalPlayerCheckbox);
		externalVideoCb.setChecked(Settings.isExternalVideoPlayer());
		
		EditText bkgText = (EditText) findViewById(R.id.customTextEditText);
		bkgText.setText(Settings.getBackgroundText());
		
		SeekBar maxSizeSlider = (SeekBar) findViewById(R.id.maxSizeSlider);
		// setProgress fires the slider listeners installed in onCreate, which write the labels.
		maxSizeSlider.setProgress(Settings.getMaxFileSizeProgress());
		
		SeekBar fileBufferSizeSlider = (SeekBar) findViewById(R.id.bufferFilesSlider);
		fileBufferSizeSlider.setProgress(Settings.getBufferSizeProgress());
		
		SeekBar autoRefreshSlider = (SeekBar) findViewById(R.id.autoRefreshSlider);
		autoRefreshSlider.setProgress(Settings.getRefreshRate());
		
		ImageView textColor=(ImageView)findViewById(R.id.textColor);  
		textColor.setBackgroundColor(Settings.getTextColor());
		ImageView backgroundColor=(ImageView)findViewById(R.id.backgroundColor);  
		backgroundColor.setBackgroundColor(Settings.getBackgroundColor());
		
		final ImageView tickerTextColor=(ImageView)findViewById(R.id.tickerTextColor);  
		tickerTextColor.setBackgroundColor(Settings.getTickerTextColor());
		final ImageView tickerBackgroundColor=(ImageView)findViewById(R.id.tickerBackgroundColor);  
		tickerBackgroundColor.setBackgroundColor(Settings.getTickerBackgroundColor());
		
		SeekBar tickerRelativePositionSlider = (SeekBar) findViewById(R.id.tickerPositionSlider);
		// The stored position is a fraction and the slider works in hundredths. For example, 0.25
		// becomes 25, and onPause divides by 100f to get 0.25 back; the int cast drops any
		// remainder, so 0.257 also becomes 25.
		tickerRelativePositionSlider.setProgress((int)(Settings.getTickerRelativePosition()*100));
		
		((EditText) findViewById(R.id.tickerUrlEditText)).setText(Settings.getTickerUrl());
		((EditText) findViewById(R.id.tickerTagEditText)).setText(Settings.getTickerTags());
		((EditText) findViewById(R.id.tickerMsgEditText)).setText(Settings.getTickerMsgs()+"");
		((EditText) findViewById(R.id.tickerSizeText)).setText(Settings.getTickerTextSize()+"");
		
		// Taken after the stored values are loaded, so onPause can tell whether this visit changed
		// an option that needs reindexing.
		oldIsShowVideos=Settings.isShowVideos();
		oldSorting=Settings.getSorting();

		//TODO move this somewhere else
		TreeSet<Trigger> triggers = Settings.getTriggers();
		// Only stored triggers tick their boxes. Nothing here unchecks a box, so a box for a
		// trigger that is not stored keeps whatever state the view already has.
		Iterator<Trigger> it=triggers.iterator();
		while (it.hasNext()) {
			Trigger t=it.next();
			switch (t.type) {
			case Trigger.START_TIME:
				CheckBox onStartTimeCheckbox = (CheckBox) findViewById(R.id.onStartTimeCheckbox);
				Spinner startHourCombobox=(Spinner)findViewById(R.id.startHourSpinner);
				Spinner startQuarterCombobox=(Spinner)findViewById(R.id.startQuarterSpinner);
				onStartTimeCheckbox.setChecked(true);
				// Hour and quarter are used directly as spinner positions, which mirrors onPause
				// storing the selected positions. For example, hour 7 and quarter 2 select the
				// eighth hour entry and the third quarter entry.
				startHourCombobox.setSelection( t.hour);
				startQuarterCombobox.setSelection( t.quarter);
				break;
			case Trigger.END_TIME:
				CheckBox onEndTimeCheckbox = (CheckBox) findViewById(R.id.onEndTimeCheckbox);
				Spinner endHourCombobox=(Spinner)findViewById(R.id.endHourSpinner);
				Spinner endQuarterCombobox=(Spinner)findViewById(R.id.endQuarterSpinner);
				onEndTimeCheckbox.setChecked(true);
				endHourCombobox.setSelection( t.hour);
				endQuarterCombobox.setSelection( t.quarter);
				break;
			case Trigger.BATT_CHARGING:
				CheckBox onChargingCheckbox = (CheckBox) findViewById(R.id.onChargingCheckbox);
				onChargingCheckbox.setChecked(true);
				break;
			case Trigger.BATT_LOW:
				CheckBox onLowBattCheckbox = (CheckBox) findViewById(R.id.onLowBattCheckbox);
				onLowBattCheckbox.setChecked(true);
				break;
			case Trigger.BOOTED:
				CheckBox onBootCheckbox = (CheckBox) findViewById(R.id.onBootCheckbox);
				onBootCheckbox.setChecked(true);
				break;
			}
		}

		
		// Finishes the Dropbox link started by the browse button. On success the token pair is
		// stored and the browse button is clicked again, so browsing continues without a second
		// tap.
		if(firstTimeDropboxAuth){
			if (Settings.mDBApi.getSession().authenticationSuccessful()) {
			    try {
			        // MANDATORY call to complete auth.
			        // Sets the access token on the session
			        Settings.mDBApi.getSession().finishAuthentication();

			        // finishAuthentication is called first because it is what sets the token pair
			        // on the session; a null pair is reported as an invalid authentication.
			        AccessTokenPair pair = Settings.mDBApi.getSession().getAccessTokenPair();
			        if(pair== null){	
			        	Settings.showMessage(R.string.dropboxInvalidAuth,true);
			        }else{
			        	Settings.setDropboxAccess(pair);
			        	Log.i("Netslide" , " First time authentication "+Settings.mDBApi.getSession().isLinked());
						Button netBrowseButton=(Button)findViewById(R.id.dropboxBrowseButton);
						netBrowseButton.performClick();
			        }
			    } catch (IllegalStateException e) {
			    	// An IllegalStateException from finishing authentication is reported with its
			    	// message, and no token is stored.
			    	Settings.showMessage(R.string.dropboxInvalidAuth,e.getMessage(),true);
			    }
			} else {
				Settings.showMessage(R.string.dropboxInvalidAuth,"Failed auth",true);
			}
			firstTimeDropboxAuth=false; //do not get inside here twice
		}


	}

	/**
	 * Copies every widget back into Settings and saves once at the end. Colours, the external
	 * player package, each source's active state and the source list are not read here, since they
	 * were already written to Settings when they changed.
	 */
	@Override
	public void onPause(){
		super.onPause();
		Log.i("Netslide","Saving props");

		CheckBox showCaptionCheckbox = (CheckBox) findViewById(R.id.showCaptionCheckbox);
		Settings.setShowCaption(showCaptionCheckbox.isChecked());
		
		CheckBox showInfoCheckbox = (CheckBox) findViewById(R.id.showInfoCheckbox);
		Settings.setShowInfo(showInfoCheckbox.isChecked());

		CheckBox showVideoCheckbox = (CheckBox) findViewById(R.id.showVideoCheckbox);
		Settings.setShowVideos(showVideoCheckbox.isChecked());

		CheckBox playAudioCheckbox = (CheckBox) findViewById(R.id.playAudioCheckbox);
		Settings.setPlayAudio(playAudioCheckbox.isChecked());

		CheckBox cycleSourcesCheckbox= (CheckBox) findViewById(R.id.cycleSourcesCheckbox);
		Settings.setCycleSources(cycleSourcesCheckbox.isChecked());
		
		CheckBox forceReindexCheckbox= (CheckBox) findViewById(R.id.forceInitReindex);
		Settings.setForceReindex(forceReindexCheckbox.isChecked());
		
		CheckBox stretchCheckbox = (CheckBox) findViewById(R.id.stretchImageCheckbox);
		Settings.setStretch(stretchCheckbox.isChecked());
		
		Spinner sortingCombobox=(Spinner)findViewById(R.id.sortingCombobox);
		// Sorting, map zoom, transition and delay are passed on as the string from their values
		// array. Orientation is parsed to an int first.
		Settings.setSorting(getValueFromPos(R.array.config_sorting_values,sortingCombobox.getSelectedItemPosition()));
		
		Spinner minimapCombobox=(Spinner)findViewById(R.id.minimapCombobox);
		Settings.setMapZoom(getValueFromPos(R.array.config_mini_map_zoom_values,minimapCombobox.getSelectedItemPosition()));
		
		Spinner transCombobox=(Spinner)findViewById(R.id.transitionCombobox);
		Settings.setTransition(getValueFromPos(R.array.config_transition_values,transCombobox.getSelectedItemPosition()));
		
		Spinner delayCombobox=(Spinner)findViewById(R.id.delayCombobox);
		Settings.setSlideShowDelay(getValueFromPos(R.array.config_slideshow_speed_values,delayCombobox.getSelectedItemPosition()));

		Spinner orientationCombobox=(Spinner)findViewById(R.id.orientationCombobox);
		Settings.setOrientation( Integer.parseInt(getValueFromPos(R.array.orientation_values,orientationCombobox.getSelectedItemPosition())));
		
		CheckBox showBackgTextCb = (CheckBox) findViewById(R.id.showBackgroundTextCheckbox);
		Settings.setShowBackgroundText(showBackgTextCb.isChecked());
		
		CheckBox delCacheCb = (CheckBox) findViewById(R.id.deleteCacheOnExitCheckbox);
		Settings.setDeleteCacheOnExit(delCacheCb.isChecked());

		CheckBox externalVideoCb = (CheckBox) findViewById(R.id.externalPlayerCheckbox);
		Settings.setExternalVideoPlayer(externalVideoCb.isChecked());
		
		EditText bkgText = (EditText) findViewById(R.id.customTextEditText);
		Settings.setBackgroundText(bkgText.getText().toString());
		
		SeekBar bufferSizeSlider = (SeekBar) findViewById(R.id.bufferFilesSlider);
		Settings.setBufferSize(bufferSizeSlider.getProgress());

		SeekBar maxSizeSlider = (SeekBar) findViewById(R.id.maxSizeSlider);
		Settings.setMaxFileSize(maxSizeSlider.getProgress());
		
		SeekBar autoRefreshSlider = (SeekBar) findViewById(R.id.autoRefreshSlider);
		Settings.setRefreshRate(autoRefreshSlider.getProgress());
		
		SeekBar tickerRelativePositionSlider = (SeekBar) findViewById(R.id.tickerPositionSlider);
		// Converts the slider's hundredths back to a fraction, e.g. 40 becomes 0.4.
		Settings.setTickerRelativePosition(tickerRelativePositionSlider.getProgress()/100f);
		Settings.setTickerUrl(((EditText) findViewById(R.id.tickerUrlEditText)).getText().toString());
		
		Settings.setTickerMsgs(((EditText) findViewById(R.id.tickerMsgEditText)).getText().toString());
		Settings.setTickerTags(((EditText) findViewById(R.id.tickerTagEditText)).getText().toString());
		// The ticker text size falls back to 30 when the field does not parse as an integer, e.g.
		// when it is empty or holds "12px".
		int textInt=30;
		try{
			textInt=Integer.parseInt(((EditText) findViewById(R.id.tickerSizeText)).getText().toString());
		}catch(Exception e){
			Log.w("Netslide","Invalid ticker text size");
		}
		Settings.setTickerTextSize(textInt);
		
		// Compared after the setters above have run, so a change to the video or sorting option
		// during this visit marks the index for rebuilding.
		if(oldIsShowVideos!=Settings.isShowVideos()
		|| oldSorting!=Settings.getSorting() ){
			Settings.setIndexingPropertyChanged();
		}

		//triggers
		CheckBox onBootCheckbox = (CheckBox) findViewById(R.id.onBootCheckbox);
		// Each trigger box is handed to TriggerManager. The start and end times pass the hour and
		// quarter spinner positions, which is the form onResume uses to restore them.
		TriggerManager.setOnBootTrigger(onBootCheckbox.isChecked());

		CheckBox onChargingCheckbox = (CheckBox) findViewById(R.id.onChargingCheckbox);
		TriggerManager.setOnChargingTrigger(onChargingCheckbox.isChecked());
		
		CheckBox onStartTimeCheckbox = (CheckBox) findViewById(R.id.onStartTimeCheckbox);
		Spinner startHourCombobox=(Spinner)findViewById(R.id.startHourSpinner);
		Spinner startQuarterCombobox=(Spinner)findViewById(R.id.startQuarterSpinner);
		TriggerManager.setOnStartTimeTrigger(onStartTimeCheckbox.isChecked(),startHourCombobox.getSelectedItemPosition(),startQuarterCombobox.getSelectedItemPosition());
		
		CheckBox onEndTimeCheckbox = (CheckBox) findViewById(R.id.onEndTimeCheckbox);
		Spinner endHourCombobox=(Spinner)findViewById(R.id.endHourSpinner);
		Spinner endQuarterCombobox=(Spinner)findViewById(R.id.endQuarterSpinner);
		TriggerManager.setOnEndTimeTrigger(onEndTimeCheckbox.isChecked(),endHourCombobox.getSelectedItemPosition(),endQuarterCombobox.getSelectedItemPosition());
		
		CheckBox onLowBattCheckbox = (CheckBox) findViewById(R.id.onLowBattCheckbox);
		TriggerManager.setOnLowBattTrigger(onLowBattCheckbox.isChecked());
		
		// Runs after every trigger setter, so the reset uses the full new set of triggers.
		TriggerManager.getInstance().resetTriggers();


		// Called last, so everything set above is written in one save.
		Settings.save();
	}

	
	/**
	 * True only between updateSource changing the type spinner and the spinner listener handling
	 * that change.
	 */
	boolean updateSelected=false;
	/**
	 * The stored source being edited, or null while the form creates a new source. The add button
	 * replaces it on success, and the spinner listener drops it when another type is picked.
	 */
	Source sourceToUpdate=null;
	
	/**
	 * Rebuilds one row per stored source, holding its description, an active checkbox, and edit
	 * and remove buttons. Each button's view id is its row index, which the handlers pass to
	 * updateSource and deleteSource, so the list is rebuilt after every add or remove to keep the
	 * ids in line with the positions.
	 */
	private void populateSourcesList(){
		LinearLayout sourcesListContent=(LinearLayout)findViewById(R.id.sourcesListContent);
		sourcesListContent.removeAllViews();
		for(int i=0;i<Settings.getSourcesSize();i++){
			final Source source=Settings.getSource(i);
			TextView v= new TextView(getApplicationContext());
			v.setText(source.getDesc());
			CheckBox activeCheckbox=new CheckBox(getApplicationContext());
			activeCheckbox.setChecked(source.isActive());
			activeCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Changes the source's active state right away rather than in onPause, then
					// calls clearLastSourceWithListings.
					source.setActive(isChecked);
					Settings.clearLastSourceWithListings();
				}
			});
			Button update= new Button(getApplicationContext());
			update.setText(R.string.editButton);
			update.setId(i);
			update.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					updateSource(v.getId());
				}
			});

			Button remove= new Button(getApplicationContext());
			remove.setText(R.string.removeButton);
			remove.setId(i);
			remove.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteSource(v.getId());
				}
			});

			LinearLayout layout=new LinearLayout(getApplicationContext());
			layout.setOrientation(LinearLayout.HORIZONTAL);
			layout.addView(v);
			layout.addView(activeCheckbox);
			layout.addView(update);
			layout.addView(remove);

		    // The TextView has layout params only after addView has placed it in the row, so the
		    // weight is set afterwards. A weight of 1 gives the description the row's spare width.
		    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)v.getLayoutParams();
		    params.weight = 1.0f;
			sourcesListContent.addView(layout);


		}
	}

	private void updateSource(int pos){
		Spinner sourceTypeCombobox=(Spinner)findViewById(R.id.sourceTypeCombobox);
		// Enters edit mode for the source at pos; sourceToUpdate stays set until an add succeeds
		// or the user switches type.
		sourceToUpdate =Settings.getSource(pos);
		int type=getSourceType(sourceToUpdate);
		// The listener is not called when the spinner already shows this type.
		if(sourceTypeCombobox.getSelectedItemPosition()==type){
			sourceTypeSelected(type,sourceToUpdate);
			return;
		}
		//if the selection will work, we know if it has to be cleared or not
		updateSelected=true;
		//will set it to update source
		sourceTypeCombobox.setSelection(type);
	}
	/**
	 * Maps a Source to its type spinner position by its class. Anything that is not a server, RSS
	 * or Dropbox source is treated as local.
	 */
	private int getSourceType(Source source){
		int type=LOCAL_SOURCE_POS;
		if(source instanceof ServerSource){
			type = NETWORK_SOURCE_POS;
		}else if(source instanceof RSSSource){
			type=RSS_SOURCE_POS;
		}else if(source instanceof DropboxSource){
			type=DROPBOX_SOURCE_POS;
		}
		return type;
	}
	/**
	 * Removing a source shifts the later positions down, so the list is rebuilt to renumber the
	 * row ids.
	 */
	private void deleteSource(int pos){
		Settings.removeSource(pos);
		populateSourcesList();
	}

	/**
	 * Hides all four panels, then shows the one for pos and, when fillData is given, copies its
	 * fields into the form; pos 0 leaves every panel hidden. fillData is cast without a check, so
	 * it must be of the class that getSourceType maps to pos.
	 */
	private void sourceTypeSelected(int pos,Source fillData){
		findViewById(R.id.networkSourceCreationContent).setVisibility(View.GONE);
		findViewById(R.id.localSourceCreationContent).setVisibility(View.GONE);
		findViewById(R.id.rssSourceCreationContent).setVisibility(View.GONE);
		findViewById(R.id.dropboxSourceCreationContent).setVisibility(View.GONE);
		switch(pos){
			case LOCAL_SOURCE_POS:
				findViewById(R.id.localSourceCreationContent).setVisibility(View.VISIBLE);
				if(fillData!=null){
					LocalSource source=(LocalSource)fillData;
					((EditText)findViewById(R.id.sourceName)).setText(source.getName());
					((EditText)findViewById(R.id.localPathEditText)).setText(source.getSourceFolder());
					((CheckBox)findViewById(R.id.localDoSubfoldersCheckbox)).setChecked(source.isSubFolders());
				}
				break;
			case NETWORK_SOURCE_POS:
				findViewById(R.id.networkSourceCreationContent).setVisibility(View.VISIBLE);
				if(fillData!=null){
					ServerSource source=(ServerSource)fillData;
					((EditText)findViewById(R.id.sourceName)).setText(source.getName());
					((EditText)findViewById(R.id.networkHostEditText)).setText(source.getHost());
					((EditText)findViewById(R.id.networkUserEditText)).setText(source.getUser());
					((EditText)findViewById(R.id.networkPasswordEditText)).setText(source.getPassword());
					((EditText)findViewById(R.id.networkPathEditText)).setText(source.getSourceFolder());
					((CheckBox)findViewById(R.id.networkDoSubfoldersCheckbox)).setChecked(source.isSubFolders());
				}
				break;
			case RSS_SOURCE_POS:
				findViewById(R.id.rssSourceCreationContent).setVisibility(View.VISIBLE);
				// The filter field starts hidden; the RSS type listener shows it only for the
				// CustomTag preset.
				findViewById(R.id.rssXmlFilterEditText).setVisibility(View.GONE);
				// When editing, the type spinner is set to RSS_CUSTOM and hidden, and the stored
				// URL and filter are written into their fields directly. When creating, the
				// spinner is shown so a preset can be picked.
				if(fillData!=null){
					RSSSource source=(RSSSource)fillData;
					((EditText)findViewById(R.id.sourceName)).setText(source.getName());
					((Spinner)findViewById(R.id.rssTypeSpinner)).setSelection(RSS_CUSTOM);
					((Spinner)findViewById(R.id.rssTypeSpinner)).setVisibility(View.GONE);
					
					((EditText)findViewById(R.id.rssUrlEditText)).setText(source.getUrl());
					((EditText)findViewById(R.id.rssXmlFilterEditText)).setText(source.getXmlFilter());
				}else{
					((Spinner)findViewById(R.id.rssTypeSpinner)).setVisibility(View.VISIBLE);
				}
				break;
			case DROPBOX_SOURCE_POS:
				findViewById(R.id.dropboxSourceCreationContent).setVisibility(View.VISIBLE);
				if(fillData!=null){
					DropboxSource source=(DropboxSource)fillData;
					((EditText)findViewById(R.id.sourceName)).setText(source.getName());
					((EditText)findViewById(R.id.dropboxPathEditText)).setText(source.getSourceFolder());
					((CheckBox)findViewById(R.id.dropboxDoSubfoldersCheckbox)).setChecked(source.isSubFolders());
				}
				break;
		}

		// The button label shows whether a press will replace an existing source or add a new one.
		Button addButton=(Button)findViewById(R.id.addSourceButton);
		if(fillData!=null) {
			addButton.setText(R.string.updateButton);
		}else{
			addButton.setText(R.string.addSourceButton);
		}
	}

	/**
	 * Empties the fields of every panel, not only the visible one. Setting the RSS spinner to 0
	 * lets its listener refill the URL and filter from the first preset when the selection
	 * changes.
	 */
	private void clearSourceFields(){
		((EditText)findViewById(R.id.sourceName)).setText("");
		((EditText)findViewById(R.id.localPathEditText)).setText("");
		((CheckBox)findViewById(R.id.localDoSubfoldersCheckbox)).setChecked(false);

		((EditText)findViewById(R.id.networkHostEditText)).setText("");
		((EditText)findViewById(R.id.networkUserEditText)).setText("");
		((EditText)findViewById(R.id.networkPasswordEditText)).setText("");
		((EditText)findViewById(R.id.networkPathEditText)).setText("");
		((CheckBox)findViewById(R.id.networkDoSubfoldersCheckbox)).setChecked(false);

		((Spinner)findViewById(R.id.rssTypeSpinner)).setSelection(0);
		((EditText)findViewById(R.id.rssUrlEditText)).setText("");
		((EditText)findViewById(R.id.rssXmlFilterEditText)).setText("");
		
		((EditText)findViewById(R.id.dropboxPathEditText)).setText("");
		((CheckBox)findViewById(R.id.dropboxDoSubfoldersCheckbox)).setChecked(false);
	}
	
	/**
	 * Dialog subclass whose onCreate override sets no content.
	 */
	public class FileChooserDialog extends Dialog {
	
		public FileChooserDialog(Context context) {
			super(context);
			
		}
		@Override
		public void onCreate(Bundle savedInstanceState) {

		}
		
	}
	
	/**
	 * Posts the toast through runOnUiThread, so it can be called from any thread. text is a string
	 * resource id, and longDuration selects LENGTH_LONG instead of LENGTH_SHORT.
	 */
	private void showToast(final int text,final boolean longDuration){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), getString(text), longDuration?Toast.LENGTH_LONG:Toast.LENGTH_SHORT).show();
			}
		});
	}
}
