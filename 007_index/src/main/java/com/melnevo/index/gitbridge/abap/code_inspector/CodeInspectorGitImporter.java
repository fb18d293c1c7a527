package com.melnevo.index.gitbridge.abap.code_inspector;

import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.gitbridge.ZipToGitImporter;
import com.melnevo.index.gitbridge.ZipToGitImporterUtils;
import com.melnevo.index.gitbridge.abap.AbapExportXmlTableReaderBase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.EMethodIncludeFields;
import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.engine.abap.codeinspector.CodeInspectorUtils;
import org.solmerio.engine.abap.codeinspector.ECodeInspectorResultFields;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.ZipFile;
import org.solmerio.lib.commons.string.StringUtils;

/** Class for importing Code Inspector results during export to Git repository. */
public class CodeInspectorGitImporter {

	/**
	 * The results and method include files are found by their entry names anywhere in the export.
	 * Any suffix before ".xml" is allowed, so there can be several files of each kind.
	 */
	private static final Pattern SCI_RESULTS_FILE_PATTERN = Pattern.compile("ci_results.*\\.xml");

	private static final Pattern METHODS_INCLUDE_FILE_PATTERN = Pattern.compile("method_includes.*\\.xml");

	/**
	 * The trailing "\s*." needs at least one character after SECTION (usually the period), so a
	 * bare "PRIVATE SECTION" at the end of the file does not match.
	 */
	private static final Pattern PRIVATE_SECTION_PATTERN = Pattern.compile("PRIVATE\\s+SECTION\\s*.",
			Pattern.CASE_INSENSITIVE);

	private static final Pattern PROTECTED_SECTION_PATTERN = Pattern.compile("PROTECTED\\s+SECTION\\s*.",
			Pattern.CASE_INSENSITIVE);

	private final ZipFile zipFile;

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Maps ABAP elements (e.g. includes, classes, dictionary entries) to Code
	 * Inspector results.
	 */
	private final SetMap<UniqueAbapElementName, CodeInspectorData> elementIssuesMap = new SetMap<>();

	/**
	 * Maps the name of a method include to the line offset that is added to the
	 * line of each finding in this include.
	 */
	private final Map<String, Integer> methodIncludeOffsetMap = new HashMap<>();

	/**
	 * Caches the start line of the private section of classes per ABAP file. This
	 * start line is added to the line of each SCI finding in a private section.
	 */
	private final AbapClassSectionStartLineCache privateSectionStartOffsetCache = new AbapClassSectionStartLineCache(
			PRIVATE_SECTION_PATTERN);

	private final AbapClassSectionStartLineCache protectedSectionStartOffsetCache = new AbapClassSectionStartLineCache(
			PROTECTED_SECTION_PATTERN);

	private final ZipToGitImporter zipImporter;

	/** True if the zip contains SCI results files. */
	private boolean containsCodeInspectorResults = false;

	/**
	 * Constructs an instance that reads the results and method includes of an
	 * export containing Code Inspector issues.
	 *
	 * @param zipImporter
	 *            Importer that maintains the repository content.
	 * @param zipFile
	 *            Opened zip file.
	 */
	public CodeInspectorGitImporter(ZipToGitImporter zipImporter, ZipFile zipFile) {
		this.zipImporter = zipImporter;
		this.zipFile = zipFile;

		// Method include offsets must be read first, because the results reader looks up each
		// finding's include in methodIncludeOffsetMap while it is reading.
		readMethodIncludeFilesAndFillMap();
		readCodeInspectorResultFilesAndFillMap();
	}

	/** Returns true if the export contains Code Inspector results files. */
	public boolean containsCodeInspectorResults() {
		return containsCodeInspectorResults;
	}

	/**
	 * Reads all method include export files and fills
	 * {@link #methodIncludeOffsetMap}.
	 */
	private void readMethodIncludeFilesAndFillMap() {
		Set<String> xmlFileEntries = ZipToGitImporterUtils.findMatchingFilesInExport(
				METHODS_INCLUDE_FILE_PATTERN, zipFile);

		ZipToGitImporterUtils.feedEachXmlFileToProcessor(zipFile, xmlFileEntries,
				new MethodIncludesProcessor(), "method includes");
	}

	/**
	 * Reads all Code Inspector result export files from the custom export into
	 * {@link #elementIssuesMap} and offsets method include lines if needed.
	 */
	private void readCodeInspectorResultFilesAndFillMap() {
		Set<String> xmlFileEntries = ZipToGitImporterUtils.findMatchingFilesInExport(SCI_RESULTS_FILE_PATTERN,
				zipFile);

		ZipToGitImporterUtils.feedEachXmlFileToProcessor(zipFile, xmlFileEntries,
				new CodeInspectorResultsProcessor(), "SAP Code Inspector results");

		int sciFilesCount = xmlFileEntries.size();
		// This flag depends on the number of matching files, not on the number of parsed findings,
		// so an export with only empty results files still rewrites and clears the .sci files.
		if (sciFilesCount > 0) {
			containsCodeInspectorResults = true;
		}
	}

