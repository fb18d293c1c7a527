package com.melnevo.index.repository.sap.abapsystem;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.sap.conn.jco.JCo;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.MultilineOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.OptionRegistryBase;
import com.melnevo.core.option.PasswordOption;
import com.melnevo.core.option.ScheduleOption;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.index.repository.sap.abapsystem.importer.AbapFullSynchronizeTrigger;
import com.melnevo.index.repository.sap.abapsystem.importer.AbapIncrementalSynchronizeTrigger;
import com.melnevo.index.repository.sap.abapsystem.importer.EUpdateMode;
import com.melnevo.index.repository.sap.abapsystem.importer.rfc.JcoDestinationDataProvider;
import com.melnevo.index.repository.sap.abapsystem.importer.rfc.SapSystemCommunicationException;
import com.melnevo.index.repository.sap.abapsystem.importer.snc.SncCredentialsManager;
import com.melnevo.index.repository.sap.abapsystem.importer.snc.SncException;
import com.melnevo.index.repository.sap.abapsystem.importer.snc.SncUtils;

import eu.galriro.check.framework.abap.AbapUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.abap.jco.JcoReflectionUtils;
import org.solmerio.engine.abap.jco.JcoUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Options for a SAP system connection where ABAP source code can be retrieved from. */
@ExportToTypeScript
@Option(id = AbapSystemDescription.OPTION_ID, name = AbapSystemDescription.OPTION_NAME, type = EOptionType.SERVER, multiOption = true, category = EOptionCategory.SAP, orderingHint = 100)
@IndexValueClass(containedInBackup = true)
public class AbapSystemDescription implements IOption {

	/**
	 * Prefix added to destination name for JCo connection used to validate the server
	 * option.
	 */
	private static final String JCO_VALIDATION_DESTINATION_PREFIX = "VALIDATE";

	/**
	 * A namespace must match as a whole: either slash-delimited upper-case letters, digits and
	 * underscores such as "/ABC/", or one of the literals MY, MZ, SAPMY, SAPMZ. Lower case is
	 * rejected.
	 */
	private static final Pattern CUSTOM_NAMESPACE_PATTERN = Pattern.compile("(/[A-Z0-9_]+/)|(M[YZ])|(SAPM[YZ])");

	private static final long serialVersionUID = 1L;

	/** General id of this option. */
	public static final String OPTION_ID = "sap.abap.system";

	/** General name of this option. */
	public static final String OPTION_NAME = "SAP ABAP System Connection";

	/** JCo property to configure connection timeout. Unit: seconds */
	public static final String JCO_PROPERTY_CONNECT_TIMEOUT = "jrfc.client_connect_timeout";

	/**
	 * Retrieves the {@link AbapSystemDescription} with the given configuration id from the
	 * option index, or <code>null</code> if there is none.
	 */
	public static AbapSystemDescription getInstanceFromOptionIndex(String configurationId,
			ServerOptionIndex serverOptionIndex) throws StorageException {
		// The existence check comes first so that a missing configuration id gives null instead of
		// asking the registry for an option that does not exist.
		if (!OptionRegistryBase.containsOptionValue("server", OPTION_ID,
				configurationId, serverOptionIndex)) {
			return null;
		}
		return (AbapSystemDescription) ServerOptionRegistry.getInstance().getServerMultiOption(OPTION_ID,
				configurationId, AbapSystemDescription.class, serverOptionIndex);
	}

	/**
	 * Can be used to retrieve all instances of the {@link AbapSystemDescription} from the
	 * option index
	 */
	public static Map<String, AbapSystemDescription> getAllInstances(ServerOptionIndex serverOptionIndex)
			throws StorageException {
		return ServerOptionRegistry.getServerMultiOptionAll(AbapSystemDescription.OPTION_ID, serverOptionIndex)
				.entrySet().stream()
				.collect(Collectors.toMap(Map.Entry::getKey, e -> (AbapSystemDescription) e.getValue()));
	}

