package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallReturnValueReference.EReturnParameterType;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase.EReferenceType;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.IToken;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.findings.StatementPathElement;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocationUtils;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;

public class TaintAnalysisUtils {
	/** Set this VM parameter to {@code true} to enable detailed logging of the taint analysis process */
	public static final String ENABLE_DETAILED_TAINT_ANALYSIS_LOG_VM_PARAMETER = "com.melnevo.enableDetailedTaintAnalysisLog";
	
	/**
	 * Delimiter between the uniform path and the method name in a method identifier, see
	 * {@link #buildMethodIdentifier(String, String)}.
	 */
	public static final String METHOD_IDENTIFIER_DELIMITER = "#$!$#";

	/** Returns true if the given {@link TaintGraphReferenceBase} is a field or a method call that returns a field */
	public static boolean isFieldOrReturnValueForField(TaintGraphReferenceBase reference) {
		if (reference.getType() == EReferenceType.FIELD) {
			return true;
		} else if (reference.getType() == EReferenceType.METHOD_CALL_RETURN
				&& ((MethodCallReturnValueReference) reference).getReturnValueType() == EReturnParameterType.FIELD) {
			return true;
		}
		return false;
	}

	/**
	 * Creates a {@link TextRegionLocation} from a list of tokens that must all belong to the same file. usually all
	 * original offsets are CCSM-filtered ones
	 */
	public static TextRegionLocation createLocationForTokens(List<IToken> tokens, TokenElementInfo element,
			StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
		// The list must not be empty; the region runs from the first token's start to the last
		// token's end offset.
		return TextRegionLocationUtils.createTextRegionLocationForFilteredOffsets(element.getUniformPath(),
				tokens.get(0).getOffset(), tokens.get(tokens.size() - 1).getEndOffset(), offsetTransformer,
				rawLineOffsetConverter);
	}

	/**
	 * Format as OBJ@file:line (@file needs to use / as a separator)
	 */
	static String getReferenceNameForSourceOrSink(IToken referenceToken, String variableName) {
		return StringUtils.concat(new String[] { variableName, "@",
				FileSystemUtils.normalizeSeparators(referenceToken.getOriginId()), ":",
				String.valueOf(referenceToken.getLineNumber() + 1) }, "");
	}

	/**
	 * Format as OBJ@file:line (@file needs to use / as a separator)
	 */
	static String getReferenceNameForRfcSource(TextRegionLocation location, String variableName) {
		return StringUtils.concat(new String[] { variableName, "@",
				FileSystemUtils.normalizeSeparators(location.getUniformPath()), ":",
				String.valueOf(location.getRawStartLine()) }, "");
	}

	public static boolean detailedTaintAnalysisLoggingEnabled() {
		// Boolean.getBoolean reads a system property and is true only for the text "true",
		// ignoring case.
		return Boolean.getBoolean(ENABLE_DETAILED_TAINT_ANALYSIS_LOG_VM_PARAMETER);
	}

	/**
	 * A sink is a path element that does not have a successor, i.e., no other path element references this path element
	 * in its {@link StatementPathElement#getPredecessorPathElements()} list.
	 */
	public static Set<StatementPathElement> getSinks(List<StatementPathElement> statementPath) {
		Set<Integer> potentialSinkIndices = new HashSet<>();
		for (int i = 0; i < statementPath.size(); i++) {
			// Each index starts as a candidate sink and is removed once any element names it as a
			// predecessor.
			potentialSinkIndices.add(i);
		}
		for (StatementPathElement pathElement : statementPath) {
			// Predecessors are indices into the same list, so they must be Integers to match in
			// removeAll.
			potentialSinkIndices.removeAll(pathElement.getPredecessorPathElements());
		}

		return potentialSinkIndices.stream().map(statementPath::get).collect(Collectors.toSet());
	}

	/**
	 * Builds a method identifier for the given uniform path (of the file) and method name.
	 */
	public static String buildMethodIdentifier(String uniformPath, String methodName) {
		// A method name holding the delimiter still works for getUniformPathFromMethodIdentifier,
		// which splits at the first delimiter, so the path must not contain it.
		return uniformPath + TaintAnalysisUtils.METHOD_IDENTIFIER_DELIMITER + methodName;
	}

	/**
	 * Returns the uniform path that is contained in the method identifier that was given as an argument.
	 */
	public static String getUniformPathFromMethodIdentifier(String methodIdentifier) {
		CCSMAssert.isTrue(methodIdentifier.contains(METHOD_IDENTIFIER_DELIMITER),
				() -> "Method identifier is invalid since it doesn't contain the expected delimiter '"
						+ TaintAnalysisUtils.METHOD_IDENTIFIER_DELIMITER + "': " + methodIdentifier);
		// The split is at the first delimiter, for example "a/b.x#$!$#m" gives "a/b.x".
		return StringUtils.getFirstPart(methodIdentifier, TaintAnalysisUtils.METHOD_IDENTIFIER_DELIMITER);
	}
}