	/** Creates JSON files with SCI findings if SCI results are available. */
	public boolean updateCodeInspectorResultsFiles(List<String> abapElementPaths) throws GitBridgeException {
		if (!containsCodeInspectorResults) {
			return false;
		}

		List<String> sciFileNames = new ArrayList<>();
		for (String abapElementPath : abapElementPaths) {
			String sciFileName = updateCodeInspectorResultsFile(abapElementPath);
			if (sciFileName != null) {
				sciFileNames.add(sciFileName);
			}
		}
		// Only files whose old version was deleted are staged. A write failure is only logged, so
		// its name is still staged while the file is missing.
		return zipImporter.add(sciFileNames);
	}

	/** Create a JSON file holding the SCI findings for a single ABAP file. */
	private String updateCodeInspectorResultsFile(String abapElementPath) {
		List<CodeInspectorData> issues = getCodeInspectorIssues(abapElementPath);
		String sciFileName = CodeInspectorGitUtils.buildCodeInspectorFileName(abapElementPath);
		File sciFile = new File(zipImporter.getWorkTree(), sciFileName);

		try {
			// The old file is deleted before writing. If deletion fails, the element is left out
			// of staging so that stale results are not committed as new ones.
			FileSystemUtils.deleteFile(sciFile);
		} catch (IOException e) {
			LOGGER.error("Deletion of Code Inspector results file " + sciFile + " failed.", e);
			return null;
		}

		try {
			FileSystemUtils.writeFile(sciFile, JsonUtils.serializeToJSON(issues),
					AbapUtils.ABAP_ENCODING);
		} catch (IOException e) {
			LOGGER.error("Writing Code Inspector results file " + sciFile + " failed.", e);
		}

		return sciFileName;
	}

	/**
	 * Find all SCI issues for the specified ABAP element.
	 *
	 * @param abapElementPath
	 *            File path of the ABAP element the issues need to be associated
	 *            with.
	 * @return A {@code List<CodeInspectorData>} containing all SCI issues for
	 *         this file.
	 */
	private List<CodeInspectorData> getCodeInspectorIssues(String abapElementPath) {
		UniqueAbapElementName abapElement = AbapUtils.createElementNameFromPath(abapElementPath);
		// The set comes straight from elementIssuesMap. Adding issues and shifting lines changes
		// the stored entries, and calling this twice for the same path would add the section
		// offset again.
		Set<CodeInspectorData> issues = elementIssuesMap.getCollection(abapElement);
		if (issues == null) {
			issues = new HashSet<>();
		}

		// A failed extended check would otherwise wipe out the extended check findings from the
		// last good run. Those findings are read back from the existing .sci file in the work
		// tree, which is why that file must not be deleted before this point.
		if (containsFailedExecutionOfExtendedCheck(issues)) {
			// keep the extended check issues of the existing file
			issues.addAll(readExistingExtendedCheckIssues(abapElementPath));
		}

		for (CodeInspectorData sciIssue : issues) {
			adjustLineIfClassSectionIssue(sciIssue, abapElementPath);
		}

		// Sorting by start line, then rule ID, then message gives a fixed order, so the JSON file
		// only changes when the findings change.
		return CollectionUtils.sort(issues, Comparator.comparing(CodeInspectorData::getStartLine)
				.thenComparing(CodeInspectorData::getFindingTypeId)
				.thenComparing(CodeInspectorData::getMessage));
	}

