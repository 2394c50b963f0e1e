/*
 * Where a queued track comes from; isRemote is true for every source except LOCAL_DISK.
 */
package com.priribex.commonmobile;

public enum TrackSource {
    LOCAL_DISK, INTERNET_RADIO;

    boolean isRemote() {
        return this != LOCAL_DISK;
    }
}
