package com.baidu.location;

/**
 * Stand-in for the location SDK's listener (the SDK is a service not rebuilt here): receives the
 * place found by LocationClient.
 */
public abstract class BDAbstractLocationListener {

    public abstract void onReceiveLocation(BDLocation location);
}
