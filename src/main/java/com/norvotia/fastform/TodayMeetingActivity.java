/*
 * Shows the races of the currently selected meeting as a list, under a header with the meeting
 * location and its first race time. Each resume asks the application for calendar data. The
 * callback hides the progress bar and, on new or forced data, passes the calendar to showData.
 * showData finds the meeting by the application's meeting id and binds its races to RacesAdapter.
 * Tapping a race stores its race id, plays a click and asks the parent MainActivity to switch to
 * the next-to-go view.
 */
package com.norvotia.fastform;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norvotia.fastform.lib.FontfaceCache;
import com.norvotia.fastform.model.Meeting;
import com.norvotia.fastform.model.Race;
import com.norvotia.fastform.model.RaceAdvertisement;
import com.norvotia.fastform.model.RaceCalendar;
import com.norvotia.fastform.model.RaceDetail;
import com.norvotia.fastform.model.RaceFastForm;
import com.norvotia.fastform.model.RacePrediction;

public class TodayMeetingActivity  extends RacingBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_today_meeting);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Passing true makes showData run even when the cached calendar is unchanged, so the list
		// is rebuilt each time the screen returns to the foreground.
		updateData(true);
	}
	
	@Override
	protected void updateDataImpl(Boolean forceUpdate) {
		// The bar stays visible until the calendar or error callback hides it; the other callbacks
		// leave it as it is.
		showProgress(true);
		
		RacingApplication app = (RacingApplication)this.getApplicationContext();
		app.requestRaceData(RacingApplication.REQUEST_CALENDAR, new RacingApplication.RaceDataCallback() {
			@Override
			public void onReceiveRaceCalendar(RaceCalendar data, Boolean hasChanged) {
				// Redraws only on new data or a forced update, but hides the progress bar in both
				// cases.
				if (hasChanged || forceUpdate) {
					showData(data);
				}
				showProgress(false);
			}

			@Override
			public void onReceiveRaceFastForm(RaceFastForm data, Boolean hasChanged) {
				// Do nothing here
			}

			@Override
			public void onReceiveRaceDetail(RaceDetail data, Boolean hasChanged) {
				// Do nothing here
			}

			@Override
			public void onReceiveRaceError(String[] messages) {
				showProgress(false);
				
				// Only the first message is shown, so the array is expected to hold at least one
				// entry.
				Toast.makeText(TodayMeetingActivity.this, messages[0], Toast.LENGTH_LONG).show();
			}

			@Override
			public void onReceiveRacePrediction(RacePrediction data,
					Boolean hasChanged) {
				// Do nothing here
			}

			@Override
			public void onReceiveAdvertisement(RaceAdvertisement data, Boolean hasChanged) {
				// Do nothing here
			}
		});
		
	}
	
	
	protected void showProgress(Boolean visible) {
		ProgressBar bar = (ProgressBar)this.findViewById(R.id.progressBar);
		// GONE rather than INVISIBLE, so the hidden bar gives up its layout space.
		if (visible)
			bar.setVisibility(View.VISIBLE);
		else
			bar.setVisibility(View.GONE);
	}

	/**
	 * Show Today Meeting's data
	 */
	protected void showData(RaceCalendar data) {
		RacingApplication app = (RacingApplication)this.getApplicationContext();
		
		Meeting meeting = data.getMeetingById(app.getMeetingId());
		// An unknown meeting id or a meeting without races leaves the screen as it was, including
		// any list already shown.
		if (meeting==null || meeting.Races==null || meeting.Races.length==0) {
			return;
		}
				
		TextView firstraceView = (TextView)findViewById(R.id.firstrace);
		String todaymeeting_bar = this.getString(R.string.format_todaymeeting_bar);
		// The regex strips leading zeros unless they would empty the string: "09:30" becomes
		// "9:30", while "00" becomes "0" because the lookahead will not let the match reach the
		// end.
		String firstRaceText = String.format(todaymeeting_bar, meeting.Location, meeting.Races[0].DisplayTime.replaceFirst("^0+(?!$)", "") );
		firstraceView.setText(firstRaceText);
		firstraceView.setTypeface( FontfaceCache.get(this, "HelveticaNeueLTStd-Cn") );
		
		ListView races = (ListView)findViewById(R.id.meetings);
		races.setAdapter(new RacesAdapter(meeting.Races, meeting.Location));
		
		races.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Race race = (Race)parent.getItemAtPosition(position);
				
				// Save current race id
				app.setMeetingId( app.getMeetingId() );
				app.setRaceId(race.RaceId);
								
				// Play click sound
				app.play(R.raw.click);
				
				// Go to next-to-go view
				MainActivity activity = (MainActivity)TodayMeetingActivity.this.getParent();
				
				// getParent is cast to MainActivity, so this screen must be hosted inside that
				// activity; updateData(true) then forces the parent to refresh after the switch.
				activity.gotoActivity(R.string.next_to_go, false);
				activity.updateData(true);
				
			}});
	}

	
	
	
	/**
	 * Binds one race per row from the array it is given, which must not be null because getCount
	 * reads its length.
	 */
	class RacesAdapter extends BaseAdapter {

		private LayoutInflater inflater = null;
		private Race[] data = null;
		private String location = null;
		
		public RacesAdapter(Race[] races, String location) {
			this.inflater = (LayoutInflater)TodayMeetingActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.data = races;
			this.location = location;
		}
		
		@Override
		public int getCount() {
			return data.length;
		}

		@Override
		public Object getItem(int position) {
			return data[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			
			// Recycled rows keep their old text, so every field below is set on each call to
			// overwrite the previous race's values.
			if (convertView==null)
				vi = inflater.inflate(R.layout.layout_meetingitem, null);
			
			Race race = (Race)getItem(position);
			
			TextView raceView = (TextView)vi.findViewById(R.id.race);
			raceView.setTypeface( FontfaceCache.get(parent.getContext(), "HelveticaNeueLTStd-Cn") );
			
			TextView racenumView = (TextView)vi.findViewById(R.id.racenum);
			racenumView.setText(String.valueOf(race.RaceNumber));
			racenumView.setTypeface( FontfaceCache.get(parent.getContext(), "HelveticaNeueLTStd-BdCn") );
			
			TextView descriptionView = (TextView)vi.findViewById(R.id.description);
			// A null or blank race name is left off: location "A", description "Race 1" and name "
			// " give "A - Race 1".
			if (race.RaceName==null || race.RaceName.trim().equals(""))
				descriptionView.setText(location + " - " + race.Description);
			else
				descriptionView.setText(location + " - " + race.Description + " - " + race.RaceName);
			descriptionView.setTypeface( FontfaceCache.get(parent.getContext(), "HelveticaNeueLTStd-MdCn") );
			
			TextView distanceView = (TextView)vi.findViewById(R.id.distance);
			distanceView.setText( String.valueOf(race.Distance) );
			distanceView.setTypeface( FontfaceCache.get(parent.getContext(), "HelveticaNeueLTStd-Cn") );
			
			TextView courseView = (TextView)vi.findViewById(R.id.course);
			// Same leading-zero trimming as the header, so a time of "07:15" shows as " - 7:15 - "
			// followed by the course.
			courseView.setText(" - " + race.DisplayTime.replaceFirst("^0+(?!$)", "") + " - " + race.Course );
			courseView.setTypeface(FontfaceCache.get(parent.getContext(), "HelveticaNeueLTStd-Cn") );             
			
			return vi;
		}
	}

}
