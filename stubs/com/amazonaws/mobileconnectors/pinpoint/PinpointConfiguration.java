// Stand-in for Amazon Pinpoint (com.amazonaws:aws-android-sdk-pinpoint), which no registry here
// serves: a push service is not rebuilt. The configuration only holds what it is given.
package com.amazonaws.mobileconnectors.pinpoint;

import android.content.Context;

public class PinpointConfiguration {
    final Context context;
    final Object credentialsProvider;
    final Object configuration;

    public PinpointConfiguration(Context context, Object credentialsProvider, Object configuration) {
        this.context = context;
        this.credentialsProvider = credentialsProvider;
        this.configuration = configuration;
    }
}
