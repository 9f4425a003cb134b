/*
 * Reads the os.name, os.version and os.arch system properties; isWindows matches any name
 * beginning with Windows, and is64Bit any architecture containing 64, such as amd64.
 */
package appmain;

/**
 * The operating system, read from the system properties.
 */
class OsInfo {

    static boolean isWindows() {
        return getOsName().startsWith("Windows");
    }

    static String getOsName() {
        return System.getProperty("os.name");
    }

    static String getOsVersion() {
        return System.getProperty("os.version");
    }

    static boolean is64Bit() {
        return System.getProperty("os.arch").contains("64");
    }
}
