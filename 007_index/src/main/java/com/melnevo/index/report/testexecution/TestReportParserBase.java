/*
 * Accumulates test executions reported by subclasses into import infos. Each execution's test path
 * is rewritten to sit under an optional path prefix before it is stored. resetState replaces the
 * collection, while the prefix from setPathPrefix survives resets. convertToImportInfos hands back
 * whatever has been collected since the last reset.
 */
package com.melnevo.index.report.testexecution;

import com.google.common.base.Preconditions;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoTestExecution;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.report.parser.IPathPrefixedReportParser;
import com.melnevo.index.report.parser.ReportParserBase;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Parser for test reports.
 */
public abstract class TestReportParserBase extends ReportParserBase implements IPathPrefixedReportParser {

	/** Prefix path that should be added to all test uniform paths. */
	private @Nullable String pathPrefix = null;
	/**
	 * Replaced rather than cleared on reset, so a previously returned instance keeps its entries.
	 */
	private ExternalAnalysisImportInfos importInfos = new ExternalAnalysisImportInfos();

	@Override
	protected void resetState() {
		super.resetState();
		// pathPrefix is deliberately left alone here and applies to later parses too.
		importInfos = new ExternalAnalysisImportInfos();
	}

	@Override
	protected ExternalAnalysisImportInfos convertToImportInfos() {
		// Returns the live collection itself, not a snapshot.
		return importInfos;
	}

	/**
	 * Reports a test execution with the given builder. Prepends the path prefix to test path.
	 */
	protected void reportTestExecution(TestExecution.Builder builder) {
		UniformPath testExecutionPath = prependPathPrefixToTestExecutionPath(builder.getUniformPath(), pathPrefix);

		// The builder is rebuilt with the prefixed path, so the built execution and the info key
		// use the same path.
		builder = builder.fromBuilder(testExecutionPath);
		importInfos.addInfo(new ExternalAnalysisImportInfoTestExecution(testExecutionPath.toString(), builder.build(),
				false));
	}

	private static UniformPath prependPathPrefixToTestExecutionPath(UniformPath testPath,
																	@Nullable String pathPrefix) {
		// Throws IllegalArgumentException for any path that is not a test execution path.
		Preconditions.checkArgument(testPath.isTestExecutionPath());
		if (pathPrefix == null) {
			return testPath;
		}

		// Builds the test execution root, then the relative prefix path, then the sub path taken
		// from the original test path.
		return UniformPath.testExecutionRoot()
				.resolve(UniformPathCompatibilityUtil.convertRelative(pathPrefix))
				.resolve(testPath.getSubPath(0));
	}

	@Override
	public void setPathPrefix(@Nullable String pathPrefix) {
		// Affects only executions reported after this call; earlier ones keep their paths.
		this.pathPrefix = pathPrefix;
	}

}
