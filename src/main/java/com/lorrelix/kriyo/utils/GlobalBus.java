package com.lorrelix.kriyo.utils;

import org.greenrobot.eventbus.EventBus;

/** The app-wide event bus on which screens hear that their data changed. */
public class GlobalBus {

    public static EventBus getBus() {
        return EventBus.getDefault();
    }
}
