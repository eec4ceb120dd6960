// Stand-in for AWS Mobile Client's start-up result (see AWSMobileClient); the app reads nothing of it.
package com.amazonaws.mobile.client;

public class AWSStartupResult {
}
