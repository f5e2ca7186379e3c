package com.elnoto.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class NetworkUtils {

    private static final int TIMEOUT_MS = 2000;

    /** True when the host answers an ICMP echo (or, without privileges, a TCP echo-port probe). */
    public static boolean isPingable(InetAddress address) {
        try {
            return address.isReachable(TIMEOUT_MS);
        } catch (IOException e) {
            return false;
        }
    }

    /** True when a TCP connection to the port can be made. */
    public static boolean isPortOpen(InetAddress address, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address, port), TIMEOUT_MS);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
