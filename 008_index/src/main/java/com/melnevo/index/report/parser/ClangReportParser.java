package com.melnevo.index.report.parser;

import com.melnevo.index.report.base.FindingCollectingReportParserBase;
import com.melnevo.reportparser.parser.ReportParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.StatementPathElement;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.jspecify.annotations.Nullable;
import org.xml.sax.SAXException;

/**
 * Report parser of clang (i.e., *.plist) reports.
 * <p>
 * Findings are collected from the plist while parsing and resolved against the index afterwards. Findings whose
 * location cannot be resolved to an indexed path are skipped.
 */
public class ClangReportParser extends FindingCollectingReportParserBase {
	/**
	 * Known categories of Clang checkers and diagnostics.
	 */
	static final Set<String> KNOWN_CATEGORIES = new HashSet<>(Arrays.asList(
			// API Misuse bugs are logic errors involving well-defined APIs or interfaces.
			"API Misuse (Apple)", // Apple checkers
			"API", // Simple checkers

			// Helper category for subcategory "Memory" for Core Foundation / Objective-C checkers.
			"Core Foundation/Objective-C",

			// Warn about dead stores.
			"Dead store",

			// These checkers model common assumptions within the program.
			"Logic error",

			"Memory (Core Foundation/Objective-C)", // Apple checkers
			"Memory (Core Foundation/Objective-C/OSObject)", // Apple checkers
			"Memory error", // Errors related to memory management. Checkers that model memory execution paths.

			// Checkers of C library calls and interfaces of POSIX-like APIs.
			"Unix API",

			// Checkers that analyze error handling and recovery logic.
			"Error handling",

			// Checkers that enforce additional conventions imposed by Apple.
			"Coding conventions (Apple)",

			// Checkers that verify correctness of life cycle of C++ objects.
			"C++ object lifecycle",

			// Checkers that identify unwanted semantics of move operations in C++.
			"C++ move semantics",

			// Checkers that model security vulnerability scenarios.
			"Security error", "Unused code",

			// Checkers for security-related rules.
			"Tainted data used",

			// Checkers for errors related to POSIX stream handling.
			"Stream handling error", "Performance",

			// Checkers for SEI CERT coding standards of C++/C which involve environment such as ENV32-C and ENV33-C.
			"CERT Environment (ENV)",

			"Code clone", "WebKit coding guidelines",

			// Checkers that identify inconsistent type usage.
			"Type Error", "Suspicious operation", "General", "Lock checker", "Fuchsia Handle Error",
			"Unix Stream API Error", "debug",

			// Categories of Clang diagnostics
			"ARC and @properties",
			"ARC Casting Rules", "ARC Parse Issue", "ARC Restrictions", "ARC Retain Cycle", "ARC Semantic Issue",
			"ARC Weak References", "API Notes Issue", "AST Deserialization Issue", "AST Serialization Issue",
			"Backend Issue", "Codegen ABI Check", "Command line", "Concepts Issue", "Coroutines Issue",
			"Generics Issue", "Lambda Issue",

			"Cocoa API Issue", "Documentation Issue",

			"Format String Issue",

			"Dependency Directive Source Scanner Issue",

			"Modules Issue", "Deprecations",

			"#pragma message Directive",

			"Inline Assembly Issue",

			"Instrumentation Issue", "Lexical or Preprocessor Issue", "Parse Issue",

			"Nullability Issue",

			"OpenMP Issue",

			// Clang-based refactoring issues.
			"Refactoring Invocation Issue",

			"Related Result Type Issue",

			// Semantic Issues
			"Semantic Issue", "SourceMgr Reported Issue", "Undefined Behavior Sanitizer",

			// Unused methods, ivars, variables, etc.
			"Unused Entity Issue",

			"Value Conversion Issue", "User-Defined Issue",

			// Clang code verification diagnostics.
			"Verification",

			"VTable ABI Issue"));

	/**
	 * Replacements of check IDs that unify the casing and naming of categories.
	 */
	static final Map<String, String> CHECK_ID_REPLACEMENTS = Map.ofEntries(
			Map.entry("Memory Error", "Memory error"),
			Map.entry("Memory (Core Foundation/Objective-C)", "Memory (Core Foundation/Objective-C/OSObject)")
	);

