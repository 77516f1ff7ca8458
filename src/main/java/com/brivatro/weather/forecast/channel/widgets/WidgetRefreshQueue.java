package com.brivatro.weather.forecast.channel.widgets;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The widget refresh services' bookkeeping, by "lat,lng" key; the services touch it from their
 * worker and background threads.
 */
public final class WidgetRefreshQueue {

    /** Keys still waiting for weather: a cache miss after a failed request puts a key back. */
    public static final Collection<String> pendingAddresses =
            Collections.synchronizedSet(new LinkedHashSet<String>());

    /** When each key's refresh last ended, with or without data (ms). */
    private static final Map<String, Long> completed = new ConcurrentHashMap<>();

    private WidgetRefreshQueue() {
    }

    /** The refresh of this key has ended; a null key is ignored. */
    public static void complete(String key) {
        if (key != null) {
            completed.put(key, System.currentTimeMillis());
        }
    }
}
