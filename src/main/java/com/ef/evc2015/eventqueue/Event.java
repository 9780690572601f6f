/*
 * Only public fields and no logic, so any code holding an Event can change its retry state
 * directly.
 */
package com.ef.evc2015.eventqueue;

import java.util.Date;

/**
 * A queued event as stored (Gson) in AppPreference: the event object's class name and JSON, and
 * its retry state.
 */
public class Event {
    public String type;
    public String attachment;
    public int triedTimes;
    public int maxRetryTimes;
    /**
     * 0 new, 10 failed, 20 done
     */
    public int status;
    public String lastError;
    public Date nextPickupTime;
    public int version;
}
