package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.metadata.abap.AbapFileMetadata;
import com.melnevo.index.metadata.abap.EAbapLanguageVersion;
import com.melnevo.index.metadata.abap.EAbapProgramType;
import com.melnevo.index.metadata.abap.ECompatibilityContract;
import com.melnevo.index.metadata.abap.EReleaseState;
import com.melnevo.index.metadata.abap.ReleaseContract;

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
import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.EObjectMetaDataFields;
import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Reader for the ABAP object meta data table that contains the 'Object Handler
 * Directory' with information about all objects, including metadata like the
 * last changing person.
 */
public class ObjectMetaData extends AbapExportXmlTableReaderBase<EObjectMetaDataFields> {

	/** {@link Logger} */
	protected static final Logger LOGGER = LogManager.getLogger();

	/** Modifications of objects, grouped by the commit info that performed them. */
	private final Map<CommitInfo, List<Modification>> modificationsByCommitInfoMap = new HashMap<>();

	/** Mapping from ABAP Object to it's meta data object. */
	private final Map<String, AbapFileMetadata> objectPathsToMetadata;

	/** Default modification time used if the update date is missing or invalid. */
	private final Instant defaultModificationTime;

	/** Time of earliest possible commit. */
	private final Instant earliestCommitTime;

	/** User name used if transport data is missing. */
	private final String defaultUserName;

	/** SAP system time zone. */
	private final ZoneOffset sapTimeZone;

	/** Maximum time gap between modifications belonging to the same commit. */
	private final int maxCommitGapSeconds;

	/**
	 * Mapping each ABAP Object where if it has a RFC Enabler to its RFC
	 * enablement status.
	 */
	private final Map<UniqueAbapElementName, Boolean> rfcEnablementMap = new HashMap<>();

	/** XML fields that describe the release contract of an object. */
	private static final List<EObjectMetaDataFields> RELEASE_CONTRACT_XML_FIELDS = List.of(
			// Name of Subobject
			EObjectMetaDataFields.SUB_OBJECT_NAME,

			// Technical Object Type of Subobject
			EObjectMetaDataFields.SUB_OBJECT_TYPE,

			// Contract for Release
			EObjectMetaDataFields.COMPATIBILITY_CONTRACT,

			// Release State of Subobject
			EObjectMetaDataFields.RELEASE_STATE,

			// Use In Key User Apps
			EObjectMetaDataFields.USE_IN_KEY_USER_APPS,

			// Use In SAP Cloud Platform
			EObjectMetaDataFields.USE_IN_SAP_CLOUD_PLATFORM);

	/**
	 * Constructor
	 *
	 * @param defaultUserName         user name to be used if no user is given
	 * @param defaultModificationTime time to be used if the update date is
	 *                                missing or invalid
	 * @param earliestCommitTime      time of earliest possible commit.
	 * @param sapTimeZone             SAP system time zone
	 * @param maxCommitGapSeconds     maximum time gap between modifications of
	 *                                the same commit
	 */
	public ObjectMetaData(String defaultUserName, Instant defaultModificationTime, Instant earliestCommitTime,
			ZoneOffset sapTimeZone, int maxCommitGapSeconds) {
		super(EObjectMetaDataFields.class);
		// Both times are used without null checks when reading update dates, so they are required
		// here; the user name and time zone are not checked.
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
		var abapObjectPath = getChildText(EObjectMetaDataFields.PATH);
		// Records without a path contribute neither a modification, RFC status nor metadata.
		if (StringUtils.isEmpty(abapObjectPath)) {
			// objects without a path are not supported
			return;
		}
		Instant lastUpdateDate = readLastUpdateDate();
		CommitInfo commitInfo = readCommitInfo();
		UniqueAbapElementName element = readElementName(EObjectMetaDataFields.OBJNAME, EObjectMetaDataFields.OBJTYPE,
				EObjectMetaDataFields.DDIC_OBJTYPE);

		// The modification is recorded before the remaining fields are read, for every record with
		// a path.
		addModification(commitInfo, lastUpdateDate, element);

		boolean isRfcFunctionGroup = readBoolean(EObjectMetaDataFields.IS_RFC_FUNCTION, false);

		boolean isGenerated = readBoolean(EObjectMetaDataFields.GENERATION, false);

		String originSystem = getChildText(EObjectMetaDataFields.ORIGIN_SYSTEM);

		String authorizationGroup = getChildText(EObjectMetaDataFields.AUTH_GROUP);

		var releaseContract = getReleaseContract();
		var programType = getProgramType();
		var languageVersion = getLanguageVersion();

		// Stored for every object type, though isRfcEnabled consults it only for function groups;
		// a later record with the same element replaces the earlier value.
		rfcEnablementMap.put(element, isRfcFunctionGroup);

		// Keyed by path, so a duplicate path keeps only the last record's metadata.
		objectPathsToMetadata.put(abapObjectPath,
				new AbapFileMetadata(abapObjectPath, readCreationDate(), readLastUpdateDateTime(), originSystem,
						programType, authorizationGroup, languageVersion, releaseContract, isRfcFunctionGroup,
						isGenerated));
	}

