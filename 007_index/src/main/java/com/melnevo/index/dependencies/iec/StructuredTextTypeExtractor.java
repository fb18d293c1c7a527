/*
 * Collects the type names declared in a Structured Text file in two passes. A token scan takes
 * each identifier directly after ALGORITHM, ALGORITHM_BLOCK, FUNCTION, FUNCTION_BLOCK or PROGRAM.
 * A shallow parse of the same tokens then takes the names of "typedef" attributes inside META
 * entities of subtype "TYPE". The keyword-found names come first, then the typedef names, and the
 * combined list goes to toTypes.
 */
package com.melnevo.index.dependencies.iec;

import com.melnevo.index.dependencies.TypeExtractorBase;
import com.melnevo.index.dependencies.type.Type;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

public class StructuredTextTypeExtractor extends TypeExtractorBase {

	private static final Set<ETokenType> TYPE_DECLARATION_KEYWORDS = CollectionUtils.asHashSet(ETokenType.ALGORITHM,
			ETokenType.ALGORITHM_BLOCK, ETokenType.FUNCTION, ETokenType.FUNCTION_BLOCK, ETokenType.PROGRAM);

	@Override
	public List<Type> extractTypes(String uniformPath, String content, ELanguage language) {
		List<String> typeNames = new ArrayList<>();
		List<IToken> tokens = ScannerUtils.getTokens(content, language, uniformPath);

		IToken previousToken = null;
		// For example, "FUNCTION_BLOCK Motor" yields Motor; a keyword followed by anything other
		// than an identifier yields nothing.
		for (IToken token : tokens) {
			if (token.getType().isIdentifier() && previousToken != null
					&& TYPE_DECLARATION_KEYWORDS.contains(previousToken.getType())) {
				typeNames.add(token.getText());
			}
			previousToken = token;
		}
		// Nothing is deduplicated here, so a name found by both passes appears twice in the list.
		typeNames.addAll(extractTypesFromTypedefStatements(tokens, language));

		return toTypes(typeNames);
	}

	private static List<String> extractTypesFromTypedefStatements(List<IToken> tokens, ELanguage language) {
		List<ShallowEntity> ast;
		// A parse failure drops only the typedef names; names found by the keyword scan are still
		// returned.
		try {
			ast = ShallowParserFactory.createParser(language).parseTopLevel(tokens);
		} catch (ShallowParserException e) {
			return Collections.emptyList();
		}
		List<String> structTypeNames = new ArrayList<>();
		List<ShallowEntity> typeEntities =
				ShallowEntityTraversalUtils.listMatchingEntitiesRecursive(ast,
						entity -> entity.getType() == EShallowEntityType.META && "TYPE".equals(entity.getSubtype()));
		for (ShallowEntity typeEntity : typeEntities) {
			// Only ATTRIBUTE children of each TYPE entity are considered, and those without the
			// "typedef" subtype are skipped.
			for (ShallowEntity typedef : typeEntity.getChildrenOfType(EShallowEntityType.ATTRIBUTE)) {
				if (!"typedef".equals(typedef.getSubtype())) {
					continue;
				}
				structTypeNames.add(typedef.getName());
			}
		}
		return structTypeNames;
	}
}
