package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.metadata.abap.AbapFileMetadata;
import com.melnevo.index.metadata.abap.EAbapLanguageVersion;
import com.melnevo.index.metadata.abap.EAbapProgramType;
import com.melnevo.index.metadata.abap.ECompatibilityContract;
import com.melnevo.index.metadata.abap.EReleaseState;
import com.melnevo.index.metadata.abap.ReleaseContract;

import eu.galriro.check.framework.abap.AbapUtils;
import eu.galriro.check.framework.abap.EAbapObjectType;
import eu.galriro.check.framework.abap.UniqueAbapElementName;

import java.text.ParseException;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.abap.EObjectMetaDataFields;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Recordklasse, welche die von InspectorSAP gelesenen Attribute der Objekte der abap gesamt xml enthält.
 */
public class ObjectMetaData extends AbapExportXmlTableReaderBase<EObjectMetaDataFields> {

	/** {@link Logger} */
	protected static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Modifications grouped by commit info; buildCommitCluster later sorts each list in place by
	 * update date.
	 */
	private final Map<CommitInfo, List<Modification>> modificationsByCommitInfoMap = new HashMap<>();

	/** Mapping from ABAP object path to {@link AbapFileMetadata}. */
	private final Map<String, AbapFileMetadata> objectPathsToMetadata;

	/** The commit time used for all modifications without update date. */
	private final Instant defaultModificationTime;

	/** The time of the earliest possible commit (i.e. the time of the initial version). */
	private final Instant earliestCommitTime;

	/** User name to be used if no user name of the last developer is contained in the meta data export. */
	private final String defaultUserName;

	/** ABAP system time zone. */
	private final ZoneOffset sapTimeZone;

	/** Maximum number of seconds between two consecutive modifications in a single commit. */
	private final int maxCommitGapSeconds;

	/**
	 * Mapping of elements that can have RFC enablement to a flag stating whether they are RFC-enabled or not. Elements
	 * with {@link EAbapObjectType#FUGR} can be RFC-enabled. For all other types, it is not possible and therefore unset
	 * here.
	 */
	private final Map<UniqueAbapElementName, Boolean> rfcEnablementMap = new HashMap<>();

	/**
	 * List of fields of the ABAP export XML of which at least one is present if there is a Release Contract
	 */
	private static final List<EObjectMetaDataFields> RELEASE_CONTRACT_XML_FIELDS = List.of(
			EObjectMetaDataFields.SUB_OBJECT_NAME,
			EObjectMetaDataFields.SUB_OBJECT_TYPE,
			EObjectMetaDataFields.COMPATIBILITY_CONTRACT,
			EObjectMetaDataFields.RELEASE_STATE,
			EObjectMetaDataFields.USE_IN_KEY_USER_APPS,
			EObjectMetaDataFields.USE_IN_SAP_CLOUD_PLATFORM
	);

	/**
	 * Konstruktor.
	 * 
	 * @param defaultUserName           User name to be used if no user name of the last developer is contained in the
	 *                                  meta data export.
	 * @param defaultModificationTime   The commit time used for all modifications without update date. Must not be
	 *                                  {@code null}.
	 * @param earliestCommitTime        The time of the earliest possible commit (i.e. the time of the initial version).
	 *                                  Must not be {@code null}.
	 * @param sapTimeZone               The ABAP system time zone.
	 * @param maxCommitGapSeconds       The maximum time gap between to modification such that they belong to the same
	 *                                  commit.
	 */
	public ObjectMetaData(String defaultUserName, Instant defaultModificationTime, Instant earliestCommitTime,
						  ZoneOffset sapTimeZone, int maxCommitGapSeconds) {
		super(EObjectMetaDataFields.class);

		CCSMAssert.isNotNull(defaultModificationTime, "Default modification time must not be null!");
		CCSMAssert.isNotNull(earliestCommitTime, "Time of earliest possible commit must not be null!");

		this.defaultUserName = defaultUserName;
		this.sapTimeZone = sapTimeZone;
		this.defaultModificationTime = defaultModificationTime;
		this.earliestCommitTime = earliestCommitTime;
		this.maxCommitGapSeconds = maxCommitGapSeconds;

		objectPathsToMetadata = new HashMap<>();
	}

	@Override
	protected EObjectMetaDataFields getRecordElement() {
		return EObjectMetaDataFields.ITEM;
	}

