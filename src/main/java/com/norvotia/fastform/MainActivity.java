/*
 * Hosts the app's main screen as an ActivityGroup. Four embedded activities are started through
 * the LocalActivityManager, and their decor views are stacked in a ViewFlipper. Each view is
 * tagged with the string form of a resource id that also serves as its manager id. Swipes,
 * side-menu rows and header taps all end in gotoActivity, which finds the child by tag, flips to
 * it and asks the embedded activity to refresh. The header and side menus are filled from the
 * application's cached race calendar and its current meeting and race ids, and the countdown is
 * repainted every minute while resumed. Forward and backward swipes add to a shared static counter
 * that periodically splices an advertisement view into the flipper, and the following swipe
 * removes it.
 */
package com.norvotia.fastform;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.norvotia.fastform.common.Utils;
import com.norvotia.fastform.lib.FontfaceCache;
import com.norvotia.fastform.model.Meeting;
import com.norvotia.fastform.model.Race;
import com.norvotia.fastform.model.RaceAdvertisement;
import com.norvotia.fastform.model.RaceCalendar;
import com.norvotia.fastform.model.RaceDetail;
import com.norvotia.fastform.model.RaceFastForm;
import com.norvotia.fastform.model.RacePrediction;

import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Raw touches arrive through onTouchEvent, and the GestureDetector.OnGestureListener callbacks
 * below turn horizontal flings into page changes.
 */
public class MainActivity extends ActivityGroup implements GestureDetector.OnGestureListener{

    /**
     * Minimum horizontal travel in pixels, and minimum horizontal speed in pixels per second, that
     * onFling needs before it flips pages.
     */
    private static final int FLING_MIN_DISTANCE = 100;
	private static final int FLING_MIN_VELOCITY = 100;
	private RacingApplication app;
	private ListView mainMenu;
	private View rootView;
	private RelativeLayout menuLayout;
	private ViewFlipper mFlipper;
	/**
	 * Order matters: index i here matches embedIntents[i] and the i-th child that initContentView
	 * adds to the flipper. MenuItemsAdapter also maps the displayed child index back to an id
	 * through this array.
	 */
	private int[] embedActivityIds = new int[] { R.string.next_to_go,
			                                     R.string.fast_form,
			                                     R.string.prediction,
			                                     R.string.todays_meeting 
	};
	/**
	 * Built in onCreate because the intents need the activity as context; initContentView starts
	 * each one once.
	 */
	private Intent[] embedIntents;
	/**
	 * Set while an advertisement view sits in the flipper; the next swipe in either direction
	 * removes it.
	 */
	private boolean advertisementAdded = false;
	/**
	 * Set by a forward swipe that removed an advertisement; for one swipe it shifts the bounds and
	 * target index used by showNext and showPrev by one.
	 */
	private boolean advertisementAdjust = false;
	private TextView raceView;
	private TextView topbar_showall;
	private TextView racenameView;
	private TextView raceNumberView;
	private TextView distanceView;
	private TextView descriptionView;
	private TextView locationView;
	private TextView courseView;
	private TextView monthView;
	private TextView dayView;
	private TextView countryView;
	private TextView daysView;
	private TextView hoursView;
	private TextView minutesView;
	private TextView daysTitleView;
	private TextView hourTitleView;
	private TextView minuteTitleView;
	private Handler mHandler;
	private GestureDetector mGestureDetector;
	/**
	 * Static so other classes can read it; updateHeader writes the current meeting's location here
	 * each time it shows a race.
	 */
	protected static String currentRaceLocation = "";

	/**
	 * Language and locale values last passed to updateDataImpl; updateData forces a refresh when
	 * the application's values differ. countryLocaleValue starts at 0.
	 */
	private int languageCode;
	private int countryLocaleValue;
	private int activityId;
	/**
	 * Used only by showNext: the index shown when the swipe began and the index it moved to, which
	 * decides Utils.predictionShown.
	 */
	private int position;
	private int nextPosition;

	/**
	 * Becomes true once the delayed initContentView has run; until then onResume skips its
	 * refresh, because no embedded activities exist yet.
	 */
	private boolean initContentViewSuccess = false;
	private long lastResumed = new GregorianCalendar().getTimeInMillis();
	
	/**
	 * One row of either side menu. Rows with embeded set switch the flipper to activityId; other
	 * rows start intent as a separate activity.
	 */
	public class MenuItem {
		public int textColor;
		public int icon;
		public String title;
		public Intent intent;
		public Boolean embeded;
		public int activityId;

		public MenuItem(int textColor, int icon, String title, Intent intent, Boolean embeded, int activityId) {
			this.textColor = textColor;
			this.icon = icon;
			this.title = title;
			this.intent = intent;
			this.embeded = embeded;
			this.activityId = activityId;
		}
	}

	/**
	 * Shared by the main menu and the meetings list; it highlights rows only when its list view is
	 * the main menu.
	 */
	class MenuItemsAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		private List<MenuItem> data = null;

