/*
 * Holds the server-wide setting that switches scheduled Git garbage collection on and sets when it
 * runs, with both fields naming GitGarbageCollectionMaintenanceTrigger as the trigger they
 * schedule. isEnabled reads the copy stored in the server option index of the global storage, so
 * callers see the persisted values rather than a new instance's defaults. validate rejects the
 * same enabled-without-schedule case that isEnabled treats as off.
 */
package com.melnevo.index.repository.git.autogc;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.ScheduleOption;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.TestOnly;

/**
 * Option for enabling automatic git garbage collection.
 */
@ExportToTypeScript
@Option(id = GitAutoGCOption.OPTION_ID, name = GitAutoGCOption.OPTION_NAME, type = EOptionType.SERVER, category = EOptionCategory.GIT)
@IndexValueClass(containedInBackup = true)
public class GitAutoGCOption implements IOption {

	/** Serialization version */
	private static final long serialVersionUID = 1;

	/**
	 * Key for both the option annotation and the registry lookups and writes below, so isEnabled
	 * finds nothing stored under any other id.
	 */
	protected static final String OPTION_ID = "repository.git.gc";

	protected static final String OPTION_NAME = "Git Automatic Garbage Collection";

	/**
	 * The default follows the feature toggle as read when each instance is constructed, so a fresh
	 * option may start enabled or disabled.
	 */
	@JsonProperty("enabled")
	@OptionFieldDescription(name = "Enable automatic garbage collection. If enabled, please configure a scheduling " +
			"interval as well.",
			description = "Enable automatic garbage collection. If enabled, please configure a scheduling interval "
					+ "as well.")
	@ScheduleOption(triggerClass = GitGarbageCollectionMaintenanceTrigger.class)
	public boolean enabled = EFeatureToggle.ENABLE_GIT_AUTO_GC.isEnabled();

	@JsonProperty("schedule")
	@OptionFieldDescription(
			name = "Defines when the Git garbage collection is scheduled. Has no effect if automatic " +
					"garbage collection is disabled.")
	@ScheduleOption(triggerClass = GitGarbageCollectionMaintenanceTrigger.class)
	public String schedule = "@midnight";

	/**
	 * Looks up the option with id {@link #OPTION_ID} in the global storage system. If it is present, enabled and its
	 * schedule is not empty the automatic gc is considered enabled.
	 */
	public static boolean isEnabled(GlobalStorageSystem globalStorageSystem) throws StorageException {
		// Reads the stored option in the "server" scope and casts it, so a value stored under this
		// id must be a GitAutoGCOption.
		GitAutoGCOption option =
				(GitAutoGCOption) ServerOptionRegistry.getInstance().getOption("server",
						GitAutoGCOption.OPTION_ID, null, GitAutoGCOption.class,
						globalStorageSystem.openGlobalIndex(ServerOptionIndex.class));
		// No stored option gives false; enabled true with schedule "" also gives false, matching
		// the validate rule.
		return option != null && option.enabled && !StringUtils.isEmpty(option.schedule);
	}

	/**
	 * Enables and sets up automatic git garbage collection for testing.
	 */
	@TestOnly
	public static void enableForTesting(GlobalStorageSystem globalStorageSystem) throws StorageException {
		// Both fields are set explicitly because the enabled default depends on the feature
		// toggle.
		GitAutoGCOption option = new GitAutoGCOption();
		option.schedule = "@midnight";
		option.enabled = true;

		ServerOptionRegistry.getInstance().putOption("server", GitAutoGCOption.OPTION_ID, null,
				option, globalStorageSystem.openGlobalIndex(ServerOptionIndex.class));
		// Reads the option back through isEnabled to confirm the write reached the index.
		CCSMAssert.isTrue(isEnabled(globalStorageSystem),
				"Failed to enable Git Automatic Garbage Collection option for testing.");
	}

	@Override
	public String validate(IStorageInfo storage, InstanceConfiguration instanceConfig) {
		// Returns a message only for enabled with an empty schedule; a disabled option with no
		// schedule passes and null means valid.
		if (enabled && StringUtils.isEmpty(schedule)) {
			return "Enabling automatic Git garbage collection has no effect without providing a schedule.";
		}
		return null;
	}

}
