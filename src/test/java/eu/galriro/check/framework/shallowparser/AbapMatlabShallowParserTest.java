/*
 * Runs the ABAP and Matlab shallow parsers from ShallowParserFactory on scanned snippets and
 * compares the printed entity tree with an expected text. The parse helper first asserts that
 * every entity at any depth is completed, then concatenates the string forms of the top-level
 * entities. Each string shows type, subtype and name, a 1-based line range, and the child entities
 * indented below their parent. Each expectation therefore fixes nesting, subtype naming and the
 * line on which each block ends.
 */
package eu.galriro.check.framework.shallowparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Tests the entities of the ABAP and Matlab shallow parsers. */
class AbapMatlabShallowParserTest {

	/** Parses the code and returns the tree description of the top-level entities. */
	private static String parse(String code, ELanguage language) throws ShallowParserException {
		List<ShallowEntity> entities = ShallowParserFactory.createParser(language)
				.parseTopLevel(ScannerUtils.getTokens(code, language, "test"));
		// An unclosed block anywhere in the tree fails here, before the text comparison.
		assertTrue(ShallowEntityTraversalUtils.getAllEntities(entities).stream().allMatch(ShallowEntity::isCompleted));
		StringBuilder result = new StringBuilder();
		// Each top-level entity's string already includes its children, so appending the top level
		// is enough.
		entities.forEach(result::append);
		return result.toString();
	}

	@Test
	void abapEntities() throws ShallowParserException {
		String code = """
				REPORT zdemo.
				START-OF-SELECTION.
				  AUTHORITY-CHECK OBJECT 'S_TCODE' ID 'TCD' FIELD 'X'.
				  IF sy-subrc <> 0.
				    BREAK-POINT.
				  ELSE.
				    PERFORM do_it.
				  ENDIF.
				  CASE lv_x.
				    WHEN 1.
				      lv_x = 2.
				  ENDCASE.
				CLASS lcl DEFINITION.
				  PUBLIC SECTION.
				    METHODS get_x RETURNING VALUE(result) TYPE i.
				    DATA gv TYPE i.
				ENDCLASS.
				CLASS lcl IMPLEMENTATION.
				  METHOD get_x.
				    TRY.
				        CALL METHOD zcl=>run.
				      CATCH cx_root.
				    ENDTRY.
				  ENDMETHOD.
				ENDCLASS.
				FORM do_it.
				ENDFORM.
				""";
		assertEquals("""
				TYPE: report: zdemo (lines 1-1)
				METHOD: start-of-selection: start-of-selection (lines 2-12)
				  STATEMENT: authority-check (lines 3-3)
				  STATEMENT: if (lines 4-5)
				    STATEMENT: break-point (lines 5-5)
				  STATEMENT: else (lines 6-8)
				    STATEMENT: perform (lines 7-7)
				  STATEMENT: case (lines 9-12)
				    META: when (lines 10-10)
				    STATEMENT: simple statement (lines 11-11)
				TYPE: class definition: lcl (lines 13-17)
				  META: visibility: public (lines 14-14)
				  METHOD: method declaration: get_x (lines 15-15)
				  ATTRIBUTE: attribute: gv (lines 16-16)
				TYPE: class implementation: lcl (lines 18-25)
				  METHOD: method: get_x (lines 19-24)
				    STATEMENT: try (lines 20-21)
				      STATEMENT: call (lines 21-21)
				    STATEMENT: catch (lines 22-23)
				METHOD: form: do_it (lines 26-27)
				""", parse(code, ELanguage.ABAP));
	}

	@Test
	void matlabEntities() throws ShallowParserException {
		String code = """
				function r = foo(x)
				% comment
				if x == 0
				  r = 1;
				elseif x > 1, r = 2;
				else
				  r = 3;
				end
				switch x
				  case 1
				    r = 4;
				  otherwise
				    r = 5;
				end
				end
				classdef Foo < handle
				  properties
				    p1 = 1;
				  end
				  methods
				    function obj = Foo(v)
				      obj.p1 = v;
				    end
				  end
				end
				""";
		assertEquals("""
				METHOD: function: foo (lines 1-15)
				  STATEMENT: if (lines 3-4)
				    STATEMENT: simple statement (lines 4-4)
				  STATEMENT: elseif (lines 5-5)
				    STATEMENT: simple statement (lines 5-5)
				  STATEMENT: else (lines 6-8)
				    STATEMENT: simple statement (lines 7-7)
				  STATEMENT: switch (lines 9-14)
				    STATEMENT: case (lines 10-11)
				      STATEMENT: simple statement (lines 11-11)
				    STATEMENT: otherwise (lines 12-13)
				      STATEMENT: simple statement (lines 13-13)
				TYPE: class: Foo (lines 16-25)
				  META: properties (lines 17-19)
				    ATTRIBUTE: attribute: p1 (lines 18-18)
				  META: methods (lines 20-24)
				    METHOD: method: Foo (lines 21-23)
				      STATEMENT: simple statement (lines 22-22)
				""", parse(code, ELanguage.MATLAB));
	}
}
