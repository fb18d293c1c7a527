/*
 * Extracts the dependencies of one ABAP unit from its preprocessed tokens and, when shallow
 * parsing succeeds, from its shallow entities. extractDependencies parses the uniform path,
 * preprocesses the tokens and parses entities. From the entities it builds a type resolution and
 * the set of local variable names, then creates a fresh AbapDependencyCollection that every
 * process step writes into. Token-pattern steps run in every case, while the method call, Open SQL
 * and method USING steps run only when parsing produced entities. The result is a single
 * TypeDependencies entry keyed by the unit's element name.
 */
package com.melnevo.index.dependencies.abap;

import com.melnevo.index.dependencies.DependencyExtractorBase;
import com.melnevo.index.dependencies.TypeDependencies;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.abap.OpenSqlWriteStatement;
import eu.galriro.check.framework.preprocessor.abap.AbapPreprocessor;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.ParsedAbapElementPath;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.pattern.EnumPatternMatcher;
import org.solmerio.engine.sourcecode.pattern.TokenTypePattern;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** Generic, token-based dependency extractor for ABAP, that can work with the integrated ABAP parser. */
public class AbapDependencyExtractor extends DependencyExtractorBase {

	/**
	 * Used only to warn when shallow parsing fails; extraction then continues with token-based
	 * steps alone.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The pattern used to find dependencies created by the <code>include</code> statement. */
	private static final TokenTypePattern INCLUDE_PATTERN = new TokenTypePattern("<INCLUDE><IDENTIFIER>"
			+ "(<IF><FOUND>)?<DOT>");

	/** The pattern used to find type references. */
	private static final TokenTypePattern TYPE_PATTERN = new TokenTypePattern("<TYPE><IDENTIFIER>");

	/** Pattern used to find exception dependencies. */
	private static final TokenTypePattern EXCEPTION_PATTERN = new TokenTypePattern("(" +
			"<CATCH>|<RAISING>)<IDENTIFIER>");

	/** Pattern used to find reference dependencies. */
	private static final TokenTypePattern REFERENCE_PATTERN = new TokenTypePattern("<TYPE><REF><TO><IDENTIFIER>");

	/** Pattern used to find type cast dependencies. */
	private static final TokenTypePattern TYPE_CAST_PATTERN = new TokenTypePattern("<CAST><IDENTIFIER><LPAREN>");

	/** Pattern used to find class dependencies. */
	private static final TokenTypePattern INHERITANCE_PATTERN = new TokenTypePattern("<INHERITING>" +
			"<FROM><IDENTIFIER>");

	/**
	 * The last token of a match is the interface name, which processInheritance treats like a
	 * superclass reference.
	 */
	private static final TokenTypePattern INTERFACE_PATTERN = new TokenTypePattern("<INTERFACES><IDENTIFIER>");

	/**
	 * Matches FOR BEHAVIOR OF name; the name becomes a BDEF dependency in
	 * processBehaviorDependency.
	 */
	private static final TokenTypePattern BEHAVIOR_PATTERN = new TokenTypePattern("<FOR><BEHAVIOR><OF><IDENTIFIER>");

	private static final TokenTypePattern TABLE_OF_PATTERN = new TokenTypePattern("<TABLE><OF><IDENTIFIER>");
	/**
	 * Number of tokens in TABLE_OF_PATTERN, used to step from a match start to its identifier: a
	 * match starting at index 10 puts the name at 10 + 3 - 1 = 12.
	 */
	private static final int TABLE_OF_PATTERN_TOKEN_LENGTH = 3;

	/** The collection into which all dependencies are written during extraction. */
	private AbapDependencyCollection dependencyCollection = null;

