/*
 * Rewrites compile-command entries in the external-analysis-results store into their new form
 * during the step to storage version 123. The constructor maps stored class names to local V123,
 * V48, V66 and related classes. migrateValue filters each entry in three stages: by key (the
 * commit marker, a partition##path split, a CODE uniform path), then by a parse that looks for
 * either compile-command class, and only then deserializes through classNameMigrator. If the root
 * is a MigratedV48ExternalAnalysisResults with a list under the compile-command class name, each
 * element is rebuilt by migrateCompileCommandResult, the list is put back, and the object is
 * serialized again. Every other path returns the original bytes.
 */
package com.melnevo.index.migration.v123_compile_commands;

import com.melnevo.core.migration.store.BranchBasedStoreBatchMigratorBase;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.index.migration.ClassNameMigrator;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42CommitAssociatedObjectBase;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42CommitDescriptor;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42ParentedCommitDescriptor;
import com.melnevo.index.migration.v101_testdetails.migrated.V101ExternalAnalysisCommitInfo;
import com.melnevo.index.migration.v48_external_analysis_result.migrated.MigratedV48ExternalAnalysisResult;
import com.melnevo.index.migration.v48_external_analysis_result.migrated.MigratedV48ExternalAnalysisResults;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48Assessment;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48ByteArrayWrapper;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48CoverageProbeBase;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48DecisionProbe;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48DecisionProbeConfiguration;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48DetachedFinding;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48ETrafficLightColor;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48ElementLocation;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48ExternalDependencyInfo;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48ExternalProcessStepInfo;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48IndexFinding;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48KeyDelta;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48LineCoverageInfo;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48McDcCondition;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48PairList;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48ProbeCoverageInfo;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48SimpleStatementCoverageProbe;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48StatementPathElement;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48StorageKey;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48TextRegionLocation;
import com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated.V66IntList;
import com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated.V66ManagedIntArray;
import com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated.V66TestDetails;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * This migration migrates the stored CompilationCommand and
 * {@link org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultCompileCommand} to their new
 * formats.
 */
@ThreadSafe
public class MigrateVersion123CompileCommands extends BranchBasedStoreBatchMigratorBase {

	/**
	 * Class name under which the class is remapped for deserialization and serialization.
	 */
	@SuppressWarnings("deprecation")
	private static final String COMPILE_COMMAND_RESULT_CLASS = "org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultCompileCommand";

	/**
	 * Marker for keys of external analysis commit entries.
	 */
	private static final String EXTERNAL_ANALYSIS_COMMIT_KEY = "#-#commit#-#";

	/**
	 * Separator between partition and path in a key.
	 */
	private static final String PARTITION_SEPARATOR = "##";

	/**
	 * The migration to map objects to the right own classes.
	 */
	private final ClassNameMigrator classNameMigrator = new ClassNameMigrator();

