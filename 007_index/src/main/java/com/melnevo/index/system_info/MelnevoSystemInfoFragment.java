/*
 * Builds the list of name/value entries describing this installation: version, enabled components,
 * database, distribution layer, installation directory, check counts, workers and the service
 * layer. The constructor fills the list once, in a fixed order, so these values reflect the moment
 * the fragment was built. Most helpers go through addNonEmpty, which silently drops empty values.
 * Only the uptime is computed on each request: convertToKeyValuePairs copies the list and inserts
 * an uptime entry. Building the fragment also records the HTTPS certificate's expiry time in the
 * meta index.
 */
package com.melnevo.index.system_info;

import com.melnevo.commons.MelnevoInstallationUtils;
import com.melnevo.core.EStartableComponent;
import com.melnevo.core.analysis.configuration.ConfigRegistry;
import com.melnevo.core.analysis.configuration.ConfigurationTemplateManager;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.FindingDescriptor;
import com.melnevo.core.config.DistributionConfiguration;
import com.melnevo.core.config.ServerConfiguration;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.VersionUtil;

import eu.galriro.check.framework.core.registry.CheckRegistry;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.config.DatabaseConfiguration;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.filesystem.ByteUnit;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Contains version and configuration information of the Melnevo instance. */
@IndexValueClass
public class MelnevoSystemInfoFragment extends SystemInfoFragmentBase {

	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = LogManager.getLogger();

	/** The key-value entries about the installation. */
	private final List<SystemInfoEntry> entries = new ArrayList<>();

	/** Creates the fragment. */
	public MelnevoSystemInfoFragment(ServerConfiguration configuration, IndexLayer indexLayer) throws StorageException {
		super(Long.MAX_VALUE);
		// Version is added first and unconditionally, so it always sits at index 0;
		// convertToKeyValuePairs depends on this when it inserts Uptime at index 1.
		entries.add(new SystemInfoEntry("Version", VersionUtil.readMelnevoVersionDetails()));

		// Each enabled component name has its underscores turned into spaces and is joined with ",
		// ". This entry bypasses addNonEmpty, so it is kept with an empty value when no component
		// is enabled.
		entries.add(new SystemInfoEntry("Started components",
				Stream.of(EStartableComponent.values())
						.filter(EStartableComponent::isEnabled)
						.map(component -> StringUtils.toFirstUpper(component.name().replace('_', ' ')))
						.collect(Collectors.joining(", "))));

		addDatabaseConfiguration(configuration.getDatabaseConfiguration());

		addDistributionLayerConfiguration(configuration.getDistributionConfiguration());

		// A StorageException from opening the global storage system leaves the constructor, so no
		// fragment is created.
		addInstallationDetails(indexLayer.openGlobalStorageSystem());

		addWorkerConfiguration(configuration);

		addServiceLayerConfiguration(configuration, indexLayer);
	}

	/** Adds the entries based on database configuration. */
	private void addDatabaseConfiguration(DatabaseConfiguration configuration) {
		addNonEmpty("Database", StringUtils.toFirstUpper(configuration.getDatabaseType().name()));

		// Cache size and storage directory are shown only for local-disk databases, where they
		// refer to this machine.
		if (configuration.getDatabaseType().isLocalDiskBased()) {
			addNonEmpty("Database cache",
					SystemLoadFragment.convertToMB(configuration.getCacheSizeMB(), ByteUnit.MEBIBYTES));
			addNonEmpty("Database directory", configuration.getStorageDirectory().getAbsolutePath());
		}
	}

	/** Adds the entries based on distribution layer configuration. */
	private void addDistributionLayerConfiguration(DistributionConfiguration configuration) {
		if (configuration.getLayer() == DistributionConfiguration.EDistributionLayer.LOCAL) {
			// Addresses, etc. do not matter in local mode
			return;
		}

		addNonEmpty("Distribution layer", StringUtils.toFirstUpper(configuration.getLayer().name()));
		// The addresses are joined into one line. With no addresses the joined value is empty and
		// addNonEmpty drops the entry.
		addNonEmpty("Distribution layer addresses", StringUtils.concat(configuration.getAddresses(), ", "));
		addNonEmpty("Distribution layer public address", configuration.getPublicAddress());
		addNonEmpty("Distribution layer client mode", Boolean.toString(configuration.isClientMode()));

		if (configuration.getKubernetesConfiguration().isEnabled()) {
			addNonEmpty("Distribution layer kubernetes namespace",
					configuration.getKubernetesConfiguration().getNamespace());
			addNonEmpty("Distribution layer service name", configuration.getKubernetesConfiguration().getServiceName());
			addNonEmpty("Distribution layer kubernetes service label name",
					configuration.getKubernetesConfiguration().getServiceLabelName());
			addNonEmpty("Distribution layer kubernetes service label value",
					configuration.getKubernetesConfiguration().getServiceLabelValue());
		}
	}

