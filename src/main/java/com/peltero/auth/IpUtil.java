/*
 * Finds the first non-loopback IPv4 address across the device's network interfaces and caches it
 * as text.
 */
package com.peltero.auth;

import android.content.Context;
import android.text.TextUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * 本机 IPv4 地址（第一个非回环地址）
 */
public class IpUtil {

    /**
     * Stays null while no address has been found, so getIp rescans on each call until one turns
     * up.
     */
    private static String sIp;

    public static void initIp() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // The platform decides the order of interfaces and addresses, so with several
            // interfaces the first IPv4 match wins.
            while (interfaces != null && interfaces.hasMoreElements()) {
                Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        sIp = address.getHostAddress();
                        return;
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    public static String getIp(Context context) {
        if (TextUtils.isEmpty(sIp)) {
            initIp();
        }
        // Never returns null: with no usable interface or after a SocketException the caller gets
        // an empty string.
        return sIp == null ? "" : sIp;
    }
}
