package com.melnevo.index.repository.sap.abapsystem;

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

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Content updater for the ABAP repository connector.
 */
public class AbapContentUpdater extends RepositoryContentUpdaterBase {

	static final String MODIFICATIONS_SYSTEM_IDS_REGEX_PARAMETER_NAME = "abap-modifications-system-id";

	/**
	 * A regular expression matched on the system ID part of a modification ID within a file.
	 *
	 * <p>
	 * Modification blocks within ABAP sources can be identified using a modification ID. The first three letters of
	 * the modification ID are a prefix identifying the system in which the modification was created. E.g.
	 * "*{ REPLACE N01K946593 2" would mean a modification of a system with the prefix "N01".
	 *
	 * <p>
	 * If this parameter is set, only those modifications whose system ID matches this {@link Pattern} are kept. If the
	 * parameter is not set, <em>all</em> system IDs' modifications are kept.
	 */
	@StepParameter(value = MODIFICATIONS_SYSTEM_IDS_REGEX_PARAMETER_NAME, optional = true)
	protected String modificationsSystemIdsRegex = "";
	private Pattern modificationsSystemIdsPattern = null;

	private static final Pattern OPEN_MODIFICATION_BLOCK_PATTERN = Pattern.compile(
			"\\*\\{\\s+(INSERT|REPLACE|DELETE)\\s+(?<modId>[A-Z0-9]{10})\\s+\\d+\\s*");
	private static final String MODIFICATION_ID_GROUP_NAME = "modId";
	private static final Pattern CLOSE_MODIFICATION_BLOCK_PATTERN = Pattern.compile("\\*}\\s+(INSERT|REPLACE|DELETE)\\s*");

	@StepParameterObject
	private final AbapRepositoryConnector connector = new AbapRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		return connector.createConnection(getProfilingMonitor(), this);
	}

	@Override
	protected String getConnectionIdentifier() {
		return connector.getBaseParameters().getConnectionIdentifier();
	}

	@Override
	protected void storeConnectorDownStatus(String error) throws StorageException {
		// connector status is not stored for this connector
	}

	@Override
	protected List<Deletion> determineAdditionalDeletions(UniformPath uniformPath, ELanguage language,
														  String textContent) {
		return determineDeletionsInModificationsFile(uniformPath, textContent);
	}

	/**
	 * For ABAP files within a "_MODIFICATIONS" folder, determines deletions for everything except the accepted
	 * modification blocks. If no modification block is accepted, the whole file is deleted. Other files get no
	 * deletions.
	 */
	private @NonNull List<Deletion> determineDeletionsInModificationsFile(UniformPath uniformPath, String textContent) {
		if (!uniformPath.getPathSegments().contains("_MODIFICATIONS")) {
			return Collections.emptyList();
		}
		if (!uniformPath.getLastSegment().endsWith(".abap")) {
			return Collections.emptyList();
		}

		List<Deletion> deletions = new ArrayList<>();
		// The deletions cover the gaps between accepted blocks. This is where the next gap starts,
		// just after the last accepted footer.
		int previousModificationEnd = 0; // end offset of the previous accepted modification
		int currentOffset = 0;
		boolean inAcceptedModification = false;
		for (String line : StringUtils.splitLines(textContent)) {
			if (isAcceptedModificationHeader(line)) {
				inAcceptedModification = true;
				// Everything from the end of the previous accepted block up to this header is
				// deleted. The header line itself is kept.
				deletions.add(new Deletion(previousModificationEnd, currentOffset, true));
			} else if (inAcceptedModification && isModificationFooter(line)) {
				previousModificationEnd = currentOffset + line.length() + 1; // +1 for line break
				inAcceptedModification = false;
			}

			// +1 for the line break characters
			currentOffset += (line.length() + 1);
		}

		// If there were no interesting modifications, we block the whole file
		if (deletions.isEmpty()) {
			// The whole file is deleted when no block was accepted, including when there are no
			// blocks at all.
			return List.of(new Deletion(0, textContent.length(), true));
		}
		// The tail after the last accepted footer is deleted too, unless that footer reaches the
		// end of the text.
		if (previousModificationEnd < textContent.length()) {
			deletions.add(new Deletion(previousModificationEnd, textContent.length(), true));
		}
		return deletions;
	}

	/**
	 * Returns <code>null</code> if no {@link Pattern} for the filtering of modification ID system prefixes has been
	 * supplied.
	 */
	private Pattern lazyLoadModificationsSystemIdPattern() {
		// The compiled pattern is cached after first use. An empty regex is never cached and is
		// rechecked on each call.
		if (modificationsSystemIdsPattern != null) {
			return modificationsSystemIdsPattern;
		}
		if (StringUtils.isEmpty(modificationsSystemIdsRegex)) {
			return null;
		}
		modificationsSystemIdsPattern = Pattern.compile(modificationsSystemIdsRegex);
		return modificationsSystemIdsPattern;
	}

	/**
	 * Whether the given line contains the header of a modification that was deemed "interesting".
	 */
	private boolean isAcceptedModificationHeader(String line) {
		// This cheap prefix check avoids running the regex on ordinary lines.
		if (!line.startsWith("*{")) {
			return false;
		}
		Matcher matcher = OPEN_MODIFICATION_BLOCK_PATTERN.matcher(line);
		if (!matcher.matches()) {
			return false;
		}
		Pattern systemIdPattern = lazyLoadModificationsSystemIdPattern();
		if (systemIdPattern == null) {
			return true;
		}
		String modificationId = matcher.group(MODIFICATION_ID_GROUP_NAME);
		// The pattern already guarantees exactly 10 characters, so this branch cannot occur for
		// matched lines.
		if (modificationId.length() < 4) {
			// no system ID present -> remove
			return false;
		}
		// Only the first three characters, the system prefix, are matched in full. For example, a
		// regex "N0." accepts "N01K946593".
		return systemIdPattern.matcher(modificationId.substring(0, 3)).matches();
	}

	private static boolean isModificationFooter(String line) {
		return line.startsWith("*}") && CLOSE_MODIFICATION_BLOCK_PATTERN.matcher(line).matches();
	}
}
