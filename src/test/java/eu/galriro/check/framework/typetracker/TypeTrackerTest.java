package eu.galriro.check.framework.typetracker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Tests the {@link TypeTrackerFactory type tracker} for Java. */
class TypeTrackerTest {

	/** Java code where a local variable shadows a field of the same name. */
	private static final String CODE = """
			class Shadowing {
				private String value;
				void run() {
					before(value);
					int value = 42;
					after(value);
				}
			}
			""";

	/**
	 * Before its declaration, the name resolves to the field; after it, to the local variable
	 * shadowing the field.
	 */
	@Test
	void localVariableShadowsFieldFromItsDeclarationOn() throws ShallowParserException {
		List<IToken> tokens = ScannerUtils.getTokens(CODE, ELanguage.JAVA, "Shadowing.java");
		List<ShallowEntity> entities = ShallowParserFactory.createParser(ELanguage.JAVA).parseTopLevel(tokens);
		ITypeResolution resolution = TypeTrackerFactory.createTypeTracker(ELanguage.JAVA)
				.createTypeResolution(entities, new ScopedTypeLookup());

		ShallowEntity before = findStatement(entities, "before");
		ShallowEntity after = findStatement(entities, "after");

		TypedVariable field = resolution.getTypeLookup(before).getTypeInfo("value");
		TypedVariable local = resolution.getTypeLookup(after).getTypeInfo("value");
		assertEquals("String", field.getTypeName());
		assertEquals(EShallowEntityType.ATTRIBUTE, field.getDeclaringEntity().getType());
		assertEquals("int", local.getTypeName());
		assertEquals("local variable", local.getDeclaringEntity().getSubtype());
	}

	/** Returns the statement whose first token has the given text. */
	private static ShallowEntity findStatement(List<ShallowEntity> entities, String firstTokenText) {
		return ShallowEntityTraversalUtils.listEntitiesOfType(entities, EShallowEntityType.STATEMENT).stream()
				.filter(statement -> statement.ownStartTokens().getFirst().getText().equals(firstTokenText))
				.findFirst().orElseThrow();
	}
}
