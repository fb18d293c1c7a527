/*
 * Reports OScript declarations marked `Dynamic`. execute selects statements, methods and
 * attributes whose own start tokens contain a DYNAMIC token but no OVERRIDE token. processEntity
 * then scans each selected entity's tokens for DYNAMIC followed by an identifier, and each
 * identifier found becomes one finding. The finding is labelled with the entity's subtype, or as a
 * parameter when the token comes from a method's opening parenthesis onward.
 */
package eu.galriro.check.oscript;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.EnumSet;
import java.util.List;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * {@link Check} which detects the use of <code>'Dynamic'</code> keywords
 * 
 * See check's description for more information
 * 
 * @SolmeRioDoc
 */
@Check(id = "cqse-avoid-dynamic", languages = { ELanguage.OSCRIPT }, 
		parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class AvoidDynamicCheck extends CheckImplementationBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> selectedEntities = ShallowEntityTraversalUtils.listEntitiesOfTypes(
				context.getAbstractSyntaxTree(getCodeViewOption()),
				EnumSet.of(EShallowEntityType.STATEMENT, EShallowEntityType.METHOD, EShallowEntityType.ATTRIBUTE));
		for (ShallowEntity entity : selectedEntities) {
			// Entities that carry OVERRIDE are skipped even when they contain DYNAMIC. Only the
			// entity's own start tokens are tested, not those of its children.
			if (TokenStreamUtils.contains(entity.ownStartTokens(), ETokenType.DYNAMIC)
					&& !TokenStreamUtils.contains(entity.ownStartTokens(), ETokenType.OVERRIDE)) {
				processEntity(entity);
			}
		}
	}

	/** Processes the provided {@link ShallowEntity}. */
	private void processEntity(ShallowEntity entity) throws CheckException {
		PairList<String, String> namesAndTypes = getNamesAndTypesOfDynamics(entity);

		// There is one finding per pair, so a declaration that names several Dynamic variables
		// yields several findings.
		for (Pair<String, String> namesAndType : namesAndTypes) {
			String name = namesAndType.getFirst();
			String type = namesAndType.getSecond();

			// For example, type "parameter" and name "x" give the message: Parameter "x" should
			// not be `Dynamic`.
			String message = StringUtils.capitalize(type) + " \"" + name + "\" should not be `Dynamic`";
			// Parameter findings point only at the entity's first line; all other findings cover
			// the whole entity.
			if (type.equals("parameter")) {
				buildFinding(message, buildLocation().forEntityFirstLine(entity)).createAndStore();
			} else {
				buildFinding(message, buildLocation().forEntity(entity)).createAndStore();
			}
		}
	}

	/** Returns a {@link PairList} of all variable names of subtype <code>Dynamic</code> */
	private static PairList<String, String> getNamesAndTypesOfDynamics(ShallowEntity entity) {

		PairList<String, String> namesAndTypes = new PairList<String, String>();
		UnmodifiableList<IToken> tokens = entity.ownStartTokens();

		if (entity.getType().equals(EShallowEntityType.METHOD)) {
			// Tokens before the first left parenthesis are the method's own declaration and are
			// labelled with its subtype. Tokens from the parenthesis to the end are labelled as
			// parameters.
			int parenIndex = TokenStreamUtils.firstTokenMatching(tokens, ETokenType.LPAREN);
			addNamesFromTokens(namesAndTypes, entity.getSubtype(), tokens, new Pair<>(0, parenIndex));
			addNamesFromTokens(namesAndTypes, "parameter", tokens, new Pair<>(parenIndex, tokens.size()));
		} else {
			addNamesFromTokens(namesAndTypes, entity.getSubtype(), tokens, new Pair<>(0, tokens.size()));
		}

		return namesAndTypes;
	}

	/** Adds variable names specified by <code>Dynamic</code> keyword to {@link PairList} */
	private static void addNamesFromTokens(PairList<String, String> namesAndTypes, String type, List<IToken> tokens,
			Pair<Integer, Integer> limits) {

		// Each returned index is where the two-token sequence DYNAMIC, IDENTIFIER starts within
		// the given bounds, so index + 1 points at the identifier.
		List<Integer> indices = TokenStreamUtils.allStartingIndicesOfTypeSequence(tokens, limits.getFirst(),
				limits.getSecond(), new ETokenType[] { ETokenType.DYNAMIC, ETokenType.IDENTIFIER });

		for (Integer index : indices) {
			namesAndTypes.add(tokens.get(index + 1).getText(), type);
		}
	}
}
