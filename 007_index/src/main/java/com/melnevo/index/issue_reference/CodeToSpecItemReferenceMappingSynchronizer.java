package com.melnevo.index.issue_reference;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.index.comment_analysis.Comment;
import com.melnevo.index.requirements_tracing.index.SpecItemUnmanagedKeysHistoryIndex;
import com.melnevo.index.resource.issue_reference.EIssueReferenceType;
import com.melnevo.index.resource.issue_reference.IssueReference;
import com.melnevo.index.testimpact.CodeToTestPathsMapIndex;
import com.melnevo.index.testimpact.TestImplementation;
import com.melnevo.index.testimpact.TestImplementationIndex;
import com.melnevo.wia.MelnevoIssueId;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * This analysis step synchronizes the index of references of the type spec item ({@link SpecItemCodeReferenceIndex})
 * for a given connector.
 * This means that the index is updated with the references of the current revision for the given connector.
 * Spec item ids are extracted from comments based on the defined pattern and stored in the index. The step also stores
 * the offset and line number of the comment and the code entity the comment belongs to.
 *
 * Please note: You may define multiple connectors per project.
 */
public class CodeToSpecItemReferenceMappingSynchronizer
		extends CodeToReferenceMappingSynchronizerBase {
	private static final Logger LOGGER = LogManager.getLogger();

	/** parameter name for {@link #specItemIdPatternParameter} */
	public static final String SPEC_ITEM_ID_PATTERN_PARAMETER = "spec-item-id-pattern";

	/**
	 * A regular expression to identify spec item ids in a comment. It must contain at least one capturing group; the
	 * non-empty text matched by each group is used as a spec item id.
	 */
	@StepParameter(SPEC_ITEM_ID_PATTERN_PARAMETER)
	private String specItemIdPatternParameter;

	/** Stores the code references of spec items. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SpecItemCodeReferenceIndex specItemCodeReferenceIndex;

	/** gives access to the issue references of the previous revision. */
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private IssueReferenceIndex oldIssueReferenceIndex;

	/** provides access to the mapping of code elements to test paths */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CodeToTestPathsMapIndex codeToTestPathsMapIndex;

	/** provides access to the test implementation of all tests */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TestImplementationIndex testImplementationIndex;

	/** Is updated with the code references of the changed spec items. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SpecItemUnmanagedKeysHistoryIndex specItemUnmanagedKeysHistoryIndex;

	/** links in the form {@link MelnevoIssueId}-> {@link SpecItemCodeReference} */
	private final Map<MelnevoIssueId, ArrayList<SpecItemCodeReference>> codeReferencesByIssueReferenceId = new HashMap<>();

	/** Added to the token line number to obtain the line number of a comment. */
	private static final int LINE_NUMBER_OFFSET = 1;

	/**
	 * File path to raw start offset of a test implementation to its test path; filled once per run
	 * before comments are scanned.
	 */
	private TwoDimHashMap<String, Integer, String> testsByFileAndStartOffset;

	@Override
	public void execute() throws SolmeRioException {
		Pattern specItemIdPattern = Pattern.compile(specItemIdPatternParameter);

		// Must be loaded before references are collected, because findTestUniformPath reads this
		// map for each comment.
		testsByFileAndStartOffset = preloadTests(contentDelta.getAddedOrChangedKeysAsStrings());

		PairList<String, ArrayList<IssueReference>> uniformPathsWithIssueReferences =
				getUniformPathsIssueReferences(specItemIdPattern);

		storeIssueReferences(uniformPathsWithIssueReferences);
		removeValuesFromIssueReferenceIndex();
		// Runs last because it reads the previous revision's references and the code references
		// gathered while collecting.
		storeCodeReferences();
	}

	@Override
	protected EIssueReferenceType getIssueReferenceType() {
		return EIssueReferenceType.SPEC_ITEM;
	}

	private TwoDimHashMap<String, Integer, String> preloadTests(List<String> uniformPaths) throws StorageException {
		TwoDimHashMap<String, Integer, String> testsByFileAndStartOffset = new TwoDimHashMap<>();
		List<String> allPotentialTests = codeToTestPathsMapIndex.getFlatListOfContainedTestPaths(uniformPaths);
		List<TestImplementation> allTestImplementations =
				testImplementationIndex.getTestImplementations(allPotentialTests);

		CollectionUtils.forEach(allPotentialTests, allTestImplementations,
				(testUniformPath, testImplementation) -> {
					if (testImplementation == null) {
						// Missing test details are logged and skipped so one inconsistent entry
						// does not abort the whole step.
						LOGGER.error("No test details found for " + testUniformPath + "!");
						return;
					}
					testsByFileAndStartOffset.putValue(testImplementation.getLocation().getUniformPath(),
							testImplementation.getLocation().getRawStartOffset(), testUniformPath);
				});
		return testsByFileAndStartOffset;
	}

	@Override
	protected void createIssueReferenceForIssueReferenceIdInComment(String issueReferenceId, String uniformPath,
																	Map<String, List<OffsetBasedRegion>> regionsByReferenceId,
																	Comment comment,
																	List<ShallowEntity> entities,
																	List<ShallowEntity> nonPreprocessedEntities) {
		createIssueReference(issueReferenceId, uniformPath, regionsByReferenceId, comment.getToken().getOffset());
		CommentEntities commentEntities =
				mapCommentToEntity(entities, nonPreprocessedEntities, comment, uniformPath);
		// A code reference is only recorded when the comment maps to an entity in both the
		// preprocessed and the raw entity trees; the issue reference above is stored regardless.
		if (commentEntities.commentEntity != null && commentEntities.nonPreprocessedCommentEntity != null) {
			String testUniformPath = findTestUniformPath(uniformPath, commentEntities.commentEntity);
			addCodeReferenceIntoMap(issueReferenceId, uniformPath, regionsByReferenceId,
					comment.getToken().getOffset(), comment.getToken().getLineNumber() + LINE_NUMBER_OFFSET,
					testUniformPath, commentEntities);
		}
	}

	private String findTestUniformPath(String uniformPath, ShallowEntity commentEntity) {
		// Walks up from the comment's entity to the first non-module entity whose start offset
		// matches a known test; null if none does.
		return ShallowEntityTraversalUtils.findEntityOrParentEntity(commentEntity,
						entity -> entity.getType() != EShallowEntityType.MODULE &&
								testsByFileAndStartOffset.containsKey(uniformPath, entity.getStartOffset()))
				.map(shallowEntity -> testsByFileAndStartOffset.getValue(uniformPath, shallowEntity.getStartOffset()))
				.orElse(null);
	}

	/**
	 * Maps the comment to the entity it belongs to, both in the preprocessed and the non-preprocessed entities.
	 */
	private static CommentEntities mapCommentToEntity(List<ShallowEntity> entities,
													  List<ShallowEntity> nonPreprocessedEntities,
													  Comment currentComment,
													  String uniformPath) {
		ShallowEntity commentEntity = SpecItemEntityExtractor.getSpecItemEntity(currentComment.getToken(),
				entities, uniformPath);
		ShallowEntity nonPreprocessedCommentEntity = SpecItemEntityExtractor.getSpecItemEntity(currentComment.getToken(),
				nonPreprocessedEntities, uniformPath);
		return new CommentEntities(commentEntity, nonPreprocessedCommentEntity);
	}

	/**
	 * Add codereference to map.
	 */
	private void addCodeReferenceIntoMap(String issueReferenceId, String uniformPath,
										 Map<String, List<OffsetBasedRegion>> regionsByReferenceId,
										 int commentOffset, int commentLineNumber,
										 String testUniformPath, CommentEntities commentEntities) {
		List<SpecItemCodeReference> codeReferences =
				codeReferencesByIssueReferenceId.computeIfAbsent(
						new MelnevoIssueId(connectorId, issueReferenceId), key -> new ArrayList<>());
		// Only the first region of the id within this comment is kept for the code reference,
		// unlike the issue reference which keeps all.
		codeReferences.add(new SpecItemCodeReference(uniformPath,
				SpecItemCodeReference.ReferencedShallowEntity.fromShallowEntity(commentEntities.commentEntity),
				SpecItemCodeReference.ReferencedShallowEntity.fromShallowEntity(commentEntities.nonPreprocessedCommentEntity),
				Pair.createPair(commentOffset, regionsByReferenceId.get(issueReferenceId).get(0)),
				commentLineNumber, testUniformPath));
	}

	/**
	 * Updates the spec item code reference index for this commit
	 * - adds all references from the updated files
	 * - removes all old references from the updated files which are no longer existing
	 */
	private void storeCodeReferences() throws StorageException {
		List<String> updatedUniformPaths = contentDelta.getAllKeysAsStrings();

		// Ids referenced in the previous revision from any touched path are included so that
		// references now gone, including from deleted files, get removed.
		Set<MelnevoIssueId> specItemIdsThatNeedUpdate =
				oldIssueReferenceIndex.getIssueReferences(updatedUniformPaths).stream()
						.filter(Objects::nonNull)
						.flatMap(Collection::stream)
						.filter(this::referenceIsFromThisSynchronizer)
						.map(IssueReference::getId)
						.collect(Collectors.toSet());
		specItemIdsThatNeedUpdate.addAll(codeReferencesByIssueReferenceId.keySet());

		Set<String> removedIds = specItemCodeReferenceIndex.updateSpecItemCodeReferences(
				new HashSet<>(updatedUniformPaths), new ArrayList<>(specItemIdsThatNeedUpdate),
				codeReferencesByIssueReferenceId);

		// The history is updated with the current state of every affected spec item at the
		// commit's timestamp, together with the ids the update removed.
		specItemUnmanagedKeysHistoryIndex.updateSpecItemCodeReferences(specItemCodeReferenceIndex
						.getSpecItemCodeReferencesBySpecItemIds(specItemIdsThatNeedUpdate.stream()
								.map(MelnevoIssueId::getInternalId)
								.collect(Collectors.toSet())), getSchedulingCommit().getTimestamp(),
				removedIds);
	}

	/**
	 * Holds the entity a comment belongs to in the preprocessed and in the raw shallow parse;
	 * either may be null.
	 */
	private static class CommentEntities {
		private final ShallowEntity commentEntity;
		private final ShallowEntity nonPreprocessedCommentEntity;

		public CommentEntities(ShallowEntity commentEntity, ShallowEntity nonPreprocessedCommentEntity) {
			this.commentEntity = commentEntity;
			this.nonPreprocessedCommentEntity = nonPreprocessedCommentEntity;
		}
	}
}
