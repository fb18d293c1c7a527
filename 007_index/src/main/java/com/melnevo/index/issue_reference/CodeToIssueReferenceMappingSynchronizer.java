package com.melnevo.index.issue_reference;

import com.melnevo.core.analysis.StepParameter;
import com.melnevo.index.comment_analysis.Comment;
import com.melnevo.index.resource.issue_reference.EIssueReferenceType;
import com.melnevo.index.resource.issue_reference.IssueReference;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * This analysis step synchronizes the index of references of the type issue ({@link IssueReferenceIndex}) for a given connector.
 * This means that the index is updated with the references of the current revision for the given connector.
 * Issue Ids are extracted from comments based on the defined pattern and stored in the index.
 *
 * Please note: You may define multiple connectors per project.
 */
public class CodeToIssueReferenceMappingSynchronizer
		extends CodeToReferenceMappingSynchronizerBase {

	/** Parameter name for {@link #issueIdInCommentPattern} */
	public static final String ISSUE_ID_IN_COMMENT_PATTERN_PARAMETER = "issue-id-in-comment-pattern";

	/**
	 * Defines the pattern to find issue references. It must contain at least one capturing group; the non-empty text
	 * matched by each group is considered an issue ID. You might want to include known prefixes for your issue ids in
	 * this pattern, otherwise many incorrect IDs will be detected because comments may contain all kinds of textual
	 * labels.
	 */
	@StepParameter(ISSUE_ID_IN_COMMENT_PATTERN_PARAMETER)
	private static String issueIdInCommentPattern;

	@Override
	public void execute() throws SolmeRioException {
		// Compiled on every run; a pattern without a capturing group passes here and only fails
		// once the first comment is scanned in getGroupMatches.
		Pattern issueIdPattern = Pattern.compile(issueIdInCommentPattern);

		PairList<String, ArrayList<IssueReference>> uniformPathsWithIssueReferences = getUniformPathsIssueReferences(
				issueIdPattern);
		// Storing must come before removing deleted files so both steps see the same index state
		// for paths that appear in only one of the two lists.
		storeIssueReferences(uniformPathsWithIssueReferences);
		removeValuesFromIssueReferenceIndex();
	}

	@Override
	protected EIssueReferenceType getIssueReferenceType() {
		return EIssueReferenceType.ISSUE;
	}

	@Override
	protected void createIssueReferenceForIssueReferenceIdInComment(String issueReferenceId, String uniformPath,
																	Map<String, List<OffsetBasedRegion>> regionsByReferenceId,
																	Comment comment,
																	List<ShallowEntity> entities,
																	List<ShallowEntity> nonPreprocessedEntities) {
		// Only the comment offset is needed here; issue references carry no code entity, so the
		// entity lists are ignored.
		createIssueReference(issueReferenceId, uniformPath, regionsByReferenceId, comment.getToken().getOffset());
	}

}
