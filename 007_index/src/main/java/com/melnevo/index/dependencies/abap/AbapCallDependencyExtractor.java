package com.melnevo.index.dependencies.abap;

import com.melnevo.index.dependencies.DependencyExtractionSettings;
import com.melnevo.index.dependencies.ITypeLookupEnvironment;
import com.melnevo.index.dependencies.type.AttributeDefinition;
import com.melnevo.index.dependencies.type.DetailedMethodSignature;
import com.melnevo.index.dependencies.type.Type;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.TypedVariable;
import eu.galriro.check.framework.util.abap.AbapMethodCallRecognizer;
import eu.galriro.check.framework.util.tokens.TokenStreamParser;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.ParsedAbapElementPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.pattern.EnumPatternMatcher;
import org.solmerio.engine.sourcecode.pattern.TokenTypePattern;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Detects call dependencies in ABAP statements, including function calls,
 * static and instance method calls, constructor calls and the method call
 * chains following them.
 */
public class AbapCallDependencyExtractor {

	private final ParsedAbapElementPath parsedUniformPath;

	private final AbapDependencyCollection dependencyCollection;

	private final ITypeLookupEnvironment typeLookupEnvironment;

	private final boolean includeIntermediaryTypesInCallChain;

	/** Types of tokens that are relevant for method calls. */
	private static final EnumSet<ETokenType> CHAINED_METHOD_CALL_TOKEN_TYPES = EnumSet.of(ETokenType.ARROW,
			ETokenType.EQGT);

	/**
	 * Token types of tokens that possibly form a method name in a method call
	 */
	private static final EnumSet<ETokenType> ABAP_IDENTIFIER_TOKEN_TYPES = EnumSet.of(ETokenType.IDENTIFIER,
			ETokenType.CHARACTER_LITERAL, ETokenType.STRING_LITERAL);

	/**
	 * Matches a token index at which an identifier is directly followed by an
	 * opening parenthesis, i.e. a method call.
	 */
	private static final BiPredicate<Integer, List<IToken>> METHOD_CALL_MATCHING_PREDICATE = (index,
			tokens) -> index + 1 < tokens.size() && ABAP_IDENTIFIER_TOKEN_TYPES.contains(tokens.get(index).getType())
					&& tokens.get(index + 1).getType() == ETokenType.LPAREN
					// make sure there is no white space between the identifier and the following
					// token
					&& tokens.get(index).getEndOffset() + 1 == tokens.get(index + 1).getOffset();

	private static final TokenTypePattern FUNCTION_CALL_PATTERN = new TokenTypePattern(
			"<CALL><FUNCTION>(<IDENTIFIER>|<CHARACTER_LITERAL>|<STRING_LITERAL>)");

	private static final TokenTypePattern STATIC_METHOD_CALL_PATTERN = new TokenTypePattern(
			"(<CALL><METHOD>)?<LPAREN>?(<IDENTIFIER>|<CHARACTER_LITERAL>|<STRING_LITERAL>)<RPAREN>?"
					+ "<EQGT><LPAREN>?(<IDENTIFIER>|<CHARACTER_LITERAL>|<STRING_LITERAL>)<RPAREN>?");

	/**
	 * This also accepts string and character literals, because class and function names may be
	 * given as literals.
	 */
	private static final Predicate<IToken> TOKEN_IS_LITERAL_OR_IDENTIFIER = token -> token
			.getType().getTokenClass() == ETokenType.ETokenClass.LITERAL
			|| token.getType() == ETokenType.IDENTIFIER;

	public AbapCallDependencyExtractor(ParsedAbapElementPath parsedUniformPath, DependencyExtractionSettings settings,
			AbapDependencyCollection dependencyCollection, ITypeLookupEnvironment typeLookupEnvironment) {

		this.parsedUniformPath = parsedUniformPath;
		this.includeIntermediaryTypesInCallChain = settings.includeIntermediaryTypesInCallChain;
		this.dependencyCollection = dependencyCollection;
		this.typeLookupEnvironment = typeLookupEnvironment;
	}

