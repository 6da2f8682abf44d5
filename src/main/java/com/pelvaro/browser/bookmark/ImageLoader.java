/*
 * Decodes bookmark thumbnail images on a dedicated looper thread and hands each result to the grid
 * fragment. A thread must run this object first: run() prepares a looper and creates the handler,
 * and both queueImageLoad and stopThread post work to that handler. Each queued job decodes either
 * the stored image bytes or the default thumbnail resource, scales it to the current width by
 * three quarters of that width, and passes it with its row id to the fragment's handleImageLoaded.
 * Decode options are computed once for each kind of source and then reused.
 */
package com.pelvaro.browser.bookmark;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.pelvaro.Log;
import com.pelvaro.browser.R;

public class ImageLoader implements Runnable {

  private static final String TAG = "ImageLoader";
  /**
   * Decode options are cached after the first image with bytes and after the first one without
   * bytes; the flags on the next lines say whether each set still needs computing.
   */
  BitmapFactory.Options mImageOptions, mDefaultOptions;
  /**
   * Target thumbnail width in pixels. Set it through updateWidth before the first job, because the
   * cached options are sized from the width at that moment and are not recomputed.
   */
  int mImageWidth;
  Activity mActivity;
  boolean calImageOption = true, calDefaultImageOption = true;
  private CustomGridFragment mCustomGridFragment;
  private Handler handler;

  public ImageLoader(CustomGridFragment listener) {
    this.mCustomGridFragment = listener;
    this.mActivity = listener.getActivity();
  }

  /**
   * The quit request is posted as a job, so jobs already queued ahead of it still run before the
   * looper stops.
   */
  public synchronized void stopThread() {
    handler.post(new Runnable() {
            @Override
            public void run() {
              Log.i(TAG, "Thread loop quitting by request");
              Looper.myLooper().quit();
            }
          }
    );
  }

  @Override
  public void run() {
    // Looper.loop blocks until quit is called, so this thread does nothing but service posted
    // jobs.
    try {
      Looper.prepare();
      //The creation of a Handler links it to the Looper
      handler = new Handler();
      Looper.loop();

    } catch (Throwable t) {
      Log.e(TAG, "ImageLoader halted due to a error: ",t);
    }
  }

  /**
   * Decodes in two passes: the first reads only the dimensions, and the second decodes at the
   * reduced sample size.
   */
  public static Bitmap decodeSampledBitmap(byte[] imageBytes, int reqWidth, int reqHeight) {

    // First decode with inJustDecodeBounds=true to check dimensions
    final BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);

    // Calculate inSampleSize
    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

    // Decode bitmap with inSampleSize set
    options.inJustDecodeBounds = false;

    return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
  }

  /**
   * Returns 1 when the image fits both limits. Otherwise it divides one side by its limit and
   * rounds. Example: width 800, height 600, reqWidth 200 and reqHeight 150 give width > height, so
   * the result is round(600 / 150) = 4.
   */
  public static int calculateInSampleSize(
      BitmapFactory.Options options, int reqWidth, int reqHeight) {
    // Raw height and width of image
    final int height = options.outHeight;
    final int width = options.outWidth;
    int inSampleSize = 1;

    if (height > reqHeight || width > reqWidth) {

      if (width > height) {
        inSampleSize = Math.round((float) height / (float) reqHeight);
      } else {
        inSampleSize = Math.round((float) width / (float) reqWidth);
      }
    }
    return inSampleSize;
  }

  /**
   * When the looper thread has not yet created its handler, the job is dropped with only a debug
   * log.
   */
  public synchronized void queueImageLoad(final byte[] image, final long position, final ImageView imageView) {

    if (handler != null) {
      handler.post(new Runnable() {
        public void run() {
            try {
              synchronized (imageView) {
                // Only the first non-null image sets mImageOptions, so later images of other sizes
                // are decoded with that first sample size.
                if (calImageOption && image != null){
                  calImageOption = false;
                  mImageOptions = getOptions(image, mImageWidth, (int)(mImageWidth*0.75));}

                if (calDefaultImageOption && image == null){
                  calDefaultImageOption = false;
                  mDefaultOptions = getOptions(R.drawable.browser_thumbnail, mImageWidth, (int)(mImageWidth*0.75), mActivity);}
                // Whatever the sample size, the bitmap is scaled to exactly mImageWidth by 0.75 of
                // it; a width of 400 gives 400 by 300.
                final Bitmap b = Bitmap.createScaledBitmap(
                    image != null ? BitmapFactory.decodeByteArray(image,0,image.length,mImageOptions)
                                  : BitmapFactory.decodeResource(citrix.android.app.Activity.getResources(mActivity), R.drawable.browser_thumbnail, mDefaultOptions),
                                    mImageWidth, (int) (mImageWidth * .75), true);
                // This call runs on the loader thread, not the main thread.
                signalUI(imageView, b, position);
              }
            } catch (Exception e) { Log.e(TAG, Log.getStackTraceString(e)); }
        }
      });
    } else {
      Log.d(TAG, "Shoudn't be here");
    }
  }

  /**
   * Uses the same two-pass setup as decodeSampledBitmap, but returns the options ready for a full
   * decode instead of decoding.
   */
  public static BitmapFactory.Options getOptions(byte[] imageBytes, int reqWidth, int reqHeight) {

    // First decode with inJustDecodeBounds=true to check dimensions
    final BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);

    // Calculate inSampleSize
    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

    // Decode bitmap with inSampleSize set
    options.inJustDecodeBounds = false;

    return options;
  }

  /**
   * Resource variant of getOptions, which reads the bounds of a drawable resource through the
   * activity's resources.
   */
  public static BitmapFactory.Options getOptions(int resid, int reqWidth, int reqHeight, Activity activity) {

    // First decode with inJustDecodeBounds=true to check dimensions
    final BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeResource(citrix.android.app.Activity.getResources(activity), resid, options);

    // Calculate inSampleSize
    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

    // Decode bitmap with inSampleSize set
    options.inJustDecodeBounds = false;

    return options;
  }

  void signalUI(ImageView view, Bitmap bitmap, long position) {
    if (mCustomGridFragment != null) {
      mCustomGridFragment.handleImageLoaded(view, bitmap, position);
    }
  }

  /** 
   Sets the width used for loaded images.
   * @param width 
  */ 
  public void updateWidth(int width){
    mImageWidth = width;
  }
  public interface ImageLoadListener {
    void handleImageLoaded(ImageView view, Bitmap bitmap, long rowId);
  }
}
