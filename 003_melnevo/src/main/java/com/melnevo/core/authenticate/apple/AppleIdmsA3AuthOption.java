/*
 * Holds one configured instance of a server option for authenticating against another application:
 * a numeric application ID, a negotiated context string, whether to request a one-time token, an
 * optional person ID and a flag choosing the UAT or PROD environment. validate accepts the
 * instance only when the ID parses to a nonzero long and the context is non-empty, and
 * getOtherApplicationId parses the same string again each time it is called. Before an instance is
 * deleted, every project's connectors are scanned, and deletion is refused while any issue-tracker
 * connector still refers to this option's ID.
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

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Option for A3 authentication with another application via IdMS.
 */
@ExportToTypeScript
@Option(id = AppleIdmsA3AuthOption.OPTION_ID, name = "Apple A3 Authentication", type = EOptionType.SERVER, multiOption = true, visibilityFeatureToggle = EFeatureToggle.ENABLE_APPLE_SPECIFIC_FEATURES, category = EOptionCategory.APPLE, orderingHint = 100)
@IndexValueClass(containedInBackup = true)
public class AppleIdmsA3AuthOption implements IOption {

	public static final String OPTION_ID = "apple.idms.a3.auth";

	private static final long serialVersionUID = 1L;

	/**
	 * Kept as a string so any input can be stored and then rejected by validate; callers get the
	 * numeric value through getOtherApplicationId.
	 */
	@OptionFieldDescription(name = "Other application ID", description = "The application ID of the application to authenticate with.")
	@JsonProperty
	private String otherApplicationId;

	@OptionFieldDescription(name = "Context string", description = "Context string negotiated for authentication with other application")
	@JsonProperty
	public String context;

	@OptionFieldDescription(name = "One time token", description = "Whether to request an OTT from IdMS.")
	@JsonProperty
	public boolean oneTimeToken;

	@OptionFieldDescription(name = "Person ID", description = "The person ID, if any, associated with this message.")
	@JsonProperty
	public @Nullable String personId;

	/**
	 * Whether to use the UAT environment of the Apple service instead of PROD.
	 */
	@OptionFieldDescription(name = "UAT", description = "Whether to authenticate for UAT with this A3 app.")
	@JsonProperty
	public boolean isUat;

	/**
	 * The base URL of Radar. This field should only be used in tests.
	 */
	@JsonProperty
	private @Nullable String radarBaseUrl;

	public AppleIdmsA3AuthOption() {
	}

	/**
	 * Test-only constructor that also sets radarBaseUrl, which the no-argument path leaves null.
	 */
	@TestOnly
	public AppleIdmsA3AuthOption(String otherApplicationId, String context, boolean oneTimeToken, @Nullable String personId,
			boolean isUat, @NonNull String radarBaseUrl) {
		this.otherApplicationId = otherApplicationId;
		this.context = context;
		this.oneTimeToken = oneTimeToken;
		this.personId = personId;
		this.isUat = isUat;
		this.radarBaseUrl = radarBaseUrl;
	}

	private static boolean isA3Connector(ConnectorConfiguration connectorConfiguration) {
		return connectorConfiguration.isIssueTrackerType(EIssueTracker.RADAR);
	}

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		try {
			// Long.parseLong throws NumberFormatException for null, empty or non-numeric text, so
			// all three end in the number message below; "0" parses and is caught by the next
			// check.
			long appId = Long.parseLong(otherApplicationId);
			if (appId == 0 || StringUtils.isEmpty(context)) {
				return "Application ID and context may not be empty";
			}
			// Null signals that the option is valid.
			return null;
		} catch (NumberFormatException e) {
			return "Application ID must be a valid number";
		}
	}

	/**
	 * Parses on every call, so text that validate would reject throws NumberFormatException here.
	 */
	public long getOtherApplicationId() {
		return Long.parseLong(otherApplicationId);
	}

	@Override
	public void executedActionsBeforeDeletion(IndexLayer indexLayer, String optionId) throws StorageException {
		// The inherited deletion steps run first, before the usage check below can abort with an
		// exception.
		IOption.super.executedActionsBeforeDeletion(indexLayer, optionId);

		ProjectIndex projectIndex = indexLayer.openGlobalIndex(ProjectIndex.class);
		for (ProjectInfo projectInfo : projectIndex.getAllProjectInfos()) {
			ProjectConfiguration projectConfiguration = ProjectUtils.retrieveProjectConfig(projectInfo.getInternalId(),
					indexLayer);
			// Projects without a stored configuration cannot reference the option and are skipped.
			if (projectConfiguration == null) {
				continue;
			}

			// A connector counts as a user only if isA3Connector accepts its tracker type and its
			// "Apple A3 Option Identifier" value equals the ID of the option being deleted.
			List<ConnectorConfiguration> a3Connectors = projectConfiguration.getConnectors().stream()
					.filter(AppleIdmsA3AuthOption::isA3Connector)
					.filter(connectorConfiguration -> optionId.equals(connectorConfiguration
							.getOptionValue("Apple A3 Option Identifier")))
					.toList();
			if (a3Connectors.isEmpty()) {
				continue;
			}

			// Throwing aborts the deletion; only the first project found is named, even if more
			// projects use the option.
			throw new StorageException(
					"Could not delete option '%s', as it is at least used by project: '%s'".formatted(optionId,
							projectInfo.getPrimaryPublicId()));
		}
	}

	/**
	 * isUat true gives UAT, and false gives PROD.
	 */
	public EAppleEnvironment getConfiguredEnvironment() {
		if (isUat) {
			return EAppleEnvironment.UAT;
		}
		return EAppleEnvironment.PROD;
	}

	public @Nullable String getRadarBaseUrlForTesting() {
		return radarBaseUrl;
	}
}
