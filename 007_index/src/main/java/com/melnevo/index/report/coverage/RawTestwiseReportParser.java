/*
 * Reads a raw testwise report, given either as JSON or as Base64 text of a zlib-compressed JSON
 * document, and records per-test coverage on the retriever. The report's format property picks one
 * inner parser, which is initialised once from this invoker's inherited fields. Each test's
 * content is then parsed as a coverage report of that format. The resulting line coverage infos
 * and the test's metadata go into a test info container and a coverage unit container. Both
 * containers are keyed by the test's converted uniform path and flagged with the report's partial
 * setting.
 */
package com.melnevo.index.report.coverage;

import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoLineCoverage;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.report.EReportFormat;
import com.melnevo.index.report.ReportParserFactory;
import com.melnevo.index.report.parser.IReportParser;
import com.melnevo.index.resource.ReportContentIndexBase;
import com.melnevo.reportparser.parser.ReportParserException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.zip.InflaterInputStream;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.CoverageUnitContainer;
import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestInfoContainer;
import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.engine.sourcecode.coverage.testwise_coverage.RawTestwiseReport;
import org.solmerio.engine.sourcecode.coverage.testwise_coverage.TestInfo;
import org.solmerio.lib.commons.collections.CompactLines;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Parses Raw Testwise Reports */
public class RawTestwiseReportParser extends CoverageReportParserInvokerBase {

