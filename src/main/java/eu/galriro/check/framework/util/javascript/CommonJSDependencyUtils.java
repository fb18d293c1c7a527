package eu.galriro.check.framework.util.javascript;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Extracts the types a JavaScript file exports with CommonJS module syntax:
 * {@code module.exports.name = ...}, {@code exports.name = ...},
 * {@code module.exports = { name, other: ... }} and {@code module.exports = Name}.
 */
public class CommonJSDependencyUtils {

	/** Constructor. */
	private CommonJSDependencyUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the names of the types exported by the file with the given entities and uniform
	 * path, in type format ({@link JavascriptDependencyUtils#convertUniformPathToTypeFormat(String)}
	 * of the path, a dot and the exported name).
	 */
	public static Set<String> extractExportedTypeNames(List<ShallowEntity> entities, String uniformPath) {
		String prefix = JavascriptDependencyUtils.convertUniformPathToTypeFormat(uniformPath);
		Set<String> exportedNames = new LinkedHashSet<>();
		for (ShallowEntity entity : ShallowEntityTraversalUtils.listAllEntities(entities)) {
			List<IToken> tokens = entity.ownStartTokens();
			for (int i = 0; i < tokens.size(); i++) {
				collectExportsAt(tokens, i, exportedNames);
			}
		}
		Set<String> typeNames = new LinkedHashSet<>();
		for (String name : exportedNames) {
			typeNames.add(prefix + "." + name);
		}
		return typeNames;
	}

	/** Adds the names exported by an export assignment starting at the given index. */
	private static void collectExportsAt(List<IToken> tokens, int index, Set<String> exportedNames) {
		boolean moduleExports = TokenStreamTextUtils.hasSequence(tokens, index, "module", ".", "exports");
		boolean plainExports = !moduleExports && TokenStreamTextUtils.hasSequence(tokens, index, "exports", ".")
				&& (index == 0 || tokens.get(index - 1).getType() != ETokenType.DOT);
		if (!moduleExports && !plainExports) {
			return;
		}
		int next = moduleExports ? index + 3 : index + 1;
		if (hasTypes(tokens, next, ETokenType.DOT, ETokenType.IDENTIFIER, ETokenType.EQ)) {
			exportedNames.add(tokens.get(next + 1).getText());
		} else if (moduleExports && hasTypes(tokens, next, ETokenType.EQ, ETokenType.LBRACE)) {
			collectObjectLiteralKeys(tokens, next + 1, exportedNames);
		} else if (moduleExports && hasTypes(tokens, next, ETokenType.EQ, ETokenType.IDENTIFIER)) {
			exportedNames.add(tokens.get(next + 1).getText());
		}
	}

	/** Adds the keys of the object literal opened at the given index. */
	private static void collectObjectLiteralKeys(List<IToken> tokens, int openIndex, Set<String> exportedNames) {
		int depth = 0;
		for (int i = openIndex; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.LBRACE || type == ETokenType.LPAREN || type == ETokenType.LBRACK) {
				depth++;
			} else if (type == ETokenType.RBRACE || type == ETokenType.RPAREN || type == ETokenType.RBRACK) {
				depth--;
				if (depth == 0) {
					return;
				}
			} else if (depth == 1 && type == ETokenType.IDENTIFIER && i + 1 < tokens.size()
					&& isKeyEnd(tokens.get(i + 1).getType()) && isKeyStart(tokens.get(i - 1).getType())) {
				exportedNames.add(tokens.get(i).getText());
			}
		}
	}

	/** Returns whether a token of the type can precede a key of an object literal. */
	private static boolean isKeyStart(ETokenType type) {
		return type == ETokenType.LBRACE || type == ETokenType.COMMA;
	}

	/** Returns whether a token of the type can follow a key of an object literal. */
	private static boolean isKeyEnd(ETokenType type) {
		return type == ETokenType.COLON || type == ETokenType.COMMA || type == ETokenType.RBRACE
				|| type == ETokenType.LPAREN;
	}

	/** Returns whether the tokens from the given index have the given types. */
	private static boolean hasTypes(List<IToken> tokens, int startIndex, ETokenType... types) {
		if (startIndex + types.length > tokens.size()) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			if (tokens.get(startIndex + i).getType() != types[i]) {
				return false;
			}
		}
		return true;
	}
}