	/**
	 * Matches for all statement trees, whether they call a function module and
	 * creates and adds the relevant usage dependencies.
	 */
	/* package */ void processFunctionCalls(List<IToken> tokens) throws StorageException {
		for (List<IToken> match : FUNCTION_CALL_PATTERN.matchAll(tokens)) {
			// The pattern matches exactly CALL, FUNCTION and the name token, so index 2 is always
			// the called function's name, whether written as an identifier or a literal.
			IToken token = match.get(2);
			String referencedFunctionName = AbapGlobalTypeResolutionUtils.getReferencedAbapName(token);
			dependencyCollection.addDependencyToFunction(referencedFunctionName, token);
		}
	}

	/**
	 * Extracts and adds dependencies of class method calls, reference to types and
	 * callchains following class method calls.
	 */
	/* package */ void processClassMethodCalls(List<ShallowEntity> entities,
			ITypeLookupEnvironment typeLookupEnvironment) throws StorageException {
		for (ShallowEntity statement : ShallowEntityTraversalUtils.listEntitiesOfType(entities,
				EShallowEntityType.STATEMENT)) {
			UnmodifiableList<IToken> tokens = statement.ownStartTokens();
			EnumPatternMatcher matcher = STATIC_METHOD_CALL_PATTERN.matcher(tokens);
			// the second condition skips matches that directly follow a TYPE token
			if (matcher.find()
					&& (matcher.start() <= 0 || tokens.get(matcher.start() - 1).getType() != ETokenType.TYPE)) {

				List<IToken> matchingTokens = tokens.subList(matcher.start(), matcher.end());
				int indexOfClassNameTokenInMatch = CollectionUtils.indexOfFirstMatch(matchingTokens,
						TOKEN_IS_LITERAL_OR_IDENTIFIER);
				// Every match contains at least one identifier or literal, which is the class
				// name.
				CCSMAssert.isTrue(indexOfClassNameTokenInMatch != -1, // should always be present
						() -> "Could not find classname in static call: " + tokens.get(0).getOriginId() + ":"
								+ tokens.get(0).getLineNumber());

				IToken classNameToken = matchingTokens.get(indexOfClassNameTokenInMatch);

				dependencyCollection
						.processTypeReference(AbapGlobalTypeResolutionUtils.getReferencedAbapName(classNameToken), // obtains
																													// the
																													// absolute
																													// name
						classNameToken);

				Optional<Type> referencedType = AbapGlobalTypeResolutionUtils.lookupType(classNameToken.getText(),
						typeLookupEnvironment, EAbapObjectType.ALL_ABAP_DATA_TYPES);

				if (!referencedType.isPresent()) {
					continue;
				}

				// The chain is walked from the token after the first "=>" that follows the class
				// name, because the match may start with CALL METHOD or a parenthesis before the
				// name.
				int indexOfClassNameToken = TokenStreamUtils.indexOfByOffset(tokens, classNameToken.getOffset());
				int indexOfArrowToken = TokenStreamUtils.firstTokenMatching(tokens, indexOfClassNameToken,
						ETokenType.EQGT);
				Optional<PotentiallyUnknownType> returnType = processCallChainAndReturnFinalReturnType(
						referencedType.get(), tokens, indexOfArrowToken + 1);

				// The final return type is only recorded when the class name is not the first
				// token of the statement. A statement made of the bare call alone does not record
				// a dependency on the chain result.
				if (indexOfClassNameToken == 0 || !returnType.isPresent()) {
					continue;
				}

				dependencyCollection.addDependencyToReturnType(returnType.get(), tokens.get(0));

			}
		}
	}

	/** Extracts and adds dependencies of a type instance method call. */
	/* package */ void processInstanceMethodCall(List<ShallowEntity> entities,
			ITypeLookupEnvironment typeLookupEnvironment, ITypeResolution typeResolution) throws StorageException {

		for (ShallowEntity statement : ShallowEntityTraversalUtils.listEntitiesOfType(entities,
				EShallowEntityType.STATEMENT)) {

			if (TokenStreamUtils.containsSequence(statement.ownStartTokens(),
					AbapGlobalTypeResolutionUtils.CONSTRUCTOR_CALL_SEQUENCE)) {
				processConstructorCall(statement, typeLookupEnvironment);
			} else if (TokenStreamUtils.containsTokenIndexPredicate(statement.ownStartTokens(),
					METHOD_CALL_MATCHING_PREDICATE)) {
				processNormalInstanceMethodCall(statement, typeResolution, typeLookupEnvironment);
			}
		}
	}

