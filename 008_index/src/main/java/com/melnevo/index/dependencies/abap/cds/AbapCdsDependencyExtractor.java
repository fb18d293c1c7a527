/*
 * Finds the objects an ABAP CDS source refers to, choosing a handler by the object type in the
 * element name derived from the uniform path: view definitions (DDLS), behavior definitions
 * (BDEF), service definitions (SRVD) or access controls (DCLS). Each handler scans the
 * comment-free raw tokens with token-type patterns or a small parser and takes the matched target
 * token as the referenced name. Handlers record names in the shared dependencyCollection field,
 * either with a fixed object kind or as a plain type reference. That field is rebuilt at the start
 * of every extractDependencies call, so handlers may run only after that point.
 */
package com.melnevo.index.dependencies.abap.cds;

import com.melnevo.index.dependencies.DependencyExtractorBase;
import com.melnevo.index.dependencies.TypeDependencies;
import com.melnevo.index.dependencies.abap.AbapDependencyCollection;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.tokens.TokenStreamParser;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.pattern.TokenTypePattern;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;

/** Extracts dependencies from ABAP CDS objects. */
public class AbapCdsDependencyExtractor extends DependencyExtractorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Matches a data source such as "AS SELECT DISTINCT FROM ZI_Sales" or "UNION SELECT FROM
	 * ZI_Other", whose last token is the source name.
	 */
	private static final TokenTypePattern DDLS_SELECT_PATTERN = new TokenTypePattern(
			"(<AS>|<UNION>)<SELECT>(<DISTINCT>)?<FROM><IDENTIFIER>");
	/**
	 * The join kind is optional, so a bare "JOIN ZI_Item" also matches; the last token is the
	 * joined source.
	 */
	private static final TokenTypePattern DDLS_SELECT_JOIN_PATTERN = new TokenTypePattern(
			"(<INNER>|<LEFT>|<RIGHT>|<OUTER>|<CROSS>)?<JOIN><IDENTIFIER>");

	private static final TokenTypePattern DDLS_PROJECTION_PATTERN = new TokenTypePattern(
			"<AS><PROJECTION><ON><IDENTIFIER>");

	private static final TokenTypePattern DDLS_ANNOTATION_PATTERN = new TokenTypePattern(
			"<AT_OPERATOR><IDENTIFIER><DOT><IDENTIFIER><COLON>");
	/**
	 * Matches one "name: 'value'" attribute inside an annotation body; the first token is the
	 * attribute name and the last is the quoted value.
	 */
	private static final TokenTypePattern DDLS_ATTRIBUTE_PATTERN = new TokenTypePattern(
			"<IDENTIFIER><COLON><STRING_LITERAL>");
	/**
	 * For example, the value 'ABAP:ZCL_CALC' loses its quotes and this prefix, leaving ZCL_CALC,
	 * which is recorded as a class.
	 */
	private static final String DDLS_OBJECTMODEL_ANNOTATION_PREFIX = "ABAP:";

	/**
	 * The behavior definition's root entity, e.g. "define behavior for ZI_Root", is recorded as a
	 * DDLS dependency.
	 */
	private static final TokenTypePattern BDEF_ROOT_ENTITY_PATTERN = new TokenTypePattern(
			"<DEFINE><BEHAVIOR><FOR><IDENTIFIER>");
	private static final TokenTypePattern BDEF_IMPLEMENTATION_PATTERN = new TokenTypePattern(
			"<IMPLEMENTATION><IN><CLASS><IDENTIFIER>");
	private static final TokenTypePattern BDEF_PERSISTENT_TABLE_PATTERN = new TokenTypePattern(
			"<PERSISTENT><TABLE><IDENTIFIER>");

	private static final TokenTypePattern BDEF_DRAFT_TABLE_PATTERN = new TokenTypePattern(
			"<DRAFT><TABLE><IDENTIFIER>");

	private static final TokenTypePattern SRVD_EXPOSE_ENTITY_PATTERN = new TokenTypePattern(
			"<EXPOSE><IDENTIFIER>");

	private static final TokenTypePattern DCLS_RULE_ENTITY_PATTERN = new TokenTypePattern(
			"<GRANT><SELECT><ON><IDENTIFIER>");
	/**
	 * Per-call state shared by all handlers; it is set only by extractDependencies.
	 */
	private AbapDependencyCollection dependencyCollection;

	@Override
	protected List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo) throws StorageException {
		// Recreated on every call so that dependencies found for an earlier path do not carry over
		// into this result.
		dependencyCollection = new AbapDependencyCollection(uniformPath, settings, typeLookupEnvironment,
				dependencyExtractionIndexes.abapThirdPartyPathsIndex);

		UniqueAbapElementName ownElementName = AbapUtils.createElementNameFromPath(uniformPath);
		// A path that yields no element name gives an empty result with a warning rather than an
		// exception.
		if (ownElementName == null) {
			LOGGER.warn("Unable to extract dependencies from " + uniformPath + " as ABAP element path");
			return Collections.emptyList();
		}

		// Comments are removed so that commented-out source text produces no pattern matches.
		List<IToken> tokens = getRawTokensWithoutComments(tokenElementInfo);
		List<ShallowEntity> entities = tokenElementInfo.getShallowEntitiesWithPreprocessorTokens();

		switch (ownElementName.getObjectType()) {
		case DDLS:
			processCdsViewOrCdsViewEntity(tokens, entities);
			break;
		case BDEF:
			processBehaviorDefinition(tokens);
			break;
		case SRVD:
			processServiceDefinition(tokens);
			break;
		case DCLS:
			processAccessControlObject(tokens);
			break;
		// Any other object type is an error, not an empty result.
		default:
			throw new StorageException(
					"Unable to extract dependencies from " + uniformPath + " as ABAP element path. Object type not supported.");
		}

		// All dependencies are grouped under the single type named by this element's unique name.
		return Collections.singletonList(
				new TypeDependencies(ownElementName.getUniqueName(), dependencyCollection.getDependencies()));
	}

	/**
	 * Pattern-based scans run first; table function definitions come from the shallow entities of
	 * type METHOD whose subtype is "Table Function Definition".
	 */
	private void processCdsViewOrCdsViewEntity(List<IToken> tokens, List<ShallowEntity> entities)
			throws StorageException {
		processDdlsDataSource(tokens);
		processDdlsProjections(tokens);
		processDdlsAssociationOrComposition(tokens);
		processDdlsConsumptionAnnotations(tokens);
		processDdlsCalculatedByAnnotations(tokens);
		for (ShallowEntity methodEntity : ShallowEntityTraversalUtils.listEntitiesOfType(entities,
				EShallowEntityType.METHOD)) {
			if (methodEntity.getSubtype().equals("Table Function Definition")) {
				processTableFunctionDefinition(methodEntity);
			}
		}
	}

	private void processTableFunctionDefinition(ShallowEntity tableFunctionEntity) throws StorageException {
		UnmodifiableList<IToken> tokens = tableFunctionEntity.includedTokens();
		int implementationNoteStartIndex = TokenStreamTextUtils.findSequence(tokens, false, "implemented", "by",
				"method");
		// The implementing class follows directly after "implemented by method"
		int identifierTokenIndex = implementationNoteStartIndex + 3;
		// Nothing is recorded when the sequence ends the token list or is followed by something
		// other than an identifier.
		if (identifierTokenIndex >= tokens.size()
				|| tokens.get(identifierTokenIndex).getType() != ETokenType.IDENTIFIER) {
			return;
		}
		IToken identifier = tokens.get(identifierTokenIndex);
		dependencyCollection.addDependency(identifier.getText(), identifier, EnumSet.of(EAbapObjectType.CLAS));
	}

	private void processDdlsDataSource(List<IToken> tokens) throws StorageException {
		addDependencyOfMatchingPattern(tokens, DDLS_SELECT_PATTERN);
		addDependencyOfMatchingPattern(tokens, DDLS_SELECT_JOIN_PATTERN);
	}

	/**
	 * A projection base such as "as projection on ZI_Root" is always a CDS entity, so the kind is
	 * fixed to DDLS.
	 */
	private void processDdlsProjections(List<IToken> tokens) throws StorageException {
		addDependencyOfMatchingPattern(tokens, DDLS_PROJECTION_PATTERN, EAbapObjectType.DDLS);
	}

	/**
	 * Parses "association|composition [cardinality] to|of [parent] Target": for example
	 * "association [0..*] to ZI_Item" yields ZI_Item, and "association to parent ZI_Root" yields
	 * ZI_Root.
	 */
	private void processDdlsAssociationOrComposition(List<IToken> tokens) throws StorageException {
		for (int tokenIndex : TokenStreamUtils.findAll(tokens,
				ITokenMatcher.anyOfType(ETokenType.COMPOSITION, ETokenType.ASSOCIATION))) {
			// Skips a keyword that is the last token; with 5 tokens and the keyword at index 4, 6
			// > 5 holds, so there is nothing to parse after it.
			if (tokenIndex + 2 > tokens.size()) {
				continue;
			}
			TokenStreamParser parser = new TokenStreamParser(tokens, tokenIndex + 1);
			// A bracketed cardinality such as [0..1] is skipped in full, including any nested
			// brackets.
			if (parser.currentType() == ETokenType.LBRACK) {
				parser.skipBalanced(ETokenType.LBRACK, ETokenType.RBRACK,
						EnumSet.complementOf(EnumSet.of(ETokenType.LBRACK, ETokenType.RBRACK)));
			}
			// Without TO or OF after the keyword, the match is not an association target and is
			// ignored.
			if (parser.consumeAnyOf(EnumSet.of(ETokenType.TO, ETokenType.OF)).isEmpty()) {
				continue;
			}
			// The word "parent" is consumed whatever token type the scanner gave it.
			if (parser.currentText().equalsIgnoreCase("parent")) {
				parser.consumeOneOrZeroOf(parser.currentType());
			}
			// isDone is checked first so that reading the current type never runs past the end of
			// the stream.
			if (!parser.isDone() && parser.currentType() == ETokenType.IDENTIFIER) {
				IToken targetNameToken = parser.getCurrentToken();
				dependencyCollection.processTypeReference(targetNameToken.getText(), targetNameToken);
			}
		}
	}

	private void processDdlsConsumptionAnnotations(List<IToken> tokens) throws StorageException {
		for (List<IToken> consumptionTokens : getAnnotationBodies(tokens, "Consumption", "valueHelpDefinition")) {
			// Only attributes called "name" give a target; the value token is recorded after its
			// single quotes are removed, e.g. 'ZI_Help' becomes ZI_Help.
			for (List<IToken> attributeTokens : DDLS_ATTRIBUTE_PATTERN.matchAll(consumptionTokens)) {
				if (!attributeTokens.get(0).getText().equals("name")) {
					continue;
				}
				IToken attributeValueToken = CollectionUtils.getLast(attributeTokens);
				String targetName = StringUtils.removeSingleQuotes(attributeValueToken.getText());
				dependencyCollection.processTypeReference(targetName, attributeValueToken);
			}
		}
	}

	private void processDdlsCalculatedByAnnotations(List<IToken> tokens) throws StorageException {
		for (List<IToken> consumptionTokens : getAnnotationBodies(tokens, "ObjectModel",
				"virtualElementCalculatedBy")) {
			// Only the single string literal form of the body is used; bracketed bodies, which
			// yield other token counts, are skipped.
			if (consumptionTokens.size() != 1) {
				continue;
			}
			IToken annotationValueToken = consumptionTokens.get(0);
			String annotationValue = StringUtils.removeSingleQuotes(annotationValueToken.getText());
			if (annotationValue.startsWith(DDLS_OBJECTMODEL_ANNOTATION_PREFIX)) {
				String boundClass = StringUtils.stripPrefix(annotationValue, DDLS_OBJECTMODEL_ANNOTATION_PREFIX);
				dependencyCollection.addDependency(boundClass, annotationValueToken, EnumSet.of(EAbapObjectType.CLAS));
			}
		}
	}

	/**
	 * Each BDEF scan is independent: the root entity and implementation class have fixed kinds,
	 * while table names are left to type lookup.
	 */
	private void processBehaviorDefinition(List<IToken> tokens) throws StorageException {
		processBdefRootEntity(tokens);
		processBdefHeader(tokens);
		processBdefPersistentTable(tokens);
		processBdefDraftTable(tokens);
	}

	private void processBdefRootEntity(List<IToken> tokens) throws StorageException {
		addDependencyOfMatchingPattern(tokens, BDEF_ROOT_ENTITY_PATTERN, EAbapObjectType.DDLS);
	}

	private void processBdefHeader(List<IToken> tokens) throws StorageException {
		addDependencyOfMatchingPattern(tokens, BDEF_IMPLEMENTATION_PATTERN, EAbapObjectType.CLAS);
	}

	private void processBdefPersistentTable(List<IToken> tokens) throws StorageException {
		addDependencyOfMatchingPattern(tokens, BDEF_PERSISTENT_TABLE_PATTERN);
	}

	private void processBdefDraftTable(List<IToken> tokens) throws StorageException {
		addDependencyOfMatchingPattern(tokens, BDEF_DRAFT_TABLE_PATTERN);
	}

	/**
	 * Every exposed name in "expose ZI_Entity" is recorded as a CDS entity.
	 */
	private void processServiceDefinition(List<IToken> tokens) throws StorageException {
		addDependencyOfMatchingPattern(tokens, SRVD_EXPOSE_ENTITY_PATTERN, EAbapObjectType.DDLS);
	}

	/**
	 * The entity named in "grant select on ZI_Entity" is recorded as a CDS entity.
	 */
	private void processAccessControlObject(List<IToken> tokens) throws StorageException {
		addDependencyOfMatchingPattern(tokens, DCLS_RULE_ENTITY_PATTERN, EAbapObjectType.DDLS);
	}

	/**
	 * Returns the non-empty bodies of all annotations of the form
	 * {@code @mainAnnotation.subAnnotation:}.
	 */
	private static List<List<IToken>> getAnnotationBodies(List<IToken> tokens, String mainAnnotation,
			String subAnnotation) {
		// Names are compared case-sensitively, and annotations whose body is empty are dropped.
		return DDLS_ANNOTATION_PATTERN.matchAll(tokens).stream().filter(
						matchedTokens -> matchedTokens.get(1).getText().equals(mainAnnotation) && matchedTokens.get(3).getText()
								.equals(subAnnotation)).map(annotationTokens -> getBodyTokens(tokens, annotationTokens))
				.filter(Predicate.not(List::isEmpty)).collect(Collectors.toList());
	}

	/**
	 * Returns either the single string literal following the annotation or the
	 * tokens within the following brackets.
	 */
	private static List<IToken> getBodyTokens(List<IToken> tokens, List<IToken> annotationTokens) {
		// The body starts right after the annotation's colon, which is located in the full token
		// stream via indexOf.
		int bodyStartIndex = tokens.indexOf(CollectionUtils.getLast(annotationTokens));
		IToken firstBodyToken = tokens.get(bodyStartIndex + 1);
		// A string literal directly after the colon is the whole body; otherwise the tokens
		// between the following balanced brackets are returned.
		if (firstBodyToken.getType() == ETokenType.STRING_LITERAL) {
			return List.of(firstBodyToken);
		}
		return TokenStreamUtils.tokensBetweenWithNesting(tokens, bodyStartIndex, ETokenType.LBRACK, ETokenType.RBRACK);
	}

	private void addDependencyOfMatchingPattern(List<IToken> tokens, TokenTypePattern pattern,
			EAbapObjectType objectType) throws StorageException {
		// The last token of every match is taken as the name, and the given kind is the only one
		// allowed for it.
		for (List<IToken> match : pattern.matchAll(tokens)) {
			IToken token = CollectionUtils.getLast(match);
			String targetName = token.getText();
			dependencyCollection.addDependency(targetName, token, EnumSet.of(objectType));
		}
	}

	private void addDependencyOfMatchingPattern(List<IToken> tokens, TokenTypePattern pattern)
			throws StorageException {
		// Unlike the overload above, no kind is fixed, so the collection resolves the name as a
		// general type reference.
		for (List<IToken> match : pattern.matchAll(tokens)) {
			IToken token = CollectionUtils.getLast(match);
			String targetName = token.getText();
			dependencyCollection.processTypeReference(targetName, token);
		}
	}

}
