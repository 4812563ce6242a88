/*
 * Shows advertisement images one at a time from files the application has already stored locally.
 * Each start asks the application for advertisement data through a callback. When the data
 * arrives, the URL array is kept and showData decodes the next stored image file into the view,
 * recycling the bitmap it replaces. The activity closes itself if the URL array or the
 * application's list of stored ad file names is null or empty.
 */
package com.norvotia.fastform;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.norvotia.fastform.model.RaceAdvertisement;
import com.norvotia.fastform.model.RaceCalendar;
import com.norvotia.fastform.model.RaceDetail;
import com.norvotia.fastform.model.RaceFastForm;
import com.norvotia.fastform.model.RacePrediction;

import java.io.File;

public class AdvertisementActivity extends RacingBaseActivity {
  private RaceAdvertisement advertisementData = null;
  /**
   * Reduced modulo the name list size to pick a file, so it keeps rising across deliveries; only
   * onCreate sets it back to zero.
   */
  private int shownAdNumber = 0;
  private boolean firstTimeExecute = true;
  private String[] advertisementUrl;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_advertisement);

    shownAdNumber = 0;
    firstTimeExecute = false;
  }

  @Override
  protected void onStart() {
    super.onStart();
    updateData(true);
  }

  @Override
  protected void updateDataImpl(Boolean forceUpdate) {
    showProgress(true);
    final RacingApplication app = ((RacingApplication)getApplicationContext());
    if ( forceUpdate ) {
      app.updateActivityLanguageConfig();
    }
    app.requestRaceData(RacingApplication.REQUEST_ADVERTISEMENT, new RacingApplication.RaceDataCallback() {

      @Override
      public void onReceiveRaceCalendar(RaceCalendar data, Boolean hasChanged) {
          // Do nothing for Advertisement
      }

      @Override
      public void onReceiveRaceFastForm(RaceFastForm data, Boolean hasChanged) {
          // Do nothing for Advertisement
      }

      @Override
      public void onReceiveRaceDetail(RaceDetail data, Boolean hasChanged) {
          // Do nothing for Advertisement
        
      }

      @Override
      public void onReceiveRaceError(String[] messages) {
        showProgress(false);
        // Only the first message of the array is shown.
        Toast.makeText(AdvertisementActivity.this, messages[0], Toast.LENGTH_LONG).show();
      }

      @Override
      public void onReceiveRacePrediction(RacePrediction data, Boolean hasChanged) {
          // Do nothing for Advertisement
      }

      @Override
      public void onReceiveAdvertisement(RaceAdvertisement data, Boolean hasChanged) {
        showProgress(false);
        advertisementData = data;
        // showData only checks this array for emptiness; the images it shows come from the local
        // files named in the application's list.
        advertisementUrl = data.AdUrls;
        showData();
      }
    });
  }

  protected void showProgress(Boolean visible) {
    ProgressBar progress = (ProgressBar)findViewById(R.id.progressBar);
    if ( visible ) {
      progress.setVisibility(View.VISIBLE);
    } else {
      progress.setVisibility(View.GONE);
    }
  }
  
  protected void showData() {                             
    ImageView imgAd = (ImageView) findViewById(R.id.advertisement_image);
    Drawable prevImage;

    // With nothing to show, the activity closes instead of staying blank; each null check runs
    // before the length or size check it guards.
    if(advertisementUrl == null || advertisementUrl.length == 0 || RacingApplication.advertisementNameList == null || RacingApplication.advertisementNameList.size() == 0) {
      finish();
      return;
    }
    
    // Cycles through the stored names: with three names and shownAdNumber 4, 4 % 3 = 1 picks the
    // second file.
    String adImageLocalPath = RacingApplication.advertisementNameList.get(shownAdNumber%(RacingApplication.advertisementNameList.size()));
    File imgFile = new File(RacingApplication.adImageStorage+"/"+adImageLocalPath);

    Log.d("FastForm", "Ad image is: "+RacingApplication.adImageStorage+adImageLocalPath);
    if(imgFile.exists()){
        Log.d("FastForm", "Ad image exists: "+RacingApplication.adImageStorage+adImageLocalPath);
        // The old drawable is captured before the new bitmap is set, so it is recycled only once
        // the view no longer holds it; recycling it first would leave the view drawing a recycled
        // bitmap.
        prevImage = imgAd.getDrawable();  
        Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        imgAd.setImageBitmap(myBitmap);

        // free the previously shown bitmap
        if (prevImage instanceof BitmapDrawable) {

            BitmapDrawable bitd = (BitmapDrawable) prevImage;
            Bitmap prevBitmap = bitd.getBitmap();
            if(prevBitmap instanceof Bitmap){
                if(!prevBitmap.isRecycled()) {
                    prevBitmap.recycle();
                }
            }
        }
    }
    
    // Incremented even when the file is missing, so the next delivery moves on to the following
    // name while the previous image stays on screen.
    shownAdNumber++;
    
  }

}
