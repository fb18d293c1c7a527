package eu.galriro.check.wia;

import com.melnevo.wia.ETextValueMode;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.WorkItemDescriberBase;

import eu.galriro.check.framework.core.CheckFindingBuilderBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.WorkItemLocationBuilder;
import eu.galriro.check.wia.parsable.rule.ParsableRule;
import eu.galriro.check.wia.parsable.rule.TypedSetRule;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.BiFunction;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.commons.region.Region;
import org.solmerio.lib.commons.string.SimpleNLPUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Shared implementation of the work item checks that search item fields for the terms of a keyword set (vague
 * pronouns, ambiguous or subjective terms, negative words ...).
 */
public class KeywordCheckUtils {

	private KeywordCheckUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Reports each whole-word occurrence of a keyword (ignoring case) in the fields the matching rules name (all
	 * non-technical fields for "ALL"). Text matched by an ignore pattern is skipped, and a keyword within a longer
	 * reported keyword (e.g. "easy" in "easy to use") is not reported again. Findings get the message
	 * "&lt;prefix&gt;: '&lt;keyword&gt;'", the location of the field and the item type, field and keyword as
	 * properties.
	 */
	public static void executeKeywordSetCheck(SpecItem item, String messagePrefix,
			BiFunction<String, Optional<? extends ElementLocation>, CheckFindingBuilderBase> buildFinding,
			WorkItemDescriberBase<SpecItem> describer, Set<TypedSetRule<String>> rules, Set<String> keywords,
			WorkItemLocationBuilder locationBuilder, List<String> ignorePatterns) {
		StringJoiner combinedIgnorePattern = new StringJoiner(")|(", "(", ")");
		ignorePatterns.forEach(combinedIgnorePattern::add);
		Pattern ignorePattern = Pattern.compile(combinedIgnorePattern.toString());
		List<String> longestFirst = keywords.stream().sorted(Comparator.comparingInt(String::length).reversed())
				.toList();

		for (TypedSetRule<String> rule : rules) {
			if (!rule.matches(item)) {
				continue;
			}
			List<String> fields = new ArrayList<>(rule.values);
			if (rule.values.contains(ParsableRule.ALL_QUANTIFIER)) {
				fields = describer.getNonTechnicalKeys(item);
			}
			for (String field : fields) {
				checkField(item, field, messagePrefix, buildFinding, describer.getValueDescriber(field),
						longestFirst, locationBuilder, ignorePattern);
			}
		}
	}

	/** Reports the keywords (longest first) found in the given field. */
	private static void checkField(SpecItem item, String field, String messagePrefix,
			BiFunction<String, Optional<? extends ElementLocation>, CheckFindingBuilderBase> buildFinding,
			WorkItemDescriberBase.IValueDescriber<SpecItem> valueDescriber, List<String> keywords,
			WorkItemLocationBuilder locationBuilder, Pattern ignorePattern) {
		String fieldValue = valueDescriber.getValue(item, ETextValueMode.WITH_HTML_TAGS_REMOVED);
		if (StringUtils.isEmpty(fieldValue)) {
			return;
		}
		String text = SimpleNLPUtils.removeIgnoredSubstrings(ignorePattern, fieldValue).toLowerCase(Locale.ROOT);
		List<Region> reported = new ArrayList<>();
		for (String keyword : keywords) {
			String searched = keyword.toLowerCase(Locale.ROOT);
			if (searched.isEmpty()) {
				continue;
			}
			for (int position = text.indexOf(searched); position >= 0; position = text.indexOf(searched,
					position + searched.length())) {
				Region region = new Region(position, position + searched.length() - 1);
				if (!SimpleNLPUtils.hasWordBoundaries(position, searched.length(), text)
						|| reported.stream().anyMatch(other -> overlap(region, other))) {
					continue;
				}
				reported.add(region);
				String rawValue = StringUtils.emptyIfNull(valueDescriber.getValue(item, ETextValueMode.RAW));
				buildFinding.apply(messagePrefix + ": '" + MarkupUtils.escapeMarkdownRelevantSymbols(keyword) + "'",
						locationBuilder.forAttribute(valueDescriber.getExactKeyName(item), rawValue))
						.addFindingProperties(buildProperties(item, field, keyword)).createAndStore();
			}
		}
	}

	/** Returns whether the two regions share a position. */
	private static boolean overlap(Region region, Region other) {
		return region.getStart() <= other.getEnd() && other.getStart() <= region.getEnd();
	}

	/** Returns the properties of a finding: the item type, the field and the found keyword. */
	private static FindingPropertyList buildProperties(SpecItem item, String field, String keyword) {
		FindingPropertyList properties = new FindingPropertyList();
		properties.addProperty("Item Type", item.getHumanReadableType());
		properties.addProperty("Item Field", field);
		properties.addProperty("Expression", keyword);
		return properties;
	}
}
