/*
 * Pauses and resumes a caller's playback around audio focus changes and incoming calls. The
 * constructor starts listening for call states and requests music focus at once; destroy releases
 * the focus and stops listening, so each manager needs a matching destroy. Focus events reach the
 * callback as gainFocus(false) or lossFocus(false), while a ringing phone calls lossFocus(true)
 * and the return to idle after ringing calls gainFocus(true).
 */
package com.ef.evc2015.utils;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.ef.evc2015.EFApplication;

public class AudioPhoneCallManager {

    private static final String TAG = AudioPhoneCallManager.class.getSimpleName();

    private Context context;
    AudioFocusHelper focusHelper;
    /**
     * Receives every focus and call event and is called without a null check, so it must be
     * non-null.
     */
    private OnAudioFocusChangeListener focusCallback;

    public AudioPhoneCallManager(Context context, OnAudioFocusChangeListener focusListener) {
        this.context = context;
        this.focusCallback = focusListener;
        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        requestAudioFocus();
    }

    public void destroy() {
        abandonAudioFocus();
        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    // AudioFocusManager
    AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    logEvent("AUDIOFOCUS_GAIN,startPlayer()");
                    focusCallback.gainFocus(false);
                    break;

                case AudioManager.AUDIOFOCUS_LOSS:
                    logEvent("AUDIOFOCUS_LOSS,pausePlayer()");
                    focusCallback.lossFocus(false);
                    break;

                // A transient loss is handled like a permanent one: the callback is told to pause.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    logEvent("AUDIOFOCUS_LOSS_TRANSIENT,pausePlayer()");
                    focusCallback.lossFocus(false);
                    break;

                // A can-duck loss is only logged and does not notify the callback.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    logEvent("AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    break;
            }
        }
    };

    private void logEvent(String msg) {
        Logger.i(TAG, msg);
    }

    // Phone Call Manager
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        // When the state changes back from ringing to idle, this boolean
        // is used to give the focus back to the listener
        private boolean idle = true;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            logEvent("onCallStateChanged,state=" + state + ",incomingNumber=" + incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING: //phone is ringing, audio focus is lost.
                    logEvent("CALL_STATE_RINGING");
                    this.idle = false;
                    focusCallback.lossFocus(true);
                    break;

                case TelephonyManager.CALL_STATE_IDLE:
                    // back to idle after ringing: restore the focus
                    logEvent("CALL_STATE_IDLE");
                    // Only a transition out of ringing restores focus: ringing then idle calls
                    // gainFocus(true) once, while an idle event with no earlier ringing does
                    // nothing. Answering passes through OFFHOOK, which is ignored, so the flag
                    // stays false until idle arrives.
                    if (!this.idle) {
                        focusCallback.gainFocus(true);
                        this.idle = true;
                    }
                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK:
                    break;
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };

    private void requestAudioFocus() {
        // Below API level 8 no helper is made, so focus is neither requested nor abandoned.
        if (Build.VERSION.SDK_INT < 8) {
            focusHelper = null;
        } else {
            // Created once and reused with the application context, so abandonAudioFocus
            // unregisters the same listener that requested focus.
            if (focusHelper == null)
                focusHelper = new AudioFocusHelper(EFApplication.getContext(), this.focusListener);
            focusHelper.requestFocus();
        }
    }

    private void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= 8) {
            if (focusHelper != null) {
                focusHelper.abandonFocus();
            }
        }
    }

    public interface OnAudioFocusChangeListener {
        void lossFocus(boolean pauseClsPlayer);

        void gainFocus(boolean playClsPlayer);
    }
}
