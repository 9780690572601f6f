/*
 * Merges audio focus changes and phone call states into one pair of callbacks, gainFocus and
 * lossFocus, whose flag tells whether a phone call caused the change. The constructor registers
 * for call state updates and requests focus at once. destroy abandons focus and unregisters, so
 * each instance needs destroy when it is no longer used. Focus events report false and call events
 * report true.
 */
package com.ef.evc.classroom.common;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.ef.evc.classroom.ClassroomContext;
import com.ef.evc.classroom.logs.Logger;

public class AudioPhoneCallManager {
	
	private static final String TAG = "AudioPhoneCallManager";
    private Context context;
    private OnAudioFocusChangeListener focusListener;
    /**
     * Created on the first focus request, and left null below API 8, where abandonAudioFocus does
     * nothing.
     */
    AudioFocusHelper audioFocusHelper;
	
	public interface OnAudioFocusChangeListener {
        void gainFocus(boolean isPhoneCall);
        void lossFocus(boolean isPhoneCall);
    }
	
	/**
	 * The focus listener must not be null, because both the focus path and the call path invoke it
	 * without a check.
	 */
	public AudioPhoneCallManager(Context context, OnAudioFocusChangeListener focusListener) {
        this.context = context;
        this.focusListener = focusListener;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        requestAudioFocusIfNeeded();
    }
	
	public void destroy() {
        abandonAudioFocus();
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }
	

    /**
     * Passed to AudioFocusHelper, so the system's focus changes arrive here. Ducking is only
     * logged, while transient and permanent loss both map to lossFocus(false).
     */
    AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    log("AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    log("AUDIOFOCUS_LOSS_TRANSIENT,pausePlayer()");
                    focusListener.lossFocus(false);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    log("AUDIOFOCUS_LOSS,pausePlayer()");
                    focusListener.lossFocus(false);
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    log("AUDIOFOCUS_GAIN,startPlayer()");
                    focusListener.gainFocus(false);
                    break;
                default:
                    break;
            }

        }
    };

    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        // Starts true so an IDLE state with no RINGING before it produces no gain callback.
        // RINGING clears it and the next IDLE restores it, which pairs each call-driven loss with
        // one gain.
        private boolean focusHeld = true;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
        	log("onCallStateChanged,state="+state+",incomingNumber="+incomingNumber);
            switch (state) {
                // Going off-hook triggers nothing. For an incoming call the loss was already
                // reported at RINGING, so an outgoing call reports neither loss nor gain.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                	log("CALL_STATE_RINGING");
                    focusHeld = false;
                    focusListener.lossFocus(true);
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                	log("CALL_STATE_IDLE");
                    if (!focusHeld) {
                        focusListener.gainFocus(true);
                        focusHeld = true;
                    }
                    break;
                default:
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };
    
    private void log(String content) {
    	Logger.i(TAG, content);
    }
    
    private void requestAudioFocusIfNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            audioFocusHelper = null;
        } else {
            if (audioFocusHelper == null) {
                // Uses the application context rather than the constructor's context for the audio
                // manager.
                audioFocusHelper = new AudioFocusHelper(ClassroomContext.getApplicationContext(), audioFocusListener);
            }
            // The grant flag returned here is discarded, so callers are not told whether focus was
            // granted.
            audioFocusHelper.requestFocus();
        }
    }

    private void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO && audioFocusHelper != null)
            audioFocusHelper.abandonFocus();
    }

}
