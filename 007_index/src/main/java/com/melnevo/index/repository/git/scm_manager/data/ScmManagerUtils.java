package com.melnevo.index.repository.git.scm_manager.data;

import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.index.merge_request.MergeRequestAnnotationInput;
import com.melnevo.index.merge_request.comments.comments.IReviewComment;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerUtils;
import com.melnevo.index.repository.git.common.CcpCommentUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.PairList;

public class ScmManagerUtils {

    /**
     * Builds the CI status for a pull request before pushing it to SCM-Manager.
     */
    public static ScmManagerCiStatus.CiStatus buildCiStatus(MergeRequestAnnotationInput input, MelnevoCommitLinkProvider linkProvider) {
        // Only the findings relevant for voting decide the CI status.
        int addedFindingsCountForVoting = input.getAddedFindingsForVoting().size();

        String targetUrl = linkProvider.createMergeRequestDetailsLink(input.mergeRequest.identifier);

        // The status name and type stay fixed so each push targets the same status entry.
        return new ScmManagerCiStatus.CiStatus("melnevo", "melnevo-findings", targetUrl,
                addedFindingsCountForVoting);
    }

    /**
     * Creates a list of pull request comments for the given review comments, with one inline comment for each diff
     * line that review comments were reported for.
     */
    public static List<ScmManagerPullRequestComments.PullRequestComment> createInlineCommentsFromFindings(
            List<IReviewComment> reviewComments, ScmManagerDiff.Diff diffs) {
        List<ScmManagerPullRequestComments.PullRequestComment> commentsToBeAdded = new ArrayList<>();

        Map<String, PairList<Integer, Integer>> pathToDiffRangesMap = diffs.getPathToDiffRightSideRangesMap();
        // The three maps are computed once for all findings; each only holds paths of non-deleted
        // files.
        Map<String, Map<Integer, Integer>> pathToDiffLinesMap = diffs.getPathToDiffLinesMap();
        Map<String, Map<Integer, String>> pathToLineDiffHunkMap = diffs.getPathToLineHunkMap();

        // create a list of inline comments to be added from all review comments found for each path
        Map<String, List<IReviewComment>> pathToFindings =
                reviewComments.stream().collect(Collectors.groupingBy(reviewComment -> reviewComment.getLocation().getUniformPath()));

        // Paths without a diff entry pass null maps; getInlineCommentsForPath returns no comments
        // for them.
        pathToFindings.forEach((path, findingsList) -> commentsToBeAdded.addAll(
                getInlineCommentsForPath(
                    path,
                    findingsList,
                    pathToDiffRangesMap.get(path),
                    pathToDiffLinesMap.get(path),
                    pathToLineDiffHunkMap.get(path))));

        return commentsToBeAdded;
    }

    /**
     * This method creates a list of SCM-Manager pull request comments for all findings contained in the given list of findings,
     * shifting the comments to the last commentable line if needed and grouping comments with the same line to avoid
     * multiple inline comments for the same line
     */
    private static List<ScmManagerPullRequestComments.PullRequestComment> getInlineCommentsForPath(
            String path,
            List<IReviewComment> reviewComments,
            PairList<Integer, Integer> diffRanges,
            Map<Integer, Integer> contextLinesMap,
            Map<Integer, String> lineToDiffHunkMap) {

        List<ScmManagerPullRequestComments.PullRequestComment> fileComments = new ArrayList<>();

        // Files not in the diff cannot take inline comments, so their findings are skipped here.
        if (diffRanges == null){
            return fileComments;
        }

        // group review comments with the same corresponding (diff)line to create a single inline comment
        Map<Integer, List<IReviewComment>> reviewCommentsByLine = reviewComments.stream()
                .collect(Collectors.groupingBy(finding ->
                        BitbucketServerUtils.getCorrespondingDiffLine(finding, diffRanges)));

        reviewCommentsByLine.forEach(((line, reviewCommentsForLine) -> {
            String text = CcpCommentUtils.createInlineCommentMarkdownContent(reviewCommentsForLine, false, line);
            Integer oldLine = null;
            // The old line number is only set for lines present in the old version; added lines
            // keep it null.
            if (contextLinesMap.containsKey(line)) {
                oldLine = contextLinesMap.get(line);
            }
            fileComments.add(
                    new ScmManagerPullRequestComments.PullRequestComment(text, path, lineToDiffHunkMap.get(line), line, oldLine));
        }));

        return fileComments;
    }
}