	/**
	 * Every process step reads the dependencyCollection field, so it must be assigned before the
	 * first step runs. Each call replaces it, which means one instance must not extract two units
	 * at the same time.
	 */
	@Override
	protected List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo) throws StorageException {
		// Done first so an unparsable path fails with StorageException before any tokens are
		// preprocessed.
		ParsedAbapElementPath parsedUniformPath = getParsedAbapElementPath();
		List<IToken> tokens = getTokens(tokenElementInfo);
		List<ShallowEntity> entities = getEntities(tokenElementInfo, tokens);

		// Defaults used when parsing failed: no type resolution and no known local variables are
		// handed on to the collection.
		ITypeResolution typeResolution = null;
		Set<String> localVariableNames = Collections.emptySet();
		if (entities != null) {
			typeResolution = AbapGlobalTypeResolutionUtils.createGlobalTypeResolution(entities, typeLookupEnvironment);
			localVariableNames = collectLocalVariableNames(typeResolution);
		}

		// The own inner type names come from collectOwnInnerTypes, which reads the entities stored
		// in tokenElementInfo rather than the entities parsed above.
		dependencyCollection = new AbapDependencyCollection(uniformPath, settings, typeLookupEnvironment,
				dependencyExtractionIndexes.abapThirdPartyPathsIndex, collectOwnInnerTypes(tokenElementInfo),
				localVariableNames);
		AbapCallDependencyExtractor callDependencyExtractor = new AbapCallDependencyExtractor
				(parsedUniformPath, settings, dependencyCollection, typeLookupEnvironment);

		// Include and function call detection need only tokens, so they also run for units that
		// failed to parse.
		processIncludes(tokens);
		callDependencyExtractor.processFunctionCalls(tokens);
		// typeResolution is non-null inside this block, because both are set from the same
		// non-null entities.
		if (entities != null) {
			callDependencyExtractor.processClassMethodCalls(entities, typeLookupEnvironment);
			callDependencyExtractor.processInstanceMethodCall(entities, typeLookupEnvironment, typeResolution);
			processOpenSQLStatements(entities, typeResolution);
		}
		processTypeSpecifications(tokens);
		processExceptionReferences(tokens);
		processRefToTypeSpecifications(tokens);
		processTypeCasts(tokens);
		processInheritance(tokens);
		processTypePoolReferences(tokens);
		processAuthorityCheckObjectReferences(tokens);
		processCallTransactionReferences(tokens);
		processBehaviorDependency(tokens);
		processTableReferences(tokens, entities);

		// Wraps everything gathered in the shared collection under the element's unique name.
		return Collections.singletonList(new TypeDependencies(parsedUniformPath.getElementName().getUniqueName(),
				dependencyCollection.getDependencies()));
	}

	/**
	 * Returns null instead of throwing on a ShallowParserException; every caller checks for null
	 * before using entities.
	 */
	private static List<ShallowEntity> getEntities(TokenElementInfo tokenElementInfo, List<IToken> tokens) {
		List<ShallowEntity> entities = null;
		try {
			entities = ShallowParserFactory.createParser(ELanguage.ABAP).parseTopLevel(tokens);
		} catch (ShallowParserException e) {
			LOGGER.warn("Parsing Exception while extracting dependencies from " +
					tokenElementInfo.getUniformPath(), e);
		}
		return entities;
	}

	/** Parses this unit's uniform path. */
	private ParsedAbapElementPath getParsedAbapElementPath() throws StorageException {
		// Any SolmeRioException from path parsing is rethrown as StorageException, so
		// extractDependencies declares only that exception.
		try {
			ParsedAbapElementPath parsedUniformPath = new ParsedAbapElementPath(uniformPath, false);
			return parsedUniformPath;

		} catch (SolmeRioException e) {
			throw new StorageException("Unable to parse " + uniformPath + " as ABAP element path", e);
		}
	}

	/** Collects all types that are defined in the given element */
	private static Set<String> collectOwnInnerTypes(TokenElementInfo tokenElementInfo) {
		// Keeps only ATTRIBUTE entities whose subtype is "types". Names are uppercased, so
		// declarations differing only in case collapse into one set entry.
		Set<String> ownInnerTypeNames = new HashSet<>();
		for (ShallowEntity attributeEntity : ShallowEntityTraversalUtils.listEntitiesOfType(
				tokenElementInfo.getShallowEntitiesWithPreprocessorTokens(), EShallowEntityType.ATTRIBUTE)) {
			if (!attributeEntity.getSubtype().equals("types")) {
				continue;
			}
			ownInnerTypeNames.add(attributeEntity.getName().toUpperCase());

		}
		return ownInnerTypeNames;
	}

	/** Collects the names of all variables known to the type lookups of this element */
	private static Set<String> collectLocalVariableNames(ITypeResolution typeResolution) {
		// Merges variables from all scoped lookups into one uppercased set, so scope information
		// is lost and a name declared in several scopes appears once.
		Set<String> localVariableNames = new HashSet<>();

		for (ScopedTypeLookup typeLookup : typeResolution.getAllTypeLookups()) {
			for (String variableName : typeLookup.getAllVariables()) {
				localVariableNames.add(variableName.toUpperCase());
			}
		}
		return localVariableNames;
	}

	/**
	 * Processes statements that could query or write to the database. Open SQL statements allow reading and writing to
	 * the database and creating dependencies via SELECT statements all over ABAP.
	 */
	private void processOpenSQLStatements(List<ShallowEntity> entities, ITypeResolution typeResolution)
			throws StorageException {
		// Only each statement's own start tokens are inspected, not the tokens of nested entities.
		for (ShallowEntity statement : ShallowEntityTraversalUtils.listEntitiesOfType(entities,
				EShallowEntityType.STATEMENT)) {

			UnmodifiableList<IToken> tokens = statement.ownStartTokens();
			if (isQueryStatement(tokens)) {
				// Each FROM IDENTIFIER pair yields the index of FROM, and adding one selects the
				// table name. For SELECT * FROM mara, FROM sits at 3, so mara at 4 becomes a
				// database dependency.
				List<Integer> nameIndices = TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0,
								new ETokenType[]{ETokenType.FROM, ETokenType.IDENTIFIER}).stream()
						.map(index -> index + 1).collect(Collectors.toList());

				dependencyCollection.addDependenciesForTokenTexts(nameIndices, tokens,
						EAbapObjectType.ALL_DATABASE_ENTITY_TYPES);
			} else if (isPossibleDatabaseWriteAccessStatement(tokens)) {
				// The write check only finds candidates; statements that OpenSqlWriteStatement
				// cannot model (null) or that target an internal table add no dependency.
				OpenSqlWriteStatement openSqlWriteStatement = OpenSqlWriteStatement.create(statement, tokens,
						typeResolution);
				if (openSqlWriteStatement == null || openSqlWriteStatement.targetsInternalTable()) {
					continue;
				}
				dependencyCollection.addDependency(openSqlWriteStatement.getTableNameToken(),
						EAbapObjectType.ALL_DATABASE_ENTITY_TYPES);
			}
		}
	}

	/**
	 * Looks for INSERT, MODIFY, UPDATE or DELETE in the token range 0 to 1 of a statement's start
	 * tokens.
	 */
	private static boolean isPossibleDatabaseWriteAccessStatement(UnmodifiableList<IToken> tokens) {
		return TokenStreamUtils.containsAny(tokens, 0, 1, ETokenType.INSERT,
				ETokenType.MODIFY, ETokenType.UPDATE, ETokenType.DELETE);
	}

	/**
	 * Queries are statements beginning with SELECT, WITH, or OPEN CURSOR.
	 */
	private static boolean isQueryStatement(List<IToken> tokens) {
		return TokenStreamUtils.startsWith(tokens, ETokenType.SELECT) ||
				TokenStreamUtils.startsWith(tokens, ETokenType.WITH) ||
				TokenStreamUtils.startsWith(tokens, ETokenType.OPEN, ETokenType.CURSOR);
	}

	private void processCallTransactionReferences(List<IToken> tokens) throws StorageException {
		// Index plus two skips CALL and TRANSACTION to reach the literal. With CALL at 5, the
		// literal at 7 is recorded as a TRAN dependency.
		List<Integer> nameIndices = TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0,
				new ETokenType[]{ETokenType.CALL, ETokenType.TRANSACTION, ETokenType.CHARACTER_LITERAL}).stream()
				.map(index -> index + 2).collect(Collectors.toList());

		dependencyCollection.addDependenciesForTokenTexts(nameIndices, tokens,
				EnumSet.of(EAbapObjectType.TRAN));
	}

	private void processAuthorityCheckObjectReferences(List<IToken> tokens) throws StorageException {
		// Same offset scheme as for transactions, but AUTHORITY-CHECK OBJECT 'x' yields a SUSO
		// dependency from the literal at index plus two.
		List<Integer> nameIndices = TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0,
				new ETokenType[]{ETokenType.AUTHORITY_CHECK, ETokenType.OBJECT, ETokenType.CHARACTER_LITERAL}).stream()
				.map(index -> index + 2).collect(Collectors.toList());

		dependencyCollection.addDependenciesForTokenTexts(nameIndices, tokens,
				EnumSet.of(EAbapObjectType.SUSO));
	}

	private void processTypePoolReferences(List<IToken> tokens) throws StorageException {
		// Requires the name to be followed by DOT, so only a TYPE-POOLS statement with a single
		// name matches; index plus one is that name.
		List<Integer> nameIndices = TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0,
				new ETokenType[]{ETokenType.TYPE_POOLS, ETokenType.IDENTIFIER, ETokenType.DOT}).stream()
				.map(index -> index + 1).collect(Collectors.toList());

		dependencyCollection.addDependenciesForTokenTexts(nameIndices, tokens,
				EnumSet.of(EAbapObjectType.TYPE));
	}

	/** Collects dependencies on programs included via <code>include</code> statements */
	private void processIncludes(List<IToken> tokens) throws StorageException {
		// The optional IF FOUND comes after the name, so the program name is always the second
		// matched token.
		for (List<IToken> match : INCLUDE_PATTERN.matchAll(tokens)) {
			String includedProgram = match.get(1).getText();
			dependencyCollection.addDependency(includedProgram, match.get(1),
					EAbapObjectType.ALL_INCLUDE_TYPES);
		}
	}

	/** Iterates all tokens, adding all potential target dependencies to the dependency collection */
	private void processRefToTypeSpecifications(List<IToken> tokens) throws StorageException {
		// matcher.end() is exclusive, so end minus one is the identifier. A match of TYPE REF TO
		// name starting at 7 ends at 11, giving 10.
		EnumPatternMatcher matcher = REFERENCE_PATTERN.matcher(tokens);
		while (matcher.find()) {
			processTypeReference(matcher.end() - 1, tokens);
		}
	}

	/** Processes the type reference starting at the given token index. */
	private void processTypeReference(int typeStartIndex, List<IToken> tokens)
			throws StorageException {
		// Reads the token after the type name to decide whether the name is qualified, so the name
		// is expected not to be the last token.
		IToken typeStartToken = tokens.get(typeStartIndex);
		IToken possibleAccessOperator = tokens.get(typeStartIndex + 1);

		// For a qualifier such as class=>type or interface~type, the three tokens are joined into
		// one name and all three tokens are passed along as the reference's source.
		if (EnumSet.of(ETokenType.EQGT, ETokenType.ARROW, ETokenType.TILDE).contains(possibleAccessOperator.getType())) {
			// qualified type reference, e.g. class=>type or interface~type
			IToken[] typeTokens = {typeStartToken, possibleAccessOperator, tokens.get(typeStartIndex + 2)};
			dependencyCollection.processTypeReference(TokenStreamTextUtils.concatTokenTexts(Arrays.asList(typeTokens)), typeTokens);
		} else {
			// simple type reference
			dependencyCollection.processTypeReference(typeStartToken.getText(), typeStartToken);
		}

	}

	/** Iterates all tokens, adding all potential target dependencies to the dependency collection */
	private void processTypeSpecifications(List<IToken> tokens) throws StorageException {
		// Each TYPE followed by an identifier starts a type reference at the identifier, which may
		// be qualified.
		EnumPatternMatcher matcher = TYPE_PATTERN.matcher(tokens);
		while (matcher.find()) {
			processTypeReference(matcher.end() - 1, tokens);
		}
	}

	/** Iterates all tokens, adding all potential target dependencies to the dependency collection */
	private void processExceptionReferences(List<IToken> tokens) throws StorageException {
		// Covers both CATCH name and RAISING name; the name is handed to the collection's
		// exception-class handling rather than the general type handling.
		EnumPatternMatcher matcher = EXCEPTION_PATTERN.matcher(tokens);
		while (matcher.find()) {
			IToken exceptionClassToken = tokens.get(matcher.end() - 1);
			dependencyCollection.processExceptionClassReference(exceptionClassToken.getText(), exceptionClassToken);

		}
	}

	/**
	 * Iterates all tokens, adding all potential target dependencies to the dependency collection, processing
	 * references inside type casts
	 */
	private void processTypeCasts(List<IToken> tokens) throws StorageException {
		EnumPatternMatcher matcher = TYPE_CAST_PATTERN.matcher(tokens);
		while (matcher.find()) {
			int matchIndex = matcher.start();

			// The token type alone is not enough; the text must also read CAST, ignoring case,
			// before the match is used.
			if (!ETokenType.CAST.name().equalsIgnoreCase(tokens.get(matchIndex).getText())) {
				continue;
			}
			String targetName = tokens.get(matchIndex + 1).getText();

			// Skipping casts with the inferred type #
			if (!targetName.equals("#")) {
				processTypeReference(matchIndex + 1, tokens);
			}
		}
	}

	/** Adds potential inheritance dependencies to the dependency collection, iterating the token list */
	private void processInheritance(List<IToken> tokens) throws StorageException {
		// Superclasses and implemented interfaces are both recorded as plain type references via
		// the last matched token.
		for (List<IToken> match : INHERITANCE_PATTERN.matchAll(tokens)) {
			IToken token = CollectionUtils.getLast(match);
			String targetName = token.getText();
			dependencyCollection.processTypeReference(targetName, token);
		}
		for (List<IToken> match : INTERFACE_PATTERN.matchAll(tokens)) {
			IToken token = CollectionUtils.getLast(match);
			String targetName = token.getText();
			dependencyCollection.processTypeReference(targetName, token);
		}
	}

	/** Adds potential RAP bdef dependencies to the dependency collection, iterating the token list */
	private void processBehaviorDependency(List<IToken> tokens) throws StorageException {
		// Each FOR BEHAVIOR OF name is recorded as a dependency on a BDEF object.
		for (List<IToken> match : BEHAVIOR_PATTERN.matchAll(tokens)) {
			IToken token = CollectionUtils.getLast(match);
			String targetName = token.getText();
			dependencyCollection.addDependency(targetName, token,
					EnumSet.of(EAbapObjectType.BDEF));
		}
	}

	/** Collects table references */
	private void processTableReferences(List<IToken> tokens, List<ShallowEntity> entities) throws StorageException {
		// A name directly followed by => and an identifier is part of a qualified type, so it may
		// be any OO type. Otherwise TABLE OF name is taken as a database entity. The size check
		// keeps both look-ahead reads within the list.
		for (int matchStartIndex : TABLE_OF_PATTERN.matchAllStartIndices(tokens)) {
			int dependencyTargetTokenIndex = matchStartIndex + TABLE_OF_PATTERN_TOKEN_LENGTH - 1;
			IToken dependencyTargetToken = tokens.get(dependencyTargetTokenIndex);
			String targetName = dependencyTargetToken.getText();
			if (tokens.size() > dependencyTargetTokenIndex + 2 &&
					tokens.get(dependencyTargetTokenIndex + 1).getType() == ETokenType.EQGT &&
					tokens.get(dependencyTargetTokenIndex + 2).getType() == ETokenType.IDENTIFIER) {
				// TABLE OF x => ...
				// in this case x can be anything
				dependencyCollection
						.addDependency(targetName, dependencyTargetToken,
								EAbapObjectType.ALL_OO_TYPES);
			} else {
				// TABLE OF ... is identified as database usage pattern
				dependencyCollection.addDependency(targetName, dependencyTargetToken,
						EAbapObjectType.ALL_DATABASE_ENTITY_TYPES);
			}
		}

		// Method USING clauses are only known from parsed entities, so this part is skipped when
		// parsing failed.
		if (entities == null) {
			return;
		}

		for (ShallowEntity methodEntity : ShallowEntityTraversalUtils.listEntitiesOfType(entities,
				EShallowEntityType.METHOD)) {
			if (methodEntity.getSubtype().equals("method implementation")) {
				// Extract accessed database tables from method definition with USING
				// e.g. SAP_BASIS/CL_DD_CATALOG_RFC_LIFETIME->IF_DD_CATALOG_RFC_LIFETIME~GET_TABLE_DATA_RFC
				// ‘USING ptab dd03l dd02l dd09l.’
				UnmodifiableList<IToken> methodStartTokens = methodEntity.ownStartTokens();
				// Searches only at top level, so a USING inside brackets does not count. Method
				// implementations without USING are skipped.
				int usingIndex = TokenStreamUtils.findFirstTopLevel(methodStartTokens, ETokenType.USING,
						TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES,
						TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES);
				if (usingIndex == -1) {
					continue;
				}

				// Collects consecutive identifiers after USING and stops at the first other token,
				// such as the closing dot. For USING ptab dd03l., both ptab and dd03l become
				// database dependencies.
				for (int i = usingIndex + 1; i < methodStartTokens.size(); i++) {
					IToken usedItemToken = methodStartTokens.get(i);
					if (usedItemToken.getType() != ETokenType.IDENTIFIER) {
						break;
					}
					String usedTable = usedItemToken.getText();
					dependencyCollection.addDependency(usedTable, usedItemToken,
							EAbapObjectType.ALL_DATABASE_ENTITY_TYPES);
				}
			}
		}
	}

	/**
	 * Comments are dropped before preprocessing, so every pattern step sees preprocessed code
	 * tokens only.
	 */
	private static List<IToken> getTokens(TokenElementInfo tokenElementInfo) {
		return new AbapPreprocessor().preprocess(tokenElementInfo.getUniformPath(),
				getRawTokensWithoutComments(tokenElementInfo));
	}

}
