/*
 * Stand-in for the RuStore SDK's pushed message (no registry serves the SDK): its data map.
 */
package ru.rustore.sdk.pushclient.messaging.model;

import java.util.Collections;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = Collections.unmodifiableMap(data);
    }

    public Map<String, String> getData() {
        return data;
    }
}
