// Stand-in for the unserved Fast Android Networking library: request priority levels.
package com.androidnetworking.common;

public enum Priority {
    LOW,
    MEDIUM,
    HIGH,
    IMMEDIATE
}
