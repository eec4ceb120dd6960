// Stand-in for AWS Mobile Client's start-up callback (see AWSMobileClient).
package com.amazonaws.mobile.client;

public interface AWSStartupHandler {
    void onComplete(AWSStartupResult awsStartupResult);
}
