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
import com.melnevo.core.runtime.api.scheduling.SchedulingConstants;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.index.repository.sap.abapsystem.rfc.JcoDestinationDataProvider;
import com.melnevo.index.repository.sap.abapsystem.rfc.SapSystemCommunicationException;
import com.melnevo.index.repository.sap.abapsystem.snc.SncCredentialsManager;
import com.melnevo.index.repository.sap.abapsystem.snc.SncException;
import com.melnevo.index.repository.sap.abapsystem.snc.SncUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.jco.JcoReflectionUtils;
import org.solmerio.engine.abap.jco.JcoUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * All settings needed to configure a connection to one ABAP system, as shown in the GUI.
 */
@IndexValueClass(containedInBackup = true)
@ExportToTypeScript
@Option(id = AbapSystemDescription.OPTION_ID, name = AbapSystemDescription.OPTION_NAME, type = EOptionType.SERVER, multiOption = true, category = EOptionCategory.SAP, orderingHint = 100)
public class AbapSystemDescription implements IOption {

	/**
	 * Matches a whole namespace after trimming: a slash-delimited name such as "/ABC/" (upper
	 * case, digits, underscore), or the prefixes "MY", "MZ", "SAPMY", "SAPMZ". Lower case input
	 * like "/abc/" is rejected.
	 */
	private static final Pattern CUSTOM_NAMESPACE_PATTERN = Pattern.compile("(/[A-Z0-9_]+/)|(M[YZ])|(SAPM[YZ])");
	/**
	 * Destination names built for validation start with this prefix, which keeps them apart from
	 * other JCo destinations.
	 */
	private static final String JCO_VALIDATION_DESTINATION_PREFIX = "VALIDATE";

	private static final long serialVersionUID = 1L;

	/** see {@link Option#id()} and {@link ServerOptionRegistry#getServerOption(String, Class, ServerOptionIndex)} */
	public static final String OPTION_ID = "sap.abap.system";

	/** see {@link Option#name()} **/
	public static final String OPTION_NAME = "SAP ABAP System Connection";

	/** The name of the JCo property to specify the connect timeout in seconds. */
	public static final String JCO_PROPERTY_CONNECT_TIMEOUT = "jrfc.client_connect_timeout";

	/**
	 * Provides the contents of a {@link ServerOptionIndex} as {@link AbapSystemDescription}s. Is useful when
	 * something needs to hold on to the options instantly and be independent of any further changes in the
	 * systemConfigurationRegistry.
	 * 
	 * @param configurationId
	 *            is the name of ABAP System Configuration
	 * @param serverOptionIndex
	 *            is the server option index to read from
	 */
	public static AbapSystemDescription getInstanceFromOptionIndex(String configurationId,
			ServerOptionIndex serverOptionIndex) throws StorageException {

		// Returns null when no value is stored under this configuration id, so callers must handle
		// a missing configuration.
		if (!OptionRegistryBase.containsOptionValue("server", OPTION_ID, configurationId, serverOptionIndex)) {
			return null;
		}

		AbapSystemDescription instance = ServerOptionRegistry.getInstance().getServerMultiOption(OPTION_ID,
				configurationId, AbapSystemDescription.class, serverOptionIndex);

		return instance;
	}

	/**
	 * Provides the contents of a {@link ServerOptionIndex} as {@link AbapSystemDescription}s. Is useful when
	 * something needs to hold on to the options instantly and be independent of any further changes in the
	 * systemConfigurationRegistry.
	 */
	public static Map<String, AbapSystemDescription> getAllInstances(ServerOptionIndex serverOptionIndex)
			throws StorageException {

		// Each value is cast to this class; the map is keyed by configuration id as stored in the
		// index.
		Map<String, AbapSystemDescription> instances = ServerOptionRegistry
				.getServerMultiOptionAll(OPTION_ID, serverOptionIndex).entrySet().stream()
				.collect(Collectors.toMap(Map.Entry::getKey, e -> (AbapSystemDescription) e.getValue()));
		return instances;
	}

