package eu.galriro.check.cpp;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.ITypeInfoExtractor;
import eu.galriro.check.framework.typetracker.TypeInfoExtractorFactory;
import eu.galriro.check.framework.typetracker.TypedVariable;

import java.util.List;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.markup.MarkupUtils;

/**
 * Methods should not subsequently declare/define more than {@code n} (default: 2) parameters with the same type.
 */
@Check(id = "cqse-subsequent-same-type-parameter", languages = { ELanguage.CPP, ELanguage.CPP_MS_CLI,
		ELanguage.C }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class SubsequentSameTypeParameterCheck extends CheckImplementationBase {

	/** Message of the reported finding. */
	private static final String FINDING_MESSAGE = "Method %s has %s (limit is %s) subsequent parameters of type %s";
	/** Key of the reported finding property. */
	private static final String FINDING_PROPERTY_KEY = "Number of subsequent parameters of same type";

	@CheckOption(name = "Maximum number of subsequent parameters of same type", description = "The maximum number of subsequent parameters "
			+ "inside method declarations which are allowed to have the same type.")
	private int maximumSubsequentSameTypeParameters = 2;

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> methods = ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.METHOD);

		for (ShallowEntity method : methods) {
			processEntity(method);
		}
	}

	/**
	 * Checks whether the method has subsequent parameters of the same type. Creates a finding if the number of subsequent
	 * parameters exceeds the threshold {@link #maximumSubsequentSameTypeParameters}.
	 *
	 * @param methodEntity
	 *            the method represented by the given {@link ShallowEntity}
	 */
	private void processEntity(ShallowEntity methodEntity) {
		// test if method is new or override method
		if (isDerivedMethod(methodEntity)) {
			return;
		}

		// Only the first run of same-typed parameters above the limit is reported, even if later
		// runs are longer.
		Pair<String, Integer> violatingTypeWithOccurrences = findFirstViolatingParameterTypeWithOccurrence(methodEntity);
		// Parameters whose type could not be resolved are not reported.
		if (violatingTypeWithOccurrences == null || "<unknown type>".equals(violatingTypeWithOccurrences.getFirst())) {
			return;
		}

		String numberOfSubsequentParameters = violatingTypeWithOccurrences.getSecond().toString();

		String formattedFindingMessage = String.format(FINDING_MESSAGE,
				MarkupUtils.formatAsSourceCode(methodEntity.getName()),
				MarkupUtils.formatAsSourceCode(numberOfSubsequentParameters),
				maximumSubsequentSameTypeParameters, MarkupUtils.formatAsSourceCode(violatingTypeWithOccurrences.getFirst()));

		buildFinding(formattedFindingMessage, buildLocation().forTokens(methodEntity.ownStartTokens()))
				.addFindingProperties(FindingPropertyList.singleton(FINDING_PROPERTY_KEY, numberOfSubsequentParameters))
				.createAndStore();
	}

	/**
	 * Returns the first found parameter type which has more than {@link #maximumSubsequentSameTypeParameters} subsequent occurrences.
	 *
	 * @param methodEntity the entity for which the parameters are checked
	 * @return the typeName of the first found parameter type which has more than {@link #maximumSubsequentSameTypeParameters}
	 * subsequent occurrences along with the number of occurrences or {@code null} if no such parameter type is found.
	 */
	private Pair<String, Integer> findFirstViolatingParameterTypeWithOccurrence(ShallowEntity methodEntity) {
		// If no extractor exists for the language, the method yields no finding.
		ITypeInfoExtractor typeInfoExtractor = TypeInfoExtractorFactory.getTypeInfoExtractor(context.getLanguage(), null);
		if (typeInfoExtractor == null) {
			return null;
		}
		List<TypedVariable> methodParameters = typeInfoExtractor.extract(methodEntity);
		// Starting from "" makes the first parameter always start a new run with count 1.
		String previousType = "";
		int occurrences = 0;
		for (TypedVariable parameter : methodParameters) {
			String currentType = parameter.getTypeName();
			// A run ends when the type changes. With a limit of 2, the types int,int,int,char
			// return (int, 3) at the change to char.
			if (!currentType.equals(previousType)) {
				// The limit is exclusive: a run of exactly the limit is allowed.
				if (occurrences > maximumSubsequentSameTypeParameters) {
					return new Pair<>(previousType, occurrences);
				}
				occurrences = 1;
				previousType = currentType;
			} else {
				occurrences++;
			}
		}
		// A run that reaches the last parameter is only checked here after the loop.
		if (occurrences > maximumSubsequentSameTypeParameters) {
			return new Pair<>(previousType, occurrences);
		}
		return null;
	}

	/** Check whether the entity represents a new or override method. */
	private static boolean isDerivedMethod(ShallowEntity methodEntity) {
		// Methods marked new or override are skipped, since their signature follows the one they
		// redefine.
		return TokenStreamUtils.containsAny(methodEntity.ownStartTokens(), ETokenType.NEW,
				ETokenType.OVERRIDE);
	}
}
