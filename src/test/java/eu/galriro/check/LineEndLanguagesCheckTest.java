package eu.galriro.check;

import static eu.galriro.check.CheckTestUtils.assertSingleFinding;
import static eu.galriro.check.CheckTestUtils.runCheck;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.ShallowParserException;

import org.junit.jupiter.api.Test;

/**
 * Runs checks working on shallow entities on the languages whose statements may end at a line end
 * (Kotlin, Swift, Go, Groovy, Xtend, Gosu).
 */
class LineEndLanguagesCheckTest {

	/** The message of the check reporting "if (false)". */
	private static final String IF_FALSE_MESSAGE = "Do not use if statements to disable code";

	/** The message of the check reporting "if (true)". */
	private static final String IF_TRUE_MESSAGE = "Conditional expressions of the form `if (true...` should be avoided";

	/** Disabled code is found after statements without semicolons, lambdas and "when" entries. */
	@Test
	void testIfFalseInKotlinGroovyAndGosu() throws CheckException, ShallowParserException {
		String kotlin = """
				class Foo(val a: Int) {
				    val size: Int
				        get() = a * 2

				    fun run() {
				        val y = list.filter { it > 0 }
				            .map { it * 2 }
				        when (a) {
				            1, 2 -> println("small")
				            else -> println("big")
				        }
				        if (false) {
				            println("dead")
				        }
				    }
				}
				""";
		assertSingleFinding(runCheck("cqse-clike-no-if-zero-or-false", "Foo.kt", ELanguage.KOTLIN, kotlin),
				IF_FALSE_MESSAGE, 12);

		String groovy = """
				def greet(name) {
				    [1, 2].each { x ->
				        println x
				    }
				    if (false) {
				        println "dead"
				    }
				}
				""";
		assertSingleFinding(runCheck("cqse-clike-no-if-zero-or-false", "greet.groovy", ELanguage.GROOVY, groovy),
				IF_FALSE_MESSAGE, 5);

		String gosu = """
				class Foo {
				  var _name : String as Name

				  function run(x : int) : String {
				    var y = x
				    if (false && y > 0) {
				      print("dead")
				    }
				    return _name
				  }
				}
				""";
		assertSingleFinding(runCheck("cqse-clike-no-if-zero-or-false", "Foo.gs", ELanguage.GOSU, gosu),
				IF_FALSE_MESSAGE, 6);
	}

	/** "if (true)" is found in Swift (with guard, computed properties, closures) and Xtend. */
	@Test
	void testIfTrueInSwiftAndXtend() throws CheckException, ShallowParserException {
		String swift = """
				struct Point {
				    var x: Int
				    var norm: Int {
				        return x * x
				    }

				    mutating func move(by d: Int) {
				        guard d > 0 else {
				            return
				        }
				        let sorted = [3, 1].sorted { $0 < $1 }
				        if (true) {
				            x += d
				        }
				    }
				}
				""";
		assertSingleFinding(runCheck("cqse-clike-avoid-if-true", "Point.swift", ELanguage.SWIFT, swift),
				IF_TRUE_MESSAGE, 12);

		String xtend = """
				class Foo {
				    def void run(int x) {
				        val y = if (x > 0) 1 else 2
				        if (true) {
				            println(y)
				        } else println("never")
				    }
				}
				""";
		assertSingleFinding(runCheck("cqse-clike-avoid-if-true", "Foo.xtend", ELanguage.XTEND, xtend),
				IF_TRUE_MESSAGE, 4);
	}

	/** A Go loop header without parentheses keeps its three parts for the jumbled loop check. */
	@Test
	void testJumbledLoopInGo() throws CheckException, ShallowParserException {
		String go = """
				package main

				func run() {
					for i := 0; i < 10; i++ {
						for j := 0; j < 10; i++ {
							fmt.Println(i, j)
						}
					}
				}
				""";
		assertSingleFinding(runCheck("cqse-avoid-jumbled-for-loop-modifications", "main.go", ELanguage.GO, go, true),
				"Avoid jumbled loop modifications (jumbled variable: i)", 5);
	}

	/** Self assignments are found in Kotlin, but the declaration "var y = y" in Swift is no assignment. */
	@Test
	void testSelfAssignmentInKotlinAndSwift() throws CheckException, ShallowParserException {
		String kotlin = """
				fun run(a: Int) {
				    var x = a
				    x = x
				}
				""";
		assertSingleFinding(
				runCheck("cqse-avoid-variable-assignment-to-itself", "run.kt", ELanguage.KOTLIN, kotlin, true),
				"`x` is assigned to itself", 3);

		String swift = """
				func run(a: Int) {
				    var y = y
				    var b = a
				    b = b
				}
				""";
		assertSingleFinding(
				runCheck("cqse-avoid-variable-assignment-to-itself", "run.swift", ELanguage.SWIFT, swift, true),
				"`b` is assigned to itself", 4);
	}
}
