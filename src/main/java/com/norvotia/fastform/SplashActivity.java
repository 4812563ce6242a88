/*
 * Startup screen that loads race data and then waits for a swipe to open MainActivity. The first
 * onResume after creation fetches the application, applies the language, builds the gesture
 * detector, hides the swipe bar and resets the session when more than 60 seconds passed since the
 * last resume. Without a chosen language it shows a picker and relaunches itself; otherwise
 * updateData requests the race calendar, picks the next race to start, then calls loadData, which
 * requests details, fast form and advertisement. The advertisement callback, or an error, hides
 * the progress bar and shows the swipe bar, and a fling counts only once it is shown.
 */
package com.norvotia.fastform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.norvotia.fastform.common.Utils;
import com.norvotia.fastform.model.Meeting;
import com.norvotia.fastform.model.Race;
import com.norvotia.fastform.model.RaceAdvertisement;
import com.norvotia.fastform.model.RaceCalendar;
import com.norvotia.fastform.model.RaceDetail;
import com.norvotia.fastform.model.RaceFastForm;
import com.norvotia.fastform.model.RacePrediction;

import java.util.GregorianCalendar;

public class SplashActivity extends Activity implements GestureDetector.OnGestureListener {

	private Handler mHandler;

	private ImageView swipe_bar;
	private RacingApplication app;
	/**
	 * True only between onCreate and the first onResume, so the setup block runs once per instance
	 * while later resumes go straight to the language check.
	 */
	private boolean isActivityCreated;
	private GestureDetector mGestureDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_splash);
		
		isActivityCreated = true;
	}

	private void gotoMainActivity() {
		SplashActivity.this.startActivity(new Intent(SplashActivity.this, MainActivity.class));
		SplashActivity.this.finish();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (isActivityCreated) {
			app = (RacingApplication) getApplicationContext();
			
			if (app.hasLanguage())
				app.updateActivityLanguageConfig();
			
			mGestureDetector = new GestureDetector(this);
			
			swipe_bar = (ImageView) findViewById(R.id.swipe_bar);
			swipe_bar.setVisibility(View.GONE);
			
			mHandler = new Handler();
	
			GregorianCalendar now = new GregorianCalendar();
			// Integer division in seconds: 90,000 ms away gives 90 and resets, while 60,999 ms
			// gives 60 and does not.
			long delta = (now.getTimeInMillis() - app.getLastResumed()) / 1000;
			// reset the session after more than a minute away
			if (delta > 60)
			{
				Log.d("SplashActivity", "resetting session");
				app.resetTheWorld();
			}

			app.setLastResumed(now.getTimeInMillis());

			isActivityCreated = false;
		}
		
		// After a pick, the activity finishes and starts a fresh SplashActivity without animation,
		// so the new instance runs its setup again with the chosen language.
		if (!app.hasLanguage()) {
			String[] languages = getResources().getStringArray(R.array.LanguageArray);

			AlertDialog.Builder dlg = new AlertDialog.Builder(SplashActivity.this);
			dlg.setItems(languages, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					app.setLanguage(which);
					app.updateActivityLanguageConfig();
					SplashActivity.this.finish();
					
					Intent restartIntent = new Intent(SplashActivity.this, SplashActivity.class);
					restartIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					SplashActivity.this.startActivity(restartIntent);
				}
			}).show();
		} else {
			updateData();
		}
		
		// Set on each resume, including the language-picker path.
		NextToGoActivity.refreshNextMeeting = true;

	}

	protected void updateData() {
		
		// Only the calendar callback and the error callback act here; the other callbacks are
		// empty.
		app.requestRaceData(RacingApplication.REQUEST_CALENDAR, new RacingApplication.RaceDataCallback() {

			@Override
			public void onReceiveRaceDetail(RaceDetail data, Boolean isRenewed) {
			}

			@Override
			public void onReceiveRaceFastForm(RaceFastForm data, Boolean isRenewed) {
			}

			@Override
			public void onReceiveRaceError(String[] errMessage) {
				AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
				builder.setTitle(R.string.error).setMessage(errMessage[0])
						.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Retry and close are posted to the handler so they run after the
								// dialog's click callback has returned.
								mHandler.post(new Runnable() {

									@Override
									public void run() {
										updateData();
									}
								});
							}
						}).setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								mHandler.post(new Runnable() {

									@Override
									public void run() {
										SplashActivity.this.finish();
									}
								});
							}
						});
				builder.show();
			}

			@Override
			public void onReceiveRacePrediction(RacePrediction data, Boolean isRenewed) {
			}

			@Override
			public void onReceiveRaceCalendar(RaceCalendar data, Boolean isRenewed) {
				
				// An empty calendar, or a first meeting without races, is reported through the
				// same retry dialog as a network error.
				if (data.Meetings == null || data.Meetings.length == 0 ||
					data.Meetings[0].Races==null || data.Meetings[0].Races.length == 0) {
					String[] errMessage = new String[1];
					errMessage[0] = SplashActivity.this.getString(R.string.error_network); 
					this.onReceiveRaceError(errMessage);
				} else {
					// Start from the first race of the first meeting. The loop then moves to any
					// race that is still in the future and earlier than the current choice, or to
					// any race still in the future while the current choice has already started.
					app.setMeetingId(data.Meetings[0].MeetingId);
					app.setRaceId(data.Meetings[0].Races[0].RaceId);
					
					GregorianCalendar gcal = new GregorianCalendar();
					for(Meeting meeting:data.Meetings) {
						// A meeting without a race list has no race to offer.
						if (meeting.Races == null) continue;
						for(Race race:meeting.Races) {
							// The current choice is looked up again on every pass, so it reflects
							// any earlier switch; the break stops at the first accepted race of
							// each meeting, but later meetings are still checked.
							Race currentRace = app.getRaceCalendar().getMeetingById(app.getMeetingId()).getRaceById(app.getRaceId());
							// A race is taken if it is still in the future and either starts
							// before the current choice or the current choice has already started.
							// Example at 10:00: first race 09:30 is past, so meeting A's 10:40 is
							// taken, then meeting B's 10:20 replaces it.
							if (race.UtcRaceTime.getTime()>gcal.getTimeInMillis() && (race.UtcRaceTime.getTime()<currentRace.UtcRaceTime.getTime() || currentRace.UtcRaceTime.getTime()<=gcal.getTimeInMillis())) {
								app.setMeetingId(meeting.MeetingId);
								app.setRaceId(race.RaceId);
								break;
							}
						}
					}
					
					// Runs only after a meeting and race have been chosen, because those ids are
					// set on the application first.
					loadData();
				}
			}

			@Override
			public void onReceiveAdvertisement(RaceAdvertisement data, Boolean isRenewed) {
				
			}}
		);
	}

	protected void loadData() {
		// measure the screen, then request the advertisement settings
		RelativeLayout splashScreen = (RelativeLayout) findViewById(R.id.splash_screen);
		app.setScreenWidth(splashScreen.getWidth());
		// The height stored excludes 47 dp, converted to pixels for this screen.
		app.setScreenHeight(splashScreen.getHeight() - Utils.dip2px(this, 47));

		// The request flags are combined with bitwise OR to ask for three kinds of data in one
		// call.
		app.requestRaceData(RacingApplication.REQUEST_RACEDETAILS | RacingApplication.REQUEST_RACEFASTFORM | RacingApplication.REQUEST_ADVERTISEMENT, new RacingApplication.RaceDataCallback() {

			@Override
			public void onReceiveRaceDetail(RaceDetail data, Boolean isRenewed) {
			}

			@Override
			public void onReceiveRaceFastForm(RaceFastForm data, Boolean isRenewed) {
			}

			@Override
			public void onReceiveRaceError(String[] errMessage) {
				ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
				progressBar.setVisibility(View.GONE);

				swipe_bar.setBackgroundResource(R.drawable.swipe);
				swipe_bar.setVisibility(View.VISIBLE);

				Toast.makeText(SplashActivity.this, errMessage[0], Toast.LENGTH_LONG).show();
			}

			@Override
			public void onReceiveRacePrediction(RacePrediction data, Boolean isRenewed) {
			}

			@Override
			public void onReceiveRaceCalendar(RaceCalendar data, Boolean isRenewed) {
			}

			@Override
			public void onReceiveAdvertisement(RaceAdvertisement data, Boolean isRenewed) {
				// The interval is stored in a static field of the application class, where other
				// screens can read it.
				RacingApplication.advertisementInterval = data.AdInterval;

				ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
				progressBar.setVisibility(View.GONE);

				swipe_bar.setBackgroundResource(R.drawable.swipe);
				swipe_bar.setVisibility(View.VISIBLE);
			}}
		);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override 
	public boolean onTouchEvent(MotionEvent event) { 
	        // Every touch goes to the detector, which reports flings back to onFling.
	        return mGestureDetector.onTouchEvent(event); 
	} 

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// The swipe bar becomes visible only in loadData's advertisement or error callback, so an
		// earlier fling is ignored.
		if(swipe_bar.getVisibility()==View.VISIBLE) {
			app.play(R.raw.swoosh);
			gotoMainActivity();
			return true;
		}
		return false;
	}

	

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
