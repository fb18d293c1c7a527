/*
 * Records the dependencies made by ABAP calls found in statement tokens: function calls, static
 * method calls, instance method calls and constructor calls. Each entry point first finds the type
 * the call starts from. It then hands the statement tokens to
 * processCallChainAndReturnFinalReturnType, which walks the links of a call chain with a
 * TokenStreamParser. At each link it resolves a method signature or attribute type to get the next
 * subject type. All results go into the shared AbapDependencyCollection. Inline DATA declarations
 * in parameter lists also get a dependency to the declared parameter type. Type lookups try global
 * types first and then inner types of the object being indexed.
 */
package com.melnevo.index.dependencies.abap;

import static com.melnevo.index.dependencies.abap.AbapGlobalTypeResolutionUtils.stripRefTo;
import static org.solmerio.engine.abap.EAbapObjectType.ALL_ABAP_DATA_TYPES;
import static org.solmerio.engine.abap.EAbapObjectType.ALL_OO_TYPES;
import static eu.galriro.check.framework.scanner.ETokenType.ARROW;
import static eu.galriro.check.framework.scanner.ETokenType.EQ;
import static eu.galriro.check.framework.scanner.ETokenType.EQGT;
import static eu.galriro.check.framework.scanner.ETokenType.GTEQ;
import static eu.galriro.check.framework.shallowparser.TokenStreamUtils.containsAny;
import static eu.galriro.check.framework.shallowparser.TokenStreamUtils.containsTokenIndexPredicate;
import static eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils.findParentEntity;

import com.melnevo.index.dependencies.DependencyExtractionSettings;
import com.melnevo.index.dependencies.ITypeLookupEnvironment;
import com.melnevo.index.dependencies.type.AttributeDefinition;
import com.melnevo.index.dependencies.type.DetailedMethodSignature;
import com.melnevo.index.dependencies.type.Type;

import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.ParsedAbapElementPath;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.TypedVariable;
import eu.galriro.check.framework.util.abap.AbapMethodCallRecognizer;
import eu.galriro.check.framework.util.abap.AbapMethodCallRecognizer.MethodCallInfo;
import eu.galriro.check.framework.util.tokens.TokenStreamParser;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.pattern.EnumPatternMatcher;
import org.solmerio.engine.sourcecode.pattern.TokenTypePattern;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.jspecify.annotations.Nullable;

/** Searches for calls and processes the corresponding dependencies. */
public class AbapCallDependencyExtractor {

	/**
	 * Element path of the object being indexed; used to build inner type names and to resolve
	 * attribute types found after a static "=>" access.
	 */
	private final ParsedAbapElementPath parsedUniformPath;
	/**
	 * Receives every dependency found here; the same collection is shared by all methods of this
	 * class.
	 */
	private final AbapDependencyCollection dependencyCollection;
	/**
	 * Used by the per-link call helpers; the public entry points pass their own lookup environment
	 * to the methods they call directly.
	 */
	private final ITypeLookupEnvironment typeLookupEnvironment;
	/**
	 * When set, each resolvable link of a call chain that is not the last one also gets a return
	 * type dependency, not only the final result.
	 */
	private final boolean includeIntermediaryTypesInCallChain;

	/**
	 * An identifier followed by one of these tokens is read as an attribute access that continues
	 * the chain, not as a method call.
	 */
	private static final EnumSet<ETokenType> CHAINED_METHOD_CALL_TOKEN_TYPES = EnumSet.of(ETokenType.ARROW,
			ETokenType.EQGT);

	/**
	 * ABAP identifiers can be used to denote things like classnames, function modulenames...
	 * They can be quoted and unquoted but we want them to be unified when comparing.
	 */
	private static final EnumSet<ETokenType> ABAP_IDENTIFIER_TOKEN_TYPES = EnumSet.of(ETokenType.IDENTIFIER,
			ETokenType.CHARACTER_LITERAL, ETokenType.STRING_LITERAL);
	/**
	 * True for an identifier or quoted name at index that is immediately followed by "(" with no
	 * whitespace between them. Offsets are compared with the end offset taken as inclusive. For
	 * example, "get" at offset 10 ending at 12 followed by "(" at 13 matches, while "get (" with
	 * "(" at 14 does not. The bounds check keeps index + 1 inside the list.
	 */
	private static final BiPredicate<Integer, List<IToken>> METHOD_CALL_MATCHING_PREDICATE = (index, tokens) ->
			index + 1 < tokens.size() &&
					ABAP_IDENTIFIER_TOKEN_TYPES.contains(tokens.get(index).getType()) &&
					tokens.get(index + 1).getType() == ETokenType.LPAREN && // immediate opening parentheses
					tokens.get(index).getEndOffset() + 1 == tokens.get(index + 1).getOffset(); // no space between IDENTIFIER and LPAREN
	/**
	 * Matches CALL FUNCTION followed by the function name token, which is element 2 of each match.
	 */
	private static final TokenTypePattern FUNCTION_CALL_PATTERN = new TokenTypePattern(
			"<CALL><FUNCTION>(<IDENTIFIER>|<CHARACTER_LITERAL>|<STRING_LITERAL>)");
	/**
	 * Matches an optional CALL METHOD, then a class name and a method name joined by "=>". Either
	 * name may be wrapped in parentheses or written as a quoted literal.
	 */
	private static final TokenTypePattern STATIC_METHOD_CALL_PATTERN = new TokenTypePattern(
			"(<CALL><METHOD>)?<LPAREN>?(<IDENTIFIER>|<CHARACTER_LITERAL>|<STRING_LITERAL>)<RPAREN>?<EQGT><LPAREN>?(<IDENTIFIER>|<CHARACTER_LITERAL>|<STRING_LITERAL>)<RPAREN>?");

