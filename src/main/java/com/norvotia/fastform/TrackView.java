/*
 * Draws a racing scene: a city backdrop, a track image, an optional dark wet-track overlay, two
 * billboards with ad images, and a fence strip, all scaled from the view's width. Construction
 * loads bundled default drawables and a three-thread pool. setCity then downloads city and ad
 * images for a new city id on that pool. Each PhotoLoader writes the download to a cache file,
 * decodes it and posts the bitmap to the UI thread. There setBitmap swaps the matching drawable
 * and invalidates the view, so onDraw repaints with it.
 */
package com.norvotia.fastform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.norvotia.fastform.common.Utils;
import com.norvotia.fastform.lib.FileCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;


public class TrackView extends View {
    /**
     * Selects which drawable setBitmap or setBitmapResId replaces; setCity never loads the Track
     * category.
     */
    enum ImageCategory { City, Ad1, Ad2, Track };

	private RacingApplication app;
    private Drawable mTrackDrawable;    
    private Drawable mCityDrawable;
    private Drawable mAd1Drawable;
    private Drawable mAd2Drawable;
    private Drawable mFencesDrawable;
    private Drawable mBillboardDrawable;
    private Paint    mPaintWet;
    /**
     * Last city id requested; 0 means none yet, so the first positive id starts downloads.
     */
    private int city=0;
    
	public TrackView(Context context) {
		super(context);
		initTrackView(context);
	}

	public TrackView(Context context, AttributeSet attrs) {
		// Delegates to the three-argument constructor, so initTrackView runs exactly once on every
		// construction path.
		this(context, attrs, 0);
	}

