/*
 * Mutable holder of one frame; both ints are resource ids, zero until set.
 */
package com.ef.evc.classroom.main.tipsview;

/**
 * One frame of the tips view: icon, background and text.
 */
public class TipsFrameInfo {
    public int iconResId;
    public int bgResId;
    public String text;
}