	/**
	 * Picks out the class name token within a static call match, skipping the optional CALL METHOD
	 * and parenthesis tokens.
	 */
	private static final Predicate<IToken> TOKEN_IS_LITERAL_OR_IDENTIFIER = token ->
			token.getType().getTokenClass() == ETokenType.ETokenClass.LITERAL ||
					token.getType() == ETokenType.IDENTIFIER;

	/**
	 * Copies only the intermediary-types flag from the settings; the other arguments are kept as
	 * they are.
	 */
	public AbapCallDependencyExtractor(ParsedAbapElementPath parsedUniformPath,
									   DependencyExtractionSettings settings,
									   AbapDependencyCollection dependencyCollection,
									   ITypeLookupEnvironment typeLookupEnvironment) {
		this.parsedUniformPath = parsedUniformPath;
		this.includeIntermediaryTypesInCallChain = settings.includeIntermediaryTypesInCallChain;
		this.dependencyCollection = dependencyCollection;
		this.typeLookupEnvironment = typeLookupEnvironment;
	}

	/** Processes static function calls to dependencies. */
	void processFunctionCalls(List<IToken> tokens) throws StorageException {
		// Every match in the token list is handled, so a token list with several CALL FUNCTION
		// statements yields one dependency per call.
		for (List<IToken> match : FUNCTION_CALL_PATTERN.matchAll(tokens)) {
			IToken token = match.get(2);
			// The name goes through getReferencedAbapName, so quoted and unquoted spellings of the
			// same function are handled by the same conversion.
			String referencedFunctionName = AbapGlobalTypeResolutionUtils.getReferencedAbapName(token);
			dependencyCollection.addDependencyToFunction(referencedFunctionName, token);
		}
	}

	/**
	 * Processes static class method calls. A static method call is either "CL_CLASSNAME=>METHOD_NAME"
	 * or "CL_CLASSNAME=>METHOD_NAME( )=>NEXT_METHOD( )=>ANOTHER_METHOD( ) ..."
	 */
	void processClassMethodCalls(List<ShallowEntity> entities, ITypeLookupEnvironment typeLookupEnvironment)
			throws StorageException {
		// Only the first static call pattern in each statement is processed, because
		// matcher.find() is called once per statement.
		for (ShallowEntity statement : ShallowEntityTraversalUtils.listEntitiesOfType(entities, EShallowEntityType.STATEMENT)) {
			UnmodifiableList<IToken> tokens = statement.ownStartTokens();
			EnumPatternMatcher matcher = STATIC_METHOD_CALL_PATTERN.matcher(tokens);
			// A match that directly follows a TYPE token is skipped. The start <= 0 check avoids
			// reading index -1 when the match begins the statement.
			if (matcher.find() && (matcher.start() <= 0 || tokens.get(matcher.start() - 1).getType() != ETokenType.TYPE)) {
				List<IToken> matchingTokens = tokens.subList(matcher.start(), matcher.end());
				// The class name is the first literal or identifier in the match; the assertion
				// requires that one exists.
				int indexOfClassNameTokenInMatch = CollectionUtils.indexOfFirstMatch(matchingTokens, TOKEN_IS_LITERAL_OR_IDENTIFIER);
				CCSMAssert.isTrue(indexOfClassNameTokenInMatch != -1, () -> "Could not find classname in static call: " + tokens.getFirst().getOriginId() + ":"  + tokens.getFirst().getLineNumber());
				IToken classNameToken = matchingTokens.get(indexOfClassNameTokenInMatch);
				// The class reference is recorded even when its type cannot be resolved below.
				dependencyCollection.processTypeReference(AbapGlobalTypeResolutionUtils.getReferencedAbapName(classNameToken), classNameToken);
				Optional<Type> referencedType = AbapGlobalTypeResolutionUtils.lookupType(classNameToken.getText(), typeLookupEnvironment, ALL_ABAP_DATA_TYPES);
				// If the class is not in the lookup environment, only the plain reference above is
				// kept and the call chain is not followed.
				if (referencedType.isEmpty()) {
					continue;
				}
				// The match is a sublist, so the class name's position in the full statement is
				// found again by its offset. The chain is then parsed starting just after the
				// first "=>" that follows it.
				int indexOfClassNameToken = TokenStreamUtils.indexOfByOffset(tokens, classNameToken.getOffset());
				int indexOfArrowToken = TokenStreamUtils.firstTokenMatching(tokens, indexOfClassNameToken, EQGT);
				Optional<PotentiallyUnknownType> returnType = processCallChainAndReturnFinalReturnType(
						referencedType.get(),
						tokens,
						indexOfArrowToken + 1);
				// The final return type is recorded only when the class name is not the first
				// token, i.e. something such as an assignment target or CALL METHOD precedes the
				// call. It is attached to the statement's first token.
				if (indexOfClassNameToken != 0 && returnType.isPresent()) {
					dependencyCollection.addDependencyToReturnType(returnType.get(), tokens.getFirst());
				}
			}
		}
	}