	@JsonProperty("fetchFromSapSystem")
	@OptionFieldDescription(name = "Fetch data from SAP system", description = "If you disable this, only ZIPs are imported. You still need to configure a synchronization schedule to integrate these ZIP files.", dependentOptions = { "jcoAshost", "jcoSysnr", "jcoR3Name",
			"jcoMshost", "jcoGroup", "jcoMsserv", "jcoSaprouter", "jcoClient", "jcoUser", "jcoPasswd", "isSncEnabled",
			"x509certificatePath", "includeDefaultCustomNamespace", "addtionalCustomNamespaces",
			"executeFullSynchronizationAsynchronously", "codeInspectorVariantName", "codeInspectorVariantUser",
			"codeInspectorInclude", "codeInspectorExclude", "includeBwObjects", "includeDdicObjects",
			"includeModifications", "includePathsForAllObjects", "addTestCoverageInIncrementalExports",
			"addTestCoverageInFullExports", "clearTestCoverage" })
	public boolean fetchFromSapSystem = true;

	// Settings for direct connection

	@JsonProperty("jcoAshost")
	@OptionFieldDescription(name = "Direct connection: Application server host")
	public String jcoAshost = "";

	/**
	 * The default "00" passes the direct-connection check but is flagged as superfluous when a
	 * logon balancing connection is configured.
	 */
	@JsonProperty("jcoSysnr")
	@OptionFieldDescription(name = "Direct connection: Instance number", description = "The number of this instance (such as '00', formerly 'system number')")
	public String jcoSysnr = "00";

	/**
	 * Mandatory whenever fetching is enabled; it is also used in the PSE file name check and in
	 * the scheduled job name.
	 */
	@JsonProperty("jcoR3Name")
	@OptionFieldDescription(name = "System ID")
	public String jcoR3Name = "";

	// Settings for logon balancing connection

	@JsonProperty("jcoMshost")
	@OptionFieldDescription(name = "Logon balancing connection: SAP message server")
	public String jcoMshost = "";

	@JsonProperty("jcoGroup")
	@OptionFieldDescription(name = "Logon balancing connection: Group of SAP application servers")
	public String jcoGroup = "";

	@JsonProperty("jcoMsserv")
	@OptionFieldDescription(name = "Logon balancing connection: SAP message server port", description = "Usually, this is 36xx with xx being the instance number.")
	public String jcoMsserv = "";

	// Settings for direct and logon balancing connection

	/**
	 * The chain of SAP Routers for connection with firewalls in-between. Has the pattern
	 * (/H/&lt;host&gt;[/S/&lt;port&gt;])+
	 */
	@JsonProperty("jcoSaprouter")
	@OptionFieldDescription(name = "SAP Router string", description = "Required for connection to systems behind a SAP Router. This string contains the chain of SAP Routers and their port numbers and has the form: (/H/<host>[/S/<port>])+")
	public String jcoSaprouter = "";

	/**
	 * The default "001" satisfies the three-digit client check.
	 */
	@JsonProperty("jcoClient")
	@OptionFieldDescription(name = "SAP client (such as '001')")
	public String jcoClient = "001";

	// Settings for password / X509certificate authentication

	@JsonProperty("jcoUser")
	@OptionFieldDescription(name = "Logon user for password-based authentication")
	public String jcoUser = "";

	@JsonProperty("jcoPasswd")
	@OptionFieldDescription(name = "Logon password for password-based authentication")
	@PasswordOption
	public String jcoPasswd = "";

	// Settings for SNC / SSO

	@JsonProperty("isSncEnabled")
	@OptionFieldDescription(name = "Use secure Network Communications (SNC)", dependentOptions = { "jcoSncPartnername",
			"jcoSncMyname", "isSsoEnabledForSnc" })
	public boolean isSncEnabled = false;

	@JsonProperty("jcoSncPartnername")
	@OptionFieldDescription(name = "SNC name of the communication partner server", description = "Example: p:CN=SNC, O=ACompany, C=EN")
	public String jcoSncPartnername = "";

