package com.melnevo.index.gitbridge.abap.code_inspector;

import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.gitbridge.ZipToGitImporter;
import com.melnevo.index.gitbridge.ZipToGitImporterUtils;
import com.melnevo.index.gitbridge.abap.AbapExportXmlTableReaderBase;

import eu.galriro.check.framework.abap.AbapUtils;
import eu.galriro.check.framework.abap.EAbapObjectType;
import eu.galriro.check.framework.abap.UniqueAbapElementName;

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
import org.solmerio.engine.abap.EMethodIncludeFields;
import org.solmerio.engine.abap.codeinspector.CodeInspectorUtils;
import org.solmerio.engine.abap.codeinspector.ECodeInspectorResultFields;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.ZipFile;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Reads and processes SAP Code Inspector results read from a ZIP file and writes them into a set of .sci files in the
 * git work tree.
 */
public class CodeInspectorGitImporter {

	private static final Pattern SCI_RESULTS_FILE_PATTERN = Pattern.compile("ci_results.*\\.xml");

	private static final Pattern METHODS_INCLUDE_FILE_PATTERN = Pattern.compile("method_includes.*\\.xml");

	/**
	 * The trailing "." requires at least one character after SECTION. Matching ignores case.
	 */
	private static final Pattern PRIVATE_SECTION_PATTERN = Pattern.compile("PRIVATE\\s+SECTION\\s*.", Pattern.CASE_INSENSITIVE);
	private static final Pattern PROTECTED_SECTION_PATTERN = Pattern.compile("PROTECTED\\s+SECTION\\s*.", Pattern.CASE_INSENSITIVE);

	private final ZipFile zipFile;

	private static final Logger LOGGER = LogManager.getLogger();
	private final SetMap<UniqueAbapElementName, CodeInspectorData> elementIssuesMap = new SetMap<>();

	/** Map that contains method includes to be used as offsets for code inspector results within methods. */
	private final Map<String, Integer> methodIncludeOffsetMap = new HashMap<>();

	private final AbapClassSectionStartLineCache privateSectionStartOffsetCache = new AbapClassSectionStartLineCache(PRIVATE_SECTION_PATTERN);
	private final AbapClassSectionStartLineCache protectedSectionStartOffsetCache = new AbapClassSectionStartLineCache(PROTECTED_SECTION_PATTERN);

	private final ZipToGitImporter zipImporter;

	private boolean containsCodeInspectorResults = false;

	/**
	 * Creates a Code Inspector importer for the given zip file.
	 */
	public CodeInspectorGitImporter(ZipToGitImporter zipImporter, ZipFile zipFile) {
		this.zipImporter = zipImporter;
		this.zipFile = zipFile;

		// Method include offsets must be read before the results, because processRecord looks them
		// up in methodIncludeOffsetMap while the results are being read.
		readMethodIncludeFilesAndFillMap();
		readCodeInspectorResultFilesAndFillMap();
	}

	/** Returns true iff there have been Code Inspector results found in the given export. */
	public boolean containsCodeInspectorResults() {
		return containsCodeInspectorResults;
	}

	/**
	 * Reads the metadata used for offsetting Code Inspector result lines. There is a method_include file for every
	 * type that contains methods. This file describes where every method start within the typing include of the class.
	 * By adding this offset to the line number of a Code Inspector result within a method, it is possible to translate
	 * the line of the result from the included method code to the typing include, which is needed for mapping into git.
	 */
	private void readMethodIncludeFilesAndFillMap() {
		Set<String> xmlFileEntries = ZipToGitImporterUtils.findMatchingFilesInExport(METHODS_INCLUDE_FILE_PATTERN,
				zipFile);
		ZipToGitImporterUtils.feedEachXmlFileToProcessor(zipFile, xmlFileEntries, new MethodIncludesProcessor(), "method includes");
	}

