package appmain;

/**
 * The library's version and the JVM's state.
 */
class Platform {

    /**
     * The package's Implementation-Version, or null when not packaged.
     */
    static String getVersion() {
        return Platform.class.getPackage().getImplementationVersion();
    }

    /**
     * True once the JVM has begun to shut down, when no shutdown hook can be added any more.
     */
    static boolean isExiting() {
        try {
            Thread hook = new Thread(() -> {
            });
            Runtime.getRuntime().addShutdownHook(hook);
            Runtime.getRuntime().removeShutdownHook(hook);
            return false;
        } catch (IllegalStateException e) {
            return true;
        }
    }
}
