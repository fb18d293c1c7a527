/*
 * Builds a CSV download response from a container of search results, with one of four column
 * layouts picked by the query type. createCsv only dispatches on the type, and each export method
 * hands CsvServiceUtils.createCsvResponse a name and a writer callback. That callback writes a
 * header row and then one row per result. Every row reads only the first info of its result and
 * casts it to the info class that matches the layout.
 */
package com.melnevo.service.search;

import com.melnevo.service.framework.util.CsvServiceUtils;
import com.melnevo.service.search.SearchQuery.EQueryType;
import com.melnevo.service.search.result.CodeResultInfo;
import com.melnevo.service.search.result.CommitResultInfo;
import com.melnevo.service.search.result.FileResultInfo;
import com.melnevo.service.search.result.IssueResultInfo;
import com.melnevo.service.search.result.SearchResult;

import jakarta.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Contains several methods to format and create CSV downloads for search results.
 */
class SearchResultsCsvBuilder {

	/**
	 * A switch expression over an enum must be exhaustive, so a new EQueryType constant will not
	 * compile until it gets a case here. No default branch exists.
	 */
	static Response createCsv(SearchResultContainer results, EQueryType source) throws StorageException {
		return switch (source) {
			case CODE -> exportCodeResultsCsv(results);
			case FILES -> exportFileResultsCsv(results);
			case COMMITS -> exportCommitResultsCsv(results);
			case ISSUES -> exportIssueResultsCsv(results);
		};
	}

	private static Response exportIssueResultsCsv(SearchResultContainer results) throws StorageException {
		return CsvServiceUtils.createCsvResponse("issue-results", csvListWriter -> {
			csvListWriter.writeHeader("Project", "Issue Id", "Status", "Subject");
			for (SearchResult result : results.getResults()) {
				// The caller must pass only issue results, and each must have at least one info.
				// Any later infos of a result are not exported.
				IssueResultInfo issueInfo = (IssueResultInfo) result.getInfos().get(0);
				csvListWriter.write(result.getProject(), issueInfo.getIssue().getId(),
						issueInfo.getIssue().getStatus(), issueInfo.getIssue().getSubject());
			}
		});
	}

	private static Response exportCodeResultsCsv(SearchResultContainer results) throws StorageException {
		return CsvServiceUtils.createCsvResponse("code-results", csvListWriter -> {
			csvListWriter.writeHeader("Project", "File", "Content");
			for (SearchResult result : results.getResults()) {
				CodeResultInfo codeResultInfo = (CodeResultInfo) result.getInfos().get(0);
				// The File column is filled from the result's URL rather than from a path field.
				// Content is the text of the first code info.
				csvListWriter.write(result.getProject(), result.getUrl(), codeResultInfo.getText());
			}
		});
	}

	private static Response exportFileResultsCsv(SearchResultContainer results) throws StorageException {
		return CsvServiceUtils.createCsvResponse("file-results", csvListWriter -> {
			csvListWriter.writeHeader("Project", "Path");
			for (SearchResult result : results.getResults()) {
				FileResultInfo fileInfo = (FileResultInfo) result.getInfos().get(0);
				// Unlike the other layouts, the path is read straight from a public field of the
				// file info.
				csvListWriter.write(result.getProject(), fileInfo.path);
			}
		});
	}

	private static Response exportCommitResultsCsv(SearchResultContainer results) throws StorageException {
		return CsvServiceUtils.createCsvResponse("commit-results", csvListWriter -> {
			csvListWriter.writeHeader("Project", "Commit String", "Author", "Message");
			for (SearchResult result : results.getResults()) {
				CommitResultInfo commitResultInfo = (CommitResultInfo) result.getInfos().get(0);
				// All three commit columns come from the same log entry: its commit, its author
				// and its message.
				csvListWriter.write(result.getProject(), commitResultInfo.getLogEntry().getCommit(),
						commitResultInfo.getLogEntry().getAuthor(), commitResultInfo.getLogEntry().getMessage());
			}
		});
	}
}