	@Override
	protected void processRecord() {

		String abapObjectPath = getChildText(EObjectMetaDataFields.PATH);

		// some metadata might not belong to an actual object and must be ignored
		if (StringUtils.isEmpty(abapObjectPath)) {
			return;
		}

		// Clamped to the range between the default and earliest commit times, unlike
		// readLastUpdateDateTime, which stores the raw value for file metadata.
		Instant lastUpdateDate = readLastUpdateDate();
		CommitInfo commitInfo = readCommitInfo();
		UniqueAbapElementName element = readElementName(EObjectMetaDataFields.OBJNAME,
				EObjectMetaDataFields.OBJTYPE, EObjectMetaDataFields.DDIC_OBJTYPE);
		addModification(commitInfo, lastUpdateDate, element);

		boolean isRfcEnabled = readBoolean(EObjectMetaDataFields.IS_RFC_FUNCTION, false);
		boolean isGeneratedCode = readBoolean(EObjectMetaDataFields.GENERATION, false);
		String originSystem = getChildText(EObjectMetaDataFields.ORIGIN_SYSTEM);
		String authorizationGroup = getChildText(EObjectMetaDataFields.AUTH_GROUP);
		ReleaseContract releaseContract = getReleaseContract();
		//read program type from metadata
		EAbapProgramType programType = getProgramType();
		EAbapLanguageVersion abapLanguageVersion = getLanguageVersion();

		// A later record for the same element or path overwrites the earlier entry.
		rfcEnablementMap.put(element, isRfcEnabled);
		objectPathsToMetadata.put(abapObjectPath, new AbapFileMetadata(abapObjectPath, readCreationDate(),
				readLastUpdateDateTime(), originSystem, programType, authorizationGroup, abapLanguageVersion, releaseContract, isRfcEnabled, isGeneratedCode));
	}

	//reads creation date from metadata
	private long readCreationDate() {
		// The creation date has no time part, so midnight is used.
		return getDateTimeAsMilliSeconds(getChildText(EObjectMetaDataFields.CDAT), "00:00:00");
	}

	//reads last modification date from metadata
	private long readLastUpdateDateTime() {
		return getDateTimeAsMilliSeconds(getChildText(EObjectMetaDataFields.UDAT), getChildText(EObjectMetaDataFields.UTIME));
	}

	//converts date and time to milliseconds
	private static long getDateTimeAsMilliSeconds(String date, String time) {

		// Returns 0 when the date is missing, is the all-zero date "0000-00-00", or fails to
		// parse; a missing time is read as midnight. The JVM default zone is used here, not
		// sapTimeZone.
		String dateTime = date;

		//checks whether there is a date, if not nothing is needed to be done
		if (dateTime != null && !"0000-00-00".equals(dateTime)) {

			if (time != null) {
				dateTime = dateTime + "T" + time;
			} else {
				//time is 00-00-00
				dateTime = dateTime + "T00:00:00";
			}

			try {
				LocalDateTime localDateTime = LocalDateTime.parse(dateTime,DateTimeFormatter.ISO_LOCAL_DATE_TIME);
				return localDateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
			} catch (DateTimeException e) {
				LOGGER.error("Could not parse date and time. " + e.getMessage());
				return 0;
			}
		}

		return 0;
	}

	/**
	 * Read and parse (if necessary) the program type from the metadata
	 */
	private EAbapProgramType getProgramType() {
		String programTypeValue = getChildText(EObjectMetaDataFields.PROGRAM_TYPE);
		// An empty value gives NOT_ASSIGNED when the field is present and null when it is absent,
		// so callers can tell the two apart.
		if (StringUtils.isEmpty(programTypeValue)) {
			if (hasChild(EObjectMetaDataFields.PROGRAM_TYPE)) {
				return EAbapProgramType.NOT_ASSIGNED;
			}

			return null;
		}
		// Only the first character is significant; any further characters are ignored.
		char typeValue = programTypeValue.charAt(0);
		EAbapProgramType programType = EAbapProgramType.getProgramTypeFromValue(typeValue);

		if (programType == EAbapProgramType.UNKNOWN_TYPE) {
			LOGGER.warn("Unknown program type value: " + typeValue
					+ "\nThis is new. Login on SAP GUI -> Run transaction SE11 -> Open the domain 'SUBC' -> Click <Value Range> to get infos about this new type and update EProgramType.java");
		}
		return programType;
	}
	
	/**
	 * Read and parse (if necessary) the abap language version from the metadata
	 */

