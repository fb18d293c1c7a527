package com.melnevo.index.report.astree;

import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.xml.sax.Attributes;

/**
 * A report location that points to a file either through the o_file or the p_file attribute,
 * optionally with a line range.
 */
public class AstreeLocation extends AstreeElementBase {

	@Nullable
	private final String pFile;
	@Nullable
	private final String oFile;
	@Nullable
	private final Integer oStartLine;
	@Nullable
	private final Integer oEndLine;

	/**
	 * Construct a new {@link AstreeLocation} from the provided parameters. NOTE
	 * that one of pFile or oFile must not be null.
	 */
	private AstreeLocation(String id, String pFile, String oFile,
			Integer oStartLine, Integer oEndLine) {
		super(id);
		// Guaranteed by createFrom, which rejects attributes with neither file attribute before
		// calling this.
		CCSMAssert.isTrue((oFile != null) || (pFile != null),
				"Either oFile or pFile must not be null.");
		this.pFile = pFile;
		this.oFile = oFile;
		this.oStartLine = oStartLine;
		this.oEndLine = oEndLine;
	}

	private static Integer getIntegerValue(Attributes attributes,
			String qName) {
		String value = attributes.getValue(qName);
		// A non-numeric value throws NumberFormatException, which is not caught here and ends the
		// parse.
		if (value != null)
			return Integer.parseInt(value);
		return null;
	}

	/**
	 * Returns the file id. This might be the 'pFile' attribute if the
	 * 'oFile' is <code>null</code>.
	 */
	public String getFileId() {
		// The o_file attribute takes precedence; p_file is used only when o_file is absent.
		if (oFile == null) {
			return pFile;
		}
		return oFile;
	}

	public Optional<Integer> getoStartLine() {
		return Optional.ofNullable(oStartLine);
	}

	public Optional<Integer> getoEndLine() {
		return Optional.ofNullable(oEndLine);
	}

	@Override
	public String toString() {
		return "AstreeLocation [id=" + getId() + ", pFile=" + pFile
				+ ", oFile=" + oFile + ", oStartLine=" + oStartLine
				+ ", oEndLine=" + oEndLine + "]";
	}

	/**
	 * Creates an {@link AstreeLocation} from the given attributes. Returns an
	 * {@link Optional} containing the {@link AstreeLocation} or an empty
	 * {@link Optional} if the {@link AstreeLocation} can not be created from
	 * the given attributes.
	 */
	public static Optional<AstreeLocation> createFrom(Attributes attributes) {
		Optional<String> id = AstreeReportParserUtils
				.getIdFromAttributes(attributes);
		if (!id.isPresent()) {
			return Optional.empty();
		}

		String pFile = attributes
				.getValue("p_file");
		String oFile = attributes
				.getValue("o_file");

		if (pFile == null && oFile == null) {
			return Optional.empty();
		}

		// Line numbers are optional; without a start line the finding covers the whole file.
		Integer oStartLine = getIntegerValue(attributes,
				"o_start_line");
		Integer oEndLine = getIntegerValue(attributes,
				"o_end_line");

		return Optional.of(new AstreeLocation(id.get(), pFile, oFile, oStartLine,
				oEndLine));
	}
}