	/**
	 * Reads and processes Code Inspector results found within the report files of the ABAP export.
	 */
	private void readCodeInspectorResultFilesAndFillMap() {
		Set<String> xmlFileEntries = ZipToGitImporterUtils.findMatchingFilesInExport(SCI_RESULTS_FILE_PATTERN, zipFile);
		ZipToGitImporterUtils.feedEachXmlFileToProcessor(zipFile, xmlFileEntries, new CodeInspectorResultsProcessor(), "SAP Code Inspector results");
		int sciFilesCount = xmlFileEntries.size();

		// This is set when any results file is found in the export, even one that holds no
		// records.
		if (sciFilesCount > 0) {
			containsCodeInspectorResults = true;
		}
	}

	/**
	 * Updates the Code Inspector results for the given ABAP elements and writes new .sci files for them to the git work
	 * tree. Returns false if the export contains no Code Inspector results, otherwise the result of adding the written
	 * files.
	 * @throws GitBridgeException if adding the files failed
	 */
	public boolean updateCodeInspectorResultsFiles(List<String> abapElementPaths) throws GitBridgeException {
		// With no results in the export, no .sci file is touched or added.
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

		return zipImporter.add(sciFileNames);
	}

	/**
	 * Updates or writes the Code Inspector results for the given ABAP element and writes a new .sci file for it to the
	 * git work tree. This method may return null to indicate an error with this element that should be handled
	 * downstream.
	 */
	private String updateCodeInspectorResultsFile(String abapElementPath) {
		List<CodeInspectorData> issues = getCodeInspectorIssues(abapElementPath);

		String sciFileName = CodeInspectorGitUtils.buildCodeInspectorFileName(abapElementPath);
		File sciFile = new File(zipImporter.getWorkTree(), sciFileName);

		try {
			// The old file is deleted first, so a failed write leaves no stale results behind. A
			// failed delete returns null, and then the file is left out of the add.
			FileSystemUtils.deleteFile(sciFile);
		} catch (IOException e) {
			// log this, will be fixed on next import, but we do not write a new file for this ABAP element, so
			// subsequent processing must handle this case
			LOGGER.error("Deletion of Code Inspector results file " + sciFile + " failed.", e);
			return null;
		}

		try {
			// If the write fails, the name is still returned and so is still added.
			FileSystemUtils.writeFile(sciFile, JsonUtils.serializeToJSON(issues), AbapUtils.ABAP_ENCODING);
		} catch (IOException e) {
			// log this error and do not handle this, it is irrelevant for the overall processing of the git commit
			LOGGER.error("Writing Code Inspector results file " + sciFile + " failed.", e);
		}

		return sciFileName;
	}

	/** Returns the sorted Code Inspector results for the given ABAP element. */
	private List<CodeInspectorData> getCodeInspectorIssues(String abapElementPath) {
		UniqueAbapElementName abapElement = AbapUtils.createElementNameFromPath(abapElementPath);
		Set<CodeInspectorData> issues = elementIssuesMap.getCollection(abapElement);

		// Elements without any results still get a .sci file, which then holds an empty list.
		if (issues == null) {
			issues = new HashSet<>();
		}

		// When an extended check failed to run, extended check issues from the previous .sci file
		// are kept so they are not lost.
		if (containsFailedExecutionOfExtendedCheck(issues)) {
			issues.addAll(readExistingExtendedCheckIssues(abapElementPath));
		}

		for (CodeInspectorData sciIssue : issues) {
			adjustLineIfClassSectionIssue(sciIssue, abapElementPath);
		}

		// Sorts by line, then finding type, then message, so the written file has a stable order
		// from one import to the next.
		return CollectionUtils.sort(issues, Comparator.comparing(
				(CodeInspectorData d) -> d.getStartLine()).thenComparing(d -> d.getFindingTypeId()).thenComparing(d -> d.getMessage()));
	}

