/*
 * Holds one statement from a dictionary definition body, together with its start offset and the
 * number of lines before it. Each getter rematches the statement text with a regex, and
 * buildLocation turns the group bounds into a location within the whole element text.
 */
package com.melnevo.index.dependencies.abap.ddic;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.string.StringUtils;

class DdicFieldDefinitionStatement {
	/**
	 * Group 2 is the token before a colon that has whitespace on both sides, and group 3 is the
	 * first token after it: 'key mandt : mandt not null' gives 'mandt' and 'mandt'.
	 */
	private static final Pattern FIELD_NAME_ASSIGNEMENT_PATTERN = Pattern
			.compile("(?s)(?m)[^:]*(\\s|^)(\\S+)\\s+:\\s+(\\S+).*");
	/**
	 * Group 1 is the second token after 'with foreign key', matched in any case.
	 */
	private static final Pattern FOREIGN_KEY_TABLE_PATTERN = Pattern
			.compile("(?s)(?m)(?i)^[^:]*\\s+:.*\\s+with\\s+foreign\\s+key\\s+\\S+\\s+(\\S+).*");
	private final String statementText;
	private final int offset;
	private final int offsetLines;
	private final String uniformPath;

	DdicFieldDefinitionStatement(String uniformPath, String elementText, int start, int end) {
		statementText = elementText.substring(start, end);
		offset = start;
		offsetLines = StringUtils.countLines(elementText.substring(0, start)) - 1;
		this.uniformPath = uniformPath;
	}

	private TextRegionLocation buildLocation(int start, int end) {
		int startLine = StringUtils.countLines(statementText.substring(0, start)) + offsetLines;
		int endLine = StringUtils.countLines(statementText.substring(0, end)) + offsetLines;
		return new TextRegionLocation(uniformPath, start + offset, end + offset, startLine, endLine);
	}

	String getFieldName() {
		Matcher m = FIELD_NAME_ASSIGNEMENT_PATTERN.matcher(statementText);
		if (!m.matches()) {
			return null;
		}
		return m.group(2);
	}

	TextRegionLocation getAssignedType() {
		Matcher m = FIELD_NAME_ASSIGNEMENT_PATTERN.matcher(statementText);
		if (!m.matches()) {
			return null;
		}
		return buildLocation(m.start(3), m.end(3));
	}

	TextRegionLocation getForeignKeyTable() {
		Matcher m = FOREIGN_KEY_TABLE_PATTERN.matcher(statementText);
		if (!m.matches()) {
			return null;
		}
		return buildLocation(m.start(1), m.end(1));
	}
}
