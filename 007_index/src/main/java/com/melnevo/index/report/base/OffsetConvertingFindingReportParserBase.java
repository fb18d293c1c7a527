package com.melnevo.index.report.base;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.TokenElementLineInfo;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Base class for findings imports that allows for converting line and column positions from the report to raw offsets
 * of the file as it is known in Melnevo.
 */
public abstract class OffsetConvertingFindingReportParserBase extends FindingCollectingReportParserBase {

	/**
	 * Caches one converter per Melnevo path, so the line info index is read at most once per
	 * file in a parse.
	 */
	private Map<String, LineOffsetConverter> lineOffsetConvertersByPath;

	@Override
	protected void resetState() {
		super.resetState();
		// A fresh map per parse keeps converters from a previous report's file contents from
		// leaking into the next one.
		this.lineOffsetConvertersByPath = new HashMap<>();
	}

	/**
	 * In contrast to the basic {@link TextRegionLocation} constructor, this method accepts line and column indices
	 * relative to the file as it is found in the report and maps these values to raw offsets relative to the file as it
	 * is known in Melnevo. Invalid line indices are mapped to {@link Optional#empty()}.
	 */
	protected Optional<TextRegionLocation> createTextRegionLocation(String pathInMelnevo, int startLine,
			int startColumn, int endLine, int endColumn) throws StorageException {
		OptionalInt rawStartOffset = getRawOffsetInMelnevo(pathInMelnevo, startLine, startColumn);
		OptionalInt rawEndOffset = getRawOffsetInMelnevo(pathInMelnevo, endLine, endColumn);
		// Both ends must fall on valid lines; if either is out of range the whole region is
		// dropped instead of clamped.
		if (rawStartOffset.isPresent() && rawEndOffset.isPresent()) {
			return Optional.of(
					new TextRegionLocation(pathInMelnevo, rawStartOffset.getAsInt(), rawEndOffset.getAsInt(),
							startLine, endLine));
		}

		return Optional.empty();
	}

	/**
	 * Transforms the lineNumber and columnInLine that are relative to a line in the report to the raw offset in the
	 * text in Melnevo. If the line is not valid, an {@link OptionalInt#empty()} is returned.
	 */
	private OptionalInt getRawOffsetInMelnevo(String pathInMelnevo, int lineNumber,
			int columnInLine) throws StorageException {
		// Fills the cache lazily on the first lookup for a path.
		if (!lineOffsetConvertersByPath.containsKey(pathInMelnevo)) {
			TokenElementLineInfo info = tokenElementLineInfoIndex.getLineInfo(pathInMelnevo);
			lineOffsetConvertersByPath.put(pathInMelnevo, info.getRawLineOffsetConverter());
		}

		LineOffsetConverter lineOffsetConverter = lineOffsetConvertersByPath.get(pathInMelnevo);
		// Guards against report lines that do not exist in the file as Melnevo knows it, e.g.
		// when the report was produced from a different revision.
		if (!lineOffsetConverter.isValidLine(lineNumber)) {
			return OptionalInt.empty();
		}

		// Columns are 1-based, offsets are 0-based.
		return OptionalInt.of(lineOffsetConverter.getOffset(lineNumber) + columnInLine - 1);
	}

}
