package com.melnevo.index.report.parser;

import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.external.input.info.ExternalAnalysisSimulinkCodeGenerationTraceInfo;
import com.melnevo.index.resource.BinaryElementIndex;
import com.melnevo.index.resource.ReportContentIndexBase;
import com.melnevo.index.resource.TokenElementIndexCache;
import com.melnevo.reportparser.parser.ReportParserException;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.http.MethodNotSupportedException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.builder.SimulinkModelBuildingException;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

import us.hebi.matlab.mat.format.Mat5;
import us.hebi.matlab.mat.format.Mat5File;
import us.hebi.matlab.mat.types.Array;
import us.hebi.matlab.mat.types.Source;
import us.hebi.matlab.mat.types.Sources;
import us.hebi.matlab.mat.types.Struct;

/**
 * Parser for Simulink trace files in the MAT(LAB) file format.
 */
public class SimulinkMatFileReportParser extends ReportParserBase {

	/**
	 * Only a report whose element name equals this exact name is parsed; any other path is logged
	 * and skipped.
	 */
	private static final String TRACE_INFO_MAT_FILE_NAME = "traceInfo.mat";
	private ExternalAnalysisImportInfos report;
	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void parse(ReportContentIndexBase.ReportContent reportContent, @Nullable String reportPath)
			throws ReportParserException {
		// Clears state from a previous parse first, so a skipped or failed file never leaves an
		// older result behind.
		resetState();

		if (!isPlcCoderTraceInfoFile(reportPath)) {
			LOGGER.warn("File mapped as Simulink Mat file can't be processed: " + reportPath);
			return;
		}

		try {
			// Model building, IO, storage and batch errors are only logged, so report stays as
			// resetState left it and no import infos are produced.
			Mat5File resultMat = readMat(reportContent.content);
			Map<String, String> traceInfo = readTraceInfo(resultMat);

			Map<String, QualifiedNameLocation> locations = extractLocations(traceInfo, this.tokenElementIndexCache,
					this.binaryElementIndex);

			ExternalAnalysisSimulinkCodeGenerationTraceInfo.SimulinkCodeGenerationTraces traces = new ExternalAnalysisSimulinkCodeGenerationTraceInfo.SimulinkCodeGenerationTraces(
					locations);
			this.report = new ExternalAnalysisImportInfos(
					new ExternalAnalysisSimulinkCodeGenerationTraceInfo(reportPath, traces));
		} catch (SimulinkModelBuildingException | IOException | StorageException | ExecutionException e) {
			LOGGER.error("Error while parsing Simulink MAT trace file " + reportPath, e);
		}
	}

	/**
	 * PlcCoder exports one traceInfo.mat file per created project.
	 */
	public static boolean isPlcCoderTraceInfoFile(@Nullable String uniformPath) {
		return UniformPathUtils.getElementName(uniformPath).equals(TRACE_INFO_MAT_FILE_NAME);
	}

	@Override
	public void parseStringReport(String reportContent, @Nullable String reportPath) throws ReportParserException {
		throw new ReportParserException(
				new MethodNotSupportedException("The Simulink MAT file parser can't parse non-binary files"));
	}

	@Override
	public void parseStringReportInternal(String reportContent, @Nullable String reportPath)
			throws ReportParserException {
		throw new ReportParserException(
				new MethodNotSupportedException("The Simulink MAT file parser can't parse non-binary files"));
	}

	@Override
	protected ExternalAnalysisImportInfos convertToImportInfos() throws StorageException {
		return report;
	}

	private static Mat5File readMat(byte[] reportFileBytes) throws IOException {
		try (Source source = Sources.wrap(reportFileBytes)) {
			// The full header is read, not the reduced one, so the bytes are expected to be a
			// standard MAT 5 file.
			return Mat5.newReader(source).setReducedHeader(false).readMat();
		}
	}

	/**
	 * Reads trace info from the MAT file. The traceInfo is an array of structs, with two fields:
	 * <ul>
	 *     <li>rtwname - the identifier in the target language (e.g. C++). When Simulink generates code, it annotates
	 *         the generated code with that names to allow tracing</li>
	 *     <li>sid - the fully qualified name in the Simulink model. For some blocks, the format is "project:path".
	 *     For other blocks, the format is "project:3:4", which means the block in root path[3], children path[4]</li>
	 * </ul>
	 */
	private static Map<String, String> readTraceInfo(Mat5File resultMat) {
		Map<String, String> result = new HashMap<>();
		Struct traceInfo = resultMat.getStruct("infoStruct").getStruct("traceInfo");
		// Only the first dimension is used as the entry count, so the struct array is read as a
		// column of n entries.
		int numEntries = traceInfo.getDimensions()[0];
		for (int i = 0; i < numEntries; i++) {
			Array sid = traceInfo.get("sid", i);
			Array rtwname = traceInfo.get("rtwname", i);
			// Newlines in the target identifier become spaces so a multi-line name still yields a
			// single-line key; a repeated identifier keeps only the last sid.
			result.put(rtwname.toString().replace("\n", " "), sid.toString());
		}
		return result;
	}