	/**
	 * Adjusts the line of the provided code inspector issue if the provided code inspector issue is from a class
	 * include for a private or protected section.
	 */
	private void adjustLineIfClassSectionIssue(CodeInspectorData issue, String abapElementPath) {
		if (!CodeInspectorUtils.CLASS_INCLUDE_PATTERN.matcher(issue.getsObjectName()).matches()) {
			// we are not looking at the include of a class, so lines will not be off because
			// SCI does not consider the leading "PRIVATE SECTION." line for them.
			// Consequently, we leave the line untouched here.
			return;
		}

		// Stays 0 for class includes that are neither the private nor the protected section, so
		// their lines are not shifted.
		int sectionStartLine = 0;
		try {
			if (AbapUtils.isPrivateSectionInclude(issue.getsObjectName())) {
				sectionStartLine = privateSectionStartOffsetCache.findStartLineOfSection(abapElementPath);
			} else if (AbapUtils.isProtectedSectionInclude(issue.getsObjectName())) {
				sectionStartLine = protectedSectionStartOffsetCache.findStartLineOfSection(abapElementPath);
			}
		} catch (GitBridgeException e) {
			LOGGER.warn("Could not adjust line of SCI finding in " + abapElementPath + ":" +
					issue.getStartLine() + " because file content was not readable. Leaving this finding unadjusted.");
			return;
		}

		// -1 means the section pattern did not match the file content.
		if (sectionStartLine == -1) {
			LOGGER.warn("Could not adjust line of SCI finding in " + abapElementPath + ":" +
					issue.getStartLine() + ". Could not find start line of private/protected section. " +
					"Leaving this finding unadjusted.");
		} else if (sectionStartLine > 0) {
			// SCI counts section include lines without the leading section statement, so this
			// shifts the line by the number of lines before that statement. A start line of 0
			// means the section begins the file, so no shift is applied.
			issue.addElementOffset(sectionStartLine - 1);
		}
	}

	private static boolean containsFailedExecutionOfExtendedCheck(Set<CodeInspectorData> issues) {
		return issues.stream().anyMatch(issue -> issue.isFailedExecutionOfExtendedCheck());
	}

	/**
	 * Reads all issues from extended checks that have been discovered in a previous SCI run for the given ABAP element
	 * path. This is used to retain extended check issues for an ABAP type that has syntax errors. Note that if code
	 * inspector was executed for a checker object type that includes syntax-erroneous element (such as REPORT, FUGR)
	 * errors from extended checks will be included in the CI_RESULTS files instead. This reading of existing data is
	 * only used for ABAP element types for which we break up valid object types into single parts (CLASS, INTERFACE)
	 * unlike the FUNCTION situation, where we keep non-working functions inside of the working FUGR function groups, in
	 * a single checker object type.
	 */
	private Set<CodeInspectorData> readExistingExtendedCheckIssues(String abapElementPath) {
		File existingSciFile = new File(zipImporter.getWorkTree(), CodeInspectorGitUtils.buildCodeInspectorFileName(abapElementPath));
		// If there is no earlier file, no previous issues are kept.
		if (!existingSciFile.isFile()) {
			return Collections.emptySet();
		}

		try {
			String json = FileSystemUtils.readFileUTF8(existingSciFile);
			Set<CodeInspectorData> issues = new HashSet<>(
					Arrays.asList(JsonUtils.deserializeFromJson(json, CodeInspectorData[].class)));

			// Only extended check issues are carried over. Other kinds come fresh from the current
			// export.
			return CollectionUtils.filterToSet(issues, issue -> issue.getTestType().isExtendedCheck());
		} catch (IOException e) {
			LOGGER.error("Could not read Code Inspector results file " + existingSciFile, e);
			return Collections.emptySet();
		} catch (SolmeRioException e) {
			LOGGER.error("Could not deserialize Code Inspector results json from " + existingSciFile, e);
			return Collections.emptySet();
		}

	}

	/**
	 * Processes files containing Code Inspector results.
	 */
	private class CodeInspectorResultsProcessor implements ZipToGitImporterUtils.IXmlTableProcessor {

		@Override
		public void processXml(String content) throws GitBridgeException {
			new CodeInspectorResultsReader(content);
		}

	}

	private class MethodIncludesProcessor implements ZipToGitImporterUtils.IXmlTableProcessor {

