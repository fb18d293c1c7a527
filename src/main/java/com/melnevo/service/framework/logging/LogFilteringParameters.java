package com.melnevo.service.framework.logging;

import com.melnevo.core.log.DetailedLogEntryBase;
import com.melnevo.core.log.LogIndexBase.EIndexLogLevel;
import com.melnevo.core.log.ShortLogEntryBase;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.logging.ELogLevel;

/**
 * The filters a client applies to a log view: the minimum log level, a time range, a text filter and the page of
 * matching entries (newest first) to return. Bound from the query parameters of the log services.
 */
public class LogFilteringParameters {

	@Parameter(description = "Only entries of this level or more severe are returned.")
	@QueryParam("minLogLevel")
	@DefaultValue("DEBUG")
	private ELogLevel minLogLevel;

	@Parameter(description = "Maximum number of entries to return. 0 (the default) returns all matching entries.")
	@QueryParam("maxEntries")
	@DefaultValue("0")
	private int maxEntries;

	@Parameter(description = "Only entries logged before this timestamp (exclusive) are returned.")
	@QueryParam("before")
	@DefaultValue("" + Long.MAX_VALUE)
	private long beforeTimestamp;

	@Parameter(description = "Only entries logged at or after this timestamp are returned.")
	@QueryParam("after")
	@DefaultValue("0")
	private long afterTimestamp;

	@Parameter(description = "The number of matching entries (newest first) to skip.")
	@QueryParam("start")
	@DefaultValue("0")
	private long startIndex;

	@Parameter(description = "Only entries containing this text (or matching it as regular expression) are returned.")
	@QueryParam("filter")
	private @Nullable String filter;

	@Parameter(description = "Whether the filter ignores case.")
	@QueryParam("ignoreCase")
	@DefaultValue("true")
	private boolean ignoreCase;

	@Parameter(description = "Whether the filter is a regular expression instead of plain text.")
	@QueryParam("regex")
	@DefaultValue("false")
	private boolean regex;

	@Parameter(description = "Whether the filter is also searched in the detailed entries.")
	@QueryParam("searchDetails")
	@DefaultValue("false")
	private boolean searchDetails;

	/** Used for binding the query parameters. */
	public LogFilteringParameters() {
		// Fields are set from the query parameters.
	}

	/**
	 * Creates filter parameters: entries of at least the given level, logged in [afterTimestamp, beforeTimestamp),
	 * matching the given filter text (if not {@code null}); of these (newest first) at most maxEntries (0 for all)
	 * are returned, starting at startIndex.
	 */
	public LogFilteringParameters(ELogLevel minLogLevel, int maxEntries, long beforeTimestamp, long afterTimestamp,
			long startIndex, @Nullable String filter, boolean ignoreCase, boolean regex, boolean searchDetails) {
		this.minLogLevel = minLogLevel;
		this.maxEntries = maxEntries;
		this.beforeTimestamp = beforeTimestamp;
		this.afterTimestamp = afterTimestamp;
		this.startIndex = startIndex;
		this.filter = filter;
		this.ignoreCase = ignoreCase;
		this.regex = regex;
		this.searchDetails = searchDetails;
	}

	/** Returns the maximum number of entries to return; 0 means all. */
	public int getMaxEntries() {
		return maxEntries;
	}

	/** Returns the number of matching entries (newest first) to skip. */
	public long getStartIndex() {
		return startIndex;
	}

	/** Returns the (exclusive) upper bound of the timestamps of the entries. */
	public long getBeforeTimestamp() {
		return beforeTimestamp;
	}

	/** Returns the (inclusive) lower bound of the timestamps of the entries. */
	public long getAfterTimestamp() {
		return afterTimestamp;
	}

	/** Returns whether entries stored with the given index level pass the minimum log level. */
	public boolean includesLevel(EIndexLogLevel level) {
		return ELogLevel.valueOf(level.name()).compareTo(minLogLevel) >= 0;
	}

	/** Returns the compiled text filter, or {@code null} if no filter is set. */
	public @Nullable Pattern getFilterPattern() {
		if (filter == null || filter.isEmpty()) {
			return null;
		}
		String expression = filter;
		if (!regex) {
			expression = Pattern.quote(filter);
		}
		int flags = 0;
		if (ignoreCase) {
			flags = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
		}
		return Pattern.compile(expression, flags);
	}

	/** Returns whether the filter is also searched in the detailed entries. */
	public boolean isSearchDetails() {
		return searchDetails;
	}

	/**
	 * Returns whether the given short entry (or, if details are searched, its detailed entry, which may be
	 * {@code null}) matches the given filter pattern.
	 */
	public boolean matches(Pattern pattern, ShortLogEntryBase shortEntry, @Nullable DetailedLogEntryBase detailedEntry) {
		return shortEntry.matches(pattern) || (searchDetails && detailedEntry != null && detailedEntry.matches(pattern));
	}
}
