/*
 * Decodes a packed long of meeting flags: each StateCode holds one bit, and a state is enabled
 * when that bit is set in the stored value.
 */
package com.ef.evc.sdk.classroom.model;

public class MeetingBitState {

  private long bits;

  public MeetingBitState(long bits) {
    this.bits = bits;
  }

  /**
   * Masks the stored bits with the code's value. NONE is 0, so it is never reported as enabled.
   * Example: bits 0x22 enable HAND (0x20) and AUDIO_CONTROL (0x02).
   */
  public boolean isStateEnabled(StateCode stateCode) {
    return (bits & stateCode.getValue()) != 0;
  }

  public boolean isHandUp() {
    return isStateEnabled(StateCode.HAND);
  }

  public boolean isHandDown() {
    return !isStateEnabled(StateCode.HAND);
  }

  public enum StateCode {
    NONE(0x00),
    INVISIBLE(0x01),
    AUDIO_CONTROL(0x02),
    VIDEO_CONTROL(0x04),
    AUDIO_SHARING(0x08),
    VIDEO_SHARING(0x10),
    HAND(0x20),
    CHAT(0x40),
    VIDEO_VISIBLE(0x80),
    VIDEO_POD_TOGGLE(0x100),
    STEP_AWAY(0x200),
    TIPS_AUTOSHOW(0x0400),
    WHITEBOARD_DRAW_ON(0x0800);


    private long value;

    StateCode(long value) {
      this.value = value;
    }

    public long getValue() {
      return value;
    }

    /**
     * Five codes map to lowercase names, and every other code falls back to its constant name.
     */
    @Override
    public String toString() {
      switch (this) {
        case HAND:
          return "hand";
        case AUDIO_CONTROL:
          return "audio_control";
        case AUDIO_SHARING:
          return "audio_sharing";
        case VIDEO_CONTROL:
          return "video_control";
        case VIDEO_SHARING:
          return "video_sharing";
        default:
          return super.toString();
      }
    }
  }



}