	/**
	 * Processes instance method calls, matching on STATEMENT shallow entities.
	 * An instance method call is either "LO_INSTANCE->METHOD_NAME" or "LO_INSTANCE->METHOD_NAME( )->NEXT_METHOD( )->ANOTHER_METHOD( ) ...",
	 * or a constructor call.
	 */
	void processInstanceMethodCall(List<ShallowEntity> entities, ITypeLookupEnvironment typeLookupEnvironment,
								   ITypeResolution typeResolution) throws StorageException {
		// Each statement is checked for a constructor call first; a statement with both a
		// constructor and a plain method call is handled only as a constructor call.
		for (ShallowEntity statement : ShallowEntityTraversalUtils.listEntitiesOfType(entities, EShallowEntityType.STATEMENT)) {
			if (TokenStreamUtils.containsSequence(statement.ownStartTokens(), AbapGlobalTypeResolutionUtils.CONSTRUCTOR_CALL_SEQUENCE)) {
				processConstructorCall(statement, typeLookupEnvironment);
			} else if (containsTokenIndexPredicate(statement.ownStartTokens(), METHOD_CALL_MATCHING_PREDICATE)) {
				processNormalInstanceMethodCall(statement, typeResolution, typeLookupEnvironment);
			}
		}
	}

	/**
	 * A type of which at least the name is known, but which could not necessarily be resolved to a precise type.
	 */
	static class PotentiallyUnknownType {
		/**
		 * Null when only the type name is known and no type could be found for it in the lookup
		 * environment.
		 */
		public final @Nullable Type preciseType;
		public final String typeName;

		public PotentiallyUnknownType(@Nullable Type preciseType, String typeName) {
			this.preciseType = preciseType;
			// The name is mandatory; a null name throws NullPointerException here.
			this.typeName = Objects.requireNonNull(typeName, "typeName");
		}

		/**
		 * Turns a lookup result into an optional: without a name there is nothing to report, and
		 * with a name the precise type may still be null.
		 */
		private static Optional<PotentiallyUnknownType> createFromOrEmpty(@Nullable Type preciseType, @Nullable String typeName) {
			if (typeName == null) {
				return Optional.empty();
			}
			return Optional.of(new PotentiallyUnknownType(preciseType, typeName));
		}

		public boolean preciseTypeIsKnown() {
			return preciseType != null;
		}
	}