	@JsonProperty("jcoSncMyname")
	@OptionFieldDescription(name = "Own SNC name of the caller", description = "Example: p:CN=MELNEVO, O=ACompany, C=EN")
	public String jcoSncMyname = "";

	@JsonProperty("isSsoEnabledForSnc")
	@OptionFieldDescription(name = "Use SNC Single sign-on (SSO)", description = "If disabled, user/password must be provided.", dependentOptions = {
			"x509certificatePath" })
	public boolean isSsoEnabledForSnc = false;

	@JsonProperty("x509certificatePath")
	@OptionFieldDescription(name = "Path to X.509 certificate as logon ticket (*.crt file)")
	public String x509certificatePath = "";

	// Settings for exporting objects

	@JsonProperty("includeDefaultCustomNamespace")
	@OptionFieldDescription(name = "Include objects in default custom namespaces Y... / Z...")
	public boolean includeDefaultCustomNamespace = true;

	/**
	 * The key keeps this spelling; renaming it would change the JSON property and the dependent
	 * option lists that refer to it.
	 */
	@JsonProperty("addtionalCustomNamespaces")
	@OptionFieldDescription(name = "Further custom namespaces to include", description = "Separated by commas. Example: '/ABC/, /EFG/'")
	public String addtionalCustomNamespaces = "";

	// Settings for synchronization

	@JsonProperty("incrementalSynchronizationSchedule")
	@OptionFieldDescription(name = "Polling schedule for changes", description = "Defines how frequently Melnevo queries the SAP system for recently changed objects.")
	@ScheduleOption(triggerClass = AbapIncrementalSynchronizeTrigger.class)
	public String incrementalSynchronizationSchedule = "";

	@JsonProperty("fullSynchronizationSchedule")
	@OptionFieldDescription(name = "Polling schedule for full sync", description = "Defines how frequently Melnevo fetches all objects from the SAP system.")
	@ScheduleOption(triggerClass = AbapFullSynchronizeTrigger.class)
	public String fullSynchronizationSchedule = "";

	@JsonProperty("executeFullSynchronizationAsynchronously")
	@OptionFieldDescription(name = "Use background job for full sync", description = "Recommended when experiencing long running times of the Melnevo SAP Add-on (especially when using Code Inspector) to avoid timeouts and blocking of Melnevo workers.")
	public boolean executeFullSynchronizationAsynchronously = false;

	// Settings for Code Inspector

	@JsonProperty("codeInspectorVariantName")
	@OptionFieldDescription(name = "Code Inspector: variant name", description = "This setting is optional. When not specified, Code Inspector will be skipped.")
	public String codeInspectorVariantName = "ZCQSE_MELNEVO_DEFAULT";

	@JsonProperty("codeInspectorVariantUser")
	@OptionFieldDescription(name = "Code Inspector: variant user", description = "Leave empty for global variants")
	public String codeInspectorVariantUser = "";

	@JsonProperty("codeInspectorInclude")
	@OptionFieldDescription(name = "Code Inspector: include specification", description = "Only matching objects will be checked by SAP Code Inspector. Specified as list (comma or line separated) of patterns matching against the object path as in Melnevo. Use '**' or '?' as wildcards.")
	@MultilineOption
	public String codeInspectorInclude = "**.abap";

	@JsonProperty("codeInspectorExclude")
	@OptionFieldDescription(name = "Code Inspector: exclude specification", description = "Matching objects will not be checked by SAP Code Inspector. Specified as list (comma or line separated) of patterns matching against the object path in Melnevo. Use '**' or '?' as wildcards.")
	@MultilineOption
	public String codeInspectorExclude = "";

	// Configure exported object types and modification status

	@JsonProperty("includeDdicObjects")
	@OptionFieldDescription(name = "Include objects in ABAP Dictionary (DDIC)", description = "In addition to ABAP source code, this will also retrieve DDIC objects (table definitions, data elements etc.) in the given namespace(s), e.g. for use in architecture analysis.")
	public boolean includeDdicObjects = true;

