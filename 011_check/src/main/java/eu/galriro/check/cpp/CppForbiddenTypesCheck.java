/*
 * Reports a finding whenever a method, attribute or statement uses a type that matches one of the
 * configured forbidden names. For each entity it collects type names from the C++ or C++/CLI
 * type-info extractor, from generic type arguments in the entity's own start tokens and, for
 * methods, from the return type. These names are reduced to plain, deduplicated names and compared
 * with every forbidden name, taking the namespaces imported at that point into account. With no
 * forbidden types configured, the check only logs a message.
 */
package eu.galriro.check.cpp;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.ITypeInfoExtractor;
import eu.galriro.check.framework.typetracker.TypeInfoExtractorFactory;
import eu.galriro.check.framework.typetracker.TypedVariable;
import eu.galriro.check.framework.util.CLikeLanguageFeatureParserBase;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Checks if any of a list of forbidden types is used.
 */

@Check(id = "cqse-cpp-forbidden-types", languages = { ELanguage.CPP, ELanguage.CPP_MS_CLI }, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE, ECheckParameter.TYPE_RESOLUTION })
public class CppForbiddenTypesCheck extends CheckImplementationBase {

	/** Option, that specifies the forbidden types */
	@CheckOption(name = "Forbidden types", description = "The list of types that are forbidden to use.")
	private List<String> forbiddenTypes = new ArrayList<>();

	/** Logger instance, used for logging. */
	private final Logger logger = LogManager.getLogger(getClass());

	/** Type info extractors for C++ and C++/CLI. */
	private final ITypeInfoExtractor cppTypeInfoExtractor = TypeInfoExtractorFactory
			.getTypeInfoExtractor(ELanguage.CPP, null);
	// Both extractors are built once per check instance, and handleDeclaringEntity picks one by
	// the context language.
	private final ITypeInfoExtractor msCliCppTypeInfoExtractor = TypeInfoExtractorFactory
			.getTypeInfoExtractor(ELanguage.CPP_MS_CLI, null);

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		// An empty option can never match anything, so the check returns before the tree is
		// traversed.
		if (forbiddenTypes.isEmpty()) {
			logger.info("An option needs to be configured for {} to produce findings",
					this.getClass().getSimpleName());
			return;
		}

		// The list mixes three entity types, and processEntity dispatches on the type of each
		// entry.
		List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfTypes(
				context.getAbstractSyntaxTree(getCodeViewOption()),
				EnumSet.of(EShallowEntityType.STATEMENT, EShallowEntityType.METHOD, EShallowEntityType.ATTRIBUTE));

		for (ShallowEntity statement : statements) {
			processEntity(statement);
		}
	}

	/** Processes the given shallow entity */
	private void processEntity(ShallowEntity entity) throws CheckException {
		// Methods take an extra step for their return type, while attributes and statements share
		// the plain declaration path; any other type is ignored.
		switch (entity.getType()) {
		case METHOD:
			handleMethod(entity);
			break;
		case ATTRIBUTE:
		case STATEMENT:
			handleDeclaringEntity(entity);
			break;
		default:
			break;
		}
	}

	/**
	 * Handle the given method entity.
	 */
	private void handleMethod(ShallowEntity entity) throws CheckException {
		// need seperate handling for method return type
		String returnTypeName = LanguageFeatureParser.CPP.getReturnType(entity);
		// The return type is passed as an additional name, so it is checked together with the
		// method's declared variables.
		handleDeclaringEntity(entity, returnTypeName);
	}

	/** Processes a variable declaration statement or attribute. */
	private void handleDeclaringEntity(ShallowEntity entity, String... additionalTypeNames) throws CheckException {
		// The imported namespaces let a fully qualified forbidden name match an unqualified use;
		// they come from type resolution on the FILTERED view.
		Set<String> importedNamespaces = context.getTypeResolution(ECodeViewOption.FILTERED).getTypeLookup(entity)
				.getImportedNamespaces();

		// For a language other than the two handled below, the list stays empty, and only generic
		// names and additional names are checked.
		List<TypedVariable> typedVariables = Collections.emptyList();
		if (context.getLanguage() == ELanguage.CPP) {
			typedVariables = cppTypeInfoExtractor.extract(entity);
		} else if (context.getLanguage() == ELanguage.CPP_MS_CLI) {
			typedVariables = msCliCppTypeInfoExtractor.extract(entity);
		}

		// addAll on the next line needs this returned list to be modifiable.
		List<String> otherNames = LanguageFeatureParser.CPP.getGenericTypeNames(entity.ownStartTokens());
		otherNames.addAll(Arrays.asList(additionalTypeNames));

		// Because the names form a set, a type that appears several times in one entity is checked
		// only once for that entity.
		for (String name : reduceToPlainTypeSet(typedVariables, otherNames)) {
			checkTypeName(entity, importedNamespaces, name);
		}
	}

	/** Checks if the given type is forbidden. */
	private void checkTypeName(ShallowEntity entity, Set<String> importedNamespaces, String typeName)
			throws CheckException {
		// Every forbidden entry is tested, so one type that matches two entries produces two
		// findings on the same line.
		for (String forbiddenTypeName : forbiddenTypes) {

			if (LanguageFeatureParser.CPP.matchesFullQualifiedTypeName(typeName, importedNamespaces,
					forbiddenTypeName)) {
				buildFinding("Type `" + forbiddenTypeName + "` should not be used",
						buildLocation().forEntityFirstLine(entity)).createAndStore();
			}
		}
	}

	/**
	 * Reduces the given type names to their plain variants, i.e. removes generic
	 * type parameters.
	 */
	private static Set<String> reduceToPlainTypeSet(List<TypedVariable> typedVariables,
			List<String> additionalTypeNames) {
		// Names from the extractor already have their generic parameters stripped; names from the
		// token scan are reduced on the return line.
		List<String> names = CollectionUtils.map(typedVariables, TypedVariable::getTypeNameWithoutGenericTypeParameter);
		names.addAll(additionalTypeNames);

		// Null names from either source are dropped before getPlainTypeName runs, and collecting
		// into a set removes duplicates.
		return names.stream().filter(Objects::nonNull).map(CLikeLanguageFeatureParserBase::getPlainTypeName)
				.collect(Collectors.toSet());
	}

}
