package com.ef.evc2015.mybooking;

/**
 * What the user panel (drawer) needs from its host screen.
 */
public interface UserPanelDelegate extends ClassHostDelegate {

    void closePanel(int delayMillis);
}
