/*
 * Builds an ordered list of labelled system-information entries for the server once, at
 * construction, covering the version, enabled components, database, distribution layer,
 * installation, custom and built-in check counts, worker and service settings. The constructor
 * calls the add helpers in a fixed order, and each one appends to the shared entries list, mostly
 * through addNonEmpty. Reading the HTTPS certificate also writes its expiry time into the meta
 * index. Uptime is not stored: convertToKeyValuePairs computes it on each call and inserts it into
 * a copy of the list.
 */
package com.melnevo.index.system_info;

import static com.melnevo.core.analysis.configuration.model.CodeScopeAware.DEFAULT_CODE_SCOPE;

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
import com.melnevo.core.utils.VersionUtil;

import eu.galriro.check.framework.core.CheckInfo;
import eu.galriro.check.framework.core.registry.CheckRegistry;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.config.DatabaseConfiguration;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.filesystem.ByteUnit;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Displays the Melnevo version, uptime and server configuration.
 */
@IndexValueClass
public class MelnevoSystemInfoFragment extends SystemInfoFragmentBase {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Filled only while the constructor runs. Its order is the display order, and index 0 must
	 * stay the version entry because the uptime entry is inserted at index 1.
	 */
	private final List<SystemInfoEntry> entries = new ArrayList<>();

	public MelnevoSystemInfoFragment(ServerConfiguration configuration, IndexLayer indexLayer)
			throws StorageException {
		super(Long.MAX_VALUE);

		// Added first and directly, so it is always at index 0, which convertToKeyValuePairs
		// relies on.
		entries.add(SystemInfoEntry.ofString("Version", VersionUtil.readMelnevoVersionDetails()));

		// Lists the enabled enum constants in declaration order, with underscores turned into
		// spaces and the first letter upper-cased, joined by commas.
		entries.add(SystemInfoEntry.ofString("Started components", Stream.of(EStartableComponent.values())
				.filter(EStartableComponent::isEnabled)
				.map(component -> StringUtils.toFirstUpper(component.name().replace('_', ' ')))
				.collect(Collectors.joining(", "))));

		addDatabaseConfiguration(configuration.getDatabaseConfiguration());
		addDistributionLayerConfiguration(configuration.getDistributionConfiguration());
		// Opening the global storage system can throw StorageException, which the constructor
		// passes on instead of handling.
		addInstallationDetails(indexLayer.openGlobalStorageSystem());
		addWorkerConfiguration(configuration);
		addServiceLayerConfiguration(configuration, indexLayer);
	}

	private void addDatabaseConfiguration(DatabaseConfiguration configuration) {
		addNonEmpty("Database", StringUtils.toFirstUpper(configuration.getDatabaseType().name()));
		// Cache size and directory only apply to local-disk databases, so for other types just the
		// database type is listed.
		if (configuration.getDatabaseType().isLocalDiskBased()) {
			addNonEmpty("Database cache",
					SystemLoadFragment.convertToMB(configuration.getCacheSizeMB(), ByteUnit.MEBIBYTES));
			addNonEmpty("Database directory", configuration.getStorageDirectory().getAbsolutePath());
		}
	}

	private void addDistributionLayerConfiguration(DistributionConfiguration configuration) {
		// The local layer is left out, so the entry appears only for a non-local distribution
		// layer.
		if (configuration.getLayer() == DistributionConfiguration.EDistributionLayer.LOCAL) {
			return;
		}
		addNonEmpty("Distribution layer", StringUtils.toFirstUpper(configuration.getLayer().name()));
	}

	private void addWorkerConfiguration(ServerConfiguration configuration) {
		if (EStartableComponent.WORKER.isEnabled()) {
			// Added directly rather than through addNonEmpty, since the number rendered as a
			// string is never empty.
			entries.add(SystemInfoEntry.ofString("Worker count", String.valueOf(configuration.getNumWorkers())));
		}
	}

	private void addInstallationDetails(GlobalStorageSystem globalStorageSystem) {
		Optional<String> installationDirectory = MelnevoInstallationUtils.getInstallationDirectory()
				.map(Path::toAbsolutePath).map(Object::toString);
		addNonEmpty("Installation directory", installationDirectory.orElse("not specified"));
		addCheckLocations();
		addCheckCounts(globalStorageSystem);
	}

	private void addCheckLocations() {
		// With no custom checks registered, no entry is added at all.
		ListMap<String, CheckInfo> checksPerLocation = CheckRegistry.getInstance().getCustomChecksPerLocation();
		if (checksPerLocation.isEmpty()) {
			return;
		}

		// Renders a Markdown bullet list sorted by location. Escaping runs on each whole line
		// before the "* " prefix is added, so the bullet marker itself stays unescaped; a location
		// "a" with 3 checks becomes "* a (3 checks)".
		entries.add(SystemInfoEntry.ofMarkdown("Custom checks", checksPerLocation.entrySet().stream()
				.sorted(Map.Entry.comparingByKey()).map(entry -> entry.getKey() + " (" + entry.getValue().size() + " checks)")
				.map(StringUtils::escapeMarkdownChars).map(s -> "* " + s).collect(Collectors.joining("\n"))));
	}