	/**
	 * Handles the call of a constructor, i.e. the creation of an instance, and adds
	 * the relevant usage dependencies.
	 */
	private void processConstructorCall(ShallowEntity statement, ITypeLookupEnvironment typeLookupEnvironment)
			throws AssertionError, StorageException {
		int startIndex = TokenStreamUtils.firstTokenOfTypeSequence(statement.ownStartTokens(), 0,
				AbapGlobalTypeResolutionUtils.CONSTRUCTOR_CALL_SEQUENCE);

		CCSMAssert.isTrue(startIndex != -1, "called with non-matching shallow entity: " + statement);

		// The token right after the start of the constructor sequence is the constructed type's
		// name.
		IToken constructedTypeNameToken = statement.ownStartTokens().get(startIndex + 1);
		String constructedTypeName = constructedTypeNameToken.getText();
		// "#" means the type is inferred from the assignment target, so it cannot be resolved from
		// the tokens here.
		if (constructedTypeName.equals("#")) {
			// we need to find the type of the target from the assignment, which this
			// extractor currently does not do
			return;
		}

		Optional<Type> constructedType = lookupTypeInTypeList(constructedTypeName, typeLookupEnvironment);
		// An unresolved type is still recorded by name, limited to OO types, so the dependency is
		// not lost.
		if (!constructedType.isPresent()) {
			dependencyCollection.addDependency(constructedTypeName, statement.ownStartTokens().get(startIndex),
					EAbapObjectType.ALL_OO_TYPES);
			return;
		}
		dependencyCollection.addDependencyToResolvedType(constructedType.get(), statement.ownStartTokens().get(startIndex));
		int startAfterConstructorIndex = TokenStreamUtils.firstTokenOfTypeSequence(statement.ownStartTokens(),
				startIndex, ETokenType.RPAREN);
		Optional<PotentiallyUnknownType> returnType = processCallChainAndReturnFinalReturnType(constructedType.get(),
				statement.ownStartTokens(), startAfterConstructorIndex + 2);

		if (startAfterConstructorIndex == 0 || !returnType.isPresent()) {
			return;
		}

		dependencyCollection.addDependencyToReturnType(returnType.get(), constructedTypeNameToken);
	}

	/**
	 * Looks up the type by its name and, if not found, as an inner type in the
	 * includes of the own object.
	 */
	private Optional<Type> lookupTypeInTypeList(String typeName, ITypeLookupEnvironment typeLookupEnvironment) {
		Optional<Type> type = AbapGlobalTypeResolutionUtils.lookupType(typeName, typeLookupEnvironment,
				EAbapObjectType.ALL_ABAP_DATA_TYPES);
		if (type.isPresent()) {
			return type;
		}
		return lookupInnerTypeInIncludesOfOwnObject(typeName, typeLookupEnvironment);
	}

	private Optional<Type> lookupInnerTypeInIncludesOfOwnObject(String typeName,
			ITypeLookupEnvironment typeLookupEnvironment) {
		// An unqualified name may denote a local type defined in the own object's includes, so it
		// is retried as an inner type of the current path.
		String innerTypeName = AbapTypeNameUtils.buildInnerTypeName(parsedUniformPath, typeName, null);
		return AbapGlobalTypeResolutionUtils.lookupType(innerTypeName, typeLookupEnvironment,
				EAbapObjectType.ALL_ABAP_DATA_TYPES);
	}

