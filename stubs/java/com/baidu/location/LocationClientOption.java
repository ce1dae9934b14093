package com.baidu.location;

/**
 * Stand-in for the location SDK's options: whether the address is looked up for the location.
 */
public class LocationClientOption {

    boolean needAddress;

    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }
}