	public TrackView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initTrackView(context);
	}

	public void setCity(int city){
	 	// Repeating the current city or passing zero or a negative id starts no downloads. For
	 	// city 5 the pattern is formatted with "5_City_small.jpg", and likewise for the two ad
	 	// images.
	 	if (this.city!=city && city>0) {
	 		this.city = city;
	 		
	 		String urlPatern = this.getResources().getString(R.string.racingapi_image_url);
	 		
	 		String urlCity = String.format(urlPatern, city + "_City_small.jpg");
		    // The three loads run in parallel on the three-thread pool and may finish in any
		    // order; each replaces only its own drawable.
		    executorService.submit(new TrackView.PhotoLoader(this.getContext(), ImageCategory.City, urlCity));
	 		
	 		String urlAd1 = String.format(urlPatern, city + "_Ad1_small.jpg");
		    executorService.submit(new TrackView.PhotoLoader(this.getContext(), ImageCategory.Ad1, urlAd1));
	 		
	 		String urlAd2 = String.format(urlPatern, city + "_Ad2_small.jpg");
		    executorService.submit(new TrackView.PhotoLoader(this.getContext(), ImageCategory.Ad2, urlAd2));
	 	}
	}
	
	public void setBitmapResId(ImageCategory cat, int res){
	    Drawable d = this.getResources().getDrawable( res );
	    // Bounds start at the intrinsic size because onDraw places and scales each drawable with
	    // canvas transforms rather than by resizing it.
	    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
	    switch(cat) {
		case City:
			mCityDrawable = d;
			break;
		case Ad1:
			mAd1Drawable = d;
			break;
		case Ad2:
			mAd2Drawable = d;
			break;
		case Track:
			mTrackDrawable = d;
			break;
		}    
	    this.invalidate();
	}

	public void setBitmap(ImageCategory cat, Bitmap bmp){
	    Drawable d = new BitmapDrawable(this.getResources(), bmp);
	    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
	    
	    Log.v("Bitmap", "#" + cat + ": " + d.getBounds().toString());
	    
	    switch(cat) {
		case City:
			mCityDrawable = d;
			break;
		case Ad1:
			mAd1Drawable = d;
			break;
		case Ad2:
			mAd2Drawable = d;
			break;
		case Track:
			mTrackDrawable = d;
			break;
		}
	    
	    // invalidate needs the UI thread, which is why PhotoLoader posts its result here instead
	    // of calling setBitmap from the pool thread.
	    this.invalidate();
	}

    private void initTrackView(Context ctx) {
    	// Getting Application object
    	if (!isInEditMode()) {
    		// In the layout editor app stays null, and onDraw then skips the wet overlay.
    		this.app = (RacingApplication)ctx.getApplicationContext();
    	}

	    // The pool must exist before setCity is called; each view gets its own pool of three
	    // threads.
	    executorService = Executors.newFixedThreadPool(3);
	    
		mTrackDrawable = this.getResources().getDrawable(R.drawable.bkg_green_track);
		mTrackDrawable.setBounds(0, 0, mTrackDrawable.getIntrinsicWidth(), mTrackDrawable.getIntrinsicHeight());

		mFencesDrawable = this.getResources().getDrawable(R.drawable.predictor_fence2);
		mFencesDrawable.setBounds(0, 0, mFencesDrawable.getIntrinsicWidth(), mFencesDrawable.getIntrinsicHeight());
				
		mCityDrawable = this.getResources().getDrawable(R.drawable.city);
		mCityDrawable.setBounds(0, 0, mCityDrawable.getIntrinsicWidth(), mCityDrawable.getIntrinsicHeight());
		
		mAd1Drawable = this.getResources().getDrawable(R.drawable.banner_1);
		mAd1Drawable.setBounds(0, 0, mAd1Drawable.getIntrinsicWidth(), mAd1Drawable.getIntrinsicHeight());
		
		mAd2Drawable = this.getResources().getDrawable(R.drawable.banner_2);
		mAd2Drawable.setBounds(0, 0, mAd2Drawable.getIntrinsicWidth(), mAd2Drawable.getIntrinsicHeight());

		mBillboardDrawable = this.getResources().getDrawable(R.drawable.img_billboard);
		mBillboardDrawable.setBounds(0, 0, mBillboardDrawable.getIntrinsicWidth(), mBillboardDrawable.getIntrinsicHeight());
		
		mPaintWet = new Paint();
		// Alpha 0x7F is about half opacity, so the wet overlay darkens the track without hiding
		// it.
		mPaintWet.setColor(Color.argb(0x7F, 0x00, 0x00, 0x00));
	} 
    
	@Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // Kept so restoreToCount can return to the untransformed canvas for the fences and at the
        // end, whatever saves happen in between.
        int saveCount = canvas.getSaveCount();
        canvas.save();
        
        final int viewWidth = this.getWidth();
        final int viewHeight = this.getHeight();
        
        // -- Draw Track
        int trackWidth = mTrackDrawable.getIntrinsicWidth();
        int trackHeight = mTrackDrawable.getIntrinsicHeight();
        
        // Scale that makes the track fill the view's width.
        float ratioTrack = (float)viewWidth/(float)trackWidth;
        
        // -- Draw City
        int cityWidth = mCityDrawable.getIntrinsicWidth();
        int cityHeight = mCityDrawable.getIntrinsicHeight();
        
        // Scales the city to the track's intrinsic width; it is applied inside the track scale, so
        // the city ends up as wide as the view.
        float ratioCity = (float)trackWidth / (float)cityWidth;
        
        // Stretch the track when city and track don't fill the view height
        float diff = viewHeight - (ratioTrack*trackHeight*0.675f + ratioCity*cityHeight);
        float transY = diff;
        // Example: a 512x800 view, a 1024x600 track and a 1024x400 city give ratioTrack 0.5 and
        // ratioCity 1, so diff = 800 - (0.5*600*0.675 + 400) = 197.5; being positive, ratioTrack
        // grows to (300 + 197.5)/600 ≈ 0.829 and transY becomes 0.
        if (diff>0) {
	        ratioTrack = (float)(trackHeight*ratioTrack + diff) / (float)(trackHeight);
	        transY = 0;
        }
        float diff1 = (ratioTrack*trackHeight) + transY;
        // When the scaled track ends above the view's bottom, transY moves it down to meet it; in
        // the example the track spans about 497.5 pixels, so transY = 800 - 497.5 = 302.5.
        if (diff1 < viewHeight) {
        	transY = viewHeight -  (ratioTrack*trackHeight);
        }
        // transY is in view pixels, so it is applied before the scale.
        canvas.translate(0, transY);
        canvas.scale(ratioTrack, ratioTrack);
       
        // Save old matrix
        canvas.save();
        // Draw city
        canvas.scale(ratioCity, ratioCity);
        // Drawn before the track, so the track is painted over the city.
        mCityDrawable.draw(canvas);
        // Restore old matrix
        canvas.restore();
        
        // Draw track
        mTrackDrawable.draw(canvas);
        
        // -- Draw Track Dry or Wet
        if (app != null && !app.getTrackDryOrWet()) {
        	// Uses the track's intrinsic bounds, which the current track scale maps onto exactly
        	// the area the track image covers.
        	canvas.drawRect(mTrackDrawable.getBounds(), mPaintWet);
        }

        // -- Draw billboard
        
        // Draw place holder for ads
        int billboardWidth = mBillboardDrawable.getIntrinsicWidth();
        // Billboard offsets are fractions of the track's intrinsic size, so the boards keep their
        // place on the track at any scale.
        float offsetTopPercentVert = 0.15277778f;
        float offsetLeftPercentAd1 = 0.078125f;
        float offsetTopAd1 = trackHeight*offsetTopPercentVert;
        float offsetLeftAd1 = trackWidth*offsetLeftPercentAd1;
        canvas.save();
        canvas.translate(offsetLeftAd1, offsetTopAd1);
        mBillboardDrawable.draw(canvas);
        canvas.restore();
        
        float offsetLeftPercentAd2 = 0.51953125f;
        float offsetTopAd2 = trackHeight*offsetTopPercentVert;
        float offsetLeftAd2 = trackWidth*offsetLeftPercentAd2;
        canvas.save();
        canvas.translate(offsetLeftAd2, offsetTopAd2);
        mBillboardDrawable.draw(canvas);
        canvas.restore();
        
        // Draw ad1
        float widthPercentBorder = 0.00234375f;
        float heightPercentBorder = 0.004166667f;
        int ad1Width = mAd1Drawable.getIntrinsicWidth();
        float adBorderWidth = trackWidth*widthPercentBorder;
        float adBorderHeight = trackHeight*heightPercentBorder;
        // Uniform scale that fits the ad into the billboard width minus a border on each side; a
        // 300-wide billboard, a 1024-wide track (border 2.4) and a 592-wide ad give (300 -
        // 4.8)/592 ≈ 0.499.
        float ad1RatioWidth = (float)(billboardWidth-(2*adBorderWidth)) / (float)ad1Width;        
        canvas.save();
        canvas.translate(offsetLeftAd1, offsetTopAd1);
        canvas.translate(adBorderWidth, adBorderHeight);
        canvas.scale(ad1RatioWidth, ad1RatioWidth);
        
        mAd1Drawable.draw(canvas);
		canvas.restore();
        
		// Draw  Ad2
        int ad2Width = mAd2Drawable.getIntrinsicWidth();
        // Same fit as Ad1 but from Ad2's own width, so images of different sizes fill the same
        // board width.
        float ad2RatioWidth = (float)(billboardWidth-(2*adBorderWidth)) / (float)ad2Width;        
        canvas.save();
        canvas.translate(offsetLeftAd2, offsetTopAd2);
        canvas.translate(adBorderWidth, adBorderHeight);
        canvas.scale(ad2RatioWidth, ad2RatioWidth);
        
        mAd2Drawable.draw(canvas);
		canvas.restore();
		
        // --Draw fences
        canvas.restoreToCount(saveCount);
        float offsetTopFencesPercentVert = 0.335f;
        float offsetFences = offsetTopFencesPercentVert*trackHeight*ratioTrack;
        canvas.save();
	    canvas.translate(0, transY + offsetFences);
	    // Only the width is scaled; the fence keeps its intrinsic height in pixels.
	    canvas.scale(ratioTrack, 1);
	    mFencesDrawable.draw(canvas);
        // Leaves the canvas exactly as it was handed in.
        canvas.restoreToCount(saveCount);
        
    } // end onDraw
    
    
    /* Load Photo utils */

    ExecutorService executorService;
    public FileCache fileCache;
    
    /**
     * Runs on a pool thread, downloads one image and hands the bitmap to the UI thread.
     */
    class PhotoLoader implements Runnable {
        private String url;	// Image URL
        private ImageCategory category;	// Image category
        private FileCache fileCache;
    
        PhotoLoader(Context ctx, ImageCategory category, String url){
            this.url=url;
            this.category = category;
            fileCache = new FileCache(ctx);
        }
        
		public void run() {
			final Bitmap bitmap=getBitmap(url);
        	// A failed download or decode gives null and nothing is posted, so the drawable
        	// already shown stays.
        	if (bitmap!=null) {
	            TrackView.this.post(new Runnable() {
	               public void run() {
	            	   setBitmap(category, bitmap);
	               }
	            });
        	}
		}
            
        private Bitmap getBitmap(String url) {
            // The cache file serves only as a destination: the image is always downloaded, written
            // there and then decoded back from it.
            File f=fileCache.getFile(url);
     
            //from web
            Bitmap bitmap=null;
            try {
            	Log.v("From Web", url);
                
            	URL imageUrl = new URL(url);
                HttpURLConnection conn = (HttpURLConnection)imageUrl.openConnection();
                // Connecting and reading each time out after 30 seconds, so a stalled server ends
                // in the catch below with null.
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setInstanceFollowRedirects(true);
                InputStream is = conn.getInputStream();
                OutputStream os = new FileOutputStream(f);
                
                Utils.CopyStream(is, os);

                os.close();
                is.close();
                
                bitmap = decodeFile(f);
            } catch (Exception ex){
               // Any failure here, such as a bad URL, an HTTP error or a write error, is logged
               // and yields null.
               ex.printStackTrace();
               return null;
            }
            return bitmap;
        }
        
        //decodes image file
        private Bitmap decodeFile(File f){
            try {
                FileInputStream in = new FileInputStream(f);
                // decodeStream returns null for data it cannot decode, which run treats like a
                // failed download.
                Bitmap bmp = BitmapFactory.decodeStream(in);
                in.close();
                return bmp;
            } catch (IOException ex){
            	ex.printStackTrace();
            }
            return null;
        }
    }
    	    
}