	@JsonProperty("includeModifications")
	@OptionFieldDescription(name = "Include all objects with modifications", description = "In addition to ABAP custom code, this will also retrieve modified ABAP standard objects.")
	public boolean includeModifications = true;

	@JsonProperty("includeBwObjects")
	@OptionFieldDescription(name = "Include programs generated from BW objects", description = "On SAP BW systems, this will also retrieve ABAP programs generated from BW transformations, queries, and DTPs in the given namespace(s).")
	public boolean includeBwObjects = false;

	@JsonProperty("includePathsForAllObjects")
	@OptionFieldDescription(name = "Include package information for standard objects", description = "During full sync, this will retrieve package information for all ABAP and DDIC objects on the system. This is useful for analyzing dependencies to SAP standard packages.")
	public boolean includePathsForAllObjects = false;

	// Configure test coverage exports

	@JsonProperty("addTestCoverageInFullExports")
	@OptionFieldDescription(name = "Include coverage in full sync", description = "This will retrieve procedure execution information recorded by SCOV on the system. If not enabled already, Melnevo will attempt to start SCOV automatically.")
	public boolean addTestCoverageInFullExports = false;

	@JsonProperty("addTestCoverageInIncrementalExports")
	@OptionFieldDescription(name = "Include coverage with change polling - WARNING: Only enable when you are sure you need this!", description = "This may result in very high disk space consumption and long processing time. Especially, this option should not be enabled in combination with very frequent incremental change polling, e.g. every 10 minutes. Further, it should not be enabled when immediate analysis results in SAP or Eclipse ADT are desired, e.g. when using Melnevo during transport release.")
	public boolean addTestCoverageInIncrementalExports = false;

	@JsonProperty("clearTestCoverage")
	@OptionFieldDescription(name = "Clear table COVRES after coverage retrieval")
	public boolean clearTestCoverage = false;

	// Miscellaneous

	@JsonProperty("notes")
	@OptionFieldDescription(name = "Description / notes for this connection")
	@MultilineOption
	public String notes = "";

