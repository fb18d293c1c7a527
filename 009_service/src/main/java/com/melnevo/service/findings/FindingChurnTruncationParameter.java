package com.melnevo.service.findings;

import com.melnevo.index.tracking.FindingChurnList;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

/** Stores the parameters that are shared by API methods for finding-churn services */
public class FindingChurnTruncationParameter {

	/** Cap results to at most this number of findings */
	@QueryParam("max")
	@Parameter(description = "Maximum number of findings to return per category. If set to 0 all entries will be omitted and only relevant metadata is returned. If set to a negative value, all relevant entries are returned.")
	@DefaultValue("-1")
	int maxFindings = -1;

	/** Apply the capping of findings to the given finding churn list. */
	public void truncate(FindingChurnList findingChurn) {
		// The -1 default and any negative value skip truncation; 0 keeps only metadata, e.g. max=5
		// keeps up to 5 findings per category.
		if (this.maxFindings >= 0) {
			findingChurn.truncate(this.maxFindings);
		}
	}
}
