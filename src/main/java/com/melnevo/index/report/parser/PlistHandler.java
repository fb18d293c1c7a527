package com.melnevo.index.report.parser;

import com.melnevo.index.resource.TokenElementLineInfoIndex;
import com.melnevo.index.resource.path_lookup.IMatchingPathsLookup;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.commons.findings.StatementPathElement;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.TokenElementLineInfo;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the plist reports of the Clang Static Analyzer ({@code -analyzer-output=plist}). The report is a
 * dictionary whose {@code diagnostics} array holds one dictionary per finding (with {@code category},
 * {@code description}, {@code location} and the {@code path} of events that lead to it) and whose {@code files}
 * array holds the files that the locations refer to by index. As the files may follow the diagnostics, the findings
 * are reported to the {@link IClangFindingCreator} at the end of the document.
 * <p>
 * The rule id of a finding is its category, unified by {@link ClangReportParser#CHECK_ID_REPLACEMENTS}, or
 * {@link ClangReportParser#OTHER_CHECK_ID} for a category that is not one of
 * {@link ClangReportParser#KNOWN_CATEGORIES}. The events of the path become the statement path of the finding, each
 * element following the one before; the position of an event is given as offsets where the file of the report
 * matches an indexed file with line information, and by its line only otherwise.
 */
class PlistHandler extends DefaultHandler {

	/** Receives the findings read from the report. */
	@FunctionalInterface
	interface IClangFindingCreator {

		/**
		 * Creates a finding with the given rule id and message at the given line of the given file (as named in the
		 * report) with the given statement path.
		 */
		void createFinding(String ruleId, String message, String locationInReport, int lineNumber,
				ArrayList<StatementPathElement> statementPath);
	}

	/** The plist element of a dictionary. */
	private static final String DICT_ELEMENT = "dict";

	/** The plist element of an array. */
	private static final String ARRAY_ELEMENT = "array";

	/** The plist element of a dictionary key. */
	private static final String KEY_ELEMENT = "key";

	/** The plist elements whose text is a value. */
	private static final Set<String> VALUE_ELEMENTS = Set.of("string", "integer", "real", "date", "data");

	/** The event kind of the path elements that make up the statement path. */
	private static final String EVENT_KIND = "event";

	/** Receives the findings. */
	private final IClangFindingCreator findingCreator;

	/** Provides the line offsets of the indexed files. */
	private final TokenElementLineInfoIndex tokenElementLineInfoIndex;

	/** Maps the file names of the report to indexed files. */
	private final IMatchingPathsLookup matchingPathsLookup;

	/** The open dictionaries and arrays; the innermost is first. */
	private final Deque<Object> openContainers = new ArrayDeque<>();

	/** The keys under which the open dictionaries' current values go, parallel to the open dictionaries. */
	private final Deque<String> pendingKeys = new ArrayDeque<>();

	/** The text of the current key or value element. */
	private final StringBuilder text = new StringBuilder();

	/** The top-level dictionary, once read. */
	private Map<String, Object> root;

	/** The line offsets of the indexed files by their uniform path (empty if there are none). */
	private final Map<String, Optional<LineOffsetConverter>> lineOffsetsByPath = new LinkedHashMap<>();

	/** Constructor. */
	PlistHandler(IClangFindingCreator findingCreator, TokenElementLineInfoIndex tokenElementLineInfoIndex,
			IMatchingPathsLookup matchingPathsLookup) {
		this.findingCreator = findingCreator;
		this.tokenElementLineInfoIndex = tokenElementLineInfoIndex;
		this.matchingPathsLookup = matchingPathsLookup;
	}

	/** Reads no external entity: the document type of plist files names Apple's DTD, which is not needed. */
	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		return new InputSource(new StringReader(""));
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		text.setLength(0);
		switch (qName) {
		case DICT_ELEMENT -> openContainers.push(new LinkedHashMap<String, Object>());
		case ARRAY_ELEMENT -> openContainers.push(new ArrayList<>());
		default -> {
			// keys and values are handled at their end
		}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void endElement(String uri, String localName, String qName) {
		if (KEY_ELEMENT.equals(qName)) {
			pendingKeys.push(text.toString());
		} else if (DICT_ELEMENT.equals(qName) || ARRAY_ELEMENT.equals(qName)) {
			Object container = openContainers.pop();
			if (openContainers.isEmpty()) {
				if (container instanceof Map<?, ?> map) {
					root = (Map<String, Object>) map;
				}
			} else {
				addValue(container);
			}
		} else if (VALUE_ELEMENTS.contains(qName)) {
			addValue(text.toString().trim());
		} else if ("true".equals(qName) || "false".equals(qName)) {
			addValue(Boolean.valueOf(qName));
		}
		text.setLength(0);
	}

	/** Adds the value to the innermost open array, or under the pending key to the innermost open dictionary. */
	@SuppressWarnings("unchecked")
	private void addValue(Object value) {
		Object container = openContainers.peek();
		if (container instanceof List<?> list) {
			((List<Object>) list).add(value);
		} else if (container instanceof Map<?, ?> map && !pendingKeys.isEmpty()) {
			((Map<String, Object>) map).put(pendingKeys.pop(), value);
		}
	}

	@Override
	public void endDocument() throws SAXException {
		if (root == null) {
			return;
		}
		List<Object> files = asList(root.get("files"));
		try {
			for (Object diagnostic : asList(root.get("diagnostics"))) {
				if (diagnostic instanceof Map<?, ?> diagnosticDict) {
					reportFinding(diagnosticDict, files);
				}
			}
		} catch (StorageException e) {
			throw new SAXException(e);
		}
	}

	/** Reports the finding of the given diagnostic dictionary, if it has a location in a known file. */
	private void reportFinding(Map<?, ?> diagnostic, List<Object> files) throws StorageException {
		Map<?, ?> location = asDict(diagnostic.get("location"));
		Optional<String> file = getFile(location, files);
		if (file.isEmpty()) {
			return;
		}
		ArrayList<StatementPathElement> statementPath = new ArrayList<>();
		for (Object pathElement : asList(diagnostic.get("path"))) {
			Map<?, ?> event = asDict(pathElement);
			if (!EVENT_KIND.equals(event.get("kind"))) {
				continue;
			}
			Map<?, ?> eventLocation = asDict(event.get("location"));
			Optional<String> eventFile = getFile(eventLocation, files);
			if (eventFile.isEmpty()) {
				continue;
			}
			Set<Integer> predecessors = new HashSet<>();
			if (!statementPath.isEmpty()) {
				predecessors.add(statementPath.size() - 1);
			}
			statementPath.add(new StatementPathElement(predecessors,
					createEventLocation(eventFile.get(), getInt(eventLocation, "line"), getInt(eventLocation, "col")),
					String.valueOf(event.get("message"))));
		}
		String message = diagnostic.get("description") instanceof String description ? description : "";
		findingCreator.createFinding(getRuleId(diagnostic.get("category")), message, file.get(),
				getInt(location, "line"), statementPath);
	}

	/**
	 * Returns the location of an event at the given line and column of the given file of the report: the character
	 * at that position where the file matches an indexed file with line information, and the line otherwise.
	 */
	private TextRegionLocation createEventLocation(String file, int line, int column) throws StorageException {
		Optional<LineOffsetConverter> lineOffsets = getLineOffsets(file);
		if (lineOffsets.isPresent() && lineOffsets.get().isValidLine(line) && column >= 1) {
			int offset = lineOffsets.get().getOffset(line) + column - 1;
			return new TextRegionLocation(file, offset, offset, line, line);
		}
		return new TextRegionLocation(file, -1, -1, line, line);
	}

	/** Returns the line offsets of the indexed file that the given file of the report matches, if any. */
	private Optional<LineOffsetConverter> getLineOffsets(String file) throws StorageException {
		Optional<String> uniformPath = matchingPathsLookup.lookupBestPath(file);
		if (uniformPath.isEmpty()) {
			return Optional.empty();
		}
		Optional<LineOffsetConverter> lineOffsets = lineOffsetsByPath.get(uniformPath.get());
		if (lineOffsets == null) {
			TokenElementLineInfo lineInfo = tokenElementLineInfoIndex.getLineInfo(uniformPath.get());
			lineOffsets = Optional.ofNullable(lineInfo).map(TokenElementLineInfo::getRawLineOffsetConverter);
			lineOffsetsByPath.put(uniformPath.get(), lineOffsets);
		}
		return lineOffsets;
	}

	/** Returns the rule id for the given category of a diagnostic. */
	private static String getRuleId(Object category) {
		if (!(category instanceof String categoryName)) {
			return ClangReportParser.OTHER_CHECK_ID;
		}
		String unified = ClangReportParser.CHECK_ID_REPLACEMENTS.getOrDefault(categoryName, categoryName);
		if (ClangReportParser.KNOWN_CATEGORIES.contains(unified)) {
			return unified;
		}
		return ClangReportParser.OTHER_CHECK_ID;
	}

	/** Returns the file that the {@code file} index of the given location refers to. */
	private static Optional<String> getFile(Map<?, ?> location, List<Object> files) {
		int fileIndex = getInt(location, "file");
		if (fileIndex < 0 || fileIndex >= files.size() || !(files.get(fileIndex) instanceof String file)) {
			return Optional.empty();
		}
		return Optional.of(file);
	}

	/** Returns the integer under the given key of the dictionary, or -1 if there is none. */
	private static int getInt(Map<?, ?> dict, String key) {
		if (dict.get(key) instanceof String value) {
			try {
				return Integer.parseInt(value);
			} catch (NumberFormatException e) {
				return -1;
			}
		}
		return -1;
	}

	/** Returns the value as a dictionary (an empty one if it is none). */
	private static Map<?, ?> asDict(Object value) {
		if (value instanceof Map<?, ?> map) {
			return map;
		}
		return Map.of();
	}

	/** Returns the value as an array (an empty one if it is none). */
	@SuppressWarnings("unchecked")
	private static List<Object> asList(Object value) {
		if (value instanceof List<?> list) {
			return (List<Object>) list;
		}
		return List.of();
	}
}
