/*
 * Stand-in for the extraction framework's API, which can't be had here: a small working replacement
 * with only the members that the derivations and the example call.
 */
package cern.accsoft.cals.extr.domain.core.constants;

public enum LoggingTimeInterval {
    MINUTE(60000L);

    private final long millis;

    LoggingTimeInterval(long millis) {
        this.millis = millis;
    }

    public long getMillis() {
        return millis;
    }
}
