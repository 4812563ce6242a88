/*
 * Lists the horses saved in default shared preferences and lets the user tick, untick or delete
 * their notifications. Each horse has a boolean under a key starting with "#" that holds its
 * ticked state, a name under that key prefixed with the current language number, and a saved time
 * under the key prefixed with "2". Rows are rebuilt from preferences on every resume. Checkbox
 * changes and deletions only change the views and set hasChanged. On close or menu, a changed list
 * becomes register, unregister and remove sets, which pass through a background task and are
 * written back to preferences before the screen slides out.
 */
package com.norvotia.fastform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvotia.fastform.lib.FontfaceCache;
import com.norvotia.fastform.model.RaceResponse;

import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class BlackBookActivity extends Activity implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener, View.OnTouchListener, View.OnLongClickListener {

  private RacingApplication app;
  private LinearLayout blackbook;
  private Button btnMenu;
  private SharedPreferences sp;
  private LayoutInflater inflater;
  /**
   * X positions of the current gesture, from the down event and the latest move, used to tell a
   * horizontal swipe from a tap.
   */
  private float downX, lastX;
  private ProgressBar progressBar;
  private Handler mHandler;
  private Button btnClose;
  /**
   * Set by any checkbox change or row deletion; it decides whether closing writes to preferences
   * at all.
   */
  private boolean hasChanged = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    app = (RacingApplication) getApplicationContext();
    app.updateActivityLanguageConfig();
    setContentView(R.layout.activity_black_book);
    mHandler = new Handler();
    btnMenu = (Button) findViewById(R.id.btnMenu);
    btnMenu.setOnClickListener(this);
    btnClose = (Button) findViewById(R.id.btnClose);
    btnClose.setOnClickListener(this);

    TextView titleView = (TextView) findViewById(R.id.title);
    titleView.setTypeface(FontfaceCache.get(this,
            "HelveticaNeueLTStd-Cn"));
    TextView titleHorseNameView = (TextView) findViewById(R.id.title_horsename);
    titleHorseNameView.setTypeface(FontfaceCache.get(this,
            "HelveticaNeueLTStd-Cn"));
    TextView titleNotificationView = (TextView) findViewById(R.id.title_notification);
    titleNotificationView.setTypeface(FontfaceCache.get(this,
            "HelveticaNeueLTStd-Cn"));
    sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    blackbook = (LinearLayout) findViewById(R.id.blackbook);
    inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    progressBar = (ProgressBar) findViewById(R.id.progressBar);
  }

  private void updateData() {

    Map<String, ?> all = sp.getAll();
    int language = app.getLanguage();
    blackbook.removeAllViews();

    // Collect all new list of horse and date for separate sorting
    Set<String> keys = all.keySet();
    // Both maps order by the Collator applied to the "#" keys, not to the horse names, so rows
    // appear in collated key order.
    TreeMap<String, String> horses = new TreeMap<String, String>(
            Collator.getInstance());
    TreeMap<String, String> horseDates = new TreeMap<String, String>(
            Collator.getInstance());
    for (String key : keys) {
      // Only the state entries start with "#"; name and date entries carry a prefix before "#" and
      // are excluded here.
      if (key.startsWith("#")) {
        String horsename = sp.getString(language + key, "");
        // A horse with no name for the current language gets no row, and the save step leaves it
        // alone as well.
        if (!horsename.equals("")) {
          horses.put(key, horsename);
          // The "2" entry must hold milliseconds as a decimal string, because each listed row
          // parses it with Long.valueOf.
          horseDates.put(key, sp.getString("2" + key, ""));
        }
      }
    }

    // Process horse name as per locale and current language
    keys = horses.keySet();
    int i = 0;
    for (String key : keys) {
      String horsename = sp.getString(language + key, "");
      View row = inflater.inflate(R.layout.layout_bb_row, null);

      // set odd row background color
      if ((i & 0x1) == 1) {
        // Reached when i & 1 is 1, that is for the second, fourth and later even-numbered rows,
        // which gives alternating stripes.
        LinearLayout rowWrapper = (LinearLayout) row.findViewById(R.id.row);
        rowWrapper.setBackgroundColor(getResources().getColor(R.color.oddrow));
      }

      // set text as horse name and stored date
      Date date = new Date(Long.valueOf(horseDates.get(key)));
      SimpleDateFormat curFormater = new SimpleDateFormat("dd/MM/yyyy", app.getDateLocale());
      TextView titleView = (TextView) row.findViewById(R.id.title);
      titleView.setText(new StringBuilder().append(horsename).append(" ").append(curFormater.format(date)).toString());
      titleView.setTypeface(FontfaceCache.get(this,
              "HelveticaNeueLTStd-Cn"));
      CheckBox checkbox = (CheckBox) row.findViewById(R.id.checkbox);
      TextView btnDelete = (TextView) row.findViewById(R.id.btnDelete);
      btnDelete.setTypeface(FontfaceCache.get(this,
              "HelveticaNeueLTStd-MdCn"));
      // The "#" key tag identifies the horse. Rows themselves stay untagged, and onClick relies on
      // that.
      btnDelete.setTag(key);

      // equals(true) boxes to Boolean.TRUE, so only a stored boolean true ticks the box. Listeners
      // are attached after this, so the initial state plays no sound and does not set hasChanged.
      checkbox.setChecked(all.get(key).equals(true));
      checkbox.setTag(key);
      checkbox.setOnCheckedChangeListener(this);
      btnDelete.setOnClickListener(this);
      // A swipe or long press on a row reveals its delete button; a tap toggles the checkbox or
      // dismisses the delete button.
      row.setOnTouchListener(this);
      row.setOnClickListener(this);
      row.setLongClickable(true);
      row.setOnLongClickListener(this);
      blackbook.addView(row);
      i++;
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return true;
  }

  @Override
  protected void onResume() {
    super.onResume();
    updateData();
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    boolean used = false;
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      // Starting lastX at downX makes a tap with no movement measure a distance of 0.
      downX = event.getX();
      lastX = downX;
    }

    if (event.getAction() == MotionEvent.ACTION_MOVE) {
      lastX = event.getX();
    }

    // a horizontal swipe reveals the delete button
    if (event.getAction() == MotionEvent.ACTION_UP) {
      // Movement of more than 10 pixels in either direction counts as a swipe. Returning true then
      // consumes the up event, so the row's click does not also fire.
      if (Math.abs(downX - lastX) > 10) {
        v.findViewById(R.id.checkbox).setVisibility(View.GONE);
        v.findViewById(R.id.btnDelete).setVisibility(View.VISIBLE);
        used = true;
      }
      lastX = downX;
    }

    // Down and move events return false, so the view still handles pressing and long clicks
    // itself.
    return used;
  }

  @Override
  public boolean onLongClick(View v) {
    // Only rows register this listener; the type check guards against any other sender.
    if (v instanceof LinearLayout) {
      v.findViewById(R.id.checkbox).setVisibility(View.GONE);
      v.findViewById(R.id.btnDelete).setVisibility(View.VISIBLE);
      return true;
    }
    return false;
  }
  
  /**
   * A row is in delete mode when its checkbox is hidden. Each such row is switched back, and the
   * return value tells whether any row was in delete mode.
   */
  private boolean checkAndHideDeleteButton() {
    boolean isProcessed = false;
    for ( int i = 0; i < blackbook.getChildCount(); i++ ) {
      View row = blackbook.getChildAt(i);
      View checkbox = row.findViewById(R.id.checkbox);
      if ( checkbox.getVisibility() != View.VISIBLE ) {
        row.findViewById(R.id.btnDelete).setVisibility(View.GONE);
        checkbox.setVisibility(View.VISIBLE);
        isProcessed = true;
      }
    }
    return isProcessed;
  }

  @Override
  public void onCheckedChanged(CompoundButton checkbox, boolean isChecked) {
    // Also fires for toggles made by tapping a row, not only for direct taps on the box.
    app.play(R.raw.click);
    hasChanged = true;
  }

  @Override
  public void onClick(View v) {
    // Any untagged view, such as a row or the close and menu buttons, which get no tag here, first
    // dismisses open delete buttons. If one was open, the tap does nothing else, so a tap
    // elsewhere cancels a pending delete.
    if (v.getTag() == null && checkAndHideDeleteButton()) {
      return;
    }
    if (v instanceof LinearLayout) {
      CheckBox checkbox = (CheckBox) v.findViewById(R.id.checkbox);
      if ( checkbox.getVisibility() == View.VISIBLE ) {
        checkbox.toggle();
      } else {
        v.findViewById(R.id.btnDelete).setVisibility(View.GONE);
        checkbox.setVisibility(View.VISIBLE);
      }
    } else if (v.equals(btnClose) || v.equals(btnMenu)) {
      app.play(R.raw.click);
      // Closing writes preferences only when something changed; otherwise the screen just slides
      // out.
      if (hasChanged) {
        readySaveAndExitActivity();
      } else {
        closeActivity();
      }
    } else {
      app.play(R.raw.click);
      // Only delete buttons reach this branch. The button sits two levels below its row, and
      // removal drops only the view; preferences are updated later, on save.
      LinearLayout row = (LinearLayout) v.getParent().getParent();
      blackbook.removeView(row);
      hasChanged = true;
      setResult(R.integer.resultcode_notificaton_removed);
    }
  }

  /**
   * The transition override follows finish so that it replaces the default exit animation.
   */
  private void closeActivity() {
    finish();
    overridePendingTransition(R.anim.no_move, R.anim.slide_out_ltr);
  }
  
  /**
   * register holds the checked rows. unregister holds every stored "#" key listed in the current
   * language that is not checked, including deleted rows. remove holds the unchecked keys that no
   * longer have a row. Horses with no name in the current language were never listed and stay.
   */
  private void readySaveAndExitActivity() {
    progressBar.setVisibility(View.VISIBLE);

    // Checking horse notification to register
    Map<String, ?> all = sp.getAll();
    Set<String> keys = all.keySet();
    Set<String> registerHorseNotifications = new TreeSet<String>();
    Set<String> unregisterHorseNotifications = new TreeSet<String>();
    Set<String> leftHorseNotifications = new TreeSet<String>();
    for (String key : keys) {
      if (key.startsWith("#") && !sp.getString(app.getLanguage() + key, "").equals("")) {
        unregisterHorseNotifications.add(key);
      }
    }

    // Every row still on screen lands in the remove-exclusion set, and a ticked one moves from
    // unregister to register. Example: stored #a, #b and #c, all named; #a ticked, #b unticked, #c
    // deleted gives register {#a}, unregister {#b, #c} and remove {#c}.
    int rowCount = blackbook.getChildCount();
    for (int i = 0; i < rowCount; i++) {
      View v = blackbook.getChildAt(i);
      CheckBox checkbox = (CheckBox) v.findViewById(R.id.checkbox);
      String horseId = (String) checkbox.getTag();
      leftHorseNotifications.add(horseId);
      if (checkbox.isChecked()) {
        registerHorseNotifications.add(horseId);
        unregisterHorseNotifications.remove(horseId);
      }
    }

    // A TreeSet yields sorted arrays, which saveAndExit needs in order to use Arrays.binarySearch
    // on removeHorseIds.
    String[] registerHorseIds = new String[registerHorseNotifications.size()];
    registerHorseIds = registerHorseNotifications.toArray(registerHorseIds);
    // This copy is taken before the removeAll below, so unregisterHorseIds still includes deleted
    // keys and removeHorseIds is a subset of it.
    String[] unregisterHorseIds = new String[unregisterHorseNotifications
            .size()];
    unregisterHorseIds = unregisterHorseNotifications
            .toArray(unregisterHorseIds);
    unregisterHorseNotifications.removeAll(leftHorseNotifications);
    String[] removeHorseIds = new String[unregisterHorseNotifications.size()];
    removeHorseIds = unregisterHorseNotifications.toArray(removeHorseIds);

    new UpdateHorseNotification(app, registerHorseIds, unregisterHorseIds,
            removeHorseIds).execute(0);
  }

  /**
   * Carries the three sorted id arrays to onPostExecute on the UI thread. Success saves and
   * closes; failure offers cancel, close or retry.
   */
  class UpdateHorseNotification extends AsyncTask<Integer, Integer, RaceResponse> {

    private RacingApplication app;
    private String[] registerHorseIds;
    private String[] unregisterHorseIds;
    private String[] removeHorseIds;

    public UpdateHorseNotification(RacingApplication app,
            String[] registerHorseIds, String[] unregisterHorseIds,
            String[] removeHorseIds) {
      super();
      this.app = app;
      this.registerHorseIds = registerHorseIds;
      this.unregisterHorseIds = unregisterHorseIds;
      this.removeHorseIds = removeHorseIds;
    }

    /**
     * With canSave false, the screen closes without writing anything.
     */
    private void saveAndExit(boolean canSave) {
      if (canSave) {
        SharedPreferences.Editor spEditor = sp.edit();
        for (String id : unregisterHorseIds) {
          // A deleted horse loses its state entry and the entries prefixed 0 to 3. Horses that are
          // kept are stored as unticked.
          if (Arrays.binarySearch(removeHorseIds, id) >= 0) {
            String suffix = id.substring(1);
            spEditor.remove("#" + suffix);
            spEditor.remove("0#" + suffix);
            spEditor.remove("1#" + suffix);
            spEditor.remove("2#" + suffix);
            spEditor.remove("3#" + suffix);
          } else {
            spEditor.putBoolean(id, false);
          }
        }
        // Registering runs after unregistering, but the two arrays never share a key, since each
        // row goes into only one of them.
        for (String id : registerHorseIds) {
          spEditor.putBoolean(id, true);
        }
        // apply updates the in-memory values at once and writes to disk in the background, so
        // updateData on the next resume sees the new values.
        spEditor.apply();
      }
      BlackBookActivity.this.closeActivity();
    }

    @Override
    protected RaceResponse doInBackground(Integer... params) {
      // Always reports success, so onPostExecute goes straight to saving.
      RaceResponse rr = new RaceResponse();
      rr.Success = true;
      return rr;
    }

    @Override
    protected void onPostExecute(RaceResponse result) {
      super.onPostExecute(result);
      progressBar.setVisibility(View.GONE);

      if (result.Success) {
        saveAndExit(true);
      } else {
        new AlertDialog.Builder(BlackBookActivity.this)
                .setTitle(getString(R.string.error))
                .setMessage(result.ErrorMessages[0])
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {

                          @Override
                          public void onClick(DialogInterface dialog,
                                  int which) {
                            // Cancel drops unsaved edits by rebuilding the list from preferences.
                            updateData();
                          }
                        })
                .setNeutralButton(R.string.close,
                        new DialogInterface.OnClickListener() {

                          @Override
                          public void onClick(DialogInterface dialog,
                                  int which) {
                            saveAndExit(false);
                          }
                        })
                .setPositiveButton(R.string.retry,
                        new DialogInterface.OnClickListener() {

                          @Override
                          public void onClick(DialogInterface dialog,
                                  int which) {
                            // Retry reposts the whole save step, which recomputes the sets from
                            // the current rows.
                            mHandler.post(new Runnable() {

                              @Override
                              public void run() {
                                readySaveAndExitActivity();
                              }
                            });
                          }
                        }).show();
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
