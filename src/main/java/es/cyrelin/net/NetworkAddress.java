/*
 * Reads the hardware (MAC) address of a network interface.
 */
package es.cyrelin.net;

import java.net.NetworkInterface;
import java.net.SocketException;

public class NetworkAddress {

    /**
     * Gives the address as "AA:BB:..." or an empty string when the interface is missing or has
     * none.
     */
    public static String getAddress(String interfaceName) {
        StringBuilder builder = new StringBuilder();
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
            byte[] mac = networkInterface != null ? networkInterface.getHardwareAddress() : null;
            if (mac != null) {
                for (byte b : mac) {
                    if (builder.length() > 0) builder.append(':');
                    builder.append(String.format("%02X", b));
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return builder.toString();
    }
}
