/*
 * Holds the server-wide settings for automatic Git garbage collection: an on/off flag with a
 * schedule, per-repository timeouts for native git gc and for JGit, a JGit fallback switch and a
 * limit on one whole maintenance run. Values are read and written through ServerOptionRegistry
 * under the "server" scope and OPTION_ID, in the index opened from ServerOptionIndex. isEnabled
 * reads the stored instance, enableForTesting writes one and then checks that it reads back as
 * enabled, and validate checks the fields, returning the message for the first broken rule or null
 * when all pass.
 */
package com.melnevo.index.repository.git.autogc;

import java.io.Serial;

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

@ExportToTypeScript
@Option(id = GitAutoGCOption.OPTION_ID, name = GitAutoGCOption.OPTION_NAME, type = EOptionType.SERVER, category = EOptionCategory.GIT)
@IndexValueClass(containedInBackup = true)
public class GitAutoGCOption implements IOption {

	@Serial
	private static final long serialVersionUID = 1L;

	protected static final String OPTION_ID = "repository.git.gc";
	protected static final String OPTION_NAME = "Git Automatic Garbage Collection";
	/**
	 * Defaults are 10 minutes per native gc, 60 minutes for a whole run, 30 minutes per JGit gc,
	 * with the fallback on; validate requires every timeout to be above 0.
	 */
	public static final int DEFAULT_NATIVE_GIT_GC_TIMEOUT_MINUTES = 10;
	public static final int DEFAULT_GLOBAL_MAINTENANCE_TRIGGER_TIMEOUT_MINUTES = 60;
	public static final int DEFAULT_JGIT_GC_TIMEOUT_MINUTES = 30;
	public static final boolean DEFAULT_ENABLE_JGIT_FALLBACK = true;

	/** Whether automatic garbage collection is enabled. */
	@JsonProperty("enabled")
	@OptionFieldDescription(name = "Enable automatic garbage collection. If enabled, please configure a scheduling interval as well.", description = "Enable automatic garbage collection. If enabled, please configure a scheduling interval as well.")
	@ScheduleOption(triggerClass = GitGarbageCollectionMaintenanceTrigger.class)
	public boolean enabled = EFeatureToggle.ENABLE_GIT_AUTO_GC.isEnabled();

	/**
	 * An empty schedule makes isEnabled return false even when enabled is true, and validate
	 * rejects that combination.
	 */
	@JsonProperty("schedule")
	@OptionFieldDescription(name = "Defines when the Git garbage collection is scheduled. Has no effect if automatic garbage collection is disabled.")
	@ScheduleOption(triggerClass = GitGarbageCollectionMaintenanceTrigger.class)
	public String schedule = "@midnight";

	/** Timeout in minutes for native git gc per repository. */
	@JsonProperty("nativeGitGcTimeoutMinutes")
	@OptionFieldDescription(name = "Timeout in minutes for native git gc per repository.")
	public int nativeGitGcTimeoutMinutes = DEFAULT_NATIVE_GIT_GC_TIMEOUT_MINUTES;

	/** Global timeout in minutes for the entire maintenance trigger run. */
	@JsonProperty("globalMaintenanceTriggerTimeoutMinutes")
	@OptionFieldDescription(name = "Global timeout in minutes for the entire maintenance trigger run.")
	public int globalMaintenanceTriggerTimeoutMinutes = DEFAULT_GLOBAL_MAINTENANCE_TRIGGER_TIMEOUT_MINUTES;

	/** Enable JGit fallback when native git gc fails. */
	@JsonProperty("enableJGitFallback")
	@OptionFieldDescription(name = "Enable JGit fallback when native git gc fails.")
	public boolean enableJGitFallback = DEFAULT_ENABLE_JGIT_FALLBACK;

	/** Timeout in minutes for JGit gc operations. */
	@JsonProperty("jGitGcTimeoutMinutes")
	@OptionFieldDescription(name = "Timeout in minutes for JGit gc operations.")
	public int jGitGcTimeoutMinutes = DEFAULT_JGIT_GC_TIMEOUT_MINUTES;

	/** Checks whether automatic garbage collection is enabled. */
	public static boolean isEnabled(GlobalStorageSystem globalStorageSystem) throws StorageException {
		// A null result, like a false flag or an empty schedule, counts as disabled.
		GitAutoGCOption option = ServerOptionRegistry.getInstance().getOption("server", OPTION_ID, null,
				GitAutoGCOption.class, globalStorageSystem.openGlobalIndex(ServerOptionIndex.class));
		// All three conditions must hold; for example enabled = true with schedule "" yields
		// false.
		return option != null && option.enabled && !StringUtils.isEmpty(option.schedule);
	}

	/** Enables automatic garbage collection. Useful for testing. */
	@TestOnly
	public static void enableForTesting(GlobalStorageSystem globalStorageSystem) throws StorageException {
		// The fresh instance keeps the default timeouts and fallback setting; only the schedule
		// and flag are set.
		GitAutoGCOption option = new GitAutoGCOption();
		option.schedule = "@midnight";
		option.enabled = true;
		ServerOptionRegistry.getInstance().putOption("server", OPTION_ID, null, option,
				globalStorageSystem.openGlobalIndex(ServerOptionIndex.class));
		// The assertion rereads through isEnabled, so it fails if the stored value does not come
		// back as enabled with a schedule.
		CCSMAssert.isTrue(isEnabled(globalStorageSystem),
				"Failed to enable " + OPTION_NAME + " option for testing.");
	}

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// Rules are checked in order and only the first failure is reported; with enabled = true,
		// schedule "" and nativeGitGcTimeoutMinutes = 0, only the schedule message is returned.
		if (enabled && StringUtils.isEmpty(schedule)) {
			return "Enabling automatic Git garbage collection has no effect without providing a schedule.";
		}
		if (nativeGitGcTimeoutMinutes <= 0) {
			return "Native git gc timeout must be greater than 0.";
		}
		// The trigger turns this into Duration.ofMinutes and stops once the elapsed time is at or
		// above it, so a value of 0 would requeue every repository before the first one is
		// handled.
		if (globalMaintenanceTriggerTimeoutMinutes <= 0) {
			return "Global maintenance trigger timeout must be greater than 0.";
		}
		if (jGitGcTimeoutMinutes <= 0) {
			return "JGit gc timeout must be greater than 0.";
		}
		// Null means every rule passed.
		return null;
	}
}