		public MenuItemsAdapter(List<MenuItem> data) {
			this.inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.data = data;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is recycled, so the typeface is set only on fresh inflation, while icon,
			// title and colour are reset on every call.
			View vi = convertView;

			if (vi == null) {
				vi = inflater.inflate(R.layout.layout_menuitem, null);

				TextView title = (TextView) vi.findViewById(R.id.menuitem_title);
				title.setTypeface(FontfaceCache.get(MainActivity.this, "HelveticaNeueLTStd-Cn"));
			}

			ImageView icon = (ImageView) vi.findViewById(R.id.menuitem_icon);
			TextView title = (TextView) vi.findViewById(R.id.menuitem_title);

			MenuItem item = (MenuItem) getItem(position);

			icon.setImageResource(item.icon);
			title.setText(item.title);
			title.setTextColor(item.textColor);

			// Highlights the row of the page now shown. The displayed index is clamped to the last
			// entry of embedActivityIds because the flipper can hold an extra advertisement child;
			// for example, a displayed index of 4 reads index 3. With index 1 shown, the id is
			// fast_form and only the fast-form row is highlighted. position <= 3 limits this to
			// the four embedded rows that head getMenuItems.
			if (parent.getId() == R.id.mainMenu) {
				int activityIndex = mFlipper.getDisplayedChild();
				if (activityIndex >= embedActivityIds.length) {
					Log.w("MainActivity",
						   "ArrayIndexOutOfRange prevented : embedActivityIds.length = " + 
						embedActivityIds.length + " : mFlipper.getDisplayedChild() = " +
						mFlipper.getDisplayedChild());
					activityIndex = embedActivityIds.length - 1;
				}
				if (item.embeded && embedActivityIds[activityIndex] == item.activityId && position <= 3) {
					vi.setBackgroundDrawable(vi.getContext().getResources().getDrawable(R.drawable.bkg_menu_selected));
				} else {
					vi.setBackgroundDrawable(null);
				}
			}

			return vi;
		}
	}
	
	/**
	 * Menu width in pixels. The same value is the root view's extra width, the slide distance of
	 * the menu animations, and the tap boundary in onSingleTapUp.
	 */
	public int getMenuWidth() {
		return getResources().getDimensionPixelSize(R.dimen.menu_width);
	}
	
	/**
	 * Repaints the header from the cached calendar and reposts itself every 60 seconds. onResume
	 * starts the loop by calling run directly, and onPause removes the pending post, so the loop
	 * runs only while resumed. With no calendar loaded it skips painting but keeps rescheduling.
	 */
	private Runnable mCountDown = new Runnable() {
		@Override
		public void run() {
			RaceCalendar calendar = app.getRaceCalendar();
			if (calendar != null) {
				updateHeader(calendar);
			}
			mHandler.postDelayed(this, 60000);
		}
	};

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restarts the swipe counter that paces advertisements in showNext and showPrev.
		Utils.numberOfSwips = 0;

		// Same order as embedActivityIds; initContentView pairs the two arrays by index.
		embedIntents = new Intent[] 
				{
				   new Intent(this, NextToGoActivity.class),
				   new Intent(this, FastFormActivityNew.class),
				   new Intent(this, PredictionActivity.class),
				   new Intent(this, TodayMeetingActivity.class) 
		};

		app = (RacingApplication) getApplicationContext();
		// Runs before setContentView, so any configuration it applies is in place when the layout
		// is inflated.
		app.updateActivityLanguageConfig();

		setContentView(R.layout.activity_main);

        // Baseline for the language comparison in updateData.
        languageCode = app.getLanguage();
        
        mHandler = new Handler();
        
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();

		mainMenu = (ListView) findViewById(R.id.mainMenu);
		menuLayout = (RelativeLayout) findViewById(R.id.menu);

		rootView = findViewById(android.R.id.content);
		// The content root is made the display width plus the menu width, while mainView below
		// stays exactly one display wide. The main view therefore keeps the full display width,
		// and the menu's width is added beside it. For example, a 480 px display with a 240 px
		// menu gives a 720 px root.
		LayoutParams rootLayoutParams = rootView.getLayoutParams();
		rootLayoutParams.width = display.getWidth() + getMenuWidth();
		rootView.setLayoutParams(rootLayoutParams);

		View mainView = findViewById(R.id.mainView);
		LayoutParams mainLayoutParams = mainView.getLayoutParams();
		mainLayoutParams.width = display.getWidth();
		mainView.setLayoutParams(mainLayoutParams);

		raceView = (TextView) findViewById(R.id.race);
		raceView.setTypeface(FontfaceCache.get(this, "HelveticaNeueLTStd-Cn"));

		raceNumberView = (TextView) findViewById(R.id.raceNumber);
		raceNumberView.setTypeface(FontfaceCache.get(this, "HelveticaNeueLTStd-BdCn"));

		distanceView = (TextView) findViewById(R.id.distance);
		distanceView.setTypeface(FontfaceCache.get(this, "HelveticaNeueLTStd-Cn"));

		locationView = (TextView) findViewById(R.id.location);
		locationView.setTypeface(FontfaceCache.get(this, "HelveticaNeueLTStd-Cn"));

		descriptionView = (TextView) findViewById(R.id.description);
		descriptionView.setTypeface(FontfaceCache.get(this, "HelveticaNeueLTStd-Cn"));

		racenameView = (TextView) findViewById(R.id.racename);
		racenameView.setTypeface(FontfaceCache.get(this, "HelveticaNeueLTStd-Cn"));

		courseView = (TextView) findViewById(R.id.course);
		courseView.setTypeface(FontfaceCache.get(this, "HelveticaNeueLTStd-Cn"));

		topbar_showall = (TextView) findViewById(R.id.topbar_showall);
		topbar_showall.setTypeface(FontfaceCache.get(this, "HelveticaNeueLTStd-Cn"));

		monthView = (TextView) findViewById(R.id.month);
		monthView.setTypeface(FontfaceCache.get(this, "HelveticaNeueLTStd-Cn"));

		dayView = (TextView) findViewById(R.id.day);
		dayView.setTypeface(FontfaceCache.get(this, "HelveticaNeueLTStd-BdCn"));

		countryView = (TextView) findViewById(R.id.country);
		countryView.setTypeface(FontfaceCache.get(this, "HelveticaNeueLTStd-Cn"));
		
		daysTitleView = (TextView) findViewById(R.id.cdtitle_day);
		hourTitleView = (TextView) findViewById(R.id.cdtitle_hour);
		minuteTitleView = (TextView) findViewById(R.id.cdtitle_minute);

		daysView = (TextView) findViewById(R.id.cd_days);
		daysView.setTypeface(FontfaceCache.get(this, "HelveticaNeueLTStd-BdCn"));

		hoursView = (TextView) findViewById(R.id.cd_hours);
		hoursView.setTypeface(FontfaceCache.get(this, "HelveticaNeueLTStd-BdCn"));

		minutesView = (TextView) findViewById(R.id.cd_minutes);
		minutesView.setTypeface(FontfaceCache.get(this, "HelveticaNeueLTStd-BdCn"));

		mFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		Utils.predictionShown = false;

		// This activity is the OnGestureListener that receives the detector's callbacks.
		mGestureDetector = new GestureDetector(this);
		
		initSideMenu();

		registerMenuButtonClickEvent();
		registerRaceClickEvent();
		registerMeetingClickEvent();
		registerCountryClickEvent();
		
		// don't init after resume, just let content view init here
        Timer contentTimer = new Timer();
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
        // The timer thread only schedules the work. initContentView runs through runOnUiThread
        // because the flipper and the embedded activities are created on the UI thread. The
        // progress view stays visible until that run completes, one second after onCreate.
        contentTimer.schedule(new TimerTask(){
            @Override
            public void run() {
            	runOnUiThread(new Runnable() {
					@Override
					public void run() {
						initContentView();
						// Set after initContentView returns, so the refresh in onResume waits for
						// the children to exist.
						initContentViewSuccess = true;
						findViewById(R.id.progress).setVisibility(View.GONE);
					}
				});
            }
        }, 1000);
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		
		long now = (new GregorianCalendar()).getTimeInMillis();
		// beyond 1 minute
		if ((now - app.getLastResumed())/1000 > 60) {
			// More than 60 whole seconds have passed since the last resume recorded in the
			// application, so its state is cleared and SplashActivity is brought forward with the
			// activities above it cleared. Example: 61.5 s gives 61 by integer division, which
			// resets; 60.9 s gives 60, which does not. The countdown is not started on this path.
			Log.d("MainActivity", "resetting session");
			app.resetTheWorld();				
			
			Intent intent = new Intent(this, SplashActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else {
			// Only a resume that passes the check refreshes the timestamp, so the minute is
			// measured from the last resume that did not reset.
			app.setLastResumed(now);
			if (initContentViewSuccess) {
				updateData(true);
			}
			// Paints the countdown immediately and begins the 60-second repost loop.
			mCountDown.run();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mHandler.removeCallbacks(mCountDown);
	}
	
	/**
	 * Forces updateDataImpl when the caller asks, or when the application's language or locale
	 * differs from the cached value, then caches the new values. Example: cached language 1 and
	 * current language 2 give a forced refresh even with forceUpdate false. Because
	 * countryLocaleValue starts at 0, the first call forces a refresh unless the locale value is
	 * also 0.
	 */
	protected void updateData(Boolean forceUpdate) {
		int newLanguageCode = app.getLanguage();
		Boolean languageChanged = (newLanguageCode != languageCode);
		int newCountryLocaleValue = app.getLocale();
		Boolean localeChanged = (newCountryLocaleValue != countryLocaleValue);
		updateDataImpl(forceUpdate || languageChanged || localeChanged);
		languageCode = newLanguageCode;
		countryLocaleValue = newCountryLocaleValue;
	}
	
	/**
	 * Asks the application for the calendar. The header, both menus and the shown page are rebuilt
	 * only when the data changed or force is set, so an unchanged calendar leaves the screen as it
	 * is. Other data callbacks are ignored. An error shows only its first message, so messages
	 * needs at least one element.
	 */
	protected void updateDataImpl(final Boolean force) {
		app.requestRaceData(RacingApplication.REQUEST_CALENDAR, new RacingApplication.RaceDataCallback() {

			@Override
			public void onReceiveRaceCalendar(RaceCalendar data,
					Boolean hasChanged) {
				if (hasChanged || force) {
					updateHeader(data);
					reinitSideMenu();
					updateCurrentActivityData(true);
				}
			}

			@Override
			public void onReceiveRaceFastForm(RaceFastForm data,
					Boolean hasChanged) {
			}

			@Override
			public void onReceiveRaceDetail(RaceDetail data, Boolean hasChanged) {
			}

			@Override
			public void onReceiveRaceError(String[] messages) {
				Toast.makeText(MainActivity.this, messages[0], Toast.LENGTH_LONG).show();
			}

			@Override
			public void onReceiveRacePrediction(RacePrediction data,
					Boolean hasChanged) {
			}

			@Override
			public void onReceiveAdvertisement(
					RaceAdvertisement data, Boolean hasChanged) {
			}
		});
	}
	
	private void registerMenuButtonClickEvent() {
		Button btnMenu = (Button) findViewById(R.id.btnMenu);
		if (btnMenu != null) {
			btnMenu.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Plays the click sound, then opens or closes the side menu depending on its
					// current width.
					app.play(R.raw.click);
					switchMenu();
				}
			});
		}
	}
	
	/**
	 * The header's race number acts as a shortcut to today's meeting; gotoActivity drops the
	 * animation for that page in any case.
	 */
	private void registerRaceClickEvent() {
		View currentRace = findViewById(R.id.raceNumber);
		if (currentRace != null) {
			currentRace.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					app.play(R.raw.click);
					// Turn to Today's meeting when click on RaceNumber
					gotoActivity(R.string.todays_meeting, false);
				}
			});
		}
	}

	/**
	 * Tapping the current meeting offers every meeting in the same country as the application's
	 * current meeting, listed by short date. This needs a loaded, successful calendar; otherwise
	 * the tap does nothing beyond the sound.
	 */
	private void registerMeetingClickEvent() {
		LinearLayout currentMeeting = (LinearLayout) findViewById(R.id.currentmeeting);
		if (currentMeeting != null) {
			currentMeeting.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					app.play(R.raw.click);

					List<String> meetingDescriptions = new ArrayList<String>();

					RaceCalendar calendar = app.getRaceCalendar();
					if (calendar != null && calendar.Success) {
						int countryMeetingId = app.getMeetingId();
						Meeting countryMeeting = calendar.getMeetingById(countryMeetingId);
						String country = countryMeeting.Country;
						ArrayList<Meeting> meetings = calendar.getMeetingsByCountry(country);
						// With fewer than two meetings, an empty list included, there is nothing
						// to switch to.
						if (meetings.size() < 2) {
							Toast.makeText(MainActivity.this, "No other meeting dates available.", Toast.LENGTH_SHORT).show();
						}
						else {
							for (Meeting meeting : meetings) {
								// The "yyyy/MM/dd" pattern is replaced at once by the localized
								// format_shortdate pattern, so only the date locale from the
								// constructor takes effect.
								SimpleDateFormat curFormater = new SimpleDateFormat("yyyy/MM/dd", app.getDateLocale());
								curFormater.applyLocalizedPattern(getString(R.string.format_shortdate));
								String meetingDateStr = curFormater.format(meeting.MeetingDate);
								meetingDescriptions.add(meetingDateStr);
							}
							// Dialog rows follow the order of meetings, so which indexes meetings
							// directly in the listener.
							String[] items = meetingDescriptions.toArray(new String[meetingDescriptions.size()]);
							AlertDialog.Builder dlg = new AlertDialog.Builder(MainActivity.this);
							dlg.setItems(items, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									app.play(R.raw.click);
									
									// The chosen meeting becomes current with its first race
									// selected; a meeting without races keeps the previous race
									// id.
									int meetingId = meetings.get(which).MeetingId;
									app.setMeetingId(meetingId);
									if (meetings.get(which).Races.length > 0) {
										int raceId = meetings.get(which).Races[0].RaceId;
										app.setRaceId(raceId);
									}
									// reset to NextToGo view
									Utils.predictionShown = false;
									MainActivity.this.onMeetingChanged();
								}
							});
							dlg.show();
						}
					}
				}
			});
		}
	}
	
	/**
	 * Tapping the country lists the calendar's countries; choosing one moves to that country's
	 * first meeting and its first race.
	 */
	private void registerCountryClickEvent() {
		TextView currentCountry = (TextView) findViewById(R.id.country);
		if (currentCountry != null) {
			currentCountry.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					app.play(R.raw.click);
					// Nothing to choose from until the calendar has loaded.
					if (app.getRaceCalendar() == null) return;
					
					AlertDialog.Builder dlg = new AlertDialog.Builder(MainActivity.this);
					final ArrayAdapter<String> adapter = new ArrayAdapter<String>(MainActivity.this,
							                                                      android.R.layout.simple_list_item_1,
							                                                      app.getRaceCalendar().getCountries());
					// A list of fewer than two countries offers no alternative, so only a toast is
					// shown.
					if(adapter.getCount() < 2) {
						Toast.makeText(MainActivity.this, "No other countries available.", Toast.LENGTH_SHORT).show();
					}
					else {
						dlg.setAdapter(adapter, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								RaceCalendar calendar = app.getRaceCalendar();
								if (calendar != null && calendar.Success) {
									String country = adapter.getItem(which);
									Meeting meeting = calendar.getFirstMeetingByCountry(country);
	
									app.setMeetingId(meeting.MeetingId);
	
									// Select First Race
									if (meeting.Races.length > 0) {
										int raceId = meeting.Races[0].RaceId;
										app.setRaceId(raceId);
									}

									// reset to NextToGo view
									Utils.predictionShown = false;
									// With the new ids stored, updateData forces a calendar
									// request and the header is painted at once from the cached
									// calendar. onMeetingChanged below runs even when the calendar
									// was missing or unsuccessful, so next-to-go is refreshed in
									// either case.
									updateData(true);
									updateHeader(calendar);
								}
								MainActivity.this.onMeetingChanged();
							}
						});
						dlg.show();
					}
				}
			});
		}
	}

	/**
	 * Finds the embedded activity behind the displayed flipper child through its tag and asks it
	 * to refresh. It needs initContentView to have filled the flipper, and the cast requires that
	 * activity to be a RacingBaseActivity.
	 */
	private void updateCurrentActivityData(Boolean forceUpdate) {
		int position = mFlipper.getDisplayedChild();
		View view = mFlipper.getChildAt(position);  
		String currentActivityId = view.getTag().toString();
		
		LocalActivityManager lam = getLocalActivityManager();
		RacingBaseActivity activity = (RacingBaseActivity) lam.getActivity(currentActivityId);

		System.out.println("Update data from MainActivity");
		activity.updateData(forceUpdate);
	}
	
	/**
	 * Starts each embedded activity once under the string of its resource id and adds its decor
	 * view to the flipper, tagged with the same string; gotoActivity and the swipe handlers find
	 * pages by these tags. It then shows next-to-go without animation and forces its first load.
	 * The children end up in embedActivityIds order: next-to-go at 0, fast form at 1, prediction
	 * at 2, today's meeting at 3.
	 */
	private void initContentView() {
		ViewFlipper contentView = (ViewFlipper) findViewById(R.id.viewFlipper);
		LocalActivityManager lam = getLocalActivityManager();

		for (int i = 0; i < embedIntents.length; i++) {
			Window window = lam.startActivity(String.valueOf(embedActivityIds[i]), embedIntents[i]);
			View view = window.getDecorView();
			view.setTag(String.valueOf(embedActivityIds[i]));
			contentView.addView(view);
		}

		gotoActivity(R.string.next_to_go, false);
		updateCurrentActivityData(true);
	}

	/**
	 * Adds the advertisement page at index position, so every child from that index onward moves
	 * one place right. For example, with four pages and position 2, prediction moves to 3 and
	 * today's meeting to 4.
	 */
	private void insertAdvertisementToContentView(int position) {
		ViewFlipper contentView = (ViewFlipper) findViewById(R.id.viewFlipper);
		LocalActivityManager lam = getLocalActivityManager();

		Window window = lam.startActivity(String.valueOf(R.string.advertisement), new Intent(this,
				AdvertisementActivity.class));
		View view = window.getDecorView();
		view.setTag(String.valueOf(R.string.advertisement));
		contentView.addView(view, position);
	}

	/**
	 * Asks the manager for the advertisement activity under the same id that
	 * insertAdvertisementToContentView used, then removes that window's decor view from the
	 * flipper.
	 */
	private void removeAdvertisementFromContentView() {
		ViewFlipper contentView = (ViewFlipper) findViewById(R.id.viewFlipper);
		LocalActivityManager lam = getLocalActivityManager();

		Window window = lam.startActivity(String.valueOf(R.string.advertisement), new Intent(this,
			AdvertisementActivity.class));
		View view = window.getDecorView();
		view.setTag(String.valueOf(R.string.advertisement));
		contentView.removeView(view);
	}
	
	/**
	 * The menu layout's width doubles as the visibility flag: showMenu sets it to the menu width,
	 * and hideMenuInternal sets it to 0.
	 */
	public Boolean isMenuVisible() {
		LayoutParams params = menuLayout.getLayoutParams();
		return (params.width > 0);
	}
	
	private void switchMenu() {
		showMenu(!isMenuVisible());
	}
	
    /**
     * Hides the menu at once, with no animation; used before leaving for a separate activity.
     */
    private void hideMenuInternal() {
		LayoutParams params = menuLayout.getLayoutParams();
		params.width = 0;
		menuLayout.setLayoutParams(params);
    }

	/**
	 * Opening sets the width first, then slides the root view in from minus the menu width.
	 * Closing slides first and zeroes the width only in onAnimationEnd, so the menu stays laid out
	 * while it moves out, and isMenuVisible keeps reporting true until then.
	 */
	public void showMenu(Boolean show) {

		if (show) {
			LayoutParams params = menuLayout.getLayoutParams();
			params.width = getMenuWidth();
			menuLayout.setLayoutParams(params);

			Animation animation = animationShowMenu();
			rootView.startAnimation(animation);
		} else {
			Animation animation = animationHideMenu();
			animation.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					rootView.clearAnimation();
					hideMenuInternal();
				}
			});
			rootView.startAnimation(animation);
		}
	}

	/**
	 * The hardware menu key toggles the side menu; returning false keeps the system options menu
	 * from showing.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		switchMenu();
		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Separate activities from the side menu are started with
		// R.integer.resultcode_language_changed as the request code, and the result code is
		// compared here with that resource id and with R.integer.resultcode_notificaton_removed.
		// On a language change the configuration is reapplied and the calendar requested. Unlike
		// updateDataImpl, the menus, header and shown page are rebuilt whether or not the calendar
		// changed.
		if (resultCode == R.integer.resultcode_language_changed){
			app.updateActivityLanguageConfig();
			
			// Update header
			app.requestRaceData(RacingApplication.REQUEST_CALENDAR, new RacingApplication.RaceDataCallback() {
	
				@Override
				public void onReceiveRaceCalendar(RaceCalendar data,
						Boolean hasChanged) {
					reinitSideMenu();
					updateHeader(data);
					updateCurrentActivityData(true);
				}
	
				@Override
				public void onReceiveRaceFastForm(RaceFastForm data,
						Boolean hasChanged) {
					// The fast-form and race-detail callbacks repaint the header from the calendar
					// the application already holds.
					updateHeader(app.getRaceCalendar());
				}
	
				@Override
				public void onReceiveRaceDetail(RaceDetail data, Boolean hasChanged) {
					updateHeader(app.getRaceCalendar());
				}
	
				@Override
				public void onReceiveRaceError(String[] messages) {
					Toast.makeText(MainActivity.this, messages[0], Toast.LENGTH_LONG).show();
				}
	
				@Override
				public void onReceiveRacePrediction(
						RacePrediction data, Boolean hasChanged) {
				}
	
				@Override
				public void onReceiveAdvertisement(
						RaceAdvertisement data, Boolean hasChanged) {
				}
			});
		}

		// Child 0 is always next-to-go: showNext inserts advertisements after the shown page, and
		// showPrev inserts only when the shown index is above 0, so no insertion lands at index 0.
		if (resultCode == R.integer.resultcode_notificaton_removed) {
			View view = mFlipper.getChildAt(0);
			String currentActivityId = view.getTag().toString();
			
			LocalActivityManager lam = getLocalActivityManager();
			RacingBaseActivity activity = (RacingBaseActivity) lam.getActivity(currentActivityId);

			activity.updateData(true);
		}
	}

	/**
	 * Fills both side lists and wires their clicks; onCreate runs it once. reinitSideMenu later
	 * swaps only the adapters, so the click listeners and the meetings-list height set here stay
	 * in force.
	 */
	protected void initSideMenu() {
		List<MenuItem> menuItems = getMenuItems();
		mainMenu.setAdapter(new MenuItemsAdapter(menuItems));
		mainMenu.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		mainMenu.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				app.play(R.raw.click);

				MenuItem item = (MenuItem) parent.getItemAtPosition(position);

				// Choosing next-to-go selects the first race, in array order, whose UTC time is
				// still ahead. If every race has started, or no calendar has loaded, the race id is
				// left unchanged.
				if (item.title.equals(getString(R.string.next_to_go)) && app.getRaceCalendar() != null) {
					GregorianCalendar gcal = new GregorianCalendar();
					for (Race race : app.getRaceCalendar().getMeetingById(app.getMeetingId()).Races) {
						if (race.UtcRaceTime.getTime() > gcal.getTimeInMillis()) {
							app.setRaceId(race.RaceId);
							break;
						}
					}
				}
				
				// Embedded rows animate the menu closed and flip pages. Other rows hide the menu
				// instantly and start their intent for a result, which onActivityResult handles;
				// the link row's intent comes from a parsed URI.
				if (item.embeded) {
					showMenu(false);
					gotoActivity(item.activityId, false);
				} else {
					hideMenuInternal();
					startActivityForResult(item.intent, R.integer.resultcode_language_changed);
					
					overridePendingTransition(R.anim.slide_in_rtl, R.anim.no_move);
				}
			}
		});
		
		List<MenuItem> raceItems = getRaceItems();
		
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		int menuItemHeight = getResources().getDimensionPixelSize(R.dimen.menu_itemheight);
		// The meetings list shows as many rows as it has items, capped at the screen height in
		// rows minus 7 but never below 2. Example: an 800 px screen and 50 px rows give 16 - 7 = 9
		// rows. With 12 meetings the list is 9 × 50 = 450 px and scrolls; with 1 meeting it is 50
		// px, and with none 0 px.
		int raceMenuHeight = Math.min(raceItems.size(), Math.max(2, display.getHeight()/menuItemHeight - 7)) * menuItemHeight; 
		
		ListView racesList = (ListView) findViewById(R.id.racesList);
		LayoutParams params = racesList.getLayoutParams();
		params.height = raceMenuHeight;
		racesList.setLayoutParams(params);
		racesList.setAdapter(new MenuItemsAdapter(raceItems));
		racesList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				app.play(R.raw.click);
				
				showMenu(false);
				
				// Row positions match getMeetingsByCountry for the current meeting's country, the
				// same list getRaceItems turned into rows, so position picks the tapped meeting.
				RaceCalendar calendar = app.getRaceCalendar();
				if (calendar != null && calendar.Success) {
					String country = calendar.getMeetingById(app.getMeetingId()).Country;
					Meeting meeting = calendar.getMeetingsByCountry(country).get(position);

					int meetingId = meeting.MeetingId;
					app.setMeetingId(meetingId);
					if (meeting.Races.length > 0) {
						int raceId = meeting.Races[0].RaceId;
						app.setRaceId(raceId);
					}
				
					updateHeader(calendar);
				}
				// Runs even without a successful calendar, so the shown page always moves to or
				// refreshes next-to-go.
				MainActivity.this.onMeetingChanged();
			}
		});
	}
	
	/**
	 * Rebuilds both adapters so the titles follow the current language and meeting list.
	 */
	protected void reinitSideMenu() {
		List<MenuItem> menuItems = getMenuItems();
		mainMenu.setAdapter(new MenuItemsAdapter(menuItems));
		
		ListView racesList = (ListView) findViewById(R.id.racesList);
		List<MenuItem> raceItems = getRaceItems();
		racesList.setAdapter(new MenuItemsAdapter(raceItems));
	}

	/**
	 * Menu slides move the root view by exactly the menu width over 300 ms. animationHideMenu goes
	 * from 0 to minus the width, and animationShowMenu goes the other way.
	 */
	protected Animation animationHideMenu() {
		Animation outtoLeft = new TranslateAnimation(
			Animation.ABSOLUTE, 0.0f,
			Animation.ABSOLUTE, -getMenuWidth(),
			Animation.RELATIVE_TO_PARENT, 0.0f,
			Animation.RELATIVE_TO_PARENT, 0.0f);

		outtoLeft.setDuration(300);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;
	}

	protected Animation animationShowMenu() {
		Animation inFromLeft = new TranslateAnimation(
			Animation.ABSOLUTE, -getMenuWidth(),
			Animation.ABSOLUTE, 0.0f,
			Animation.RELATIVE_TO_PARENT, 0.0f,
			Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromLeft.setDuration(300);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		return inFromLeft;
	}

	/**
	 * Page transitions move by one full parent width (RELATIVE_TO_PARENT 1.0) over 500 ms.
	 * gotoActivity pairs inFromRight with outToLeft for forward moves, and inFromLeft with
	 * outToRight for backward ones.
	 */
	protected Animation inFromRightAnimation() {

		Animation inFromRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromRight.setDuration(500);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
	}

	protected Animation outToLeftAnimation() {
		Animation outtoLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				-1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoLeft.setDuration(500);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;
	}

	protected Animation inFromLeftAnimation() {
		Animation inFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromLeft.setDuration(500);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		return inFromLeft;
	}

	protected Animation outToRightAnimation() {
		Animation outtoRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				+1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoRight.setDuration(500);
		outtoRight.setInterpolator(new AccelerateInterpolator());
		return outtoRight;
	}

	/**
	 * Defaults to an animated switch.
	 */
	public void gotoActivity(int activityId) {
		gotoActivity(activityId, true);
	}

	/**
	 * Scans the flipper for the child whose tag equals the string of activityId and flips to it;
	 * with no match nothing changes. Today's meeting is always shown without animation. The
	 * direction follows index order: a target left of the shown child (fromPosition > i) slides in
	 * from the left. Example: with 2 shown and target 0, the pair is inFromLeft and outToRight.
	 */
	public void gotoActivity(int activityId, boolean withAnimation) {
		LocalActivityManager lam = getLocalActivityManager();
		
		Boolean isTodayMeeting = activityId == R.string.todays_meeting;
		if (isTodayMeeting) withAnimation = false;

		final int fromPosition = mFlipper.getDisplayedChild();
        for (int i = 0; i < mFlipper.getChildCount(); i++) {
			View view = mFlipper.getChildAt(i);  
			String currentActivityId = view.getTag().toString();
			final Activity activity = lam.getActivity(currentActivityId);

			if (currentActivityId.equals(String.valueOf(activityId))) {
				if (withAnimation) {
					if (fromPosition > i) {
						mFlipper.setInAnimation(inFromLeftAnimation());
						mFlipper.setOutAnimation(outToRightAnimation());
					} else {
						mFlipper.setInAnimation(inFromRightAnimation());
						mFlipper.setOutAnimation(outToLeftAnimation());
					}
				} else {
					mFlipper.setInAnimation(null);
					mFlipper.setOutAnimation(null);
				}
				mFlipper.setDisplayedChild(i);

				switchHeader(isTodayMeeting);

				// The refresh runs when the in-animation ends, or at once when the switch is
				// unanimated. The listener attaches to the animation object just set, and each
				// animated call creates new animations, so listeners do not pile up.
				if (activity instanceof RacingBaseActivity) {
					Animation animation = mFlipper.getInAnimation();
					if (animation != null) {
						animation.setAnimationListener(new AnimationListener() {
							@Override
							public void onAnimationStart(Animation arg0) {
							}

							@Override
							public void onAnimationRepeat(Animation arg0) {
							}

							@Override
							public void onAnimationEnd(Animation arg0) {
								if (activity instanceof PredictionActivity) {
									Utils.predictionShown = true;
								}
								// Fast form reloads unforced only when it reports a selected track
								// and the application's dry-or-wet flag is set; otherwise the
								// reload is forced. Prediction also marks Utils.predictionShown,
								// and every other page gets an unforced refresh.
								if (activity instanceof FastFormActivityNew){
									if (((FastFormActivityNew) activity).isSelectedTrack() && app.getTrackDryOrWet()){
										((RacingBaseActivity) activity).updateData(false);
									}
									else
										((RacingBaseActivity) activity).updateData(true);
								}
								else
									((RacingBaseActivity) activity).updateData(false);
							}
						});
					} else {
						// Without animation every page, fast form included, gets an unforced
						// refresh.
						if (activity instanceof PredictionActivity) {
							Utils.predictionShown = true;
						}
						((RacingBaseActivity) activity).updateData(false);
					}
				}
			}
		}
	}
	
	/**
	 * Row order is fixed: the four embedded pages come first at positions 0 to 3, which the
	 * position <= 3 test in MenuItemsAdapter depends on, then horse alerts, settings and the link.
	 * Embedded rows never use their intent, because gotoActivity finds the page by activityId. The
	 * link row is added only if link_url parses as a URI; otherwise the list ends at six rows.
	 */
	private List<MenuItem> getMenuItems() {
		ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
		menuItems.add(new MenuItem(Color.BLACK, R.drawable.ic_ntg, getString(R.string.next_to_go), new Intent(this,
				NextToGoActivity.class), true, R.string.next_to_go));
		menuItems.add(new MenuItem(Color.BLACK, R.drawable.ic_today_meeting, getString(R.string.todays_meeting), new Intent(this,
				TodayMeetingActivity.class), true, R.string.todays_meeting));
		menuItems.add(new MenuItem(Color.BLACK, R.drawable.ic_fast_form, getString(R.string.fast_form), new Intent(this,
				FastFormActivity.class), true, R.string.fast_form));
		menuItems.add(new MenuItem(Color.BLACK, R.drawable.ic_prediction, getString(R.string.prediction), new Intent(
				this, PredictionActivity.class), true, R.string.prediction));
		menuItems.add(new MenuItem(Color.BLACK, R.drawable.ic_book, getString(R.string.horse_alerts), new Intent(this,
				BlackBookActivity.class), false, 0));
		menuItems.add(new MenuItem(Color.BLACK, R.drawable.ic_settings, getString(R.string.settings), new Intent(this,
				SettingsActivity.class), false, 0));

		try {
			menuItems.add(new MenuItem(Color.BLACK, R.drawable.ic_links, getString(R.string.link_text), Intent.parseUri(
					getString(R.string.link_url), 0), false, 0));
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

		return menuItems;
	}
	
	/**
	 * Builds one white row per meeting in the current meeting's country, titled with the long-date
	 * form of its date; every row carries the next-to-go id. Returns an empty list while no
	 * calendar or meeting array is loaded.
	 */
	private List<MenuItem> getRaceItems() {
		List<MenuItem> list = new ArrayList<MenuItem>();		
		
		RaceCalendar calendar = app.getRaceCalendar();
		if (calendar != null && calendar.Meetings != null) {
			String country = calendar.getMeetingById(app.getMeetingId()).Country;
			SimpleDateFormat curFormater = new SimpleDateFormat(getString(R.string.format_longdate), app.getDateLocale());
			for (Meeting meeting : calendar.getMeetingsByCountry(country)) {
				MenuItem item = new MenuItem(Color.WHITE,
						                     R.drawable.ic_horse,
						                     curFormater.format(meeting.MeetingDate),
						                     new Intent(this, NextToGoActivity.class), true,
						                     R.string.next_to_go);
				list.add(item);
			}
		}
		return list;
	}
	
	/**
	 * Today's meeting gets a logo header without race, race number or countdown; every other page
	 * shows race, number, title and countdown. The show-all label stays hidden in both cases.
	 */
	protected void switchHeader(Boolean isTodayMeeting) {
		if (isTodayMeeting) {
			findViewById(R.id.topbar_row).setBackgroundResource(R.drawable.bkg_topbar_today_racing);
			findViewById(R.id.btnMenu).setBackgroundResource(R.drawable.btn_menu_grey);
			findViewById(R.id.race).setVisibility(View.GONE);
			findViewById(R.id.raceNumber).setVisibility(View.GONE);
			findViewById(R.id.topbar_left).setBackgroundResource(0);
			findViewById(R.id.topbar_title).setVisibility(View.GONE);
			findViewById(R.id.topbar_logo).setVisibility(View.VISIBLE);
			findViewById(R.id.countdown).setVisibility(View.GONE);
			findViewById(R.id.topbar_showall).setVisibility(View.GONE);
		} else {
			findViewById(R.id.topbar_row).setBackgroundResource(R.drawable.topbar);
			findViewById(R.id.btnMenu).setBackgroundResource(R.drawable.btn_menu_red);
			findViewById(R.id.race).setVisibility(View.VISIBLE);
			findViewById(R.id.raceNumber).setVisibility(View.VISIBLE);
			findViewById(R.id.topbar_left).setBackgroundResource(R.drawable.img_topbarleft);
			findViewById(R.id.topbar_logo).setVisibility(View.GONE);
			findViewById(R.id.topbar_title).setVisibility(View.VISIBLE);
			findViewById(R.id.topbar_showall).setVisibility(View.GONE);
			findViewById(R.id.countdown).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Paints the header for the application's current meeting and race, and also records the
	 * meeting location in currentRaceLocation. A race id of 0 or less changes nothing.
	 */
	protected void updateHeader(RaceCalendar calendar) {
		
		Meeting meeting = calendar.getMeetingById(app.getMeetingId());
		int raceId = app.getRaceId();
		if (raceId > 0) {
			Race race = meeting.getRaceById(raceId);
			
			raceView.setText(R.string.race);
			raceNumberView.setText(String.valueOf(race.RaceNumber));
			
			distanceView.setText(String.valueOf(race.Distance) + getString(R.string.m));
			
			currentRaceLocation = meeting.Location;
			
			locationView.setText(meeting.Location);
			descriptionView.setText(" - " + race.Description);
			if (race.RaceName != null && !race.RaceName.trim().equals("")) {
				racenameView.setText(" - " + race.RaceName);
			} else {
				racenameView.setText("");
			}
			// Strips leading zeros from the display time but keeps the last character: "07:30"
			// becomes "7:30", and "00" becomes "0".
			courseView.setText(" - " + race.DisplayTime.replaceFirst("^0+(?!$)", "") + " - " + race.Course);
			
			// The constructor pattern is replaced by "MMM" and then by "dd", so only the date
			// locale carries over.
			SimpleDateFormat curFormater = new SimpleDateFormat("yyyy/MM/dd", app.getDateLocale());
			curFormater.applyLocalizedPattern("MMM");
			monthView.setText(curFormater.format(meeting.MeetingDate));
			TextView dayView = (TextView) findViewById(R.id.day);
			curFormater.applyLocalizedPattern("dd");
			dayView.setText(curFormater.format(meeting.MeetingDate));
			
			if (meeting.Country.equalsIgnoreCase("Sth Africa"))
				countryView.setText("S. AFRICA");
			else
				countryView.setText(meeting.Country);
			topbar_showall.setText(R.string.topbar_show_all);
			
			// Counts down to the race's UTC start, clamped at 0 for races already under way. The
			// remaining time is split into whole days (capped at 99), hours and minutes, each
			// truncated. Example: 93,784 s left gives 1 day, 2 hours and 3 minutes; 9,000,000 s
			// gives 99 days.
			long diff = race.UtcRaceTime.getTime() - new Date().getTime();
			if (diff < 0)
				diff = 0;
			
			daysTitleView.setText(R.string.countdown_days);
			hourTitleView.setText(R.string.countdown_hours);
			minuteTitleView.setText(R.string.countdown_minutes);

			
			diff = diff / 1000;
			daysView.setText(String.format("%d", Math.min(99, diff / (24 * 60 * 60))));
			diff = diff % (24 * 60 * 60);
			hoursView.setText(String.format("%d", diff / (60 * 60)));
			diff = diff % (60 * 60);
			minutesView.setText(String.format("%d", diff / 60));
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch that reaches the activity goes to the gesture detector, whose result is
		// returned as handled.
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * A fling flips pages when horizontal travel exceeds 100 px and horizontal speed exceeds 100
	 * px/s. A rightward fling (positive velocityX) shows the previous page, and a leftward one
	 * shows the next. When the detector supplies no start event, the x value stored in
	 * Utils.actionDownXValue stands in for it, and a stored value of 0 makes the fling be ignored.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean handled = false;
		if (e1 == null) {
			if (Utils.actionDownXValue == 0) return false;
			if (Math.abs(Utils.actionDownXValue -  e2.getX()) > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
				app.play(R.raw.swoosh);
				if(velocityX > 0){
					showPrev();
				}else{
					showNext();
				}
				handled = true;
			}
		}
		else {
			if (Math.abs(e1.getX() - e2.getX()) > FLING_MIN_DISTANCE
			  && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
				app.play(R.raw.swoosh);
				if(velocityX > 0){
					showPrev();
				}else{
					showNext();
				}
				
				handled = true;
			}
		}
		return handled;
	}

	/**
	 * Moves one page forward with animation while the shown index is below childCount - 2. With
	 * four pages, for example, it moves from 0 or 1 but not from 2.
	 */
	public void showAdvertisement() {
		int position = mFlipper.getDisplayedChild();
		if (position < mFlipper.getChildCount() - 2) {
			View view = mFlipper.getChildAt(position + 1);
			int activityId = Integer.valueOf(view.getTag().toString());
			gotoActivity(activityId);
		}
	}

	/**
	 * Moves one page forward and may splice in an advertisement. Without advertisementAdjust the
	 * shown index must be below childCount - 2, so with the four embedded pages swiping stops at
	 * prediction (index 2) and today's meeting is reached only through the menu. With
	 * advertisementAdjust set, the bound rises by one. Because && binds tighter than ||, the test
	 * reads (!adjust && a) || (adjust && b).
	 */
	public void showNext() {
		position = mFlipper.getDisplayedChild();
		nextPosition = 0;
		if ((!advertisementAdjust) && position < mFlipper.getChildCount() - 2
			|| advertisementAdjust && position < mFlipper.getChildCount() - 1) {

			// Every accepted swipe counts. With advertisementInterval 5, an advertisement appears
			// on swipes 6, 12, 18 and so on, backward swipes included, and only when the
			// application has a non-empty advertisement name list.
			Utils.numberOfSwips++;
			// Insert an advertisement once every (advertisementInterval + 1) swipes
			if (RacingApplication.advertisementNameList != null
					&& RacingApplication.advertisementNameList.size() != 0
					&& Utils.numberOfSwips != 0
					&& Utils.numberOfSwips % (RacingApplication.advertisementInterval + 1) == 0) {
				advertisementAdded = true;
				advertisementAdjust = false;
				// The advertisement is inserted right after the shown page, now occupies position
				// + 1, and is shown next.
				insertAdvertisementToContentView(position + 1);
				View view = mFlipper.getChildAt(position + 1);
				activityId = Integer.valueOf(view.getTag().toString());

				nextPosition = position + 1;

				gotoActivity(activityId);
			} else {
				// The swipe after an advertisement moves to the page beyond it, then removes the
				// advertisement view and sets advertisementAdjust for the following swipe.
				if (advertisementAdded) {
					View view = mFlipper.getChildAt(position + 1);
					activityId = Integer.valueOf(view.getTag().toString());
					gotoActivity(activityId);

					removeAdvertisementFromContentView();
					advertisementAdded = false;
					advertisementAdjust = true;

					nextPosition = position + 1;
				} else if (advertisementAdjust) {
					advertisementAdjust = false;
					View view = mFlipper.getChildAt(position);
					activityId = Integer.valueOf(view.getTag().toString());
					gotoActivity(activityId);

					nextPosition = position;
				} else {
					View view = mFlipper.getChildAt(position + 1);
					activityId = Integer.valueOf(view.getTag().toString());
					gotoActivity(activityId);

					nextPosition = position + 1;
				}
			}

			// predictionShown becomes true when the new index is childCount - 2, which is
			// prediction when only the four pages are present, or childCount - 1 while
			// advertisementAdjust is set; again && binds tighter than ||.
			if (nextPosition == mFlipper.getChildCount() - 2 || nextPosition == mFlipper.getChildCount() - 1
					&& advertisementAdjust) {
				Utils.predictionShown = true;
			} else
				Utils.predictionShown = false;
			}
	}

	/**
	 * Mirrors showNext, moving backward. Its locals activityId and nextPosition shadow the fields,
	 * which stay untouched. The lower bound is index 0, or 1 while advertisementAdjust is set.
	 */
	public void showPrev() {
		int position = mFlipper.getDisplayedChild();
		if (!advertisementAdjust && position > 0 || advertisementAdjust && position > 1) {
			int activityId;
			int nextPosition;
			// Here advertisements appear on every sixth counted swipe, a fixed 6 rather than
			// advertisementInterval + 1. Example: a counter at 11 before this swipe becomes 12 and
			// inserts one.
			Utils.numberOfSwips++;
			if (RacingApplication.advertisementNameList != null
				&& RacingApplication.advertisementNameList.size() != 0
				&& Utils.numberOfSwips != 0 && Utils.numberOfSwips % 6 == 0) {
				advertisementAdded = true;

				advertisementAdjust = false;

				// Inserts at the shown index, which pushes the shown page right by one, then
				// displays the advertisement, so it sits just before the page the swipe started
				// on.
				insertAdvertisementToContentView(position);
				View view = mFlipper.getChildAt(position);
				activityId = Integer.valueOf(view.getTag().toString());
				gotoActivity(activityId);

				nextPosition = position;
			} else {
				// After an advertisement, steps back one and removes it; advertisementAdjust stays
				// cleared on this path.
				if (advertisementAdded) {
					View view = mFlipper.getChildAt(position - 1);
					activityId = Integer.valueOf(view.getTag().toString());
					gotoActivity(activityId);

					removeAdvertisementFromContentView();
					advertisementAdded = false;
					advertisementAdjust = false;

					nextPosition = position - 1;
				} else if (advertisementAdjust) {
					// With advertisementAdjust set, the backward target is two indices down.
					advertisementAdjust = false;

					View view = mFlipper.getChildAt(position - 2);
					activityId = Integer.valueOf(view.getTag().toString());
					gotoActivity(activityId);

					nextPosition = position - 2;
				} else {
					View view = mFlipper.getChildAt(position - 1);
					activityId = Integer.valueOf(view.getTag().toString());
					gotoActivity(activityId);

					nextPosition = position - 1;
				}
			}

			// Only childCount - 2 marks prediction as shown on backward moves.
			if (nextPosition == mFlipper.getChildCount() - 2) {
				Utils.predictionShown = true;
			} else
				Utils.predictionShown = false;
		}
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
		boolean handled = false;
		// While the menu is open, a tap to the right of the menu width closes it; other taps go
		// unhandled.
		if (isMenuVisible() && e.getX() > getMenuWidth()) {
			app.play(R.raw.click);
			showMenu(false);
			handled = true;
		}
		return handled;
	}
	
	/**
	 * Flags NextToGoActivity to refresh its next meeting and clears predictionShown. If next-to-go
	 * is already shown, its data is force-refreshed; otherwise flipping to it without animation
	 * triggers its refresh through gotoActivity.
	 */
	private void onMeetingChanged() {
		
		NextToGoActivity.refreshNextMeeting = true;
		int position = mFlipper.getDisplayedChild();

		View view = mFlipper.getChildAt(position);
		String currentActivityId = view.getTag().toString();
		Utils.predictionShown = false;
		if (currentActivityId.equalsIgnoreCase(String.valueOf(R.string.next_to_go))) {
			updateData(true);
		}
		else {
			gotoActivity(R.string.next_to_go, false); 
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
