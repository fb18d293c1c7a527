package eu.galriro.check.framework.util.javascript;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Extracts the types a JavaScript/TypeScript file exports with ES6 module syntax: exported
 * declarations ({@code export class Name}, {@code export function name}, {@code export const name},
 * ...), export lists ({@code export { a, b as c }}) and default exports ({@code export default Name};
 * an unnamed default export is named "default").
 */
public class ES6DependencyUtils {

	/** The texts of keywords between "export" and the name of an exported declaration. */
	private static final Set<String> DECLARATION_KEYWORDS = Set.of("default", "declare", "abstract", "async", "class",
			"function", "const", "let", "var", "interface", "type", "enum", "namespace", "*");

	/** The name of an unnamed default export. */
	private static final String DEFAULT_EXPORT_NAME = "default";

	/** Constructor. */
	private ES6DependencyUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the names of the types exported by the file with the given entities and uniform
	 * path, in type format ({@link JavascriptDependencyUtils#convertUniformPathToTypeFormat(String)}
	 * of the path, a dot and the exported name).
	 */
	public static Set<String> extractExportedTypes(List<ShallowEntity> entities, String uniformPath) {
		String prefix = JavascriptDependencyUtils.convertUniformPathToTypeFormat(uniformPath);
		Set<String> typeNames = new LinkedHashSet<>();
		for (ShallowEntity entity : ShallowEntityTraversalUtils.listAllEntities(entities)) {
			List<IToken> tokens = entity.ownStartTokens();
			if (tokens.isEmpty() || !"export".equals(tokens.get(0).getText())) {
				continue;
			}
			for (String name : getExportedNames(tokens)) {
				typeNames.add(prefix + "." + name);
			}
		}
		return typeNames;
	}

	/** Returns the names exported by the export statement or declaration with the given tokens. */
	private static Set<String> getExportedNames(List<IToken> tokens) {
		Set<String> names = new LinkedHashSet<>();
		int index = 1;
		if (index < tokens.size() && tokens.get(index).getType() == ETokenType.LBRACE) {
			collectExportList(tokens, index + 1, names);
			return names;
		}
		boolean isDefault = false;
		while (index < tokens.size() && DECLARATION_KEYWORDS.contains(tokens.get(index).getText())) {
			isDefault |= DEFAULT_EXPORT_NAME.equals(tokens.get(index).getText());
			index++;
		}
		if (index < tokens.size() && tokens.get(index).getType() == ETokenType.IDENTIFIER) {
			names.add(tokens.get(index).getText());
		} else if (isDefault) {
			names.add(DEFAULT_EXPORT_NAME);
		}
		return names;
	}

	/**
	 * Adds the exported names of the export list starting at the given index: each entry's name, or
	 * its alias after "as".
	 */
	private static void collectExportList(List<IToken> tokens, int startIndex, Set<String> names) {
		String current = null;
		for (int i = startIndex; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			if (token.getType() == ETokenType.COMMA || token.getType() == ETokenType.RBRACE) {
				if (current != null) {
					names.add(current);
				}
				current = null;
				if (token.getType() == ETokenType.RBRACE) {
					return;
				}
			} else if (!"as".equals(token.getText())) {
				current = token.getText();
			}
		}
	}
}
