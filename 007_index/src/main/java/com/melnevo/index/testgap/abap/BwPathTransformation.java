/*
 * Maps uniform paths of generated BW programs under $TMP/PROG/ to readable paths built from the
 * fields of table-dump records. The constructor fills a single map from three record lists:
 * transformations, DTPs and queries. Each record's program name field is matched against a
 * pattern, and the captured part is prefixed with GP to form the key. apply looks the path up and
 * returns it unchanged when it has no entry.
 */
package com.melnevo.index.testgap.abap;

import com.melnevo.index.testgap.abap.structure.EBwDtpFields;
import com.melnevo.index.testgap.abap.structure.EBwQueryFields;
import com.melnevo.index.testgap.abap.structure.EBwTransformationFields;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * BW transformation, DTP and query programs have generated program names. The BwPathTransformation maps the paths of
 * these generated programs to readable paths built from their source/target parts.
 */
public class BwPathTransformation implements Function<String, String> {

	/** Pattern to extract the generated program name of a BW transformation. */
	private static final Pattern TRANS_NAME_PATTERN = Pattern.compile("^(.*)$");

	/** Pattern to extract the generated program name of a BW DTP program. */
	private static final Pattern DTP_NAME_PATTERN = Pattern.compile("^DTP_(.*)$");

	/** Pattern to extract the generated program name of a BW Query. */
	private static final Pattern QUERY_NAME_PATTERN = Pattern.compile("^GP(.*)$");

	/** The directory prefix used for generated sources. */
	private static final String GENERATED_SOURCES_DIR_PREFIX = "$TMP/PROG/";

	/** Maps the path of the generated program to the readable path */
	private final Map<String, String> transformations = new HashMap<>();

	/** Constructor */
	public BwPathTransformation(List<Map<EBwTransformationFields, String>> transformationData,
			List<Map<EBwDtpFields, String>> dtpData, List<Map<EBwQueryFields, String>> queryData) {
		// Transformations use the whole TRANPROG value. For example, TRANPROG "ABC" gives the key
		// "$TMP/PROG/GPABC.abap", labelled with the formatted TRANID.
		addTransformations(transformationData, TRANS_NAME_PATTERN, EBwTransformationFields.TRANID,
				EBwTransformationFields.TRANPROG, BwPathTransformation::createBwTransformationPath);
		// The DTP field is both matched and used as the object name, so "DTP_XYZ" gives the key
		// "$TMP/PROG/GPXYZ.abap".
		addTransformations(dtpData, DTP_NAME_PATTERN, EBwDtpFields.DTP, EBwDtpFields.DTP,
				BwPathTransformation::createBwDtpPath);
		// RNAME must start with GP; the prefix is dropped by the pattern and added again, so
		// "GPQ1" keys "$TMP/PROG/GPQ1.abap".
		addTransformations(queryData, QUERY_NAME_PATTERN,
				EBwQueryFields.COMPUID, EBwQueryFields.RNAME,
				BwPathTransformation::createBwQueryPath);
	}

	private static String createBwTransformationPath(Map<EBwTransformationFields, String> record, String generatedName) {
		return createBwDtpOrTransformationPath(record, generatedName,
				EBwTransformationFields.TARGETTYPE, EBwTransformationFields.TARGETNAME,
				EBwTransformationFields.SOURCETYPE, EBwTransformationFields.SOURCENAME,
				"Transformation");
	}

	private static String createBwDtpPath(Map<EBwDtpFields, String> record, String generatedName) {
		return createBwDtpOrTransformationPath(record, generatedName,
				EBwDtpFields.TGTTP, EBwDtpFields.TGT,
				EBwDtpFields.SRCTP, EBwDtpFields.SRC,
				"DTP");
	}

	/**
	 * The generatedName argument receives the formatted BW object name from addTransformations.
	 * For example, target ODSO/ZT, source DS/ZS and name X give "BW Objects/Transformations and
	 * DTPs by Target/ODSO/ZT/Source DS ZS (Transformation X).abap".
	 */
	private static <E extends Enum<E>> String createBwDtpOrTransformationPath(Map<E, String> record,
			String generatedName, E targetTypeField, E targetNameField, E sourceTypeField, E sourceNameField,
			String programType) {
		StringBuilder sb = new StringBuilder("BW Objects");
		sb.append("/Transformations and DTPs by Target/");
		appendField(record, sb, targetTypeField);
		sb.append("/");
		appendField(record, sb, targetNameField);
		sb.append("/");
		sb.append("Source ");
		appendField(record, sb, sourceTypeField);
		sb.append(" ");
		appendField(record, sb, sourceNameField);
		sb.append(" (");
		sb.append(programType);
		sb.append(" ");
		sb.append(generatedName);
		sb.append(").abap");
		return sb.toString();
	}

	/**
	 * For example, InfoCube CUBE1, component C1 and name Q give "BW Objects/Queries by
	 * InfoCube/CUBE1/Component C1 (Query Q).abap".
	 */
	private static String createBwQueryPath(Map<EBwQueryFields, String> record, String generatedName) {
		StringBuilder sb = new StringBuilder("BW Objects");
		sb.append("/Queries by InfoCube/");
		appendField(record, sb, EBwQueryFields.INFOCUBE);
		sb.append("/");
		sb.append("Component ");
		appendField(record, sb, EBwQueryFields.COMPID);
		sb.append(" (Query ");
		sb.append(generatedName);
		sb.append(").abap");
		return sb.toString();
	}

	private static <E extends Enum<E>> void appendField(Map<E, String> record, StringBuilder sb, E field) {
		// '/' becomes '!' so that a field value cannot add path segments. Runs of two or more
		// whitespace characters collapse to one space, while a single tab stays. A field absent
		// from the record yields null and makes this call throw.
		sb.append(record.get(field).replace('/', '!').replaceAll("\\s\\s+", " "));
	}

	@Override
	public String apply(String uniformPath) {
		// Paths without an entry pass through unchanged, so the function can be applied to any
		// uniform path.
		String transformedPath = transformations.get(uniformPath);
		if (transformedPath == null) {
			return uniformPath;
		}
		return transformedPath;
	}

	private <E extends Enum<E>> void addTransformations(List<Map<E, String>> records, Pattern sourcePattern,
			E bwObjectNameField, E generatedProgramNameField, BiFunction<Map<E, String>, String, String> recordToPath) {
		for (Map<E, String> record : records) {
			String recordName = record.get(generatedProgramNameField);

			Matcher matcher = sourcePattern.matcher(recordName);
			// With matches() the whole name must fit the pattern. The transformation pattern
			// accepts any name without line terminators, while the DTP and query patterns require
			// their prefixes.
			CCSMAssert.isTrue(matcher.matches(), "The source pattern " + sourcePattern
					+ " does not match the generated program name " + recordName + " parsed from the XML.");
			String programName = "GP" + matcher.group(1);

			String objectName = AbapUtils.formatAbapIdentifier(record.get(bwObjectNameField));
			// Records are added in the order transformations, DTPs, queries. A later record with
			// the same key overwrites an earlier one.
			transformations.put(GENERATED_SOURCES_DIR_PREFIX + programName + ".abap",
					recordToPath.apply(record, objectName));
		}
	}
}
