package appmain;

/**
 * Reports an event with its names and values as one log line.
 */
class EventReporter {

    static void report(String event, String... namesAndValues) {
        StringBuilder line = new StringBuilder("Event " + event);
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            line.append(' ').append(namesAndValues[i]).append('=').append(namesAndValues[i + 1]);
        }
        Logger.info(line.toString());
    }
}
