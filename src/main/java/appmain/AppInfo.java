package appmain;

import java.io.File;

/**
 * Facts about how this library was loaded.
 */
class AppInfo {

    @SuppressWarnings("removal")
    static boolean isRestricted() {
        return System.getSecurityManager() != null;
    }

    /**
     * The file name of the jar or folder the class was loaded from.
     */
    static String getSourceName(Class cls) {
        try {
            return new File(cls.getProtectionDomain().getCodeSource().getLocation().toURI()).getName();
        } catch (Exception e) {
            return "unknown";
        }
    }
}
