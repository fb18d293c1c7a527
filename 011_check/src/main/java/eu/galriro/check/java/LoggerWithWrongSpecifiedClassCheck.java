/*
 * Reports attributes that create a logger for a class other than the one enclosing them. Each
 * attribute in the syntax tree is scanned token by token for a getLogger call. The class-literal
 * argument of that call is read purely by token position, and its class name is compared with the
 * parent entity's name.
 */
package eu.galriro.check.java;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * In case of the creation of a logger the used class should mirror the name of
 * the class.
 */
@Check(id = "cqse-logger-with-wrong-specified-class", languages = ELanguage.JAVA, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class LoggerWithWrongSpecifiedClassCheck extends CheckImplementationBase {

	private static final String GET_LOGGER = "getLogger";

	private static final String CLASS_SUFFIX = "class";

	@Override
	public void execute() throws CheckException {

		List<ShallowEntity> attributes = ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getAbstractSyntaxTree(getCodeViewOption()),
				EShallowEntityType.ATTRIBUTE);

		for (ShallowEntity attribute : attributes) {
			processEntity(attribute);
		}

	}

	/**
	 * {@code LoggerFactory#getLogger(Class<?>)} and
	 * {@code LogManager#getLogger(Class<?>)} are collected, if the actual class
	 * name mismatches the specified class.
	 */
	private void processEntity(ShallowEntity entity) {

		UnmodifiableList<IToken> includedTokens = entity.includedTokens();
		String actualClassName = entity.getParent().getName();

		for (int i = 0; i < includedTokens.size(); i++) {
			// Matches the shape getLogger ( Foo . class ), where the class name sits two tokens
			// after getLogger and 'class' sits four after; the size test keeps index i + 4 in
			// range, so a call cut short yields no match.
			if (GET_LOGGER.equals(includedTokens.get(i).getText()) && includedTokens.size() > i + 4
					&& CLASS_SUFFIX.equals(includedTokens.get(i + 4).getText())) {

				String specifiedClassName = includedTokens.get(i + 2).getText();
				if (!specifiedClassName.equals(actualClassName)) {
					buildFinding("Logger should be specified with `" + actualClassName + ".class`",
							buildLocation().forEntity(entity))
							.createAndStore();
					// Stops after the first mismatch, so each attribute yields at most one finding
					// even when it holds several getLogger calls.
					return;
				}

			}
		}

	}

}
