/*
 * Holds app-wide state for a racing guide and is created once per process. User settings
 * (language, notification lead time, sound effects) live in SharedPreferences, and in-memory
 * copies are read lazily. Responses from the racing API are cached in memory per language, and
 * each request method serves a cached success straight away or fetches JSON on a background
 * thread, then reports on the main thread through a RaceDataCallback. onCreate must run first,
 * because it builds the main-thread Handler, the sound player, push registration and the silks
 * image fetcher that the other methods use. Changing the locale code or calling resetTheWorld
 * drops the whole cache, so later requests go back to the network.
 */
package com.norvotia.fastform;

import android.app.ActivityManager;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.norvotia.fastform.common.Utils;
import com.norvotia.fastform.lib.ImageCache;
import com.norvotia.fastform.lib.ImageFetcher;
import com.norvotia.fastform.lib.SoundPlayer;
import com.norvotia.fastform.model.Meeting;
import com.norvotia.fastform.model.Race;
import com.norvotia.fastform.model.RaceAdvertisement;
import com.norvotia.fastform.model.RaceCalendar;
import com.norvotia.fastform.model.RaceDetail;
import com.norvotia.fastform.model.RaceFastForm;
import com.norvotia.fastform.model.RacePrediction;
import com.norvotia.fastform.model.RaceResponse;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class RacingApplication extends Application {
	private static final String LANGUAGE = "Language";
	/**
	 * Bit flags for requestRaceData, each a distinct power of two so they can be OR'd together;
	 * for example REQUEST_CALENDAR | REQUEST_RACEFASTFORM equals 5 and asks for both.
	 */
	public static final int REQUEST_CALENDAR = 1, REQUEST_RACEDETAILS = 2, REQUEST_RACEFASTFORM = 4, REQUEST_RACEPREDICTION = 8, REQUEST_ADVERTISEMENT = 16;
	private SoundPlayer soundPlayer;
	/**
	 * Makes getSoundEffects read the preference only on its first call; after that the field alone
	 * is the source.
	 */
	private boolean soundStatusLoadedFromPref = false;
	private int version = 1;
	private int screenWidth = 0, screenHeight = 0;
	/**
	 * An integer code sent to the API as the locale argument of every URL; it is separate from the
	 * language index used with Languages.
	 */
	private int locale = BuildConfig.LOCALE_CODE;
	private boolean isTrackDryOrWet = true;
	private Boolean soundEffects = true;
	/**
	 * Static in-memory copy of the language preference, where -1 means not loaded yet; setLanguage
	 * and the getters fill it.
	 */
	private static int currentLanguage = -1;
	private static int currentNotificationTime = -1;
	/**
	 * Indexed by the language number, so 0 selects English and 1 selects Simplified Chinese.
	 */
	public static final Locale Languages[] = { 
		Locale.ENGLISH, 
		Locale.SIMPLIFIED_CHINESE 
	};
	public static int advertisementInterval = 5;
	public static String adImageStorage = "/mnt/sdcard/FastFormTemp/singapore/";
	public static ArrayList<String> advertisementNameList = new ArrayList<String>();
	/**
	 * Cache buckets keyed by the current getLanguage() value; every read and write synchronizes on
	 * this object, because fetch threads write it while the main thread reads it.
	 */
	private SparseArray<RaceData> raceDataByLanguage = new SparseArray<RaceData>();
	/**
	 * Built lazily by getGson; each fetch calls create() on it to get a parser that has the Date
	 * adapter.
	 */
	private GsonBuilder _gson;
	/**
	 * The current selection; getMeetingId and getRaceId check these values against the cached
	 * calendar before returning them.
	 */
	private int meetingId, raceId;
	private ImageFetcher mSilksImageWorker;
	private static final String SILKS_CACHE_DIR = "silks";
	private Handler mHandler;
	/**
	 * Wall-clock milliseconds, first set in onCreate and afterwards changed only through
	 * setLastResumed.
	 */
	private long lastResumed;
	
	/**
	 * Applies the saved language to the app's resources and to the JVM default locale;
	 * getLanguage() must return 0 or 1 here, or the Languages lookup is out of range.
	 */
	public void updateActivityLanguageConfig() {
		Locale locale = Languages[getLanguage()];
		Locale.setDefault(locale);
		Configuration config = getResources().getConfiguration();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		config.locale = locale;
		getResources().updateConfiguration(config, dm);
	}
	
	public int getVersion() {
		return version;
	}
	
	public int getScreenWidth() {
		return screenWidth;
	}
	
	public void setScreenWidth(int width) {
		screenWidth = width;
	}
	
	public int getScreenHeight() {
		return screenHeight;
	}
	
	public void setScreenHeight(int height) {
		screenHeight = height;
	}
	
	public void setVersion(int version) {
		this.version = version;
	}
	
	public int getLocale() {
		return locale;
	}
	
	/**
	 * Every URL carries the locale code, so all cached responses for every language are dropped.
	 * The meeting and race are reset to 0, so they are looked up again against the new calendar.
	 */
	public void setLocale(int locale) {
		this.locale = locale;
		synchronized (raceDataByLanguage) {
			raceDataByLanguage.clear();
		}
		setMeetingId(0);
		setRaceId(0);
	}
	
	public void setTrackDryOrWet(boolean dryOrWet){
		isTrackDryOrWet = dryOrWet;
	}
	
	public boolean getTrackDryOrWet(){
		return isTrackDryOrWet;
	}
    	
	/**
	 * Returns true once a language is known, either from the preference or from an earlier
	 * setLanguage in this process; it returns false only when both are absent.
	 */
	public Boolean hasLanguage() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		if (sp.contains(LANGUAGE))
        {
            try
            {
                // Throws ClassCastException when the value was saved as a string, which the catch
                // below handles.
                currentLanguage = sp.getInt(LANGUAGE, -1);
            }
            catch (java.lang.ClassCastException e)
            {
            	// value stored as a string; convert it and store it as an int
                String language = sp.getString(LANGUAGE, "0");
                // The stored string has to be a decimal integer, because parseInt throws
                // NumberFormatException otherwise and nothing here catches it.
                currentLanguage = Integer.parseInt(language);
                sp.edit().putInt(LANGUAGE, currentLanguage).apply();
            }
        }
        return (currentLanguage != -1);
    }
    
    /**
     * Falls back to 0 (English) when nothing is saved. If the value is still stored as a string,
     * getInt throws, so hasLanguage must convert it first.
     */
    public int getLanguage() {
    	if (currentLanguage == -1)
    	    currentLanguage = PreferenceManager.getDefaultSharedPreferences(this).getInt(LANGUAGE, 0);
    	return currentLanguage;
    }
    
    /**
     * Synchronized on the application instance, the same monitor the fetch threads hold, so a
     * language change waits until any fetch in progress has finished writing its bucket.
     */
    public synchronized void setLanguage(int language) {
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor spEditor = sp.edit();
		spEditor.putInt(LANGUAGE, language);
		spEditor.apply();
        currentLanguage = language;
    }
    
    public Locale getDateLocale() {
    	// Masking with 1 keeps the index at 0 or 1 for any value, so 2 maps to 0 and 3 maps to 1.
    	return Languages[getLanguage() & 1];
    }
        
    private static final String NOTIFICATION_TIME = "NotificationTime";
    
    /**
     * Defaults to 10 when the key is absent. A string value is parsed, or replaced by 10 if it is
     * not numeric, and then saved back as an int so later reads take the fast path.
     */
    public int getNotificationTime() {
    	if (currentNotificationTime == -1) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            try
            {
                currentNotificationTime = sp.getInt(NOTIFICATION_TIME, 10);
            }
            catch (java.lang.ClassCastException e)
            {
	            String strNotificationTime = sp.getString(NOTIFICATION_TIME, "10");
	            try {
	                currentNotificationTime = Integer.parseInt(strNotificationTime);
	            }
	            catch (NumberFormatException e1){
	                currentNotificationTime = 10;
	            }
	            
	            // value stored as a string; store it as an int
        		sp.edit().putInt(NOTIFICATION_TIME, currentNotificationTime).apply();
            }
    	}
        return currentNotificationTime;
    }
	
    public void setNotificationTime(int notificationTime) {
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor spEditor = sp.edit();
		spEditor.putInt(NOTIFICATION_TIME, notificationTime);
		spEditor.apply();
        currentNotificationTime = notificationTime;
    }
    
    private static final String SOUND_EFFECTS = "SoundEffects";
	
    /**
     * The first call reads the preference, using the in-memory true as the default when nothing
     * has been saved.
     */
    public Boolean getSoundEffects() {
    	if (!soundStatusLoadedFromPref) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            soundEffects = sp.getBoolean(SOUND_EFFECTS, soundEffects);
    		soundStatusLoadedFromPref = true;
    	}
        return soundEffects;
    }
	
    public void setSoundEffects(Boolean soundEffects) {
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor spEditor = sp.edit();
		spEditor.putBoolean(SOUND_EFFECTS, soundEffects);
		spEditor.apply();
        this.soundEffects = soundEffects;
    }
    
    /**
     * While a successful calendar is cached, returns -1 when the stored meeting or race is not
     * found in it. If a lookup returns an entry whose id differs from the stored one, that id is
     * adopted. Without a calendar, the stored raceId comes back unchanged.
     */
    public int getRaceId() {
		RaceCalendar racingCalendarData = getRaceCalendar();
		if (racingCalendarData != null && racingCalendarData.Success) {
			Meeting meeting = racingCalendarData.getMeetingById(meetingId);
			if (meeting == null)
				return -1;
			else if (meeting.MeetingId != meetingId)
				meetingId = meeting.MeetingId;
			Race race = meeting.getRaceById(raceId);
			if (race == null)
				return -1;
			else if (race.RaceId != raceId)
				raceId = race.RaceId;
		}
        return raceId;
    }
    
    public void setRaceId(int raceId) {
        this.raceId = raceId;
    }
    
    /**
     * Checks the stored id the same way getRaceId does, but it never returns -1: a missing meeting
     * leaves the stored id as it is.
     */
    public int getMeetingId() {
		RaceCalendar racingCalendarData = getRaceCalendar();
		if (racingCalendarData != null && racingCalendarData.Success) {
			Meeting meeting = racingCalendarData.getMeetingById(meetingId);
			if (meeting != null && meeting.MeetingId != meetingId)
				meetingId = meeting.MeetingId;
		}
        return meetingId;
    }
    
    /**
     * A race id belongs to a meeting, so selecting a meeting always clears the race, and getRaceId
     * then checks 0 against the calendar.
     */
    public void setMeetingId(int meetingId) {
    	this.meetingId = meetingId;
    	this.raceId = 0; // change meeting, race id set to zero.
    }
    
    public GsonBuilder getGson() {
    	if (_gson == null) {
    		_gson = new GsonBuilder();
    		_gson.registerTypeAdapter(Date.class, new DateDeserializer());
    	}
    	return _gson;
    }
    
	/**
	 * Reads the JSON value as a string and leaves the format handling to Utils.parseJsonDate; a
	 * non-primitive value makes getAsJsonPrimitive throw.
	 */
	private class DateDeserializer implements JsonDeserializer<Date> {
	    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
	    	String dateStr = json.getAsJsonPrimitive().getAsString();
	        return Utils.parseJsonDate(dateStr);
	    }
    }
    
    /**
     * The racingapi_url template takes five arguments in this order: endpoint name, version,
     * locale code, language, and a query suffix. The calendar passes an empty suffix, and the race
     * endpoints pass "&RaceId=" plus the id.
     */
    private String getCalendarUrl() {
    	String urlTemplate = getString(R.string.racingapi_url);
    	return String.format(urlTemplate, "calendar", getVersion(), getLocale(), getLanguage(), "");
    }

    private String getRaceDetailUrl(int raceId) {
    	String urlTemplate = getString(R.string.racingapi_url);
    	return String.format(urlTemplate, "racedetail", getVersion(), getLocale(), getLanguage(), "&RaceId=" + raceId);
    }

    private String getRaceFastFormUrl(int raceId) {
    	String urlTemplate = getString(R.string.racingapi_url);
    	return String.format(urlTemplate, "racefastform", getVersion(), getLocale(), getLanguage(), "&RaceId=" + raceId);
    }

    private String getRacePredictionUrl(int raceId) {
    	String urlTemplate = getString(R.string.racingapi_url);
    	return String.format(urlTemplate, "raceprediction", getVersion(), getLocale(), getLanguage(), "&RaceId=" + raceId);
    }

    /**
     * Returns null until both screen dimensions have been set to positive values; the
     * advertisement fetch then skips the network call.
     */
    private String getAdvertisementUrl() {
    	String urlTemplate = getString(R.string.racingadvertisement_url);
    	String url = null;
    	if(getScreenWidth() > 0 && getScreenHeight() > 0){
    		url = String.format(urlTemplate, getScreenWidth(), getScreenHeight(), getVersion(), getLocale(), getLanguage());
    	}
    	Log.d("FastForm", "Race advertisement Url = " + url);
    	return url;
    }

    public void play(int rawId) {
    	// soundPlayer is created in onCreate, so this must not be called before it.
    	soundPlayer.play(rawId);
    }

    /**
     * rawId is not used; whatever the player is playing is stopped.
     */
    public void stop(int rawId) {
    	soundPlayer.stop();
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	// Created on the main thread during onCreate, so every Runnable posted by the fetch
    	// threads runs on the main thread.
    	mHandler = new Handler();
		
		// Removes advertisement files left on disk by an earlier run before new ones are
		// downloaded.
		Utils.deleteAdvertisement();
        
		lastResumed = new GregorianCalendar().getTimeInMillis();
		
    	soundPlayer = new SoundPlayer(this, R.raw.click, R.raw.swoosh, R.raw.gallop750ms);
    	
    	// Push setup sits inside a catch-all, so a failed registration is only logged and app
    	// startup continues.
    	try {
    		AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(this);
    		UAirship.takeOff(this, options);
    		
    		// Enable push 
    		com.urbanairship.push.PushManager.enablePush(); 

    		// Set the intent receiver 
    		com.urbanairship.push.PushManager.shared()
    			.setIntentReceiver(IntentReceiver.class);
    		
    		String apid = PushManager.shared().getAPID();
    		// The APID can be null before push registration has finished, so a placeholder is
    		// logged in its place.
    		if (apid == null)
    			apid = "NULL";
    		Log.v("GCM-APID", apid);
        } catch ( Exception e ) {
    		Log.v("GCM-FAIL", String.valueOf(e.getLocalizedMessage()));
    		e.printStackTrace();
    	}

        // silks cache uses an eighth of the app's memory class
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // getMemoryClass is in megabytes; for example 64 gives 67108864 bytes, of which an eighth
        // (8388608) goes to the silks cache.
        int memoryBytes = am.getMemoryClass() * 1024 * 1024;        
        ImageCache silksCache = ImageCache.findOrCreateCache(getApplicationContext(), SILKS_CACHE_DIR, memoryBytes / 8);
		Bitmap defaultSilk = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
		// The decoded launcher icon's width and height serve as the target size for silks images.
		mSilksImageWorker =  new ImageFetcher(getApplicationContext(), defaultSilk.getWidth(), defaultSilk.getHeight());
		mSilksImageWorker.setImageCache(silksCache);
		mSilksImageWorker.setImageFadeIn(false);
    }
    
    public RaceCalendar getRaceCalendar() {
    	synchronized (raceDataByLanguage) {
	    	RaceData raceData = raceDataByLanguage.get(getLanguage());
	    	// Only a successful calendar is returned. A failed response is still stored, but it
	    	// reads as null, so the next request fetches again.
	    	return (raceData != null && raceData.racingCalendarData != null && raceData.racingCalendarData.Success) ? raceData.racingCalendarData : null;
    	}
    }
    
    private void setRaceCalendar(RaceCalendar raceCalendar) {
    	synchronized (raceDataByLanguage) {
	    	// Looks up the bucket by calling getLanguage() each time, so a write always goes to
	    	// the language current at the moment of the call and creates its bucket on first use.
	    	RaceData raceData = raceDataByLanguage.get(getLanguage());
	    	if (raceData == null) {
	    		raceDataByLanguage.put(getLanguage(), new RaceData());
	    	}
	    	raceDataByLanguage.get(getLanguage()).racingCalendarData = raceCalendar;
    	}
    }
    
    public RaceAdvertisement getRaceAdvertisement() {
    	synchronized (raceDataByLanguage) {
        	RaceData raceData = raceDataByLanguage.get(getLanguage());
	    	return (raceData != null && raceData.raceAdvertisementData != null && raceData.raceAdvertisementData.Success) ? raceData.raceAdvertisementData : null;
    	}
    }

    private void setRaceAdvertisement(RaceAdvertisement raceAdvertisement) {
    	synchronized (raceDataByLanguage) {
	    	RaceData raceData = raceDataByLanguage.get(getLanguage());
	    	if (raceData == null) {
	    		raceDataByLanguage.put(getLanguage(), new RaceData());
	    	}
	    	raceDataByLanguage.get(getLanguage()).raceAdvertisementData = raceAdvertisement;
    	}
    }

    public RaceDetail getRaceDetail(int raceId) {
    	synchronized (raceDataByLanguage) {
	    	RaceData raceData = raceDataByLanguage.get(getLanguage());
	    	if (raceData != null) {
		    	// Per-race responses are filed under the raceId that setRaceDetail received, and
		    	// only successful ones are returned.
		    	RaceDetail raceDetail = raceData.mapRaceDetailData.get(raceId);
		    	return raceDetail != null && raceDetail.Success ? raceDetail : null;
	    	}
	    	else {
	    		return null;
	    	}
    	}
    }
    
    private void setRaceDetail(RaceDetail raceDetail) {
    	synchronized (raceDataByLanguage) {
	    	RaceData raceData = raceDataByLanguage.get(getLanguage());
	    	if (raceData == null) {
	    		raceDataByLanguage.put(getLanguage(), new RaceData());
	    	}
	    	raceDataByLanguage.get(getLanguage()).mapRaceDetailData.put(raceDetail.raceId, raceDetail);
    	}
    }
    
    public RaceFastForm getRaceFastForm(int raceId) {
    	synchronized (raceDataByLanguage) {
	    	RaceData raceData = raceDataByLanguage.get(getLanguage());
	    	if (raceData != null) {
		    	RaceFastForm raceFastForm = raceData.mapRaceFastformData.get(raceId);
		    	return raceFastForm != null && raceFastForm.Success ? raceFastForm : null;
	    	}
	    	else {
	    		return null;
	    	}
    	}
    }
    
    private void setRaceFastForm(RaceFastForm raceFastForm) {
    	synchronized (raceDataByLanguage) {
	    	RaceData raceData = raceDataByLanguage.get(getLanguage());
	    	if (raceData == null) {
	    		raceDataByLanguage.put(getLanguage(), new RaceData());
	    	}
	    	raceDataByLanguage.get(getLanguage()).mapRaceFastformData.put(raceFastForm.raceId, raceFastForm);
    	}
    }
    
    public RacePrediction getRacePrediction(int raceId) {
    	synchronized (raceDataByLanguage) {
	    	RaceData raceData = raceDataByLanguage.get(getLanguage());
	    	if (raceData != null) {
		    	RacePrediction racePrediction = raceData.mapRacePredictionData.get(raceId);
		    	return racePrediction != null && racePrediction.Success ? racePrediction : null;
	    	}
	    	else {
	    		return null;
	    	}
    	}
    }
    
    private void setRacePrediction(RacePrediction racePrediction) {
    	synchronized (raceDataByLanguage) {
	    	RaceData raceData = raceDataByLanguage.get(getLanguage());
	    	if (raceData == null) {
	    		raceDataByLanguage.put(getLanguage(), new RaceData());
	    	}
	    	raceDataByLanguage.get(getLanguage()).mapRacePredictionData.put(racePrediction.raceId, racePrediction);
    	}
    }
    
    /**
     * True when an active network is reported as available; a null ConnectivityManager or no
     * active network gives false.
     */
    public boolean isNetworkOk() {
		ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo networkinfo = connectivityManager.getActiveNetworkInfo();
			if (networkinfo != null && networkinfo.isAvailable()) {
				return true;
			}
		}
		return false;
    }
    
    /**
     * fromNetwork is false when data came from the cache, and in that case the call runs on the
     * caller's thread; results that follow a fetch arrive on the main thread through mHandler.
     */
    interface RaceDataCallback {
        public void onReceiveRaceCalendar(RaceCalendar racingCalendarData, Boolean fromNetwork);
        public void onReceiveRaceDetail(RaceDetail raceDetail, Boolean fromNetwork);
        public void onReceiveRaceFastForm(RaceFastForm raceFastForm, Boolean fromNetwork);
        public void onReceiveRacePrediction(RacePrediction racePrediction, Boolean fromNetwork);
        public void onReceiveAdvertisement(RaceAdvertisement raceAdvertisement, Boolean fromNetwork);
        public void onReceiveRaceError(String[] errorMessages);
    }
    
    public void requestRaceCalendarData(final RaceDataCallback callback) {
    	RaceCalendar raceData = getRaceCalendar();
    	if (raceData != null && raceData.Success) {
    		callback.onReceiveRaceCalendar(raceData, false); // from cache
    	}
    	else {
    		// Being offline is reported at once. The thread below still starts, so the callback
    		// later also gets the fetch's own outcome.
    		if (!isNetworkOk())
            	callback.onReceiveRaceError(new String[] {getString(R.string.error_network)});
	    	Thread t = new Thread() {
	            @Override public void run() {
	            	// All fetch threads share the application's monitor, so fetches run one at a
	            	// time. Re-checking the cache inside the lock lets a second request for the
	            	// same data use the first one's success instead of fetching again.
	            	synchronized (RacingApplication.this) {
		            	RaceCalendar data = getRaceCalendar();
		            	if (data == null || !data.Success) {
		    		    	String url = getCalendarUrl();
		    		    	String json = getRacingData(url);
		    		    	// getRacingData turns HTTP and I/O failures into JSON with Success
		    		    	// false, so parsing normally yields a failure object rather than
		    		    	// throwing.
		    		    	RaceCalendar raceData = getGson().create().fromJson(json, RaceCalendar.class);
		    		    	setRaceCalendar(raceData);
		            	}
	            	}
	    	    	// Reads the cache again on the main thread. Because getRaceCalendar hides
	    	    	// unsuccessful data, a failed fetch shows up here as null and is reported with
	    	    	// the generic network error string.
	    	    	mHandler.post(new Runnable() {
	    	            public void run() {
	    	            	RaceCalendar data = getRaceCalendar();
	    	            	if (data == null) {
        	            		callback.onReceiveRaceError(new String[] {getString(R.string.error_network)});
	    	            	}
	    	            	else if (data.Success) {
	    	            		callback.onReceiveRaceCalendar(data, true); // from network
	    	            	}
	    	            	else {
	    	            		callback.onReceiveRaceError(data.ErrorMessages);
	    	            	}
	    	            }
	    	        });
	            }
	    	};
	    	t.start();
    	}
    }
     
    public void requestRaceDetailData(final int raceId, final RaceDataCallback callback) {
    	RaceDetail data = getRaceDetail(raceId);
    	if (data != null && data.Success) {
    		callback.onReceiveRaceDetail(data, false); // from cache
    	}
    	else {
    		if (!isNetworkOk())
            	callback.onReceiveRaceError(new String[] {getString(R.string.error_network)});
	    	Thread t = new Thread() {
	            @Override public void run() {
	            	synchronized (RacingApplication.this) {
		            	RaceDetail data = getRaceDetail(raceId);
		            	if (data == null || !data.Success) {
		    		    	String url = getRaceDetailUrl(raceId);
		    		    	String json = getRacingData(url);
		    		    	RaceDetail raceData = getGson().create().fromJson(json, RaceDetail.class);
		    		    	// The id of the request is stamped on the response, so setRaceDetail
		    		    	// files it under the same key that getRaceDetail(raceId) reads.
		    		    	raceData.raceId = raceId;
		    		    	setRaceDetail(raceData);
		            	}
	            	}
	    	    	mHandler.post(new Runnable() {
	    	            public void run() {
	    	            	RaceDetail data = getRaceDetail(raceId);
	    	            	if (data == null) {
        	            		callback.onReceiveRaceError(new String[] {getString(R.string.error_network)});
	    	            	}
	    	            	else if (data.Success) {
	    	            		callback.onReceiveRaceDetail(data, true); // from network
	    	            	}
	    	            	else {
	    	            		callback.onReceiveRaceError(data.ErrorMessages);
	    	            	}
	    	            }
	    	        });
	            }
	    	};
	    	t.start();
    	}
    }

    public void requestRaceFastFormData(final int raceId, final RaceDataCallback callback) {
    	RaceFastForm data = getRaceFastForm(raceId);
    	if (data != null && data.Success) {
    		callback.onReceiveRaceFastForm(data, false); // from cache
    	}
    	else {
    		if (!isNetworkOk())
            	callback.onReceiveRaceError(new String[] {getString(R.string.error_network)});
	    	Thread t = new Thread() {
	            @Override public void run() {
	            	synchronized (RacingApplication.this) {
		            	RaceFastForm data = getRaceFastForm(raceId);
		            	if (data == null || !data.Success) {
		    		    	String url = getRaceFastFormUrl(raceId);
		    		    	String json = getRacingData(url);
		    		    	RaceFastForm raceData = getGson().create().fromJson(json, RaceFastForm.class);
		    		    	raceData.raceId = raceId;
		    		    	setRaceFastForm(raceData);
		            	}
	            	}
	    	    	mHandler.post(new Runnable() {
	    	            public void run() {
	    	            	RaceFastForm data = getRaceFastForm(raceId);
	    	            	if (data == null) {
        	            		callback.onReceiveRaceError(new String[] {getString(R.string.error_network)});
	    	            	}
	    	            	else if (data.Success) {
	    	            		callback.onReceiveRaceFastForm(data, true); // from network
	    	            	}
	    	            	else {
	    	            		callback.onReceiveRaceError(data.ErrorMessages);
	    	            	}
	    	            }
	    	        });
	            }
	    	};
	    	t.start();
    	}
    }

    public void requestRacePredictionData(final int raceId, final RaceDataCallback callback) {
    	RacePrediction data = getRacePrediction(raceId);
    	if (data != null && data.Success) {
    		callback.onReceiveRacePrediction(data, false); // from cache
    	}
    	else {
    		if (!isNetworkOk())
            	callback.onReceiveRaceError(new String[] {getString(R.string.error_network)});
	    	Thread t = new Thread() {
	            @Override public void run() {
	            	synchronized (RacingApplication.this) {
		            	RacePrediction data = getRacePrediction(raceId);
		            	if (data == null || !data.Success) {
		    		    	String url = getRacePredictionUrl(raceId);
		    		    	String json = getRacingData(url);
		    		    	RacePrediction raceData = getGson().create().fromJson(json, RacePrediction.class);
		    		    	raceData.raceId = raceId;
		    		    	setRacePrediction(raceData);
		            	}
	            	}
	    	    	mHandler.post(new Runnable() {
	    	            public void run() {
	    	            	RacePrediction data = getRacePrediction(raceId);
	    	            	if (data == null) {
        	            		callback.onReceiveRaceError(new String[] {getString(R.string.error_network)});
	    	            	}
	    	            	else if (data.Success) {
	    	            		callback.onReceiveRacePrediction(data, true); // from network
	    	            	}
	    	            	else {
	    	            		callback.onReceiveRaceError(data.ErrorMessages);
	    	            	}
	    	            }
	    	        });
	            }
	    	};
	    	t.start();
    	}
    }

    public void requestRaceAdvertisementData(final RaceDataCallback callback) {
    	RaceAdvertisement data = getRaceAdvertisement();
    	if (data != null && data.Success) {
    		callback.onReceiveAdvertisement(data, false); // from cache
    	}
    	else {
    		if (!isNetworkOk())
            	callback.onReceiveRaceError(new String[] {getString(R.string.error_network)});
	    	Thread t = new Thread() {
	            @Override public void run() {
	            	synchronized (RacingApplication.this) {
		            	RaceAdvertisement data = getRaceAdvertisement();
		            	if (data == null || !data.Success) {
		    		    	// With no usable URL (screen size not set yet), data is still the null
		    		    	// returned by the getter, so null is stored and the callback gets the
		    		    	// network error.
		    		    	String url = getAdvertisementUrl();
		    		    	if(url != null && url.length() != 0){
		    		    		String json = getRacingData(url);
		    		    		Log.d("FastForm", "Advertisement data = " + json);
		    		    		data = getGson().create().fromJson(json, RaceAdvertisement.class);
		    		    		// Ad images are downloaded inside the lock, before the result is
		    		    		// stored, so other fetches wait until the downloads return.
		    		    		if(data.AdUrls != null && data.AdUrls.length != 0)
		    		    			Utils.downloadAdvertisement(data.AdUrls);
		    		    	}
		    		    	setRaceAdvertisement(data);
		            	}
	            	}
	    	    	mHandler.post(new Runnable() {
	    	            public void run() {
	    	            	RaceAdvertisement data = getRaceAdvertisement();
	    	            	if (data == null) {
        	            		callback.onReceiveRaceError(new String[] {getString(R.string.error_network)});
	    	            	}
	    	            	else if (data.Success) {
	    	            		callback.onReceiveAdvertisement(data, true); // from network
	    	            	}
	    	            	else {
	    	            		callback.onReceiveRaceError(data.ErrorMessages);
	    	            	}
	    	            }
	    	        });
	            }
	    	};
	    	t.start();
    	}
    }

   /**
    * Each set bit starts its own request, so one call can produce several callbacks, and
    * background results can arrive in any order. For example 2 | 8 = 10 asks for details and
    * prediction; if getRaceId() returns -1, each of those reports error_nodata instead of
    * fetching.
    */
   public void requestRaceData(int request, RaceDataCallback callback) {
		if ((request & REQUEST_CALENDAR) != 0) {
			requestRaceCalendarData(callback);
		}
		if ((request & REQUEST_RACEDETAILS) != 0) {
			int raceId = getRaceId();
			if (raceId >= 0)
				requestRaceDetailData(raceId, callback);
			else
				callback.onReceiveRaceError(new String[] {getString(R.string.error_nodata)});
		}
		if ((request & REQUEST_RACEFASTFORM) != 0) {
			int raceId = getRaceId();
			if (raceId >= 0)
				requestRaceFastFormData(raceId, callback);
			else
				callback.onReceiveRaceError(new String[] {getString(R.string.error_nodata)});
		}
		if ((request & REQUEST_RACEPREDICTION) != 0) {
			int raceId = getRaceId();
			if (raceId >= 0)
				requestRacePredictionData(raceId, callback);
			else
				callback.onReceiveRaceError(new String[] {getString(R.string.error_nodata)});
		}
		if ((request & REQUEST_ADVERTISEMENT) != 0) {
			requestRaceAdvertisementData(callback);
		}
   }
   
   /**
    * Makes the HTTP call on the calling thread and returns the parsed response; a null array
    * leaves its parameter out, and ids are comma-joined, so {12, 34} becomes
    * "&RegisterHorseIds=12,34".
    */
   public RaceResponse registerHorseNotification(Integer[] registerHorseIds, Integer[] unregisterHorseIds) {
	    String APID = PushManager.shared().getAPID();
    	String urlTemplate = getString(R.string.racingapi_url);
    	String url = String.format(urlTemplate, "blackbook", getVersion(), getLocale(), getLanguage(), 
    			String.format("&AndroidAPID=%s&NotificationTime=%s%s%s",
    					APID,
    					getNotificationTime(),
    					registerHorseIds != null ? "&RegisterHorseIds=" + TextUtils.join(",", registerHorseIds) : "",
    					unregisterHorseIds != null ? "&UnregisterHorseIds=" + TextUtils.join(",", unregisterHorseIds) : ""));
    	String json = getRacingData(url);
    	return getGson().create().fromJson(json, RaceResponse.class);
   }
   
   /**
    * Never throws. A non-200 status or any exception becomes a JSON object with Success false and
    * the reason phrase or message as its only error, with double quotes in that text replaced so
    * the string literal stays closed.
    */
   private String getRacingData(String url) {
   		String json = "";
   		Log.v("URL", url);
	   	try {
			HttpClient httpclient = getHttpClient();
			HttpGet httpget = new HttpGet(url);
			HttpResponse response = httpclient.execute(httpget);
			int statusCode = response.getStatusLine().getStatusCode();
			if ( statusCode == 200) {
			    HttpEntity entity = response.getEntity();
			    json = EntityUtils.toString(entity);
	        } else {
	        	// On a non-200 status the body is not read; only the status line's reason phrase
	        	// is reported.
	        	json = "{\"Success\":false, ErrorMessages:[\"" + response.getStatusLine().getReasonPhrase().replace("\"", "&quote;") + "\"]}";
	        }
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			json = "{\"Success\":false, ErrorMessages:[\"" +String.valueOf(e.getMessage()).replace("\"", "&quote;") + "\"]}";
		} catch (IOException e) {
			e.printStackTrace();
			json = "{\"Success\":false, ErrorMessages:[\"" + String.valueOf(e.getMessage()).replace("\"", "&quote;") + "\"]}";
		} catch (Exception e) {
			e.printStackTrace();
			json = "{\"Success\":false, ErrorMessages:[\"" + String.valueOf(e.getMessage()).replace("\"", "&quote;") + "\"]}";
		}
	    Log.v("URL-JSON", json);
   		return json;
   }
   
   /**
    * Builds a new client on every call, with 30-second connect and read timeouts and redirects
    * followed, so one request can block for about a minute in the worst case.
    */
   private HttpClient getHttpClient() {
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
		HttpConnectionParams.setSoTimeout(httpParams, 30000);
		HttpConnectionParams.setSocketBufferSize(httpParams, 512);
		HttpClientParams.setRedirecting(httpParams,true);
		HttpProtocolParams.setUserAgent(httpParams, "Racing Guide Pro 1.0 Android");

   		return new DefaultHttpClient(httpParams);
   }

   /**
    * Empties the cache for every language; the meeting and race ids are kept, so getRaceId and
    * getMeetingId skip their checks until a calendar is cached again.
    */
   public void resetTheWorld() {
	   synchronized (raceDataByLanguage) {
		   raceDataByLanguage.clear();
	   }
   }
   
   public ImageFetcher getSilksImageFetcher() {
   	   return mSilksImageWorker;
   }
   
   public long getLastResumed() { 
	   return lastResumed;
   }
   
   public void setLastResumed(long lastResumed) {
	   this.lastResumed = lastResumed;
   }

	/**
	 * One language's cached responses: the calendar and advertisement are single slots, and the
	 * three per-race maps are keyed by the raceId stamped on each response after it is fetched.
	 */
	class RaceData {
		private RaceCalendar racingCalendarData = null;
		private SparseArray<RaceFastForm> mapRaceFastformData = new SparseArray<RaceFastForm>();
		private SparseArray<RacePrediction> mapRacePredictionData = new SparseArray<RacePrediction>();
		private SparseArray<RaceDetail> mapRaceDetailData = new SparseArray<RaceDetail>();
		private RaceAdvertisement raceAdvertisementData = null;
	}
}