	/**
	 * Fills classNameMigrator before any value is migrated; migrateValue both reads and writes
	 * through it, so the classes a relevant value may contain are registered here. The arguments
	 * to super are passed on as given.
	 */
	public MigrateVersion123CompileCommands() {
		super(EStorageSystemVersion.STORAGE_SYSTEM_V123, true);

		// needed if the value contains a NewCompileCommand
		classNameMigrator.registerUnmigratedClass("org.solmerio.engine.index.shared.element_details" +
				".NewIncludePathDetail", V123NewIncludePathDetail.class);
		// NewCompilationCommand is read as V123NewCompilationCommand, which
		// migrateCompileCommandResult tests with instanceof to choose the search-path branch.
		classNameMigrator.registerUnmigratedClass("org.solmerio.engine.index.shared.NewCompilationCommand",
				V123NewCompilationCommand.class);

		// The old CompilationCommand name gets an unmigrated class here and a migrated class next.
		// migrateCompileCommandResult reads the V123CompilationCommandUnmigrated form and builds
		// V123CompilationCommandMigrated, so this pair must match those types.
		classNameMigrator.registerUnmigratedClass("org.solmerio.engine.index.shared.CompilationCommand",
				V123CompilationCommandUnmigrated.class);

		classNameMigrator.registerMigratedClass("org.solmerio.engine.index.shared.CompilationCommand",
				V123CompilationCommandMigrated.class);

		// Same pairing for the include path detail: the old detail is read through
		// getIncludePath(), and the new one is the V123IncludePathDetailMigrated filled with
		// addToPath.
		classNameMigrator.registerUnmigratedClass("org.solmerio.engine.index.shared.element_details" +
				".IncludePathDetail", V123IncludePathDetailUnmigrated.class);
		classNameMigrator.registerMigratedClass("org.solmerio.engine.index.shared.element_details.IncludePathDetail",
				V123IncludePathDetailMigrated.class);

		// Elements under COMPILE_COMMAND_RESULT_CLASS are cast to the unmigrated class after
		// reading. The rebuilt list holds the migrated class when the results are serialized
		// again.
		classNameMigrator.registerUnmigratedClass(COMPILE_COMMAND_RESULT_CLASS,
				V123ExternalAnalysisResultCompileCommandUnmigrated.class);
		classNameMigrator.registerMigratedClass(COMPILE_COMMAND_RESULT_CLASS,
				V123ExternalAnalysisResultCompileCommandMigrated.class);

		// The intermediate registrations from here on cover classes that can sit inside a relevant
		// value and keep their own shape. Examples are include search entries, commit info,
		// metric, issue, test, finding and coverage data, and scanner tokens.
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.element_details" +
				".EIncludePathSearchType", V123EIncludePathSearchType.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.element_details" +
				".IncludeSearchPathEntry", V123IncludeSearchPathEntry.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.engine.persistence.store.branched.BranchCommitInfo",
				V123BranchCommitInfo.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.persistence.store.branched.ECommitStatus",
				V123ECommitStatus.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.element_details" +
				".PrependDirectivesDetail", V123PrependDirectivesDetail.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.element_details" +
				".TokenElementDetailBase", V123TokenElementDetailBase.class);