	/** Handles a non-constructor instance method call. */
	private void processNormalInstanceMethodCall(ShallowEntity statement, ITypeResolution typeResolution,
			ITypeLookupEnvironment typeLookupEnvironment)
			throws StorageException {
		int methodNameTokenIndex = TokenStreamUtils.firstTokenMatchingIndexPredicate(statement.ownStartTokens(), 0,
				METHOD_CALL_MATCHING_PREDICATE);
		// This is the token after the last "=", "->" or "=>" before the method name. For "x =
		// a->b->m( )" it points at "b", so the walk covers the whole visible chain.
		int methodIdentifierTokenIndex = determineStartIndexOfMethodIdentifier(statement.ownStartTokens(),
				methodNameTokenIndex);

		CCSMAssert.isTrue(methodNameTokenIndex != -1, "called with non-matching shallow entity: " + statement);

		Optional<Type> subjectType = determineCallSubjectType(methodNameTokenIndex, statement, typeResolution,
				typeLookupEnvironment);
		if (!subjectType.isPresent()) {
			// if we cannot determine a callee type, we don't record a dependency to that
			// type
			return;
		}
		IToken methodNameToken = statement.ownStartTokens().get(methodNameTokenIndex);

		Optional<PotentiallyUnknownType> returnType = processCallChainAndReturnFinalReturnType(subjectType.get(),
				statement.ownStartTokens(), methodIdentifierTokenIndex);
		// Only an "=" before the chain start counts as using the result. A standalone call
		// statement therefore adds no return-type dependency.
		if (returnType.isPresent() && TokenStreamUtils.containsAny(statement.ownStartTokens(), 0,
				methodIdentifierTokenIndex, ETokenType.EQ) // we depend on the return-type if the value returned by this
															// chain is used somewhere
		) {
			dependencyCollection.addDependencyToReturnType(returnType.get(), methodNameToken);
		}
	}

	/**
	 * Proceeds along the method call chain and returns information about the final
	 * type in the chain.
	 *
	 * @param initialSubjectType The type of the first subject in the chain. Methods
	 *                           are called on this type first, then on the returned
	 *                           object and so on.
	 */
	private Optional<PotentiallyUnknownType> processCallChainAndReturnFinalReturnType(Type initialSubjectType,
			List<IToken> tokens, int methodIdentifierStartTokenIndex) throws StorageException {
		// the type of the last call in the chain, starting with the initial subject
		// type
		Optional<PotentiallyUnknownType> subjectTypeInfo = Optional
				.of(new PotentiallyUnknownType(initialSubjectType, initialSubjectType.getName()));

		TokenStreamParser parser = new TokenStreamParser(tokens, methodIdentifierStartTokenIndex);
		// Each iteration consumes one call or attribute access and replaces the subject with its
		// result type. The walk stops when the tokens run out or a step cannot be resolved.
		while (subjectTypeInfo.isPresent() && !parser.isDone()) {
			// A step may yield only a type name without a resolved type. Nothing further along the
			// chain can then be resolved, so the whole result becomes empty.
			if (!subjectTypeInfo.get().preciseTypeIsKnown()) {
				// we know the type name that was used for a previous method call, but we
				// couldn't find that type in this index
				// thus the remaining chain including any dependencies are unknown to us
				return Optional.empty();
			}

			Type subjectType = subjectTypeInfo.get().preciseType;

			// The optional operator decides the kind of step. "=>" is a static access and "->" an
			// instance access.
			parser.consumeAnyOf(EnumSet.of(ETokenType.EQGT, ETokenType.ARROW));
			int iterationStartIndex = parser.getConsumedTokenCount();
			if (parser.previousTokenTypeIs(ETokenType.EQGT)) {
				subjectTypeInfo = processStaticCallAndGetReturnType(subjectType, parser);
			} else if (parser.previousTokenTypeIs(ETokenType.ARROW)) {
				subjectTypeInfo = processInstanceCallAndGetReturnType(subjectType, parser);
			} else if (iterationStartIndex == 0 || parser.previousTokenTypeIs(ETokenType.EQ)) {
				subjectTypeInfo = processInstanceCallAndGetReturnType(subjectTypeInfo.get().preciseType, parser);
			} else {
				return Optional.empty();
			}
			// A "." ends the statement, so this step's result is the chain's final type.
			if (parser.isAnyOf(EnumSet.of(ETokenType.DOT))) {
				// Return type is the final type of the whole call chain for sure, no matter
				// what is called on it.
				return subjectTypeInfo;
			}
			// Intermediate results get their own dependencies only when enabled in the settings.
			// They are anchored on the tokens of this single step.
			if (includeIntermediaryTypesInCallChain && !parser.isDone() && subjectTypeInfo.isPresent()) {
				// adds a dependency to the return type of each intermediate call in the chain
				dependencyCollection.addDependencyToReturnType(subjectTypeInfo.get(), tokens
						.subList(iterationStartIndex, parser.getConsumedTokenCount())
						.toArray(new IToken[0]));
			}
		}
		return subjectTypeInfo;
	}

