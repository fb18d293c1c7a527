/*
 * Builds one Type per C# class, struct, record, interface, enum or delegate by walking the shallow
 * entities with a CsTypeVisitorBase that includes delegates. The visitor's current scope path
 * gives each qualified name. Three static helpers fill in the rest: supertypes from the type's own
 * start tokens, and names from its ATTRIBUTE and METHOD children. The visitor pushes a type's name
 * only after visitType runs, so the namespace used here holds the enclosing namespaces and outer
 * types but not the type itself.
 */
package com.melnevo.index.dependencies.cs;

import com.melnevo.index.dependencies.ShallowEntityTypeExtractorBase;
import com.melnevo.index.dependencies.type.AttributeDefinition;
import com.melnevo.index.dependencies.type.MethodSignature;
import com.melnevo.index.dependencies.type.Type;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.IShallowEntityVisitor;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Extracts a {@link Type} for each class, struct, record, interface, enum and
 * delegate found in the shallow parse tree that represent C# code.
 */
public class CsTypeExtractor extends ShallowEntityTypeExtractorBase {

	@Override
	protected List<Type> extractTypes(List<ShallowEntity> entities) {
		List<Type> types = new ArrayList<>();

		// Passing true makes delegates produce types as well; the anonymous visitor adds to the
		// local list, so each call of extractTypes starts from an empty result.
		IShallowEntityVisitor visitor = new CsTypeVisitorBase(true) {
			@Override
			protected void visitType(ShallowEntity entity) {
				Type type = new Type(toQualifiedName(getCurrentNamespace(), entity.getName()),
						getAttributes(entity), getSuperTypes(entity), getMethods(entity));
				types.add(type);
			}
		};

		ShallowEntity.traverse(entities, visitor);
		return types;
	}


	// class NAME: <superTypes> {...}
	private static List<String> getSuperTypes(ShallowEntity type) {
		List<String> superTypes = new ArrayList<>();
		UnmodifiableList<IToken> tokens = type.ownStartTokens();
		// Example: for start tokens class A : B, C { the search finds the colon followed by B, and
		// the loop collects B and C; without a colon followed by an identifier the result stays
		// empty.
		int index = TokenStreamUtils.firstTokenOfTypeSequence(tokens, 0, new ETokenType[]{ETokenType.COLON, ETokenType.IDENTIFIER});
		if(index != -1){
			// The scan stops at the opening brace or before the last token and keeps only
			// identifiers, so the colon and commas are skipped.
			while (index + 1 < tokens.size() && tokens.get(index).getType() != ETokenType.LBRACE) {
				if (tokens.get(index).getType() == ETokenType.IDENTIFIER) {
					superTypes.add(tokens.get(index).getText());
				}
				index++;
			}
		}
		return superTypes;
	}

	private static List<MethodSignature> getMethods(ShallowEntity type) {
		List<ShallowEntity> methods = ShallowEntityTraversalUtils
				.listEntitiesOfType(type.getChildren(), EShallowEntityType.METHOD);

		// Methods with an empty name are dropped; each signature carries only the method name.
		return new ArrayList<>(CollectionUtils.filterAndMap(methods, attribute -> !StringUtils.isEmpty(attribute.getName()),
				(ShallowEntity entity) -> new MethodSignature(entity.getName())));
	}


	private static ArrayList<AttributeDefinition> getAttributes(ShallowEntity type) {
		List<ShallowEntity> attributes = ShallowEntityTraversalUtils
				.listEntitiesOfType(type.getChildren(), EShallowEntityType.ATTRIBUTE);
		return new ArrayList<>(CollectionUtils.filterAndMap(attributes,
				attribute -> !StringUtils.isEmpty(attribute.getName()),
				(ShallowEntity entity) -> new AttributeDefinition(entity.getName())));
	}
}
