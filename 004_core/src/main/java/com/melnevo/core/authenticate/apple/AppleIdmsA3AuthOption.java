/*
 * Holds the settings one instance uses to authenticate against one other application: the
 * application ID (kept as a string and parsed to a long on demand), the context string, the
 * one-time-token flag, an optional person ID, the UAT flag and a tracker base URL. Because the
 * option is a multi-option, several of these can exist side by side, each identified by its option
 * ID. Validation only checks the application ID and the context. Before deletion, the option
 * refuses to be removed while any project still has a RADAR tracker connector that points at it.
 */
package com.melnevo.core.authenticate.apple;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.EIssueTracker;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.utils.ProjectUtils;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.TestOnly;

/**
 * Allows instances to authenticate with various Apple A3 applications. Each such option represents information to
 * authenticate with exactly one specific 3rd party application.
 */
@ExportToTypeScript
@Option(id = AppleIdmsA3AuthOption.OPTION_ID, name = "Apple A3 Authentication", type = EOptionType.SERVER, multiOption = true, visibilityFeatureToggle = EFeatureToggle.ENABLE_APPLE_SPECIFIC_FEATURES, category = EOptionCategory.APPLE, orderingHint = 100)
@IndexValueClass(containedInBackup = true)
public class AppleIdmsA3AuthOption implements IOption {

	public static final String OPTION_ID = "apple.idms.a3.auth";
	private static final long serialVersionUID = 1L;
	@OptionFieldDescription(name = "Context string", description = "Context string negotiated for authentication with other application")
	@JsonProperty(value = "context")
	public String context;

	@OptionFieldDescription(name = "One time token", description = "Whether to request an OTT from IdMS.")
	@JsonProperty(value = "oneTimeToken")
	public boolean oneTimeToken;

	@OptionFieldDescription(name = "Person ID", description = "The person ID, if any, associated with this message.")
	@JsonProperty(value = "personId")
	public @Nullable String personId;

	@OptionFieldDescription(name = "UAT", description = "Whether to authenticate for UAT with this A3 app.")
	@JsonProperty(value = "isUat")
	public boolean isUat;

	@OptionFieldDescription(name = "Other application ID", description = "The application ID of the application to authenticate with.")
	@JsonProperty(value = "otherApplicationId")
	private String otherApplicationId;
	/**
	 * Unlike the other fields, this one has no option field description. Apart from JSON binding,
	 * only the test constructor sets it, and it is read only through getRadarBaseUrlForTesting.
	 */
	@JsonProperty(value = "radarBaseUrl")
	private @Nullable String radarBaseUrl;

	/** Constructor */
	public AppleIdmsA3AuthOption() {
		/* Required for Jackson */
	}

	/** Constructor. Used for testing. */
	@TestOnly
	public AppleIdmsA3AuthOption(String otherApplicationId, String context, boolean oneTimeToken, @Nullable String personId, boolean isUat, @NonNull String radarBaseUrl) {
		this.otherApplicationId = otherApplicationId;
		this.context = context;
		this.oneTimeToken = oneTimeToken;
		this.personId = personId;
		this.isUat = isUat;
		this.radarBaseUrl = radarBaseUrl;
	}

	/**
	 * Matches connectors by comparing their type string with the readable name of the RADAR
	 * tracker type, not by comparing enum values.
	 */
	private static boolean isA3Connector(ConnectorConfiguration connectorConfiguration) {
		return connectorConfiguration.getType().equals(EIssueTracker.RADAR.getReadableName());
	}

	@Override
	public @Nullable String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) throws StorageException {
		try {
			// A null or non-numeric ID makes parseLong throw NumberFormatException, which yields
			// the second message. For example, "abc" gives "Application ID must be a valid
			// number".
			long appId = Long.parseLong(otherApplicationId);
			// An ID of "0" and an empty or null context are reported with the same message.
			// Returning null means the option is valid.
			if (appId == 0 || StringUtils.isEmpty(context)) {
				return "Application ID and context may not be empty";
			}
			return null;
		} catch (NumberFormatException e) {
			return "Application ID must be a valid number";
		}
	}

	/** Returns the application ID of the application this option authenticates with. */
	public long getOtherApplicationId() {
		// Parses the string again on every call. This throws NumberFormatException if the stored
		// ID is not a number, so it relies on validate having passed.
		return Long.parseLong(otherApplicationId);
	}

	@Override
	public void executedActionsBeforeDeletion(IndexLayer indexLayer, String optionId) throws StorageException {
		// The default interface behavior runs first, so any check it makes happens before the
		// project scan.
		IOption.super.executedActionsBeforeDeletion(indexLayer, optionId);
		ProjectIndex projectIndex = indexLayer.openGlobalIndex(ProjectIndex.class);
		for (ProjectInfo projectInfo : projectIndex.getAllProjectInfos()) {
			ProjectConfiguration projectConfiguration =
					ProjectUtils.retrieveProjectConfig(projectInfo.getInternalId(), indexLayer);
			// Projects without a stored configuration cannot reference this option, so they are
			// skipped rather than blocking deletion.
			if (projectConfiguration == null) {
				continue;
			}

			// A connector blocks deletion only if it is of the RADAR type and its A3 option
			// identifier value equals the ID of the option being deleted. Connectors of other
			// types are ignored even if they carry the same value.
			List<ConnectorConfiguration> a3Connectors = projectConfiguration.getConnectors().stream()
					.filter(AppleIdmsA3AuthOption::isA3Connector)
					.filter(connectorConfiguration -> optionId.equals(connectorConfiguration.getOptionValue(
							"Apple A3 Option Identifier")))
					.toList();

			if (a3Connectors.isEmpty()) {
				continue;
			}

			// Throws at the first project that uses the option, so the message names only that
			// project even when several use it.
			throw new StorageException("Could not delete option '%s', as it is at least used by project: '%s'".formatted(optionId, projectInfo.getPrimaryPublicId()));
		}
	}

	/** Returns the environment this option is configured to use. */
	public EAppleEnvironment getConfiguredEnvironment() {
		if (isUat) {
			return EAppleEnvironment.UAT;
		} else {
			return EAppleEnvironment.PROD;
		}
	}

	/** Returns the radar base url to be used for testing. */
	public @Nullable String getRadarBaseUrlForTesting() {
		return radarBaseUrl;
	}
}