	private long readCreationDate() {
		// The creation date carries no time, so midnight is used.
		return getDateTimeAsMilliSeconds(getChildText(EObjectMetaDataFields.CDAT), "00:00:00");
	}

	private long readLastUpdateDateTime() {
		return getDateTimeAsMilliSeconds(getChildText(EObjectMetaDataFields.UDAT),
				getChildText(EObjectMetaDataFields.UTIME));
	}

	private static long getDateTimeAsMilliSeconds(String date, String time) {
		var dateTime = date;
		// An absent date or the all-zero date yields 0 rather than a parse error.
		if (dateTime == null || "0000-00-00".equals(dateTime)) {
			return 0;
		}
		if (time != null) {
			dateTime += "T" + time;
		} else {
			dateTime += "T00:00:00";
		}
		try {
			LocalDateTime localDateTime = LocalDateTime.parse(dateTime, DateTimeFormatter.ISO_LOCAL_DATE_TIME);
			// Interpreted in the JVM default zone, unlike the update date read for commits, which
			// uses the SAP time zone.
			return localDateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		} catch (DateTimeException e) {
			LOGGER.error("Could not parse date and time. " + e.getMessage());
			// Unparsable values also yield 0, so 0 stands for both missing and invalid.
			return 0;
		}

	}

	private EAbapProgramType getProgramType() {
		String programTypeValue = getChildText(EObjectMetaDataFields.PROGRAM_TYPE);
		if (StringUtils.isEmpty(programTypeValue)) {
			// An empty tag maps to NOT_ASSIGNED, while a missing tag maps to null, so both cases
			// stay distinct.
			if (hasChild(EObjectMetaDataFields.PROGRAM_TYPE)) { // empty tag in XML
				return EAbapProgramType.NOT_ASSIGNED;
			}
			return null;
		}
		// Only the first character is used as the type value; any further characters are ignored.
		var typeValue = programTypeValue.charAt(0);
		var programType = EAbapProgramType.getProgramTypeFromValue(typeValue);
		if (programType == EAbapProgramType.UNKNOWN_TYPE) {
			LOGGER.warn("Unknown program type value: " + typeValue
					+ "\nThis is new. Login on SAP GUI -> Run transaction SE11 -> Open the domain 'SUBC' -> Click <Value Range> to get infos about this new type and update EProgramType.java");
		}
		return programType;
	}

	private EAbapLanguageVersion getLanguageVersion() {
		String versionId = getChildText(EObjectMetaDataFields.LANGUAGE_VERSION);
		// Null means the tag is absent and yields null; an empty value yields OBSOLETE_ABAP.
		if (versionId != null) {
			if (StringUtils.isEmpty(versionId)) {
				return EAbapLanguageVersion.OBSOLETE_ABAP;
			}
			var versionIdChar = versionId.charAt(0);
			var abapLanguageVersion = EAbapLanguageVersion.getLanguageVersionFromId(versionIdChar);
			if (abapLanguageVersion == EAbapLanguageVersion.UNKNOWN) {
				LOGGER.warn("Unknown ABAP Language Version ID: " + versionId
						+ "\nThis is new. Login on SAP GUI -> Run transaction SE11 -> Display data type 'ABAPVRS' ->Double-click domain name value -> click <Value Range> to get infos about this new ID and update EAbapLanguageVersion.java");
			}
			return abapLanguageVersion;
		}
		return null;
	}

