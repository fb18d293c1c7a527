package com.melnevo.index.system_info;

import com.melnevo.core.runtime.api.ProcessIdManager;

import java.io.Serializable;
import java.time.Instant;
import java.util.List;

import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Base class for fragments of the overall system information, that store some
 * aspect of the systems information.
 */
@IndexValueClass
public abstract class SystemInfoFragmentBase implements Serializable {

	private static final long serialVersionUID = 1;

	/** ID of the process that created this fragment */
	private String processId = ProcessIdManager.getProcessId();

	/**
	 * Set at construction, so the age of a fragment counts from when it was built, not when it was
	 * stored.
	 */
	private final Instant createdAt = DateTimeUtils.now();

	/** The update interval for this fragment in milliseconds. */
	private final long updateIntervalMillis;

	SystemInfoFragmentBase(long updateIntervalMillis) {
		this.updateIntervalMillis = updateIntervalMillis;
	}

	/** @return The update interval for this fragment in milliseconds. */
	public long getUpdateIntervalMillis() {
		return updateIntervalMillis;
	}

	/** @return True if this fragment is updated at least once a day. */
	public boolean isUpdatedAtLeastDaily() {
		// milliseconds per day
		return getUpdateIntervalMillis() < 86400000L;
	}

	/**
	 * Returns whether this fragment is still recent enough to be relevant based
	 * on the update interval, i.e. still has valid system information to show.
	 */
	public boolean isUpToDate(Instant instant) {
		if (!isUpdatedAtLeastDaily()) {
			// fragments that are not updated at least daily are always shown
			return true;
		}

		// fragments are recreated every updateIntervalMillis, so they are
		// outdated once they are older than two times updateIntervalMillis
		return createdAt.plusMillis(2 * getUpdateIntervalMillis()).isAfter(instant);
	}

	public Instant getCreatedAt() {
		return createdAt;
	}

	/** Fragment name. */
	public abstract String getFragmentCaption();

	/**
	 * Order in which fragments are shown in the UI. Lower numbers are shown
	 * first. By default, all fragments are shown last.
	 */
	public int getFragmentOrder() {
		return 10;
	}

	/**
	 * Converts the information that this fragment contains to key-value pairs.
	 */
	public abstract List<SystemInfoEntry> convertToKeyValuePairs();

	/** See {@link #processId} */
	public String getProcessId() {
		return processId;
	}

	@VisibleForTesting
	public void setProcessId(String processId) {
		this.processId = processId;
	}

	/** Formats a percentage value to a useful {@link String} representation. */
	protected static String formatPercentage(double percentage) {
		// Guards against the 0/0 case, where formatting would otherwise print a NaN symbol.
		if (Double.isNaN(percentage)) {
			return "-";
		}

		return SystemInfoEntry.FORMAT.format(percentage) + " %";
	}
}
