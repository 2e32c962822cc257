/* Stand-in for the Fabric/Crashlytics crash-report service, which is not served: it reports nothing. */
package com.crashlytics.android;

public class Crashlytics {
}
