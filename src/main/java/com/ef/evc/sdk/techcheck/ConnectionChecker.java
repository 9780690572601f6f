/*
 * Checks that a media connection comes up. It asks a delegate to connect, then polls a flag once
 * per second on a private handler thread until the flag is true or 20 s pass. The flag and a
 * failure reason are set from outside through setConnectionResult and read by the handler. The
 * fetch variant of startCheck first obtains the media state asynchronously. Each completion path
 * reports through the callback and then calls stopCheck, which also detaches the callback and
 * delegate.
 */
package com.ef.evc.sdk.techcheck;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.ef.fmwrapper.model.MediaState;

class ConnectionChecker {

  public static final long CHECK_TIME_INTERVAL = 1000L;
  public static final long MAX_CHECK_DURATION = 20000L;
  private static final int MSG_CHECK_TICK = 1;
  private static final int MSG_CHECK_TIME_COMPLETE = 2;
  private String tag;
  private ConnectionCheckCallback callback;
  private HandlerThread handlerThread;
  private ConnectionHandler handler;
  private ConnectionCheckerDelegate delegate;
  private volatile boolean connected;
  private volatile String failureReason;

  public ConnectionChecker(String tag, ConnectionCheckerDelegate delegate,
      ConnectionCheckCallback callback) {
    this.tag = tag;
    this.delegate = delegate;
    this.callback = callback;
  }

  private void startThread() {
    handlerThread = new HandlerThread(tag);
    handlerThread.start();
    handler = new ConnectionHandler(handlerThread.getLooper());
  }

  public void startCheck(DefaultTechCheckController.IMediaStateFetcher mediaStateFetcher) {
    Log.i(tag, "startCheck");
    startThread();
    // The thread starts before fetching, so the handler exists when a successful fetch calls
    // connectAndPoll. On fetch failure no timeout is scheduled.
    mediaStateFetcher.fetchMediaState(new DefaultTechCheckController.IMediaStateCallback() {
      @Override
      public void onSuccess(MediaState mediaState) {
        ConnectionChecker.this.connectAndPoll(mediaState);
      }

      @Override
      public void onFailure(String msg) {
        // After stopCheck the callback is null, so a late fetch failure is not reported.
        if (callback != null) {
          callback.onCheckComplete(false, msg);
        }
      }
    });
  }

  public void startCheck(MediaState mediaState) {
    Log.i(tag, "startCheck");
    startThread();
    connectAndPoll(mediaState);
  }

  private void connectAndPoll(MediaState mediaState) {
    // With no delegate nothing is connected, and neither the timeout nor any tick is scheduled.
    if (delegate == null) {
      return;
    }
    delegate.connect(mediaState);

    handler.sendEmptyMessageDelayed(MSG_CHECK_TIME_COMPLETE, MAX_CHECK_DURATION);
    // first check, immediately check for success
    handler.sendEmptyMessage(MSG_CHECK_TICK);
  }

  public void stopCheck() {
    Log.i(tag, "stopCheck");
    callback = null;
    delegate = null;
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
   * Callable from any thread. The volatile fields make the values visible to the handler thread,
   * which reads them on its next tick.
   */
  public void setConnectionResult(boolean connected, String failureReason) {
    this.connected = connected;
    this.failureReason = failureReason;
  }

  private boolean isConnected() {
    Log.d(tag, "checkConnection: " + connected);
    return connected;
  }


  public interface ConnectionCheckCallback {

    void onCheckComplete(boolean success, String failureReason);
  }

  public interface ConnectionCheckerDelegate {

    void connect(MediaState mediaState);
  }

  private class ConnectionHandler extends Handler {

    ConnectionHandler(Looper looper) {
      super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case MSG_CHECK_TICK:
          if (isConnected()) {
            // Reporting must come before stopCheck, because stopCheck clears the callback. It also
            // removes the pending timeout, so only one completion is reported.
            callback.onCheckComplete(true, null);
            stopCheck();
          } else {
            // Example: if the result turns true at 3.4 s, ticks at 0, 1, 2 and 3 s see false, and
            // the tick near 4 s reports success.
            handler.sendEmptyMessageDelayed(MSG_CHECK_TICK, CHECK_TIME_INTERVAL);
          }

          break;
        case MSG_CHECK_TIME_COMPLETE:
          if (isConnected()) {
            callback.onCheckComplete(true, null);
          } else {
            // The reason is whatever setConnectionResult last stored, or null if it was never
            // called.
            callback.onCheckComplete(false, failureReason);
          }
          stopCheck();
          break;
      }
    }
  }

}
