package com.melnevo.index.dependencies.php;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * A {@link PhpShallowEntityVisitorBase} which extracts all types e.g. Classes,
 * Interfaces, Traits and global Functions and Constants (which have different
 * scopes) defined in a PHP file.
 */
public class TypeExtractingPhpShallowEntityVisitor extends PhpShallowEntityVisitorBase {

	/** Collects the extracted types */
	private final List<String> types = new ArrayList<>();

	@Override
	public boolean visit(ShallowEntity entity) {
		switch (entity.getType()) {
		case METHOD:
		case TYPE:
			// Methods are recorded by qualified name, so global functions act as types; descent
			// stops here, so class members are not listed separately.
			addQualifiedType(entity.getName());
			return false;
		case STATEMENT:
			List<IToken> tokens = entity.ownStartTokens();
			// Only the first const in a statement is recorded, and the token right after it is
			// taken as its name.
			int index = TokenStreamUtils.firstTokenMatching(tokens, ETokenType.CONST);

			// This guards against a const at the very end of the token list.
			if (index >= 0 && index + 1 < tokens.size()) {
				addQualifiedType(tokens.get(index + 1).getText());
			}

			return false;
		default:
			return super.visit(entity);
		}
	}

	private void addQualifiedType(String type) {
		types.add(getQualifiedName(type));
	}

	/** Returns an unmodifiable List of the extracted types. */
	public List<String> getTypes() {
		return CollectionUtils.asUnmodifiable(types);
	}
}