	/**
	 * Sets correct line on issues in private/protected sections of classes by
	 * adding the line offset.
	 * 
	 * In Code inspector export, SCIs in private/protected section have a line
	 * number relative to the start of the section. The section start line is
	 * found in the ABAP file by
	 * {@link AbapClassSectionStartLineCache#findStartLineOfSection(String)} and
	 * added as offset.
	 */
	private void adjustLineIfClassSectionIssue(CodeInspectorData issue, String abapElementPath) {
		if (!CodeInspectorUtils.CLASS_INCLUDE_PATTERN.matcher(issue.getsObjectName()).matches()) {
			return;
		}

		// If the include matches the class pattern but is neither a private nor a protected
		// section, this value stays 0 and no offset is added.
		int sectionStartLine = 0;
		try {
			if (AbapUtils.isPrivateSectionInclude(issue.getsObjectName())) {

				sectionStartLine = privateSectionStartOffsetCache.findStartLineOfSection(abapElementPath);

			} else if (AbapUtils.isProtectedSectionInclude(issue.getsObjectName())) {
				sectionStartLine = protectedSectionStartOffsetCache.findStartLineOfSection(abapElementPath);
			}

		} catch (GitBridgeException e) {
			// File content is unreadable
			LOGGER.warn("Could not adjust line of SCI finding in " + abapElementPath + ":"
					+ issue.getStartLine() + " because file content was not readable. Leaving this finding unadjusted.");
			return;
		}

		// -1 means the section keyword was not found. The offset is the start line minus 1 because
		// section lines start at 1; for example, a section starting on line 20 turns relative line
		// 3 into line 22.
		if (sectionStartLine == -1) {
			LOGGER.warn("Could not adjust line of SCI finding in " + abapElementPath + ":"
					+ issue.getStartLine() + ". Could not find start line of private/protected section. Leaving this finding unadjusted.");
		} else if (sectionStartLine > 0) {
			issue.addElementOffset(sectionStartLine - 1);
		}
	}

	/**
	 * An extended check can fail and then it is reported as an internal error.
	 * This method returns true if this is such an error.
	 */
	private static boolean containsFailedExecutionOfExtendedCheck(Set<CodeInspectorData> issues) {
		return issues.stream().anyMatch(issue -> issue.isFailedExecutionOfExtendedCheck());
	}

	/**
	 * Reads the extended check issues from the existing SCI results file of the
	 * given ABAP element.
	 */
	private Set<CodeInspectorData> readExistingExtendedCheckIssues(String abapElementPath) {
		File existingSciFile = new File(zipImporter.getWorkTree(),
				CodeInspectorGitUtils.buildCodeInspectorFileName(abapElementPath));
		if (!existingSciFile.isFile()) {
			return Collections.emptySet();
		}

		try {
			String json = FileSystemUtils.readFileUTF8(existingSciFile);
			// Putting results in a HashSet removes duplicate entries only if CodeInspectorData has
			// value equality; otherwise each deserialized object is kept.
			Set<CodeInspectorData> issues = new HashSet<>(Arrays.asList(JsonUtils.deserializeFromJson(json,
					CodeInspectorData[].class)));
			return CollectionUtils.filterToSet(issues,
					issue -> issue.getTestType().isExtendedCheck());
		} catch (IOException e) {
			LOGGER.error("Could not read Code Inspector results file " + existingSciFile, e);
			return Collections.emptySet();
		} catch (SolmeRioException e) {
			LOGGER.error("Could not deserialize Code Inspector results json from " + existingSciFile, e);
			return Collections.emptySet();
		}
	}

	/** Processor that reads SCI results export content. */
	private class CodeInspectorResultsProcessor implements ZipToGitImporterUtils.IXmlTableProcessor {

		@Override
		public void processXml(String content) throws GitBridgeException {
			new CodeInspectorResultsReader(content);
		}

	}

	/** Processor that reads method includes export content. */
	private class MethodIncludesProcessor implements ZipToGitImporterUtils.IXmlTableProcessor {

		@Override
		public void processXml(String content) throws GitBridgeException {
			new MethodIncludesReader(content);
		}

	}

	/**
	 * Reads a single SCI results export file and adds the results to
	 * {@link #elementIssuesMap}. See {@link AbapExportXmlTableReaderBase} for
	 * more details.
	 */
	private class CodeInspectorResultsReader extends AbapExportXmlTableReaderBase<ECodeInspectorResultFields> {

		public CodeInspectorResultsReader(String content) throws GitBridgeException {
			super(ECodeInspectorResultFields.class);
			readRecords(content);
		}

		@Override
		protected ECodeInspectorResultFields getRecordElement() {
			return ECodeInspectorResultFields.item;
		}