	/**
	 * Processes a static/class method call or static attribute access. Assumes
	 * that the parser is directly after the "=>" token.
	 *
	 * @param lastSubjectType The return-type of the last made call or the initial
	 *                        type
	 * @param parser          A TokenStreamParser for the tokens of the statement
	 *                        parsed up to this point. It must be directly after
	 *                        the "=>" token of the current call.
	 * @return The return-type of the called method or the type of the accessed
	 *         attribute, if that can be determined.
	 */
	private Optional<PotentiallyUnknownType> processStaticCallAndGetReturnType(Type lastSubjectType,
			TokenStreamParser parser) throws StorageException {
		// Only identifiers or character and string literals can name the member after "=>".
		Optional<IToken> firstIdentifier = parser.consumeOneOrZeroOf(ABAP_IDENTIFIER_TOKEN_TYPES);
		if (!firstIdentifier.isPresent()) {
			// The call starts with something that is not a method or attribute
			// identifier, so nothing can be resolved.
			return Optional.empty();
		}

		Optional<Type> returnType = Optional.empty();
		Optional<String> returnTypeName;

		// A "(" directly after the name marks a method call. The return type is looked up relative
		// to the class being called.
		if (parser.currentType() == ETokenType.LPAREN) {
			// static method call
			Optional<DetailedMethodSignature> calledSignature = AbapGlobalTypeResolutionUtils
					.getCalledMethodSignature(firstIdentifier.get().getText(), lastSubjectType,
							typeLookupEnvironment);
			returnTypeName = AbapGlobalTypeResolutionUtils.getMethodReturnType(calledSignature);
			if (returnTypeName.isPresent()) {
				returnType = AbapGlobalTypeResolutionUtils.findType(returnTypeName.get(), lastSubjectType.getName(),
						typeLookupEnvironment);
			}
			parseParameterListAndHandleDataDeclarations(parser, calledSignature);
		} else if (CHAINED_METHOD_CALL_TOKEN_TYPES.contains(parser.currentType())
				|| parser.currentType() == ETokenType.DOT) {
			// Static dereference like "method_card=>number=>*"
			// lastSubjectType is the class and the first identifier is the attribute
			returnTypeName = getTypeOfAttribute(lastSubjectType, firstIdentifier.get().getText())
					.map(AbapGlobalTypeResolutionUtils::stripRefTo);
			// Unlike the method branch, attribute types are resolved relative to the own object's
			// path rather than the subject class.
			returnType = returnTypeName.flatMap(
					typeName -> AbapGlobalTypeResolutionUtils.findType(typeName, parsedUniformPath, typeLookupEnvironment));
		} else {
			return Optional.empty();
		}

		return PotentiallyUnknownType.createFromOrEmpty(returnType, returnTypeName);
	}