	/** Non-lazy access to X.509 certificate file. Returns null if no file given. */
	public String getX509CertificateString() throws IOException {
		if (StringUtils.isEmpty(x509certificatePath)) {
			return null;
		}
		// The file is read as US-ASCII and then put on a single line, so the later Base64 check
		// sees one unbroken string.
		String certificate = FileSystemUtils.readFile(Path.of(x509certificatePath), StandardCharsets.US_ASCII);
		certificate = JcoUtils.formatCertificateInSingleLine(certificate);

		return certificate;
	}

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) throws StorageException {

		// With fetching off, only ZIPs are imported, so no connection setting has to be valid.
		if (!fetchFromSapSystem) {
			// Don't validate if fetching from SAP system is disabled.
			return null;
		}

		// Without the JCo library the connection checks below cannot run, so validation passes.
		if (!JcoReflectionUtils.isJCoLibraryLoaded()) {
			// to avoid errors if the JCo jar is missing.
			return null;
		}

		// Checked first and returned alone, because later messages and the PSE check refer to this
		// id.
		if ((jcoR3Name).trim().isEmpty()) {
			return "Please specify the SAP system id for the Melnevo SAP IDE integration (and a logon balancing connection).";
		}

		StringJoiner message = new StringJoiner("\n");

		// The connection type follows only from whether the application server host is set; an
		// empty host means logon balancing.
		if (isDirectConnection()) {
			validateDirectConnectionSettings(message);
		} else {
			validateLogonBalancedConnectionSettings(message);
		}
		validateLogonSettings(message);
		validateCustomNamespaces(message);
		validateCodeInspectorSettings(message);

		// Format errors are reported before any SNC or network check runs, so no connection is
		// attempted with settings known to be bad.
		if (message.length() > 0) {
			// skip connection validation (which would otherwise be weird)
			return message.toString();
		}

		ServerOptionIndex optionIndex = storageInfo.getGlobalStorageSystem()
				.openGlobalIndex(ServerOptionIndex.class);
		GlobalSapSystemConnectionOption globalSapOption = ServerOptionRegistry.getInstance().getServerOption(
				"sap.abap.global", GlobalSapSystemConnectionOption.class, optionIndex);
		// The global SNC library is passed as fallback when the environment variable gives none.
		validateSncSettings(message, globalSapOption.jcoSncLibrary);

		if (message.length() > 0) {
			return message.toString();
		}

		// Returns null on success, and otherwise the joined error text.
		return validateConnection(globalSapOption);
	}

	/**
	 * Schedules an incremental sync right away so changed settings take effect without waiting for
	 * the polling schedule.
	 */
	public void executedActionsAfterModification(IndexLayer indexLayer) throws StorageException {
		JobDescriptor synchronizationJob = new JobDescriptor(SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID,
				SchedulingConstants.MAINTENANCE_PROJECT_PUBLIC_ID, AbapIncrementalSynchronizeTrigger.class, null,
				OPTION_ID + "/" + jcoR3Name, "Scheduled due to changed settings of SAP system.");
		ISchedulerCommunicator.getInstance().scheduleExternalJob(indexLayer, synchronizationJob);
	}

	private void validateCustomNamespaces(StringJoiner message) {
		if (StringUtils.isEmpty(addtionalCustomNamespaces)) {
			return;
		}

		// Entries are comma-separated and trimmed; an empty entry, as from "/ABC/,,", fails the
		// pattern and is reported.
		String[] namespaces = addtionalCustomNamespaces.split(",");
		for (String namespace : namespaces) {
			namespace = namespace.trim();
			if (!CUSTOM_NAMESPACE_PATTERN.matcher(namespace).matches()) {
				message.add("Invalid format of custom namespace '" + namespace + "'. ");
			}
		}
	}

	/** Checks correct SNC settings. Results in an error list as a StringJoiner */
	private void validateSncSettings(StringJoiner message, String serviceLibraryFromConnection) {
		if (!isSncEnabled) {
			return;
		}

		validateSncPseCredential(message, serviceLibraryFromConnection);

		// Without a partner name the certificate is not checked, so only this error is reported.
		if (StringUtils.isEmpty(jcoSncPartnername)) {
			message.add("SNC name of the communicating partner is not provided.");
			return;
		}

		validateSncCertificateSettings(message);
	}

	/**
	 * Ensure that the PSE file of the SAP system is contained within cred_v2 from SAPCRYPTOLIB.
	 */
	private void validateSncPseCredential(StringJoiner message, String serviceLibraryFromConnection) {
		String serviceLibrary = SncUtils.getSncServiceLibraryFromEnvVar();
		if (StringUtils.isEmpty(serviceLibrary)) {
			// if SAPCRYPTOLIB isn't set, fallback to the SAPCRYPTOLIB being passed at connection time
			serviceLibrary = serviceLibraryFromConnection;
		}
		Optional<String> optResult = SncUtils.validateServiceLibrary(serviceLibrary);
		if (optResult.isPresent()) {
			message.add(optResult.get());
			return;
		}

		// Whether a PSE file is registered can be checked only for SAPCRYPTOLIB.
		if (!SncUtils.isSapCryptoSncOsLibrary(serviceLibrary)) {
			// if another SNC OS library is used, we can't easily check if a PSE file is registered
			return;
		}

		// Only when using SAPCRYPTOLIB for SNC, we can validate correctly whether a PSE file is registered
		try {
			SncCredentialsManager sncCredentialsManager = SncCredentialsManager.getInstance(serviceLibrary);
			// The PSE file must be named after the system id, e.g. "ABC.pse" for id ABC.
			if (!sncCredentialsManager.isPseRegisteredInCredentials(jcoR3Name)) {
				message.add("PSE file for SAP connection " + jcoR3Name
						+ " is not registered in credentials (cred_v2). Ensure that the PSE file is named "
						+ jcoR3Name
						+ ".pse and inside the security directory. Use the 'Manage ABAP SNC Credentials' button to register it.");
				message.add("Note that SNC is activated for SAP connection " + jcoR3Name);
			}
		} catch (SncException e) {
			message.add(e.getMessage());
			message.add("Note that SNC is activated for SAP Connection " + jcoR3Name);
		}
	}

	/** Only called when SNC is activated */
	private void validateSncCertificateSettings(StringJoiner message) {
		if (StringUtils.isEmpty(x509certificatePath)) {
			return;
		}
		File certificateFile = new File(x509certificatePath);
		if (!FileSystemUtils.isReadableFile(certificateFile)) {
			message.add("Certificate file " + x509certificatePath + " is not readable.");
			return;
		}
		try {
			String certificate = getX509CertificateString();

			// Accepts only Base64 characters with trailing padding; this works only because the
			// certificate was put on a single line before.
			if (!certificate.matches("[A-Za-z0-9+/]+=*")) {
				message.add(x509certificatePath + " is not a Base64 encoded X.509 certificate");
			}
		} catch (IOException e) {
			message.add("IOException occurred when trying to access " + x509certificatePath + ": " + e.getMessage());
		}
	}

	private void validateCodeInspectorSettings(StringJoiner message) {
		// codeInspectorInclude is read without a null check, so it must not be null.
		if (!StringUtils.isEmpty(codeInspectorVariantName) && codeInspectorInclude.isEmpty()) {
			message.add("If a Code Inspector variant is specified, also a Code Inspector include pattern must be stated.");
		}

		if (!StringUtils.isEmpty(codeInspectorVariantUser) && StringUtils.isEmpty(codeInspectorVariantName)) {
			message.add("Code Inspector variant user is specified, but no variant name given.");
		}

		// Both pattern lists are parsed here only to catch syntax errors early; the result is
		// discarded.
		try {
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

	/** Checks correctness of user name / password (if provided) and client */
	private void validateLogonSettings(StringJoiner message) {
		// Exactly three digits, e.g. "001"; "1" or "0010" are rejected.
		if (!jcoClient.matches("\\d\\d\\d")) {
			message.add("Client must be a three-digit number. ");
		}

		// no further validation needed for SSO ...
		if (isSsoEnabledForSnc) {
			return;
		}

		// ... but for password and certificate logon:
		if (StringUtils.isEmpty(jcoUser)) {
			message.add("User name must not be empty. ");
		}
		if (StringUtils.isEmpty(jcoPasswd)) {
			message.add("Password must not be empty. ");
		}
	}

	/**
	 * Checks necessary and unnecessary parameters for logon balanced connection to SAP. jcoGroup and jcoMshost are
	 * mandatory, while both jcoAshost and jcoSysnr are superfluous.
	 */
	private void validateLogonBalancedConnectionSettings(StringJoiner message) {

		if ((jcoGroup).trim().isEmpty()) {
			message.add("Group of SAP application servers is mandatory for logon balanced connection. ");
		}
		// validation of message server host or service with respect to jcoR3Name is done in connection
		if ((jcoMshost).trim().isEmpty()) {
			message.add("SAP message server is mandatory for logon balanced connection. ");
		}
		if (!(jcoAshost).trim().isEmpty()) {
			message.add("Hostname for application server is superfluous for logon balanced connection. ");
		}
		if (!(jcoSysnr).trim().isEmpty()) {
			message.add("Instance number is superfluous for logon balanced connection. ");
		}
	}

	/**
	 * Checks necessary and unnecessary parameters for direct connection to SAP. jcoAshost and a two-digit jcoSysnr
	 * are mandatory, while both jcoMshost and jcoGroup are superfluous.
	 */
	private void validateDirectConnectionSettings(StringJoiner message) {

		if ((jcoAshost).trim().isEmpty()) {
			message.add("Hostname for application server is mandatory for direct connection. ");
		}
		// Exactly two digits, e.g. "00"; spaces are not trimmed first, so " 00" fails.
		if (!(jcoSysnr.matches("\\d\\d"))) {
			// check exact two-digit length to match a SAP service number, e.g. 00
			message.add("Instance number is mandatory for direct connection and must be a two-digit number. ");
		}
		if (!(jcoGroup).trim().isEmpty()) {
			message.add("Group of SAP application servers is superfluous for direct connection. ");
		}
		if (!(jcoMshost).trim().isEmpty()) {
			message.add("SAP message server superfluous for direct connection. ");
		}
	}

	/**
	 * True if {@link #jcoAshost} is given. If this is not the case, a logon balanced connection is configured.
	 */
	public boolean isDirectConnection() {
		return !jcoAshost.trim().isEmpty();
	}

	/**
	 * Returns the address of the SAP system, which is the host to be used for data upload: the application server of
	 * a direct connection, else the message server.
	 */
	public String determineSystemHostAddress() {
		return isDirectConnection() ? jcoAshost : jcoMshost;
	}

	private String validateConnection(GlobalSapSystemConnectionOption globalSapOption) {
		StringJoiner message = new StringJoiner("\n");
		JcoDestinationDataProvider jcoDestinationDataProvider = JcoDestinationDataProvider.getInstance();
		String jcoConnectionName = getDestinationName();

		try {
			jcoDestinationDataProvider.setPropertiesFromSystemDescription(jcoConnectionName, this, globalSapOption);
		} catch (SapSystemCommunicationException e) {
			message.add("Error during setting of JCo properties: " + e.getMessage());
		}

		// The JCo connect timeout is set globally, so the old value is saved and restored in
		// finally, even when the check fails.
		String previousTimeout = JCo.getProperty(JCO_PROPERTY_CONNECT_TIMEOUT);
		try {
			// Three seconds keeps an unreachable host from blocking validation for long.
			JCo.setProperty("jrfc.client_connect_timeout", "3");

			// Runs even if setting the properties failed above, so both errors can be reported
			// together.
			String errorMessage = JcoUtils.validateMelnevoConnectorIsAvailableOnSapSystem(jcoConnectionName,
					executeFullSynchronizationAsynchronously);
			if (errorMessage != null) {
				message.add(errorMessage);
			}

		} catch (SolmeRioException e) {
			message.add("Unable to access SAP system: " + e.getMessage());
		} finally {
			JCo.setProperty(JCO_PROPERTY_CONNECT_TIMEOUT, previousTimeout);
		}

		if (message.length() > 0) {
			return message.toString();
		}

		return null;
	}

	/**
	 * Returns true if normal password logon is used and not sso or x.509 certificate.
	 */
	public boolean isPasswordLogon() {
		// True unless SNC and SSO are both on; a certificate is not checked here.
		return !isSncEnabled || !isSsoEnabledForSnc;
	}

	/**
	 * Create a destination from the connection settings.
	 */
	private String getDestinationName() {
		// A direct connection with host "h1" and instance "00" gives "VALIDATE_h1_00"; logon
		// balancing uses message server and port instead.
		if (isDirectConnection()) {
			return makeDestination(jcoAshost, jcoSysnr);
		} else {
			return makeDestination(jcoMshost, jcoMsserv);
		}
	}

	/**
	 * Creates a destination name by prefixing the parameters with {@link #JCO_VALIDATION_DESTINATION_PREFIX} and
	 * joining them with underscores.
	 */
	private static String makeDestination(String... parts) {
		return Stream.concat(Stream.of(JCO_VALIDATION_DESTINATION_PREFIX), Stream.of(parts))
				.collect(Collectors.joining("_"));
	}

	/** Check if any of the options for adding test coverage information are on. */
	public boolean isIncludeTestCoverage(EUpdateMode updateMode) {
		// A mode that counts as both incremental and full export includes coverage if either flag
		// is set.
		return (updateMode.isIncrementalExport() && addTestCoverageInIncrementalExports)
				|| (updateMode.isFullExport() && addTestCoverageInFullExports);
	}
}