	/** Adds the entries based on worker configuration. */
	private void addWorkerConfiguration(ServerConfiguration configuration) {
		if (EStartableComponent.WORKER.isEnabled()) {
			// This is added directly rather than through addNonEmpty, so it appears whenever the
			// worker component is enabled.
			entries.add(new SystemInfoEntry("Worker count", configuration.getNumWorkers()));
		}
	}

	/** Adds basic information about the Melnevo installation. */
	private void addInstallationDetails(GlobalStorageSystem globalStorageSystem) {
		Optional<String> installationDirectory = MelnevoInstallationUtils.getInstallationDirectory()
				.map((path) -> path.toAbsolutePath().toString());
		// The "not specified" fallback keeps this entry present even when no installation
		// directory is known.
		addNonEmpty("Installation directory", installationDirectory.orElse("not specified"));
		// Each location becomes "key (N checks)". For example, a location with 12 checks gives
		// "key (12 checks)". The lines are sorted as whole strings and joined with newlines.
		addNonEmpty("Check locations", StringUtils.concat(
				CheckRegistry.getInstance().getChecksPerLocation().entrySet().stream()
						.map((entry) -> entry.getKey() + " (" + entry.getValue().size() + " checks)").sorted()
						.collect(Collectors.toList()),
				"\n"));

		addCheckCounts(globalStorageSystem);
	}

	/** Adds the counts of internal and external checks. */
	private void addCheckCounts(GlobalStorageSystem globalStorageSystem) {
		ConfigurationTemplateManager allDescriptors;
		try {
			// A template manager is built over every language and every analysis tool for the
			// default code scope. If this fails, the error is logged and the method returns, so
			// neither check-count entry is added.
			allDescriptors = ConfigRegistry.getInstance().initializeConfigurationTemplateManager(
					CodeScopeAware.from(CodeScopeAware.DEFAULT_CODE_SCOPE, Set.of(ELanguage.values())),
					CodeScopeAware.from(CodeScopeAware.DEFAULT_CODE_SCOPE, Set.of(EAnalysisTool.values())),
					List.of(CodeScopeAware.DEFAULT_CODE_SCOPE), globalStorageSystem);
		} catch (ProjectConfigurationException e) {
			LOGGER.error("Error determining number of checks: {}", e.getMessage(), e);
			return;
		}

		int internalChecks = 0;
		int externalChecks = 0;
		int ownChecks = 0;

		List<FindingDescriptor> descriptors = allDescriptors.getAllConfigurations().values().stream()
				.flatMap((config) -> config.getProvidedFindings(CodeScopeAware.DEFAULT_CODE_SCOPE).stream()).toList();
		// Example: 40 internal descriptors, 25 of them MELNEVO, plus 10 external descriptors give
		// "40 (25 core checks)" and "10".
		for (FindingDescriptor findingDescriptor : descriptors) {
			// Every descriptor counts as either internal or external. MELNEVO descriptors are
			// additionally counted as core checks, so ownChecks is normally a subset of
			// internalChecks.
			if (findingDescriptor.getTool().isInternal()) {
				internalChecks++;
			} else {
				externalChecks++;
			}

			if (findingDescriptor.getTool() == EAnalysisTool.MELNEVO) {
				ownChecks++;
			}
		}

		addNonEmpty("Internal Checks", internalChecks + " (" + ownChecks + " core checks)");
		addNonEmpty("External Checks", String.valueOf(externalChecks));
	}

