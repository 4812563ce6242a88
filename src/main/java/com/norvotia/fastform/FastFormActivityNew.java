/*
 * Shows six fast-form panels, each a LinearLayout that onCreate fills once with a title row and
 * five runner rows. onStart asks the application object for fast-form race data. The callback
 * hides the progress bar, keeps a usable response and passes it to showData, which maps each panel
 * position to a category index. For the build's locale, the last position maps to category 10 or 9
 * depending on the track setting. A tap on a filled row goes through the gesture detector: the
 * touch listener records the pressed row, then onSingleTapUp selects, in every panel, each row
 * whose number matches that runner.
 */
package com.norvotia.fastform;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.InjectViews;

import com.norvotia.fastform.lib.FontfaceCache;
import com.norvotia.fastform.model.Category;
import com.norvotia.fastform.model.FastForm;
import com.norvotia.fastform.model.RaceAdvertisement;
import com.norvotia.fastform.model.RaceCalendar;
import com.norvotia.fastform.model.RaceDetail;
import com.norvotia.fastform.model.RaceFastForm;
import com.norvotia.fastform.model.RacePrediction;
import com.squareup.picasso.Picasso;

import java.util.List;

public class FastFormActivityNew extends RacingBaseActivity implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
    /**
     * Pixel sizes read from dimension resources in onCreate and applied later with
     * COMPLEX_UNIT_PX, so they are not scaled a second time.
     */
    private int rowTextSize;
    private int titleTextSize;
    /**
     * Holds the last response that had Success and a non-empty Categories array. Tap highlighting
     * reads this rather than the request result.
     */
    private RaceFastForm data;
    /**
     * Set by a row's touch listener just before the event reaches the detector, so onSingleTapUp
     * can read the tapped row's tag. Cleared in onPause.
     */
    private View currentPressedView;
    private GestureDetectorCompat mGestureDetector;
    int[] icons = new int[]{R.drawable.ic_ruler, R.drawable.ic_file, R.drawable.ic_stopwatch, R.drawable.ic_layer, R.drawable.ic_winnerpodium, R.drawable.ic_flag};
    private RacingApplication app;
    /**
     * Records the track setting seen by the last showData run for the build's locale.
     * isSelectedTrack returns it.
     */
    private boolean selectedTrack;


    @InjectView(R.id.fastform_blue_container) LinearLayout fastformBlueContainer;
    @InjectView(R.id.fastform_green_container) LinearLayout fastformGreenContainer;
    @InjectView(R.id.fastform_black_container) LinearLayout fastformBlackContainer;
    @InjectView(R.id.fastform_red_container) LinearLayout fastformRedContainer;
    @InjectView(R.id.fastform_orange_container) LinearLayout fastformOrangeContainer;
    @InjectView(R.id.fastform_purple_container) LinearLayout fastformPurpleContainer;
    /**
     * The list order fixes the panel positions: position h here pairs with position h in
     * noDataContainers and noDataTexts and in the category index arrays.
     */
    @InjectViews({R.id.fastform_blue_container,R.id.fastform_green_container, R.id.fastform_black_container ,R.id.fastform_red_container,R.id.fastform_orange_container,R.id.fastform_purple_container})
    List<ViewGroup> containers;
    /**
     * Overlays in the same order as containers. showData shows or hides position h to mark panel h
     * as having no data.
     */
    @InjectViews({R.id.fastform_blue_container_not_available,R.id.fastform_green_container_not_available, R.id.fastform_black_container_not_available ,R.id.fastform_red_container_not_available,R.id.fastform_orange_container_not_available,R.id.fastform_purple_container_not_available})
    List<ViewGroup> noDataContainers;
    @InjectViews({R.id.text_fastform_blue_container_not_available,R.id.text_fastform_green_container_not_available, R.id.text_fastform_black_container_not_available ,R.id.text_fastform_red_container_not_available,R.id.text_fastform_orange_container_not_available,R.id.text_fastform_purple_container_not_available})
    List<TextView> noDataTexts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before inject, because inject looks up the ids in the current
        // content view.
        setContentView(R.layout.activity_fastform_new);

        ButterKnife.inject(this);

        rowTextSize = getResources().getDimensionPixelSize(R.dimen.fast_form_text_size);
        titleTextSize = getResources().getDimensionPixelSize(R.dimen.fast_form_title_size);

        // This activity receives both the gesture and the double-tap callbacks from the detector.
        mGestureDetector = new GestureDetectorCompat(this, this);
        mGestureDetector.setOnDoubleTapListener(this);

        app = (RacingApplication) getApplicationContext();

        // Every panel ends up with the title at child 0 and five runner rows at children 1 to 5.
        // showData and highLightedSelectedData depend on this when they use getChildAt(i+1).
        addTextRows(fastformBlueContainer,R.drawable.fastform_blue_title_background,R.drawable.ic_ruler, Color.WHITE, R.drawable.fast_form_light_blue_selector,R.drawable.fast_form_dark_blue_selector);
        addTextRows(fastformGreenContainer,R.drawable.fastform_green_title_background,R.drawable.ic_file, Color.WHITE, R.drawable.fast_form_light_green_selector,R.drawable.fast_form_dark_green_selector);
        addTextRows(fastformBlackContainer,R.drawable.fastform_black_title_background,R.drawable.ic_stopwatch, Color.BLACK, R.drawable.fast_form_light_black_selector,R.drawable.fast_form_dark_black_selector);
        addTextRows(fastformRedContainer,R.drawable.fastform_red_title_background,R.drawable.ic_layer, Color.WHITE, R.drawable.fast_form_light_red_selector,R.drawable.fast_form_dark_red_selector);
        addTextRows(fastformOrangeContainer,R.drawable.fastform_orange_title_background,R.drawable.ic_winnerpodium, Color.WHITE, R.drawable.fast_form_light_orange_selector,R.drawable.fast_form_dark_orange_selector);
        addTextRows(fastformPurpleContainer,R.drawable.fastform_purple_title_background,R.drawable.ic_flag, Color.WHITE, R.drawable.fast_form_light_purple_selector,R.drawable.fast_form_dark_purple_selector);
    }

    /**
     * Appends one title row and five runner rows to the container, with backgrounds alternating
     * light, dark, light, dark, light. Each view is inflated with attachToRoot false, so the
     * container's layout params apply and addView attaches it exactly once.
     */
    private void addTextRows(LinearLayout viewContainer, int titleBackground, int titleIcon, int rowTextColor, int lightColor, int darkColor){
        /************* Creating Title **************/
        View title = getLayoutInflater().inflate(R.layout.layout_fastform_form_title_row, viewContainer,false);
        title.setBackgroundResource(titleBackground);
        // Drawable levels run from 0 to 10000, so 5000 is the midpoint. Only a level-aware
        // background changes with it.
        title.getBackground().setLevel(5000);
        ImageView left_image = (ImageView) title.findViewById(R.id.left_image);
        // Picasso loads the icon resource scaled to 40 by 30 pixels into the title's left image.
        Picasso.with(this).load(titleIcon).resize(40,30).into(left_image);
        left_image.setVisibility(View.VISIBLE);
        viewContainer.addView(title);
        /************* End Creating Title **************/


        /************* Creating Runner Rows **************/
        View row = getLayoutInflater().inflate(R.layout.layout_fastform_form_row, viewContainer,false);
        row.setBackgroundResource(lightColor);
        applyLightFont((ViewGroup)row, rowTextColor);
        viewContainer.addView(row);
        row = getLayoutInflater().inflate(R.layout.layout_fastform_form_row, viewContainer, false);
        row.setBackgroundResource(darkColor);
        applyLightFont((ViewGroup)row, rowTextColor);
        viewContainer.addView(row);

        row = getLayoutInflater().inflate(R.layout.layout_fastform_form_row, viewContainer,false);
        row.setBackgroundResource(lightColor);
        applyLightFont((ViewGroup)row, rowTextColor);
        viewContainer.addView(row);
        row = getLayoutInflater().inflate(R.layout.layout_fastform_form_row, viewContainer, false);
        row.setBackgroundResource(darkColor);
        applyLightFont((ViewGroup)row, rowTextColor);
        viewContainer.addView(row);

        row = getLayoutInflater().inflate(R.layout.layout_fastform_form_row, viewContainer,false);
        row.setBackgroundResource(lightColor);
        applyLightFont((ViewGroup)row, rowTextColor);
        viewContainer.addView(row);
        /************* End Creating Runner Rows **************/
    }

    /**
     * Only direct children of the row are checked, so a TextView nested inside another ViewGroup
     * keeps its original colour and typeface.
     */
    private void applyLightFont(ViewGroup viewGroup, int textColor){
        View child;
        int totalChild = viewGroup.getChildCount();
        for(int i = 0; i < totalChild; i++){
            child = viewGroup.getChildAt(i);

            if(child instanceof TextView){
                ((TextView) child).setTextColor(textColor);
                ((TextView) child).setTypeface(FontfaceCache.get(this, "HelveticaNeueLTStd-Cn"));
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // onStart already runs on the UI thread, and runOnUiThread runs the Runnable at once when
        // called from that thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Passing true matters: updateDataImpl only sends a request when forceUpdate is
                // true.
                updateData(true);
            }
        });
    }


    @Override
    protected void updateDataImpl(Boolean forceUpdate) {
        if (forceUpdate) {
            showProgress(true);
            // The language configuration is refreshed before the request goes out.
            app.updateActivityLanguageConfig();
            // Only the fast-form and error callbacks do work here. The other callbacks are left
            // empty.
            app.requestRaceData(RacingApplication.REQUEST_RACEFASTFORM, new RacingApplication.RaceDataCallback() {
                @Override
                public void onReceiveRaceCalendar(RaceCalendar data, Boolean hasUpdatedNow) {

                }

                @Override
                public void onReceiveRaceFastForm(RaceFastForm fastform, Boolean hasUpdatedNow) {
                    FastFormActivityNew.this.showProgress(false);

                    // The response is kept so later taps can re-run highlighting against the same
                    // data; one that showData does not draw leaves the data on screen in place.
                    if (fastform.Success && fastform.Categories != null && fastform.Categories.length != 0) {
                        data = fastform;
                    }
                    // showData is called even for an unusable response, but its own checks make it
                    // return without changing the panels.
                    FastFormActivityNew.this.showData(fastform);
                }

                @Override
                public void onReceiveRaceDetail(RaceDetail data, Boolean hasUpdatedNow) {

                }

                @Override
                public void onReceiveRaceError(String error[]) {
                    FastFormActivityNew.this.showProgress(false);
                    // The first element of the error array is the message shown, so the array must
                    // have at least one entry.
                    Toast.makeText(FastFormActivityNew.this, error[0], Toast.LENGTH_LONG).show();
                }

                @Override
                public void onReceiveRacePrediction(RacePrediction data, Boolean hasUpdatedNow) {

                }

                @Override
                public void onReceiveAdvertisement(RaceAdvertisement data, Boolean hasUpdatedNow) {

                }
            });
        }
    }

    /**
     * The progress bar is looked up on every call; true shows it and false removes it from layout
     * with GONE.
     */
    protected void showProgress(Boolean status) {
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);

        if (status) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }


    /**
     * Marks as selected each row whose left_text equals the runner number and clears the others,
     * panel by panel. For example, if runner 7 is tapped and the black panel lists 3, 7, 1, only
     * its second row is selected. Rows past the end of a category's runners are always cleared.
     */
    protected void highLightedSelectedData(RaceFastForm fastform, int selectedRunnerNumber){
        Category[] categories = fastform.Categories;
        int[] indexesOfCategories = new int[]{0,1,2,3,4,5};

        // For the build's own locale the last container shows category 10 or 9 depending on the track setting
        if (app.getLocale() == BuildConfig.LOCALE_CODE) {
            if (app.getTrackDryOrWet()) {
                indexesOfCategories[5] = 10;
            } else {
                indexesOfCategories[5] = 9;
            }
        }

        int categoryIndex = 0;
        // Uses the same position-to-category mapping as showData, so panel j is checked against
        // the category it shows.
        for(int j = 0; j < containers.size(); j++){
            categoryIndex = indexesOfCategories[j];
            FastForm[] runners = categories[categoryIndex].Runners;
            // Only five rows exist per panel, so a category's runners after the fifth are never
            // shown or checked.
            for(int i = 0; i < 5; i ++){
                if(i < runners.length){
                    // i+1 skips the title row at child 0.
                    TextView runnerNumberTv = (TextView) containers.get(j).getChildAt(i+1).findViewById(R.id.left_text);
                    if(runnerNumberTv.getText().equals(String.valueOf(selectedRunnerNumber))){
                        containers.get(j).getChildAt(i+1).setSelected(true);
                    }else{
                        containers.get(j).getChildAt(i+1).setSelected(false);
                    }
                }else{
                    containers.get(j).getChildAt(i+1).setSelected(false);
                }
            }
        }
    }

    /**
     * Fills each panel's title and its five rows from the response mapped to that panel. It does
     * nothing unless the content view is visible and the response has Success and at least one
     * category.
     */
    protected void showData(RaceFastForm fastform) {
        if ((findViewById(android.R.id.content).getVisibility() == View.VISIBLE) && (fastform.Success) && (fastform.Categories != null) && (fastform.Categories.length != 0)) {
            int[] indexesOfCategories = new int[]{0,1,2,3,4,5};

            // For the build's own locale the last container shows category 10 or 9 depending on the track setting
            if (app.getLocale() == BuildConfig.LOCALE_CODE) {
                selectedTrack = app.getTrackDryOrWet();

                if (app.getTrackDryOrWet()) {
                    indexesOfCategories[5] = 10;
                } else {
                    indexesOfCategories[5] = 9;
                }
            }
            // With the build-locale mapping, categories must have at least 11 entries when the
            // track flag is true (index 10), or at least 10 when it is false (index 9).
            Category[] categories = fastform.Categories;
            int categoryIndex = 0;
            for(int h = 0; h < containers.size(); h++){
                categoryIndex = indexesOfCategories[h];
                // The title TextView sits inside child 0, the title row built by addTextRows.
                TextView title = (TextView) containers.get(h).getChildAt(0).findViewById(R.id.middle_text);
                title.setText(categories[categoryIndex].Description.trim());
                title.setTypeface(FontfaceCache.get(this, "HelveticaNeueLTStd-Cn"));
                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
                title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

                FastForm[] runners = categories[categoryIndex].Runners;

                // A category whose runners all show "0%" is treated as having no data
                boolean containActualFastForm = false;
                for (FastForm fastForm : runners) {
                    if (!fastForm.FastForm.equals("0%")) {
                        containActualFastForm = true;
                        break; // just one is actual FastForm is enough
                    }
                }

                // The overlay is shown when the category has no runners or every runner reads
                // "0%". For example, runners with "0%" and "0%" give VISIBLE. INVISIBLE hides the
                // overlay but keeps its layout space.
                noDataTexts.get(h).setText(R.string.not_available);
                noDataContainers.get(h).setVisibility(runners.length > 0 && containActualFastForm ? View.INVISIBLE : View.VISIBLE);
                noDataTexts.get(h).setTypeface(FontfaceCache.get(this, "HelveticaNeueLTStd-BdCn"));

                // Every row is first deselected and blanked, so values from an earlier response
                // never stay behind in rows the new data does not fill.
                for (int i = 0; i < 5 ; i++) {

                    containers.get(h).getChildAt(i+1).setSelected(false);
                    TextView numberV = (TextView) containers.get(h).getChildAt(i+1).findViewById(R.id.left_text);
                    numberV.setText("");
                    TextView nameV = (TextView) containers.get(h).getChildAt(i+1).findViewById(R.id.middle_text);
                    nameV.setText("");
                    TextView fastFormV = (TextView) containers.get(h).getChildAt(i+1).findViewById(R.id.right_text);
                    fastFormV.setText("");

                    // Rows are filled only when a runner exists and the category has real data, so
                    // a no-data panel keeps all five rows blank and not clickable.
                    if (i < runners.length && containActualFastForm) {
                        FastForm run = runners[i];
                        
                        containers.get(h).getChildAt(i+1).setClickable(true);
                        // The tag carries the runner, and onSingleTapUp reads its RunnerNumber
                        // from the pressed row.
                        containers.get(h).getChildAt(i+1).setTag(run);
                        containers.get(h).getChildAt(i+1).setOnTouchListener(new OnTouchListener() {

                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                currentPressedView = v;
                                // The detector's result is returned, so the row takes the gesture
                                // when onDown returns true.
                                return mGestureDetector.onTouchEvent(event);
                            }
                        });
                        numberV.setTextSize(TypedValue.COMPLEX_UNIT_PX, rowTextSize);
                        nameV.setTextSize(TypedValue.COMPLEX_UNIT_PX, rowTextSize);
                        fastFormV.setTextSize(TypedValue.COMPLEX_UNIT_PX, rowTextSize);

                        numberV.setText(String.valueOf(run.RunnerNumber));
                        nameV.setText(run.HorseName);
                        fastFormV.setText(run.FastForm);
                    } else {
                        // Empty rows lose their touch listener, so they never reach onSingleTapUp.
                        containers.get(h).getChildAt(i+1).setClickable(false);
                        containers.get(h).getChildAt(i+1).setOnTouchListener(null);
                    }
                }
            }
        }
    }


    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true keeps the detector tracking the gesture, which single-tap detection
        // needs.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        ((GestureDetector.OnGestureListener) getParent()).onFling(e1, e2, velocityX, velocityY);
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        app.play(R.raw.click);
        // Highlighting runs against the stored response, using the runner tagged on the row
        // recorded by the touch listener.
        highLightedSelectedData(data, ((FastForm)currentPressedView.getTag()).RunnerNumber);

        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    @Override
    protected void onPause() {
        // The reference to the pressed row is dropped before the base class pauses.
        currentPressedView = null;
        super.onPause();
    }

    /**
     * Gives other code the track setting recorded by the last showData run for the build's locale.
     */
    public boolean isSelectedTrack() {
        return selectedTrack;
    }
}
