/*
 * Settings screen for language, notification time and sound effects, whose values are stored in
 * the shared RacingApplication. onCreate looks up the views, sets their typeface and attaches the
 * row listeners; onResume and updateData copy the stored values back into the labels. Picking a
 * language saves it, marks the result and posts updateData so every label is reloaded. Picking a
 * notification time saves the matching value and runs UpdateHorseNotification off the UI thread,
 * which shows a toast if the response reports failure. The sound row toggles the checkbox, whose
 * listener writes the new state to the application.
 */
package com.norvotia.fastform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvotia.fastform.lib.FontfaceCache;
import com.norvotia.fastform.model.RaceResponse;

import java.util.Arrays;

public class SettingsActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private Handler mHandler;
	private RacingApplication app;
	
	/**
	 * Parallel to the NotificationTimeArray labels: the same index links a label to its value, and
	 * updateData's binary search needs these values in ascending order.
	 */
	private int[] notificationTimeValues;
	private TextView titleView;
	private TextView titleLanguageView;
	private TextView titleNotificationView;
	private TextView titleSoundEffectsView;
	private TextView valueLanguageView;
	private TextView valueNotificationView;
	private CheckBox valueSoundEffectsView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler();
		
		app = (RacingApplication) getApplicationContext();
		// Applied before the layout is inflated, and again in updateData before every string is
		// reloaded.
		app.updateActivityLanguageConfig();
		
		setContentView(R.layout.activity_settings);
		
		notificationTimeValues = getResources().getIntArray(R.array.NotificationTimeArray_Value);
		
		// Both buttons share this activity's onClick, which closes the screen; the null checks let
		// a layout leave either one out.
		Button b = (Button) findViewById(R.id.btnMenu);
		if (null != b) {
			b.setOnClickListener(this);
		}
		
		b = (Button) findViewById(R.id.btnClose);
		if (null != b) {
			b.setOnClickListener(this);
		}
		
		titleView = (TextView) findViewById(R.id.title);
		titleView.setTypeface(FontfaceCache.get(this, "HelveticaNeueLTStd-Cn"));
		titleLanguageView = (TextView) findViewById(R.id.title_language);
		titleLanguageView.setTypeface(FontfaceCache.get(this, "HelveticaNeueLTStd-Cn"));
		titleNotificationView = (TextView) findViewById(R.id.title_notification);
		titleNotificationView.setTypeface(FontfaceCache.get(this, "HelveticaNeueLTStd-Cn"));
		titleSoundEffectsView = (TextView) findViewById(R.id.title_soundeffects);
		titleSoundEffectsView.setTypeface(FontfaceCache.get(this, "HelveticaNeueLTStd-Cn"));
		valueLanguageView = (TextView) findViewById(R.id.value_language);
		valueLanguageView.setTypeface(FontfaceCache.get(this, "HelveticaNeueLTStd-Cn"));
		valueNotificationView = (TextView) findViewById(R.id.value_notification);
		valueNotificationView.setTypeface(FontfaceCache.get(this, "HelveticaNeueLTStd-Cn"));
		valueSoundEffectsView = (CheckBox) findViewById(R.id.value_soundeffects);
		
		LinearLayout languageLayout = (LinearLayout) findViewById(R.id.language);
		languageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	app.play(R.raw.click);
            	
            	// which is the position in LanguageArray and is stored as the language; updateData
            	// indexes the same array with getLanguage(), so the stored index must stay within
            	// it.
            	String[] languages = getResources().getStringArray(R.array.LanguageArray);
            	
            	AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
		    	builder.setTitle(R.string.settings_language)
		    	       .setItems(languages, new DialogInterface.OnClickListener() {
		    	           public void onClick(DialogInterface dialog, int which) {
		    	        	   app.play(R.raw.click);
		    	   			   app.setLanguage(which);
		    	   			   
		    	   			   valueLanguageView.setText(languages[which]);
		    	   			   // Posted rather than called inline, so the reload runs after this
		    	   			   // dialog callback has returned and picks up every title in the new
		    	   			   // language.
		    	   			   mHandler.post(new Runnable() {
		    	   				   
		    	   				@Override
		    	   				public void run() {
		    	   					updateData();
		    	   				}
		    	   			});
		    	   			   
		    	   			   // The result code is the generated resource identifier itself, so
		    	   			   // the caller must compare against the same R.integer constant.
		    	   			   setResult(R.integer.resultcode_language_changed);
		    	           }
		    	    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		    	        // Cancel does nothing, leaving the stored language as it was.
		    	        public void onClick(DialogInterface dialog, int id) {}
		    	    }).show();
            }
        });
		
		LinearLayout notificationView = (LinearLayout) findViewById(R.id.notification);
		notificationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	app.play(R.raw.click);
            	
            	String[] notificationTimes = getResources().getStringArray(R.array.NotificationTimeArray);
            	
            	AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
		    	builder.setTitle(R.string.settings_notification)
		    	       .setItems(notificationTimes, new DialogInterface.OnClickListener() {
		    	           public void onClick(DialogInterface dialog, int which) {
		    	        	   app.play(R.raw.click);
		    	   			   
		    	        	   // which indexes both the label array and notificationTimeValues, so
		    	        	   // the two arrays must be the same length.
		    	        	   int notificationTime = notificationTimeValues[which];
		    	        	   
		    	        	   app.setNotificationTime(notificationTime);
		    	        	   
		    	        	   valueNotificationView.setText(notificationTimes[which]);
		    	        	   
		    	        	   // Registration runs in the background; the argument 0 is not read
		    	        	   // by doInBackground.
		    	        	   new UpdateHorseNotification(app).execute(0);
		    	           }
		    	    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		    	        public void onClick(DialogInterface dialog, int id) {}
		    	    }).show();
            }
        });
		
		LinearLayout soundEffectsView = (LinearLayout) findViewById(R.id.soundeffects);
		soundEffectsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	app.play(R.raw.click);
            	
            	// Toggling fires onCheckedChanged, which is where the setting is saved.
            	valueSoundEffectsView.toggle();
            }
        });
		
		valueSoundEffectsView.setOnCheckedChangeListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		updateData();
	}
	
	protected void updateData() {
		app.updateActivityLanguageConfig();
		
		String[] languages = getResources().getStringArray(R.array.LanguageArray);
		String[] notificationTimes = getResources().getStringArray(R.array.NotificationTimeArray);
		
	    titleView.setText(R.string.settings);
	    titleLanguageView.setText(R.string.settings_language);
	    titleNotificationView.setText(R.string.settings_notification);
	    titleSoundEffectsView.setText(R.string.settings_soundeffects);
	    
	    valueLanguageView.setText(languages[app.getLanguage()]);
	    
	    // A stored time missing from the list gives a negative index and falls back to the first
	    // label, e.g. values {0, 15, 30} with 20 stored show the label at index 0.
	    int idx = Arrays.binarySearch(notificationTimeValues, app.getNotificationTime());
	    if (idx < 0)
	    {
	    	idx = 0;
	    }
	    valueNotificationView.setText(notificationTimes[idx]);
	    
	    // When this changes the box it fires onCheckedChanged, whose comparison then skips the
	    // redundant save.
	    valueSoundEffectsView.setChecked(app.getSoundEffects());

		TextView tv = (TextView) findViewById(R.id.license_text);
		tv.setText(R.string.copyright_sound);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Handles both btnMenu and btnClose: click sound, close the screen, then the named exit
	 * animation pair.
	 */
	@Override
	public void onClick(View v) {
		app.play(R.raw.click);
		finish();
		overridePendingTransition(R.anim.no_move, R.anim.slide_out_ltr);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Writing only on a real change keeps updateData's setChecked from saving the value it
		// just read.
		boolean current = app.getSoundEffects();
		if (current!=isChecked)
			app.setSoundEffects(isChecked);
	}
	
	/**
	 * Keeps its own application reference so the toast uses the application context; onPostExecute
	 * runs on the UI thread and reads ErrorMessages[0], so a failed response needs at least one
	 * message.
	 */
	class UpdateHorseNotification extends AsyncTask<Integer, Integer, RaceResponse> {

		private RacingApplication app;

		public UpdateHorseNotification(RacingApplication app) { 
	            this.app = app; 
		}
		
		@Override
		protected RaceResponse doInBackground(Integer... params) {
			// Both arguments are null here.
			return app.registerHorseNotification(null, null);
		}
		
		@Override
		protected void onPostExecute(RaceResponse response) {
			super.onPostExecute(response);
		    if (!response.Success)
			{
				Toast.makeText(this.app, response.ErrorMessages[0], Toast.LENGTH_LONG).show();
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
	}
}