	/**
	 * returns set of configured sap system ids (like HEU, WEP etc). Note that a system that uses
	 * logon balancing connection, may have the same system id as a system with a direct
	 * connection.
	 */
	public static Set<String> getConfiguredSapSystemIds(ServerOptionIndex serverOptionIndex) throws StorageException {
		// Keys are structural option keys; the selector part is the configuration id. Collecting
		// into a set merges ids shared by a direct and a balanced connection.
		return AbapSystemDescription.getAllInstances(serverOptionIndex).keySet().stream()
				// get selector from key (structural key)
				.map(key -> (String) OptionRegistryBase.extractOptionNameAndSelector(key).getSecond())
				.collect(Collectors.toSet());
	}

	/** If set, data is fetched directly from the configured SAP system(s). */
	@JsonProperty("fetchFromSapSystem")
	@OptionFieldDescription(name = "Fetch data from SAP system", description = "If you disable this, only ZIPs are imported. You still need to configure a synchronization schedule to integrate these ZIP files.", dependentOptions = {
			"jcoAshost", "jcoSysnr", "jcoR3Name", "jcoMshost", "jcoGroup", "jcoMsserv", "jcoSaprouter", "jcoClient",
			"jcoUser", "jcoPasswd", "isSncEnabled", "includeDefaultCustomNamespace",
			"addtionalCustomNamespaces", "executeFullSynchronizationAsynchronously", "codeInspectorVariantName",
			"codeInspectorVariantUser", "codeInspectorInclude", "codeInspectorExclude", "includeBwObjects",
			"includeDdicObjects", "includeModifications", "includePathsForAllObjects",
			"addTestCoverageInIncrementalExports", "addTestCoverageInFullExports", "clearTestCoverage" })
	public boolean fetchFromSapSystem = true;

	/** Application server host. */
	@JsonProperty("jcoAshost")
	@OptionFieldDescription(name = "Direct connection: Application server host")
	public String jcoAshost = "";

	/** Instance number (begins with '00'). */
	@JsonProperty("jcoSysnr")
	@OptionFieldDescription(name = "Direct connection: Instance number", description = "The number of this instance (such as '00', formerly 'system number')")
	public String jcoSysnr = "00";

	/** System ID. */
	@JsonProperty("jcoR3Name")
	@OptionFieldDescription(name = "System ID")
	public String jcoR3Name = "";

	/** Message server. */
	@JsonProperty("jcoMshost")
	@OptionFieldDescription(name = "Logon balancing connection: SAP message server")
	public String jcoMshost = "";

	/** Group of application servers. */
	@JsonProperty("jcoGroup")
	@OptionFieldDescription(name = "Logon balancing connection: Group of SAP application servers")
	public String jcoGroup = "";

	/** Port of message server. */
	@JsonProperty("jcoMsserv")
	@OptionFieldDescription(name = "Logon balancing connection: SAP message server port", description = "Usually, this is 36xx with xx being the instance number.")
	public String jcoMsserv = "";

	/** SAP Router string, required to connect to SAP systems behind a SAP router. */
	@JsonProperty("jcoSaprouter")
	@OptionFieldDescription(name = "SAP Router string", description = "Required for connection to systems behind a SAP Router. This string contains the chain of SAP Routers and their port numbers and has the form: (/H/<host>[/S/<port>])+")
	public String jcoSaprouter = "";

	/** Client (three-digit number). */
	@JsonProperty("jcoClient")
	@OptionFieldDescription(name = "SAP client (such as '001')")
	public String jcoClient = "001";

	/** User name for password-based logon . */
	@JsonProperty("jcoUser")
	@OptionFieldDescription(name = "Logon user for password-based authentication")
	public String jcoUser = "";

	/** Password for password-based logon . */
	@JsonProperty("jcoPasswd")
	@OptionFieldDescription(name = "Logon password for password-based authentication")
	@PasswordOption
	public String jcoPasswd = "";