	private ReleaseContract getReleaseContract() {
		// A contract is built only if at least one of the release contract tags is present;
		// otherwise null.
		if (RELEASE_CONTRACT_XML_FIELDS.stream().noneMatch(this::hasChild)) {
			return null;
		}
		String subObjectName = getChildText(EObjectMetaDataFields.SUB_OBJECT_NAME);
		String subObjectType = getChildText(EObjectMetaDataFields.SUB_OBJECT_TYPE);

		var compatibilityContractId = getChildText(EObjectMetaDataFields.COMPATIBILITY_CONTRACT);
		ECompatibilityContract compatibilityContract = null;
		// Empty or missing IDs leave the contract null instead of mapping to UNKNOWN.
		if (!StringUtils.isEmpty(compatibilityContractId)) {
			compatibilityContract = ECompatibilityContract.getCompatibilityContract(compatibilityContractId);
			if (compatibilityContract == ECompatibilityContract.UNKNOWN) {
				LOGGER.warn("Unknown Compatibility Contract ID: " + compatibilityContractId
						+ "\nThis is new. Login on SAP GUI -> Run transaction SE11 -> Display data type 'ARS_RELEASE_CONTRACT' ->Double-click domain name value -> click <Value Range> to get infos about this new ID and update ECompatibilityContract.java");
			}
		}

		var releaseStateId = getChildText(EObjectMetaDataFields.RELEASE_STATE);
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

		return new ReleaseContract(subObjectName, subObjectType, compatibilityContract, releaseState, useInKeyUserApps,
				useInSapCloudPlatform);
	}

	/** Read date of last object update. */
	private Instant readLastUpdateDate() {
		Instant lastUpdateDate = null;
		try {
			lastUpdateDate = AbapUtils.buildUpdateDate(getChildText(EObjectMetaDataFields.UDAT),
					getChildText(EObjectMetaDataFields.UTIME), TimeZone.getTimeZone(sapTimeZone)).toInstant();
		} catch (ParseException e) {
			LOGGER.warn("Unable to parse update date from meta data", e);
		}
		// Both a parse failure and a date before the epoch fall back to the default time.
		if (lastUpdateDate == null || lastUpdateDate.toEpochMilli() < 0) {
			lastUpdateDate = defaultModificationTime;
		}
		// Applied after the default, so even the default time is raised to the earliest commit
		// time if it lies before it.
		if (lastUpdateDate.isBefore(earliestCommitTime)) {
			// Guard against dates before the earliest possible commit
			lastUpdateDate = earliestCommitTime;
		}
		return lastUpdateDate;
	}

	/**
	 * Read commit info of transport modifying this object. If user is missing,
	 * the {@link #defaultUserName} is used. If both
	 * {@link EObjectMetaDataFields#TASK_ID} and
	 * {@link EObjectMetaDataFields#TR_ID} are missing, a commit info without
	 * transport is returned.
	 */
	private CommitInfo readCommitInfo() {
		String userName = getChildText(EObjectMetaDataFields.UNAM);
		// Only a missing user falls back to the default; an empty name is kept.
		if (userName == null) {
			userName = defaultUserName;
		}
		String transportTaskId = getChildText(EObjectMetaDataFields.TASK_ID);
		String transportRequestId = getChildText(EObjectMetaDataFields.TR_ID);
		// Empty task and request IDs both mean no transport. With only a task ID the request ID
		// passed on may be empty or null.
		if (StringUtils.isEmpty(transportTaskId) && StringUtils.isEmpty(transportRequestId)) {
			return new CommitInfo(userName);
		}
		if (StringUtils.isEmpty(transportTaskId)) {
			return new CommitInfo(userName, transportRequestId, getChildText(EObjectMetaDataFields.TR_TEXT));
		} else {
			return new CommitInfo(userName, transportRequestId, transportTaskId,
					getChildText(EObjectMetaDataFields.TR_TEXT));
		}
	}

