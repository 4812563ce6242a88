/*
 * Shows the runner table for the current race of the selected meeting and lets the user mark
 * horses for a reminder. On resume, updateData from the base class calls updateDataImpl, which
 * first moves the app's race id to the next race by time, then requests race details and rebuilds
 * the table in showData. Ticking a row's checkbox in onCheckedChanged schedules or cancels an
 * alarm broadcast, writes or removes preference entries keyed by horse id plus race time, and adds
 * or deletes a calendar event. Horizontal flings on the content view page the parent MainActivity,
 * and a tap closes its menu.
 */
package com.norvotia.fastform;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.norvotia.fastform.common.Utils;
import com.norvotia.fastform.lib.FontfaceCache;
import com.norvotia.fastform.model.Meeting;
import com.norvotia.fastform.model.Race;
import com.norvotia.fastform.model.RaceAdvertisement;
import com.norvotia.fastform.model.RaceCalendar;
import com.norvotia.fastform.model.RaceDetail;
import com.norvotia.fastform.model.RaceFastForm;
import com.norvotia.fastform.model.RacePrediction;
import com.norvotia.fastform.model.Runner;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * Acts as its own listener for row checkboxes and for taps on their containers, so both routes end
 * in onCheckedChanged.
 */
public class NextToGoActivity extends RacingBaseActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    /**
     * A fling must exceed both thresholds: distance in pixels along x and speed in pixels per
     * second along x.
     */
    private static final int FLING_MIN_VELOCITY = 100;
    private static final int FLING_MIN_DISTANCE = 100;
    private GestureDetector mGestureDetector;
    private int rowTextSize;
    private int titleTextSize;
    private RacingApplication app;
    /**
     * Horse names of rows currently ticked; filled from stored flags in showData and kept in step
     * with each toggle in onCheckedChanged.
     */
    private Set<String> tags;

    /**
     * Static, so every instance shares it; while true, the next hasNextRaceChanged call recomputes
     * the race and clears it, so later calls skip the lookup until it is set true again.
     */
    public static boolean refreshNextMeeting = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Pixel sizes, later applied with COMPLEX_UNIT_PX so they are not scaled a second time.
        rowTextSize = getResources().getDimensionPixelSize(R.dimen.nextToGoRowTextSize);
        titleTextSize = getResources().getDimensionPixelSize(R.dimen.nextToGoRowTitleSize);

        app = (RacingApplication) getApplicationContext();
        tags = new HashSet<String>();

        setContentView(R.layout.activity_next_to_go);

        // Bind OnTouch for Swipe gesture event
        View contentView = findViewById(R.id.contentView);
        mGestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                boolean isFling = false;
                // A finger moving left by more than 100 px, e.g. from x 400 to x 250 with velocity
                // -800, pages forward; the mirror movement pages back.
                if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
                    // Flip to right
                    app.play(R.raw.swoosh);
                    ((MainActivity) getParent()).showNext();
                    isFling = true;
                } else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
                    // Flip to left
                    app.play(R.raw.swoosh);
                    ((MainActivity) getParent()).showPrev();
                    isFling = true;
                }
                return isFling;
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
                boolean isClick = false;
                MainActivity mainActivity = (MainActivity)getParent();
                // A tap counts as handled only while the parent's menu is open, and it then closes
                // the menu.
                if (mainActivity.isMenuVisible()) {
                    app.play(R.raw.click);
                    mainActivity.showMenu(false);
                    isClick = true;
                }
                return isClick;
            }

        });
        // Routing raw touches through the detector is what turns swipes on the content into page
        // changes.
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
            }
        });

        // Both header rows get the condensed font here; their text and widths are set later in
        // showData.
        TableRow ntgHeaderRow = (TableRow) findViewById(R.id.ntgHeaderRow);
        for (int i = 0; i < ntgHeaderRow.getChildCount(); i++) {
            TextView headerCell = (TextView) ntgHeaderRow.getChildAt(i);
            headerCell.setTypeface(FontfaceCache.get(this, "HelveticaNeueLTStd-Cn"));
        }
        // Set Header row
        TableRow topHeaderRow = (TableRow) findViewById(R.id.header_row);
        for (int i = 0; i < topHeaderRow.getChildCount(); i++) {
            TextView headerCell = (TextView) topHeaderRow.getChildAt(i);
            headerCell.setTypeface(FontfaceCache.get(this, "HelveticaNeueLTStd-Cn"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume already runs on the UI thread, so this update runs right away; forceUpdate
        // false leaves the decision to reload to the base class and hasNextRaceChanged.
        runOnUiThread(new Runnable() {
            public void run() {
                updateData(false);
            }
        });
    }

    /**
     * Returns true only when it has just moved the app's race id; the current meeting's races go
     * into a TreeSet ordered by Race's own comparison.
     */
    private boolean hasNextRaceChanged() {
        if (refreshNextMeeting) {
            refreshNextMeeting = false;

            // 获取下一场比赛
            TreeSet<Race> races = new TreeSet<Race>();

            // The meeting is looked up by the app's current meeting id and may be absent, which
            // leaves the set empty so both searches below return null.
            RaceCalendar racingCalendarData = app.getRaceCalendar();

            final GregorianCalendar gcal = new GregorianCalendar();

            Meeting meeting = racingCalendarData.getMeetingById(app.getMeetingId());
            if (meeting != null && meeting.Races != null && meeting.Races.length != 0) {
                for (Race race : meeting.Races) {
                    races.add(race);
                }
            }

            // A probe Race holding only the current time; ceiling gives the first race ordered at
            // or after it, floor the last one at or before it.
            Race tempRace = new Race();
            tempRace.UtcRaceTime = gcal.getTime();

            Race nextRace = races.ceiling(tempRace);

            // 更新比赛ID号，返回true
            if (nextRace != null && nextRace.RaceId != app.getRaceId()) {
                app.setRaceId(nextRace.RaceId);
                return true;
            } else if (nextRace == null) {
                // 下一场比赛为空，换成上一场比赛
                Race previousRace = races.floor(tempRace);

                // 更新比赛ID号，返回true
                if (previousRace != null && previousRace.RaceId != app.getRaceId()) {
                    app.setRaceId(previousRace.RaceId);
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    protected void updateDataImpl(final Boolean forceUpdate) {

        // Reloads when the race id moved or the caller forces it; otherwise the table on screen
        // stays as it is.
        if (hasNextRaceChanged() || forceUpdate) {
            showProgress(true);
            app.updateActivityLanguageConfig();
            // Only the detail and error callbacks do work, and each hides the progress bar.
            app.requestRaceData(
                    RacingApplication.REQUEST_RACEDETAILS,
                    new RacingApplication.RaceDataCallback() {
                        @Override
                        public void onReceiveRaceCalendar(RaceCalendar data, Boolean hasChanged) {
                        }

                        @Override
                        public void onReceiveRaceFastForm(RaceFastForm data, Boolean hasChanged) {
                        }

                        @Override
                        public void onReceiveRaceDetail(RaceDetail data, Boolean hasChanged) {
                            showProgress(false);
                            ((MainActivity) getParent()).updateHeader(app.getRaceCalendar());
                            // The header is refreshed on every reply, but the table is rebuilt
                            // only for new data or a forced update.
                            if (hasChanged || forceUpdate) {
                                showData(data);
                            }
                        }

                        @Override
                        public void onReceiveRaceError(String[] messages) {
                            showProgress(false);
                            // Only the first message is shown.
                            Toast.makeText(NextToGoActivity.this, messages[0], Toast.LENGTH_LONG).show();
                        }

						@Override
						public void onReceiveRacePrediction(RacePrediction data,
								Boolean hasChanged) {
						}

                        @Override
                        public void onReceiveAdvertisement(RaceAdvertisement raceAdvertisement, Boolean hasChanged) {
                        }
                    }
            );
        }
    }

    /**
     * GONE rather than INVISIBLE, so the hidden bar frees its space.
     */
    protected void showProgress(Boolean visible) {
        ProgressBar bar = (ProgressBar) this.findViewById(R.id.progressBar);
        if (visible) {
            bar.setVisibility(View.VISIBLE);
        } else {
            bar.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the progress bar, does nothing in the background, then runs updateData(false) on the
     * UI thread and hides the bar.
     */
    class SetupNextToGoActivity extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected String doInBackground(String... strings) {
            return null;
        }


        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            updateData(false);
            showProgress(false);
        }
    }


    @SuppressWarnings("deprecation")
    protected void showData(RaceDetail raceDetail) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final TableLayout ntgView = (TableLayout) findViewById(R.id.ntg);

        // Keeps child 0, the header row, and drops every runner row and the previous bottom line
        // before rebuilding.
        ntgView.removeViews(1, ntgView.getChildCount() - 1);

        // Runs once after the next layout pass, when the header cells have real widths, and copies
        // each cell's width and text into the top header row so the two line up; removing the
        // listener first stops it from running on later layouts.
        ntgView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ntgView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                TableRow ntgHeaderRow = (TableRow) findViewById(R.id.ntgHeaderRow);
                TableRow topHeaderRow = (TableRow) findViewById(R.id.header_row);
                for (int i = 0; i < ntgHeaderRow.getChildCount(); i++) {
                    TextView ntgCell = (TextView) ntgHeaderRow.getChildAt(i);
                    TextView topCell = (TextView) topHeaderRow.getChildAt(i);
                    topCell.setWidth(ntgCell.getWidth());
                    topCell.setText(ntgCell.getText());
                    topCell.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
                }
            }
        });

        // 设置标题文本，以使用新的语言
        String[] titleHeaderRow = new String[] {
                getString(R.string.ntg_bb),
                getString(R.string.ntg_no),
                getString(R.string.ntg_form),
                getString(R.string.ntg_horsename),
                getString(R.string.ntg_total),
                getString(R.string.ntg_a),
                getString(R.string.ntg_kg),
                getString(R.string.ntg_d),
                getString(R.string.ntg_g),
                getString(R.string.ntg_jockey),
                getString(R.string.ntg_wp),
                getString(R.string.ntg_trainer),
                getString(R.string.ntg_pp)
        };
        // Header text is reset on each rebuild so a language change shows; the header row must
        // have no more than the 13 titles listed, in this order.
        TableRow ntgHeaderRow = (TableRow) findViewById(R.id.ntgHeaderRow);
        for (int i = 0; i < ntgHeaderRow.getChildCount(); i++) {
            TextView headerCell = (TextView) ntgHeaderRow.getChildAt(i);
            headerCell.setText(titleHeaderRow[i]);
        }

        int language = app.getLanguage();

        // One row per runner, in the order the detail lists them.
        Runner[] runners = raceDetail.Runners;
        for (int n = 0; n < runners.length; n++) {
            Runner runner = runners[n];

            // Add new row
            TableRow row = (TableRow) inflater.inflate(R.layout.layout_ntg_row, ntgView, false);

            // Set background image
            if ((n & 1) == 1) {
                // Odd indices get the grey background, so the second, fourth and later alternate
                // rows are striped.
                row.setBackgroundResource(R.drawable.row_grey);
            }

            // Set notification flag
            boolean horseNotification = sp.contains("#" + runner.HorseId + raceDetail.UtcRaceTime.getTime());
            // The stored flag key is '#' + horse id + race time in ms, the same key
            // onCheckedChanged builds from items[0] + items[3].
            CheckBox bbView = (CheckBox) row.findViewById(R.id.ntg_bb);
            // The state is restored before the listener is attached below, so restoring a ticked
            // box does not schedule another alarm or calendar event.
            bbView.setChecked(horseNotification);
            if (horseNotification) {
                tags.add(runner.HorseName);
            }
            // Comma-joined fields read back by index in onCheckedChanged: 0 is '#' + horse id, 1
            // and 2 the two horse names, 3 the race time in ms, 4 the race id, 5 the location, 6
            // the display time.
            bbView.setTag("#" + runner.HorseId + "," + runner.HorseNameE + "," + runner.HorseNameC + "," + raceDetail.UtcRaceTime.getTime() + "," + raceDetail.raceId + "," + MainActivity.currentRaceLocation + "," + raceDetail.DisplayTime);
            bbView.setOnCheckedChangeListener(this);
            
            // Set add to calendar for automatically create reminder
            View ntg_bb_container = row.findViewById(R.id.ntg_bb_container);
            if (ntg_bb_container != null) {
                // Tapping anywhere in the container toggles the checkbox through onClick.
                ntg_bb_container.setOnClickListener(this);
            }
            
            // Update row content.
            int rowHeight = 0;

            updateRowItem(row, R.id.ntg_no, String.valueOf(runner.RunnerNumber), rowHeight);
            updateRowItem(row, R.id.ntg_form, runner.Last6Form, rowHeight);
            // Language 0 shows HorseNameE; any other value shows HorseNameC.
            updateRowItem(row, R.id.ntg_horsename, language == 0 ? runner.HorseNameE : runner.HorseNameC, rowHeight);
            updateRowItem(row, R.id.ntg_total, runner.TotalForm, rowHeight);
            updateRowItem(row, R.id.ntg_a, String.valueOf(runner.Age), rowHeight);
            // The cast drops the fraction, so 57.5 shows as 57.
            updateRowItem(row, R.id.ntg_kg, String.valueOf((int) runner.CarryWeight), rowHeight);
            updateRowItem(row, R.id.ntg_d, String.valueOf(runner.BarrierDraw), rowHeight);
            updateRowItem(row, R.id.ntg_g, runner.Gear, rowHeight);
            updateRowItem(row, R.id.ntg_jockey, runner.JockeyName, rowHeight);
            updateRowItem(row, R.id.ntg_wp, runner.JockeyWinPercent, rowHeight);
            updateRowItem(row, R.id.ntg_trainer, runner.TrainerName, rowHeight);
            updateRowItem(row, R.id.ntg_pp, runner.TrainerWinPercent, rowHeight);

            ntgView.addView(row);
        }

        // Add the bottom line
        View bottomLineView = new View(this);
        // A 1 dp grey line closes the table; its height is converted to pixels for the current
        // screen density.
        bottomLineView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dip2px(this, 1)));
        bottomLineView.setBackgroundColor(Color.rgb(207, 207, 207));
        ntgView.addView(bottomLineView);
    }

    /**
     * Applies rowTextSize in pixels, a 5 px left pad on the name, jockey and trainer columns, and
     * the condensed font, and strips every '%' from the text, so '23%' shows as 23.
     */
    private void updateRowItem(TableRow row, int id, String field, int textSize) {
        // Update row columns.
        TextView view = (TextView) row.findViewById(id);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, rowTextSize);
        // Hack the padding here.
        if (id == R.id.ntg_horsename || id == R.id.ntg_jockey || id == R.id.ntg_trainer) {
            view.setPadding(5, 0, 0, 0);
        }
        view.setText(field.replace("%", ""));
        view.setTypeface(FontfaceCache.get(this, "HelveticaNeueLTStd-Cn"));
    }

    /**
     * Runs for user toggles and for onClick; a box with no tag is ignored.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getTag() != null) {
        	app.play(R.raw.click);
            // Send a notification to the device at a specific point in time
            String[] items = buttonView.getTag().toString().split(",");
            // For a tag starting '#12' with race time 5000 the key is '#125000'; it names the
            // alarm's data uri and the preference entries.
            String key = items[0] + items[3];

            Intent intent = new Intent(this, IntentReceiver.class);
            Uri uri = (new Uri.Builder()).appendPath("fastform://" + key).build();
            intent.setData(uri); // differentiate request by scheme + ssp
            intent.setAction("com.urbanairship.push.PUSH_RECEIVED");
            intent.putExtra("TAG", items);
            intent.putExtra("MEETING", app.getRaceCalendar().getMeetingById(app.getMeetingId()));
            RaceDetail raceDetail = app.getRaceDetail(app.getRaceId());
            // The race is looked up again in the calendar so that its time, copied into the
            // detail, is the one both the alarm and the broadcast carry.
            Race race = app.getRaceCalendar().getMeetingById(app.getMeetingId()).getRaceById(app.getRaceId());
            raceDetail.UtcRaceTime = race.UtcRaceTime;
            intent.putExtra("RACE", raceDetail);
            // Request code and flags are fixed; the per-key data uri is what lets cancel match the
            // alarm set for the same horse and race.
            PendingIntent pintent = PendingIntent.getBroadcast(this, 1, intent, 0);
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

            if (isChecked) {
                tags.add(items[1]);
                // Fires the notification that many minutes before the start; with a setting of 10
                // this is race time minus 600000 ms.
                am.set(AlarmManager.RTC_WAKEUP, race.UtcRaceTime.getTime() - app.getNotificationTime() * 60 * 1000, pintent);
            } else {
                tags.remove(items[1]);
                am.cancel(pintent);
            }

            // Tags built in showData start with '#', so this branch runs for every table row.
            if (key.startsWith("#")) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            	String addedId = "";
                if (isChecked) {
                	addedId = addToCalendar(race.UtcRaceTime, items);
                	SharedPreferences.Editor spEditor = sp.edit();
                	spEditor.putBoolean(key, true);
                	// BlackBookActivity lists the horse by name per language ("0", "1") and race time ("2").
                	spEditor.putString("0"+key, items[1]);
                	spEditor.putString("1"+key, items[2]);
                	spEditor.putString("2"+key, items[3]);
                	// The event uri from addToCalendar is kept so unchecking can delete that
                	// event.
                	spEditor.putString("6"+key, addedId);
                	spEditor.apply();
                } else {
                	SharedPreferences.Editor spEditor = sp.edit();
                	// addedId is still empty on this branch, so the event uri saved under '6' +
                	// key is read back.
                	if(TextUtils.isEmpty(addedId)){
                		addedId = sp.getString("6"+key, null);
                	}
                	removeFromCalendar(addedId);
                	// Only the flag and the event uri are removed; the '0', '1' and '2' entries
                	// stay.
                	spEditor.remove(key);
                	spEditor.remove("6"+key);
                	spEditor.apply();
                }
            }
        }
    }

    /**
     * Creates a calendar event at the race start with an alert reminder and returns the new
     * event's content uri as a string.
     */
    private String addToCalendar(Date date, String[] items) {
        String dtstart, dtend, eventTimezone, title, description, eventLocation, calid;
        final Uri calendarUri;
        // The column names differ only in the case of the time zone column; API 14 and later use
        // the CalendarContract events uri, older releases the provider's literal uri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            dtstart = "dtstart";
            dtend = "dtend";
            eventTimezone = "eventTimezone";
            title = "title";
            description = "description";
            eventLocation = "eventLocation";
            calid = "calendar_id";
            calendarUri = CalendarContract.Events.CONTENT_URI;
        } else {
            dtstart = "dtstart";
            dtend = "dtend";
            eventTimezone = "eventTimeZone";
            title = "title";
            description = "description";
            eventLocation = "eventLocation";
            calid = "calendar_id";
            calendarUri = Uri.parse("content://com.android.calendar/events");
        }

        ContentResolver cr = getContentResolver();
        ContentValues eventContentValues = new ContentValues();
        // Falls back to calendar 1 when the query finds no row or throws; otherwise the first
        // calendar's _id is used.
        int calendarId = 1;
        
        try {
            Uri CALENDAR_URI = Uri.parse("content://com.android.calendar/calendars");
            Cursor cursor = getContentResolver().query(CALENDAR_URI, new String[] { "_id" }, null, null, null);

            if (cursor.moveToFirst()) {
                final int count = cursor.getCount();
                if(count > 0) {
                	calendarId = cursor.getInt(0);
                }
            }
            cursor.close();
        } catch(Exception e) {
        	
        }

        eventContentValues.put(calid, calendarId);
        Long.parseLong(items[3]);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");

        // Hours and minutes are not padded, so 2:05 PM formats as 2:5 PM.
        SimpleDateFormat sdfTime = new SimpleDateFormat ("h:m a");
        // The description's date is in the device zone, as its time is.
        simpleDateFormat.setTimeZone(TimeZone.getDefault());
        
        try {
            Date todayDate = simpleDateFormat.parse(items[3]);
            date = todayDate;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Reads like 'NAME will run on dd/MM/yyyy LOCATION Race N @ h:m a', with items[1] as the
        // name and items[5] as the location.
        String descriptionValue = items[1] + " will run on " + simpleDateFormat.format(date) + " " + items[5] + " Race " + app.getRaceDetail(app.getRaceId()).RaceNumber + " @ " + sdfTime.format(date);
        eventContentValues.put(description, descriptionValue);
        eventContentValues.put(eventLocation, items[5]);
        eventContentValues.put(title, items[1]);
        
        eventContentValues.put(dtstart, date.getTime());
        // The event lasts five minutes: its end is the start plus 300000 ms.
        eventContentValues.put(dtend, date.getTime()+5*60*1000);
        eventContentValues.put("hasAlarm", 1);
        eventContentValues.put(eventTimezone, TimeZone.getDefault().getID());
        
        Uri eventLink = cr.insert(calendarUri, eventContentValues);
        
        // The last path segment of the returned uri is the new event id, which the reminder row
        // needs.
        long eventID = Long.parseLong(eventLink.getLastPathSegment());
        
        ContentValues reminders = new ContentValues();
        // The reminder alerts the same number of minutes before the start as the alarm set in
        // onCheckedChanged.
        reminders.put(CalendarContract.Reminders.EVENT_ID, eventID);
        reminders.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        reminders.put(CalendarContract.Reminders.MINUTES, app.getNotificationTime());

        cr.insert(CalendarContract.Reminders.CONTENT_URI, reminders);
        return eventLink.toString();
    }
    
    /**
     * Deletes the event by its stored uri; any exception is only logged, so the caller still
     * clears its preference entries.
     */
    public void removeFromCalendar(String eventUri){
    	try {
    		getContentResolver().delete(Uri.parse(eventUri), null, null);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }

	@Override
	public void onClick(View v) {
		// The clicked view is the row's container; flipping its checkbox fires onCheckedChanged as
		// a direct toggle would.
		CheckBox bbView = (CheckBox) v.findViewById(R.id.ntg_bb);
		bbView.setChecked(!bbView.isChecked());
	}
}
