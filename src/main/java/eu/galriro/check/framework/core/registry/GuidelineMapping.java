package eu.galriro.check.framework.core.registry;

import eu.galriro.check.framework.core.ruleset.RulesetInfo;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.resources.Resource;

/**
 * Maps checks to the rules of guidelines (e.g. coding standards). The mapping is read once from
 * the class path resource {@value #MAPPING_FILE} next to this class, whose rows (after a header)
 * have the columns Guideline, Languages (comma-separated {@link ELanguage} names), Rule ID, Rule
 * Category, Rule Text, Check IDs (comma-separated). Without that resource there are no guidelines.
 */
public class GuidelineMapping {

	/** The name of the mapping resource. */
	public static final String MAPPING_FILE = "guideline-mapping.tsv";

	private static final GuidelineMapping INSTANCE = new GuidelineMapping(
			Resource.asOptional(GuidelineMapping.class, MAPPING_FILE).map(Resource::getLines).orElse(List.of()));

	/** The guidelines by name, in file order. */
	private final Map<String, Guideline> guidelinesByName = new LinkedHashMap<>();

	/** The rules of each guideline, in file order. */
	private final ListMap<String, RulesetInfo> rulesByGuidelineName = new ListMap<>();

	/** The rules each check is mapped to. */
	private final ListMap<String, RulesetInfo> rulesByCheckId = new ListMap<>();

	/** Creates the mapping from the lines of a mapping file. */
	/* package */ GuidelineMapping(List<String> lines) {
		for (String line : lines.stream().skip(1).filter(line -> !line.isBlank()).toList()) {
			String[] columns = line.split("\t", -1);
			String guidelineName = columns[0].trim();
			Set<ELanguage> languages = EnumSet.noneOf(ELanguage.class);
			for (String language : splitList(columns[1])) {
				languages.add(ELanguage.valueOf(language));
			}
			guidelinesByName.putIfAbsent(guidelineName, new Guideline(guidelineName, languages));
			RulesetInfo rule = new RulesetInfo(guidelineName, columns[2].trim(), columns[3].trim(), columns[4].trim());
			rulesByGuidelineName.add(guidelineName, rule);
			for (String checkId : splitList(columns[5])) {
				rulesByCheckId.add(checkId, rule);
			}
		}
	}

	/** Returns the mapping. */
	public static GuidelineMapping getInstance() {
		return INSTANCE;
	}

	/** Returns all guidelines. */
	public List<Guideline> getGuidelines() {
		return Collections.unmodifiableList(new ArrayList<>(guidelinesByName.values()));
	}

	/** Returns the rules of the guideline with the given name, or an empty list. */
	public List<RulesetInfo> getRuleNames(String guidelineName) {
		return rulesByGuidelineName.getCollectionOrEmpty(guidelineName);
	}

	/**
	 * Returns the rules each check is mapped to, restricted to guidelines that apply to at least
	 * one of the given languages.
	 */
	public ListMap<String, RulesetInfo> getRulesByCheckId(Set<ELanguage> languages) {
		ListMap<String, RulesetInfo> result = new ListMap<>();
		for (String checkId : rulesByCheckId.getKeys()) {
			for (RulesetInfo rule : rulesByCheckId.getCollection(checkId)) {
				if (appliesToAny(rule, languages)) {
					result.add(checkId, rule);
				}
			}
		}
		return result;
	}

	/**
	 * Returns the full descriptions (see {@link RulesetInfo#getFullDescription()}) of the rules the
	 * given check is mapped to, by guideline name, restricted to guidelines that apply to at least
	 * one of the given languages.
	 */
	public SetMap<String, String> getRulesByGuidelineName(String checkId, Set<ELanguage> languages) {
		SetMap<String, String> result = new SetMap<>();
		for (RulesetInfo rule : rulesByCheckId.getCollectionOrEmpty(checkId)) {
			if (appliesToAny(rule, languages)) {
				result.add(rule.rulesetName, rule.getFullDescription());
			}
		}
		return result;
	}

	private boolean appliesToAny(RulesetInfo rule, Set<ELanguage> languages) {
		return Optional.ofNullable(guidelinesByName.get(rule.rulesetName)).map(Guideline::getSupportedLanguages)
				.map(supported -> !Collections.disjoint(supported, languages)).orElse(false);
	}

	private static List<String> splitList(String column) {
		return List.of(column.split(",")).stream().map(String::trim).filter(value -> !value.isEmpty()).toList();
	}
}
