/*
 * Builds per-type dependency lists for Structured Text files from shallow-parsed METHOD entities
 * and typedef attributes, and fills a shared index of which method names write which external
 * variables. registerVariableWrites and unregisterVariableWrites add and drop index entries keyed
 * by METHOD entity name. extractDependencies reads that index through
 * dependencyExtractionIndexes.variableWriteIndex, so a read of an external variable yields targets
 * only for writes already registered. Each method yields one TypeDependencies entry combining
 * reads of externally written variables, calls (an identifier followed by an opening parenthesis)
 * and type references in declarations. Each typedef with at least one target yields another entry.
 */
package com.melnevo.index.dependencies.iec;

import com.melnevo.index.dependencies.DependencyExtractorBase;
import com.melnevo.index.dependencies.TypeDependencies;
import com.melnevo.index.dependencies.VariableWriteDependencyIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.element_details.STFileType;
import com.melnevo.index.resource.element_details.VariableDeclarationDetail;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.UnmodifiableList;

public class StructuredTextDependencyExtractor extends DependencyExtractorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Matches "name : Type" declarations. Group 0 spans all three tokens, so the type is the token
	 * at index 2; for example "counter : CTU" yields CTU.
	 */
	private static final TokenPattern COLON_TYPE_DEF_PATTERN =
			new TokenPattern().sequence(ETokenType.IDENTIFIER, ETokenType.COLON, ETokenType.IDENTIFIER).group(0);

	/**
	 * Matches the tail of an array declaration, so "ARRAY[1..10] OF Motor" yields Motor as the
	 * token at index 2 of the group.
	 */
	private static final TokenPattern ARRAY_DEC_ELEMENT_TYPE_PATTERN =
			new TokenPattern().sequence(ETokenType.RBRACK, ETokenType.OF, ETokenType.IDENTIFIER).group(0);

	/**
	 * Matches "name : REF_TO Type", where the referenced type is the fourth token of the group, at
	 * index 3.
	 */
	private static final TokenPattern REFERENCE_TYPE_PATTERN =
			new TokenPattern().sequence(ETokenType.IDENTIFIER, ETokenType.COLON, ETokenType.REF_TO, ETokenType.IDENTIFIER).group(0);

	/**
	 * Asks the index to drop writes recorded under the names of the element's METHOD entities, the
	 * same names registerVariableWrites uses as writers.
	 */
	public static void unregisterVariableWrites(TokenElementInfo element, VariableWriteDependencyIndex stVariableWriteIndex) throws StorageException {
		List<ShallowEntity> types =
				ShallowEntityTraversalUtils.listEntitiesOfType(element.getShallowEntitiesWithPreprocessorTokens(),
						EShallowEntityType.METHOD);
		stVariableWriteIndex.removeVariableWritesForTypes(CollectionUtils.map(types, ShallowEntity::getName));
	}

	/**
	 * Without a VariableDeclarationDetail nothing is registered; the error is logged only when the
	 * file's STFileType is not TYPES.
	 */
	public static void registerVariableWrites(TokenElementInfo element, VariableWriteDependencyIndex variableDependencyIndex) throws StorageException {
		java.util.Optional<VariableDeclarationDetail> variableDetail =
				element.getFirstDetailOfType(VariableDeclarationDetail.class);
		if (!variableDetail.isPresent()) {
			STFileType fileType = element.getFirstDetailOfType(STFileType.class).orElse(null);
			// fileType is null when the element has no STFileType detail; TYPES.equals(null) is
			// false, so the error is logged in that case too.
			if (!STFileType.TYPES.equals(fileType)) {
				LOGGER.error("Cannot register variable writes for " + element.getUniformPath()
						+ ", because there is no variable declaration metadata.");
			}
			return;
		}

		List<ShallowEntity> methods =
				ShallowEntityTraversalUtils.listEntitiesOfType(element.getShallowEntitiesWithPreprocessorTokens(),
						EShallowEntityType.METHOD);
		for (ShallowEntity method : methods) {
			// The method entity's name is what the index records as the writing type.
			String currentType = method.getName();
			List<ShallowEntity> statements =
					ShallowEntityTraversalUtils.listEntitiesOfType(method.getChildren(), EShallowEntityType.STATEMENT);
			for (ShallowEntity statement : statements) {
				registerVariableWrites(statement, currentType, variableDetail.get().getExternalVariables(), variableDependencyIndex);
			}
		}
	}

	/** Registers external variables on the left-hand side of an assignment as written by the given type. */
	private static void registerVariableWrites(ShallowEntity statement, String type, Set<String> externalVariables,
			VariableWriteDependencyIndex variableDependencyIndex) throws StorageException {
		// Only identifiers before the first ASSIGNMENT token count as writes. For "gX := gY;" with
		// both external, only gX is registered, because gY follows :=.
		boolean assignmentSeen = false;
		for (IToken token : statement.includedTokens()) {
			if (token.getType().isIdentifier() && externalVariables.contains(token.getText())) {
				// A statement that isAssignment rejects registers nothing, even when it contains
				// external identifiers.
				if (isAssignment(statement) && !assignmentSeen) {
					String variable = token.getText();
					variableDependencyIndex.addVariableWrites(variable, Collections.singleton(type));
				}
			} else if (token.getType() == ETokenType.ASSIGNMENT) {
				assignmentSeen = true;
			}
		}
	}

	/**
	 * When metadata is missing, a newly constructed VariableDeclarationDetail is used instead, so
	 * extraction still runs rather than aborting.
	 */
	@Override
	protected List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo) throws StorageException {
		java.util.Optional<VariableDeclarationDetail> variableDetail =
				tokenElementInfo.getFirstDetailOfType(VariableDeclarationDetail.class);
		if (!variableDetail.isPresent()) {
			// uniformPath is the inherited field, not a value read from tokenElementInfo.
			LOGGER.error("Cannot extract dependencies for " + uniformPath + ", because there is no variable declaration metadata.");
			variableDetail = java.util.Optional.of(new VariableDeclarationDetail());
		}
		return extractDependencies(tokenElementInfo, settings.includeThirdPartyDependencies, variableDetail.get());
	}

	/**
	 * Yields one entry per METHOD entity, even one without targets, followed by only those typedef
	 * entries that have targets.
	 */
	private List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo, boolean includeThirdPartyDependencies,
			VariableDeclarationDetail variableDeclarationDetails) throws StorageException {
		List<TypeDependencies> dependencies = new ArrayList<>();

		// Keys are lowercased because handleControlDependency lowercases call names before lookup,
		// which makes the match case-insensitive. Names that differ only in case collapse to one
		// key, and the last one put wins.
		Map<String, String> localVariableTypes = new HashMap<>();
		for (String variable : variableDeclarationDetails.getLocalVariables()) {
			localVariableTypes.put(variable.toLowerCase(),
					variableDeclarationDetails.getTypeOfLocalVariable(variable));
		}

		List<ShallowEntity> methods =
				ShallowEntityTraversalUtils.listEntitiesOfType(tokenElementInfo.getShallowEntitiesWithPreprocessorTokens(),
						EShallowEntityType.METHOD);
		for (ShallowEntity method : methods) {
			dependencies.add(extractDependenciesFromMethod(method, variableDeclarationDetails, localVariableTypes, includeThirdPartyDependencies));
		}

		dependencies.addAll(extractDependenciesFromTypeDefs(tokenElementInfo, includeThirdPartyDependencies));
		return dependencies;
	}

	/**
	 * Keeps only ATTRIBUTE entities whose subtype is "typedef".
	 */
	private List<TypeDependencies> extractDependenciesFromTypeDefs(TokenElementInfo element, boolean includeThirdPartyDependencies) {
		List<ShallowEntity> typedefs = ShallowEntityTraversalUtils.listEntitiesOfType(element.getShallowEntitiesWithPreprocessorTokens(),
				EShallowEntityType.ATTRIBUTE);
		typedefs = CollectionUtils.filter(typedefs, entity -> "typedef".equals(entity.getSubtype()));

		List<TypeDependencies> dependencies = new ArrayList<>();
		for (ShallowEntity typedef : typedefs) {
			String currentTypeName = typedef.getName();
			ListMap<String, ElementLocation> targets = extractTypeReferenceTargets(typedef.includedTokens(), uniformPath,
					includeThirdPartyDependencies);
			if (!targets.getKeys().isEmpty()) {
				dependencies.add(new TypeDependencies(currentTypeName, targets));
			}
		}
		return dependencies;
	}

	private TypeDependencies extractDependenciesFromMethod(ShallowEntity method, VariableDeclarationDetail variableDeclarationDetails,
			Map<String, String> localVariableTypes, boolean includeThirdPartyDependencies) throws StorageException {

		// Statement targets are gathered first, then type references from the method's whole token
		// list are merged into the same ListMap. A type that is both called and declared therefore
		// carries several locations.
		List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(method.getChildren(), EShallowEntityType.STATEMENT);
		ListMap<String, ElementLocation> targets = new ListMap<>();
		for (ShallowEntity statement : statements) {
			extractDependenciesFromStatement(statement, variableDeclarationDetails, localVariableTypes, includeThirdPartyDependencies, method,
					targets);
		}
		targets.addAll(extractTypeReferenceTargets(method.includedTokens(), uniformPath, includeThirdPartyDependencies));

		return new TypeDependencies(method.getName(), targets);
	}

	/**
	 * Type tokens are collected pattern by pattern, so the targets are grouped by pattern rather
	 * than kept in source order.
	 */
	private ListMap<String, ElementLocation> extractTypeReferenceTargets(UnmodifiableList<IToken> tokens, String uniformPath,
			boolean includeThirdPartyDependencies) {
		List<IToken> typeTokens = new ArrayList<>();

		for (TokenPatternMatch match : COLON_TYPE_DEF_PATTERN.findAll(tokens)) {
			typeTokens.add(match.groupTokens(0).get(2));
		}

		for (TokenPatternMatch match : ARRAY_DEC_ELEMENT_TYPE_PATTERN.findAll(tokens)) {
			typeTokens.add(match.groupTokens(0).get(2));
		}

		for (TokenPatternMatch match : REFERENCE_TYPE_PATTERN.findAll(tokens)) {
			typeTokens.add(match.groupTokens(0).get(3));
		}

		ListMap<String, ElementLocation> targets = new ListMap<>();

		for (IToken typeToken : typeTokens) {
			String typeName = typeToken.getText();
			// A type unknown to typeLookupEnvironment is skipped only when third-party
			// dependencies are excluded.
			if (!typeLookupEnvironment.isKnownType(typeName) && !includeThirdPartyDependencies) {
				continue;
			}
			// A repeated type name adds another location under the same key.
			targets.add(typeName, createLocation(uniformPath, typeToken));
		}
		return targets;
	}

	/**
	 * Scans the tokens once, tracking the preceding token and whether := has been passed. For
	 * "gOut := fb(gIn);" with gOut and gIn external, gOut is a write and is skipped, fb becomes a
	 * call target when "(" is seen, and gIn becomes a read. In statements that are not
	 * assignments, every external identifier counts as a read.
	 */
	private void extractDependenciesFromStatement(ShallowEntity statement, VariableDeclarationDetail variableDeclarationDetails,
			Map<String, String> localVariableTypes, boolean includeThirdPartyDependencies, ShallowEntity type,
			ListMap<String, ElementLocation> targets) throws StorageException {
		IToken previousToken = null;
		boolean assignmentSeen = false;
		for (IToken token : statement.includedTokens()) {
			if (token.getType().isIdentifier() && variableDeclarationDetails.getExternalVariables().contains(token.getText())) {
				if (assignmentSeen || !isAssignment(statement)) {
					handleGlobalVariableRead(token, type, targets);
				}
			} else if (token.getType() == ETokenType.ASSIGNMENT) {
				assignmentSeen = true;
			} else if (token.getType() == ETokenType.LPAREN && previousToken != null && previousToken.getType().isIdentifier()) {
				handleControlDependency(previousToken, localVariableTypes, includeThirdPartyDependencies, targets);
			}
			// previousToken advances on every token, including external variables and :=, so a
			// call is detected only when the identifier sits directly before "(".
			previousToken = token;
		}
	}

	/**
	 * A null result means no writer has been registered for the variable. Each writer other than
	 * the reading method, compared ignoring case, becomes a target located at the read token, so a
	 * method reading its own writes gains no self-dependency.
	 */
	private void handleGlobalVariableRead(IToken variable, ShallowEntity type, ListMap<String, ElementLocation> targets)
			throws StorageException {
		TreeSet<String> writingTypes =
				dependencyExtractionIndexes.variableWriteIndex.getVariableWrites(variable.getText());

		if (writingTypes == null) {
			return;
		}

		for (String writingType : writingTypes) {
			if (!type.getName().equalsIgnoreCase(writingType)) {
				targets.add(writingType, createLocation(uniformPath, variable));
			}
		}
	}

	private void handleControlDependency(IToken call, Map<String, String> localVariableTypes, boolean includeThirdPartyDependencies,
			ListMap<String, ElementLocation> targets) {
		String target = call.getText();

		// A call on a local instance refers to the instance's declared type
		String targetType = localVariableTypes.get(target.toLowerCase());
		// For example, a call "timer1(" where local timer1 is declared as TON targets TON. Names
		// with no local entry stay as the callee name.
		if (targetType != null) {
			target = targetType;
		}

		// This is the same known-type or third-party filter as for type references, applied after
		// the local-instance substitution.
		if (typeLookupEnvironment.isKnownType(target) || includeThirdPartyDependencies) {
			targets.add(target, createLocation(uniformPath, call));
		}
	}

	/**
	 * True only for the "simple statement" subtype with an ASSIGNMENT token anywhere in it.
	 * External identifiers in all other statements are treated as reads.
	 */
	private static boolean isAssignment(ShallowEntity statement) {
		if (!"simple statement".equals(statement.getSubtype())) {
			return false;
		}

		for (IToken token : statement.includedTokens()) {
			if (token.getType() == ETokenType.ASSIGNMENT) {
				return true;
			}
		}
		return false;
	}
}
