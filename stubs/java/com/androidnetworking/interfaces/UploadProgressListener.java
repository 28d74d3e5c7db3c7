// Stand-in for the unserved Fast Android Networking library: progress of a request body being sent.
package com.androidnetworking.interfaces;

public interface UploadProgressListener {

    void onProgress(long bytesUploaded, long totalBytes);
}
