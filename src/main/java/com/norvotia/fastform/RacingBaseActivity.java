/*
 * Base activity that snapshots the app's language and race id at creation and, on each updateData
 * call, forces a reload in the subclass when either has changed since the last call.
 */
package com.norvotia.fastform;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

public abstract class RacingBaseActivity extends Activity {
    // place where activity store language code.
    private int languageCode;
    private int raceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RacingApplication app = (RacingApplication) getApplicationContext();
        app.updateActivityLanguageConfig();
        languageCode = app.getLanguage();
        raceId = app.getRaceId();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    // abstract method to do the update action.
    protected abstract void updateDataImpl(Boolean forceUpdate);

    /**
     * Both snapshots are updated before delegating, so one change forces one reload; e.g. race id
     * 7 becoming 8 passes true to updateDataImpl even when forceUpdate is false.
     */
    protected final void updateData(Boolean forceUpdate) {
        RacingApplication app = (RacingApplication) getApplicationContext();
        int newLanguageCode = app.getLanguage();
        Boolean hasLanguageChanged = newLanguageCode != languageCode;
        languageCode = newLanguageCode;

        int newRaceId = app.getRaceId();
        Boolean hasRaceChanged = newRaceId != raceId;
        raceId = newRaceId;
        updateDataImpl(forceUpdate || hasLanguageChanged || hasRaceChanged);
    }
}