	/**
	 * Processes an instance method call or instance attribute access. Assumes that
	 * the parser is directly after the "->" token or at the start of the chain.
	 *
	 * @param subjectType The return-type of the last made call or the initial type
	 * @param parser      A TokenStreamParser for the tokens of the statement
	 *                    parsed up to this point. It must be directly before the
	 *                    identifier of the current call.
	 * @return The return-type of the called method or the type of the accessed
	 *         attribute, if that can be determined.
	 */
	private Optional<PotentiallyUnknownType> processInstanceCallAndGetReturnType(Type subjectType,
			TokenStreamParser parser) throws StorageException {
		Optional<String> returnTypeName = Optional.empty();
		Optional<Type> returnType = Optional.empty();

		Optional<IToken> firstIdentifier = parser.consumeOneOrZeroOf(ABAP_IDENTIFIER_TOKEN_TYPES);
		Optional<IToken> secondIdentifier = Optional.empty();
		Optional<Type> subjectInterfaceType;
		Optional<DetailedMethodSignature> calledSignature;

		// "a~b" is an interface-qualified method. The first identifier names the interface and the
		// second names the method.
		if (parser.consumeOneOrZeroOf(ETokenType.TILDE).isPresent()) {
			secondIdentifier = parser.consumeOneOrZeroOf(ABAP_IDENTIFIER_TOKEN_TYPES);
		}

		if (firstIdentifier.isPresent() && secondIdentifier.isPresent()) {
			IToken targetTypeToken = firstIdentifier.get();
			IToken methodNameToken = secondIdentifier.get();
			// In the qualified form the interface replaces the subject type for the signature
			// lookup.
			subjectInterfaceType = lookupTypeInTypeList(targetTypeToken.getText(), typeLookupEnvironment);
			if (!subjectInterfaceType.isPresent()) {
				return Optional.empty();
			}
			calledSignature = AbapGlobalTypeResolutionUtils.getCalledMethodSignature(methodNameToken.getText(),
					subjectInterfaceType.get(), typeLookupEnvironment);
			returnTypeName = AbapGlobalTypeResolutionUtils.getMethodReturnType(calledSignature);
			returnType = returnTypeName
					.flatMap(typeName -> lookupTypeInTypeList(typeName, typeLookupEnvironment));

			parseParameterListAndHandleDataDeclarations(parser, calledSignature);
		} else if (firstIdentifier.isPresent() && parser.currentType() == ETokenType.LPAREN) {
			IToken methodNameToken = firstIdentifier.get();
			calledSignature = AbapGlobalTypeResolutionUtils.getCalledMethodSignature(methodNameToken.getText(),
					subjectType, typeLookupEnvironment);
			returnTypeName = AbapGlobalTypeResolutionUtils.getMethodReturnType(calledSignature);
			returnType = returnTypeName.flatMap(
					typeName -> AbapGlobalTypeResolutionUtils.findType(typeName, subjectType.getName(), typeLookupEnvironment));

			parseParameterListAndHandleDataDeclarations(parser, calledSignature);
		} else if (firstIdentifier.isPresent() && CHAINED_METHOD_CALL_TOKEN_TYPES.contains(parser.currentType())) {
			// Instance dereference like "map->number->*"
			// subjectType is the class and the first identifier is the attribute
			returnTypeName = getTypeOfAttribute(subjectType, firstIdentifier.get().getText())
					.map(AbapGlobalTypeResolutionUtils::stripRefTo);
			returnType = returnTypeName.flatMap(
					typeName -> AbapGlobalTypeResolutionUtils.findType(typeName, subjectType.getName(), typeLookupEnvironment));
		}

		return PotentiallyUnknownType.createFromOrEmpty(returnType, returnTypeName);
	}

	/**
	 * Parses a parameter list and handles inline data declarations within the
	 * call. Assumes the parser to be at the opening-brace of the parameter list.
	 */
	private void parseParameterListAndHandleDataDeclarations(TokenStreamParser parser,
			Optional<DetailedMethodSignature> calledSignature) throws StorageException {
		// This consumes the whole balanced parameter list even when no signature is known, so the
		// parser continues after it.
		Pair<Boolean, List<IToken>> parameterTokens = parser.skipBalancedParentheses();
		Optional<AbapMethodCallRecognizer.MethodCallInfo> methodCall;

		// If the parentheses are unbalanced or the signature is unknown, inline declarations are
		// not examined.
		if (!parameterTokens.getFirst() || !calledSignature.isPresent()) {
			return;
		}

		List<IToken> tokens = parameterTokens.getSecond();
		methodCall = AbapMethodCallRecognizer.parseParameterList(tokens, calledSignature.get().methodName);
		if (!methodCall.isPresent()) {
			return;
		}

		// Now handle inline declarations of data
		List<Integer> dataDeclarationIndices = TokenStreamUtils.allStartingIndicesOfTypeSequence(tokens, 0,
				tokens.size(),
				ETokenType.DATA, ETokenType.LPAREN);

		for (Map.Entry<String, String> importingParameter : methodCall.get().getImportingParameters().entrySet()) {
			String parameterValue = importingParameter.getValue();
			// Only importing arguments written as inline declarations, e.g. "DATA ( lv_x )",
			// introduce a new variable whose type comes from the signature.
			if (!parameterValue.toUpperCase().contains("DATA (")) {
				continue;
			}
			// This drops the "DATA (" prefix and the final character, the closing parenthesis. For
			// "DATA ( lv_x )" it yields "lv_x" after trimming.
			String parameterName = parameterValue.substring("DATA (".length(), parameterValue.length() - 1).trim();
			Optional<Integer> parameterNameTokenIndex = dataDeclarationIndices.stream()
					.filter(index -> tokens.get(index + 2).getText().equalsIgnoreCase(parameterName))
					.findFirst();

			// A value the caller imports is a value the method exports, so the type is looked up
			// among the EXPORTING parameters under the same name.
			Optional<String> importingType = getExportingParameterTypeName(calledSignature.get(),
					importingParameter.getKey());

			if (importingType.isPresent() && parameterNameTokenIndex.isPresent()) {
				dependencyCollection.processTypeReference(importingType.get(),
						tokens.subList(parameterNameTokenIndex.get(), parameterNameTokenIndex.get() + 4)
								.toArray(new IToken[0]));
			}
		}
	}