	/**
	 * Processes an entire ABAP call chain, e.g. "lv_text = lo_instance->do_something( )->another_thing( )->more_things( )"
	 *
	 * @param tokens                            statement tokens
	 * @param methodIdentifierStartTokenIndex   start of method call, e.g. just after the equals sign above
	 * @param initialSubjectType                the subject type
	 * @return The final return type, or Optional.empty if some part of the call chain could not be resolved
	 */
	private Optional<PotentiallyUnknownType> processCallChainAndReturnFinalReturnType(Type initialSubjectType,
																							   List<IToken> tokens,
																							   int methodIdentifierStartTokenIndex) throws StorageException {

		// The starting type is always precise. Later links may yield a name-only type, which makes
		// the next iteration return empty.
		Optional<PotentiallyUnknownType> subjectTypeInfo = Optional.of(new PotentiallyUnknownType(initialSubjectType, initialSubjectType.getName()));
		TokenStreamParser parser = new TokenStreamParser(tokens, methodIdentifierStartTokenIndex);
		// Each iteration consumes one link: an optional "->" or "=>", then a method call with its
		// parameters, or an attribute. The link's result becomes the subject of the next
		// iteration.
		while (subjectTypeInfo.isPresent() && !parser.isDone()) {
			// A link whose result type is known only by name cannot be followed further. For
			// example, in "a( )->b( )", if a's return type name does not resolve to a type, the
			// whole chain yields empty.
			if (!subjectTypeInfo.get().preciseTypeIsKnown()) {
				return Optional.empty();
			}

			Type subjectType = subjectTypeInfo.get().preciseType;

			// On the first pass the start index usually already lies behind the operator, so the
			// token just before the start index decides which branch handles the link.
			parser.consumeAnyOf(EnumSet.of(EQGT, ARROW));

			// Remembers where this link starts so that its token range can be attached to an
			// intermediary dependency.
			int iterationStartIndex = parser.getConsumedTokenCount();
			if (parser.previousTokenTypeIs(EQGT)) {
				subjectTypeInfo = processStaticCallAndGetReturnType(subjectType, parser);
			} else if (parser.previousTokenTypeIs(ARROW)) {
				subjectTypeInfo = processInstanceCallAndGetReturnType(subjectType, parser);
			} else if (iterationStartIndex == 0 || parser.previousTokenTypeIs(EQ)) {
				subjectTypeInfo = processInstanceCallAndGetReturnType(subjectTypeInfo.get().preciseType, parser);
			} else {
				// unexpected token structure, the call chain can not be resolved
				return Optional.empty();
			}
			// When the parser now stands on a DOT, the statement ends after this link, and the
			// type found so far is returned without being recorded as an intermediary.
			boolean returnValueIsMovedInsteadOfCalled = parser.isAnyOf(EnumSet.of(ETokenType.DOT));
			if (returnValueIsMovedInsteadOfCalled) {
				return subjectTypeInfo;
			}
			// Intermediary dependencies need the setting enabled, more tokens left to parse and a
			// result from this link. The final link's type is left to the callers.
			boolean callExpressionIsNotTheLastOne = includeIntermediaryTypesInCallChain && !parser.isDone() && subjectTypeInfo.isPresent();
			if (callExpressionIsNotTheLastOne) {
				this.dependencyCollection.addDependencyToReturnType(subjectTypeInfo.get(), CollectionUtils.toArray(
						tokens.subList(iterationStartIndex, parser.getConsumedTokenCount()),
						IToken.class));
			}
		}
		// Empty when a link could not be resolved; otherwise the type of the last link.
		return subjectTypeInfo;
	}

	/**
	 * Processes a static call to a subject type, e.g. "subject_type=>get_instance( )->"
	 * @param subjectType           type information on which the static call is made
	 * @param parser                token parser pointing behind the "=>" part
	 */
	private Optional<PotentiallyUnknownType> processStaticCallAndGetReturnType(Type subjectType,
																			   TokenStreamParser parser) throws StorageException {
		// A static link must begin with an identifier or quoted name; anything else ends
		// resolution with empty.
		Optional<IToken> firstIdentifier = parser.consumeOneOrZeroOf(ABAP_IDENTIFIER_TOKEN_TYPES);
		if (firstIdentifier.isEmpty()) {
			return Optional.empty();
		}

		Optional<Type> returnType = Optional.empty();
		Optional<String> returnTypeName;
		// "(" after the name means a method call. Its return type name comes from the method
		// signature and is resolved relative to the subject type's name.
		if (parser.currentType() == ETokenType.LPAREN) {
			Optional<DetailedMethodSignature> calledSignature = AbapGlobalTypeResolutionUtils.getCalledMethodSignature(
					firstIdentifier.get().getText(),
					subjectType,
					typeLookupEnvironment);
			returnTypeName = calledSignature.flatMap(AbapGlobalTypeResolutionUtils::getMethodReturnType);
			if (returnTypeName.isPresent()) {
				returnType = AbapGlobalTypeResolutionUtils.findType(
						returnTypeName.get(),
						subjectType.getName(),
						typeLookupEnvironment);
			}
			// The parameter list is consumed only when the signature was found, so an unknown
			// method leaves the parser on "(".
			if (calledSignature.isPresent()) {
				parseParameterListAndHandleDataDeclarations(parser, calledSignature.get());
			}
		} else if (CHAINED_METHOD_CALL_TOKEN_TYPES.contains(parser.currentType()) ||
				parser.currentType() == ETokenType.DOT) {
			returnTypeName = getTypeOfAttribute(subjectType, firstIdentifier.get().getText()).map(AbapGlobalTypeResolutionUtils::stripRefTo);
			returnType = returnTypeName.flatMap(typeName -> AbapGlobalTypeResolutionUtils.findType(
					typeName,
					this.parsedUniformPath,
					typeLookupEnvironment
			));
		} else {
			return Optional.empty();
		}
		// With no return type name the result is empty. With a name but no type, a name-only
		// PotentiallyUnknownType is returned, which stops the chain in the caller.
		return PotentiallyUnknownType.createFromOrEmpty(returnType.orElse(null), returnTypeName.orElse(null));
	}

