/*
 * Stand-in for the extraction framework's API, which can't be had here: a small working replacement
 * with only the members that the derivations and the example call.
 */
package cern.accsoft.cals.extr.domain.core.constants;

/**
 * How a series is scaled to fixed intervals: one point every count x interval. REPEAT is the only algorithm.
 */
public final class TimescalingProperties {

    private final long stepMillis;

    private TimescalingProperties(long stepMillis) {
        this.stepMillis = stepMillis;
    }

    public static TimescalingProperties getTimeScaleProperties(ScaleAlgorithm algorithm, short count,
            LoggingTimeInterval interval) {
        return new TimescalingProperties(count * interval.getMillis());
    }

    public long getStepMillis() {
        return stepMillis;
    }
}
