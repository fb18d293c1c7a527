package com.melnevo.index.findings.calculation;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.TrackedFinding;

/** Pagination options to be used by FindingsListOptions in rest endpoints. */
public class FindingsPaginationOptions {

	/**
	 * Default page size, also spliced into the parameter descriptions so the documented and
	 * applied limits stay equal.
	 */
	private static final int FINDINGS_LIMIT = 300;

	/** Name of the parameter that disables the pagination. */
	public static final String NO_PAGINATION_PARAMETER_NAME = "all";

	/** Index (0 based) of the first finding to return. */
	@QueryParam("start")
	@DefaultValue("0")
	@io.swagger.v3.oas.annotations.Parameter(
			description = "If this parameter is given, the findings returned will start from this index (0 based), i.e. the "
					+ "first start findings in the list (for current sorting) will be skipped.")
	private int startIndex;

	/** Maximum number of findings to return. */
	@QueryParam("max")
	@DefaultValue(FindingsPaginationOptions.FINDINGS_LIMIT + "")
	@io.swagger.v3.oas.annotations.Parameter(
			description = "Limits the number of findings returned. If also the parameter 'all' is used, the limit is ignored. "
					+ "Providing no limit will use the default limit of " + FindingsPaginationOptions.FINDINGS_LIMIT + ".")
	private int maxResult;

	/**
	 * Overrides maxResult; when true the page runs to the end of the list and no next start index
	 * is reported.
	 */
	@QueryParam(FindingsPaginationOptions.NO_PAGINATION_PARAMETER_NAME)
	@io.swagger.v3.oas.annotations.Parameter(
			description = "If this is true, the finding list is not truncated to " + FindingsPaginationOptions.FINDINGS_LIMIT + " elements.")
	private boolean allFindings;

	/**
	 * Returns a fresh copy of one page so callers may modify it without touching the input. With
	 * 1000 findings, start 300 and max 300, this gives indices 300 to 599.
	 */
	public <T extends TrackedFinding> List<T> selectFindingsRange(List<T> findings) {
		int start = startIndex;
		// ensure that the maximum number of findings which can be returned end before the last finding
		int end = start + maxResult;
		// Clamping keeps subList in bounds when the page reaches past the last finding, e.g. start
		// 900 and max 300 on 1000 findings ends at 1000.
		end = Math.min(end, findings.size());
		if (allFindings) {
			end = findings.size();
		}

		// A start at or past the end, such as start 1200 on 1000 findings, gives an empty page
		// instead of an exception from subList.
		if (start >= end) {
			return new ArrayList<>();
		}
		return new ArrayList<>(findings.subList(start, end));
	}

	/**
	 * Instance for internal callers that want every finding; startIndex stays 0 and maxResult
	 * stays 0, which allFindings overrides.
	 */
	public static FindingsPaginationOptions all() {
		FindingsPaginationOptions paginationOptions = new FindingsPaginationOptions();
		paginationOptions.allFindings = true;
		return paginationOptions;
	}

	/**
	 * Calculates the index of the first finding that will be returned in the next page of findings based on the
	 * {@link FindingsPaginationOptions#startIndex} and the {@link FindingsPaginationOptions#maxResult}. If all
	 * findings have been requested, it returns {@code null}.
	 */
	public @Nullable Integer getNextStartIndex() {
		if (allFindings) {
			return null;
		}
		// This value is not capped at the list size, so a caller may get an index past the last
		// finding, e.g. 300 + 300 = 600 for 450 findings.
		return startIndex + maxResult;
	}
}
