/*
 * Parses small Java and C++ snippets with the factory's shallow parser and checks the top-level
 * entities with their types, subtypes, names, 1-based start and end lines and nested children. The
 * Java case also checks that if and else become sibling entities linked by the continued flag, and
 * that a lambda body is a method entity inside its statement. It also exercises the traversal
 * helpers that walk up to a parent, look for incomplete entities and collect all statements of a
 * subtree.
 */
package eu.galriro.check.framework.shallowparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Tests the entities the shallow parsers produce for small Java and C++ snippets. */
class ShallowParserTest {

	/** Parses the text in the language. */
	private static List<ShallowEntity> parse(String text, ELanguage language) throws ShallowParserException {
		return ShallowParserFactory.createParser(language).parseTopLevel(ScannerUtils.getTokens(text, language, "t"));
	}

	/** Types, methods and nested statements with their lines in Java. */
	@Test
	void testJava() throws ShallowParserException {
		List<ShallowEntity> entities = parse("""
				import java.util.List;
				class Foo {
					private int x = 1;
					Foo() { }
					void run(List<String> l) {
						if (x > 0) {
							l.forEach(s -> { print(s); });
						} else {
							return;
						}
					}
				}
				""", ELanguage.JAVA);
		assertEquals(2, entities.size());
		assertEquals("import", entities.get(0).getSubtype());
		ShallowEntity type = entities.get(1);
		assertEquals(EShallowEntityType.TYPE, type.getType());
		assertEquals("class", type.getSubtype());
		assertEquals("Foo", type.getName());
		assertEquals(2, type.getStartLine());
		assertEquals(12, type.getEndLine());
		assertEquals(List.of("attribute", "constructor", "method"),
				type.getChildren().stream().map(ShallowEntity::getSubtype).toList());
		// Children follow source order, so index 2 is run, after the field and the constructor.
		ShallowEntity method = type.getChildren().get(2);
		ShallowEntity ifStatement = method.getChildren().get(0);
		assertEquals("if", ifStatement.getSubtype());
		assertEquals(6, ifStatement.getStartLine());
		assertEquals(8, ifStatement.getEndLine());
		assertTrue(ifStatement.isContinued());
		assertEquals("else", method.getChildren().get(1).getSubtype());
		// The lambda sits inside the forEach statement, which is the if's first child.
		ShallowEntity lambda = ifStatement.getChildren().get(0).getChildren().get(0);
		assertEquals(EShallowEntityType.METHOD, lambda.getType());
		assertEquals("lambda", lambda.getSubtype());
		assertEquals(1, lambda.getChildren().size());
		// The search walks up from the lambda through the forEach statement to the enclosing if.
		assertEquals(ifStatement, ShallowEntityTraversalUtils.findParentEntityWithSubType(lambda, "if").get());
		// A null result means every entity was closed.
		assertTrue(ShallowEntityTraversalUtils.findIncompleteEntity(entities) == null);
	}

	/** Namespaces, classes, out-of-class methods and statements in C++. */
	@Test
	void testCpp() throws ShallowParserException {
		List<ShallowEntity> entities = parse("""
				#include <vector>
				namespace ns {
				class A {
				public:
					A();
					int y;
				};
				}
				A::A() : y(0) { }
				int f(int x) {
					while (x > 0) {
						x--;
					}
					return x;
				}
				""", ELanguage.CPP);
		// The out-of-class constructor A::A and the function f are top level beside the namespace,
		// while class A nests inside the namespace.
		assertEquals(List.of("include", "namespace", "constructor", "function"),
				entities.stream().map(ShallowEntity::getSubtype).toList());
		ShallowEntity type = entities.get(1).getChildren().get(0);
		assertEquals("class", type.getSubtype());
		// The access label is a child entity in its own right, placed ahead of the members it
		// applies to.
		assertEquals(List.of("public", "constructor declaration", "attribute"),
				type.getChildren().stream().map(ShallowEntity::getSubtype).toList());
		assertEquals("A::A", entities.get(2).getName());
		ShallowEntity function = entities.get(3);
		assertEquals("f", function.getName());
		assertEquals(10, function.getStartLine());
		assertEquals(15, function.getEndLine());
		ShallowEntity loop = function.getChildren().get(0);
		assertEquals("while", loop.getSubtype());
		assertEquals(11, loop.getStartLine());
		assertEquals(13, loop.getEndLine());
		assertEquals(12, loop.getChildren().get(0).getStartLine());
		// Statements are collected depth first: the loop, then x-- inside it, then the return.
		assertEquals(List.of("while", "simple statement", "simple statement"),
				ShallowEntityTraversalUtils.listEntitiesOfType(List.of(function), EShallowEntityType.STATEMENT)
						.stream().map(ShallowEntity::getSubtype).toList());
	}
}