	/** Adds the entries based on service layer configuration. */
	private void addServiceLayerConfiguration(ServerConfiguration configuration, IndexLayer indexLayer) {
		// Skip if not a SERVER
		if (!EStartableComponent.SERVICE_SERVER.isEnabled()) {
			return;
		}

		addNonEmpty("Bind hostname", configuration.getBindHostname());
		addNonEmpty("URL prefix", configuration.getUrlPrefix());
		// The HTTP port entry is always present and reads "disabled" when HTTP is not configured.
		if (configuration.isHttpConfigured()) {
			addNonEmpty("HTTP port", Integer.toString(configuration.getHttpPort()));
		} else {
			addNonEmpty("HTTP port", "disabled");
		}
		if (configuration.isHttpsConfigured()) {
			addNonEmpty("HTTPS port", Integer.toString(configuration.getHttpsPort()));
			addNonEmpty("HTTPS keystore path", configuration.getKeyStorePath());
			addHttpsCertificateInformation(configuration, indexLayer);
		}
		addNonEmpty("Service log level", StringUtils.toFirstUpper(configuration.getServiceLogLevel().name()));
		addNonEmpty("User-level logging", Boolean.toString(configuration.isServiceLogIncludeUsers()));
	}

	/** Adds information about the HTTPS certificate to the system info. */
	private void addHttpsCertificateInformation(ServerConfiguration configuration, IndexLayer indexLayer) {
		// The text starts with the alias, so the HTTPS certificate entry is added even when
		// loading the keystore fails or the alias has no certificate. In those cases only the
		// alias part is shown.
		String certificateInfo = "Alias: " + configuration.getCertificateAlias();
		try {
			KeyStore keyStore = configuration.loadHttpsKeyStore();
			Certificate certificate = keyStore.getCertificate(configuration.getCertificateAlias());
			if (certificate instanceof X509Certificate x509Certificate) {
				certificateInfo += ", issued to: " + x509Certificate.getSubjectX500Principal().getName();
				Date notAfter = x509Certificate.getNotAfter();
				certificateInfo += ", valid until: " + DateTimeUtils.getUiFormattedDateString(notAfter.getTime());

				// The expiry time in epoch milliseconds is stored in the meta index under this
				// key. A StorageException here is caught below, after the issuer and validity text
				// has already been appended.
				indexLayer.openMetaIndex().setLongValue("server-certificate-valid-date", notAfter.getTime());
			} else if (certificate != null) {
				// A null certificate, meaning the alias was not found in the keystore, is not
				// logged and leaves only the alias text.
				LOGGER.warn("Unexpected type of certificate: {}", certificate.getClass());
			}
		} catch (IOException | KeyStoreException | StorageException e) {
			LOGGER.error("Error loading server certificate: {}", e.getMessage(), e);
		}
		addNonEmpty("HTTPS certificate", certificateInfo);
	}

	/** Adds the given value only if it is non-empty. */
	private void addNonEmpty(String name, String value) {
		// Any value that StringUtils.isEmpty reports as empty is skipped, so missing configuration
		// never appears as a blank row.
		if (!StringUtils.isEmpty(value)) {
			entries.add(new SystemInfoEntry(name, value));
		}
	}

	@Override
	public String getFragmentCaption() {
		return "Melnevo Version and Configuration";
	}

	@Override
	public int getFragmentOrder() {
		return 2;
	}

	@Override
	public List<SystemInfoEntry> convertToKeyValuePairs() {
		// Working on a copy keeps the stored entries unchanged, so repeated calls never pile up
		// several Uptime rows.
		List<SystemInfoEntry> result = new ArrayList<>(entries);
		// Uptime runs from the fragment's creation time to now and is placed at index 1, directly
		// after Version.
		result.add(1, new SystemInfoEntry("Uptime",
				formatDuration(Duration.between(getCreatedAt(), DateTimeUtils.now()))));
		return result;
	}

	/**
	 * Days and hours appear only when they are positive, while minutes always appear. Seconds are
	 * dropped, and the text ends with a trailing space. For example, 1 day, 0 hours and 5 minutes
	 * gives "1 days 5 minutes ", and 90 seconds gives "1 minutes ".
	 */
	private static String formatDuration(Duration duration) {
		StringBuilder result = new StringBuilder();
		long days = duration.toDaysPart();
		if (days > 0) {
			result.append(days).append(" days ");
		}
		long hours = duration.toHoursPart();
		if (hours > 0) {
			result.append(hours).append(" hours ");
		}
		long minutes = duration.toMinutesPart();
		result.append(minutes).append(" minutes ");
		return result.toString();
	}
}
