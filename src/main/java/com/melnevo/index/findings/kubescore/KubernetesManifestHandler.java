package com.melnevo.index.findings.kubescore;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.LineBasedRegion;

/**
 * Splits a Kubernetes manifest into its entities (the YAML documents separated by <code>---</code> lines) and maps
 * lines of the manifest back to the templates they were rendered from. Helm writes a comment
 * <code># Source: chart/templates/file.yaml</code> at the start of each rendered template; for a manifest rendered
 * from the chart whose <code>Chart.yaml</code> has the given uniform path, these paths are relative to the folder
 * containing the chart folder.
 * <p>
 * Lines are 1-based.
 */
public class KubernetesManifestHandler {

	/** Matches a YAML document separator line. */
	private static final Pattern DOCUMENT_SEPARATOR = Pattern.compile("^---(\\s.*)?$");

	/** Matches the source comment Helm writes before a rendered template; group 1 is the path. */
	private static final Pattern SOURCE_COMMENT = Pattern.compile("^# Source: (.+?)\\s*$");

	/** The documents of the manifest that contain more than comments and blank lines. */
	private final List<Document> documents = new ArrayList<>();

	/** The uniform path of the folder the source paths are relative to. */
	private final String sourceBasePath;

	/**
	 * Constructor.
	 *
	 * @param fileContent
	 *            the content of the manifest
	 * @param uniformPath
	 *            the uniform path of the manifest, or of the <code>Chart.yaml</code> of the chart it was rendered
	 *            from
	 */
	public KubernetesManifestHandler(String fileContent, String uniformPath) {
		this.sourceBasePath = UniformPathUtils.getParentPath(UniformPathUtils.getParentPath(uniformPath));
		String[] lines = fileContent.split("\n", -1);
		int start = 0;
		for (int i = 0; i <= lines.length; i++) {
			if (i == lines.length || DOCUMENT_SEPARATOR.matcher(lines[i]).matches()) {
				addDocument(lines, start, i);
				start = i + 1;
			}
		}
	}

	/** Adds the document of the lines from start (inclusive) to end (exclusive), both 0-based, if it has content. */
	private void addDocument(String[] lines, int start, int end) {
		boolean hasContent = false;
		String source = null;
		for (int i = start; i < end; i++) {
			String trimmed = lines[i].trim();
			Matcher sourceMatcher = SOURCE_COMMENT.matcher(trimmed);
			if (source == null && sourceMatcher.matches()) {
				source = sourceMatcher.group(1);
			} else if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
				hasContent = true;
			}
		}
		if (!hasContent) {
			return;
		}
		StringBuilder content = new StringBuilder();
		for (int i = start; i < end; i++) {
			if (i > start) {
				content.append('\n');
			}
			content.append(lines[i]);
		}
		documents.add(new Document(content.toString(), new LineBasedRegion(start + 1, end), source));
	}

	/**
	 * Returns the entities of the manifest, each with the region of its lines in the manifest. The first line of an
	 * entity's content is the start line of its region.
	 */
	public PairList<String, LineBasedRegion> getEntitiesWithRegions() {
		PairList<String, LineBasedRegion> result = new PairList<>();
		for (Document document : documents) {
			result.add(document.content(), document.region());
		}
		return result;
	}

	/**
	 * Returns the uniform path of the template the entity containing the given line was rendered from, or
	 * <code>null</code> if the manifest names none for it. The separator line before an entity counts as part of it.
	 */
	public @Nullable String getOriginReferenceForLine(int line) {
		for (Document document : documents) {
			if (document.region().getStart() - 1 <= line && line <= document.region().getEnd()) {
				if (document.source() == null) {
					return null;
				}
				return UniformPathUtils.cleanPath(UniformPathUtils.concatenate(sourceBasePath, document.source()));
			}
		}
		return null;
	}

	/** A document of the manifest with its lines and the source comment it contains. */
	private record Document(String content, LineBasedRegion region, @Nullable String source) {
	}
}
