package com.elnoto.utils;

import com.google.common.net.InetAddresses;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class InetAddressUtils {

    /** Address from literal IP text only (no name lookup). */
    public static InetAddress forString(String address) throws UnknownHostException {
        if (address == null) {
            throw new UnknownHostException("No address given");
        }
        try {
            return InetAddresses.forString(address);
        } catch (IllegalArgumentException e) {
            throw new UnknownHostException(address + " is not an IP address");
        }
    }

    /** Resolves a host name or IP text. */
    public static InetAddress getByName(String host) throws UnknownHostException {
        return InetAddress.getByName(host.trim());
    }

    /** Address text usable as a URI host: IPv6 in brackets. */
    public static String toUriString(InetAddress address) {
        return InetAddresses.toUriString(address);
    }

    /** Local address the system routes to the URI's host through, or null when it can't be told. */
    public static InetAddress getAddressFacingHost(URI uri) {
        if (uri.getHost() == null) {
            return null;
        }
        int port = uri.getPort() != -1 ? uri.getPort() : "http".equalsIgnoreCase(uri.getScheme()) ? 80 : 443;
        // connecting a UDP socket sends nothing; it only picks the route and so the local address
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.connect(InetAddress.getByName(uri.getHost()), port);
            InetAddress local = socket.getLocalAddress();
            return local == null || local.isAnyLocalAddress() ? null : local;
        } catch (IOException | UncheckedIOException e) {
            return null;
        }
    }

    /** Non-loopback, non-link-local addresses of the interfaces that are up, IPv4 first. */
    public static List<InetAddress> getAddresses() {
        List<InetAddress> addresses = new ArrayList<>();
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
                        addresses.add(address);
                    }
                }
            }
        } catch (SocketException e) {
            return addresses;
        }
        addresses.sort(Comparator.comparing(address -> !(address instanceof Inet4Address)));
        return addresses;
    }
}