	/**
	 * Processes a single instance call to a subject type, e.g. "lo_subject->?current_call_here->"
	 */
	private Optional<PotentiallyUnknownType> processInstanceCallAndGetReturnType(Type subjectType,
																				 TokenStreamParser parser) throws StorageException {
		Optional<String> returnTypeName = Optional.empty();
		Optional<Type> returnType = Optional.empty();
		// The first name may be a method, an attribute, or an interface name that is followed by
		// "~" and a method name.
		Optional<IToken> firstIdentifier = parser.consumeOneOrZeroOf(ABAP_IDENTIFIER_TOKEN_TYPES);
		Optional<IToken> secondIdentifier = Optional.empty();
		if (parser.consumeOneOrZeroOf(ETokenType.TILDE).isPresent()) {
			secondIdentifier = parser.consumeOneOrZeroOf(ABAP_IDENTIFIER_TOKEN_TYPES);
		}

		// For the "interface~method" form, the method is looked up on the interface type instead
		// of the subject type. Its return type is searched with the global and own-object lookup.
		if (firstIdentifier.isPresent() && secondIdentifier.isPresent()) {
			IToken targetTypeToken = firstIdentifier.get();
			IToken methodNameToken = secondIdentifier.get();

			Optional<Type> subjectInterfaceType = lookupTypeInTypeList(targetTypeToken.getText(), typeLookupEnvironment);
			if (subjectInterfaceType.isEmpty()) {
				// An interface that cannot be found makes the whole link unresolvable.
				return Optional.empty();
			}

			Optional<DetailedMethodSignature> calledSignature = AbapGlobalTypeResolutionUtils.getCalledMethodSignature(
					methodNameToken.getText(),
					subjectInterfaceType.get(),
					typeLookupEnvironment);
			returnTypeName = calledSignature.flatMap(AbapGlobalTypeResolutionUtils::getMethodReturnType);
			returnType = returnTypeName.flatMap(typeName -> lookupTypeInTypeList(typeName, typeLookupEnvironment));
			if (calledSignature.isPresent()) {
				parseParameterListAndHandleDataDeclarations(parser, calledSignature.get());
			}
		} else if (firstIdentifier.isPresent() && parser.currentType() == ETokenType.LPAREN) {
			IToken methodNameToken = firstIdentifier.get();

			Optional<DetailedMethodSignature> calledSignature = AbapGlobalTypeResolutionUtils.getCalledMethodSignature(
					methodNameToken.getText(),
					subjectType,
					typeLookupEnvironment);
			returnTypeName = calledSignature.flatMap(AbapGlobalTypeResolutionUtils::getMethodReturnType);
			returnType = returnTypeName.flatMap(typeName -> AbapGlobalTypeResolutionUtils.findType(
					typeName,
					subjectType.getName(),
					typeLookupEnvironment));
			if (calledSignature.isPresent()) {
				parseParameterListAndHandleDataDeclarations(parser, calledSignature.get());
			}
		} else if (firstIdentifier.isPresent() && CHAINED_METHOD_CALL_TOKEN_TYPES.contains(parser.currentType())) {
			returnTypeName = getTypeOfAttribute(subjectType, firstIdentifier.get().getText()).map(AbapGlobalTypeResolutionUtils::stripRefTo);
			returnType = returnTypeName.flatMap(typeName -> AbapGlobalTypeResolutionUtils.findType(
					typeName,
					subjectType.getName(),
					typeLookupEnvironment)
			);
		} else {
			return Optional.empty();
		}
		// Same outcome rules as for static links: no name gives empty, and a name without a type
		// gives a name-only result.
		return PotentiallyUnknownType.createFromOrEmpty(returnType.orElse(null), returnTypeName.orElse(null));
	}

