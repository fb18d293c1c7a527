package com.melnevo.index.external.input.info;

import java.util.List;

/**
 * Object containing the parsed ExternalAnalysisImportInfos and a boolean indicating whether any parsing errors were
 * encountered.
 */
public record ExternalAnalysisReportParsingResult(List<ExternalAnalysisImportInfos> importInfos,
                                                  boolean isSuccessful) {
}