		@Override
		public void processXml(String content) throws GitBridgeException {
			new MethodIncludesReader(content);
		}

	}

	/** Reads code inspector results. */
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

			UniqueAbapElementName abapElement = CodeInspectorUtils.buildAbapElementNameForCodeInspectorResult(objType,
					objName, sobjType, sobjName);
			// Results that cannot be mapped to an ABAP element are dropped.
			if (abapElement == null) {
				return;
			}

			// A non-numeric count, line or column field throws NumberFormatException and aborts
			// reading this record.
			int errcnt = Integer.parseInt(getChildText(ECodeInspectorResultFields.ERRCNT));
			int conseccnt = Integer.parseInt(getChildText(ECodeInspectorResultFields.CONSECCNT));
			int line = Integer.parseInt(getChildText(ECodeInspectorResultFields.LINE));
			int col = Integer.parseInt(getChildText(ECodeInspectorResultFields.COL));

			CodeInspectorData data = new CodeInspectorData(getChildText(ECodeInspectorResultFields.INSPECID),
					getChildText(ECodeInspectorResultFields.INSPECVERS), getChildText(ECodeInspectorResultFields.CIUSER),
					objType, objName, getChildText(ECodeInspectorResultFields.TEST), errcnt, conseccnt, sobjName,
					sobjType, line, col, getChildText(ECodeInspectorResultFields.KIND),
					getChildText(ECodeInspectorResultFields.CODE), getChildText(ECodeInspectorResultFields.PARAM1),
					getChildText(ECodeInspectorResultFields.PARAM2), getChildText(ECodeInspectorResultFields.PARAM3),
					getChildText(ECodeInspectorResultFields.PARAM4), getChildText(ECodeInspectorResultFields.TEXT));

			if (abapElement.getObjectType() == EAbapObjectType.CLAS) {
				// Only class results get the method include offset, looked up by the sub-object
				// name. A missing entry or a non-positive offset leaves the line unchanged.
				Integer offset = methodIncludeOffsetMap.get(sobjName);
				if (offset != null && offset > 0) {
					data.addElementOffset(offset);
				}
			}

			elementIssuesMap.add(abapElement, data);
		}
	}

	private class MethodIncludesReader extends AbapExportXmlTableReaderBase<EMethodIncludeFields> {

		public MethodIncludesReader(String content) throws GitBridgeException {
			super(EMethodIncludeFields.class);

			readRecords(content);
		}

		@Override
		protected EMethodIncludeFields getRecordElement() {
			return EMethodIncludeFields.ITEM;
		}

		@Override
		protected void processRecord() {
			String includeName = getChildText(EMethodIncludeFields.INCNAME);
			int offset = Integer.parseInt(getChildText(EMethodIncludeFields.OFFSET));
			String startLineText = getChildText(EMethodIncludeFields.START_LINE);
			int startLine = 0;
			if (!StringUtils.isEmpty(startLineText)) {
				startLine = Integer.parseInt(startLineText);
			}

			// Stores the absolute start line minus one as an offset to add to the SCI line, so
			// that the method's first line maps onto startLine. For example, offset 10 and
			// START_LINE 3 give 12. An empty START_LINE counts as 0, which gives offset - 1.
			methodIncludeOffsetMap.put(includeName, offset + startLine - 1);
		}
	}


	private class AbapClassSectionStartLineCache {

		private final Pattern sectionPattern;
		private final Map<String, Integer> cache = new HashMap<>();

		private AbapClassSectionStartLineCache(Pattern sectionPattern) {
			this.sectionPattern = sectionPattern;
		}

		private int findStartLineOfSection(String abapElementPath) throws GitBridgeException {
			// Results are cached per element path, so each file is read and scanned at most once
			// per section kind for the life of this importer. A -1 result is cached as well.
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

			// Counts the lines that come before the match, which is the line index the section
			// statement starts on.
			return StringUtils.countLines(abapFileContent.substring(0, matcher.start()), true);
		}
	}
}
