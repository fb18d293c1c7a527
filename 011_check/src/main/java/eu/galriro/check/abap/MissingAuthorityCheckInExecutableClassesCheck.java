/*
 * Reports methods in ABAP class implementations that are meant to be run directly but do not begin
 * with an authority check. execute walks every class implementation and builds the set of names to
 * inspect from the configured method names plus any ALIASES in the matching class declaration that
 * rename one of them. checkMethodsOfClass then passes each method whose name is in that set to the
 * shared isStartingWithAuthorityCheck of the base class. The base class reads the configured
 * alternative authority checks through getAlternativeAuthorityChecksOption.
 */
package eu.galriro.check.abap;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.markup.MarkupUtils;

/**
 * This check identifies methods in executable classes which do not start with an authority-check.
 */
@Check(id = "cqse-missing-authority-check-in-executable-classes", languages = { ELanguage.ABAP }, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class MissingAuthorityCheckInExecutableClassesCheck extends MissingAuthorityCheckInObjectBase {

	// Names compare case-insensitively with the method names in the implementation; interface
	// methods use the interface~method form.
	@CheckOption(name = CHECK_NAME + " - Names of methods to be checked", description = "Comma separated list of method names for which it should be checked that they start "
			+ "with an authority check.")
	private Set<String> relevantMethodNames = Set.of("if_apj_rt_exec_object~execute",
			"if_apj_dt_exec_object~execute", "if_oo_adt_classrun~main");

	// Each entry is a regular expression that the base class matches case-insensitively against
	// the normalized start tokens of a statement.
	@CheckOption(name = CHECK_NAME + " - Alternative authority check statements", description = "Comma separated list (regular expressions) for alternative authority check statements, e.g. call to custom methods "
			+ "which encapsulate AUTHORITY-CHECK.")
	private Set<String> alternativeAuthorityChecks = Collections.emptySet();

	/** Check name */
	private static final String CHECK_NAME = "Missing AUTHORITY-CHECK in executable classes";

	private static final int ALIAS_GROUP_INDEX = 1;
	private static final int ALIASED_INTERFACE_COMPONENT_GROUP_INDEX = 2;
	// Matches alias FOR interface~method; group 1 holds the alias name and group 2 the aliased
	// interface component, e.g. signup and if_apj_dt_exec_object~execute.
	private static final TokenPattern ALIAS_PATTERN = new TokenPattern()
			.sequence(ETokenType.IDENTIFIER).group(ALIAS_GROUP_INDEX)
			.sequence(ETokenType.FOR)
			.sequence(ETokenType.IDENTIFIER, ETokenType.TILDE, ETokenType.IDENTIFIER).group(ALIASED_INTERFACE_COMPONENT_GROUP_INDEX);

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> rootEntities = context.getAbstractSyntaxTree(getCodeViewOption());
		List<ShallowEntity> classImplementations = ShallowEntityTraversalUtils.listEntitiesOfTypesWithSubtypes(rootEntities, EnumSet.of(EShallowEntityType.TYPE),
				Set.of("class implementation"));
		for (ShallowEntity classImplementation : classImplementations) {
			// A fresh set for each class, so aliases declared in one class do not make methods of
			// another class relevant.
			Set<String> allRelevantMethodNames = new HashSet<String>();
			allRelevantMethodNames.addAll(relevantMethodNames);

			// The class implementation is matched to its declaration via the root entities,
			// because ALIASES statements appear only in the declaration.
			allRelevantMethodNames.addAll(getAliasesOfRelevantMethods(rootEntities, classImplementation));

			checkMethodsOfClass(classImplementation, allRelevantMethodNames);
		}
	}

	/** From the class declaration, collect all renamings of methods that were made in the class' ALIASES statements. 
	 * Renamings are returned with *their own* renamed name (i.e. *their* alias!), not the &quot;original&quot; method name. 
	 * That is, for "aliases signup for if_apj_dt_exec_object~execute", that returns "signup".*/
	private Set<String> getAliasesOfRelevantMethods(List<ShallowEntity> rootEntities, ShallowEntity classImplementationEntity) {
		ShallowEntity classDeclarationEntity = LanguageFeatureParser.ABAP.getClassDeclaration(rootEntities,
				classImplementationEntity);

		// Without a declaration, only the configured names are checked for this class and no
		// aliases are added.
		if (classDeclarationEntity == null) {
			LOGGER.warn(
					"Could not find class declaration for class {}. Continuing without considering aliases for relevant methods.",
					classImplementationEntity.getName());
			return Collections.emptySet();
		}
		Set<String> relevantAliases = new HashSet<>();
		// Searches nested entities too, so ALIASES inside visibility sections are found; ALIASES
		// must be the first token of the entity's own start tokens.
		List<ShallowEntity> aliasesEntities = ShallowEntityTraversalUtils.listMatchingEntitiesRecursive(classDeclarationEntity.getChildren(),
				entity -> entity.getType() == EShallowEntityType.META && TokenStreamUtils.startsWithToken(entity.ownStartTokens(), new ETokenType[] { ETokenType.ALIASES }));
		for (ShallowEntity aliasesEntity : aliasesEntities) {
			List<TokenPatternMatch> aliases = ALIAS_PATTERN.findAll(aliasesEntity.includedTokens());
			for (TokenPatternMatch alias : aliases) {
				String aliased = alias.groupString(ALIASED_INTERFACE_COMPONENT_GROUP_INDEX);

				// Only aliases of relevant methods are collected
				if (relevantMethodNames.stream().noneMatch(aliased::equalsIgnoreCase)) {
					continue;
				}
				relevantAliases.add(alias.groupString(ALIAS_GROUP_INDEX));
			}
		}

		return relevantAliases;
	}

	/** For each method in the class, check if it is one of the relevant methods (by case-insensitive name comparison). If so,
	 * raise a finding unless the method starts (ignoring declarations and trivial assignments) with an
	 * authority-check. */
	private void checkMethodsOfClass(ShallowEntity classImplementationEntity, Set<String> allRelevantMethodNames) throws CheckException {
		// Only methods directly in this implementation are listed, not methods of nested entities.
		List<ShallowEntity> methods = ShallowEntityTraversalUtils.listMethodsNonRecursive(List.of(classImplementationEntity));

		for (ShallowEntity method : methods) {
			String methodName = method.getName();

			if (methodName == null) {
				continue;
			}

			// The negated noneMatch means the method name equals some relevant name, ignoring
			// case; only such methods are tested for a leading authority check.
			if (!allRelevantMethodNames.stream().noneMatch(methodName::equalsIgnoreCase)
					&& !isStartingWithAuthorityCheck(method)) {
				createFinding(method);
			}
		}
	}

	private void createFinding(ShallowEntity method) {
		// The finding is placed on the method's first line and shows the name as source code.
		buildFinding("Missing authority check for method " + MarkupUtils.formatAsSourceCode(method.getName()),
				buildLocation().forEntityFirstLine(method)).createAndStore();
	}

	@Override
	protected Set<String> getAlternativeAuthorityChecksOption() {
		return alternativeAuthorityChecks;
	}
}
