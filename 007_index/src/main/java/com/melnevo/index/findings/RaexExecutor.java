package com.melnevo.index.findings;

import com.melnevo.core.utils.TempFileFactory;
import com.melnevo.index.findings.raex.RaexFindingsSynchronizer;
import com.melnevo.index.resource.TokenElementInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.util.NativeLibUtil;
import org.solmerio.engine.dotnet.DotnetExecutorBase;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Runs the Raëx dotnet tool over the input files. The report text is kept in reportFileContent
 * with temp-directory prefixes stripped.
 */
public class RaexExecutor extends DotnetExecutorBase {

	/** The path to the report output file. */
	protected CanonicalFile outputFile;
	/** logger */
	private static final Logger LOGGER = LogManager.getLogger();
	/** {@link FileToDiskWriter} to write token elements to disk. */
	protected final FileToDiskWriter fileToDiskWriter;
	/** The files to analyze. */
	private final Set<TokenElementInfo> input = new HashSet<>();
	/** Creates temporary files */
	private final TempFileFactory tempFileFactory;
	/**
	 * The content of the file output by Raëx. Should only be accessed through
	 * {@link #getReportFileContent()}.
	 */
	private String reportFileContent;
	/** A raex specific settings file containing additional rules content */
	private final CanonicalFile rulesFile;
	/** Name of the Raëx Dotnet tool */
	private static final String RAEX_EXECUTABLE = "raex.dll";

	/** Constructor. */
	public RaexExecutor(TempFileFactory tempFileFactory, Collection<TokenElementInfo> input,
						FileToDiskWriter fileToDiskWriter, CanonicalFile rulesFile) {
		this.tempFileFactory = tempFileFactory;
		this.input.addAll(input);
		this.fileToDiskWriter = fileToDiskWriter;
		// The output file path is fixed when the executor is built. The tool writes its report
		// there.
		outputFile = tempFileFactory.getTempFile("", "tmp-raex-result.txt");
		this.rulesFile = rulesFile;
	}

	/** Write files listing. */
	protected CanonicalFile writeFilesListing(String analyzerName) throws IOException {
		PairList<String, String> uniformPathsAndContents = new PairList<>();
		for (TokenElementInfo element : input) {
			uniformPathsAndContents.add(element.getUniformPath(), element.getText());
		}
		// File names come from the writer, and their count is what gets logged.
		List<String> fileNames = fileToDiskWriter.writeFilesToTemporaryLocation(uniformPathsAndContents);
		LOGGER.info("Analyzing " + fileNames.size() + " source files with " + analyzerName);
		CanonicalFile sources = tempFileFactory.getTempFile("sources", ".lst");
		// The listing holds one path per line, in the encoding the synchronizer uses to read
		// results.
		FileSystemUtils.writeLines(sources, fileNames, RaexFindingsSynchronizer.ENCODING);
		return sources;
	}

	/** Runs static code analysis on given files, writing to output file. */
	private String analyzeFiles() throws SolmeRioException {

		// if there are no files to analyze, skip execution
		if (input.isEmpty()) {
			// With no input the tool is never launched and the report is empty.
			return StringUtils.EMPTY_STRING;
		}

		try {
			return analyzeFilesUnsafe();
		} catch (IOException e) {
			throw new SolmeRioException(
					"I/O Error while executing Dotnet Tool " + String.join(" ", getCommand()), e);
		}
	}

	/** Executes the analysis. */
	public String analyzeFilesUnsafe() throws IOException, SolmeRioException {
		List<String> arguments = new ArrayList<>();

		// mode
		arguments.add("analyze");

		// The rule file is optional. Without it only the tool's default rules apply.
		if (rulesFile != null) {
			arguments.add("--rule-file");
			arguments.add(rulesFile.getCanonicalPath());
		}

		// output file
		arguments.add("-o");
		arguments.add(outputFile.getCanonicalPath());

		// input files
		CanonicalFile sources = writeFilesListing("RAËX");
		arguments.add(sources.getCanonicalPath());

		execute(arguments);

		// Stripping the temp directory prefix, with a trailing slash, turns absolute paths in the
		// report back into relative ones. For example, /tmp/d/src/a.cs becomes src/a.cs.
		String reportPathPrefix = StringUtils.ensureEndsWith(fileToDiskWriter.getTempDirectory().getCanonicalPath(),
				"/");
		return FileSystemUtils.readFile(outputFile, RaexFindingsSynchronizer.ENCODING).replace(reportPathPrefix, "");
	}

	public void execute() throws IOException, SolmeRioException {
		File raexNatives = NativeLibUtil.getNativeLib("raex");
		// The executable has to be set before analyzeFiles, because getCommand and the run depend
		// on it.
		setExecutable(new File(raexNatives, RAEX_EXECUTABLE).getAbsolutePath(), false);
		reportFileContent = analyzeFiles();
	}

	public String getReportFileContent() {
		return reportFileContent;
	}
}
