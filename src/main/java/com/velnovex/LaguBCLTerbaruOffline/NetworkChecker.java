package com.velnovex.LaguBCLTerbaruOffline;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether the device has a network: a network interface other than loopback is up.
 */
public class NetworkChecker {
    public static boolean isAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Any interface other than loopback that is up counts. Being up does not show that
                // a server can be reached.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // no interfaces to read: no network
        }
        return false;
    }
}