	/**
	 * First parses the methodCall list to see if any data statements are present and then processes the type references
	 * made in these inlined data statements.
	 */
	private void parseParameterListAndHandleDataDeclarations(TokenStreamParser parser,
															DetailedMethodSignature calledSignature) throws StorageException {
		// Consumes the parenthesized argument list and returns its tokens; when it cannot be
		// skipped as a balanced group, no inline declarations are processed.
		Pair<Boolean, List<IToken>> parameterTokens = parser.skipBalancedParentheses();
		if (!parameterTokens.getFirst()) {
			return;
		}
		List<IToken> tokens = parameterTokens.getSecond();
		// The recognizer splits the argument list into parameters; importing parameters map each
		// parameter name to the text of its value.
		Optional<MethodCallInfo> methodCall = AbapMethodCallRecognizer.parseParameterList(
				tokens,
				calledSignature.methodName);
		if (methodCall.isEmpty()) {
			return;
		}
		// Positions of every "DATA (" pair in the argument tokens; the declared variable name is
		// two tokens after each position.
		List<Integer> dataDeclarationIndices = TokenStreamUtils.allStartingIndicesOfTypeSequence(tokens, 0, tokens.size(), ETokenType.DATA, ETokenType.LPAREN);

		// A value the caller receives through IMPORTING is declared as EXPORTING in the called
		// method, so its type is taken from the EXPORTING parameter of the same name.
		for (Map.Entry<String, String> importingParameter : methodCall.get().getImportingParameters().entrySet()) {
			String parameterValue = importingParameter.getValue();
			// Only values containing the inline declaration text "DATA (" in any letter case are
			// of interest.
			if (!parameterValue.toUpperCase().contains("DATA (")) {
				continue;
			}
			// Takes the text between "DATA (" and the last character, trimmed. For example, "DATA
			// ( lv_x )" of length 13 gives substring(6, 12) = " lv_x ", which becomes "lv_x".
			String parameterName = parameterValue.substring("DATA (".length(), parameterValue.length() - 1).trim();

			// Finds the first inline declaration whose name token matches case-insensitively, so
			// two declarations of the same name both resolve to the first position.
			Optional<Integer> parameterNameTokenIndex = dataDeclarationIndices.stream()
					.filter(index -> tokens.get(index + 2).getText().equalsIgnoreCase(parameterName)).findFirst();

			Optional<String> importingType = getExportingParameterTypeName(calledSignature, importingParameter.getKey());
			if (importingType.isPresent() && parameterNameTokenIndex.isPresent()) {
				// The dependency is attached to the four tokens "DATA", "(", the name and ")" of
				// the declaration.
				dependencyCollection.processTypeReference(
						importingType.get(),
						tokens.subList(parameterNameTokenIndex.get(), parameterNameTokenIndex.get() + 4).toArray(new IToken[0]));
			}
		}
	}

	/**
	 * Empty when the subject type has no attribute of that name; the type string is returned as
	 * declared, REF TO included.
	 */
	private static Optional<String> getTypeOfAttribute(Type subjectType, String attributeName) {
		return subjectType.getAttributeByName(attributeName).map(AttributeDefinition::getType);
	}


	/**
	 * Process a constructor call, e.g. "DATA(lo_bar) = NEW lcl_foo( )"
	 * @param statement STATEMENT shallow entity
	 * @param typeLookupEnvironment built type tree
	 */
	private void processConstructorCall(ShallowEntity statement, ITypeLookupEnvironment typeLookupEnvironment)
			throws AssertionError, StorageException {
		// The token right after the constructor sequence start is the name of the constructed
		// type.
		int startIndex = TokenStreamUtils.firstTokenOfTypeSequence(statement.ownStartTokens(), 0,
				AbapGlobalTypeResolutionUtils.CONSTRUCTOR_CALL_SEQUENCE);
		CCSMAssert.isTrue(startIndex != -1, "called with non-matching shallow entity: " + statement);
		IToken constructedTypeNameToken = statement.ownStartTokens().get(startIndex + 1);
		String constructedTypeName = constructedTypeNameToken.getText();
		if (constructedTypeName.equals("#")) {
			/** If the type is inferred with a number sign like in {@code NEW #}(type), we can't infer the type from the code. */
			return;
		}
		// The constructed type is first searched globally and then as an inner type of the indexed
		// object.
		Optional<Type> constructedType = lookupTypeInTypeList(constructedTypeName, typeLookupEnvironment);
		if (constructedType.isPresent()) {
			// Resolved constructor types are recorded as a resolved-type dependency on the first
			// token of the sequence.
			dependencyCollection.addDependencyToResolvedType(constructedType.get(), statement.ownStartTokens().get(startIndex));
			// A call chain directly after the constructor is followed from the first ")" at or
			// after the sequence start.
			int startAfterConstructorIndex = TokenStreamUtils.firstTokenOfTypeSequence(statement.ownStartTokens(), startIndex,
					ETokenType.RPAREN);
			Optional<PotentiallyUnknownType> returnType = processCallChainAndReturnFinalReturnType(
					constructedType.get(),
					statement.ownStartTokens(),
					/* add 2 to skip the closing parenthesis and the following call operator */
					startAfterConstructorIndex + 2);
			// The final chain type is recorded on the type name token.
			if (startAfterConstructorIndex != 0 && returnType.isPresent()) {
				dependencyCollection.addDependencyToReturnType(returnType.get(), constructedTypeNameToken);
			}
		} else {
			// An unresolved constructed type is still recorded by name, restricted to
			// object-oriented types.
			dependencyCollection.addDependency(constructedTypeName, statement.ownStartTokens().get(startIndex), ALL_OO_TYPES);
		}
	}