	private void addCheckCounts(GlobalStorageSystem globalStorageSystem) {
		ConfigurationTemplateManager allDescriptors;
		try {
			// Builds a template manager for the default code scope with every language and every
			// analysis tool enabled, so all provided finding descriptors can be counted.
			allDescriptors = ConfigRegistry.getInstance().initializeConfigurationTemplateManager(
					CodeScopeAware.from(DEFAULT_CODE_SCOPE, Set.of(ELanguage.values())),
					CodeScopeAware.from(DEFAULT_CODE_SCOPE, Set.of(EAnalysisTool.values())),
					List.of(DEFAULT_CODE_SCOPE), globalStorageSystem);
		} catch (ProjectConfigurationException e) {
			// On failure the error is logged and neither check-count entry is added, while the
			// rest of the fragment is still built.
			LOGGER.error("Error determining number of checks: {}", e.getMessage(), e);
			return;
		}
		int internalChecks = 0;
		int externalChecks = 0;
		int ownChecks = 0;
		List<FindingDescriptor> descriptors = allDescriptors.getAllConfigurations().values().stream()
				.flatMap(config -> config.getProvidedFindings(DEFAULT_CODE_SCOPE).stream()).toList();
		// Every descriptor counts as either internal or external. MELNEVO ones are also counted
		// as core, so the core count is part of the internal count when the MELNEVO tool is
		// internal.
		for (FindingDescriptor findingDescriptor : descriptors) {
			if (findingDescriptor.getTool().isInternal()) {
				internalChecks++;
			} else {
				externalChecks++;
			}
			if (findingDescriptor.getTool() == EAnalysisTool.MELNEVO) {
				ownChecks++;
			}
		}
		// For example, two descriptors from internal tools, one of them MELNEVO, plus one external
		// descriptor give "2 (1 core checks)" here and "1" for external checks.
		addNonEmpty("Internal Checks", internalChecks + " (" + ownChecks + " core checks)");
		addNonEmpty("External Checks", String.valueOf(externalChecks));
	}

	private void addServiceLayerConfiguration(ServerConfiguration configuration, IndexLayer indexLayer) {
		// All service entries, including the HTTPS certificate lookup and its meta index write,
		// are skipped unless the service server component is enabled.
		if (!EStartableComponent.SERVICE_SERVER.isEnabled()) {
			return;
		}
		addNonEmpty("Bind hostname", configuration.getBindHostname());
		addNonEmpty("URL prefix", configuration.getUrlPrefix());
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

	private void addHttpsCertificateInformation(ServerConfiguration configuration, IndexLayer indexLayer) {
		// Starts with the alias so the entry still shows something when loading the keystore or
		// reading the certificate fails.
		String certificateInfo = "Alias: " + configuration.getCertificateAlias();
		try {
			KeyStore keyStore = configuration.loadHttpsKeyStore();
			Certificate certificate = keyStore.getCertificate(configuration.getCertificateAlias());
			if (certificate instanceof X509Certificate x509Certificate) {
				certificateInfo += ", issued to: " + x509Certificate.getSubjectX500Principal().getName();
				Date notAfter = x509Certificate.getNotAfter();
				certificateInfo += ", valid until: " + DateTimeUtils.getUiFormattedDateString(notAfter.getTime());

				// stores the expiry date of the server certificate in the meta index
				indexLayer.openMetaIndex().setLongValue("server-certificate-valid-date", notAfter.getTime());
			} else {
				LOGGER.warn("Unexpected type of certificate: {}", certificate == null ? null : certificate.getClass());
			}
		} catch (IOException | KeyStoreException | StorageException e) {
			LOGGER.error("Error loading server certificate: {}", e.getMessage(), e);
		}
		addNonEmpty("HTTPS certificate", certificateInfo);
	}

	/**
	 * Keeps entries whose value StringUtils.isEmpty accepts out of the list, so unset settings
	 * produce no row.
	 */
	private void addNonEmpty(String name, String value) {
		if (!StringUtils.isEmpty(value)) {
			entries.add(SystemInfoEntry.ofString(name, value));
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
		// Works on a copy so that repeated calls do not pile up uptime entries in the stored list.
		List<SystemInfoEntry> result = new ArrayList<>(entries);
		// Index 1 places uptime right after the version entry. The duration runs from the creation
		// time supplied by the base class to now.
		result.add(1, SystemInfoEntry.ofString("Uptime",
				formatDuration(Duration.between(getCreatedAt(), DateTimeUtils.now()))));
		return result;
	}

	/**
	 * Prints days and hours only when they are non-zero, while minutes always appear and seconds
	 * are dropped. For example, 26 hours 5 minutes gives "1 days 2 hours 5 minutes ", and 45
	 * seconds gives "0 minutes ", both with a trailing space.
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
