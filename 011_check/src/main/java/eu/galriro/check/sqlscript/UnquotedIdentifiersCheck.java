/*
 * Finds SQL Script identifiers written in single quotes or as mixed-case unquoted text, and names
 * spelled with different casings within one file. execute clears three maps, then runs
 * checkIdentifierAndFillMaps on each entity of the filtered tree. That method reports problems per
 * entity and records every identifier that is not double-quoted under its upper-case form. Only
 * after all entities are seen does checkForMixedUsedUnquotedIdentifiers compare the recorded
 * spellings.
 */
package eu.galriro.check.sqlscript;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckFindingBuilderBase;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * <p>
 * Defines a check for SQL Script to find single-quoted identifiers and unquoted identifiers with mixed or differing
 * casings.
 * </p>
 *
 */
@Check(id = "cqse-unquoted-identifiers",
		languages = ELanguage.SQLSCRIPT)
public class UnquotedIdentifiersCheck extends CheckImplementationBase {

	/**
	 * All three maps are keyed by the upper-cased identifier text and hold the tokens, the
	 * entities containing them, and the distinct spellings seen. They accumulate across the whole
	 * file.
	 */
	private final SetMap<String, IToken> identifierToTokenMap = new SetMap<>();
	private final SetMap<String, String> normalizedToActualNamesMap = new SetMap<>();
	private final SetMap<String, ShallowEntity> identifierToEntityMap = new SetMap<>();

	@Override
	public void execute() throws CheckException {
		// The maps are instance fields, so without clearing them, names from an earlier execute
		// call would join this file's casing comparison.
		identifierToTokenMap.clear();
		normalizedToActualNamesMap.clear();
		identifierToEntityMap.clear();
		List<ShallowEntity> abstractSyntaxTree = context.getAbstractSyntaxTree(ECodeViewOption.FILTERED);

		for (ShallowEntity entity : abstractSyntaxTree) {
			checkIdentifierAndFillMaps(entity);
		}
		checkForMixedUsedUnquotedIdentifiers();
	}

	private void checkIdentifierAndFillMaps(ShallowEntity entity) {
		// This map is scoped to one entity, so repeated uses of an identifier inside it share a
		// single finding, while the same identifier in another entity gets its own.
		Map<String, CheckFindingBuilderBase> identifierToFinding = new HashMap<>();
		for (IToken token : getIdentifiers(entity)) {
			String identifier = token.getText();

			if (isDoubleQuoted(identifier)) {
				continue;
			}

			// The identifier is recorded before the single-quote test, so single-quoted names also
			// take part in the later casing comparison.
			addIdentifierToMaps(token, entity);

			if (isSingleQuoted(identifier)) {
				String findingMessage = "Usage of single quotes at " + MarkupUtils.formatAsSourceCode(identifier)
						+ " in " + entity.getSubtype();
				createFinding(entity, token, identifierToFinding, identifier, findingMessage);
				continue;
			}

			if (isMixedCased(identifier)) {
				String findingMessage = "Unquoted identifier " + MarkupUtils.formatAsSourceCode(identifier)
						+ " with mixed upper and lower case letters used in " + entity.getSubtype();
				createFinding(entity, token, identifierToFinding, identifier, findingMessage);
			}
		}

		storeFindings(identifierToFinding);
	}

	private static List<IToken> getIdentifiers(ShallowEntity entity) {
		return entity.includedTokens().stream().filter(t -> t.getType() == ETokenType.IDENTIFIER).toList();
	}

	private void createFinding(ShallowEntity entity, IToken token,
			Map<String, CheckFindingBuilderBase> identifierToFinding, String identifier, String findingMessage) {
		// If the entity has no first-line location, nothing is reported for this token.
		Optional<TextRegionLocation> textRegionLocation = buildLocation().forEntityFirstLine(entity);
		if (textRegionLocation.isEmpty()) {
			return;
		}

		// The first message stored for a key wins; later tokens with the same key only add
		// secondary locations.
		if (!identifierToFinding.containsKey(identifier)) {
			CheckFindingBuilderBase finding = buildFinding(findingMessage, textRegionLocation);
			identifierToFinding.put(identifier, finding);
		}

		CheckFindingBuilderBase checkFindingBuilderBase = identifierToFinding.get(identifier);
		Optional<TextRegionLocation> secondaryLocation = buildLocation().forToken(token);
		secondaryLocation.ifPresent(regionLocation -> checkFindingBuilderBase.addSecondaryLocations(List.of(regionLocation)));
	}

	private static void storeFindings(Map<String, CheckFindingBuilderBase> identifierMap) {
		for (CheckFindingBuilderBase finding : identifierMap.values()) {
			finding.createAndStore();
		}
	}

	private void checkForMixedUsedUnquotedIdentifiers() {
		Map<String, CheckFindingBuilderBase> identifierToFinding = new HashMap<>();

		// A name is reported only with two or more spellings. For example, FOO recorded from foo
		// and Foo is reported, while FOO seen only as foo is skipped.
		for (String normalizedName : identifierToTokenMap.getKeys()) {

			Set<String> actualNames = normalizedToActualNamesMap.getCollectionOrEmpty(normalizedName);

			if (actualNames.size() < 2) {
				continue;
			}

			List<String> sortedNames = CollectionUtils.sort(actualNames);
			String formattedNames = StringUtils
					.surroundWith(MarkupUtils.formatAsSourceCode(sortedNames), "[", "]");

			String findingsMessage = "File contains unquoted identifier with different casings "
					+ formattedNames;

			// The finding map here is keyed only by the normalized name, so each name yields one
			// finding placed at the first line of the first entity that has a location. Every
			// token is then added as a secondary location once per entity in the set.
			for (IToken token : identifierToTokenMap.getCollectionOrEmpty(normalizedName)) {
				Set<ShallowEntity> entities = identifierToEntityMap.getCollectionOrEmpty(normalizedName);
				for (ShallowEntity entity : entities) {
					createFinding(entity, token, identifierToFinding, normalizedName, findingsMessage);
				}
			}
		}

		storeFindings(identifierToFinding);
	}

	private void addIdentifierToMaps(IToken token, ShallowEntity entity) {
		String normalizedIdentifier = token.getText().toUpperCase();
		identifierToTokenMap.add(normalizedIdentifier, token);
		if (!identifierToEntityMap.contains(normalizedIdentifier, entity)) {
			identifierToEntityMap.add(normalizedIdentifier, entity);
		}
		normalizedToActualNamesMap.add(normalizedIdentifier, token.getText());
	}

	private static boolean isDoubleQuoted(String identifier) {
		return identifier.startsWith("\"") && identifier.endsWith("\"");
	}

	private static boolean isSingleQuoted(String identifier) {
		return identifier.startsWith("'") && identifier.endsWith("'");
	}

	/**
	 * The identifier is compared with its upper- and lower-case forms. Foo differs from both and
	 * counts as mixed; FOO, foo and foo_1 do not, and text with no letters never does.
	 */
	private static boolean isMixedCased(String identifier) {
		boolean containsLowerCaseLetters = !identifier.equals(identifier.toUpperCase());
		boolean containsUpperCaseLetters = !identifier.equals(identifier.toLowerCase());
		return containsLowerCaseLetters && containsUpperCaseLetters;
	}
}
