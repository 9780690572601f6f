package com.ef.evc2015.event;

/**
 * EventBus event: the classroom changed the "Wi-Fi only" setting.
 */
public class WifiOnlyChangedEvent {
}
