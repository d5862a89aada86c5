/*
 * Holds the launcher's fixed settings: download URLs built from one base, local paths under a
 * hidden folder in the user's home directory, and display colors and logo dimensions. Every string
 * constant is computed once when the class loads, so the zaryx.downloads and user.home properties
 * must be set before Config is first used. getClientUrl and getJdkUrl each choose a per-platform
 * URL through getOperatingSystem, which reads os.name again on every call.
 */
package main.java;

import java.awt.Color;
import java.io.File;

public class Config {

    public static final String NAME = "Zaryx";
    public static final String PATH_NAME = ".ZaryxCache_v1";
    /**
     * Where every download comes from; the system property zaryx.downloads points it elsewhere.
     */
    public static final String DOWNLOADS_URL = System.getProperty("zaryx.downloads", "https://game-files.example/downloads/");
    public static final String WINDOWS_CLIENT_URL = DOWNLOADS_URL + "Zaryx-Client.jar";
    public static final String MAC_CLIENT_URL = DOWNLOADS_URL + "Zaryx-Client-mac.jar";
    public static final String LINUX_CLIENT_URL = DOWNLOADS_URL + "Zaryx-Client-linux.jar";
    public static final String CACHE_URL = DOWNLOADS_URL + "cache.zip";
    public static final String WINDOWS_JDK11_URL = DOWNLOADS_URL + "jdk-11.zip";
    public static final String MAC_JDK11_URL = DOWNLOADS_URL + "jdk-11-mac.zip";
    public static final String LINUX_JDK11_URL = DOWNLOADS_URL + "jdk-11-linux.zip";
    public static final String CLIENT_VERSION_URL = DOWNLOADS_URL + "client-version.txt";
    public static final String CACHE_VERSION_URL = DOWNLOADS_URL + "cache-version.txt";
    public static final String FILE_NAME = "Zaryx.jar";
    public static final String CACHE_FILE_NAME = "cache.zip";
    public static final String JAVA_FILE_NAME = "jdk-11.zip";
    public static final String CLIENT_VERSION_FILE = "client-version.dat";
    public static final String CACHE_VERSION_FILE = "cache-version.dat";
    /**
     * HOME_PATH ends with a separator, so file names are appended directly; with user.home set to
     * /home/a on Linux it becomes /home/a/.ZaryxCache_v1/.
     */
    public static final String HOME_PATH = System.getProperty("user.home") + File.separator + PATH_NAME + File.separator;
    public static final String CLIENT_JAR_PATH = HOME_PATH + FILE_NAME;
    public static final String LOCAL_CLIENT_VERSION_PATH = HOME_PATH + CLIENT_VERSION_FILE;
    public static final String CACHE_DOWNLOAD_PATH = HOME_PATH + CACHE_FILE_NAME;
    public static final String CLIENT_CACHE_PATH = HOME_PATH + "cache" + File.separator;
    public static final String REQUIRED_CACHE_FILE = CLIENT_CACHE_PATH + "main_file_cache.dat2";
    /**
     * The cache version file sits inside the cache folder, while the client version file sits
     * directly in HOME_PATH.
     */
    public static final String LOCAL_CACHE_VERSION_PATH = CLIENT_CACHE_PATH + CACHE_VERSION_FILE;
    public static final String JAVA_PATH = HOME_PATH + "java" + File.separator;
    public static final String JAVA_DOWNLOAD_PATH = JAVA_PATH + JAVA_FILE_NAME;

    public static enum OperatingSystem {
        WINDOWS, MAC, LINUX
    }

    // Anything that is neither Windows nor macOS is treated as Linux.
    public static OperatingSystem getOperatingSystem() {
        // The empty default avoids a null when os.name is unset, and lowercasing makes the
        // substring checks case-insensitive, so "Windows 11" matches "win".
        String osName = System.getProperty("os.name", "").toLowerCase();
        if (osName.contains("win")) {
            return OperatingSystem.WINDOWS;
        } else if (osName.contains("mac") || osName.contains("darwin")) {
            return OperatingSystem.MAC;
        }
        return OperatingSystem.LINUX;
    }

    public static String getClientUrl() {
        // The default branch covers LINUX, the only remaining constant.
        switch (getOperatingSystem()) {
            case WINDOWS:
                return WINDOWS_CLIENT_URL;
            case MAC:
                return MAC_CLIENT_URL;
            default:
                return LINUX_CLIENT_URL;
        }
    }

    public static String getJdkUrl() {
        switch (getOperatingSystem()) {
            case WINDOWS:
                return WINDOWS_JDK11_URL;
            case MAC:
                return MAC_JDK11_URL;
            default:
                return LINUX_JDK11_URL;
        }
    }

    public static final int LOGO_WIDTH = 650;
    public static final int LOGO_HEIGHT = 150;
    /**
     * AWT Color objects are immutable, so these public shared fields cannot be altered by callers.
     */
    public static final Color FOREGROUND = Color.RED;
    public static final Color BACKGROUND = Color.DARK_GRAY;
}