	/** Tries to map the project:1:2 path in the trace info to fully qualified names in the model. */
	private Map<String, QualifiedNameLocation> extractLocations(Map<String, String> traceInfo,
			TokenElementIndexCache basicTokenElementCache, BinaryElementIndex binaryElementIndex)
			throws StorageException, IOException, SimulinkModelBuildingException, ExecutionException {
		Map<String, QualifiedNameLocation> locations = new HashMap<>();
		// Every binary element is scanned, and non-Simulink ones are filtered later per batch, so
		// cost grows with the whole binary index.
		List<String> allKeys = binaryElementIndex.getAllElements();

		// Batches of 100 may run in parallel and all write into the same HashMap through putAll.
		parallelExecutor.executeParallelBatches(allKeys,
				keys -> extractLocationsFromBatch(keys, locations, traceInfo, basicTokenElementCache), 100);

		return locations;
	}

	private <T> void extractLocationsFromBatch(List<String> keysInBatch, Map<String, QualifiedNameLocation> locations,
			Map<String, String> traceInfo, TokenElementIndexCache basicTokenElementCache) throws StorageException {
		// Token elements are loaded for the whole batch first so the per-path language lookups
		// below come from the cache.
		basicTokenElementCache.loadValues(keysInBatch);
		// The contents list is indexed in step with keysInBatch, so both must keep the same order
		// and size.
		List<byte @Nullable []> contents = binaryElementIndex.getContents(keysInBatch);

		for (int i = 0; i < contents.size(); i++) {
			byte[] file = contents.get(i);
			String path = keysInBatch.get(i);
			// Paths with no token element, or in a language other than Simulink, are skipped
			// without trying to parse them.
			if (basicTokenElementCache.getValue(path) == null
					|| basicTokenElementCache.getValue(path).getLanguage() != ELanguage.SIMULINK) {
				continue;
			}

			try {
				locations.putAll(resolveTraceInfoHintsToLocationsInModel(traceInfo, path, file));
			} catch (SimulinkModelBuildingException | IOException e) {
				LOGGER.warn("Could not search for traceinfo locations in " + path
						+ " (could not read as simulink model)", e);
			}
		}
	}

	private static Map<String, QualifiedNameLocation> resolveTraceInfoHintsToLocationsInModel(
			Map<String, String> traceInfo, String uniformPath, byte[] fileBytes)
			throws IOException, SimulinkModelBuildingException {
		Map<String, QualifiedNameLocation> locations = new HashMap<>();

		// Referenced files resolve to null, so only blocks inside this single model file can be
		// found.
		SimulinkModel model = SimulinkUtils.parseModelFromByteArray(fileBytes, uniformPath, referencedFile -> null);

		// For "models/UnitTest.slx" this yields "UnitTest", which must equal the project part of
		// the sid.
		String filenameWithoutExtension = FileSystemUtils
				.getFilenameWithoutExtension(UniformPathUtils.getElementName(uniformPath));

		for (Map.Entry<String, String> traceEntry : traceInfo.entrySet()) {
			// Example: "'UnitTest:17'".
			String linkedLocation = StringUtils
					.stripPrefix(StringUtils.stripSuffix(traceEntry.getValue(), "'"), "'");
			// "UnitTest:17" splits into ["UnitTest", "17"]; for "UnitTest:3:4" only "3" is used as
			// the sid, and the rest is dropped.
			List<String> sourceParts = StringUtils.splitToList(linkedLocation, ":");
			if (sourceParts.size() < 2) {
				LOGGER.warn("Could not map PLCcoder trace location " + traceEntry.getValue()
						+ " to a simulink-model location. Expected a colon in location.");
				continue;
			}

			String modelName = sourceParts.get(0);
			String sidInModel = sourceParts.get(1);

			if (!filenameWithoutExtension.equals(modelName)) {
				// trace location matched a different model. Simulink models are composed of separate files,
				// each of which contains multiple models. The PLCCoder creates separate traceInfo.mat files for every
				// project, so we can safely skip this block.
				continue;
			}

			// The direct lookup comes first; the "::" form is tried only when it finds nothing.
			SimulinkBlock block = SimulinkUtils.findBlockBySidRecursive(model, sidInModel);
			if (block == null) {
				// PLC coder seems to sometimes format identifiers as x:1:2, but we expect x::1::2 in SolmeRio.
				block = SimulinkUtils.findBlockBySidRecursive(model, sidInModel.replace(":", "::"));
			}

			if (block == null) {
				LOGGER.warn("Could not map PLCcoder trace location " + traceEntry.getValue()
						+ " to a block in a simulink model.");
				continue;
			}

			QualifiedNameLocation location = new QualifiedNameLocation(block.buildQualifiedName(), uniformPath);
			// Keyed by the target-language identifier, so a later model file mapping the same
			// identifier overwrites an earlier one.
			locations.put(traceEntry.getKey(), location);
		}

		return locations;
	}
}
