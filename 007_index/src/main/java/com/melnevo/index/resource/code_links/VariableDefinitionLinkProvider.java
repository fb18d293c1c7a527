/*
 * Links identifier uses of variables, parameters and constants to the shallow entity that declares
 * them, within one element. It runs only for languages the type info extractor factory supports.
 * It walks the shallow entity tree recursively, carrying a map from variable name to declaring
 * entity. Each entity's extracted variables are added to the map. For entities with children,
 * identifiers among their own end tokens are mapped to the declaring entity's start line in the
 * same file.
 */
package com.melnevo.index.resource.code_links;

import com.melnevo.index.resource.FormattedTokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeInfoExtractor;
import eu.galriro.check.framework.typetracker.TypeInfoExtractorFactory;
import eu.galriro.check.framework.typetracker.TypedVariable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Provides code links for the usages of variables, parameters and constants to
 * their definition.
 */
public class VariableDefinitionLinkProvider implements ICodeLinkProvider {

	@Override
	public void registerLinks(FormattedTokenElementInfo tokenElementInfo, ProjectStorageSystem projectStorage,
			HistoryAccessOption historyAccessOption) {
		if (!TypeInfoExtractorFactory.supportsLanguage(tokenElementInfo.getLanguage())) {
			return;
		}

		List<ShallowEntity> shallowEntities = tokenElementInfo.getShallowEntitiesWithoutPreprocessorTokens();
		ITypeInfoExtractor typeInfoExtractor = TypeInfoExtractorFactory
				.getTypeInfoExtractor(tokenElementInfo.getLanguage(), shallowEntities);
		// The fresh top-level map means each call starts with an empty scope.
		addVariableDefinitionInfo(shallowEntities, typeInfoExtractor, tokenElementInfo, new HashMap<>());
	}

	private static void addVariableDefinitionInfo(List<ShallowEntity> entities, ITypeInfoExtractor typeInfoExtractor,
			FormattedTokenElementInfo tokenElementInfo, Map<String, ShallowEntity> statementListScope) {
		for (ShallowEntity entity : entities) {
			Map<String, ShallowEntity> currentStatementListScope = statementListScope;
			// Entities with children, and methods, work on a private copy. What they declare, such
			// as parameters, reaches their children but not later siblings. A plain statement
			// writes into the map shared by its siblings, so a variable it declares is visible to
			// every sibling after it, and to their children.
			if (entity.hasChildren() || entity.getType() == EShallowEntityType.METHOD) {
				currentStatementListScope = new HashMap<>(currentStatementListScope);
			}
			List<TypedVariable> typedVariables = typeInfoExtractor.extract(entity);
			for (TypedVariable variable : typedVariables) {
				// The value is the declaring entity. A name declared again in the same map
				// therefore points to the latest declaration.
				currentStatementListScope.put(variable.getVariableName(), entity);
			}
			if (entity.hasChildren()) {
				// By this point the scope already includes what this entity itself declares, so
				// its own end tokens can link to those names.
				mapEntitiesOwnEndTokensToFile(tokenElementInfo, entity, currentStatementListScope);
			}
			// Children get a fresh copy, so additions made by child statements never flow back to
			// this level or to later siblings.
			addVariableDefinitionInfo(entity.getChildren(), typeInfoExtractor, tokenElementInfo,
					new HashMap<>(currentStatementListScope));
		}
	}

	private static void mapEntitiesOwnEndTokensToFile(FormattedTokenElementInfo tokenElementInfo, ShallowEntity entity,
			Map<String, ShallowEntity> currentStatementListScope) {
		for (IToken token : entity.ownEndTokens()) {
			if (token.getType() != ETokenType.IDENTIFIER) {
				continue;
			}
			ShallowEntity definitionEntity = currentStatementListScope.get(token.getText());
			if (definitionEntity != null) {
				tokenElementInfo.mapTokenToFile(token, tokenElementInfo.getUniformPath(),
						definitionEntity.getStartLine());
			}
		}
	}

}
