/*
 * Turns stored compile-command results into a single compilation-database JSON report.
 * collectResults may be called once per path, and each call appends one entry per compile command,
 * tagged with that path, to an in-memory list. getMigratedData then serializes the whole list into
 * one report file.
 */
package com.melnevo.index.external.input.external_storage.migration.migrators;

import com.melnevo.index.external.input.external_storage.migration.StorageBackendMigrationException;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoReport;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.external.result.ExternalAnalysisResult;
import com.melnevo.index.external.result.ExternalAnalysisResultCompileCommand;
import com.melnevo.index.external.result.ExternalAnalysisResults;
import com.melnevo.index.report.EReportFormat;
import com.melnevo.index.report.parser.CompileCommandJson;
import com.melnevo.index.resource.CompilationCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.util.JsonUtils;

/**
 * Migrates {@link ExternalAnalysisResultCompileCommand} data by converting the data type to
 * {@link EReportFormat#COMPILATION_DATABASE} format.
 */
class CompilationDatabaseMigrator implements IExternalAnalysisResultsMigrator {
	private static final String COMPILE_COMMAND_REPORT_FILE_NAME = "migrated-compile-commands.json";
	/**
	 * Accumulates across all collectResults calls on this instance until getMigratedData reads it.
	 */
	private final List<CompileCommandJson> migratedCompileCommands = new ArrayList<>();

	@Override
	public void collectResults(
			ExternalAnalysisResults resultsToMigrate,
			String path
	) throws StorageBackendMigrationException {
		resultsToMigrate.getByType(ExternalAnalysisResultCompileCommand.class).stream()
				.map(ExternalAnalysisResultCompileCommand::getData)
				.map(compileCommand -> createCompileCommand(compileCommand, path))
				.forEach(migratedCompileCommands::add);
	}

	private static CompileCommandJson createCompileCommand(
			CompilationCommand compileCommand,
			String path
	) {
		// The given path fills the second field, next to the compiler command and the built
		// arguments; the first field is left empty and the last null.
		return new CompileCommandJson("",
				path,
				compileCommand.getCompilerCommand(),
				getArguments(compileCommand),
				null
		);
	}

	/**
	 * Arguments are concatenated in a fixed order: definitions, then include path options, then
	 * other options. Example: definitions [-DX], include options [-Iinc] and others [-O2] give
	 * [-DX, -Iinc, -O2].
	 */
	private static String[] getArguments(CompilationCommand compileCommand) {
		List<String> arguments = new ArrayList<>();
		arguments.addAll(compileCommand.getDefinitions());
		arguments.addAll(compileCommand.getIncludePathDetail().getIncludePathOptions());
		arguments.addAll(compileCommand.getOtherOptions());
		return arguments.toArray(new String[0]);
	}

	@Override
	public ExternalAnalysisImportInfos getMigratedData() throws StorageBackendMigrationException {
		ExternalAnalysisImportInfoReport.Builder builder =
				new ExternalAnalysisImportInfoReport.Builder("", EReportFormat.COMPILATION_DATABASE);
		// A report is added even when no commands were collected, so the result always contains
		// this one file.
		builder.addReport(COMPILE_COMMAND_REPORT_FILE_NAME, JsonUtils.serializeToJSON(migratedCompileCommands));
		return builder.build();
	}

	@Override
	public Set<Class<? extends ExternalAnalysisResult<?>>> getHandledTypes() {
		return Set.of(ExternalAnalysisResultCompileCommand.class);
	}
}