	/**
	 * Returns the type name of an attribute of the called class, interface or
	 * structure.
	 *
	 * @param subjectType   The type of the structure on the left hand side of the
	 *                      attribute dereference. If the callable element should
	 *                      be a static attribute, that is a class. If it should be
	 *                      an instance attribute, it is a class or a structure.
	 * @param attributeName Name of the attribute on the right hand side of the
	 *                      attribute dereference.
	 * @return The type name of the attribute or absent Optional if the attribute
	 *         could not be resolved.
	 */
	private static Optional<String> getTypeOfAttribute(Type subjectType, String attributeName) {
		// The result is empty when the subject has no attribute of that name.
		return subjectType.getAttributeByName(attributeName).map(AttributeDefinition::getType);
	}

	/**
	 * Returns the index after the last "=", "->" or "=>" token at or before the
	 * given index, or 0 if there is none.
	 */
	private static int determineStartIndexOfMethodIdentifier(List<IToken> tokens, int methodNameTokenIndex) {
		for (int i = methodNameTokenIndex; i >= 0; i--) {
			// "=" counts as a boundary as well, so a left-hand assignment target is not taken as
			// part of the chain.
			if (EnumSet.of(ETokenType.EQ, ETokenType.ARROW, ETokenType.EQGT).contains(tokens.get(i).getType())) {
				return i + 1;
			}
		}
		return 0;
	}

	/**
	 * Returns the type on which the instance method that is called in this
	 * statement could be defined. This is the class or interface on the left hand
	 * side of an instance method call.
	 *
	 * @param methodNameTokenIndex Index of the lexem in the tokens list where the
	 *                             name of the method is
	 * @param statement            Statement in which the method call occurred.
	 * @return The type, or an empty Optional if it could not be resolved.
	 */
	private Optional<Type> determineCallSubjectType(int methodNameTokenIndex, ShallowEntity statement,
			ITypeResolution typeResolution, ITypeLookupEnvironment typeLookupEnvironment) {
		UnmodifiableList<IToken> statementTokens = statement.ownStartTokens();

		// This searches backwards from the method name for the nearest "->", ">=" or "=" token.
		int callSymbolTokenIndex = previousTokenMatchingIndexPredicate(statementTokens, methodNameTokenIndex,
				(index, predicateTokens) -> EnumSet.of(ETokenType.ARROW, ETokenType.GTEQ, ETokenType.EQ)
						.contains(predicateTokens.get(index).getType()));
		// Without a call symbol, or when the nearest one is an assignment, the method is called on
		// the enclosing class itself.
		if (callSymbolTokenIndex == -1 || statementTokens.get(callSymbolTokenIndex).getType() == ETokenType.EQ) {
			// no call symbol found or the call has no explicit subject
			return determineCurrentType(statement, typeLookupEnvironment);
		}

		// we try to find the call subject /object type of the current context
		if (callSymbolTokenIndex == 0) {
			return Optional.empty(); // nothing precedes the call symbol
		}
		// The subject is only the single token before the call symbol, so an earlier chain segment
		// is not considered here.
		String instanceIdentifierName = statementTokens.get(callSymbolTokenIndex - 1).getText();
		if (instanceIdentifierName.equalsIgnoreCase("ME")) {
			// we look for the type of the current type/class, not for "me".
			return determineCurrentType(statement, typeLookupEnvironment);
		}
		// A SUPER call resolves to the first declared supertype of the enclosing type only.
		if (instanceIdentifierName.equalsIgnoreCase("SUPER")) {
			Optional<Type> parentType = determineCurrentType(statement, typeLookupEnvironment);
			return parentType.flatMap(type -> getFirstSuperType(type, typeLookupEnvironment));
		}

		// The variable's declared type, without generic parameters and REF TO, is resolved like a
		// type name, including inner types of the own object.
		TypedVariable subjectTypeInfo = typeResolution.getTypeLookup(statement).getTypeInfo(instanceIdentifierName);
		if (subjectTypeInfo == null) {
			return Optional.empty();
		}

		return lookupTypeInTypeList(
				AbapGlobalTypeResolutionUtils
						.stripRefTo(subjectTypeInfo.getTypeNameWithoutGenericTypeParameter()),
				typeLookupEnvironment);
	}

