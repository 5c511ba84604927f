/*
 * Keeps one shared Monitor per string key, created on first lookup and kept for the life of the
 * process. Each monitor holds a single value, and setValue only changes it between start and stop.
 */
package com.taldelor.set;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * 线程不安全
 */
public class Monitor {
    private static Map<String, Monitor> instances = new HashMap<>();

    public static Monitor forKey(String key) {
        Monitor monitor = instances.get(key);
        if (monitor == null) {
            monitor = new Monitor();
            instances.put(key, monitor);
        }
        return monitor;
    }

    private boolean running;

    public void stop() {
        running = false;
    }

    public void start(Object value) {
        this.value = value;
        running = true;
    }

    private Object value;
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        // A fresh monitor has running false, so setValue is ignored with an error log until start
        // is called.
        if (!running) {
            Log.e("Monitor", "monitor has been stopped");
            return;
        }
        this.value = value;
    }
}