	private EAbapLanguageVersion getLanguageVersion() {
		String versionId = getChildText(EObjectMetaDataFields.LANGUAGE_VERSION);
		// A null value means the field is absent and gives null; a present but empty value means
		// obsolete ABAP.
		if (versionId != null) {
			if (StringUtils.isEmpty(versionId)) {
				return EAbapLanguageVersion.OBSOLETE_ABAP;
			}
			char versionIdChar = versionId.charAt(0);
			EAbapLanguageVersion abapLanguageVersion = EAbapLanguageVersion.getLanguageVersionFromId(versionIdChar);
			if (abapLanguageVersion == EAbapLanguageVersion.UNKNOWN) {
				LOGGER.warn("Unknown ABAP Language Version ID: " + versionId
						+ "\nThis is new. Login on SAP GUI -> Run transaction SE11 -> Display data type 'ABAPVRS' ->Double-click domain name value -> click <Value Range> to get infos about this new ID and update EAbapLanguageVersion.java");
			}
			return abapLanguageVersion; 
		}
		return null;		
	}

	/**
	 * Read and parse (if necessary) the release contract from the metadata
	 */
	private ReleaseContract getReleaseContract() {
		// If none of the release contract fields is present, there is no contract; if any one is
		// present, a contract is built, even with all other fields null or false.
		if(RELEASE_CONTRACT_XML_FIELDS.stream().noneMatch(this::hasChild)) {
			return null;
		}

		String subObjectName = getChildText(EObjectMetaDataFields.SUB_OBJECT_NAME);
		String subObjectType = getChildText(EObjectMetaDataFields.SUB_OBJECT_TYPE);

		String compatibilityContractId = getChildText(EObjectMetaDataFields.COMPATIBILITY_CONTRACT);
		ECompatibilityContract compatibilityContract = null;
		// An empty ID leaves the contract null instead of mapping it to UNKNOWN.
		if (!StringUtils.isEmpty(compatibilityContractId)) {

			compatibilityContract = ECompatibilityContract.getCompatibilityContract(compatibilityContractId);

			if(compatibilityContract == ECompatibilityContract.UNKNOWN) {
				LOGGER.warn("Unknown Compatibility Contract ID: " + compatibilityContractId
						+ "\nThis is new. Login on SAP GUI -> Run transaction SE11 -> Display data type 'ARS_RELEASE_CONTRACT' ->Double-click domain name value -> click <Value Range> to get infos about this new ID and update ECompatibilityContract.java");
			}
		}

		String releaseStateId = getChildText(EObjectMetaDataFields.RELEASE_STATE);

		EReleaseState releaseState = null;

		if (!StringUtils.isEmpty(releaseStateId)) {

			releaseState = EReleaseState.getReleaseStateFromName(releaseStateId);

			if (releaseState == EReleaseState.UNKNOWN_STATE) {
				LOGGER.warn("Unknown Release State: " + releaseStateId
						+ "\nThis is new. Use the documentation in EReleaseState.java to retrieve infos for this\nnew release state and update the enumeration.");
			}
		}

		boolean useInKeyUserApps = readBoolean(EObjectMetaDataFields.USE_IN_KEY_USER_APPS, false);
		boolean useInSapCloudPlatform = readBoolean(EObjectMetaDataFields.USE_IN_SAP_CLOUD_PLATFORM, false);

		return new ReleaseContract(subObjectName, subObjectType, compatibilityContract, releaseState, useInKeyUserApps, useInSapCloudPlatform);
	}


	/** Reads the last update date from the current XML record. Never returns {@code null}. */
	private Instant readLastUpdateDate() {
		Instant lastUpdateDate = null;
		try {
			lastUpdateDate = AbapUtils.buildUpdateDate(getChildText(EObjectMetaDataFields.UDAT),
					getChildText(EObjectMetaDataFields.UTIME), TimeZone.getTimeZone(sapTimeZone)).toInstant();
		} catch (ParseException e) {
			LOGGER.warn("Unable to parse update date from meta data", e);
		}

		// missing or negative update dates fall back to the default modification time
		if (lastUpdateDate == null || lastUpdateDate.toEpochMilli() < 0) {
			lastUpdateDate = defaultModificationTime;
		}
		if (lastUpdateDate.isBefore(earliestCommitTime)) {
			lastUpdateDate = earliestCommitTime;
		}
		return lastUpdateDate;
	}

	/** Reads the {@link CommitInfo} from the XML */
	private CommitInfo readCommitInfo() {
		String userName = getChildText(EObjectMetaDataFields.UNAM);
		// Only a missing user name falls back to the default; an empty name is kept.
		if (userName == null) {
			userName = defaultUserName;
		}

		String transportTaskId = getChildText(EObjectMetaDataFields.TASK_ID);
		String transportRequestId = getChildText(EObjectMetaDataFields.TR_ID);

		// The CommitInfo variant depends on which transport IDs are present. With a task but no
		// request, the request ID is passed as null.
		if (StringUtils.isEmpty(transportTaskId) && StringUtils.isEmpty(transportRequestId)) {
			return new CommitInfo(userName);
		}

		if (StringUtils.isEmpty(transportTaskId)) {
			return new CommitInfo(userName, transportRequestId, getChildText(EObjectMetaDataFields.TR_TEXT));
		}
		return new CommitInfo(userName, transportRequestId, transportTaskId,
				getChildText(EObjectMetaDataFields.TR_TEXT));
	}

