package com.brivatro.weather.forecast.channel.widgets;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;

/**
 * The widget refresh services' bookkeeping, by "lat,lng" key; the services touch it from their
 * worker and background threads.
 */
public final class WidgetRefreshQueue {

    /** Keys still waiting for weather: a cache miss after a failed request puts a key back. */
    public static final Collection<String> pendingAddresses =
            Collections.synchronizedSet(new LinkedHashSet<String>());

    private WidgetRefreshQueue() {
    }

    /** The refresh of this key has ended; nothing keeps when. */
    public static void complete(String key) {
    }
}
