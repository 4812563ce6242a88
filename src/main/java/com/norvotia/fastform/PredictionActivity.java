/*
 * Shows a race prediction screen. The six tracked runners appear as horses on a track scaled to
 * the screen width, and each horse slides in to a resting spot set by how far its rating falls
 * below the best rating. horseScaleFactor runs first in onCreate and fills the scale fields that
 * showAll, applyScale, applyMarginToHorse and showData all read. updateDataImpl either reuses the
 * cached racePredictionData or requests fresh data from the application. It then calls showData to
 * fill the tables and place the horses, then showAll(true) and startRunning to reveal and animate
 * them. Utils.reverseAnimation chooses between two mirrored sets of views throughout, and showData
 * stores a RunnerData on each table row for showHorseInfo to read back.
 */
package com.norvotia.fastform;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.norvotia.fastform.common.Utils;
import com.norvotia.fastform.model.Prediction;
import com.norvotia.fastform.model.PredictionRunner;
import com.norvotia.fastform.model.RaceAdvertisement;
import com.norvotia.fastform.model.RaceCalendar;
import com.norvotia.fastform.model.RaceDetail;
import com.norvotia.fastform.model.RaceFastForm;
import com.norvotia.fastform.model.RacePrediction;
import com.norvotia.fastform.model.RunnerRating;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PredictionActivity extends RacingBaseActivity {

	/**
	 * Ratio of screen width to the track drawable's intrinsic width, for example 1080 / 720 = 1.5.
	 * It is set once in horseScaleFactor.
	 */
	private float scaleFactor;
	/**
	 * 69.5% of the scaled track height. It sets the minimum height of both horse layouts and the
	 * finish line's top margin.
	 */
	private int racingTrackHeight;
	/**
	 * Half of the extra pixels a horse image gains when scaled. Views scale about their centre by
	 * default, so they grow this much on each side.
	 */
	private int horseWidthDifference;
	private int horseHeightDifference;
	/**
	 * Screen size from Utils. Its y value places the finish line.
	 */
	private Point screenDimensionPoint;
	private RacingApplication app;

	/**
	 * Parallel arrays indexed by on-screen slot 0 to 5. Slot i pairs horseView[i] with
	 * horseNumberView[i], and the reverse arrays are the mirrored equivalents, so at most six
	 * horses are drawn.
	 */
	final int[] horseView = new int[] { R.id.horse1, R.id.horse2, R.id.horse3, R.id.horse4, R.id.horse5, R.id.horse6 };
	final int[] horseNumberView = new int[] { R.id.horse1_no, R.id.horse2_no, R.id.horse3_no, R.id.horse4_no,
			R.id.horse5_no, R.id.horse6_no };
	final int[] horseViewReverse = new int[] { R.id.horse1_reverse, R.id.horse2_reverse, R.id.horse3_reverse,
			R.id.horse4_reverse, R.id.horse5_reverse, R.id.horse6_reverse };
	final int[] horseNumberViewReverse = new int[] { R.id.horse1_no_reverse, R.id.horse2_no_reverse,
			R.id.horse3_no_reverse, R.id.horse4_no_reverse, R.id.horse5_no_reverse, R.id.horse6_no_reverse };

	/**
	 * Last prediction received. It is kept so that a non-forced update can redraw without a new
	 * request.
	 */
	private RacePrediction racePredictionData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (RacingApplication) getApplicationContext();

		setContentView(R.layout.activity_prediction);

		// Must run before the two setMinimumHeight calls and before showAll, because both read
		// racingTrackHeight and screenDimensionPoint, which it sets.
		horseScaleFactor();
		findViewById(R.id.horse_animation_layout).setMinimumHeight(racingTrackHeight);
		findViewById(R.id.horse_animation_layout_reverse).setMinimumHeight(racingTrackHeight);

		final Button switchDryWet = (Button) findViewById(R.id.switchDryWet);
		switchDryWet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				app.play(R.raw.click);

				// Flips the application-wide dry/wet flag; true means dry. The button image, the
				// rain view and the forced reload all follow the new value, and the reload picks
				// the matching prediction set.
				app.setTrackDryOrWet(!app.getTrackDryOrWet());
				switchDryWet.setBackgroundResource(app.getTrackDryOrWet() ? R.drawable.track_dry : R.drawable.track_wet);
				if (app.getTrackDryOrWet()) {
					((RainingView) findViewById(R.id.raining)).stop();
				} else {
					((RainingView) findViewById(R.id.raining)).start();
				}
				updateData(true);

			}
		});
		// Mirror of the toggle above for the reverse layout, with the same order of steps but
		// reverse images.
		final Button switchDryWetReverse = (Button) findViewById(R.id.switchDryWet_reverse);
		switchDryWetReverse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				app.play(R.raw.click);

				app.setTrackDryOrWet(!app.getTrackDryOrWet());
				switchDryWetReverse.setBackgroundResource(app.getTrackDryOrWet() ? R.drawable.track_dry_reverse
						: R.drawable.track_wet_reverse);
				if (app.getTrackDryOrWet()) {
					((RainingView) findViewById(R.id.raining)).stop();
				} else {
					((RainingView) findViewById(R.id.raining)).start();
				}
				updateData(true);

			}
		});

		// Only the button for the current orientation is meant to show.
		if (Utils.reverseAnimation) {
			switchDryWet.setVisibility(View.GONE);
			switchDryWetReverse.setVisibility(View.VISIBLE);
		} else {
			switchDryWet.setVisibility(View.VISIBLE);
			switchDryWetReverse.setVisibility(View.GONE);
		}

		// Starts with the track, tables and popups hidden until data arrives.
		showAll(false);
	}

	/**
	 * Places the finish line for the active orientation and shows or hides its horse layout. It
	 * always hides both tables, both switches and both popups, which leaves startRunning to bring
	 * back the ones it animates.
	 */
	private void showAll(boolean visible) {
		// reusable view
		View view;

		if (Utils.reverseAnimation) {
			view = findViewById(R.id.horse_animation_layout_reverse);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) findViewById(
					R.id.finish_line_reverse).getLayoutParams();
			// The finish line is only stretched upward. On screens narrower than the track image
			// it keeps its natural height.
			if (scaleFactor > 1f) {
				findViewById(R.id.finish_line_reverse).setScaleY(scaleFactor);
			}
			// Top margin equals screen height minus track height minus a scaled 60 value. For
			// example, y = 1920, track height 500, Utils.dip2px(this, 60) = 120 and scale 1.5 give
			// 1920 - 500 - 180 = 1240.
			layoutParams.topMargin = (int) (screenDimensionPoint.y - racingTrackHeight - Utils.dip2px(this, 60) * scaleFactor);

			findViewById(R.id.finish_line).setVisibility(View.GONE);
			findViewById(R.id.finish_line_red).setVisibility(View.GONE);
			findViewById(R.id.finish_line_reverse).setVisibility(View.VISIBLE);
			findViewById(R.id.finish_line_red_reverse).setVisibility(View.VISIBLE);

		} else {
			view = findViewById(R.id.horse_animation_layout);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) findViewById(R.id.finish_line)
					.getLayoutParams();
			if (scaleFactor > 1f) {
				findViewById(R.id.finish_line).setScaleY(scaleFactor);
			}
			layoutParams.topMargin = (int) (screenDimensionPoint.y - racingTrackHeight - Utils.dip2px(this, 60) * scaleFactor);
			findViewById(R.id.finish_line_red).setVisibility(View.VISIBLE);
			findViewById(R.id.finish_line).setVisibility(View.VISIBLE);
			findViewById(R.id.finish_line_reverse).setVisibility(View.GONE);
			findViewById(R.id.finish_line_red_reverse).setVisibility(View.GONE);
		}

		view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		// hide the other views
		findViewById(R.id.prediction_large).setVisibility(View.INVISIBLE);
		findViewById(R.id.horseinfo).setVisibility(View.INVISIBLE);
		findViewById(R.id.prediction).setVisibility(View.INVISIBLE);
		findViewById(R.id.switchDryWet).setVisibility(View.INVISIBLE);
		findViewById(R.id.prediction_reverse).setVisibility(View.INVISIBLE);
		findViewById(R.id.switchDryWet_reverse).setVisibility(View.INVISIBLE);
	}

	/**
	 * Swaps the small prediction table for the large overlay; hidePredictionLarge reverses the
	 * swap.
	 */
	public void showPredictionLarge(View v) {
		app.play(R.raw.click);

		findViewById(R.id.prediction_large).setVisibility(View.VISIBLE);
		if (Utils.reverseAnimation) {
			findViewById(R.id.prediction_reverse).setVisibility(View.INVISIBLE);
		} else {
			findViewById(R.id.prediction).setVisibility(View.INVISIBLE);
		}
	}

	public void hidePredictionLarge(View v) {
		app.play(R.raw.click);
		findViewById(R.id.prediction_large).setVisibility(View.INVISIBLE);

		if (Utils.reverseAnimation) {
			findViewById(R.id.prediction_reverse).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.prediction).setVisibility(View.VISIBLE);
		}
	}

	public void showHorseInfo(View v) {
		app.play(R.raw.click);

		findViewById(R.id.horseinfo).setVisibility(View.VISIBLE);
		// arrow
		final View arrow = findViewById(R.id.arrow_horseinfo);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) arrow.getLayoutParams();
		// Centres the arrow on the tapped row. A row at top 300 with height 60 and an arrow of
		// height 20 gives 300 + 40 / 2 = 320, and the halving is integer division.
		float position = v.getTop() + (v.getHeight() - arrow.getHeight()) / 2;
		// Computed before the margin is overwritten, so the animation starts from the old spot. It
		// is expressed as a fraction of the parent height: old 100, new 320 and parent 1000 give
		// -0.22, and the arrow slides down to rest at 0.
		float fromYDelta = (layoutParams.topMargin - position) / ((View) arrow.getParent()).getHeight();
		layoutParams.topMargin = (int) position;
		arrow.setLayoutParams(layoutParams);
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_PARENT, fromYDelta, Animation.RELATIVE_TO_SELF, 0f);
		animation.setDuration(500);
		arrow.setAnimation(animation);
		animation.start();

		// The tapped view must carry the RunnerData tag that showData sets on table rows; any
		// other tag fails this cast.
		RunnerData runner = (RunnerData) v.getTag();

		// info name
		TextView horsename = (TextView) findViewById(R.id.horseinfo_horsename);
		horsename.setText(String.format("%d %s (%d)", runner.Runner.RunnerNumber, runner.Runner.HorseName,
				runner.Runner.BarrierDraw));

		// info trainer
		TextView trainername = (TextView) findViewById(R.id.horseinfo_trainer);
		trainername
				.setText(String.format("%s - %s", getString(R.string.ntg_trainer), runner.Runner.TrainerName));

		// info jockey
		TextView jockeyname = (TextView) findViewById(R.id.horseinfo_jockey);
		jockeyname.setText(String.format("%s - %s", getString(R.string.ntg_jockey), runner.Runner.JockeyName));

		// info weight
		TextView weight = (TextView) findViewById(R.id.horseinfo_weight);
		weight.setText(String.format(getString(R.string.prediction_runner_carry_weight),
				(int) runner.Runner.CarryWeight));

		TextView col_name;
		TextView col_rank;
		TextView col_value;

		// info table
		TableLayout table = (TableLayout) findViewById(R.id.horseinfo_table);

		// Row 0 always shows the runner's overall place, taken from its index in the prediction
		// list, together with its rating.
		TableRow rowView = (TableRow) table.getChildAt(0);
		col_name = (TextView) rowView.getChildAt(0);
		col_name.setText(getString(R.string.rank));
		col_rank = (TextView) rowView.getChildAt(1);
		col_rank.setText(convertRankToString(runner.Rank));
		col_value = (TextView) rowView.getChildAt(2);
		col_value.setText(runner.Prediction.Rating);

		boolean isDry = app.getTrackDryOrWet();

		RunnerRating[] ratings = runner.Runner.RunnerRatings;
		// reset
		for (int i = 0; i < 6; ++i) {
			TableRow table_row = (TableRow) table.getChildAt(i + 1);
			col_name = (TextView) table_row.getChildAt(0);
			col_rank = (TextView) table_row.getChildAt(1);
			col_value = (TextView) table_row.getChildAt(2);
			col_name.setText("");
			col_rank.setText("");
			col_value.setText("");

		}

		int row = 1;
		// Fills rows in order and stops once the table runs out of rows. The row counter only
		// advances for ratings that are shown, so skipped ratings leave no gaps.
		for (RunnerRating item : ratings) {
			// layout
			rowView = (TableRow) table.getChildAt(row);
			if (rowView == null) {
				break;
			}
			col_name = (TextView) rowView.getChildAt(0);
			col_rank = (TextView) rowView.getChildAt(1);
			col_value = (TextView) rowView.getChildAt(2);

			// remove not match dry/wet ratings
			if ((isDry && item.CategoryId == 10) || (!isDry && item.CategoryId == 11)) {
				continue;
			}

			col_name.setText(item.Description);
			col_rank.setText(convertRankToString(item.Rank));
			col_value.setText(item.FastForm);
			++row;
		}
	}

	/**
	 * Turns a zero-based place into an English ordinal. 0 becomes "1st", 1 becomes "2nd" and 21
	 * becomes "22nd", while 10 to 12 become "11th" to "13th" because a tens digit of 1 keeps "th".
	 */
	private String convertRankToString(int rank) {
		// start from 1
		rank = rank + 1;

		String suf = "th";
		if ((rank % 100) / 10 != 1) {
			switch (rank % 10) {
			case 1:
				suf = "st";
				break;
			case 2:
				suf = "nd";
				break;
			case 3:
				suf = "rd";
				break;
			}
		}
		return rank + suf;
	}

	public void hideHorseInfo(View v) {
		app.play(R.raw.click);
		findViewById(R.id.horseinfo).setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume runs on the UI thread, so the runnable executes at once. The non-forced update
		// reuses cached data when there is any.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateData(false);
			}
		});
	}

	@Override
	protected void updateDataImpl(Boolean forceUpdate) {
		// by default, hide everything until we know we have data to show
		showProgress(true);
		// Hides everything first; the branches below show views again only once there is data to
		// show.
		showAll(false);

		// Cached path: no request is made unless the update is forced or nothing has been received
		// yet.
		if (!forceUpdate && racePredictionData != null) {
			showProgress(false);

			// Update for reverse
			Utils.reverseAnimation = racePredictionData.ReverseAnimation;

			// go, race
			if (showData(racePredictionData) && Utils.predictionShown) {
				showAll(true);
				startRunning();
			} else {
				// no animation or predictions
				showAll(false);
			}

		} else {
			// Fetch path, taken on a forced toggle or the first load.
			app.updateActivityLanguageConfig();

			// reset dry/wet button
			Button switchDryWet;
			if (Utils.reverseAnimation) {
				switchDryWet = (Button) findViewById(R.id.switchDryWet_reverse);
				// Clears any colour before setting the image so the button matches the current
				// dry/wet flag.
				switchDryWet.setBackgroundColor(Color.TRANSPARENT);
				switchDryWet
						.setBackgroundResource(app.getTrackDryOrWet() ? R.drawable.track_dry_reverse
								: R.drawable.track_wet_reverse);
			} else {
				switchDryWet = (Button) findViewById(R.id.switchDryWet);
				switchDryWet.setBackgroundColor(Color.TRANSPARENT);
				switchDryWet.setBackgroundResource(app.getTrackDryOrWet() ? R.drawable.track_dry : R.drawable.track_wet);
			}
			switchDryWet.setVisibility(View.VISIBLE);

			// reset predictions
			View predictorTable;
			if (Utils.reverseAnimation) {
				predictorTable = findViewById(R.id.prediction_reverse);
				predictorTable.setBackgroundColor(Color.TRANSPARENT);
				predictorTable.setBackgroundResource(R.drawable.predictor_score_reverse);
			} else {
				predictorTable = findViewById(R.id.prediction);
				predictorTable.setBackgroundColor(Color.TRANSPARENT);
				predictorTable.setBackgroundResource(R.drawable.predictor_score);
			}
			predictorTable.setVisibility(View.VISIBLE);

			View predictorLarge = findViewById(R.id.predictiondata_large_wrap);
			predictorLarge.setBackgroundColor(Color.TRANSPARENT);
			predictorLarge.setBackgroundResource(R.drawable.prediction_large);

			// Only the error and prediction callbacks act; the other data types are ignored on
			// this screen.
			app.requestRaceData(RacingApplication.REQUEST_RACEPREDICTION,
					new RacingApplication.RaceDataCallback() {

						@Override
						public void onReceiveRaceDetail(RaceDetail data, Boolean hasChanged) {
						}

						@Override
						public void onReceiveRaceCalendar(RaceCalendar data, Boolean hasChanged) {
						}

						@Override
						public void onReceiveRaceError(String[] error) {
							showProgress(false);
							// Only the first message in the error array is shown.
							Toast.makeText(PredictionActivity.this, error[0], Toast.LENGTH_LONG).show();
						}

						@Override
						public void onReceiveRaceFastForm(RaceFastForm data, Boolean hasChanged) {
						}

						@Override
						public void onReceiveRacePrediction(RacePrediction data, Boolean hasChanged) {
							// Cached so the next resume can redraw without another request.
							racePredictionData = data;
							showProgress(false);

							// Update for reverse
							Utils.reverseAnimation = data.ReverseAnimation;

							// go, race
							if (showData(data) && Utils.predictionShown) {
								showAll(true);
								startRunning();
							} else {
								// no animation or predictions
								showAll(false);
							}
						}

						@Override
						public void onReceiveAdvertisement(RaceAdvertisement data, Boolean hasChanged) {
						}
					});
		}
	}

	private void startRunning() {

		// play sound only for prediction animation
		if (Utils.predictionShown) {
			// The condition repeats the one both callers already check before calling here.
			app.play(R.raw.gallop750ms);
		}

		// Reverse horses start shifted right by screen width minus their left margin and end at
		// their laid-out spot. With width 1080 and left margin 300, each starts 780 px to the
		// right.
		if (Utils.reverseAnimation) {
			// run predictor
			View prediction = findViewById(R.id.prediction_reverse);
			prediction.setVisibility(View.VISIBLE);
			Animation aniPrediction = AnimationUtils.loadAnimation(this, R.anim.prediction_runs_reverse);
			prediction.startAnimation(aniPrediction);

			// run dry/wet button
			View switchTrackDryOrWet = findViewById(R.id.switchDryWet_reverse);
			switchTrackDryOrWet.setVisibility(View.VISIBLE);
			Animation aniDryWet = AnimationUtils.loadAnimation(this, R.anim.drywet_runs_reverse);
			switchTrackDryOrWet.startAnimation(aniDryWet);

			// run horses
			findViewById(R.id.horse_animation_layout_reverse).setVisibility(View.VISIBLE);

			// This extra horse is scaled but gets no number label, and its run lasts 2500 ms
			// against 2300 ms for the numbered horses.
			View reverseDummyHorse = findViewById(R.id.horse0_reverse);
			applyScale(reverseDummyHorse);
			// dummy horse for last position
			TranslateAnimation anim = new TranslateAnimation(Animation.ABSOLUTE,
					getResources().getDisplayMetrics().widthPixels - 
					((ViewGroup.MarginLayoutParams) reverseDummyHorse.getLayoutParams()).leftMargin, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0.0f);
			anim.setDuration(2500);
			anim.setInterpolator(new LinearInterpolator());
			reverseDummyHorse.setAnimation(anim);
			anim.start();

			// Each horse and its number label share one Animation instance so they move together.
			// Scale and label margins are applied before the animation is attached.
			for (int i = 0; i < horseViewReverse.length; ++i) {
				View horseNumberReverse = findViewById(horseNumberViewReverse[i]);
				final View horseReverse = findViewById(horseViewReverse[i]);

				anim = new TranslateAnimation(Animation.ABSOLUTE,
						getResources().getDisplayMetrics().widthPixels - 
						((ViewGroup.MarginLayoutParams) horseReverse.getLayoutParams()).leftMargin, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, 0.0f);
				anim.setDuration(2300);
				// Only the reverse horses wait 200 ms, so they still finish at 2500 ms together
				// with the extra horse.
				anim.setStartOffset(200);
				anim.setInterpolator(new LinearInterpolator());

				applyScale(horseReverse);
				applyScale(horseNumberReverse);
				applyMarginToHorse(horseNumberReverse, i, false);
				horseNumberReverse.setAnimation(anim);
				horseReverse.setAnimation(anim);
				anim.start();
			}
		} else {
			// run predictor
			View prediction = findViewById(R.id.prediction);
			prediction.setVisibility(View.VISIBLE);
			Animation aniPrediction = AnimationUtils.loadAnimation(this, R.anim.prediction_runs);
			prediction.startAnimation(aniPrediction);

			// run dry/wet button
			View switchTrackDryOrWet = findViewById(R.id.switchDryWet);
			switchTrackDryOrWet.setVisibility(View.VISIBLE);
			Animation aniDryWet = AnimationUtils.loadAnimation(this, R.anim.drywet_runs);
			switchTrackDryOrWet.startAnimation(aniDryWet);

			// run horses
			findViewById(R.id.horse_animation_layout).setVisibility(View.VISIBLE);

			View dummyHorse = findViewById(R.id.horse0);
			applyScale(dummyHorse);
			// dummy horse for last position
			TranslateAnimation anim = new TranslateAnimation(Animation.ABSOLUTE,
					((ViewGroup.MarginLayoutParams) dummyHorse.getLayoutParams()).rightMargin
					 - getResources().getDisplayMetrics().widthPixels, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0.0f);
			anim.setDuration(2500);
			anim.setInterpolator(new LinearInterpolator());
			dummyHorse.setAnimation(anim);
			anim.start();

			for (int i = 0; i < horseView.length; ++i) {

				View horseNumber = findViewById(horseNumberView[i]);
				final View horse = findViewById(horseView[i]);

				anim = new TranslateAnimation(Animation.ABSOLUTE,
						((ViewGroup.MarginLayoutParams) horse.getLayoutParams()).rightMargin
						- getResources().getDisplayMetrics().widthPixels , Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, 0.0f);
				anim.setDuration(2300);
				anim.setInterpolator(new LinearInterpolator());

				applyScale(horse);
				applyScale(horseNumber);
				applyMarginToHorse(horseNumber, i, true);
				horseNumber.setAnimation(anim);
				horse.setAnimation(anim);
				anim.start();
			}

		}
	}

	/**
	 * This places a runner's number label next to its horse. lane runs from 0 to 5: lanes 0
	 * and 3 keep the defaults, and 1, 2, 4 and 5 override. The offsets shrink as scale grows; at
	 * 1.5 the default top is 20dp - 0.5 * 8dp = 16dp. Forward layouts set the right margin and
	 * reverse layouts set the left.
	 */
	private void applyMarginToHorse(View view, int lane, boolean isForward) {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();

		// Defaults for lanes 0 and 3. Lane 1 at scale 1.5, for example, gets a right margin of 40
		// - 20 = 20 dp.
		float marginTop = Utils.dip2px(this, 20) - (scaleFactor - 1) * Utils.dip2px(this, 8);
		float marginRight = Utils.dip2px(this, 45) - (scaleFactor - 1) * Utils.dip2px(this, 32);
		switch (lane) {
		case 1:
			marginRight = Utils.dip2px(this, 40) - (scaleFactor - 1) * Utils.dip2px(this, 40);
			break;
		case 2:
			marginTop = Utils.dip2px(this, 18) - (scaleFactor - 1) * Utils.dip2px(this, 8);
			marginRight = Utils.dip2px(this, 40) - (scaleFactor - 1) * Utils.dip2px(this, 40);
			break;
		case 4:
			marginRight = Utils.dip2px(this, 40) - (scaleFactor - 1) * Utils.dip2px(this, 40);
			break;
		case 5:
			marginTop = Utils.dip2px(this, 18) - (scaleFactor - 1) * Utils.dip2px(this, 8);
			// Lane 5 shrinks its right offset by 34 per unit of scale, so at 1.5 it gets 45 - 17 =
			// 28 dp.
			marginRight = Utils.dip2px(this, 45) - (scaleFactor - 1) * Utils.dip2px(this, 34);
			break;
		default:
			break;
		}

		layoutParams.topMargin = (int) marginTop;
		if (isForward) {
			layoutParams.rightMargin = (int) marginRight;
		} else {
			layoutParams.leftMargin = (int) marginRight;
		}
	}

	/**
	 * On API 11 and later the view is scaled about its centre, and a bottom margin of
	 * horseHeightDifference offsets the extra half height that scaling adds below it. Earlier APIs
	 * lack setScaleX and setScaleY, so the layout width and height are multiplied instead.
	 */
	private void applyScale(View view) {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			layoutParams.bottomMargin = horseHeightDifference;
			view.setScaleY(scaleFactor);
			view.setScaleX(scaleFactor);
		} else {
			layoutParams.height = (int) (layoutParams.height * scaleFactor);
			layoutParams.width = (int) (layoutParams.width * scaleFactor);
		}
	}

	protected boolean showData(RacePrediction data) {
		TrackView trackView = (TrackView) findViewById(R.id.trackView);
		trackView.setCity(app.getLocale());
		if (Utils.reverseAnimation) {
			int[] trackImages = new int[] { R.drawable.track_image_green_reverse, R.drawable.track_image_brown_reverse };
			// Clamps the surface value to an index: 0 picks the first image and any other value,
			// including -3, picks the second.
			int trackIndex = Math.min(Math.abs(data.Surface), trackImages.length - 1);
			trackView.setBitmapResId(TrackView.ImageCategory.Track, trackImages[trackIndex]);
		} else {
			int[] trackImages = new int[] { R.drawable.track_image_green, R.drawable.track_image_brown };
			int trackIndex = Math.min(Math.abs(data.Surface), trackImages.length - 1);
			trackView.setBitmapResId(TrackView.ImageCategory.Track, trackImages[trackIndex]);
		}

		Prediction[] predictions = data.DryPredictions;
		// A wet track switches to the wet list; an empty chosen list returns false so callers keep
		// everything hidden.
		if (!app.getTrackDryOrWet()) {
			predictions = data.WetPredictions;
		}

		if (predictions.length == 0)
			return false;

		int maxPercent = 0;
		int minPercent = 100;
		TextView view;
		ArrayList<RunnerData> currentList = new ArrayList<RunnerData>();
		for (int n = 0; n < predictions.length; ++n) {
			Prediction p = predictions[n];
			// findRunner returns null when no runner has this number.
			PredictionRunner runnerData = findRunner(data, p.RunnerNumber);
			// Rank is the index in the prediction list, so the first prediction has rank 0.
			currentList.add(new RunnerData(p, runnerData, n));

			// Ratings are strings such as "85%". The percent sign is stripped before parsing, and
			// a non-numeric rating throws NumberFormatException. The n == 0 checks seed the
			// minimum and maximum from the first rating.
			int rating = Integer.valueOf(p.Rating.replace("%", ""));
			if (maxPercent < rating || n == 0) {
				maxPercent = rating;
			}
			if (minPercent > rating || n == 0) {
				minPercent = rating;
			}
		}

		// Both tables list runners in prediction order. The tag on each row feeds showHorseInfo,
		// and a table that runs out of rows is skipped while the other is still filled.
		int row = 0;
		for (RunnerData item : currentList) {
			// layout
			if (Utils.reverseAnimation) {
				final int ids[] = { R.id.predictiondata_reverse, R.id.predictiondata_large };
				for (int id : ids) {
					TableLayout table = (TableLayout) findViewById(id);
					TableRow rowView = (TableRow) table.getChildAt(row);
					// A table out of rows is skipped, and the other one is still filled.
					if (rowView == null) {
						continue;
					}
					// put the runner data on the row, we need it later when
					// opening the details pop up
					rowView.setTag(item);

					view = (TextView) rowView.getChildAt(0);
					// Runner number padded for the reverse table: "7" becomes " 7 " and "12"
					// becomes "12 ".
					view.setText(String.format("%1$-3s", String.format("%1$2s", String.valueOf(item.Prediction.RunnerNumber))));
					view = (TextView) rowView.getChildAt(1);
					view.setText(item.Runner.HorseName);
					view = (TextView) rowView.getChildAt(2);
					view.setText(item.Prediction.Rating);
				}
			} else {
				final int ids[] = { R.id.predictiondata, R.id.predictiondata_large };
				for (int id : ids) {
					TableLayout table = (TableLayout) findViewById(id);
					TableRow rowView = (TableRow) table.getChildAt(row);
					if (rowView == null) {
						continue;
					}
					// put the runner data on the row, we need it later when
					// opening the details pop up
					rowView.setTag(item);

					view = (TextView) rowView.getChildAt(0);
					// The inner format already gives at least three characters, so "7" becomes "
					// 7" and "12" becomes " 12". The outer two-character pad changes nothing.
					view.setText(String.format("%1$-2s", String.format("%1$3s", String.valueOf(item.Prediction.RunnerNumber))));
					view = (TextView) rowView.getChildAt(1);
					view.setText(item.Runner.HorseName);
					view = (TextView) rowView.getChildAt(2);
					view.setText(item.Prediction.Rating);
				}
			}
			++row;
		}

		// Re-sorts by barrier draw, so horse slots 0 to 5 follow barrier order, not prediction
		// order.
		Collections.sort(currentList, new Comparator<RunnerData>() {
			@Override
			public int compare(RunnerData lhs, RunnerData rhs) {
				return lhs.Runner.BarrierDraw - rhs.Runner.BarrierDraw;
			}
		});

		final int screenWidth = Utils.getScreenDimensions(this).x;
		// Pixels available for spreading horses: the screen width minus the finish pole margin and
		// the small prediction table.
		int totalLength = screenWidth
				- getResources().getDimensionPixelSize(R.dimen.finishPoleHorizontalMargin)
				- getResources().getDimensionPixelSize(R.dimen.prediction_form_small_width);

		final int horseWidth = (int) (Utils.dip2px(this, 182) * scaleFactor);
		// Reserves room so the horse farthest back still fits. For example, with 800 px available
		// and a 364 px horse, min(364, 436) = 364 leaves 436 px. With 600 px, min(364, 236) = 236
		// leaves 364 px.
		int furtherShift = Math.min(horseWidth, totalLength - horseWidth);

		totalLength = totalLength - furtherShift;

		float keepDelta = maxPercent - minPercent;
		float percentRundFurthermost = 0;

		row = 0;
		for (RunnerData item : currentList) {
			// Only ranks 0 to 5 get a horse. The slot counter then never exceeds the six entries
			// of the view arrays.
			if (item.Rank < 6) {
				// horse data
				TextView currentRunnerNumber;
				final TextView captionHorseName;
				if (Utils.reverseAnimation) {
					currentRunnerNumber = (TextView) findViewById(horseNumberViewReverse[row]);
					captionHorseName = (TextView) findViewById(horseViewReverse[row++]);
				} else {
					currentRunnerNumber = (TextView) findViewById(horseNumberView[row]);
					captionHorseName = (TextView) findViewById(horseView[row++]);
				}

				currentRunnerNumber.setVisibility(View.VISIBLE);
				captionHorseName.setVisibility(View.VISIBLE);

				currentRunnerNumber.setText(String.valueOf(item.Runner.RunnerNumber));
				captionHorseName.setText(item.Runner.HorseName);

				ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) captionHorseName
						.getLayoutParams();
				float rating = Float.valueOf(item.Prediction.Rating.replace("%", ""));

				// The best rating gives 0, which puts that horse at the finish margin. With a
				// maximum of 40 and a rating of 30, percentRun is 0.25, and 436 px of length gives
				// an offset of 109 plus the pole margin and horseWidthDifference.
				float percentRun = 1.0f - rating / maxPercent;
				if (!(percentRundFurthermost < percentRun)) {
					percentRundFurthermost = percentRun;
				}
				int margin = (int) (totalLength * percentRun)
						+ getResources().getDimensionPixelSize(R.dimen.finishPoleHorizontalMargin)
						+ horseWidthDifference;

				// set the horse position
				if (Utils.reverseAnimation) {
					// The reverse extra horse takes the margin of a horse whose rating is 0, so
					// that percentRun is exactly 1.0.
					if (percentRun == 1.0f) {
						final View reverseDummyHorse = findViewById(R.id.horse0_reverse);
						ViewGroup.MarginLayoutParams dummyViewParams = (ViewGroup.MarginLayoutParams) reverseDummyHorse
								.getLayoutParams();
						dummyViewParams.leftMargin = margin;
					}
					layoutParams.leftMargin = margin;
				} else {
					// The slot counter has already been incremented, so row 5 is reached while
					// placing the fifth horse in barrier order. The extra horse is then set at a
					// fixed 93% of the length.
					if (row == 5) {
						final View dummyHorse = findViewById(R.id.horse0);
						int slowHorseMarginRight = (int) (totalLength * 0.93)
								+ getResources().getDimensionPixelSize(R.dimen.finishPoleHorizontalMargin)
								+ horseWidthDifference;
						ViewGroup.MarginLayoutParams slowHorseMarginParams = (ViewGroup.MarginLayoutParams) dummyHorse
								.getLayoutParams();
						slowHorseMarginParams.rightMargin = slowHorseMarginRight;
					}
					layoutParams.rightMargin = margin;
				}

				// Reassigning the params applies the new margin to the layout.
				captionHorseName.setLayoutParams(layoutParams);
			}
		}

		return true;
	}

	/**
	 * Linear search that returns the first runner with this number, or null when none matches.
	 */
	private PredictionRunner findRunner(RacePrediction data, int runnernumber) {
		PredictionRunner runnerData = null;
		for (int i = 0; i < data.Runners.length; ++i) {
			if (data.Runners[i].RunnerNumber == runnernumber) {
				runnerData = data.Runners[i];
				break;
			}
		}
		return runnerData;
	}

	protected void showProgress(Boolean show) {
		ProgressBar firstProgress = (ProgressBar) findViewById(R.id.progressBar);
		if (show) {
			firstProgress.setVisibility(View.VISIBLE);
		} else {
			// GONE rather than INVISIBLE, so the bar takes no space while hidden.
			firstProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * RunnerData is a class designed to group together information about a runner, especially information
	 * related to the runner outlay position (i.e. barrier draw and rank).
	 */
	class RunnerData {
		/**
		 * Prediction data.
		 */
		public Prediction Prediction;
		/**
		 * Runner.
		 */
		public PredictionRunner Runner;
		/**
		 * Ranking.
		 */
		public int Rank;

		/**
		 * RunnerData's constructor.
		 * 
		 * @param prediction
		 *            The prediction.
		 * @param runner
		 *            The runner.
		 * @param rank
		 *            The ranking.
		 */
		public RunnerData(Prediction prediction, PredictionRunner runner, final int rank) {
			// The rank is stored zero-based; convertRankToString adds one when displaying it.
			Prediction = prediction;
			Runner = runner;
			Rank = rank;
		}
	}

	private float horseScaleFactor() {
		Drawable racingTrack = getResources().getDrawable(R.drawable.bkg_green_track);
		final float intrinsicWidth = racingTrack.getIntrinsicWidth();

		screenDimensionPoint = Utils.getScreenDimensions(this);
		final float screenWidth = screenDimensionPoint.x;
		// Scale is set by width alone, for example 1080 / 720 = 1.5. Heights are scaled by the
		// same ratio.
		scaleFactor = screenWidth / intrinsicWidth;

		// For example, an intrinsic height of 600 at scale 1.5 gives 900 * 0.695 = 625.5, which
		// truncates to 625.
		racingTrackHeight = (int) (racingTrack.getIntrinsicHeight() * scaleFactor * 0.695f);

		Drawable horse1 = getResources().getDrawable(R.drawable.horse1_left);
		final int intrinsicWidthHorse = horse1.getIntrinsicWidth();
		final int intrinsicHeightHorse = horse1.getIntrinsicHeight();
		// Truncates the growth before halving it. A 201 px horse at scale 1.5 grows by 100.5,
		// which truncates to 100, giving 50. The fields are set as side effects, and onCreate
		// ignores the returned value.
		horseWidthDifference = (int) (intrinsicWidthHorse * scaleFactor - intrinsicWidthHorse) / 2;
		horseHeightDifference = (int) (intrinsicHeightHorse * scaleFactor - intrinsicHeightHorse) / 2;
		return scaleFactor;
	}
}