	/** Add modification for meta data. */
	private void addModification(CommitInfo commitInfo, Instant updateTime, UniqueAbapElementName element) {
		// CommitInfo is used as a hash key, so equal commit infos from different records share one
		// modification list.
		List<Modification> modificationsForCommitInfo = modificationsByCommitInfoMap.computeIfAbsent(commitInfo,
				k -> new ArrayList<>());

		modificationsForCommitInfo.add(new Modification(updateTime, element));
	}

	/**
	 * Iterates over all commits and collects the elements that are part of it. If
	 * the commit has no transport and the difference between two contiguous
	 * modifications is larger than {@link #maxCommitGapSeconds}, a new commit is
	 * started. Modifications belonging to a transport are never split.
	 * 
	 * @return the commit clusters
	 */
	public SortedSet<CommitCluster> buildCommitClusters() {
		SortedSet<CommitCluster> result = new TreeSet<>();

		// Each commit info is clustered on its own, so modifications of different users or
		// transports never share a cluster; the sorted set merges all results.
		for (CommitInfo commitInfo : modificationsByCommitInfoMap.keySet()) {
			result.addAll(buildCommitCluster(commitInfo));
		}

		return result;
	}

	/**
	 * Given a {@link CommitInfo}, iterate over all it's modifications and collect
	 * them into {@link CommitCluster}s depending on their time difference and
	 * whether they belong to a transport or not.
	 */
	private List<CommitCluster> buildCommitCluster(CommitInfo commitInfo) {
		List<CommitCluster> result = new ArrayList<>();

		List<Modification> commitInfoModifications = modificationsByCommitInfoMap.get(commitInfo);
		// Clustering walks modifications in time order, so the list is sorted in place here; gaps
		// are measured only between neighbours after this sort.
		commitInfoModifications.sort(Comparator.comparing(Modification::updateDate));

		CommitCluster cluster = null;
		Instant previousUpdateTime = null;
		for (Modification modification : commitInfoModifications) {
			Instant modificationUpdateTime = modification.updateDate();
			// The first modification compares against itself, giving a zero gap; the null cluster
			// alone forces the first cluster.
			if (previousUpdateTime == null) {
				previousUpdateTime = modificationUpdateTime;
			}

			// A new cluster starts for the first modification and whenever a transport-less gap
			// exceeds the limit. With a 600 s limit, modifications at 10:00, 10:05 and 10:20 give
			// two clusters: {10:00, 10:05} and {10:20}.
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
	 * Checks whether two modifications without transport have a longer time
	 * interval than the configured {@link #maxCommitGapSeconds} and therefore
	 * create two separate commits.
	 */
	private boolean isSeperateCommit(CommitInfo commitInfo, Instant previousModification, Instant currentModification) {
		// Whole seconds only; previous is never after current because the list is sorted, so the
		// gap is never negative.
		long gap = Duration.between(previousModification, currentModification).getSeconds();
		// Modifications carrying a transport always stay in one cluster however far apart they
		// are; only a gap strictly greater than the limit splits.
		return !commitInfo.hasTransport() && gap > maxCommitGapSeconds;
	}

	/**
	 * Function groups may have the RFC mode enabled that is explicitly accessible.
	 * If set, this operation return {@code true}, otherwise {@code false}. For
	 * other object types this operation returns {@code false}.
	 * 
	 * @throws GitBridgeException if no RFC enablement is known for the given
	 *                            function group
	 */
	public boolean isRfcEnabled(UniqueAbapElementName element) throws GitBridgeException {
		// Non-function-groups return false without a lookup, so a missing entry throws only for
		// function groups.
		if (element.getObjectType() != EAbapObjectType.FUGR) {
			return false;
		}
		var rfcEnabled = rfcEnablementMap.get(element);
		if (rfcEnabled == null) {
			throw new GitBridgeException("No RFC enabelment for " + element + " in object meta data found.");
		}
		return rfcEnabled;
	}

	/**
	 * For the given ABAP object path, this operation returns the meta data.
	 * Otherwise {@code null}.
	 */
	public AbapFileMetadata getMetadataForObject(String objectPath) {
		return objectPathsToMetadata.get(objectPath);
	}

	/** Represents a single modification of a file. */
	private record Modification(Instant updateDate, UniqueAbapElementName element) {

	}

}