	/** Is SNC enabled for a connection. */
	@JsonProperty("isSncEnabled")
	@OptionFieldDescription(name = "Use secure Network Communications (SNC)", dependentOptions = {
			"jcoSncPartnername", "jcoSncMyname", "isSsoEnabledForSnc" })
	public boolean isSncEnabled = false;

	/** The name of the partner server in SNC */
	@JsonProperty("jcoSncPartnername")
	@OptionFieldDescription(name = "SNC name of the communication partner server", description = "Example: p:CN=SNC, O=ACompany, C=EN")
	public String jcoSncPartnername = "";

	/** The name of Melnevo in SNC */
	@JsonProperty("jcoSncMyname")
	@OptionFieldDescription(name = "Own SNC name of the caller", description = "Example: p:CN=MELNEVO, O=ACompany, C=EN")
	public String jcoSncMyname = "";

	/**
	 * Use a SNC single sign-on logon ticket. If deactivated, user and password
	 * have to be set.
	 */
	@JsonProperty("isSsoEnabledForSnc")
	@OptionFieldDescription(name = "Use SNC Single sign-on (SSO)", description = "If disabled, user/password must be provided.", dependentOptions = "x509certificatePath")
	public boolean isSsoEnabledForSnc = false;

	/**
	 * Path to the local file system, where an X509-certificate to be used as a logon
	 * ticket is located. The certificate is typically a *.crt file.
	 */
	@JsonProperty("x509certificatePath")
	@OptionFieldDescription(name = "Path to X.509 certificate as logon ticket (*.crt file)")
	public String x509certificatePath = "";

	/** Whether to include objects in default custom namespaces Y* and Z*. */
	@JsonProperty("includeDefaultCustomNamespace")
	@OptionFieldDescription(name = "Include objects in default custom namespaces Y... / Z...")
	public boolean includeDefaultCustomNamespace = true;

	/**
	 * Additional custom namespaces given as a comma separated string like <code>/abc/,
	 * /def/, /ggg/</code>. Note that the custom namespaces should be taken from TADIR.
	 */
	@JsonProperty("addtionalCustomNamespaces")
	@OptionFieldDescription(name = "Further custom namespaces to include", description = "Separated by commas. Example: '/ABC/, /EFG/'")
	public String addtionalCustomNamespaces = "";

	/** Polling schedule for incremental synchronization */
	@JsonProperty("incrementalSynchronizationSchedule")
	@OptionFieldDescription(name = "Polling schedule for changes", description = "Defines how frequently Melnevo queries the SAP system for recently changed objects.")
	@ScheduleOption(triggerClass = AbapIncrementalSynchronizeTrigger.class)
	public String incrementalSynchronizationSchedule = "*/10 4-23 * * *";

	/** Polling schedule for full synchronization */
	@JsonProperty("fullSynchronizationSchedule")
	@OptionFieldDescription(name = "Polling schedule for full sync", description = "Defines how frequently Melnevo fetches all objects from the SAP system.")
	@ScheduleOption(triggerClass = AbapFullSynchronizeTrigger.class)
	public String fullSynchronizationSchedule = "@midnight";

	/**
	 * Whether to execute the full synchronization logic on the SAP system asynchronously.
	 * This can be used to avoid timeouts within the JCo library which would impact the
	 * work in the queue importer.
	 */
	@JsonProperty("executeFullSynchronizationAsynchronously")
	@OptionFieldDescription(name = "Use background job for full sync", description = "Recommended when experiencing long running times of the Melnevo SAP Add-on (especially when using Code Inspector) to avoid timeouts and blocking of Melnevo workers.")
	public boolean executeFullSynchronizationAsynchronously = false;

	/** Code Inspector Variant Name */
	@JsonProperty("codeInspectorVariantName")
	@OptionFieldDescription(name = "Code Inspector: variant name", description = "This setting is optional. When not specified, Code Inspector will be skipped.")
	public String codeInspectorVariantName = "DEFAULT";

