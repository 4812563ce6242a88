/*
 * Shows a fast-form board of six panels in a two-by-three grid, each a table with a title row,
 * five runner rows and an overlay box that says data is not available. onCreate styles each panel
 * by its index, and onStart calls updateData(true), which reaches updateDataImpl and asks the
 * application for fast-form data. The callback hides the progress bar, keeps the answer in data
 * when it has categories, and hands it to showData to fill the rows. Touches on filled rows go
 * through the gesture detector, and a single tap highlights every row with the tapped runner
 * number. The touch listener stores the pressed row in currentPressedView, and onPause clears it.
 */
package com.norvotia.fastform;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.norvotia.fastform.common.InterceptTableRow;
import com.norvotia.fastform.lib.FontfaceCache;
import com.norvotia.fastform.model.Category;
import com.norvotia.fastform.model.FastForm;
import com.norvotia.fastform.model.RaceAdvertisement;
import com.norvotia.fastform.model.RaceCalendar;
import com.norvotia.fastform.model.RaceDetail;
import com.norvotia.fastform.model.RaceFastForm;
import com.norvotia.fastform.model.RacePrediction;
import com.squareup.picasso.Picasso;

public class FastFormActivity extends RacingBaseActivity implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
	
	/**
	 * Fed by the touch listeners that showData puts on runner rows, so its callbacks below only
	 * see touches on rows that hold a runner.
	 */
	private GestureDetectorCompat mGestureDetector;
	private float xPosition = 0.0f;
	private float yPosition = 0.0f;
	
	private int rowTextSize;
	private int titleTextSize;
	
	private RacingApplication app;
	
	/**
	 * Set by the row touch listener before the detector sees the event, so onSingleTapUp reads the
	 * tag of the row just touched.
	 */
	private View currentPressedView;	
	/**
	 * Last answer that had categories; highlighting walks this rather than whatever answer arrived
	 * most recently.
	 */
	private RaceFastForm data;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fastform);
		mGestureDetector = new GestureDetectorCompat(this, this);
		mGestureDetector.setOnDoubleTapListener(this);
		
		this.app = (RacingApplication)this.getApplicationContext();
		
		this.rowTextSize = getResources().getDimensionPixelSize(R.dimen.fast_form_text_size);
		this.titleTextSize = getResources().getDimensionPixelSize(R.dimen.fast_form_title_size);
		
		int[] background = { 
				R.drawable.bkg_ff_blue, 
				R.drawable.bkg_ff_green, 
				R.drawable.bkg_ff_black, 
				R.drawable.bkg_ff_red, 
				R.drawable.bkg_ff_orange,
				R.drawable.bkg_ff_purple
		};
		
		int[] icons = {
				R.drawable.ic_ruler,
				R.drawable.ic_file,
				R.drawable.ic_stopwatch,
				R.drawable.ic_layer,
				R.drawable.ic_winnerpodium,
				R.drawable.ic_flag
		};
		
		int[] textColors = {
				Color.WHITE,
				Color.WHITE,
				Color.BLACK,
				Color.WHITE,
				Color.WHITE,
				Color.WHITE
		};
		
		int[] titleColors = {
				Color.WHITE,
				Color.WHITE,
				Color.WHITE,
				Color.WHITE,
				Color.WHITE,
				Color.WHITE
		};
		
		int[] notavailableTextColors ={
				Color.parseColor("#0241bc"),
				Color.parseColor("#62990f"),
				Color.parseColor("#2c2c2e"),
				Color.parseColor("#b62000"),
				Color.parseColor("#ab6d00"),
				Color.parseColor("#63138c"),
		};
		
		
		ViewGroup fastform = (ViewGroup)findViewById(R.id.fastform);
		
		// Panel i sits in grid row i / 3 and column i % 3, so panel 4 is row 1, column 1. Each
		// styling array is indexed by i and so needs six entries.
		for( int i = 0; i < 6; i++ )
		{
			ViewGroup row = (ViewGroup)fastform.getChildAt( i / 3 );			
			RelativeLayout layout = (RelativeLayout)row.getChildAt( i % 3);
			
			TableLayout table = (TableLayout)layout.getChildAt(0);
			
			table.setBackgroundResource( background[i]);
			
			TableRow tr = (TableRow)table.getChildAt(0);
			
			ImageView title_icon = (ImageView)tr.getChildAt(0);
			// Picasso loads the icon resource, scaled to 40 by 30 pixels, into the title row's
			// first cell.
			Picasso.with(this).load(icons[i]).resize(40, 30).into(title_icon);
			
			TextView title = (TextView)tr.getChildAt(1);
			title.setTextColor( titleColors[i] );

			// Starts at child 1 to skip the title row, so the colour and font reach every cell of
			// the runner rows only.
			for( int n = 1; n < table.getChildCount(); n++ )
			{
				tr = (TableRow)table.getChildAt(n);
				
				for( int m = 0; m < tr.getChildCount(); m++)
				{
					TextView tv = (TextView)tr.getChildAt(m);
					tv.setTextColor( textColors[i] );
					
					tv.setTypeface(FontfaceCache.get(this, "HelveticaNeueLTStd-Cn"));
				}
			}
			
			// Child 1 of the panel layout is the overlay box, and its child 1 is the text that
			// says data is not available.
			ViewGroup rbox = (ViewGroup)layout.getChildAt(1);
			
			TextView notavailable_text = (TextView)rbox.getChildAt(1);
			notavailable_text.setTextColor( notavailableTextColors[i] );
			notavailable_text.setTypeface(FontfaceCache.get(this, "HelveticaNeueLTStd-BdCn"));

		}
	}	
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// onStart already runs on the UI thread, so runOnUiThread runs the update at once rather
		// than posting it.
		runOnUiThread(new Runnable() { 

			@Override
			public void run() {
				FastFormActivity.this.updateData( true );				
			}
			
		});		
	}
	
	@Override
	protected void updateDataImpl(Boolean forceUpdate) {
		
		// Only a forced update sends a request; with false nothing happens.
		if( forceUpdate )
		{
    		showProgress( true );
    		
			app.updateActivityLanguageConfig();
    		app.requestRaceData(RacingApplication.REQUEST_RACEFASTFORM, new RacingApplication.RaceDataCallback() {
    			
    			@Override
    			public void onReceiveRaceCalendar(RaceCalendar raceCalendar, Boolean fromNetwork) {
    					
    			}

				@Override
				public void onReceiveRaceFastForm(RaceFastForm raceFastform, Boolean fromNetwork) {	
					showProgress( false );
					// Taps highlight against the data on screen, so an answer that showData does
					// not draw leaves it in place.
					if( raceFastform.Success && raceFastform.Categories != null && raceFastform.Categories.length > 0 )
					{
						data = raceFastform;
					}
					showData( raceFastform );
				}

				@Override
				public void onReceiveRaceDetail(RaceDetail raceDetail, Boolean fromNetwork) {
				}

				@Override
				public void onReceiveRaceError(String[] errors) {
					showProgress( false );
					// Only the first message of the error array is shown.
					Toast.makeText(FastFormActivity.this, errors[0], Toast.LENGTH_LONG).show();
				}

				@Override
				public void onReceiveRacePrediction(RacePrediction racePrediction, Boolean fromNetwork) {
				}

				@Override
				public void onReceiveAdvertisement(RaceAdvertisement advertisement, Boolean fromNetwork) {
				}
    		});    		
		}
	}
	
	protected void showProgress( Boolean visible )
	{
		ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar);
		
		if( visible )
		{
			progressBar.setVisibility( View.VISIBLE );			
		}
		else
		{
			progressBar.setVisibility( View.GONE );			
		}		
	}
	
	protected void highLightedSelectedData( RaceFastForm raceFastform, int runnerNumber )
	{
		ViewGroup fastform = (ViewGroup)findViewById(R.id.fastform);
		Category[] categories = raceFastform.Categories;
		// Built the same way as in showData, so the highlight checks the same categories the
		// panels display; the two mappings must change together.
		int mapCategories[] = { 0, 1, 2, 3, 4, 5 };
		
		// The build's own locale replaces the last category depending on the track condition
		if( app.getLocale() == BuildConfig.LOCALE_CODE )
		{		
			if( app.getTrackDryOrWet() )
			{
				mapCategories[5] = 10;
			}
			else
			{
				mapCategories[5] = 9;
			}
		}
		
		for( int i = 0; i < 6; i++ )
		{
			ViewGroup row = (ViewGroup)fastform.getChildAt( i / 3 );			
			RelativeLayout layout = (RelativeLayout)row.getChildAt( i % 3);			
			
			int category = mapCategories[i];
			FastForm[] runners = categories[category].Runners;
			
			TableLayout table = (TableLayout)layout.getChildAt(0);
			
			// Runner rows are children 1 to 5. A row past the end of the category's runners is
			// simply cleared.
			for( int n = 0; n < 5; n++ )
			{
				InterceptTableRow tr = (InterceptTableRow)table.getChildAt( n + 1 );
				
				if( n < runners.length )
				{
					TextView tv = (TextView)tr.getChildAt(0);
					
					// Compares the runner number as displayed text with the tapped number, so
					// tapping runner 7 frames every row reading "7" in all six panels.
					if( tv.getText().equals( String.valueOf(runnerNumber) ) )
					{
						tr.setBackgroundResource(R.drawable.bkg_selected_border);	
					}
					else
					{
						tr.setBackgroundResource( 0 );
					}
				}
				else
				{
					tr.setBackgroundResource( 0 );
				}
			}
		}		
	}
	
	protected void showData( RaceFastForm raceFastform )
	{
		// Nothing is drawn while the content view is hidden, and the answer is then dropped rather
		// than kept for later.
		if( findViewById(android.R.id.content).getVisibility() != View.VISIBLE )
		{
			return;
		}
		
		if( !raceFastform.Success )
		{
			return;
		}
		
		if( raceFastform.Categories == null || raceFastform.Categories.length == 0 )
		{
			return;
		}		
		
		// Panel i shows category i, except under the build's own locale, where panel 5 shows
		// category 10 when getTrackDryOrWet() is true and 9 otherwise. Categories must then hold at
		// least 11 entries.
		int mapCategories[] = { 0, 1, 2, 3, 4, 5 };		
		if( app.getLocale() == BuildConfig.LOCALE_CODE )
		{		
			if( app.getTrackDryOrWet() )
			{
				mapCategories[5] = 10;
			}
			else
			{
				mapCategories[5] = 9;
			}
		}		
		
		ViewGroup fastform = (ViewGroup)findViewById(R.id.fastform);
		Category[] categories = raceFastform.Categories;
		
		for( int i = 0; i < 6; i++ )
		{
			int category = mapCategories[i];
			
			ViewGroup row = (ViewGroup)fastform.getChildAt( i / 3 );			
			RelativeLayout layout = (RelativeLayout)row.getChildAt( i % 3);			
			
			TableLayout table = (TableLayout)layout.getChildAt(0);
			
			TableRow tr = (TableRow)table.getChildAt(0);		
			
			TextView title = (TextView)tr.getChildAt(1);
			title.setText( categories[category].Description );			
			title.setTypeface(FontfaceCache.get(this, "HelveticaNeueLTStd-Cn"));	
			title.setGravity(Gravity.CENTER);	
			title.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.titleTextSize);			
			
			ImageView title_icon = (ImageView)tr.getChildAt(0);
			title_icon.setMinimumHeight(this.titleTextSize );
			
			FastForm[] runners = categories[category].Runners;
			
			// Only show runners if at least one has a non-zero fast form value
			Boolean containActualFastForm = false;
			// A category whose runners all read "0%", or that has no runners at all, counts as
			// having no data. For example, two runners at "0%" leave this false, so the overlay
			// shows and the rows stay blank.
			for(FastForm f : runners)
			{
				if( f.FastForm.equals("0%") == false )
				{
					containActualFastForm = true;
					break;
				}
			}
			
			ViewGroup rbox = (ViewGroup)layout.getChildAt(1);
			
			TextView notavailable_text = (TextView)rbox.getChildAt(1);
			notavailable_text.setText(R.string.not_available);
			// INVISIBLE hides the overlay but keeps its space. It shows when there are no runners
			// or all of them read "0%".
			layout.getChildAt(1).setVisibility( (runners.length > 0 && containActualFastForm) ? View.INVISIBLE : View.VISIBLE );			
			
			for( int n = 0; n < 5; n++ )
			{
				// Every row is first reset: background cleared and all three texts blanked, so
				// runners from an earlier draw never linger.
				InterceptTableRow rowOfSelectedRunner = (InterceptTableRow)table.getChildAt( n + 1 );
				rowOfSelectedRunner.setBackgroundResource(0);
				
				TextView rnTextView = (TextView)rowOfSelectedRunner.getChildAt( 0 );
				rnTextView.setText("");
				TextView hnTextView = (TextView)rowOfSelectedRunner.getChildAt( 1 );
				hnTextView.setText("");
				TextView ffTextView = (TextView)rowOfSelectedRunner.getChildAt( 2 );
				ffTextView.setText("");
				
				if( n < runners.length && containActualFastForm)
				{
					FastForm runner = runners[n];
					
					rowOfSelectedRunner.setClickable(true);
					// The tag carries the runner, so onSingleTapUp can read its RunnerNumber from
					// currentPressedView.
					rowOfSelectedRunner.setTag( runner );
					rowOfSelectedRunner.setOnTouchListener(new View.OnTouchListener() {						
						
						@Override
						public boolean onTouch(View v, MotionEvent event) {							
							FastFormActivity.this.currentPressedView = v; 
							
		                       // The detector's answer becomes the listener's result. Because
		                       // onDown returns true, the down event is consumed and the rest of
		                       // the gesture reaches the detector.
		                       return FastFormActivity.this.mGestureDetector.onTouchEvent(event);
						}
					});
					
					rnTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.rowTextSize);
					hnTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.rowTextSize);
					ffTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.rowTextSize);
					
					rnTextView.setText( String.valueOf(runner.RunnerNumber) );
					// Pads the horse name with spaces on the right to 29 characters; a longer name
					// is left as it is.
					hnTextView.setText( String.format("%1$-29s",  runner.HorseName) );
					ffTextView.setText( runner.FastForm );
				}
				else				
				{
					// Rows without a runner lose their listener, so a tap there never reaches
					// onSingleTapUp with an old tag.
					rowOfSelectedRunner.setClickable(false);
					rowOfSelectedRunner.setOnTouchListener(null);
				}
			}			
		}		
	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		// Returning true here makes the detector claim the down event, which the later tap and
		// fling callbacks need.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// The fling is handed to the activity this one is embedded in, which must implement
		// OnGestureListener for the cast to work.
		Activity activity = this.getParent();
		((GestureDetector.OnGestureListener)activity).onFling(e1, e2, velocityX, velocityY);
		
		return false;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {
		
	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		app.play(R.raw.click);
		// Plays the click sound, then highlights using the stored data and the runner tagged on
		// the touched row.
		this.highLightedSelectedData( data, ((FastForm)this.currentPressedView.getTag()).RunnerNumber );
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent arg0) {
		return false;
	}
	
	@Override
	protected void onPause() {
		// Dropped on pause so a row from a stale layout is not used by a later tap.
		this.currentPressedView = null;
		super.onPause();
	}
}
