// Stand-in for Amazon Pinpoint (com.amazonaws:aws-android-sdk-pinpoint), which no registry here
// serves: a push service is not rebuilt. The manager reads nothing of the configuration, so it
// keeps nothing of what it is given.
package com.amazonaws.mobileconnectors.pinpoint;

import android.content.Context;

public class PinpointConfiguration {

    public PinpointConfiguration(Context context, Object credentialsProvider, Object configuration) {
    }
}
