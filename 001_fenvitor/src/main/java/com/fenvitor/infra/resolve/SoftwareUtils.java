/*
 * Finds a program's executable on Windows by reading the registry through JNA's Advapi32Util.
 * installPath lowercases the name and extracts a version with softwareVersion. It then dispatches
 * on a name substring to a per-product lookup. Each lookup tries HKEY_LOCAL_MACHINE first, then
 * HKEY_CURRENT_USER. Registry errors are logged and give null, so a null path means not found or
 * unsupported.
 */
package com.fenvitor.infra.resolve;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoftwareUtils {


    private static final Logger log = LoggerFactory.getLogger(SoftwareUtils.class);

    /**
     * Removed in array order, space included. "3ds max 2023" loses "3ds", then "max", then the
     * spaces, leaving "2023".
     */
    static String[] KEY_WORDS = {"v2", "aftereffects", "nuke", "vred", "blender", "maya", "3ds", "max", "houdini", "d5", "ue", " ", "unreal", "engine"};
    static int[] NUMBER = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};

    public static Path installPath(String software) {
        // Both the version extraction and the dispatch below work on the lowercased name.
        String lowerCase = software.toLowerCase();
        String version = softwareVersion(lowerCase);
        if (lowerCase.contains("maya")) {
            return mayaInstallPath(version);
        } else if (lowerCase.contains("max")) {
            return maxInstallPath(version);
        } else if (lowerCase.contains("c4d")) {
            return c4dInstallPath(version);
        } else if (lowerCase.contains("blender")) {
            return blenderInstallPath(version);
        } else if (lowerCase.contains("houdini")) {
            return houdiniInstallPath(version);
        }
        return null;
    }

    public static String softwareVersion(String software) {
        for (String keyWord : KEY_WORDS) {
            software = software.replace(keyWord, "");
        }
        // 1000 marks "no digit found", in which case the stripped string is returned whole.
        int index = 1000;
        for (int i = 0; i < NUMBER.length; i++) {
            int ind = software.indexOf(String.valueOf(NUMBER[i]));
            if (ind > -1) {
                index = Math.min(ind, index);
            }
        }
        // The result is cut at the earliest digit. "houdini19.5" gives "19.5". "c4d r25" becomes
        // "c4dr25", whose first digit is the 4, giving "4dr25".
        return index == 1000 ? software : software.substring(index);
    }


    public static Path mayaInstallPath(String version) {
        Path path = mayaInstallPath(WinReg.HKEY_LOCAL_MACHINE, version);
        if (path == null) {
            path = mayaInstallPath(WinReg.HKEY_CURRENT_USER, version);
        }
        return path;
    }

    public static Path mayaInstallPath(WinReg.HKEY root, String version) {
        // For version "2022" this reads MAYA_INSTALL_LOCATION under
        // SOFTWARE\Autodesk\Maya\2022\Setup\InstallPath.
        final String path = "SOFTWARE\\Autodesk\\Maya" + "\\" + version + "\\Setup\\InstallPath";
        final String key = "MAYA_INSTALL_LOCATION";
        try {
            final String installPath = Advapi32Util.registryGetStringValue(root, path, key);
            // A blank value counts as not found, so the wrapper falls back to HKEY_CURRENT_USER.
            if (!StringUtils.isNotBlank(installPath))
                return null;
            return Paths.get(installPath, "\\bin\\mayabatch.exe");
        } catch (Exception ex) {
            log.error("read regedit error: {}", ex.getMessage());
        }
        return null;
    }

    public static Path blenderInstallPath(String version) {
        Path path = blenderInstallPath(WinReg.HKEY_LOCAL_MACHINE, version);
        if (path == null) {
            path = blenderInstallPath(WinReg.HKEY_CURRENT_USER, version);
        }
        return path;
    }

    public static Path blenderInstallPath(WinReg.HKEY root, String version) {
        String rootKey = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall";
        try {
            // All uninstall entries are scanned, and the first Blender entry whose version fits
            // wins.
            final String[] keys = Advapi32Util.registryGetKeys(root, rootKey);
            for (String key : keys) {
                // The try sits inside the loop, so an entry without these values is logged and
                // skipped rather than ending the scan.
                try {
                    String displayName = Advapi32Util.registryGetStringValue(root, rootKey + '\\' + key, "DisplayName");
                    displayName = displayName.toLowerCase();
                    if (displayName.contains("blender")) {
                        String displayVersion = Advapi32Util.registryGetStringValue(root, rootKey + '\\' + key, "DisplayVersion");
                        // Containment is checked both ways: "3.6" matches a DisplayVersion of
                        // "3.6.2", and an empty version matches any Blender entry.
                        if (displayVersion.contains(version) || version.contains(displayVersion)) {
                            String path = Advapi32Util.registryGetStringValue(root, rootKey + '\\' + key, "InstallLocation");
                            if (path != null)
                                return Paths.get(path, "blender.exe");
                        }
                    }
                } catch (Exception ex) {
                    log.error("read regedit error: {}", ex.getMessage());
                }
            }
        } catch (Exception ex) {
            log.error("read regedit error: {}", ex.getMessage());
        }
        return null;
    }


    public static Path c4dInstallPath(String version) {
        Path path = c4dInstallPath(WinReg.HKEY_LOCAL_MACHINE, version);
        if (path == null) {
            path = c4dInstallPath(WinReg.HKEY_CURRENT_USER, version);
        }
        return path;
    }

    public static Path c4dInstallPath(WinReg.HKEY root, String version) {
        String rootKey = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall";
        try {
            final String[] keys = Advapi32Util.registryGetKeys(root, rootKey);

            for (String key : keys) {
                // The filter is on the subkey name itself, not on its DisplayName.
                if (key.toLowerCase().contains("maxon")) {
                    try {
                        String displayName = Advapi32Util.registryGetStringValue(root, rootKey + '\\' + key, "DisplayName");
                        displayName = displayName.toLowerCase();
                        if (displayName.contains("cinema 4d")) {
                            String displayVersion = Advapi32Util.registryGetStringValue(root, rootKey + '\\' + key, "DisplayVersion");
                            // "R25.010" becomes "25.010", and the part before the first dot, "25",
                            // is compared.
                            displayVersion = displayVersion.replace("R", "");
                            String ver = displayVersion.split("\\.")[0];
                            // The two-way containment lets "4dr25" from softwareVersion match
                            // "25".
                            if (!(ver.contains(version) || version.contains(ver))) {
                                continue;
                            }
                            String path = Advapi32Util.registryGetStringValue(root, rootKey + '\\' + key, "InstallLocation");
                            if (path != null)
                                return Paths.get(path, "Cinema 4D.exe");
                        }
                    } catch (Exception ex) {
                        log.error("read regedit error: {}", ex.getMessage());
                    }
                }
            }
        } catch (Exception ex) {
            log.error("read regedit error: {}", ex.getMessage());
        }
        return null;
    }

    public static Path maxInstallPath(String version) {
        Path path = maxInstallPath(WinReg.HKEY_LOCAL_MACHINE, version);
        if (path == null) {
            path = maxInstallPath(WinReg.HKEY_CURRENT_USER, version);
        }
        return path;
    }

    public static Path maxInstallPath(WinReg.HKEY root, String version) {
        // "2023" gives 23 + 2 = 25, so the key is 3dsMax\25.0. This runs before the try, so a
        // version shorter than three characters or with non-digits after its first two throws out
        // of the method instead of giving null.
        String tag = Integer.valueOf(version.substring(2)) + 2 + ".0";
        String rootKey = "SOFTWARE\\Autodesk\\3dsMax\\" + tag;
        String value = "Installdir";
        try {
            String path = Advapi32Util.registryGetStringValue(root, rootKey, value);
            if (path == null) return null;
            return Paths.get(path, "3dsmax.exe");
        } catch (Exception ex) {
            log.error("read regedit error: {}", ex.getMessage());
        }
        return null;
    }

    public static Path houdiniInstallPath(String version) {
        Path path = houdiniInstallPath(WinReg.HKEY_LOCAL_MACHINE, version);
        if (path == null) {
            path = houdiniInstallPath(WinReg.HKEY_CURRENT_USER, version);
        }
        return path;
    }

    public static Path houdiniInstallPath(WinReg.HKEY root, String version) {
        // Hyphens are removed, so "19.5-605" looks up "Houdini 19.5605".
        String tag = version.replace("-", "");
        String rootKey = "SOFTWARE\\Side Effects Software\\Houdini " + tag;
        String value = "InstallPath";
        try {
            String path = Advapi32Util.registryGetStringValue(root, rootKey, value);
            if (path == null) return null;
            // Returns hython.exe under the install path's bin folder.
            return Paths.get(path, "bin", "hython.exe");
        } catch (Exception ex) {
            log.error("read regedit error: {}", ex.getMessage());
        }
        return null;
    }

}
