/*
 * Serves the files changed by a set of commits, each annotated with the commit types and external
 * analysis result types recorded for its path in the repository log. getAffectedFilesForCommits
 * parses the optional type filter and resolves the commits. It reads their repository log file
 * entries to count entries per type and to group types by uniform path. It then keeps the affected
 * files whose path carries the requested type. The CSV endpoint reuses that result and writes one
 * row per file. ElementChurnWithCommitTypes adds the two type sets to a churn element for JSON
 * output.
 */
package com.melnevo.service.repository;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.external.status.EExternalAnalysisResultType;
import com.melnevo.index.findings.calculation.AffectedFilesUtils;
import com.melnevo.index.findings.calculation.TokenElementChurnWithOriginInfo;
import com.melnevo.index.repository.ECommitType;
import com.melnevo.index.repository.RepositoryLogFileEntry;
import com.melnevo.index.repository.RepositoryLogFileIndex;
import com.melnevo.index.repository.history.EChangeEntryOrigin;
import com.melnevo.index.repository.history.EElementHistoryChangeType;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.util.CsvServiceUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.supercsv.io.CsvListWriter;

/**
 * Service methods for affected files linked to a commit.
 */
@Path("api/projects/{project}/commits/affected-files")
public class AffectedFilesService extends ApiBase {

	/**
	 * Shared by both endpoints so their type parameter is documented identically.
	 */
	private static final String TYPE_PARAMETER_DESCRIPTION = "The commit type or subtype to include in the response. One of ECommitType or EExternalAnalysisResultType. "
			+ "For regular code commits, the type is 'CODE_COMMIT', which is also the default value.";