	/**
	 * Adds a modification of a given element at a given time made with a given transport.
	 */
	private void addModification(CommitInfo commitInfo, Instant updateTime, UniqueAbapElementName element) {
		List<Modification> modificationsForCommitInfo = modificationsByCommitInfoMap
				.computeIfAbsent(commitInfo, k -> new ArrayList<>());
		modificationsForCommitInfo.add(new Modification(updateTime, element));
	}

	/**
	 * Builds the list of commit clusters.
	 */
	public SortedSet<CommitCluster> buildCommitClusters() {
		SortedSet<CommitCluster> result = new TreeSet<>();
		// All clusters from all commit infos are merged into one set, ordered by CommitCluster's
		// natural ordering.
		for (CommitInfo commitInfo : modificationsByCommitInfoMap.keySet()) {
			result.addAll(buildCommitCluster(commitInfo));
		}
		return result;
	}

	/**
	 * Builds and returns the commit clusters from the modifications recorded for the given commit info.
	 */
	private List<CommitCluster> buildCommitCluster(CommitInfo commitInfo) {
		List<CommitCluster> result = new ArrayList<>();
		List<Modification> commitInfoModifications = modificationsByCommitInfoMap.get(commitInfo);
		// Sorting matters because gaps are measured only between neighbours in time.
		commitInfoModifications.sort(Comparator.comparing(Modification::updateDate));

		CommitCluster cluster = null;
		Instant previousUpdateTime = null;
		for (Modification modification : commitInfoModifications) {
			Instant modificationUpdateTime = modification.updateDate();

			// On the first modification the previous time equals the current one, so the gap is 0.
			if (previousUpdateTime == null) {
				previousUpdateTime = modificationUpdateTime;
			}

			// The gap is measured from the previous modification, not from the start of the
			// cluster. With a 60 s limit, changes at 0, 50, 100 and 150 s form one cluster.
			if (cluster == null || isSeperateCommit(commitInfo, previousUpdateTime, modificationUpdateTime)) {
				cluster = new CommitCluster(commitInfo);
				result.add(cluster);
			}

			cluster.addElement(modification.element(), modificationUpdateTime);
			previousUpdateTime = modificationUpdateTime;
		}
		return result;
	}

	/**
	 * Returns whether two modifications are actually from two separate commits. This is the case if the
	 * {@link CommitInfo} has no transport and the gap between the modifications exceeds {@link #maxCommitGapSeconds}.
	 */
	private boolean isSeperateCommit(CommitInfo commitInfo,
			Instant previousModification, Instant currentModification) {
		long gap = Duration.between(previousModification, currentModification).getSeconds();
		// Modifications made under a transport are never split, however far apart they are. Only a
		// gap strictly greater than the limit splits: a 60 s gap with a 60 s limit stays in one
		// commit.
		return !commitInfo.hasTransport() && gap > maxCommitGapSeconds;
	}

	/**
	 * Returns whether the given element is RFC enabled. Throws a {@link GitBridgeException} if this can't be determined
	 * (i.e. meta data or input is wrong).
	 * <p>
	 * Possible RFC-enablement is stored individually for each function group. Calling this method with another element
	 * type is allowed and always returns {@code false}.
	 */
	public boolean isRfcEnabled(UniqueAbapElementName element) throws GitBridgeException {
		// Only function groups are checked; a missing entry for any other type is not an error.
		if (element.getObjectType() != EAbapObjectType.FUGR) {
			return false;
		}
		Boolean rfcEnabled = rfcEnablementMap.get(element);
		if (rfcEnabled == null) {
			throw new GitBridgeException("No RFC enabelment for " + element + " in object meta data found.");
		}
		return rfcEnabled;
	}

	/**
	 * Returns the {@link AbapFileMetadata} for the given object path or <code>null</code> if no meta data is available
	 * for that object.
	 * 
	 * @param objectPath Object path e.g. "/PRG/Z1234"
	 */
	public AbapFileMetadata getMetadataForObject(String objectPath) {
		return objectPathsToMetadata.get(objectPath);
	}

	/**
	 * Kapselt eine einzelne Modification.
	 */
	private record Modification(Instant updateDate, UniqueAbapElementName element) {
	}

}
