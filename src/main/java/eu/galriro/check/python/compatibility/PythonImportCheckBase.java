package eu.galriro.check.python.compatibility;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.markup.MarkupUtils;

/**
 * Base class for checks reporting imports of Python modules (or of members of modules) that are
 * incompatible with a Python version. The statements "import a.b [as x], c" and
 * "from a.b import x [as y], z" are considered; an entry "a" of the incompatible modules matches
 * imports of "a" and of anything within it (e.g. "a.b" or "from a import x"), an entry "a.x" matches
 * "import a.x" and "from a import x". Relative imports ("from . import x") are not reported.
 */
public abstract class PythonImportCheckBase extends CheckImplementationBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		List<IToken> tokens = context.getTokens(getCodeViewOption());
		for (int i = 0; i < tokens.size(); i++) {
			if (!isStatementStart(tokens, i)) {
				continue;
			}
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.IMPORT) {
				checkImport(tokens, i + 1);
			} else if (type == ETokenType.FROM) {
				checkFromImport(tokens, i + 1);
			}
		}
	}

	/** Returns whether the token at the index starts a statement. */
	private static boolean isStatementStart(List<IToken> tokens, int index) {
		if (index == 0) {
			return true;
		}
		ETokenType previous = tokens.get(index - 1).getType();
		return previous == ETokenType.EOL || previous == ETokenType.SEMICOLON || previous == ETokenType.COLON;
	}

	/** Checks the modules of an "import" statement whose module list starts at the index. */
	private void checkImport(List<IToken> tokens, int start) {
		int position = start;
		while (true) {
			List<IToken> nameTokens = readDottedName(tokens, position);
			if (nameTokens.isEmpty()) {
				return;
			}
			position += nameTokens.size();
			reportIfIncompatible(joinNames(nameTokens), nameTokens);
			position = skipAlias(tokens, position);
			if (!hasType(tokens, position, ETokenType.COMMA)) {
				return;
			}
			position++;
		}
	}

	/** Checks a "from ... import ..." statement whose module name starts at the index. */
	private void checkFromImport(List<IToken> tokens, int start) {
		List<IToken> moduleTokens = readDottedName(tokens, start);
		int position = start + moduleTokens.size();
		if (moduleTokens.isEmpty() || !hasType(tokens, position, ETokenType.IMPORT)) {
			// relative import or incomplete statement
			return;
		}
		String module = joinNames(moduleTokens);
		if (reportIfIncompatible(module, moduleTokens)) {
			return;
		}
		position++;
		boolean parenthesized = hasType(tokens, position, ETokenType.LPAREN);
		if (parenthesized) {
			position++;
		}
		while (position < tokens.size()) {
			while (parenthesized && hasType(tokens, position, ETokenType.EOL)) {
				position++;
			}
			if (!hasType(tokens, position, ETokenType.IDENTIFIER)) {
				return;
			}
			IToken member = tokens.get(position);
			String name = module + "." + member.getText();
			if (getIncompatibleModules().contains(name)) {
				report(name, List.of(member));
			}
			position = skipAlias(tokens, position + 1);
			while (parenthesized && hasType(tokens, position, ETokenType.EOL)) {
				position++;
			}
			if (!hasType(tokens, position, ETokenType.COMMA)) {
				return;
			}
			position++;
		}
	}

	/**
	 * Reports the first of the dotted name's prefixes (e.g. "a" and "a.b" for "a.b") that is an
	 * incompatible module and returns whether there was one.
	 */
	private boolean reportIfIncompatible(String dottedName, List<IToken> nameTokens) {
		int end = dottedName.indexOf('.');
		while (true) {
			String prefix = end < 0 ? dottedName : dottedName.substring(0, end);
			if (getIncompatibleModules().contains(prefix)) {
				report(prefix, nameTokens);
				return true;
			}
			if (end < 0) {
				return false;
			}
			end = dottedName.indexOf('.', end + 1);
		}
	}

	/** Stores a finding for the incompatible import of the given name at the given tokens. */
	private void report(String name, List<IToken> tokens) {
		buildFinding(getFindingsMessagePrefix() + " incompatible import of " + MarkupUtils.formatAsSourceCode(name),
				buildLocation().forTokens(tokens)).createAndStore();
	}

	/**
	 * Returns the tokens of the dotted name (identifiers separated by dots) starting at the index;
	 * empty if there is no identifier at the index.
	 */
	private static List<IToken> readDottedName(List<IToken> tokens, int start) {
		List<IToken> nameTokens = new ArrayList<>();
		int position = start;
		while (hasType(tokens, position, ETokenType.IDENTIFIER)) {
			nameTokens.add(tokens.get(position));
			if (!hasType(tokens, position + 1, ETokenType.DOT)) {
				break;
			}
			nameTokens.add(tokens.get(position + 1));
			position += 2;
		}
		if (!nameTokens.isEmpty() && nameTokens.getLast().getType() == ETokenType.DOT) {
			nameTokens.removeLast();
		}
		return nameTokens;
	}

	/** Returns the text of the name tokens joined. */
	private static String joinNames(List<IToken> nameTokens) {
		StringBuilder name = new StringBuilder();
		for (IToken token : nameTokens) {
			name.append(token.getText());
		}
		return name.toString();
	}

	/** Returns the index after an "as alias" at the index, or the index if there is none. */
	private static int skipAlias(List<IToken> tokens, int position) {
		if (hasType(tokens, position, ETokenType.AS)) {
			return position + 2;
		}
		return position;
	}

	/** Returns whether the token at the index exists and has the given type. */
	private static boolean hasType(List<IToken> tokens, int index, ETokenType type) {
		return index < tokens.size() && tokens.get(index).getType() == type;
	}

	/** Returns the prefix of the finding messages, naming the Python version (e.g. "Python 3"). */
	protected abstract String getFindingsMessagePrefix();

	/**
	 * Returns the incompatible modules: module names (e.g. "anydbm") and qualified members of
	 * modules (e.g. "urllib2.urlopen").
	 */
	protected abstract Set<String> getIncompatibleModules();
}
