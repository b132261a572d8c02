/*
 * Stand-in for the RuStore push client (no registry serves the SDK): push is always available,
 * and getToken issues a token that it makes once and keeps for the life of the process. A run
 * plays the distributor by calling the messaging service's callbacks.
 */
package ru.rustore.sdk.pushclient;

import java.security.SecureRandom;
import java.util.Base64;

import ru.rustore.sdk.core.tasks.Task;

public final class RuStorePushClient {
    public static final RuStorePushClient INSTANCE = new RuStorePushClient();

    private String token;

    private RuStorePushClient() {}

    public Task<Boolean> checkPushAvailability() {
        return new Task<>(true);
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        }
        return new Task<>(token);
    }
}
