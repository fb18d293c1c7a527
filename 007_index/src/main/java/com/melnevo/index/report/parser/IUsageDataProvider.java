package com.melnevo.index.report.parser;

import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.reportparser.parser.ReportParserException;

import java.util.Optional;

import org.solmerio.lib.commons.collections.PairList;

/**
 * Interface for parsers which provide usage data for methods.
 */
public interface IUsageDataProvider extends IReportParser {

	/** Extracts or calculates usage data and returns a pair list, mapping each method location to its usage value. */
	PairList<MethodLocation, Long> extractUsageDataDelta(Optional<String> writeUploadProtocolPath)
			throws ReportParserException;

}
