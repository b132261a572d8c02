/*
 * Forwards the push client's callbacks: each new token goes to NativePush.refreshToken and each
 * message's data map to PushDeliveryQueue.received, with this service as the context.
 */
package com.tellatra.kpvz;

import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage;
import ru.rustore.sdk.pushclient.messaging.service.RuStoreMessagingService;

/** Receives the push client's tokens and messages. */
public class NativePushService extends RuStoreMessagingService {
    @Override
    public void onNewToken(String token) {
        NativePush.refreshToken(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        PushDeliveryQueue.received(this, message.getData());
    }
}
