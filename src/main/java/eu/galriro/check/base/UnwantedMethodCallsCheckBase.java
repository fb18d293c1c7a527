package eu.galriro.check.base;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Base class for checks reporting calls of unwanted methods. A call is an identifier followed by an
 * opening parenthesis in a statement or attribute; it is unwanted if its name, or its name together
 * with the qualifiers written before it joined by dots (e.g. {@code Thread.sleep}), is one of the
 * {@link #getUnwantedMethods() unwanted methods}.
 */
public abstract class UnwantedMethodCallsCheckBase extends CheckImplementationBase {

	/** Token types separating the parts of a qualified call. */
	private static final Set<ETokenType> QUALIFIER_SEPARATORS = EnumSet.of(ETokenType.DOT, ETokenType.SCOPE);

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		Set<String> unwantedMethods = getUnwantedMethods();
		List<ShallowEntity> entities = ShallowEntityTraversalUtils.listEntitiesOfTypes(
				context.getAbstractSyntaxTree(getCodeViewOption()),
				EnumSet.of(EShallowEntityType.STATEMENT, EShallowEntityType.ATTRIBUTE));
		for (ShallowEntity entity : entities) {
			List<IToken> tokens = entity.ownStartTokens();
			for (int i = 0; i + 1 < tokens.size(); i++) {
				if (tokens.get(i).getType() != ETokenType.IDENTIFIER || tokens.get(i + 1).getType() != ETokenType.LPAREN) {
					continue;
				}
				Optional<String> unwantedName = findUnwantedCallName(tokens, i, unwantedMethods);
				if (unwantedName.isPresent()) {
					buildFinding("Call of unwanted method `" + unwantedName.get() + "`",
							buildLocation().forToken(tokens.get(i))).createAndStore();
				}
			}
		}
	}

	/**
	 * Returns the unwanted name the call at the given index matches: the called name alone or with
	 * the qualifiers before it, shortest first.
	 */
	private static Optional<String> findUnwantedCallName(List<IToken> tokens, int nameIndex,
			Set<String> unwantedMethods) {
		String name = tokens.get(nameIndex).getText();
		int index = nameIndex;
		while (true) {
			if (unwantedMethods.contains(name)) {
				return Optional.of(name);
			}
			if (index < 2 || !QUALIFIER_SEPARATORS.contains(tokens.get(index - 1).getType())
					|| tokens.get(index - 2).getType() != ETokenType.IDENTIFIER) {
				return Optional.empty();
			}
			index -= 2;
			name = tokens.get(index).getText() + "." + name;
		}
	}

	/** Returns the names of the methods whose calls are reported. */
	protected abstract Set<String> getUnwantedMethods();
}