	/**
	 * Returns the last index up to the given index that matches the predicate.
	 * Returns -1 if nothing is found.
	 */
	private static int previousTokenMatchingIndexPredicate(UnmodifiableList<IToken> tokens, int methodNameTokenIndex,
			BiPredicate<Integer, List<IToken>> matcher) {
		for (int i = methodNameTokenIndex; i >= 0; i--) {
			if (matcher.test(i, tokens)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the type in the scope of which this statement is defined, i.e. the
	 * type of the closest enclosing TYPE entity, if it can be resolved.
	 */
	private Optional<Type> determineCurrentType(ShallowEntity statement, ITypeLookupEnvironment typeLookupEnvironment) {
		Optional<ShallowEntity> parentTypeEntity = ShallowEntityTraversalUtils.findParentEntity(statement,
				entity -> entity.getType() == EShallowEntityType.TYPE);
		if (!parentTypeEntity.isPresent()) {
			return Optional.empty();
		}

		return lookupTypeInTypeList(parentTypeEntity.get().getName(), typeLookupEnvironment);
	}

	/**
	 * Returns the type which this type inherits or implements. If there are
	 * multiple types, this will return the first declared one, so e.g., in
	 * "interfaces i_a i_b." it will return i_a.
	 */
	private Optional<Type> getFirstSuperType(Type type, ITypeLookupEnvironment typeLookupEnvironment) {
		List<String> supertypes = type.getSuperTypes();
		if (supertypes.isEmpty()) {
			return Optional.empty();
		}

		return lookupTypeInTypeList(supertypes.get(0), typeLookupEnvironment);
	}

	/**
	 * Returns the name of the type of the exporting parameter with the given name
	 * within the signature. Returns an empty Optional if there is no such
	 * parameter or its type is unknown.
	 */
	private static Optional<String> getExportingParameterTypeName(DetailedMethodSignature signature,
			String parameterName) {
		for (TypedVariable parameter : signature.parameters) {
			if (parameter.getModifiers().stream().anyMatch(modifier -> modifier.getType() == ETokenType.EXPORTING)
					&& parameter.getVariableName().equalsIgnoreCase(parameterName)) {
				// A parameter whose type could not be determined is given this marker name, so it
				// is reported as empty.
				if (parameter.getTypeNameWithoutGenericTypeParameter().equals("<unknown type>")) {
					return Optional.empty();
				}
				return Optional
						.of(AbapGlobalTypeResolutionUtils
								.stripRefTo(parameter.getTypeNameWithoutGenericTypeParameter()));
			}
		}
		return Optional.empty();
	}

	/**
	 * This holds the result of one step in a call chain. The type name is always set. The resolved
	 * type is null when only the name is known, which still allows a dependency by name but stops
	 * further chain resolution.
	 */
	static class PotentiallyUnknownType {

		/** May be null if the expression type could not be found. */
		public final Type preciseType;

		public final String typeName;

		public PotentiallyUnknownType(Type preciseType, String typeName) {
			this.preciseType = preciseType;
			this.typeName = typeName;
		}

		private static Optional<PotentiallyUnknownType> createFromOrEmpty(Optional<Type> preciseType,
				Optional<String> typeName) {
			if (preciseType.isPresent()) {
				// Callers only produce a resolved type from a present type name, so typeName is
				// expected to be present here.
				return Optional.of(new PotentiallyUnknownType(preciseType.get(), typeName.get()));
			} else if (typeName.isPresent()) {
				// We can still find a dependency in this case.
				return Optional.of(new PotentiallyUnknownType(null, typeName.get()));
			}
			return Optional.empty();
		}

		public boolean preciseTypeIsKnown() {
			return preciseType != null;
		}
	}
}
