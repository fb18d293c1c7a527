/*
 * Builds a lookup table when constructed that maps generated BW program paths to readable paths.
 * Transformation, DTP and query records each go through addTransformations with their own name
 * pattern, key fields and path builder. The generated program name of each record is turned into
 * "$TMP/PROG/GP<rest>.abap" and mapped to a path built from the record's target and source fields,
 * or from its InfoCube and component fields. apply only consults that table.
 */
package com.melnevo.index.testgap.abap;

import com.melnevo.index.testgap.abap.structure.EBwDtpFields;
import com.melnevo.index.testgap.abap.structure.EBwQueryFields;
import com.melnevo.index.testgap.abap.structure.EBwTransformationFields;

import eu.galriro.check.framework.abap.AbapUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Maps the paths of generated BW programs to paths of the BW transformations, DTPs and queries they belong to.
 * Paths of unknown programs are kept as they are.
 */
public class BwPathTransformation implements Function<String, String> {
	/**
	 * The single group captures the whole name, so "GP" is prefixed to the full transformation
	 * program name.
	 */
	private static final Pattern TRANS_NAME_PATTERN = Pattern.compile("^(.*)$");
	/**
	 * The "DTP_" prefix is stripped before "GP" is added, so DTP_ABC becomes GPABC.
	 */
	private static final Pattern DTP_NAME_PATTERN = Pattern.compile("^DTP_(.*)$");
	/**
	 * The leading "GP" is stripped and added back, so a query program GPXYZ stays GPXYZ.
	 */
	private static final Pattern QUERY_NAME_PATTERN = Pattern.compile("^GP(.*)$");

	private static final String GENERATED_SOURCES_DIR_PREFIX = "$TMP/PROG/";

	private final Map<String, String> transformations = new HashMap<>();

	public BwPathTransformation(
			List<Map<EBwTransformationFields, String>> transformationData,
			List<Map<EBwDtpFields, String>> dtpData,
			List<Map<EBwQueryFields, String>> queryData
	) {
		addTransformations(transformationData, TRANS_NAME_PATTERN, EBwTransformationFields.TRANID,
				EBwTransformationFields.TRANPROG, BwPathTransformation::createBwTransformationPath);
		// For DTPs the same field serves as both the object name and the generated program name.
		addTransformations(dtpData, DTP_NAME_PATTERN, EBwDtpFields.DTP, EBwDtpFields.DTP,
				BwPathTransformation::createBwDtpPath);
		addTransformations(queryData, QUERY_NAME_PATTERN, EBwQueryFields.COMPUID, EBwQueryFields.RNAME,
				BwPathTransformation::createBwQueryPath);
	}

	/** Creates a new path for a BW transformation from the transformation data. */
	private static String createBwTransformationPath(Map<EBwTransformationFields, String> record, String generatedName) {
		return createBwDtpOrTransformationPath(
				record,
				generatedName,
				EBwTransformationFields.TARGETTYPE,
				EBwTransformationFields.TARGETNAME,
				EBwTransformationFields.SOURCETYPE,
				EBwTransformationFields.SOURCENAME,
				"Transformation"
		);
	}

	/** Creates a new path for a BW DTP from the DTP data. */
	private static String createBwDtpPath(Map<EBwDtpFields, String> record, String generatedName) {
		return createBwDtpOrTransformationPath(
				record,
				generatedName,
				EBwDtpFields.TGTTP,
				EBwDtpFields.TGT,
				EBwDtpFields.SRCTP,
				EBwDtpFields.SRC,
				"DTP"
		);
	}

	private static <E extends Enum<E>> String createBwDtpOrTransformationPath(
			Map<E, String> record,
			String generatedName,
			E targetTypeField,
			E targetNameField,
			E sourceTypeField,
			E sourceNameField,
			String programType
	) {
		// Produces "BW Objects/Transformations and DTPs by Target/<target type>/<target
		// name>/Source <source type> <source name> (<programType> <name>).abap".
		StringBuilder sb = new StringBuilder("BW Objects");
		sb.append("/Transformations and DTPs by Target/");
		appendField(record, sb, targetTypeField);
		sb.append("/");
		appendField(record, sb, targetNameField);
		sb.append("/Source ");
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

	/** Creates a new path for a BW query from the query data. */
	private static String createBwQueryPath(Map<EBwQueryFields, String> record, String generatedName) {
		StringBuilder sb = new StringBuilder("BW Objects");
		// Produces "BW Objects/Queries by InfoCube/<InfoCube>/Component <component> (Query
		// <name>).abap".
		sb.append("/Queries by InfoCube/");
		appendField(record, sb, EBwQueryFields.INFOCUBE);
		sb.append("/Component ");
		appendField(record, sb, EBwQueryFields.COMPID);
		sb.append(" (Query ");
		sb.append(generatedName);
		sb.append(").abap");
		return sb.toString();
	}

	private static <E extends Enum<E>> void appendField(Map<E, String> record, StringBuilder sb, E field) {
		// Slashes become '!' so a value cannot add path segments, and whitespace runs collapse to
		// one space; "A/B  C" becomes "A!B C".
		sb.append(record.get(field).replace('/', '!').replaceAll("\\s\\s+", " "));
	}

	@Override
	public String apply(String uniformPath) {
		String transformedPath = transformations.get(uniformPath);
		// A missing key means the path is not a known generated program, so the input is returned
		// unchanged.
		if (transformedPath == null) {
			// paths of unknown programs are kept
			return uniformPath;
		}
		return transformedPath;
	}

	private <E extends Enum<E>> void addTransformations(List<Map<E, String>> records, Pattern sourcePattern,
			E bwObjectNameField, E generatedProgramNameField, BiFunction<Map<E, String>, String, String> recordToPath) {
		for (Map<E, String> record : records) {
			String recordName = record.get(generatedProgramNameField);
			Matcher matcher = sourcePattern.matcher(recordName);
			// A record whose program name does not match the pattern fails this assertion, for
			// example a DTP name without the "DTP_" prefix.
			CCSMAssert.isTrue(matcher.matches(), "The source pattern " + sourcePattern
					+ " does not match the generated program name " + recordName + " parsed from the XML.");
			String programName = "GP" + matcher.group(1);

			String objectName = AbapUtils.formatAbapIdentifier(record.get(bwObjectNameField));

			// Keys are full generated-program paths, and a later record with the same key
			// overwrites an earlier one.
			transformations.put(GENERATED_SOURCES_DIR_PREFIX + programName + ".abap", recordToPath.apply(record,
					objectName));
		}
	}

}
