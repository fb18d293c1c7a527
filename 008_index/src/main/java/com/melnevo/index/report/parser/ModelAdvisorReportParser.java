package com.melnevo.index.report.parser;

import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.concurrency.ExecuteInParallelBatchesFunction;
import com.melnevo.index.configuration.tools.ModelAdvisorConfiguration;
import com.melnevo.index.dependencies.ITypeIndex;
import com.melnevo.index.dependencies.simulink.LazyModelLoader;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.report.base.FindingCollectingReportParserBase;
import com.melnevo.index.resource.BinaryElementIndex;
import com.melnevo.index.resource.TokenElementIndexCache;
import com.melnevo.index.resource.TokenElementLineInfoIndex;
import com.melnevo.index.resource.path_lookup.IMatchingPathsLookup;

import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import eu.galriro.check.framework.core.registry.CheckMapping;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.html.EHTMLAttribute;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.commons.regex.Patterns;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowData;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;
import org.solmerio.lib.simulink.util.SimulinkUtils;
import org.solmerio.lib.simulink.util.StateflowUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Parser for Model Advisor HTML reports that uses JSoup to parse the HTML file.
 */
public class ModelAdvisorReportParser extends FindingCollectingReportParserBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Prefix for location references in the report that are resolved by simulink.
	 */
	private static final String USE_SID_PREFIX = "USE_SID:";

	/**
	 * Indicator string that the matlab action of a location refers to model items. We only know how to parse model
	 * items.
	 */
	private static final String MODEL_LINK_INDICATOR = "hilite";

	/**
	 * Class of the 'failed check' div in the Model Advisor HTML report.
	 */
	private static final String MODEL_ADVISOR_CLASS_FAILED_CHECK = "FailedCheck";

	/**
	 * Class of the 'warning check' div in the Model Advisor HTML report.
	 */
	private static final String MODEL_ADVISOR_CLASS_WARNING_CHECK = "WarningCheck";

	/**
	 * Class of the 'checkHeading' span in the Model Advisor HTML report.
	 */
	private static final String MODEL_ADVISOR_CLASS_CHECK_HEADING = "CheckHeading";

	/**
	 * Prefix to the Model Advisor ID of a check in HTML, e.g. "CA_0045".
	 */
	private static final String MODEL_ADVISOR_ID_PREFIX_HEADING = "Heading_";

	/**
	 * String that is used to replace underscores in paths of model items originating in Model Advisor
	 */
	private static final String MODEL_ADVISOR_UNDERSCORE_IN_PATH_REPLACEMENT = "zs";

	/**
	 * String that is used to replace slashes in paths of model items originating in Model Advisor
	 */
	private static final String MODEL_ADVISOR_SLASH_IN_PATH_REPLACEMENT = "zf";

	/**
	 * String that is used to replace backslash-n in paths of model items originating in Model Advisor
	 */
	private static final String MODEL_ADVISOR_NEWLINE_IN_PATH_REPLACEMENT = "zr";

	/**
	 * Prefix of MATLAB-links in the Model-Advisor HTML report, that are considered "legacy" and not supported by this
	 * parser.
	 */
	private static final String MATLAB_MODELADVISORPRIVATE_HILITE_LINE = "matlab: modeladvisorprivate hiliteLine";

	/**
	 * Pattern to match Matlab-links that start with 'hilite_system' and extract the referenced model
	 */
	private static final Pattern MATLAB_HILITE_SYSTEM_PATTERN =
			Pattern.compile("matlab: *hilite_system\\('?(.*?)'?\\)");

	/**
	 * Pattern to extract the array of unicode character-integers that encode a string name in the hilite_system
	 * function, e.g. `char([97,100,100,45,111,110,32,115,116,97,116,101])` -> `add-on state`
	 */
	private static final Pattern MATLAB_HILITE_SYSTEM_CHAR_PATTERN = Pattern.compile("char\\(\\[(.*?)]\\)");

	/**
	 * Pattern to match artifacts such as `_____`, that Model Advisor puts in the location column to indicate there is
	 * no location available, e.g. in the `sf_collect_graphviz` check.
	 */
	private static final Pattern ONLY_UNDERSCORES = Pattern.compile("_+");

	/**
	 * All checks currently known to Melnevo. We compare extracted check ids from the HTML to these to resolve the
	 * right check mapping and finding name from our configured name replacements.
	 */
	private final Collection<CheckMapping> knownChecks = CheckMappingAndCheckOptionTSVUtils
			.readCheckMappingsFromTsv(
					Resource.of(ModelAdvisorConfiguration.class,
							"/com/melnevo/index/configuration/tools/model-advisor/check-mappings.tsv"))
			.values();

	/**
	 * Special placeholder check that indicates the model advisor check was unsupported to Melnevo. This exists in
	 * the check mappings and has a name replacement explaining that the Model Advisor check is not supported.
	 */
	private final CheckMapping unsupportedCheck = knownChecks.stream()
			.filter(c -> c.checkId.equals("cqse.modeladvisor.melnevo_unsupported_model_advisor_check")).findFirst()
			.get();

	/**
	 * Special placeholder check if the execution of a model advisor check is aborted.
	 */
	private final CheckMapping abortedCheck = knownChecks.stream()
			.filter(c -> c.checkId.equals("cqse.modeladvisor.melnevo_abnormal_exit_in_model_advisor_check"))
			.findFirst().get();

	/**
	 * Map of old (key) to new (value) Model Advisor check ID suffixes. If no known check matches the suffix of a
	 * check ID from the report, the check mapping is looked up with the migrated suffix instead.
	 */
	private static final Map<String, String> MODEL_ADVISOR_CHECK_ID_MIGRATIONS = CollectionUtils.asMap(
			Pair.createPair(".jc_0009", ".na_0009"),
			Pair.createPair(".jm_0010", "jc_0602"));

	/**
	 * The default qualified name location for findings in this report (in case the Model Advisor does not tell us a
	 * location, e.g. for check "Generate utility block summary").
	 */
	private QualifiedNameLocation defaultLocation = null;

	/** List of actual findings in the report (i.e. those with a real location). */
	private final List<ModelAdvisorFinding> findings = new ArrayList<>();

	/**
	 * List of findings from unsupported Model Advisor checks. These will be added to SolmeRio as finding to the
	 * {@link #unsupportedCheck} that does not have a real finding location.
	 */
	private final List<ModelAdvisorFinding> unsupportedCheckFindings = new ArrayList<>();

	/** Paragraph text prefix used by Model Advisor to report <em>abnormal exits</em>. */
	private static final String ABNORMAL_EXIT_MESSAGE_START = "Abnormal exit:";

	/** Lazily loaded cache of Simulink-models referenced by the model-advisor report. */
	private LazyModelLoader simulinkModelLoader;

	/** Tag indicating the start of a "Recommended Action" part of the HTML report. */
	private static final String RECOMMENDED_ACTION_TAG = "\nRecommended Action\n";

	/** {@inheritDoc} */
	@Override
	public void init(TokenElementIndexCache tokenElementIndexCache,
	                 TokenElementLineInfoIndex tokenElementLineInfoIndex,
	                 BinaryElementIndex binaryElementIndex,
	                 IMatchingPathsLookup matchingPathsLookup,
	                 ITypeIndex typeIndexCache,
	                 ExternalFindingsGroupDescriptionIndex externalFindingsGroupDescriptionIndex,
	                 String connectorId,
	                 MetaIndex projectMetaIndex,
	                 boolean disablePlausibilityCheckForPathMapping,
	                 ExecuteInParallelBatchesFunction parallelExecutor,
	                 String repository) {
		super.init(tokenElementIndexCache, tokenElementLineInfoIndex, binaryElementIndex,
				matchingPathsLookup, typeIndexCache, externalFindingsGroupDescriptionIndex, connectorId,
				projectMetaIndex, disablePlausibilityCheckForPathMapping, parallelExecutor, repository);
		this.simulinkModelLoader = new LazyModelLoader(binaryElementIndex);
	}

	/** {@inheritDoc} */
	@Override
	public void parseStringReportInternal(String report, @Nullable String reportPath) {
		Document htmlDocument = Jsoup.parse(report);
		// The default location is recomputed for each report and is read later, when findings are
		// collected.
		defaultLocation = extractDefaultLocation(htmlDocument);
		List<Element> divElements = htmlDocument.getElementsByTag(EHTMLElement.DIV.getName());
		for (Element divElement : divElements) {
			String classValue = divElement.className();
			if (MODEL_ADVISOR_CLASS_FAILED_CHECK.equals(classValue)) {
				// Failed checks first try to report an abnormal exit; only when none is found are
				// the table rows parsed. Warning checks have no table and are parsed from their
				// links instead.
				parseCheck(divElement, true);
			} else if (MODEL_ADVISOR_CLASS_WARNING_CHECK.equals(classValue)) {
				parseCheck(divElement, false);
			}
		}
	}

	private QualifiedNameLocation extractDefaultLocation(Document htmlDocument) {
		Elements titleElements = htmlDocument.getElementsByTag(EHTMLElement.TITLE.getName());
		if (!titleElements.isEmpty()) {
			String title = titleElements.get(0).text();
			int indexOfQuotation = title.indexOf('\'');
			int indexOfLastQuotation = title.lastIndexOf('\'');
			// This requires a quote after the first character, for example "Model Advisor Report -
			// 'plant'", which gives "plant". Titles starting with a quote are rejected.
			if (indexOfQuotation > 0 && indexOfLastQuotation > indexOfQuotation) {
				String modelName = title.substring(indexOfQuotation + 1, indexOfLastQuotation);
				String uniformPath = findUniformPathForModelPath(modelName);
				if (uniformPath != null) {
					return new QualifiedNameLocation("", uniformPath);
				}
			}
		}
		LOGGER.warn(
				"Unable to extract the default location for findings based on the <title> tag of the HTML report. Finding collection may be incomplete.");
		return null;
	}

	private void parseCheck(Element divElement, boolean checkIsFailed) {
		if (checkIsFailed) {
			// An aborted check produces exactly one finding, and its table is not parsed, so that
			// partial results of a crashed check are not reported.
			if (checkForAbnormalExitAndAddFinding(divElement)) {
				return;
			}
			parseFailedModelAdvisorFindingsFromTable(divElement);
		} else {
			parseModelAdvisorFindingsFromLinks(divElement);
		}
	}

	private void parseFailedModelAdvisorFindingsFromTable(Element divElement) {
		String checkId = parseCheckId(divElement);
		CheckMapping check = determineCheckMappingForModelAdvisorId(checkId);

		Elements tableElements = divElement.getElementsByTag(EHTMLElement.TABLE.getName());
		if (tableElements.isEmpty()) {
			if (isUnsupportedCheck(check)) {
				LOGGER.error("No locations found for unsupported check '{}'", checkId);
			} else {
				LOGGER.error("No locations found for check '{}'", check.checkId);
			}
			return;
		}
		if (tableElements.size() > 1) {
			LOGGER.error("Expected exactly one <table> element but found {}", tableElements.size());
			return;
		}
		ETrafficLightColor findingColor = ETrafficLightColor.YELLOW;
		// This method is reached only for divs whose class equals "FailedCheck", so the color here
		// is always RED. The YELLOW default only matters if other callers are added.
		if (divElement.className().contains(MODEL_ADVISOR_CLASS_FAILED_CHECK)) {
			findingColor = ETrafficLightColor.RED;
		}
		// The search for the recommended action starts at the table and stops below the check div,
		// so every row of the table shares one recommended action.
		String recommendedAction = getFollowingRecommendedAction(tableElements.get(0), divElement);
		Elements trElements = tableElements.get(0).getElementsByTag(EHTMLElement.TR.getName());
		for (Element trElement : trElements) {
			parseFailedModelAdvisorFindingsFromTableRow(trElement, check, findingColor, recommendedAction);
		}
	}

	private boolean isUnsupportedCheck(CheckMapping check) {
		return check.checkId.equals(unsupportedCheck.checkId);
	}

	/**
	 * Checks that the given finding does not use the legacy <em>hiliteLine</em> link format.
	 */
	private static boolean isSupportedFinding(ModelAdvisorFinding finding) {
		return !finding.matlabReference.startsWith(MATLAB_MODELADVISORPRIVATE_HILITE_LINE);
	}

	/**
	 * The resulting HTML report of the model advisor may contain parts that indicate that the Model Advisor has crashed
	 * while running checks. This can either be denoted by a model compile error text, or by paragraphs that start with
	 * <em>Abnormal exit</em>.
	 *
	 * @param divElement The upper node of the HTML report that was found to indicate a <em>FailedCheck</em>.
	 * @return {@code true}, if this report part indicates a model advisor <em>abnormal exit</em>. {@code false}
	 * otherwise.
	 */
	private boolean checkForAbnormalExitAndAddFinding(Element divElement) {
		String checkId = parseCheckId(divElement);
		String checkName = parseCheckName(divElement);
		String findingMessage =
				String.format("Abnormal termination of model-advisor check %s (%s)",
						MarkupUtils.formatAsSourceCode(checkId), MarkupUtils.formatAsSourceCode(checkName));
		// The compile-error text is tested on the whole div before the paragraphs are scanned, so
		// a compile error wins even if an "Abnormal exit:" paragraph also exists.
		if (divElement.text().contains("Error occurred during model compile.")) {
			// This is the report HTML Model Advisor generates when it encounters a model compile error.
			ModelAdvisorFinding finding = new ModelAdvisorFinding(abortedCheck, "", findingMessage,
					ETrafficLightColor.YELLOW, null);
			if (isSupportedFinding(finding)) {
				findings.add(finding);
			}
			return true;
		}
		Elements paragraphs = divElement.getElementsByTag(EHTMLElement.P.getName());
		for (Element paragraph : paragraphs) {
			String text = paragraph.text().trim();
			if (text.startsWith(ABNORMAL_EXIT_MESSAGE_START)) {
				ModelAdvisorFinding finding = new ModelAdvisorFinding(abortedCheck, "", findingMessage,
						ETrafficLightColor.YELLOW, null);
				if (isSupportedFinding(finding)) {
					findings.add(finding);
				}
				return true;
			}
		}
		return false;
	}

	private void parseFailedModelAdvisorFindingsFromTableRow(Element trElement, CheckMapping check,
															 ETrafficLightColor findingColor, String recommendedAction) {
		CCSMAssert.isTrue(EHTMLElement.TR.getName().equalsIgnoreCase(trElement.tagName()),
				"The passed element was no <tr> element (was " + trElement.tagName() + ")");
		Elements tdElements = trElement.getElementsByTag(EHTMLElement.TD.getName());
		// Header rows contain only <th> cells and are skipped quietly. Any other column count is
		// logged and the row is skipped, since the first cell must hold the link and the second
		// the message.
		if (tdElements.isEmpty()) {
			return;
		}
		if (tdElements.size() != 2) {
			LOGGER.error("Found a table with {} columns, but expected 2", tdElements.size());
			return;
		}
		Elements aElement = tdElements.get(0).getElementsByTag(EHTMLElement.A.getName());
		if (aElement == null || aElement.isEmpty()) {
			LOGGER.error("The location of the model item is not linked");
			return;
		}
		ModelAdvisorFinding finding = new ModelAdvisorFinding(check,
				aElement.get(0).attr(EHTMLAttribute.HREF.getName()),
				tdElements.get(1).wholeText(), findingColor, recommendedAction);
		// Findings of unsupported checks are kept apart even if they use the legacy link format,
		// because they are reported under the placeholder check and not under their own id.
		if (isUnsupportedCheck(check)) {
			unsupportedCheckFindings.add(finding);
		} else if (isSupportedFinding(finding)) {
			findings.add(finding);
		}
	}

	/**
	 * Parse a failing model advisor check, visible in the <em>divElement</em>, which will produce findings for all
	 * matlab references that contain a model item link.
	 */
	private void parseModelAdvisorFindingsFromLinks(Element divElement) {
		String checkId = parseCheckId(divElement);
		CheckMapping check = determineCheckMappingForModelAdvisorId(checkId);
		String message = getMessage(divElement, check, checkId);

		Elements aElements = getAElements(divElement);

		// Only links whose href contains "hilite" count as locations. A check whose links all
		// point elsewhere still gets one whole-check finding below.
		boolean specificLocationFound = createFindingsFromAElements(divElement, aElements, message, check);

		if (!specificLocationFound) {
			// We found no specific location -> generate a finding for the whole check.
			String recommendedAction = getFollowingRecommendedAction(divElement, null);
			ModelAdvisorFinding finding = new ModelAdvisorFinding(check, "", message, ETrafficLightColor.YELLOW,
					recommendedAction);
			if (isUnsupportedCheck(check)) {
				unsupportedCheckFindings.add(finding);
			} else if (isSupportedFinding(finding)) {
				findings.add(finding);
			}
		}
	}

	private static @NonNull Elements getAElements(Element divElement) {
		Elements aElements = divElement.getElementsByTag(EHTMLElement.A.getName());
		// Links inside any table that has a non-link element containing "Exclusion" are removed,
		// so excluded items do not become findings. A table qualifies even if only its own element
		// matches, because getElementsContainingText includes the table itself.
		aElements.removeAll(divElement.getElementsByTag(EHTMLElement.TABLE.getName()).stream()
				.filter(table -> table.getElementsContainingText("Exclusion").stream()
						.anyMatch(element -> !element.tagName().equals(EHTMLElement.A.getName())))
				.flatMap(tables -> tables.getElementsByTag(EHTMLElement.A.getName()).stream()).toList());
		return aElements;
	}

	private String getMessage(Element divElement, CheckMapping check, String checkId) {
		String message = check.getReadableCheckName();
		if (isUnsupportedCheck(check)) {
			String checkName = parseCheckName(divElement);
			message = "Check " + MarkupUtils.formatAsSourceCode(checkId) + "(" + MarkupUtils.formatAsSourceCode(
					checkName) + ") is not supported by Melnevo's model-advisor report parser.";
		}
		return message;
	}

	private boolean createFindingsFromAElements(Element divElement, Elements aElements, String message,
												CheckMapping check) {
		boolean specificLocationFound = false;
		for (Element aElement : aElements) {
			String href = aElement.attr(EHTMLAttribute.HREF.getName());
			if (href.contains(MODEL_LINK_INDICATOR)) {
				createFindingFromAElement(aElement, divElement, message, check);
				specificLocationFound = true;
			}
		}
		return specificLocationFound;
	}

	private void createFindingFromAElement(Element aElement, Element topElement, String message, CheckMapping check) {
		String href = aElement.attr(EHTMLAttribute.HREF.getName());
		String recommendedAction = getFollowingRecommendedAction(aElement, topElement);
		ModelAdvisorFinding modelAdvisorFinding = new ModelAdvisorFinding(check, href, message,
				ETrafficLightColor.YELLOW, recommendedAction);

		if (isUnsupportedCheck(check)) {
			unsupportedCheckFindings.add(modelAdvisorFinding);
		} else if (isSupportedFinding(modelAdvisorFinding)) {
			findings.add(modelAdvisorFinding);
		}
	}

	/**
	 * Finds the trailing 'Recommended action' of e.g. a link by traversing the surrounding parents of that link and
	 * searching for a specific paragraph.
	 *
	 * @param startElement The starting element from which to traverse parents.
	 * @param topElement   The top most element at which to stop until we find a result. Set to {@code null} if you want
	 *                     to stop at the root element (i.e. the whole HTML document)
	 * @return The recommended action, or {@code null} if none was found.
	 */
	private static String getFollowingRecommendedAction(Element startElement, Element topElement) {
		// Each level looks only at the siblings at or after the current element. Climbing to the
		// parent widens the search to content that follows the enclosing block.
		Element current = startElement;
		while (current != null) {
			Optional<String> recommendedAction = traverseSiblingsAndCollectRecommendedAction(current);
			if (recommendedAction.isPresent()) {
				return recommendedAction.get();
			}

			current = current.parent();
			// The top element itself is never searched, because the loop stops as soon as the
			// parent reaches it. A null top element lets the loop run until parent() returns null
			// at the root.
			if (current == topElement) {
				break;
			}
		}
		return null;
	}

	private static Optional<String> traverseSiblingsAndCollectRecommendedAction(Element current) {
		StringBuilder sb = new StringBuilder();
		boolean foundRecommendedAction = false;
		// The sublist starts at the element's own index, so the element itself is also tested as
		// the heading.
		for (Node currentSibling : CollectionUtils.subListFrom(current.siblingNodes(),
				current.siblingIndex())) {
			if (currentSibling instanceof Element
					&& ((Element) currentSibling).wholeText().equals(RECOMMENDED_ACTION_TAG)) {
				foundRecommendedAction = true;
				continue;
			}

			if (foundRecommendedAction && (currentSibling instanceof Element)) {
				// Model advisor sometimes adds superfluous p, or pre tags around the actual recommended action. These
				// are collected to be able to correctly read recommendations with multiple paragraphs.
				sb.append(((Element) currentSibling).wholeText());
				continue;
			}

			// Stop collecting the recommended action when you encounter non empty text. Model advisor sometimes places
			// underscores below the text of some checks (e.g. sf_collect_graphviz) to make the HTML report look more
			// like a table.
			// Below is the whitespace between classes and paragraphs which is included as TextNode. We would have
			// collected it, but there is whitespace between the e.g. error message and the recommended action already.
			if (!(currentSibling instanceof TextNode)) {
				continue;
			}

			// The following code handles the case where the text node has content and contains the underscores, if not we
			// simply want to collect everything between two p elements
			String siblingText = ((TextNode) currentSibling).getWholeText();
			// A run of underscores ends collection even before the heading was seen. In that case
			// this level yields an empty Optional, and the caller goes on with the parent.
			if (ONLY_UNDERSCORES.matcher(siblingText.trim()).matches()) {
				break;
			}
			if (foundRecommendedAction) {
				sb.append(((TextNode) currentSibling).getWholeText());
			}
		}
		if (!foundRecommendedAction) {
			return Optional.empty();
		}
		// A heading followed by nothing gives an empty string rather than an empty Optional, so
		// the finding gets an empty "Recommended Action" property.
		return Optional.of(sb.toString().trim());
	}

	private QualifiedNameLocation parseLocation(String modelAdvisorLink) {
		// The hiliteLine format and an empty reference both yield no location, so the caller falls
		// back to the report's default location.
		if (modelAdvisorLink.startsWith(MATLAB_MODELADVISORPRIVATE_HILITE_LINE) || modelAdvisorLink.isEmpty()) {
			return null;
		}
		String modelItem;

		Matcher matcher = MATLAB_HILITE_SYSTEM_PATTERN.matcher(modelAdvisorLink);
		if (matcher.matches()) {
			modelItem = parseLocationFromHiliteSystem(matcher.group(1));
		} else {
			// Try and extract the model item by looking for the trailing part of the MATLAB-function call. In Matlab
			// the last non-optional argument of a function is most of the time the argument of interest. This might
			// work as a fallback mechanism if we ignore the opening bracket, but requires handling if the last argument
			// is optional.
			modelItem = StringUtils.getLastPart(modelAdvisorLink, ' ');
		}
		// A SID reference such as "USE_SID:model:12:5" is resolved through the loaded model, not
		// through the block path.
		if (modelItem.startsWith(USE_SID_PREFIX)) {
			return parseLocationFromIds(modelItem.substring(USE_SID_PREFIX.length()));
		}

		Pair<String, String> modelAndBlockId = cleanUpModelItem(modelItem);
		String model = modelAndBlockId.getFirst();
		String blockId = modelAndBlockId.getSecond();

		String uniformPath = findUniformPathForModelPath(model);
		if (uniformPath != null) {
			if (StringUtils.isEmpty(blockId)) {
				return new QualifiedNameLocation("", uniformPath);
			}

			blockId = fixModelNameInBlockId(getModelName(uniformPath), blockId);
			return new QualifiedNameLocation(blockId, uniformPath);
		}
		return null;
	}

	private static Pair<String, String> cleanUpModelItem(String modelItem) {
		// Undo the replacements Model Advisor applies to underscores, slashes and newlines in model item paths.
		modelItem = modelItem.replace(MODEL_ADVISOR_UNDERSCORE_IN_PATH_REPLACEMENT, "_");
		modelItem = modelItem.replace(MODEL_ADVISOR_SLASH_IN_PATH_REPLACEMENT, "/");
		// A newline becomes the two characters backslash and n, not a real line break.
		modelItem = modelItem.replace(MODEL_ADVISOR_NEWLINE_IN_PATH_REPLACEMENT, "\\n");

		int indexOfFirstSlash = modelItem.indexOf('/');
		if (indexOfFirstSlash > 0) {
			// For "m/sub/blk" the result is ("m", "m/sub/blk"): the whole item stays the block id
			// and only its first segment names the model. A leading slash or no slash yields a
			// model-level location with an empty block id.
			return Pair.createPair(modelItem.substring(0, indexOfFirstSlash), modelItem);
		} else {
			return Pair.createPair(modelItem, "");
		}
	}

	/**
	 * Matlab refers to models using the model-name, but the initial model id in the report may reference models by
	 * their filenames, which are arbitrary names, even though the model has also a qualified name. It is trivial to
	 * maintain the qualified model name in the block id, so we read the model name and replace the filename in the
	 * block id, if they differ.
	 *
	 * @param realModelName Name of the model as defined in Matlab
	 * @param blockId       ID of the block on that model.
	 * @return New ID that uses the qualified model name with the block id part.
	 */
	private static String fixModelNameInBlockId(String realModelName, String blockId) {
		if (realModelName == null) {
			// cannot fix anything without knowing the real name.
			return blockId;
		}
		int indexOfFirstSlash = blockId.indexOf('/');
		if (indexOfFirstSlash > 0) {
			// Given the real name "Ctrl" and the block id "ctrl_v2/Sub/Gain", this gives
			// "Ctrl/Sub/Gain".
			return realModelName + blockId.substring(indexOfFirstSlash);
		} else {
			return realModelName;
		}
	}

	private Optional<SimulinkModel> loadModel(String uniformPath) {
		// Without a binary index no model can be loaded. Name fixing and SID resolution then
		// degrade to model-level locations.
		if (binaryElementIndex == null) {
			return Optional.empty();
		}
		try {
			return simulinkModelLoader.getModelByUniformPath(uniformPath);
		} catch (StorageException e) {
			LOGGER.warn("Unable to load model {}", uniformPath, e);
			return Optional.empty();
		}
	}

	/**
	 * Get the name of the model by loading it and grabbing its `Name` parameter. If the model cannot be resolved we
	 * return null, meaning we don't know the actual model name.
	 */
	private String getModelName(String uniformPath) {
		Optional<SimulinkModel> model = loadModel(uniformPath);
		return model.map(simulinkModel -> simulinkModel.getParameter("Name")).orElse(null);
	}

	private QualifiedNameLocation parseLocationFromIds(String path) {
		List<String> sidSegments = StringUtils.splitToList(path, ":");
		// With a single segment such as "model", only the model file is resolved, at model level.
		if (sidSegments.size() < 2) {
			LOGGER.warn("Cannot extract the SID from '{}' because there is no separator ':'", path);
			return getGenericModelLocation(path);
		}
		Optional<QualifiedNameLocation> qualifiedNameLocation =
				resolveLocationFromSid(sidSegments.get(0), sidSegments.subList(1, sidSegments.size()));
		return qualifiedNameLocation.orElseGet(() -> getGenericModelLocation(path));
	}

	/**
	 * Extracts the model item path from the argument of a hilite_system call, decoding char arrays if necessary.
	 */
	private static String parseLocationFromHiliteSystem(String hiliteSystemPath) {
		String path = hiliteSystemPath;
		// Some textual model advisor messages contain escaped char arrays like char([97,100,100,45,111,110,32,
		// 115,116,97,116,101]) -- try to parse the names to allow for resolving some model items.
		Matcher matcher = MATLAB_HILITE_SYSTEM_CHAR_PATTERN.matcher(path);
		if (matcher.matches()) {
			StringBuilder nameBuilder = new StringBuilder();
			try {
				for (String charDigit : Patterns.WHITESPACE.split(matcher.group(1))) {
					// Every whitespace-separated token must be a decimal code point that fits in a
					// char. Commas are not separators here, so comma-separated input fails to
					// parse and yields an empty path.
					nameBuilder.append((char) Integer.parseInt(charDigit));
				}
			} catch (NumberFormatException e) {
				LOGGER.warn(
						"Cannot extract location from {}, because the char array contains characters which are not integers.",
						hiliteSystemPath);
				// The empty path cannot be resolved, so the finding falls back to the default
				// location.
				return "";
			}
			// The model item names can be HTML-encoded, e.g. "<ComparingLvls2>" becomes "&lt;ComparingLvls2&gt;". We
			// want to have the plain, unescaped strings instead
			path = Jsoup.parseBodyFragment(nameBuilder.toString()).text();
		}
		return path;
	}

	private static QualifiedNameLocation getQualifiedNameLocationForBlock(SimulinkBlock simulinkBlock) {
		if (simulinkBlock == null) {
			return null;
		}

		String fixedBlockId = simulinkBlock.buildQualifiedName();
		String uniformPath = simulinkBlock.getModel().getUniformPath();
		return new QualifiedNameLocation(fixedBlockId, uniformPath);
	}

	private static QualifiedNameLocation getQualifiedNameLocationForStateflowNode(
			StateflowNodeBase stateflowNode) {
		if (stateflowNode == null) {
			return null;
		}

		String qualifiedName = stateflowNode.buildQualifiedName();
		String uniformPath = stateflowNode.getMachine().getModel().getUniformPath();
		return new QualifiedNameLocation(qualifiedName, uniformPath);
	}

	private static QualifiedNameLocation getQualifiedNameLocationForStateflowTransition(
			StateflowTransition transition, String uniformPath) {
		if (transition == null) {
			return null;
		}

		String qualifiedName = transition.buildQualifiedName();
		return new QualifiedNameLocation(qualifiedName, uniformPath);
	}

	/**
	 * If we can find a model path from the matlab message, but it does not reference any particular location inside the
	 * model, we will construct a QualifiedName on the model-level instead, with an empty qualified name.
	 */
	private @Nullable QualifiedNameLocation getGenericModelLocation(String model) {
		String uniformPath = findUniformPathForModelPath(model);
		if (uniformPath != null) {
			return new QualifiedNameLocation("", uniformPath);
		}
		return null;
	}

	private Optional<QualifiedNameLocation> resolveLocationFromSid(String initialModelName,
																   List<String> idSegmentsTail) {
		String uniformPath = findUniformPathForModelPath(initialModelName);
		// An unresolvable model yields empty, so the caller uses the model-level location, which
		// is also null in this case.
		if (uniformPath == null || idSegmentsTail.isEmpty()) {
			return Optional.empty();
		}
		Optional<SimulinkModel> model = loadModel(uniformPath);
		Optional<SimulinkBlock> currentBlock = Optional.empty();
		Optional<QualifiedNameLocation> currentLocation = Optional.empty();
		// Empty segments, as in "m::5", are skipped. Each remaining segment narrows the current
		// block.
		for (String sidFragment : idSegmentsTail.stream().filter(id -> !id.isEmpty()).toList()) {
			if (model.isEmpty()) {
				return Optional.empty();
			}
			// Subblock addressing, family 1
			if (currentBlock.isPresent()) {
				Optional<QualifiedNameLocation> location =
						resolveQualifiedNameLocationDependingOnParent(model.get(), currentBlock.get(), sidFragment);
				if (location.isPresent()) {
					return location;
				}
			}

			currentBlock = resolveBlockFromSimulinkId(model.get(), sidFragment);

			if (currentBlock.isEmpty()) {
				// If a segment cannot be resolved, the deepest location found so far is returned.
				// The first segment failing gives empty.
				return currentLocation;
			}
			currentLocation = Optional.of(getQualifiedNameLocationForBlock(currentBlock.get()));

			if (currentBlock.get().isOfType("Reference") && currentBlock.get().getSourceBlockName() != null) {
				// Subblock addressing, family 2
				model = model.get().resolveModel(StringUtils.getFirstPart(currentBlock.get().getSourceBlockName(), "/"));
			}
		}
		return currentLocation;
	}

	/**
	 * For some elements a <em>parent-specific</em> ID scheme is used to resolve the element, e.g. for Stateflow ID
	 * segments or nested Subsystem blocks. This method returns the {@link QualifiedNameLocation} matching the provided
	 * ID fragment, if it were to be resolved relative to the parent.
	 */
	private static Optional<QualifiedNameLocation> resolveQualifiedNameLocationDependingOnParent(SimulinkModel model,
																								 SimulinkBlock parent,
																								 String sidFragment) {
		// First, try and resolve the location from a stateflow id under the chart block
		Optional<QualifiedNameLocation> stateflowLocation = resolveLocationFromStateflowId(parent, sidFragment);
		if (stateflowLocation.isPresent()) {
			return stateflowLocation;
		}
		// In some rather rare cases, the new steps in the location refer to new blocks within a subsystem.
		// These subsystem blocks are addressed by the fully qualified subsystem sid, followed by the sid of
		// the block within the subsystem
		if (parent.isOfType("SubSystem")) {
			// Nested blocks carry SIDs like "12::5", scoped by the subsystem's SID.
			String id = parent.getParameter("SID") + "::" + sidFragment;
			Optional<SimulinkBlock> block = resolveBlockFromSimulinkId(model, id);
			if (block.isPresent()) {
				return Optional.of(getQualifiedNameLocationForBlock(block.get()));
			}
		}
		// Any other type of location resolving that depends on the parent's type can go here.
		// If we could not resolve the current location fragment (e.g. sidFragment with respect to its parent
		// through one of the above methods), there is no sense in trying to resolve it based on the parent-free
		// resolveBlockFromSimulinkId(), as the prefix now is not a proper SID which leads to false positive errors.
		return Optional.empty();
	}

	private static Optional<SimulinkBlock> resolveBlockFromSimulinkId(SimulinkModel model, String sid) {
		if (model == null) {
			return Optional.empty();
		}
		// TODO we could build a set of SID->Block when the model is loaded,
		// but what do we do with duplicate SIDS? Cannot think of something working in the general case, but having a
		// mapping SID->List<SimulinkBlocks> worries me, since queries like "find the resulting SF data or sf transition
		// below the chart block with this SID" kind of fail with multiple SFB below the block.
		// We won't be faster than this if we want to return elements that are not blocks themselves.
		// Possible (unverified) solution: use `Simulink.ID.getFullName` when calling the function and build a more
		// complex index before looking up the data/node. For now, it will run o O(n^2) that we should optimize later on.
		return SimulinkUtils.listBlocksDepthFirst(model, true, true).stream()
				.filter(block -> sid.equals(block.getParameter("SID"))).findAny();
	}

	private static Optional<QualifiedNameLocation> resolveLocationFromStateflowId(SimulinkBlock chartBlock,
																				  String stateflowIDSegment) {
		if (!chartBlock.isStateflowChartBlock()) {
			return Optional.empty();
		}
		StateflowChart chart = ((StateflowBlock) chartBlock).getChart();

		Optional<StateflowNodeBase> node = resolveNodeFromStateflowId(chart, stateflowIDSegment);
		if (node.isPresent()) {
			return Optional.of(getQualifiedNameLocationForStateflowNode(node.get()));
		}

		Optional<StateflowTransition> transition = resolveTransitionFromStateflowId(chart, stateflowIDSegment);
		if (transition.isPresent()) {
			return Optional.of(
					getQualifiedNameLocationForStateflowTransition(transition.get(), chart.getMachine().getModel().getUniformPath()));
		}

		Optional<StateflowData> stateflowData = resolveStateflowDataFromStateflowId(chart, stateflowIDSegment);
		if (stateflowData.isPresent()) {
			// Data has no location of its own, so it is reported on the chart block.
			return Optional.of(getQualifiedNameLocationForBlock(chartBlock));
		}
		return Optional.empty();
	}

	private static Optional<StateflowNodeBase> resolveNodeFromStateflowId(StateflowChart chart,
																		  String stateflowIDSegment) {
		// `Node` may refer to the type within the Stateflow API, it refers to all elements of a state flow that are in
		// the UML.
		String stateflowId = chart.getStateflowId() + ":" + stateflowIDSegment;
		return StateflowUtils.listNodesRecursively(chart, true).stream()
				.filter(node -> stateflowId.equals(node.getStateflowId())).findFirst();
	}

	private static Optional<StateflowTransition> resolveTransitionFromStateflowId(StateflowChart chart,
																				  String stateflowIDSegment) {
		String stateflowId = chart.getStateflowId() + ":" + stateflowIDSegment;
		return StateflowUtils.getAllTransitions(chart, true).stream()
				.filter(transition -> stateflowId.equals(transition.getId())).findFirst();
	}

	private static Optional<StateflowData> resolveStateflowDataFromStateflowId(StateflowChart chart,
																			   String stateflowIDSegment) {
		String stateflowId = chart.getStateflowId() + ":" + stateflowIDSegment;
		return chart.getData().stream().filter(data -> stateflowId.equals(data.getStateflowId())).findFirst();
	}

	private static String parseCheckId(Element divElement) {
		List<Element> spanElements = divElement.getElementsByTag(EHTMLElement.SPAN.getName());
		for (Element spanElement : spanElements) {
			String classValue = spanElement.attr(EHTMLAttribute.CLASS.getName());
			if (!classValue.equals(MODEL_ADVISOR_CLASS_CHECK_HEADING)) {
				continue;
			}
			String idValue = spanElement.attr(EHTMLAttribute.ID.getName());
			if (idValue.isEmpty()) {
				LOGGER.warn("Missing 'id' attribute for {}", spanElement);
				continue;
			}
			if (!idValue.startsWith(MODEL_ADVISOR_ID_PREFIX_HEADING)) {
				LOGGER.warn("Unexpected format of 'id' attribute for {}", spanElement);
				continue;
			}
			// Only the first heading span with an id of the form "Heading_<id>" counts. The result
			// is null if none exists, and null then maps to the unsupported check.
			return StringUtils.stripPrefix(idValue, MODEL_ADVISOR_ID_PREFIX_HEADING);
		}
		return null;
	}

	private static String parseCheckName(Element divElement) {
		List<Element> spanElements = divElement.getElementsByTag(EHTMLElement.SPAN.getName());
		for (Element spanElement : spanElements) {
			String classValue = spanElement.attr(EHTMLAttribute.CLASS.getName());
			if (MODEL_ADVISOR_CLASS_CHECK_HEADING.equals(classValue)) {
				return spanElement.text().trim();
			}
		}
		return null;
	}

	private CheckMapping determineCheckMappingForModelAdvisorId(String checkId) {
		if (checkId != null && checkId.contains(".")) {
			// Look up the check by the last segment of the check id
			String checkIdSuffix = checkId.substring(checkId.lastIndexOf('.'));
			Optional<CheckMapping> check =
					knownChecks.stream().filter(c -> c.checkId.endsWith(checkIdSuffix)).findFirst();
			// A migration is used only when the old suffix matches nothing. The ".jm_0010" target
			// has no leading dot, so it can match any check id ending in "jc_0602".
			if (check.isEmpty() && MODEL_ADVISOR_CHECK_ID_MIGRATIONS.containsKey(checkIdSuffix)) {
				String newSuffix = MODEL_ADVISOR_CHECK_ID_MIGRATIONS.get(checkIdSuffix);
				check = knownChecks.stream().filter(c -> c.checkId.endsWith(newSuffix)).findFirst();
			}
			if (check.isEmpty()) {
				check = Optional.of(unsupportedCheck);
			}
			// A null default enablement is treated as a disabled toggle, and such checks are
			// reported as unsupported.
			if (check.get().getEffectiveDefaultEnablement() == null) {
				LOGGER.warn("Check '{}' hidden behind disabled feature toggle", check.get().checkId);
				// check is no longer supported due to a disabled feature toggle
				check = Optional.of(unsupportedCheck);
			}
			return check.get();
		}
		return unsupportedCheck;
	}

	/**
	 * Model advisor messages may contain model names with or without the file extension. We therefore try the plain
	 * name first and then all defined extensions of Simulink until we find a matching file.
	 */
	private String findUniformPathForModelPath(String model) {
		try {
			// The model name is tried as is first. Extensions are tried in the order the Simulink
			// language lists them, and the first hit wins.
			Optional<String> uniformPath = resolvePath(model);
			if (uniformPath.isPresent()) {
				return uniformPath.get();
			}

			for (String extension : ELanguage.SIMULINK.getFileExtensions()) {
				uniformPath = resolvePath(model + "." + extension);
				if (uniformPath.isPresent()) {
					return uniformPath.get();
				}
			}
			return null;
		} catch (StorageException e) {
			LOGGER.error("Cannot get uniform path for model '{}'.", model, e);
		}
		return null;
	}

	/** {@inheritDoc} */
	@Override
	protected void collectFindings() {
		for (ModelAdvisorFinding finding : findings) {
			QualifiedNameLocation location = parseLocation(finding.matlabReference);
			if (location == null) {
				// Findings without a resolvable location go to the model named in the title. If
				// that also failed, the finding is dropped quietly.
				location = defaultLocation;
			}
			if (location != null) {
				DetachedFinding detachedFinding =
						new DetachedFinding(finding.check.checkId, "Model Advisor", finding.message, location,
								finding.findingColor);
				detachedFinding.setProperty("Rule ID", finding.check.checkId);
				if (finding.recommendedAction != null) {
					detachedFinding.setProperty("Recommended Action", finding.recommendedAction);
				}
				addFindingForPath(location.getUniformPath(), detachedFinding);
			}
		}
		for (ModelAdvisorFinding finding : unsupportedCheckFindings) {
			QualifiedNameLocation location = parseLocation(finding.matlabReference);
			if (location == null) {
				location = defaultLocation;
			}
			if (location != null) {
				// Unsupported findings are filed under the placeholder check id, and their
				// recommended action is not attached.
				addFindingForPath(location.getUniformPath(),
						new DetachedFinding(unsupportedCheck.checkId, "Model Advisor", finding.message,
								location, finding.findingColor));
			}
		}
	}

	/**
	 * Validates that the analysis tool {@link EAnalysisTool#MODEL_ADVISOR} is enabled in the given analysis profiles.
	 */
	@Override
	public void checkEnabledAnalysesAndTools(List<AnalysisProfile> analysisProfiles,
											 PublicProjectId projectId) throws SolmeRioException {
		checkEnabledAnalysisTool(EAnalysisTool.MODEL_ADVISOR, analysisProfiles, projectId);
	}

	private record ModelAdvisorFinding(CheckMapping check, String matlabReference, String message,
									   ETrafficLightColor findingColor, String recommendedAction) {

		private ModelAdvisorFinding(CheckMapping check, String matlabReference, String message,
									ETrafficLightColor findingColor, String recommendedAction) {
			this.check = check;
			this.matlabReference = matlabReference;
			// The message is trimmed here, so it must not be null.
			this.message = message.trim();
			this.findingColor = findingColor;
			this.recommendedAction = recommendedAction;
		}
	}

}
