package uz.akfadealer.desktop.common.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;

/**
 * Codes that identify this computer (the terminal licence key). They are computed once per run.
 */
public class OSUtils {

    /**
     * Cached after the first call. Both getters are synchronized, so concurrent first calls
     * compute each code only once.
     */
    private static String hardwareCode;
    private static String hardwareCodeV2;

    /** Hash of the host name and all MAC addresses, 32 upper-case hex digits. */
    public static synchronized String getHardwareCode() {
        if (hardwareCode == null) {
            // Example input: "pc1|001a2b3c4d5e,0a1b2c3d4e5f". Adding, removing or changing any
            // adapter, or renaming the host, changes this code.
            hardwareCode = hash(hostName() + "|" + String.join(",", macAddresses()));
        }
        return hardwareCode;
    }

    /** Hash of the OS, architecture, host name and the lowest MAC address, 32 upper-case hex digits. */
    public static synchronized String getHardwareCodeV2() {
        if (hardwareCodeV2 == null) {
            List<String> macs = macAddresses();
            // Only the lowest MAC counts, so an added interface with a higher address leaves this
            // code unchanged. With no MAC that part is empty.
            hardwareCodeV2 = hash(System.getProperty("os.name") + "|" + System.getProperty("os.arch") + "|"
                    + hostName() + "|" + (macs.isEmpty() ? "" : macs.get(0)));
        }
        return hardwareCodeV2;
    }

    private static String hostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            // A host that cannot be resolved gives an empty name, so the code can still be
            // computed.
            return "";
        }
    }

    /** Sorted MAC addresses of the non-loopback, non-virtual interfaces. */
    private static List<String> macAddresses() {
        List<String> macs = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                if (mac != null && mac.length > 0 && !ni.isLoopback() && !ni.isVirtual()) {
                    macs.add(HexFormat.of().formatHex(mac));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sorting makes the codes independent of the order in which the OS lists the interfaces.
        Collections.sort(macs);
        return macs;
    }

    private static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            // Only the first 16 of the 32 digest bytes are used, which gives 32 hex digits.
            return HexFormat.of().withUpperCase().formatHex(digest, 0, 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