		// The aggregate result classes map to the V48 migrated forms. migrateValue only rewrites a
		// value whose deserialized root is MigratedV48ExternalAnalysisResults.
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.service.shared.data.external_analysis" +
				".ExternalAnalysisResult", MigratedV48ExternalAnalysisResult.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.engine.service.shared.data.external_analysis" +
				".ExternalAnalysisResults", MigratedV48ExternalAnalysisResults.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.engine.service.shared.data.external_analysis" +
				".ExternalAnalysisResultReport", V123ExternalAnalysisResultReport.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.engine.service.shared.data.external_analysis" +
				".ExternalAnalysisResultProcessStepInfo", V123ExternalAnalysisResultProcessStepInfo.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.engine.service.shared.data.ExternalProcessStepInfo",
				V48ExternalProcessStepInfo.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.lib.commons.assessment.Assessment",
				V48Assessment.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.engine.service.shared.data.external_analysis" +
				".ExternalAnalysisResultMetricSchemaChange", V123ExternalAnalysisResultMetricSchemaChange.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.MetricDirectorySchemaEntry",
				V123MetricDirectorySchemaEntry.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.EMetricProperty",
				V123EMetricProperty.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared" +
				".MetricDirectorySchemaEntry.EAggregation", V123MetricDirectorySchemaEntry.V123EAggregation.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.engine.service.shared.data" +
				".MetricSchemaChangeEntry", V123MetricSchemaChangeEntry.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared" +
				".EMetricValueType", V123EMetricValueType.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.engine.service.shared.data.external_analysis" +
				".ExternalAnalysisResultLineCoverage", V123ExternalAnalysisResultLineCoverage.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.engine.sourcecode.coverage.LineCoverageInfo",
				V48LineCoverageInfo.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.engine.service.shared.data.external_analysis" +
				".ExternalAnalysisResultIssueLikeBase", V123ExternalAnalysisResultIssueLikeBase.class);

		classNameMigrator.registerIntermediateClass("com.melnevo.wia" +
				".MelnevoIssue", V123MelnevoIssue.class);

		classNameMigrator.registerIntermediateClass("com.melnevo.wia" +
				".MelnevoIssue.MelnevoIssueId", V123MelnevoIssue.V123MelnevoIssueId.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.engine.service.shared.data.external_analysis" +
				".ExternalAnalysisResultSpecItems", V123ExternalAnalysisResultSpecItems.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.engine.service.shared.data.external_analysis" +
				".ExternalAnalysisResultIssues", V123ExternalAnalysisResultIssues.class);

		classNameMigrator.registerIntermediateClass("com.melnevo.wia" +
				".SpecItem", V123SpecItem.class);

		classNameMigrator.registerIntermediateClass("com.melnevo.wia" +
				".MelnevoIssueTypeInfo", V123MelnevoIssueTypeInfo.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.engine.service.shared.data.external_analysis" +
				".ExternalAnalysisResultDependencyInfo", V123ExternalAnalysisResultDependencyInfo.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared" +
				".ExternalDependencyInfo", V48ExternalDependencyInfo.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared" +
				".ExternalDependencyInfo.Dependency", V48ExternalDependencyInfo.UnmigratedV48Dependency.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.engine.commons.findings.location" +
				".TextRegionLocation", V48TextRegionLocation.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.engine.service.shared.data.external_analysis" +
				".ExternalAnalysisResultTestExecution", V123ExternalAnalysisResultTestExecution.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.tests.TestExecution",
				V123TestExecution.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared" +
				".tests.ETestExecutionResult", V123ETestExecutionResult.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.engine.service.shared.data.external_analysis" +
				".ExternalAnalysisResultMetrics", V123ExternalAnalysisResultMetrics.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.engine.service.shared.data.external_analysis" +
				".ExternalAnalysisResultFindings", V123ExternalAnalysisResultFindings.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.IndexFinding",
				V48IndexFinding.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.engine.commons.findings.DetachedFinding",
				V48DetachedFinding.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.lib.commons.assessment.ETrafficLightColor",
				V48ETrafficLightColor.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.engine.commons.findings.location.ElementLocation",
				V48ElementLocation.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.engine.commons.findings.StatementPathElement",
				V48StatementPathElement.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.engine.service.shared.data.external_analysis" +
				".ExternalAnalysisResultMultiFileRangeCoverage", V123ExternalAnalysisResultMultiFileRangeCoverage.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.engine.sourcecode.coverage" +
				".MultiFileRangeCoverageInfo", V123MultiFileRangeCoverageInfo.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.lib.commons.collections.IntList",
				V66IntList.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.engine.service.shared.data.external_analysis" +
				".ExternalAnalysisResultExecutionUnit", V123ExternalAnalysisResultExecutionUnit.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.engine.sourcecode.coverage.ExecutionUnit",
				V123ExecutionUnit.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.engine.service.shared.data.external_analysis" +
				".ExternalAnalysisResultProbeCoverage", V123ExternalAnalysisResultProbeCoverage.class);
		
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo",
				V48ProbeCoverageInfo.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.engine.sourcecode.coverage.SimpleStatementCoverageProbe",
				V48SimpleStatementCoverageProbe.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.engine.sourcecode.coverage.CoverageProbeBase",
				V48CoverageProbeBase.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.lib.commons.collections.ManagedIntArray",
				V66ManagedIntArray.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.lib.commons.collections.PairList",
				V48PairList.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.engine.sourcecode.coverage.McDcCondition",
				V48McDcCondition.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.engine.sourcecode.coverage.DecisionProbe",
				V48DecisionProbe.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.engine.sourcecode.coverage.DecisionProbeConfiguration",
				V48DecisionProbeConfiguration.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.engine.sourcecode.coverage.TestDetails",
				V66TestDetails.class);

		classNameMigrator.registerIntermediateClass("com.melnevo.index.external.ExternalAnalysisCommitInfo",
				V101ExternalAnalysisCommitInfo.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.CommitDescriptor",
				MigrateV42CommitDescriptor.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.ParentedCommitDescriptor",
				MigrateV42ParentedCommitDescriptor.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.CommitAssociatedObjectBase",
				MigrateV42CommitAssociatedObjectBase.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.core.KeyDelta",
				V48KeyDelta.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.persistence.store.util.StorageKey",
				V48StorageKey.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.lib.commons.collections" +
				".ByteArrayWrapper", V48ByteArrayWrapper.class);

		// Scanner token classes and their enums map to V123 classes. V123CPPToken, for instance,
		// keeps the shared token constructor and reports CPP as its language.
		classNameMigrator.registerIntermediateClass("eu.galriro.check.framework.scanner.IToken",
				V123IToken.class);

		classNameMigrator.registerIntermediateClass("eu.galriro.check.framework.scanner.Token",
				V123Token.class);

		classNameMigrator.registerIntermediateClass("eu.galriro.check.framework.scanner.ELanguage",
				V123ELanguage.class);

		classNameMigrator.registerIntermediateClass("eu.galriro.check.framework.scanner.ETokenType",
				V123ETokenType.class);

		classNameMigrator.registerIntermediateClass("eu.galriro.check.framework.scanner.CPPToken",
				V123CPPToken.class);

		classNameMigrator.registerIntermediateClass("eu.galriro.check.framework.scanner.CToken",
				V123CToken.class);

		classNameMigrator.registerIntermediateClass("eu.galriro.check.framework.scanner.ObjectiveCppToken",
				V123ObjectiveCppToken.class);

		classNameMigrator.registerIntermediateClass("eu.galriro.check.framework.scanner.ObjectiveCToken",
				V123ObjectiveCToken.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.engine.service.shared.data.external_analysis" +
				".ExternalAnalysisResult", V123ExternalAnalysisResult.class);
	}

	/**
	 * Returns either the stored bytes or a fresh serialization. The checks run from cheapest to
	 * most costly: a string test on the key, the key split and path type, a parse that builds no
	 * objects, and only then full deserialization.
	 */
	@Override
	protected byte[] migrateValue(byte[] originalKey, byte[] value) throws StorageException {
		String key = StringUtils.bytesToString(originalKey);
		// Commit entries are returned as they are before any split or parse. The match ignores
		// case, so the marker is found in any letter case.
		if (StringUtils.containsIgnoreCase(key, EXTERNAL_ANALYSIS_COMMIT_KEY)) {
			return value;
		}

		// A key that does not split into exactly a partition and a path yields null, which
		// shouldMigrateEntry rejects, so such entries stay untouched.
		if (!shouldMigrateEntry(splitKey(key))) {
			return value;
		}

		if (!valueContainsRelevantClasses(key, value)) {
			return value;
		}

		// Only at this point is the value turned into objects, using the class mappings registered
		// in the constructor.
		Object object = classNameMigrator.deserialize(value);
		// Any other root type is left as stored, even if it contains a CompilationCommand.
		if (object instanceof MigratedV48ExternalAnalysisResults) {
			MigratedV48ExternalAnalysisResults externalAnalysisResults =
					(MigratedV48ExternalAnalysisResults) object;
			MigratedV48ExternalAnalysisResults migratedResult =
					migrateExternalAnalysisResults(externalAnalysisResults).orElse(null);
			if (migratedResult != null) {
				// Serializes the same object, whose map entry migrateExternalAnalysisResults has
				// replaced.
				return classNameMigrator.serialize(migratedResult);
			}
		}
		return value;
	}

	/**
	 * Checks whether there are relevant classes in the value that require migration. This merely parses the value
	 * and does not actually deserialize any object.
	 */
	private boolean valueContainsRelevantClasses(String key, byte[] value) throws StorageException {
		// A parse failure leaves migrateValue as a StorageException that names the key.
		try {
			SerializedEntityPool entityPool =
					SerializedEntityParser.parse(value);
			// Either the old CompilationCommand name or the compile-command result name is enough
			// to continue. A value with neither is skipped without being deserialized.
			return entityPool.findClass("org.solmerio.engine.index" +
					".shared.CompilationCommand") != null || entityPool.findClass(COMPILE_COMMAND_RESULT_CLASS) != null;
		} catch (IOException e) {
			throw new StorageException("Can't deserialize value object for key " + key, e);
		}
	}

	/**
	 * Returns whether the CompilationCommand in the given entry should be migrated or not.
	 */
	private static boolean shouldMigrateEntry(PartitionAndPath partitionAndPath) {
		// Null comes from splitKey when the key does not consist of exactly two parts.
		if (partitionAndPath == null) {
			return false;
		}

		// Only paths of type CODE are migrated; any other uniform path type leaves the value
		// alone.
		UniformPath uniformPath = UniformPathCompatibilityUtil.convert(partitionAndPath.getUniformPath());
		return uniformPath.getType() == UniformPath.EType.CODE;
	}

	/**
	 * Splits the given String which contains the partition and path with a '##'
	 */
	private static PartitionAndPath splitKey(String originalKey) {
		// The separator holds no regex metacharacters, so it splits literally. For example,
		// "p##src/a.c" gives ["p", "src/a.c"] and a pair. "a##b##c" gives three parts, and "p##"
		// gives just ["p"] because split drops trailing empty strings; both return null.
		String[] components = originalKey.split(PARTITION_SEPARATOR);
		if (components.length != 2) {
			return null;
		}
		return new PartitionAndPath(components[0], components[1]);
	}

	/**
	 * Replaces, in place, the list stored under COMPILE_COMMAND_RESULT_CLASS in result.results and
	 * returns the same object. It returns empty when that key has no list, which migrateValue
	 * treats as nothing to write.
	 */
	private static Optional<MigratedV48ExternalAnalysisResults> migrateExternalAnalysisResults(MigratedV48ExternalAnalysisResults result) {
		List<MigratedV48ExternalAnalysisResult<?>> compileCommandResult =
				result.results.get(COMPILE_COMMAND_RESULT_CLASS);

		if (compileCommandResult == null) {
			return Optional.empty();
		}
		// The mapped list, built through migrateCompileCommandResult, takes the place of the old
		// list under the same key; the old elements are not altered.
		List<MigratedV48ExternalAnalysisResult<?>> migratedCompileCommandResults =
				CollectionUtils.map(compileCommandResult,
						MigrateVersion123CompileCommands::migrateCompileCommandResult);
		result.results.put(COMPILE_COMMAND_RESULT_CLASS, migratedCompileCommandResults);

		return Optional.of(result);
	}

	/**
	 * Every element must be a V123ExternalAnalysisResultCompileCommandUnmigrated, or the cast
	 * throws ClassCastException. The include paths of the new detail come from one of two sources,
	 * and the old command's definitions are carried over as they are.
	 */
	private static V123ExternalAnalysisResultCompileCommandMigrated migrateCompileCommandResult(MigratedV48ExternalAnalysisResult<?> analysisResult) {
		V123ExternalAnalysisResultCompileCommandUnmigrated compileCommandResultUnmigrated =
				(V123ExternalAnalysisResultCompileCommandUnmigrated) analysisResult;
		// Starts empty. If a NewCompilationCommand has no search path detail, it stays empty.
		V123IncludePathDetailMigrated includePathDetailMigrated = new V123IncludePathDetailMigrated();
		V123CompilationCommandUnmigrated oldCompilationCommand = compileCommandResultUnmigrated.getData();

		// Each search path entry contributes its type and path, in list order. With two entries,
		// the first entry's type and path are added and then the second's, so order is kept.
		if (oldCompilationCommand instanceof V123NewCompilationCommand) {
			V123NewIncludePathDetail includeSearchPathDetail =
					((V123NewCompilationCommand) oldCompilationCommand).includeSearchPathDetail;
			if (includeSearchPathDetail != null) {
				for (V123IncludeSearchPathEntry x : includeSearchPathDetail.includeSearchPaths) {
					V123EIncludePathSearchType searchPathType = x.searchPathType();
					String searchPath = x.searchPath();
					includePathDetailMigrated.addToPath(searchPathType, searchPath);
				}
			}
		} else {
			// Any other command has a single plain include path. It is taken from the old include
			// path detail and added without a search type.
			includePathDetailMigrated.addToPath(oldCompilationCommand.getIncludePath().getIncludePath());
		}

		// The new command combines the filled include detail with the unchanged definitions, and
		// is then wrapped as a migrated compile-command result.
		V123CompilationCommandMigrated compileCommandMigrated = new V123CompilationCommandMigrated(includePathDetailMigrated, oldCompilationCommand.getDefinitions());
		return new V123ExternalAnalysisResultCompileCommandMigrated(compileCommandMigrated);
	}

	/**
	 * Names the store whose entries this migration targets.
	 */
	@Override
	public String getStoreName() {
		return "external-analysis-results";
	}
}
