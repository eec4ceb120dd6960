// Stand-in for Amazon Pinpoint's manager (see PinpointConfiguration): it sends nothing anywhere.
package com.amazonaws.mobileconnectors.pinpoint;

public class PinpointManager {
    private final NotificationClient notificationClient = new NotificationClient();

    public PinpointManager(PinpointConfiguration configuration) {
    }

    public NotificationClient getNotificationClient() {
        return notificationClient;
    }

    /** Keeps the device token that is this device's push address. */
    public static class NotificationClient {
        private volatile String deviceToken;

        public void registerDeviceToken(String deviceToken) {
            this.deviceToken = deviceToken;
        }

        public String getDeviceToken() {
            return deviceToken;
        }
    }
}