	/** Returns all affected files for the given commit, along with the commit types that affected them. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get affected files by commits",
			description = "Returns a wrapper object with repository log file entries for commits, i.e. the association between files and repository log entries. " +
					"The returned typeCounts mapping will always count the entries across all types (not just the passed one)",
			tags = {"Project", "Test Gap Analysis"})
	public AffectedFiles getAffectedFilesForCommits(
			@QueryParam("commit") List<UnresolvedCommitDescriptor> commits,
			@Parameter(description = TYPE_PARAMETER_DESCRIPTION)
			@QueryParam("type")
			@Nullable
			String typeOrSubType
	) throws StorageException {

		// Both stay null when no filter is given, which turns off filtering below.
		ECommitType type = null;
		EExternalAnalysisResultType subType = null;
		if (typeOrSubType != null) {
			// The same string is tried against both enums. A name valid in only one enum leaves
			// the other null, and the filter later matches whichever one is set.
			type = EnumUtils.valueOf(ECommitType.class, typeOrSubType);
			subType = EnumUtils.valueOf(EExternalAnalysisResultType.class, typeOrSubType);
			if (type == null && subType == null) {
				// A name found in neither enum is rejected with a 400 response instead of matching
				// nothing.
				throw new BadRequestException(
						"Unknown type, expected one of ECommitType or EExternalAnalysisResultType but was: " +
								typeOrSubType);
			}
		}

		// Resolving a descriptor may throw, hence mapWithException. Both lookups below use this
		// one resolved list, so they see the same commits.
		List<CommitDescriptor> resolvedCommits = CollectionUtils.mapWithException(commits, this::resolve);
		List<RepositoryLogFileEntry> logFileEntries =
				openProjectIndex(RepositoryLogFileIndex.class, null).getEntriesByCommits(resolvedCommits);

		// type is passed as is, so it is null here when no filter was given or the filter named
		// only an external analysis result type.
		List<TokenElementChurnWithOriginInfo> affectedFiles =
				AffectedFilesUtils.getAffectedFiles(getProjectStorageSystem(), resolvedCommits, type);
		CounterSet<String> typeCounts = new CounterSet<>();
		SetMap<String, ECommitType> typesByUniformPath = new SetMap<>();
		SetMap<String, EExternalAnalysisResultType> subTypesByUniformPath = new SetMap<>();
		// Each log entry is counted under its subtype if it has one, otherwise under its commit
		// type, so no entry counts twice. typeCounts covers all entries regardless of the filter.
		logFileEntries.forEach(fileEntry -> {
			if (fileEntry.getSubType() != null) {
				typeCounts.inc(fileEntry.getSubType().name());
				// Paths are keyed by this string form so they can be matched against the affected
				// files' uniform path strings below.
				subTypesByUniformPath.add(fileEntry.getUniformPath().toStringAsMigrationFrontier(),
						fileEntry.getSubType());
			} else {
				typeCounts.inc(fileEntry.getCommitType().name());
				typesByUniformPath.add(fileEntry.getUniformPath().toStringAsMigrationFrontier(),
						fileEntry.getCommitType());
			}
		});

		List<ElementChurnWithCommitTypes> entries = new ArrayList<>();
		for (TokenElementChurnWithOriginInfo affectedFile : affectedFiles) {
			// Without a filter every affected file is kept. Otherwise a file is kept only if its
			// path's log entries include the requested commit type or the requested subtype. For
			// example, filtering for a subtype drops a file whose entries carry only commit types.
			if (typeOrSubType == null || ((type != null && typesByUniformPath.getCollectionOrEmpty(affectedFile.getUniformPath()).contains(type)) || (subType != null && subTypesByUniformPath.getCollectionOrEmpty(
					affectedFile.getUniformPath()).contains(subType)))) {

				// Each kept file gets the full type sets of its path, not just the filtered type.
				// A path with no log entries gets empty sets.
				entries.add(new ElementChurnWithCommitTypes(affectedFile,
						typesByUniformPath.getCollectionOrEmpty(affectedFile.getUniformPath()),
						subTypesByUniformPath.getCollectionOrEmpty(affectedFile.getUniformPath())));
			}
		}
		return new AffectedFiles(entries, typeCounts);
	}

	/** Returns all affected files for the given commit along with the commit types that affected them as CSV. */
	@GET
	@Path("csv")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get affected files for the given commits as CSV",
			description = "Returns repository log file entries for commits, i.e. the association between files and repository log entries.",
			tags = {"Project", "Test Gap Analysis"})
	public Response getAffectedFilesCsv(
			@QueryParam("commit") List<UnresolvedCommitDescriptor> commits,
			@Parameter(description = TYPE_PARAMETER_DESCRIPTION)
			@QueryParam("type")
			@Nullable
			String typeOrSubType
	) throws StorageException {

		// Validation and filtering match the JSON endpoint, so an unknown type fails before any
		// CSV is written.
		AffectedFiles affectedFiles = getAffectedFilesForCommits(commits, typeOrSubType);

		// The raw type string goes into the file name; with no type, Java string concatenation
		// renders it as affected-files-null.
		return CsvServiceUtils.createCsvResponse("affected-files-" + typeOrSubType,
				writer -> createCsvWriter(affectedFiles, writer));
	}

	private static void createCsvWriter(AffectedFiles affectedFiles, CsvListWriter csvListWriter) throws IOException {
		// Only path, human-readable change origin and change type display name are written; the
		// commit type and subtype sets are not.
		csvListWriter.writeHeader("Path", "Change Origin", "Change Type");

		for (ElementChurnWithCommitTypes affectedFile : affectedFiles.affectedFiles) {
			csvListWriter.write(affectedFile.getUniformPath(), affectedFile.getChangeEntryOrigin().getHumanReadableName(),
					affectedFile.getChangeType().displayName);
		}
	}

	/** Wrapper class for returning affected files and for counting the number of entries by type. */
	public record AffectedFiles(List<ElementChurnWithCommitTypes> affectedFiles, CounterSet<String> typeCounts) {
	}

	/**
	 * {@link TokenElementChurnWithOriginInfo} with commitType, for the API.
	 */
	public static class ElementChurnWithCommitTypes extends TokenElementChurnWithOriginInfo {

		private static final long serialVersionUID = 1L;

		private static final String COMMIT_TYPES_PROPERTY = "commitTypes";
		private static final String SUB_TYPES_PROPERTY = "subTypes";

		/** Gained commit types from repository log entries. */
		@JsonProperty(COMMIT_TYPES_PROPERTY)
		private final Set<ECommitType> commitTypes;

		/** Gained analysis upload types from repository log entries. */
		@JsonProperty(SUB_TYPES_PROPERTY)
		private final Set<EExternalAnalysisResultType> subTypes;

		/** Constructor */
		@SuppressWarnings("hiding")
		@JsonCreator
		public ElementChurnWithCommitTypes(
				@JsonProperty("commit")
				CommitDescriptor commit,
				@JsonProperty("latestCommitWithFilePresent")
				CommitDescriptor latestCommitWithFilePresent,
				@JsonProperty("introductionCommit")
				CommitDescriptor introductionCommit,
				@JsonProperty("uniformPath")
				String uniformPath,
				@JsonProperty("changeType")
				EElementHistoryChangeType changeType,
				@JsonProperty("changeEntryOrigin")
				EChangeEntryOrigin changeEntryOrigin,
				@JsonProperty("originPath")
				@Nullable
				String originPath,
				@JsonProperty("originCommit")
				@Nullable
				CommitDescriptor originCommit,
				@JsonProperty(COMMIT_TYPES_PROPERTY)
				Set<ECommitType> commitTypes,
				@JsonProperty(SUB_TYPES_PROPERTY)
				Set<EExternalAnalysisResultType> subTypes) {
			super(commit, latestCommitWithFilePresent, introductionCommit, uniformPath, changeType, changeEntryOrigin,
					originPath, originCommit);
			// Sets passed in go through emptyIfNull, so toString and JSON output read these fields
			// without a null check.
			this.commitTypes = CollectionUtils.emptyIfNull(commitTypes);
			this.subTypes = CollectionUtils.emptyIfNull(subTypes);
		}

		/** Constructor with {@link TokenElementChurnWithOriginInfo}. */
		public ElementChurnWithCommitTypes(TokenElementChurnWithOriginInfo element, Set<ECommitType> commitTypes,
										   Set<EExternalAnalysisResultType> subTypes) {
			// Copies every churn field from the given element and attaches the type sets.
			this(element.getCommit(), element.getLatestCommitWithFilePresent(), element.getIntroductionCommit(),
					element.getUniformPath(), element.getChangeType(), element.getChangeEntryOrigin(), element.getOriginPath(),
					element.getOriginCommit(), commitTypes, subTypes);
		}

		/** {@inheritDoc} */
		@Override
		public String toString() {
			// The text includes commitTypes but not subTypes or changeEntryOrigin.
			return MoreObjects.toStringHelper(this).add("uniformPath", getUniformPath())
					.add("changeType", getChangeType()).add("commit", getCommit())
					.add("latestCommitWithFilePresent", getLatestCommitWithFilePresent())
					.add("introductionCommit", getIntroductionCommit()).add("originPath", getOriginPath())
					.add("originCommit", getOriginCommit()).add(COMMIT_TYPES_PROPERTY, commitTypes).toString();
		}
	}
}