	/**
	 * Code Inspector User Name. If this field is left empty, we assume that
	 * {@link #codeInspectorVariantName} refers to a global variant, not a local one.
	 */
	@JsonProperty("codeInspectorVariantUser")
	@OptionFieldDescription(name = "Code Inspector: variant user", description = "Leave empty for global variants")
	public String codeInspectorVariantUser = "";

	/**
	 * Include objects for Code Inspector checks that match one of these patterns. Can
	 * contain globs(*).
	 */
	@JsonProperty("codeInspectorInclude")
	@OptionFieldDescription(name = "Code Inspector: include specification", description = "Only matching objects will be checked by SAP Code Inspector. Specified as list (comma or line separated) of patterns matching against the object path as in Melnevo. Use '**' or '?' as wildcards.")
	@MultilineOption
	public String codeInspectorInclude = "**.abap";

	/** Exclude objects from Code Inspector checks that match one of these patterns. */
	@JsonProperty("codeInspectorExclude")
	@OptionFieldDescription(name = "Code Inspector: exclude specification", description = "Matching objects will not be checked by SAP Code Inspector. Specified as list (comma or line separated) of patterns matching against the object path in Melnevo. Use '**' or '?' as wildcards.")
	@MultilineOption
	public String codeInspectorExclude = "";

	/** Whether to include objects from the ABAP Dictionary (DDIC) in the export. */
	@JsonProperty("includeDdicObjects")
	@OptionFieldDescription(name = "Include objects in ABAP Dictionary (DDIC)", description = "In addition to ABAP source code, this will also retrieve DDIC objects (table definitions, data elements etc.) in the given namespace(s), e.g. for use in architecture analysis.")
	public boolean includeDdicObjects = true;

	/** Whether to include modified ABAP standard objects in the export. */
	@JsonProperty("includeModifications")
	@OptionFieldDescription(name = "Include all objects with modifications", description = "In addition to ABAP custom code, this will also retrieve modified ABAP standard objects.")
	public boolean includeModifications = true;

	/** Whether to include programs generated from BW objects in the export. */
	@JsonProperty("includeBwObjects")
	@OptionFieldDescription(name = "Include programs generated from BW objects", description = "On SAP BW systems, this will also retrieve ABAP programs generated from BW transformations, queries, and DTPs in the given namespace(s).")
	public boolean includeBwObjects = false;

	/**
	 * Whether to include path information for objects during full synchronization, even if
	 * they do not match the namespace configuration.
	 * <p>
	 * Necessary for retrieving dependencies to standard objects, which are not part of the
	 * exported ABAP code.
	 */
	@JsonProperty("includePathsForAllObjects")
	@OptionFieldDescription(name = "Include package information for standard objects", description = "During full sync, this will retrieve package information for all ABAP and DDIC objects on the system. This is useful for analyzing dependencies to SAP standard packages.")
	public boolean includePathsForAllObjects = false;

	/** Whether to add test coverage in full exports (i.e. {@link EUpdateMode#FULL}) */
	@JsonProperty("addTestCoverageInFullExports")
	@OptionFieldDescription(name = "Include coverage in full sync", description = "This will retrieve procedure execution information recorded by SCOV on the system. If not enabled already, Melnevo will attempt to start SCOV automatically.")
	public boolean addTestCoverageInFullExports = false;

	/**
	 * Whether to add test coverage in incremental exports (i.e.
	 * {@link EUpdateMode#INCREMENT})
	 */
	@JsonProperty("addTestCoverageInIncrementalExports")
	@OptionFieldDescription(name = "Include coverage with change polling - WARNING: Only enable when you are sure you " +
			"need this!", description = "This may result in very high disk space consumption and long processing" +
			" time. Especially, this option should not be enabled in combination with very frequent incremental " +
			"change polling, e.g. every 10 minutes. Further, it should not be enabled when immediate analysis results " +
			"in SAP or Eclipse ADT are desired, e.g. when using Melnevo during transport release.")
	public boolean addTestCoverageInIncrementalExports = false;

