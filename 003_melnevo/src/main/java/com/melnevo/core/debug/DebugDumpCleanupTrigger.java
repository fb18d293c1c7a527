package com.melnevo.core.debug;

import com.melnevo.core.analysis.trigger.OptionScheduledTriggerBase;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Triggers the cleanup of outdated debug dumps. The work is done by {@link DebugDumpCleaner}, working directly on the
 * file system rather than on the index.
 */
public class DebugDumpCleanupTrigger extends OptionScheduledTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void execute() throws StorageException {
		DebugDumpOption option = getTriggeringOption(DebugDumpOption.class);
		// Cleanup only depends on the path; it runs even when dump writing is disabled, so dumps
		// from earlier runs still expire.
		if (StringUtils.isEmpty(option.path)) {
			// No dump directory configured, so there is nothing to clean up.
			return;
		}

		try {
			// Passing this trigger as the cancelable lets the scheduler stop the cleanup between
			// dumps.
			new DebugDumpCleaner(Duration.ofDays(option.maxAgeDays), DateTimeUtils.now())
					.cleanup(Path.of(option.path), this);
		} catch (IOException e) {
			// The failure is only logged so the scheduled trigger is not aborted; the next
			// scheduled run retries the whole cleanup.
			LOGGER.error("Failed to clean up debug dumps in {}: {}", option.path, e.getMessage(), e);
		}
	}
}