	/**
	 * Looks up types in which a type can be declared - e.g. in global classes/interfaces, program includes, function groups
	 */
	private Optional<Type> lookupTypeInTypeList(String typeName, ITypeLookupEnvironment typeLookupEnvironment) {
		// Global lookup across all ABAP data type kinds wins; the own-object inner type is only
		// tried when nothing global matches.
		Optional<Type> type = AbapGlobalTypeResolutionUtils.lookupType(typeName, typeLookupEnvironment,
				ALL_ABAP_DATA_TYPES);
		if (type.isPresent()) {
			return type;
		}
		return this.lookupInnerTypeInIncludesOfOwnObject(typeName, typeLookupEnvironment);
	}


	/**
	 * Looks up inner types in the global scope of the program
	 * This is necessary as we don't know for sure, that the inner type has been marked correctly
	 * with the interface/class name
	 */
	private Optional<Type> lookupInnerTypeInIncludesOfOwnObject(String typeName, ITypeLookupEnvironment typeLookupEnvironment) {
		// Builds the name the type would have as an inner type of the object being indexed,
		// passing null as the last argument.
		String innerTypeName = AbapTypeNameUtils.buildInnerTypeName(parsedUniformPath, typeName, null);
		return AbapGlobalTypeResolutionUtils.lookupType(innerTypeName, typeLookupEnvironment,
				ALL_ABAP_DATA_TYPES);
	}


	/**
	 * Processes a possibly chained instance call, e.g.
	 * LO_INSTANCE->GET_ATTRIBUTE_VALUE( )->TO_STRING( )
	 */
	private void processNormalInstanceMethodCall(ShallowEntity statement, ITypeResolution typeResolution,
												 ITypeLookupEnvironment typeLookupEnvironment)
			throws StorageException {
		/*
		  Methode wird in einem assignment header verwendet wie z.B lo_instance->function(lo_param)
		 */
		int methodNameTokenIndex = TokenStreamUtils.firstTokenMatchingIndexPredicate(statement.ownStartTokens(), 0,
				METHOD_CALL_MATCHING_PREDICATE);
		// The chain starts right after the nearest "=", "->" or "=>" before the method name. For
		// example, in "lv_text = lo_inst->get( )" the method name "get" is at index 4, "->" is at
		// 3, so the chain starts at 4.
		int methodIdentifierTokenIndex = determineStartIndexOfMethodIdentifier(statement.ownStartTokens(),
				methodNameTokenIndex);
		CCSMAssert.isTrue(methodNameTokenIndex != -1, "called with non-matching shallow entity: " + statement);

		// The subject is the variable, ME, SUPER or enclosing type that the called method belongs
		// to.
		Optional<Type> subjectType = determineCallSubjectType(methodNameTokenIndex, statement, typeResolution,
				typeLookupEnvironment);
		if (subjectType.isEmpty()) {
			return;
		}
		IToken methodNameToken = statement.ownStartTokens().get(methodNameTokenIndex);
		Optional<PotentiallyUnknownType> returnType = processCallChainAndReturnFinalReturnType(
				subjectType.get(),
				statement.ownStartTokens(),
				methodIdentifierTokenIndex);
		// The return type is recorded only when an "=" lies before the chain start, i.e. the call
		// result is assigned. In the example above, "=" sits at index 1, which is before 4.
		if (returnType.isPresent() && containsAny(statement.ownStartTokens(), 0, methodIdentifierTokenIndex, ETokenType.EQ)) {
			dependencyCollection.addDependencyToReturnType(returnType.get(), methodNameToken);
		}
	}


	/**
	 * Takes the methodName Token index and figures out the index where the method identifier started.
	 * Method identifier means references on the target of the call
	 */
	private static int determineStartIndexOfMethodIdentifier(List<IToken> tokens, int methodNameTokenIndex) {
		// Walks backwards from the method name itself; returns 0 when none of the operators
		// appears before it.
		for (int i = methodNameTokenIndex; i >= 0; --i) {
			if (EnumSet.of(ETokenType.EQ, ETokenType.ARROW, ETokenType.EQGT).contains(tokens.get(i).getType())) {
				return i + 1;
			}
		}
		return 0;
	}

