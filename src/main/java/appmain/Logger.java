/*
 * Writes each line as level, a space and the message to standard error, followed by the stack
 * trace when a throwable is given. Static methods log without a prefix; instance methods put the
 * logger's name and a colon before the message and use INFO for plain messages and ERROR when a
 * throwable is involved.
 */
package appmain;

/**
 * Writes log lines with their level to standard error; an instance prefixes its lines with its
 * name.
 */
class Logger {

    final String name;

    Logger(String name) {
        this.name = name;
    }

    static void debug(String message) {
        write("DEBUG", message, null);
    }

    static void info(String message) {
        write("INFO", message, null);
    }

    static void warn(String message) {
        write("WARN", message, null);
    }

    static void error(Throwable ex) {
        // String.valueOf writes "null" for a null throwable, and no stack trace follows then.
        write("ERROR", String.valueOf(ex), ex);
    }

    static void error(String message, Throwable ex) {
        write("ERROR", message, ex);
    }

    /**
     * Same output as error(String, Throwable); only the argument order differs.
     */
    static void error(Throwable ex, String message) {
        write("ERROR", message, ex);
    }

    void log(String message) {
        write("INFO", name + ": " + message, null);
    }

    void log(Throwable ex) {
        write("ERROR", name + ": " + ex, ex);
    }

    void log(String message, Throwable ex) {
        write("ERROR", name + ": " + message, ex);
    }

    void log(String format, Object[] args) {
        // String.format throws when the format and arguments do not match, before anything is
        // written.
        log(String.format(format, args));
    }

    private static void write(String level, String message, Throwable ex) {
        System.err.println(level + " " + message);
        // The stack trace goes to standard error as well, right after its line.
        if (ex != null) {
            ex.printStackTrace();
        }
    }
}
