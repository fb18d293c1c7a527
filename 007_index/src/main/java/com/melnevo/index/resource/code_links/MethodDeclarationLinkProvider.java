/*
 * Links identifiers to method declarations within the same element, matching by name only. It
 * first collects method entities from the shallow entities without preprocessor tokens into a name
 * map. It then scans every token and maps each identifier whose text matches a method name to that
 * declaration's start line in the element's own uniform path.
 */
package com.melnevo.index.resource.code_links;

import com.melnevo.index.resource.FormattedTokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Provides code links for the method invocations to the method signatures.
 */
public class MethodDeclarationLinkProvider implements ICodeLinkProvider {

	@Override
	public void registerLinks(FormattedTokenElementInfo targetInfo, ProjectStorageSystem projectStorage,
			HistoryAccessOption historyAccessOption) {
		Map<String, ShallowEntity> methodNameToDeclaration = new HashMap<>();

		for (ShallowEntity declaration : ShallowEntityTraversalUtils
				.listEntitiesOfType(targetInfo.getShallowEntitiesWithoutPreprocessorTokens(), EShallowEntityType.METHOD)) {
			// The map is keyed by name alone, so overloads collapse. A later declaration with the
			// same name replaces the earlier one, and every matching identifier links to the last
			// one listed.
			methodNameToDeclaration.put(declaration.getName(), declaration);
		}

		for (IToken token : targetInfo.getTokens()) {
			if (token.getType() != ETokenType.IDENTIFIER) {
				continue;
			}

			// Matching is by token text only, so the name token inside the declaration itself also
			// gets a link.
			ShallowEntity definitionEntity = methodNameToDeclaration.get(token.getText());
			if (definitionEntity != null) {
				targetInfo.mapTokenToFile(token, targetInfo.getUniformPath(), definitionEntity.getStartLine());
			}
		}
	}

}
