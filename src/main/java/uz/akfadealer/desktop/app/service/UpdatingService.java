/*
 * Decides whether an offered app version is newer than the running one, and installs an update
 * archive into the program directory. start removes leftovers from an earlier update, writes the
 * received bytes to update.zip, unpacks the archive and deletes the zip.
 */
package uz.akfadealer.desktop.app.service;

import java.io.File;
import java.math.BigInteger;

import uz.akfadealer.desktop.app.Launch;
import uz.akfadealer.desktop.app.entity.AppVersion;
import uz.akfadealer.desktop.common.service.BaseService;
import uz.akfadealer.desktop.common.util.LogUtil;
import uz.akfadealer.desktop.common.util.Util;
import uz.akfadealer.desktop.common.util.ZipUtils;

public class UpdatingService extends BaseService {

    private LogUtil log = LogUtil.getLog(getClass());

    public static final String UPDATE_FOLDER = "update";

    public static boolean hasNewVersion(AppVersion appVersion) {
        // True only when the offered version is strictly newer than the app-version property; an
        // equal version returns false.
        return compareVersions(appVersion.getVersionCode(), Launch.properties.getStr("app-version")) > 0;
    }

    /**
     * Compares dot-separated parts in order: numerically when both parts are digit strings, as
     * text otherwise. The shorter version is padded with "0". Example: "1.10" vs "1.9" is positive
     * since 10 > 9, and "1.2" vs "1.2.0" gives 0, as does "1.02" vs "1.2".
     */
    public static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String x = i < pa.length ? pa[i] : "0";
            String y = i < pb.length ? pb[i] : "0";
            int c;
            if (x.matches("\\d+") && y.matches("\\d+")) {
                c = new BigInteger(x).compareTo(new BigInteger(y));
            } else {
                c = x.compareTo(y);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    public static void start(byte[] bytes) throws Exception {
        File oldUpdateZIP = getAppFile("update.zip");
        if (oldUpdateZIP.exists()) {
            oldUpdateZIP.delete();
        }

        File oldUpdateFile = getAppFile(UPDATE_FOLDER);
        if (oldUpdateFile.exists()) {
            oldUpdateFile.delete();
        }

        File updateZIP = getAppFile("update.zip");
        Util.writeBytes(updateZIP, bytes);
        System.out.println("Update saved: " + updateZIP);

        // An empty name maps to the program directory itself, so the archive is unpacked directly
        // there rather than into the update folder.
        File updateFolder = getAppFile("");
        if (!updateFolder.exists()) {
            updateFolder.mkdirs();
        }
        ZipUtils.extract(updateZIP, updateFolder);
        System.out.println("Update unzip: " + updateFolder);
        updateZIP.delete();
    }

    public static File getAppFile(String aName) {
        if (aName == null || aName.equals("")) {
            return getAppDir();
        }
        return new File(getAppDir(), aName);
    }

    private static File getAppDir() {
        return Util.getProgramDir(null, true);
    }

}
