/*
 * Holds the customization switches that a customize handler returns.
 */
package com.ef.evc.classroom.main.customize;

public class CustomizeInfo {

    public boolean enabled;

    public boolean enableRoundCorner;

    public boolean enableShadow;

}
