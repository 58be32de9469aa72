/*
 * Reports whether any network interface other than loopback is up, by walking the interfaces Java
 * can see; it does not check that a connection actually works.
 */
package com.alvaza.beatboxprincesssongsoffline.donate;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class NetworkUtil {
    /** True while the device has a network interface that is up and not loopback. */
    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when there are none, which counts as offline,
            // as does a SocketException.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // no interfaces to be had: offline
        }
        return false;
    }
}