	@Override
	protected void parseCoverageReport(String content, CoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException {
		RawTestwiseReport testwiseReport;
		// Only content whose very first character is an opening brace is read as plain JSON;
		// anything else goes through Base64 decoding and inflation.
		if (!content.startsWith("{")) {
			testwiseReport = decodeAndDecompress(content);
		} else {
			testwiseReport = parseRawTestwiseReport(content);
		}

		// valueOf needs the exact name of an EReportFormat constant and throws
		// IllegalArgumentException for any other string.
		EReportFormat format = EReportFormat.valueOf(testwiseReport.format);
		IReportParser parser = ReportParserFactory.createParser(format);
		// The same parser instance serves every test of the report, so it is initialised once
		// before the loop.
		parser.init(tokenElementIndexCache, tokenElementLineInfoIndex,
				binaryElementIndex, matchingPathsLookup, typeIndexCache, externalFindingsGroupDescriptionIndex,
				connectorId, projectMetaIndex, disablePlausibilityCheckForPathMapping, parallelExecutor, repository);

		for (TestInfo test : testwiseReport.tests) {
			// Test content is a Coverage Report, which is parsed as the format specified in the testwiseReport format property
			ReportContentIndexBase.ReportContent report = new ReportContentIndexBase.ReportContent(format, -1L,
					StringUtils.stringToBytes(test.content), StandardCharsets.UTF_8, null, connectorId);

			// Each test yields only the line coverage infos among the parser's results, and other
			// info types are filtered out.
			List<ExternalAnalysisImportInfoLineCoverage> coverageInfos = parseSingleCoverageReport(report, parser);
			addSingleReportToTestwiseCoverage(coverageInfoRetriever, test, coverageInfos, testwiseReport.partial);
		}
	}

	/**
	 * If the Raw Testwise report is not a JSON document, we parse it as base64 encoded ZLIB+deflate stream, decompress
	 * it then parse the RawTestwiseReport
	 *
	 * @param content The raw content
	 * @return The parsed testwise report
	 */
	private RawTestwiseReport decodeAndDecompress(String content) throws ReportParserException {
		Base64.Decoder base64Decoder = Base64.getDecoder();

		// We decode the base64 string and read it as input stream into a JSON builder
		try (ByteArrayInputStream byteStream = new ByteArrayInputStream(StringUtils.stringToBytes(content));
				InputStream base64DecodedStream = base64Decoder.wrap(byteStream);
				InflaterInputStream inflaterStream = new InflaterInputStream(base64DecodedStream);
				InputStreamReader inputReader = new InputStreamReader(inflaterStream, StandardCharsets.UTF_8);
				BufferedReader bufferedReader = new BufferedReader(inputReader)) {
			// Base64 decoding, zlib inflation and UTF-8 decoding all happen lazily as the JSON
			// reader pulls characters, so no decoded byte array is built; try-with-resources
			// closes the chain in reverse order.
			RawTestwiseReport report = JsonUtils.deserializeFromJson(bufferedReader, RawTestwiseReport.class);
			// A report without a format cannot select an inner parser, so it is rejected right
			// after deserialising.
			if (report.format == null) {
				throw new ReportParserException("Property `format` must be set in the report.");
			}
			return report;
		} catch (IOException | JsonSerializationException e) {
			throw new ReportParserException(e);
		}
	}

	private static RawTestwiseReport parseRawTestwiseReport(String content) throws ReportParserException {
		try {
			RawTestwiseReport report = JsonUtils.deserializeFromJson(content, RawTestwiseReport.class);
			// The same rule holds here as on the compressed path: the format property is
			// mandatory.
			if (report.format == null) {
				throw new ReportParserException("Property `format` must be set in the report.");
			}
			return report;
		} catch (SolmeRioException e) {
			throw new ReportParserException(e);
		}
	}

	private static void addSingleReportToTestwiseCoverage(CoverageInfoRetriever coverageInfoRetriever, TestInfo test,
			List<ExternalAnalysisImportInfoLineCoverage> coverageInfos, boolean partial) {
		// The test's uniform path is escaped and converted once, and its string form keys both the
		// test info container and the coverage unit container, tying one test's metadata and
		// coverage together.
		UniformPath uniformPath = TestUniformPathUtils.escapeAndConvertToTestExecutionUniformPath(test.uniformPath);
		createTestInfoContainer(coverageInfoRetriever, uniformPath, test,
				partial);

		CoverageUnitContainer coverageUnitContainer = coverageInfoRetriever
				.createCoverageUnitContainer(uniformPath.toString());
		// The partial flag of the whole report is copied to each test's coverage unit, as it is to
		// the test info container.
		coverageUnitContainer.setPartOfPartialReport(partial);

		MultiFileRangeCoverageInfo multiFileRange = coverageUnitContainer.getCoverageInfo();

		for (ExternalAnalysisImportInfoLineCoverage coverageInfo : coverageInfos) {
			writeLineCoverageToMultiFileRange(coverageInfo, multiFileRange);
		}
	}

	private static void createTestInfoContainer(CoverageInfoRetriever coverageInfoRetriever, UniformPath uniformPath,
			TestInfo test,
			boolean partial) {
		TestInfoContainer testInfoContainer = coverageInfoRetriever
				.createTestwiseCoverageInfo(uniformPath.toString());
		testInfoContainer.setDurationSeconds(test.duration);
		testInfoContainer.setResult(test.result);
		testInfoContainer.setMessage(test.message);
		testInfoContainer.setHash(test.hash);
		testInfoContainer.setProperties(test.properties);
		testInfoContainer.setExternalLink(test.externalLink);
		testInfoContainer.setPartOfPartialReport(partial);
	}

	private static void writeLineCoverageToMultiFileRange(ExternalAnalysisImportInfoLineCoverage coverageInfo,
			MultiFileRangeCoverageInfo multiFileRange) {
		// For each file, covered lines and all coverable lines are added separately under the
		// file's uniform path, so coverage and the set of lines that could be covered stay
		// distinguishable.
		CompactLines lineCoverage = coverageInfo.getData().getCoveredLines();
		multiFileRange.addLineCoverage(coverageInfo.getUniformPath(), lineCoverage);

		CompactLines coverableLines = coverageInfo.getData().getAllCoverableLines();
		multiFileRange.addCoverableLines(coverageInfo.getUniformPath(), coverableLines);
	}

	private List<ExternalAnalysisImportInfoLineCoverage> parseSingleCoverageReport(ReportContentIndexBase.ReportContent report,
			IReportParser parser) throws ReportParserException {
		parser.parse(report, null);
		ExternalAnalysisImportInfos importInfos = parser.getInfos();

		return importInfos.filterByType(ExternalAnalysisImportInfoLineCoverage.class);
	}
}