	/** Whether to delete all test coverage records after exporting. */
	@JsonProperty("clearTestCoverage")
	@OptionFieldDescription(name = "Clear table COVRES after coverage retrieval")
	public boolean clearTestCoverage = false;

	/** Description / notes for this specific connection at the SAP system. */
	@JsonProperty("notes")
	@OptionFieldDescription(name = "Description / notes for this connection")
	@MultilineOption
	public String notes = "";

	/**
	 * Reads the X.509 certificate from the configured path and returns it formatted in a
	 * single line, or <code>null</code> if no path is configured.
	 */
	public String getX509CertificateString() throws IOException {
		// An empty path means no certificate is used, so null is returned instead of reading a
		// file.
		if (StringUtils.isEmpty(x509certificatePath)) {
			return null;
		}
		// Certificates are read as US-ASCII, which matches Base64 text.
		String certificate = FileSystemUtils.readFile(Path.of(x509certificatePath), StandardCharsets.US_ASCII);
		certificate = JcoUtils.formatCertificateInSingleLine(certificate);
		return certificate;
	}

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) throws
			StorageException {
		// With fetching disabled only ZIP imports are used, so no connection field is required.
		if (!fetchFromSapSystem) {
			// No need to validate anything; we never contact the SAP system for live data
			// extraction
			return null;
		}
		// The system id is required for both connection types and is also the key of the PSE file
		// checked during SNC validation.
		if (jcoR3Name.trim().isEmpty()) {
			return "Please specify the SAP system id for the Melnevo SAP IDE integration (and a logon balancing " +
					"connection).";
		}

		StringJoiner message = new StringJoiner("\n");
		// The connection type comes from the application host alone, so the checks for the other
		// type flag the fields that do not belong, such as an instance number on a balanced
		// connection.
		if (isDirectConnection()) {
			validateDirectConnectionSettings(message);
		} else {
			validateLogonBalancedConnectionSettings(message);
		}

		validateLogonSettings(message);
		validateCustomNamespaces(message);
		validateCodeInspectorSettings(message);

		// Format errors are returned before the option index is opened or the SAP system is
		// contacted, so a live check never runs with incomplete settings.
		if (message.length() > 0) {
			return message.toString();
		}

		ServerOptionIndex optionIndex = storageInfo.getGlobalStorageSystem()
				.openGlobalIndex(ServerOptionIndex.class);
		GlobalSapSystemConnectionOption globalSapOption = ServerOptionRegistry.getInstance().getServerOption(
				"sap.abap.global", GlobalSapSystemConnectionOption.class, optionIndex);

		// SNC problems go into the joiner after it has already been checked for content, so they
		// are not returned from here.
		validateSncSettings(message, globalSapOption.jcoSncLibrary);

		// Without the JCo library no connection test can run, so validation reports this instead
		// of passing.
		if (!JcoReflectionUtils.isJCoLibraryLoaded()) {
			// A JCo validation check is not possible in this case
			return "The SAP JCo library is not loaded, so the SAP system connections cannot be validated.";
		}

		return validateConnection(globalSapOption);
	}

	public void executedActionsAfterModification(IndexLayer indexLayer, String optionId) throws StorageException {
		JobDescriptor synchronizationJob = JobDescriptor.forMaintenanceProject()
				.withPrivilegedTrigger(AbapIncrementalSynchronizeTrigger.class)
				.withSchedulingReason("Scheduled due to changed settings for SAP system: " + optionId)
				.withParameter(optionId)
				.build();
		// Any change to the settings schedules an incremental sync for this option id, so new
		// settings take effect without waiting for the polling schedule.
		ISchedulerCommunicator.getInstance().scheduleExternalJob(indexLayer, synchronizationJob);
	}

	private void validateCustomNamespaces(StringJoiner message) {
		if (StringUtils.isEmpty(this.addtionalCustomNamespaces)) {
			return;
		}
		// Each entry is trimmed before matching, so "/ABC/, /DEF/" is valid. A trailing comma
		// leaves an empty entry, which fails the pattern.
		String[] namespaces = this.addtionalCustomNamespaces.split(",");
		for (String namespace : namespaces) {
			namespace = namespace.trim();
			Matcher namespaceMatcher = CUSTOM_NAMESPACE_PATTERN.matcher(namespace);
			if (!namespaceMatcher.matches()) {
				message.add("Invalid format of custom namespace '" + namespace + "'. ");
			}
		}
	}

	/** Validates the given SNC settings. */
	private void validateSncSettings(StringJoiner message, String serviceLibraryFromConnection) {
		if (!isSncEnabled) {
			return;
		}
		validateSncPseCredential(message, serviceLibraryFromConnection);
		// Without a partner name the certificate is not checked, so only the missing name is
		// reported.
		if (StringUtils.isEmpty(jcoSncPartnername)) {
			message.add("SNC name of the communicating partner is not provided.");
			return;
		}
		validateSncCertificateSettings(message);
	}

	private void validateSncPseCredential(StringJoiner message, String serviceLibraryFromConnection) {
		// A library named in the environment variable takes precedence over the one from the
		// global SAP option.
		String serviceLibrary = SncUtils.getSncServiceLibraryFromEnvVar();
		if (StringUtils.isEmpty(serviceLibrary)) {
			serviceLibrary = serviceLibraryFromConnection;
		}

		Optional<String> optResult = SncUtils.validateServiceLibrary(serviceLibrary);
		if (optResult.isPresent()) {
			message.add(optResult.get());
			return;
		}
		// Only check credentials if the library is anything like libsapcrypto
		if (!SncUtils.isSapCryptoSncOsLibrary(serviceLibrary)) {
			return;
		}

		try {
			SncCredentialsManager sncCredentialsManager = SncCredentialsManager.getInstance(serviceLibrary);
			// The PSE file is looked up by system id, so it must be named after jcoR3Name, e.g.
			// "ABC.pse".
			if (!sncCredentialsManager.isPseRegisteredInCredentials(jcoR3Name)) {
				message.add("PSE file for SAP connection " + jcoR3Name
						+ " is not registered in credentials (cred_v2)."
						+ " Ensure that the PSE file is named " + jcoR3Name + ".pse" + " and inside the security "
						+ "directory."
						+ " Use the 'Manage ABAP SNC Credentials' button to register it.");
				message.add("Note that SNC is activated for SAP connection " + jcoR3Name);
			}
		} catch (SncException e) {
			message.add(e.getMessage());
			message.add("Note that SNC is activated for SAP Connection " + jcoR3Name);
		}
	}

	/** Validates SNC-related certificate settings. */
	private void validateSncCertificateSettings(StringJoiner message) {
		if (StringUtils.isEmpty(x509certificatePath)) {
			return;
		}

		if (!FileSystemUtils.isReadableFile(Paths.get(x509certificatePath))) {
			message.add("Certificate file " + x509certificatePath + " is not readable.");
		} else {
			try {
				// Not null here, because the path was checked to be non-empty above.
				String certificate = getX509CertificateString();
				// The certificate has already been put on one line, so it must be pure Base64 with
				// only trailing '=' padding; PEM header lines or inner whitespace fail the match.
				if (!certificate.matches("[A-Za-z0-9+/]+=*")) {
					message.add(x509certificatePath + " is not a Base64 encoded X.509 certificate");
				}
			} catch (IOException e) {
				message.add("IOException occurred when trying to access " + x509certificatePath + ": " + e.getMessage());
			}
		}
	}

	/** Checks whether a Code Inspector include pattern is present if a variant is specified. */
	private void validateCodeInspectorSettings(StringJoiner message) {
		// An include pattern is required only when a variant is named; the default variant is
		// "DEFAULT", so clearing the include list alone is rejected.
		if (!StringUtils.isEmpty(this.codeInspectorVariantName) && this.codeInspectorInclude.isEmpty()) {
			message.add("If a Code Inspector variant is specified, also a Code Inspector include pattern must be " +
					"stated.");
		}
		if (!StringUtils.isEmpty(this.codeInspectorVariantUser) && StringUtils.isEmpty(this.codeInspectorVariantName)) {
			message.add("Code Inspector variant user is specified, but no variant name given.");
		}

		try {
			// Both lists are parsed here so that a bad pattern is reported while saving, not later
			// when Code Inspector runs.
			AbapUtils.convertAntPatternList(codeInspectorInclude);
		} catch (IllegalArgumentException e) {
			message.add("Error in Code Inspector include pattern list: " + e.getMessage());
		}

		try {
			AbapUtils.convertAntPatternList(codeInspectorExclude);
		} catch (IllegalArgumentException e) {
			message.add("Error in Code Inspector exclude pattern list: " + e.getMessage());
		}
	}

	/** Validates the logon settings. */
	private void validateLogonSettings(StringJoiner message) {
		// The client must be exactly three digits, e.g. "001"; this is checked even when SSO makes
		// user and password unnecessary.
		if (!jcoClient.matches("\\d\\d\\d")) {
			message.add("Client must be a three-digit number. ");
		}

		// With SNC single sign-on the logon ticket replaces the user and password, so these are
		// not required.
		if (isSsoEnabledForSnc) {
			return;
		}

		if (StringUtils.isEmpty(jcoUser)) {
			message.add("User name must not be empty. ");
		}

		if (StringUtils.isEmpty(jcoPasswd)) {
			message.add("Password must not be empty. ");
		}
	}

	/** Validate JCo properties of a logon balanced connection. */
	private void validateLogonBalancedConnectionSettings(StringJoiner message) {
		if (jcoGroup.trim().isEmpty()) {
			message.add("Group of SAP application servers is mandatory for logon balanced connection. ");
		}
		if (jcoMshost.trim().isEmpty()) {
			message.add("SAP message server is mandatory for logon balanced connection. ");
		}
		if (!jcoAshost.trim().isEmpty()) {
			message.add("Hostname for application server is superfluous for logon balanced connection. ");
		}
		// The instance number defaults to "00", so a logon balancing connection fails here until
		// it is cleared.
		if (!jcoSysnr.trim().isEmpty()) {
			message.add("Instance number is superfluous for logon balanced connection. ");
		}
	}

	/** Validate JCo properties of a direct connection. */
	private void validateDirectConnectionSettings(StringJoiner message) {
		if (jcoAshost.trim().isEmpty()) {
			message.add("Hostname for application server is mandatory for direct connection. ");
		}
		// The instance number must be exactly two digits; a blank value or "0" fails.
		if (!jcoSysnr.matches("\\d\\d")) {
			message.add("Instance number is mandatory for direct connection and must be a two-digit number. ");
		}
		if (!jcoGroup.trim().isEmpty()) {
			message.add("Group of SAP application servers is superfluous for direct connection. ");
		}
		if (!jcoMshost.trim().isEmpty()) {
			message.add("SAP message server superfluous for direct connection. ");
		}
	}

	/** Returns true if this is a direct connection. */
	public boolean isDirectConnection() {
		// Only a non-blank application server host makes a connection direct; everything else,
		// including all fields empty, is treated as logon balancing.
		return !this.jcoAshost.trim().isEmpty();
	}

	/**
	 * Returns the address of the SAP system, which is the host to be used for data upload
	 */
	public String determineSystemHostAddress() {
		// The message server is returned for balanced connections, even if it is empty.
		return isDirectConnection() ? jcoAshost : jcoMshost;
	}

	/**
	 * Tries to establish a connection to the server with the specified option. If an
	 * error occurs, an error string is returned, otherwise <code>null</code> is returned.
	 */
	private String validateConnection(GlobalSapSystemConnectionOption globalSapOption) {
		StringJoiner message = new StringJoiner("\n");
		JcoDestinationDataProvider jcoDestinationDataProvider = JcoDestinationDataProvider.getInstance();
		// The name carries the VALIDATE prefix, so validation sets up its own destination,
		// separate from the one used for imports. For host "sap1" and instance "00" this gives
		// "VALIDATE_sap1_00".
		String jcoConnectionName = getDestinationName();
		try {
			jcoDestinationDataProvider.setPropertiesFromSystemDescription(jcoConnectionName,
					this, globalSapOption);
		} catch (SapSystemCommunicationException e) {
			message.add("Error during setting of JCo properties: " + e.getMessage());
		}

		// Check that the Melnevo connector is available, using a short connect timeout
		String previousTimeout = JCo.getProperty(JCO_PROPERTY_CONNECT_TIMEOUT);
		try {
			// A three-second connect timeout keeps validation from blocking long when the host is
			// unreachable; the property is global to JCo, so it is changed only for this call.
			JCo.setProperty(JCO_PROPERTY_CONNECT_TIMEOUT, "3");
			String errorMessage = JcoUtils.validateMelnevoConnectorIsAvailableOnSapSystem(jcoConnectionName,
					executeFullSynchronizationAsynchronously);
			if (errorMessage != null) {
				message.add(errorMessage);
			}
		} catch (SolmeRioException e) {
			message.add("Unable to access SAP system: " + e.getMessage());
		} finally {
			// Restoring in finally puts the previous global timeout back even when the connector
			// check throws, so later imports are not left with the short timeout.
			JCo.setProperty(JCO_PROPERTY_CONNECT_TIMEOUT, previousTimeout);
		}

		if (message.length() > 0) {
			return message.toString();
		}
		return null;
	}

	/** Returns true if the password logon for the JCo connection should be used. */
	public boolean isPasswordLogon() {
		// Password logon applies unless both SNC and SNC single sign-on are enabled; it must agree
		// with the SSO skip in validateLogonSettings.
		if (!isSncEnabled) {
			return true;
		}

		if (!isSsoEnabledForSnc) {
			return true;
		}

		return false;
	}

	/**
	 * Returns the name of the JCo destination for this option. The name is generated by
	 * the following rules:
	 * <ul>
	 * <li>Direct connection: VALIDATE_JCO_ASHOST_JCO_SYSNR
	 * <li>Logon balanced connection: VALIDATE_JCO_MSHOST_JCO_MSSERV
	 * </ul>
	 */
	private String getDestinationName() {
		if (isDirectConnection()) {
			return makeDestination(jcoAshost, jcoSysnr);
		}

		return makeDestination(jcoMshost, jcoMsserv);
	}

	/** Creates a destination name from the given parts by joining them. */
	private static String makeDestination(String... parts) {
		// The prefix always comes first and the parts keep their order, joined by "_"; empty parts
		// still add a separator, e.g. an empty message server port gives "VALIDATE_host_".
		return Stream.concat(Stream.of(JCO_VALIDATION_DESTINATION_PREFIX), Stream.of(parts))
				.collect(Collectors.joining("_"));
	}

	/** Returns true if test coverage information should be included in the given update mode. */
	public boolean isIncludeTestCoverage(EUpdateMode updateMode) {
		return switch (updateMode) {
			// Recovery and initial imports count as full exports for coverage, so only INCREMENT
			// uses the incremental setting.
			case FULL, RECOVERY, INITIAL -> this.addTestCoverageInFullExports;
			case INCREMENT -> this.addTestCoverageInIncrementalExports;
		};
	}
}
