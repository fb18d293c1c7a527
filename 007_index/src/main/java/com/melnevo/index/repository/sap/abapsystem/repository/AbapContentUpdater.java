package com.melnevo.index.repository.sap.abapsystem.repository;

import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryContentUpdaterBase;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.NonNull;

/**
 * Handles updating the contents for a given SAP ABAP Commit. Retrieves the
 * contents from the git-store.
 */
public class AbapContentUpdater extends RepositoryContentUpdaterBase {

	static final String MODIFICATIONS_SYSTEM_IDS_REGEX_PARAMETER_NAME = "abap-modifications-system-id";

	@StepParameter(value = MODIFICATIONS_SYSTEM_IDS_REGEX_PARAMETER_NAME, optional = true)
	protected String modificationsSystemIdsRegex = "";

	/**
	 * This is compiled at most once from modificationsSystemIdsRegex and stays null while that
	 * regex is empty.
	 */
	private Pattern modificationsSystemIdsPattern = null;

	/** Header line that opens a modification block in ABAP code. */
	private static final Pattern OPEN_MODIFICATION_BLOCK_PATTERN = Pattern
			.compile("\\*\\{\\s+(INSERT|REPLACE|DELETE)\\s+(?<modId>[A-Z0-9]{10})\\s+\\d+\\s*");
	private static final String MODIFICATION_ID_GROUP_NAME = "modId";
	/** Footer line that closes a modification block in ABAP code. */
	private static final Pattern CLOSE_MODIFICATION_BLOCK_PATTERN = Pattern
			.compile("\\*}\\s+(INSERT|REPLACE|DELETE)\\s*");

	/**
	 * The connector parameters, as given in the XML config and which will be
	 * forwarded to the repository connection.
	 */
	@StepParameterObject
	private final AbapRepositoryConnector connector = new AbapRepositoryConnector();

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

	@Override
	protected String getConnectionIdentifier() {
		return connector.getBaseParameters().getConnectionIdentifier();
	}

	/**
	 * The down status comes only from the SAP connection status, so the updater adds none of its
	 * own.
	 */
	@Override
	protected void storeConnectorDownStatus(String error) throws StorageException {
		// Intentionally stores no status.
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected List<Deletion> determineAdditionalDeletions(UniformPath uniformPath,
			ELanguage language, String textContent) {
		return determineDeletionsInModificationsFile(uniformPath, textContent);
	}

	/**
	 * For ABAP files below a {@code _MODIFICATIONS} path segment, determines
	 * deletions so that only the accepted modification blocks (from their
	 * header line up to and including their footer line) remain. A header is
	 * accepted if it opens an {@code INSERT}, {@code REPLACE} or {@code DELETE}
	 * block and, if a system ID regex is configured, the first three characters
	 * of its modification ID match that regex.
	 * <p>
	 * Example of a modification block:
	 * 
	 * <pre>
	 * <code>
	 * *{   INSERT        ABC1234567                                        1
	 *   ADD 1 TO a.
	 * *}   INSERT
	 * </code>
	 * </pre>
	 * 
	 * If the file contains no accepted modification, the whole content is
	 * deleted. Other files get no additional deletions.
	 */
	private @NonNull List<Deletion> determineDeletionsInModificationsFile(
			UniformPath uniformPath, String textContent) {
		if (!uniformPath.getPathSegments().contains("_MODIFICATIONS")) {
			return Collections.emptyList();
		}

		if (!uniformPath.getLastSegment().endsWith(".abap")) {
			return Collections.emptyList();
		}

		// Deletions are collected in ascending, non-overlapping offset order.
		List<Deletion> deletions = new ArrayList<>();
		// End offset of the last accepted modification; everything from here
		// up to the next accepted header is deleted.
		var lastAcceptedModificationEnd = 0;
		var currentIndex = 0;
		var inAcceptedModification = false;
		// Offsets assume exactly one newline character per line. Files with CRLF line breaks would
		// shift all ranges, since splitLines drops the separators.
		for (String line : StringUtils.splitLines(textContent)) {
			// Each line is followed by one newline character.
			if (isAcceptedModificationHeader(line)) {
				inAcceptedModification = true;

				// Delete everything between the previous accepted modification
				// and this one.
				deletions.add(new Deletion(lastAcceptedModificationEnd, currentIndex, true));
			} else if (inAcceptedModification && isModificationFooter(line)) {
				// The footer line closes the accepted modification block.
				lastAcceptedModificationEnd = currentIndex + line.length() + 1;
				inAcceptedModification = false;
			}
			currentIndex += line.length() + 1;
		}

		// Every accepted header adds one deletion, even an empty one at offset 0, so an empty list
		// means no accepted header.
		if (deletions.isEmpty()) {
			return List.of(new Deletion(0, textContent.length(), true));
		}

		// An unclosed final block is deleted from lastAcceptedModificationEnd onward, so it is not
		// kept.
		if (lastAcceptedModificationEnd < textContent.length()) {
			// Delete the rest of the file after the last accepted modification.
			deletions.add(new Deletion(
					lastAcceptedModificationEnd, textContent.length(), true));
		}
		return deletions;
	}

	private Pattern lazyLoadModificationsSystemIdPattern() {
		if (modificationsSystemIdsPattern != null) {
			return modificationsSystemIdsPattern;
		}
		if (StringUtils.isEmpty(modificationsSystemIdsRegex)) {
			return null;
		}
		modificationsSystemIdsPattern = Pattern.compile(modificationsSystemIdsRegex);
		return modificationsSystemIdsPattern;
	}

	private boolean isAcceptedModificationHeader(String line) {
		// This cheap prefix test avoids running the regex on the many ordinary lines.
		if (!line.startsWith("*{")) {
			return false;
		}
		var matcher = OPEN_MODIFICATION_BLOCK_PATTERN.matcher(line);
		if (!matcher.matches()) {
			return false;
		}
		var modificationsSystemIdsPattern = lazyLoadModificationsSystemIdPattern();
		if (modificationsSystemIdsPattern == null) {
			return true;
		}
		/*
		 * For the given syntax the system ID seems to always be prefixed to the
		 * modification id.
		 */
		var modificationId = matcher.group(MODIFICATION_ID_GROUP_NAME);
		// The regex allows only ten-character IDs, so this check never fails; the first three
		// characters are the system ID.
		if (modificationId.length() < 4) {
			return false;
		}
		// The regex must match all three characters in full, for example "AB." matches "ABC".
		return modificationsSystemIdsPattern.matcher(modificationId.substring(0, 3)).matches();
	}

	private static boolean isModificationFooter(String line) {
		return line.startsWith("*}")
				&& CLOSE_MODIFICATION_BLOCK_PATTERN.matcher(line).matches();
	}
}
