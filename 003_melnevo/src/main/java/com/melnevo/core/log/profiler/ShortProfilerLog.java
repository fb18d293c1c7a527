/*
 * Condensed profiler log entry holding a level, a message and the log counts, with no project. It
 * renders as one tab-separated line and adds the message to the filter strings. It also refines
 * the index level, so entries whose counts show debug output but no info are classed as DEBUG
 * instead of INFO.
 */
package com.melnevo.core.log.profiler;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.log.LogCount;
import com.melnevo.core.log.LogEntryIdentifier;
import com.melnevo.core.log.LogIndexBase;
import com.melnevo.core.log.ShortLogEntryBase;

import java.util.stream.Stream;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Short version of {@link DetailedProfilerLog}
 */
@IndexValueClass
public class ShortProfilerLog extends ShortLogEntryBase {

    private static final long serialVersionUID = 1L;
    @JsonProperty
    private final ELogLevel level;
    @JsonProperty
    private final String message;

    /**
     * Derives the stored level from the highest level recorded in the counts.
     */
    public ShortProfilerLog(LogEntryIdentifier id, LogCount logCount, String message) {
        this(id, logCount.getHighestLogLevel(), logCount, message);
    }

    public ShortProfilerLog(LogEntryIdentifier id, ELogLevel level, LogCount logCount, String message) {
        // Profiler entries pass null as the project to the base.
        super(id, logCount, null);
        this.level = level;
        this.message = message;
    }

    @Override
    protected void appendFields(StringBuilder builder) {
        // The printed level comes from the counts rather than the level field. The two can
        // therefore differ when the four-argument constructor is used.
        builder.append(getLogCount()
                .getHighestLogLevel())
                .append("\t");
        builder.append(getTimestampFormattedWithZone())
                .append("\t");
        builder.append(message)
                .append("\n ");
    }

    @Override
    protected void appendErrorStatistics(StringBuilder builder) {
        // Message shown special
    }

    @Override
    protected Stream<String> getFilterCriteria() {
        return Stream.concat(super.getFilterCriteria(), Stream.of(message));
    }

    @Override
    public LogIndexBase.EIndexLogLevel getIndexLogLevel() {
        // Any level other than INFO from the base is returned as is; only INFO is refined below.
        LogIndexBase.EIndexLogLevel indexLogLevel = super.getIndexLogLevel();
        if (indexLogLevel != LogIndexBase.EIndexLogLevel.INFO) {
            return indexLogLevel;
        }
        LogCount logCount = getLogCount();
        // Counts with 0 info and 3 debug messages give DEBUG, while 1 info and 3 debug stay INFO.
        if (logCount.info() == 0 && logCount.debug() > 0) {
            return LogIndexBase.EIndexLogLevel.DEBUG;
        }
        return LogIndexBase.EIndexLogLevel.INFO;
    }
}