	/**
	 * Determines the "subject type" of the method call. For example, in the method call "mo_subject->do_something()",
	 * the "subject type" would be the type of "mo_subject".
	 */
	private Optional<Type> determineCallSubjectType(int methodNameTokenIndex, ShallowEntity statement,
													ITypeResolution typeResolution, ITypeLookupEnvironment typeLookupEnvironment) {

		UnmodifiableList<IToken> statementTokens = statement.ownStartTokens();
		// Finds the nearest "->", ">=" or "=" at or before the method name.
		int callSymbolTokenIndex = previousTokenMatchingIndexPredicate(statementTokens, methodNameTokenIndex, (index, predicateTokens) ->
				EnumSet.of(ARROW, GTEQ, EQ).contains(predicateTokens.get(index).getType()));

		// A "->" or ">=" means the call names an explicit instance in the token before it. No
		// operator, or an "=", means a call on the enclosing type.
		if (callSymbolTokenIndex != -1 && statementTokens.get(callSymbolTokenIndex).getType() != EQ) {
			// An operator at position 0 has no instance name before it, so no subject type can be
			// determined.
			if (callSymbolTokenIndex == 0) {
				return Optional.empty();
			}

			// In "lo_inst->get(", the operator is at index 1 and the instance name "lo_inst" is
			// read from index 0.
			String instanceIdentifierName = statementTokens.get(callSymbolTokenIndex - 1).getText();
			// ME refers to the enclosing type, and SUPER to the first super type of the enclosing
			// type; both are compared case-insensitively.
			if (instanceIdentifierName.equalsIgnoreCase("ME")) {
				return determineCurrentType(statement, typeLookupEnvironment);
			} else if (instanceIdentifierName.equalsIgnoreCase("SUPER")) {
				Optional<Type> parentType = determineCurrentType(statement, typeLookupEnvironment);
				return parentType.flatMap(type -> getFirstSuperType(type, typeLookupEnvironment));
			} else {
				// Other instance names are resolved through the type tracker for this statement;
				// an unknown variable yields empty.
				TypedVariable subjectTypeInfo = typeResolution.getTypeLookup(statement).getTypeInfo(instanceIdentifierName);
				if (subjectTypeInfo == null) {
					return Optional.empty();
				}
				// Generic parameters and REF TO are removed before the type name is looked up.
				return lookupTypeInTypeList(stripRefTo(subjectTypeInfo.getTypeNameWithoutGenericTypeParameter()), typeLookupEnvironment);
			}
		} else {
			return determineCurrentType(statement, typeLookupEnvironment);
		}
	}

	/**
	 * Tests positions from the given index down to 0, including the index itself, and returns the
	 * first match or -1.
	 */
	private static int previousTokenMatchingIndexPredicate(UnmodifiableList<IToken> tokens,
														   int methodNameTokenIndex, BiPredicate<Integer, List<IToken>> matcher) {
		for (int i = methodNameTokenIndex; i >= 0; --i) {
			if (matcher.test(i, tokens)) {
				return i;
			}
		}
		return -1;
	}

	private Optional<Type> determineCurrentType(ShallowEntity statement, ITypeLookupEnvironment typeLookupEnvironment) {
		// The nearest enclosing TYPE entity supplies the name of the current type; statements
		// outside any type entity get no current type.
		Optional<ShallowEntity> parentTypeEntity = findParentEntity(statement, (entity) -> entity
				.getType() == EShallowEntityType.TYPE);

		if (parentTypeEntity.isEmpty()) {
			return Optional.empty();
		}

		return lookupTypeInTypeList(parentTypeEntity.get().getName(), typeLookupEnvironment);
	}

	/** Returns the first super type in inheritance chain of type. */
	private Optional<Type> getFirstSuperType(Type type, ITypeLookupEnvironment typeLookupEnvironment) {
		// Only the first listed super type is used, and it is resolved with the same
		// global-then-inner lookup.
		List<String> supertypes = type.getSuperTypes();
		if (supertypes.isEmpty()) {
			return Optional.empty();
		} else {
			return lookupTypeInTypeList(supertypes.getFirst(), typeLookupEnvironment);
		}
	}

	/**
	 * Method uses the parameterName to search for the value of the Exporting Parameter in the Method signature.
	 * @param signature which contains our parameter list
	 * @param parameterName which will be used to identify the parameter in the list by name
	 * @return the name of the type the parameter is being assigned to or Optional.empty() if unresolvable
	 */
	private static Optional<String> getExportingParameterTypeName(DetailedMethodSignature signature, String parameterName) {
		// Returns the type of the first parameter that has an EXPORTING modifier and a name equal
		// to parameterName, ignoring case.
		for ( TypedVariable parameter : signature.parameters) {
			if (parameter.getModifiers().stream().anyMatch(modifier -> modifier.getType() == ETokenType.EXPORTING) && parameter.getVariableName().equalsIgnoreCase(parameterName)) {
				// The "<unknown type>" placeholder yields empty instead of a type name; other
				// types are returned with REF TO removed.
				if(!parameter.getTypeNameWithoutGenericTypeParameter().equals("<unknown type>")) {
					return Optional.of(stripRefTo(parameter.getTypeNameWithoutGenericTypeParameter()));
				} else {
					return Optional.empty();
				}
			}
		}
		return Optional.empty();
	}
}
