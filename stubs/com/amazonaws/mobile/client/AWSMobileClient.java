// Stand-in for AWS Mobile Client (com.amazonaws:aws-android-sdk-mobile-client), which no registry
// here serves: a sign-in service is not rebuilt. It holds the members that the app calls and connects
// to nothing; execute() completes the start-up at once.
package com.amazonaws.mobile.client;

import android.content.Context;

public class AWSMobileClient {
    private static AWSMobileClient instance;

    private Context context;
    private AWSStartupHandler startupHandler;

    public static synchronized AWSMobileClient getInstance() {
        if (instance == null) {
            instance = new AWSMobileClient();
        }
        return instance;
    }

    public AWSMobileClient initialize(Context context, AWSStartupHandler startupHandler) {
        this.context = context.getApplicationContext();
        this.startupHandler = startupHandler;
        return this;
    }

    public void execute() {
        startupHandler.onComplete(new AWSStartupResult());
    }

    /** This client is the credentials provider of the services it starts. */
    public Object getCredentialsProvider() {
        return this;
    }

    /** The configuration is the application context it was initialised with. */
    public Object getConfiguration() {
        return context;
    }
}