		@Override
		protected void processRecord() {
			String sobjName = getChildText(ECodeInspectorResultFields.SOBJNAME);
			String objType = getChildText(ECodeInspectorResultFields.OBJTYPE);
			String objName = getChildText(ECodeInspectorResultFields.OBJNAME);
			String sobjType = getChildText(ECodeInspectorResultFields.SOBJTYPE);
			UniqueAbapElementName abapElement = CodeInspectorUtils
					.buildAbapElementNameForCodeInspectorResult(objType, objName, sobjType, sobjName);
			// Results that cannot be mapped to an ABAP element are dropped without any log
			// message.
			if (abapElement == null) {
				return;
			}

			// A missing or non-numeric counter, line or column makes parseInt throw
			// NumberFormatException, which stops reading the rest of the file.
			int errcnt = Integer.parseInt(getChildText(ECodeInspectorResultFields.ERRCNT));
			int conseccnt = Integer.parseInt(getChildText(ECodeInspectorResultFields.CONSECCNT));
			int line = Integer.parseInt(getChildText(ECodeInspectorResultFields.LINE));
			int col = Integer.parseInt(getChildText(ECodeInspectorResultFields.COL));

			CodeInspectorData data = new CodeInspectorData(getChildText(ECodeInspectorResultFields.INSPECID),
					getChildText(ECodeInspectorResultFields.INSPECVERS),
					getChildText(ECodeInspectorResultFields.CIUSER), objType, objName,
					getChildText(ECodeInspectorResultFields.TEST), errcnt, conseccnt, sobjName, sobjType,
					line, col, getChildText(ECodeInspectorResultFields.KIND),
					getChildText(ECodeInspectorResultFields.CODE),
					getChildText(ECodeInspectorResultFields.PARAM1),
					getChildText(ECodeInspectorResultFields.PARAM2),
					getChildText(ECodeInspectorResultFields.PARAM3),
					getChildText(ECodeInspectorResultFields.PARAM4),
					getChildText(ECodeInspectorResultFields.TEXT));

			if (abapElement.getObjectType() == EAbapObjectType.CLAS) {
				// If a finding belongs to a method include, the offset of the
				// method include is added to the finding.
				Integer offset = methodIncludeOffsetMap.get(sobjName);
				// Only positive offsets are added, so a missing include, or one whose offset plus
				// start line is 1 or less, keeps the exported line.
				if (offset != null && (Integer) offset > 0) {
					data.addElementOffset((int) offset);
				}
			}

			elementIssuesMap.add(abapElement, data);
		}

	}

	/**
	 * Reads a single method includes export file and fills the offsets for each
	 * method include. See {@link AbapExportXmlTableReaderBase} for more details.
	 */
	private class MethodIncludesReader extends AbapExportXmlTableReaderBase<EMethodIncludeFields> {

		/** Reads the content of the passed XML and processes the found records. */
		public MethodIncludesReader(String content) throws GitBridgeException {
			super(EMethodIncludeFields.class);
			readRecords(content);

		}

		/** {@inheritDoc} */
		@Override
		protected EMethodIncludeFields getRecordElement() {
			return EMethodIncludeFields.ITEM;
		}

		/** {@inheritDoc} */
		@Override
		protected void processRecord() {
			String includeName = getChildText(EMethodIncludeFields.INCNAME);

			// OFFSET is required, while START_LINE can be empty and is then treated as 0. For
			// example, OFFSET 10 with START_LINE 5 stores 14.
			int offset = Integer.parseInt(getChildText(EMethodIncludeFields.OFFSET));
			String startLineText = getChildText(EMethodIncludeFields.START_LINE);
			int startLine = 0;
			if (!StringUtils.isEmpty(startLineText)) {
				startLine = Integer.parseInt(startLineText);
			}
			// If the same include name shows up more than once across the files, the last record
			// read wins.
			methodIncludeOffsetMap.put(includeName, (offset + startLine) - 1);
		}

	}

	/** Finds and caches the start line of a class section per ABAP file. */
	private class AbapClassSectionStartLineCache {

		private final Pattern sectionPattern;
		private final Map<String, Integer> cache = new HashMap<>();

		private AbapClassSectionStartLineCache(Pattern sectionPattern) {
			this.sectionPattern = sectionPattern;
		}

		private int findStartLineOfSection(String abapElementPath) throws GitBridgeException {
			// Each cache holds one section pattern per path, so a path can have different private
			// and protected entries. Results of -1 are cached as well, so a file without the
			// section is not read again.
			Integer cachedOffset = cache.get(abapElementPath);
			if (cachedOffset != null) {
				return cachedOffset;
			}

			String abapFileContent = zipImporter.readContent(abapElementPath, AbapUtils.ABAP_ENCODING);
			int privateSectionStartLine = countLinebreaksBeforePatternMatch(abapFileContent, sectionPattern);

			cache.put(abapElementPath, privateSectionStartLine);
			return privateSectionStartLine;
		}

		private static int countLinebreaksBeforePatternMatch(String abapFileContent, Pattern pattern) {
			Matcher matcher = pattern.matcher(abapFileContent);
			if (!matcher.find()) {
				return -1;
			}
			// The line count of the text before the match is used as the section's 1-based start
			// line. The first match wins, even if it is inside a comment.
			return StringUtils.countLines(abapFileContent.substring(0, matcher.start()), true);
		}
	}
}
