/*
 * Decides whether a camera shows changing video. On a private handler thread it grabs RGB frames
 * through the FrameGrabber at 2 s intervals. Each grab result is posted back to the handler, which
 * compares it with the first frame by mean absolute error and keeps the largest difference. The
 * check passes as soon as that peak exceeds 0.02. Otherwise a 20 s timeout reports pass or fail
 * from the peak. stopCheck removes pending grabs and the timeout.
 */
package com.ef.evc.sdk.techcheck;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.ef.fmwrapper.listeners.GrabVideoFrameCallback;

class VideoChecker {

  private static final float MINIMUM_REQUIRED_IMG_MAE_DIFFERENCE = 0.02f;
  private static final long CHECK_TIME_INTERVAL = 2000L;
  private static final long MAX_CHECK_DURATION = 20000L;
  private static final int MSG_ON_VIDEO_BUFFER = 1;
  private static final int MSG_CHECK_TIME_COMPLETE = 2;
  private String tag;
  private VideoCheckCallback callback;
  private HandlerThread handlerThread;
  private VideoFrameHandler handler;
  private float peakDifference = 0f;
  private byte[] previousFrame;
  private FrameGrabber frameGrabber;

  public VideoChecker(String tag, FrameGrabber frameGrabber, VideoCheckCallback callback) {
    this.tag = tag;
    this.frameGrabber = frameGrabber;
    this.callback = callback;
  }

  public void startCheck() {
    Log.i(tag, "startCheck");
    peakDifference = 0f;
    previousFrame = null;
    handlerThread = new HandlerThread(tag);
    handlerThread.start();

    handler = new VideoFrameHandler(handlerThread.getLooper());
    // stop checking after MAX_CHECK_DURATION
    handler.sendEmptyMessageDelayed(MSG_CHECK_TIME_COMPLETE, MAX_CHECK_DURATION);

    // Two grabs are queued up front. The first only becomes the baseline frame, so the second
    // gives the first comparison.
    scheduleGrab(CHECK_TIME_INTERVAL);
    scheduleGrab(CHECK_TIME_INTERVAL * 2);
  }

  private void scheduleGrab(long delayMillis) {
    Log.d(tag, "grab " + delayMillis);
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        frameGrabber.grab(new GrabVideoFrameCallback() {
          @Override
          public void onSuccess(byte[] rgbFrame) {
            Log.d(tag, "send rgb frame to handler");
            handler.obtainMessage(MSG_ON_VIDEO_BUFFER, rgbFrame).sendToTarget();
          }

          @Override
          public void onFailure(Exception e) {
            // A failed grab schedules no further grab, leaving the outcome to the timeout.
            Log.e(tag, "failed to grab video frame", e);
          }
        });
      }
    }, delayMillis);
  }

  public void stopCheck() {
    Log.i(tag, "stopCheck");
    if (handler != null) {
      handler.removeCallbacksAndMessages(null);
      handler = null;
    }
    if (handlerThread != null) {
      handlerThread.quit();
      handlerThread = null;
    }
  }

  /**
   * Arrays of different length return 1, which is above the 0.02 threshold. Two empty arrays give
   * 0/0, which is NaN.
   */
  private float meanAbsoluteError(byte[] byteArray1, byte[] byteArray2) {
    if (byteArray1.length != byteArray2.length) {
      Log.e(tag, "imageCompareMeanAbsoluteError, byte count mismatch!");
      return 1;
    }

    float MAE = 0.0F;
    for (int i = 0; i < byteArray1.length; i++) {
      // Bytes are read as unsigned values from 0 to 255. Bytes 10 and 61 add 51/255 =
      // 0.2 before averaging. The threshold of 0.02 is an average difference of about 5.1 per
      // byte.
      MAE += Math.abs(((float) (byteArray1[i] & 0xFF) - (float) (byteArray2[i] & 0xFF)) / 255.0F);
    }

    // Averaging over all bytes keeps the result between 0 and 1.
    MAE /= (float) byteArray1.length;

    return MAE;
  }

  public interface VideoCheckCallback {

    void onVideoCheckComplete(boolean success);
  }

  interface FrameGrabber {

    void grab(GrabVideoFrameCallback callback);
  }


  private class VideoFrameHandler extends Handler {

    VideoFrameHandler(Looper looper) {
      super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case MSG_ON_VIDEO_BUFFER:
          byte[] imgFrame = (byte[]) msg.obj;
          if (previousFrame == null) {
            // The first frame becomes the baseline. previousFrame is never replaced afterwards, so
            // every later frame is compared with it.
            previousFrame = imgFrame;
            return;
          }
          float mae = meanAbsoluteError(previousFrame, imgFrame);
          // A NaN difference leaves the peak unchanged, since any comparison with NaN is false.
          peakDifference = mae > peakDifference ? mae : peakDifference;
          Log.i(tag, "peakMae=" + peakDifference);
          if (peakDifference > MINIMUM_REQUIRED_IMG_MAE_DIFFERENCE) {
            callback.onVideoCheckComplete(true);
            stopCheck();
          } else {
            // Below the threshold, one more grab follows 2 s later.
            scheduleGrab(CHECK_TIME_INTERVAL);
          }
          break;
        case MSG_CHECK_TIME_COMPLETE:
          // The timeout applies the same strict threshold to the peak seen so far.
          if (peakDifference > MINIMUM_REQUIRED_IMG_MAE_DIFFERENCE) {
            callback.onVideoCheckComplete(true);
          } else {
            callback.onVideoCheckComplete(false);
          }
          stopCheck();
          break;
      }
    }
  }

}
