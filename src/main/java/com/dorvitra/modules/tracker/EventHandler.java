package com.dorvitra.modules.tracker;

import com.facebook.react.bridge.WritableMap;
import com.dorvitra.modules.geolocation.TrackerEventHandler;

/**
 * The Handler behind TrackerModule's Messenger: the same events as TrackerEventHandler, sent
 * through TrackerModule.
 */
public class EventHandler extends TrackerEventHandler {
    private final TrackerModule trackerModule;

    public EventHandler(TrackerModule trackerModule) {
        super(null);
        this.trackerModule = trackerModule;
    }

    @Override
    protected void sendEvent(String eventName, WritableMap params) {
        trackerModule.sendEvent(eventName, params);
    }
}