	/** Name of the category for all checks that are not in {@link #KNOWN_CATEGORIES}. */
	static final String OTHER_CHECK_ID = "Other";

	/**
	 * A finding that is independent of the index and can therefore be used while collecting a report.
	 */
	private static class ClangFinding {

		private final String ruleId;
		private final String message;
		private final String locationInReport;
		private final int lineNumber;
		private final ArrayList<StatementPathElement> statementPath;

		private ClangFinding(String ruleId, String message, String locationInReport, int lineNumber,
							 ArrayList<StatementPathElement> statementPath) {
			this.ruleId = ruleId;
			this.message = message;
			this.locationInReport = locationInReport;
			this.lineNumber = lineNumber;
			this.statementPath = statementPath;
		}

		private String getRuleId() {
			return ruleId;
		}

		private String getMessage() {
			return message;
		}

		private String getLocationInReport() {
			return locationInReport;
		}

		private int getLineNumber() {
			return lineNumber;
		}
	}

	/**
	 * Filled while the plist is read and consumed afterwards by collectFindings; resetState
	 * replaces it with a new empty list.
	 */
	private List<ClangFinding> clangFindings;

	@Override
	protected void resetState() {
		super.resetState();
		clangFindings = new ArrayList<>();
	}

	@Override
	public void parseStringReportInternal(String report, @Nullable String reportPath) throws ReportParserException {
		try {
			// The handler reports each finding through createClangFinding, which only records it;
			// path resolution waits until collectFindings.
			XMLUtils.parseSAX(XMLUtils.toInputSource(report),
					new PlistHandler(this::createClangFinding, tokenElementLineInfoIndex, matchingPathsLookup));
		} catch (SAXException | IOException e) {
			throw new ReportParserException(e);
		}
	}

	/**
	 * Return the list of clang {@link #KNOWN_CATEGORIES} plus the default {@value #OTHER_CHECK_ID} for external analysis profile.
	 */
	public static List<String> getClangCategoryNames() {
		// The known categories are sorted and the catch-all category is appended last, so it
		// always closes the list.
		List<String> categories = CollectionUtils.sort(KNOWN_CATEGORIES);
		categories.add(OTHER_CHECK_ID);
		return categories;
	}

	private void createClangFinding(String ruleId, String message, String locationInReport, int lineNumber,
			ArrayList<StatementPathElement> statementPath) {
		clangFindings.add(new ClangFinding(ruleId, message, locationInReport, lineNumber, statementPath));
	}

	@Override
	protected void collectFindings() throws StorageException {
		for (ClangFinding clangFinding : clangFindings) {
			Optional<String> uniformPath = resolvePath(clangFinding.getLocationInReport());
			// A finding whose main location is not in the index is dropped together with its
			// statement path.
			if (uniformPath.isEmpty()) {
				continue;
			}

			// Statement path elements are rewritten in place to indexed paths; elements whose path
			// cannot be resolved keep the path from the report.
			for (StatementPathElement element : clangFinding.statementPath) {
				TextRegionLocation location = (TextRegionLocation) element.getLocation();
				Optional<String> statementUniformPath = resolvePath(location.getUniformPath());
				if (statementUniformPath.isPresent()) {
					element.setLocation(
							new TextRegionLocation(statementUniformPath.get(), location.getRawStartOffset(),
									location.getRawEndOffset(), location.getRawStartLine(), location.getRawEndLine()));
				}
			}

			int lineNumber = clangFinding.getLineNumber();
			// Only a line is known, so the offsets are -1 and the region starts and ends on that
			// one line.
			ElementLocation location = new TextRegionLocation(uniformPath.get(), -1, -1, lineNumber, lineNumber);

			// Markdown symbols in the message are escaped so the text from the report is shown
			// literally.
			String message = MarkupUtils.escapeMarkdownRelevantSymbols(clangFinding.getMessage());
			DetachedFinding finding = new DetachedFinding(clangFinding.getRuleId(), "Clang", message, location);
			finding.setStatementPath(clangFinding.statementPath);
			addFindingForPath(uniformPath.get(), finding);
		}
	}
}
