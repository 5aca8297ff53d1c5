package app.teldarel.aa21314191872;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network.
 */
public final class NetworkChecker {

    private NetworkChecker() {
    }

    /**
     * @return true when a network interface other than loopback is up
     */
    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null. An interface that is up shows a network
            // exists, not that a server can be reached.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // no interface can be read, so there is no network
        }
        return false;
    }
}
