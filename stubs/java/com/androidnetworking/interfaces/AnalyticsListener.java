// Stand-in for the unserved Fast Android Networking library: timing and size report for one request.
package com.androidnetworking.interfaces;

public interface AnalyticsListener {

    void onReceived(long timeTakenInMillis, long bytesSent, long bytesReceived, boolean isFromCache);
}
