package com.melnevo.index.report.parser;

import com.melnevo.index.report.base.FindingCollectingReportParserBase;
import com.melnevo.reportparser.parser.ReportParserException;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for parsers of warnings in the format of the C# compiler (as written to MSBuild logs), one warning per
 * line:
 *
 * <pre>
 * C:\src\Foo.cs(12,34): warning CS0168: The variable 'e' is declared but never used [C:\src\Foo.csproj]
 * </pre>
 *
 * The rule id (e.g. {@code CS0168}) consists of a type prefix and a number; only warnings whose prefix is one of the
 * {@link #getSupportedWarningsTypePrefixes() supported prefixes} become findings, in the category named by
 * {@link #getInternalFindingsCategoryName()}. Lines in other formats are skipped, and a warning repeated in the log
 * (e.g. in the build summary) gives a single finding.
 */
public abstract class CSCompilerWarningsLikeParserBase extends FindingCollectingReportParserBase {

	/**
	 * A warning line: file, position (line and column, optionally end line and end column), rule id with its type
	 * prefix, message and optionally the project in brackets.
	 */
	private static final Pattern WARNING_PATTERN = Pattern.compile(
			"^\\s*(?:\\d+>)?(?<file>.+?)\\((?<line>\\d+)(?:,\\d+){0,3}\\)\\s*:\\s*warning\\s+(?<rule>(?<prefix>[A-Za-z]+)\\d+)\\s*:\\s*(?<message>.*?)(?:\\s+\\[[^\\[\\]]*\\])?\\s*$");

	/** The warnings already added, to skip repetitions. */
	private final Set<String> seenWarnings = new HashSet<>();

	@Override
	protected void resetState() {
		super.resetState();
		seenWarnings.clear();
	}

	/** Returns the category of the findings. */
	protected abstract String getInternalFindingsCategoryName();

	/** Returns the type prefixes of the rule ids of the warnings to import (e.g. {@code CS}). */
	protected abstract Collection<String> getSupportedWarningsTypePrefixes();

	@Override
	protected void parseStringReportInternal(String report, @Nullable String reportPath) throws ReportParserException {
		Collection<String> supportedPrefixes = getSupportedWarningsTypePrefixes();
		List<String> lines = StringUtils.splitLinesAsList(report);
		try {
			for (String line : lines) {
				Matcher matcher = WARNING_PATTERN.matcher(line);
				if (!matcher.matches() || !supportedPrefixes.contains(matcher.group("prefix"))) {
					continue;
				}
				String file = UniformPathUtils.normalizeAllSeparators(matcher.group("file").trim());
				if (!seenWarnings.add(file + "|" + matcher.group("line") + "|" + matcher.group("rule") + "|"
						+ matcher.group("message"))) {
					continue;
				}
				addWarning(file, Integer.parseInt(matcher.group("line")), matcher.group("rule"),
						matcher.group("message"));
			}
		} catch (StorageException e) {
			throw new ReportParserException(e);
		} catch (NumberFormatException e) {
			throw new ReportParserException("Invalid line number in warning: " + e.getMessage(), e);
		}
	}

	/** Adds a finding for the warning, if its file is part of the project. */
	private void addWarning(String file, int line, String ruleId, String message) throws StorageException {
		Optional<String> uniformPath = resolvePath(file);
		if (uniformPath.isEmpty()) {
			LOGGER.debug("Skipping warning {} for file {}, which is not part of the project", ruleId, file);
			return;
		}
		addFindingForPath(uniformPath.get(),
				createLineFinding(line, uniformPath.get(), ruleId, getInternalFindingsCategoryName(), message));
	}

	@Override
	protected void collectFindings() {
		// findings are added while parsing
	}
}
