/*
 * Holds what the execution server keeps about a started Clang-Tidy analysis: where to report
 * completion, the project and commit, and the request parameters. The first three may be null.
 * Being Serializable, it can be stored in the context index.
 */
package com.melnevo.index.findings.clangtidy.outsourced_analysis.execution_server;

import com.melnevo.index.findings.clangtidy.outsourced_analysis.ClangTidyOutsourcedAnalysisRequestParameters;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Holds the context of an outsourced clang-tidy analysis started on the execution server.
 */
@IndexValueClass
public record ClangTidyOutsourcedAnalysisContext(
		@Nullable String returnAddress,
		@Nullable IProjectId projectId,
		@Nullable UnresolvedCommitDescriptor commit,
		ClangTidyOutsourcedAnalysisRequestParameters parameters)
		implements Serializable {

	/**
	 * A fixed serial version stops Java from computing a different ID whenever the record's shape
	 * changes compatibly.
	 */
	private static final long serialVersionUID = 1L;
}
