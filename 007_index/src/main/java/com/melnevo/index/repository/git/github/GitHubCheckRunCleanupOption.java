package com.melnevo.index.repository.git.github;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.ScheduleOption;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Option for setting a schedule for {@link GitHubCheckRunMaintenanceTrigger}, which periodically closes any
 * leftover pending check runs.
 */
@ExportToTypeScript
@Option(id = GitHubCheckRunCleanupOption.OPTION_ID, name = GitHubCheckRunCleanupOption.OPTION_NAME, type = EOptionType.SERVER, category = EOptionCategory.GITHUB)
@IndexValueClass(containedInBackup = true)
public class GitHubCheckRunCleanupOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** Option ID. */
	protected static final String OPTION_ID = "repository.github.check-run-cleanup";

	/** Option name. */
	protected static final String OPTION_NAME = "GitHub Check Run Cleanup";

	/** Schedule used when automatic check run cleanup is enabled. */
	private static final String AT_MIDNIGHT = "@midnight";

	/** If and when to delete old checks runs. */
	@JsonProperty("enabled")
	@OptionFieldDescription(name = OPTION_NAME, description =
			"Schedules regular check run cleanups, closing any leftover pending check runs. Leave empty to disable. "
					+ "Note: only works as longs as this exact instance created the check-run, backup imports will not carry over this "
					+ "information to new instances.")
	@ScheduleOption(triggerClass = GitHubCheckRunMaintenanceTrigger.class)
	public String schedule = "";

	/** Enables schedule, does nothing if a non-empty schedule is already configured */
	public static void enable(IndexLayer indexLayer) throws StorageException {
		Optional<String> schedule = getSchedule(indexLayer);

		// Any non-empty schedule, including a custom one, is left alone; only absent or empty
		// values get the midnight default.
		if (schedule.isPresent() && !schedule.get().equals("")) {
			return;
		}

		// Stores the default schedule, which turns the cleanup on.
		setOption(indexLayer, AT_MIDNIGHT);
	}

	/** Disables schedule, does nothing if someone has already manually configured one which does not equal a schedule calling it at midnight */
	public static void disable(IndexLayer indexLayer) throws StorageException {
		Optional<String> schedule = getSchedule(indexLayer);

		// Only an absent option or the exact midnight default is cleared, so a schedule an admin
		// set by hand is kept.
		if (schedule.isPresent() && !schedule.get().equals(AT_MIDNIGHT)) {
			return;
		}

		// An empty schedule is what turns the cleanup off.
		setOption(indexLayer, "");
	}

	/**
	 * Replaces the whole server option with a new instance holding only this schedule.
	 */
	private static void setOption(IndexLayer indexLayer, String schedule) throws StorageException {
		GitHubCheckRunCleanupOption option = new GitHubCheckRunCleanupOption();
		option.schedule = schedule;

		ServerOptionRegistry.getInstance()
				.putOption("server", OPTION_ID, null, option,
						indexLayer.openGlobalIndex(ServerOptionIndex.class));
	}

	private static Optional<String> getSchedule(IndexLayer indexLayer) throws StorageException {
		GitHubCheckRunCleanupOption serverOption = ServerOptionRegistry.getInstance()
				.getServerOption(OPTION_ID, GitHubCheckRunCleanupOption.class,
						indexLayer.openGlobalIndex(ServerOptionIndex.class));
		// An option that was never stored yields an empty Optional rather than an empty string.
		return Optional.ofNullable(serverOption).map(option -> option.schedule);
	}

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// No detailed options to validate
		return null;
	}
}
