package eu.galriro.check.framework.scanner;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The types of the tokens produced by the scanners. Each type belongs to one {@link ETokenClass}.
 * Keyword types are named after the upper-cased keyword text (with '-' replaced by '_'), so
 * scanners and callers can map keyword texts to types by name.
 */
public enum ETokenType implements ITokenMatcher {
	/** Token type {@code ABAPDOC_TAG}. */
	ABAPDOC_TAG(ETokenClass.SPECIAL),

	/** Token type {@code ABSTRACT}. */
	ABSTRACT(ETokenClass.KEYWORD),

	/** Token type {@code ACCEPT}. */
	ACCEPT(ETokenClass.KEYWORD),

	/** Token type {@code ADD}. */
	ADD(ETokenClass.KEYWORD),

	/** Token type {@code ALGORITHM}. */
	ALGORITHM(ETokenClass.KEYWORD),

	/** Token type {@code ALGORITHM_BLOCK}. */
	ALGORITHM_BLOCK(ETokenClass.KEYWORD),

	/** Token type {@code ALIASES}. */
	ALIASES(ETokenClass.KEYWORD),

	/** Token type {@code ALIGNAS}. */
	ALIGNAS(ETokenClass.KEYWORD),

	/** Token type {@code ALIGNOF}. */
	ALIGNOF(ETokenClass.KEYWORD),

	/** Token type {@code ALL}. */
	ALL(ETokenClass.KEYWORD),

	/** Token type {@code ALTER}. */
	ALTER(ETokenClass.KEYWORD),

	/** Token type {@code AMDP}. */
	AMDP(ETokenClass.KEYWORD),

	/** Token type {@code AND}. */
	AND(ETokenClass.OPERATOR),

	/** Token type {@code ANDAND}. */
	ANDAND(ETokenClass.OPERATOR),

	/** Token type {@code ANDEQ}. */
	ANDEQ(ETokenClass.OPERATOR),

	/** Token type {@code ANNOTATION}. */
	ANNOTATION(ETokenClass.SPECIAL),

	/** Token type {@code ANY}. */
	ANY(ETokenClass.KEYWORD),

	/** Token type {@code APPEND}. */
	APPEND(ETokenClass.KEYWORD),

	/** Token type {@code ARRAY_SEPARATOR}. */
	ARRAY_SEPARATOR(ETokenClass.DELIMITER),

	/** Token type {@code ARROW}. */
	ARROW(ETokenClass.OPERATOR),

	/** Token type {@code ARROWSTAR}. */
	ARROWSTAR(ETokenClass.OPERATOR),

	/** Token type {@code AS}. */
	AS(ETokenClass.KEYWORD),

	/** Token type {@code ASC}. */
	ASC(ETokenClass.KEYWORD),

	/** Token type {@code ASSERT}. */
	ASSERT(ETokenClass.KEYWORD),

	/** Token type {@code ASSIGNED}. */
	ASSIGNED(ETokenClass.KEYWORD),

	/** Token type {@code ASSIGNMENT}. */
	ASSIGNMENT(ETokenClass.OPERATOR),

	/** Token type {@code ASSOCIATION}. */
	ASSOCIATION(ETokenClass.KEYWORD),

	/** Token type {@code ASYNC}. */
	ASYNC(ETokenClass.KEYWORD),

	/** Token type {@code AT}. */
	AT(ETokenClass.KEYWORD),

	/** Token type {@code ATTRIBUTE}. */
	ATTRIBUTE(ETokenClass.KEYWORD),

	/** Token type {@code AT_OPERATOR}. */
	AT_OPERATOR(ETokenClass.OPERATOR),

	/** Token type {@code AUTHORITY_CHECK}. */
	AUTHORITY_CHECK(ETokenClass.KEYWORD),

	/** Token type {@code AUTO}. */
	AUTO(ETokenClass.KEYWORD),

	/** Token type {@code AWAIT}. */
	AWAIT(ETokenClass.KEYWORD),

	/** Token type {@code BACKSLASH}. */
	BACKSLASH(ETokenClass.OPERATOR),

	/** Token type {@code BACKTICK_STRING_LITERAL}. */
	BACKTICK_STRING_LITERAL(ETokenClass.LITERAL),

	/** Token type {@code BADI}. */
	BADI(ETokenClass.KEYWORD),

	/** Token type {@code BASE}. */
	BASE(ETokenClass.KEYWORD),

	/** Token type {@code BEGIN}. */
	BEGIN(ETokenClass.KEYWORD),

	/** Token type {@code BETWEEN}. */
	BETWEEN(ETokenClass.KEYWORD),

	/** Token type {@code BIT_NOT}. */
	BIT_NOT(ETokenClass.OPERATOR),

	/** Token type {@code BODY}. */
	BODY(ETokenClass.KEYWORD),

	/** Token type {@code BOOL}. */
	BOOL(ETokenClass.KEYWORD),

	/** Token type {@code BOOLEAN}. */
	BOOLEAN(ETokenClass.KEYWORD),

	/** Token type {@code BOOLEAN_LITERAL}. */
	BOOLEAN_LITERAL(ETokenClass.LITERAL),

	/** Token type {@code BOUND}. */
	BOUND(ETokenClass.KEYWORD),

	/** Token type {@code BREAK}. */
	BREAK(ETokenClass.KEYWORD),

	/** Token type {@code BREAKIF}. */
	BREAKIF(ETokenClass.KEYWORD),

	/** Token type {@code BULK}. */
	BULK(ETokenClass.KEYWORD),

	/** Token type {@code BY}. */
	BY(ETokenClass.KEYWORD),

	/** Token type {@code BYTE}. */
	BYTE(ETokenClass.KEYWORD),

	/** Token type {@code CALL}. */
	CALL(ETokenClass.KEYWORD),

	/** Token type {@code CANCEL}. */
	CANCEL(ETokenClass.KEYWORD),

	/** Token type {@code CASE}. */
	CASE(ETokenClass.KEYWORD),

	/** Token type {@code CAST}. */
	CAST(ETokenClass.KEYWORD),

	/** Token type {@code CATCH}. */
	CATCH(ETokenClass.KEYWORD),

	/** Token type {@code CHANGING}. */
	CHANGING(ETokenClass.KEYWORD),

	/** Token type {@code CHAR}. */
	CHAR(ETokenClass.KEYWORD),

	/** Token type {@code CHAR16_T}. */
	CHAR16_T(ETokenClass.KEYWORD),

	/** Token type {@code CHAR32_T}. */
	CHAR32_T(ETokenClass.KEYWORD),

	/** Token type {@code CHARACTER_LITERAL}. */
	CHARACTER_LITERAL(ETokenClass.LITERAL),

	/** Token type {@code CHECK}. */
	CHECK(ETokenClass.KEYWORD),

	/** Token type {@code CHECKED}. */
	CHECKED(ETokenClass.KEYWORD),

	/** Token type {@code CLASS}. */
	CLASS(ETokenClass.KEYWORD),

	/** Token type {@code CLASSDEF}. */
	CLASSDEF(ETokenClass.KEYWORD),

	/** Token type {@code CLASS_DATA}. */
	CLASS_DATA(ETokenClass.KEYWORD),

	/** Token type {@code CLASS_LITERAL}. */
	CLASS_LITERAL(ETokenClass.LITERAL),

	/** Token type {@code CLASS_METHODS}. */
	CLASS_METHODS(ETokenClass.KEYWORD),

	/** Token type {@code CLEANUP}. */
	CLEANUP(ETokenClass.KEYWORD),

	/** Token type {@code CLEAR}. */
	CLEAR(ETokenClass.KEYWORD),

	/** Token type {@code CLIENT}. */
	CLIENT(ETokenClass.KEYWORD),

	/** Token type {@code CLOSE}. */
	CLOSE(ETokenClass.KEYWORD),

	/** Token type {@code COLLECT}. */
	COLLECT(ETokenClass.KEYWORD),

	/** Token type {@code COLON}. */
	COLON(ETokenClass.DELIMITER),

	/** Token type {@code COLON_EQ}. */
	COLON_EQ(ETokenClass.OPERATOR),

	/** Token type {@code COMMA}. */
	COMMA(ETokenClass.DELIMITER),

	/** Token type {@code COMMENT}. */
	COMMENT(ETokenClass.COMMENT),

	/** Token type {@code COMMIT}. */
	COMMIT(ETokenClass.KEYWORD),

	/** Token type {@code COMP}. */
	COMP(ETokenClass.OPERATOR),

	/** Token type {@code COMPOSITION}. */
	COMPOSITION(ETokenClass.KEYWORD),

	/** Token type {@code COMPUTE}. */
	COMPUTE(ETokenClass.KEYWORD),

	/** Token type {@code CONCATENATE}. */
	CONCATENATE(ETokenClass.KEYWORD),

	/** Token type {@code CONCATENATION}. */
	CONCATENATION(ETokenClass.OPERATOR),

	/** Token type {@code CONCEPT}. */
	CONCEPT(ETokenClass.KEYWORD),

	/** Token type {@code CONDENSE}. */
	CONDENSE(ETokenClass.KEYWORD),

	/** Token type {@code CONST}. */
	CONST(ETokenClass.KEYWORD),

	/** Token type {@code CONSTANT}. */
	CONSTANT(ETokenClass.KEYWORD),

	/** Token type {@code CONSTANTS}. */
	CONSTANTS(ETokenClass.KEYWORD),

	/** Token type {@code CONSTEXPR}. */
	CONSTEXPR(ETokenClass.KEYWORD),

	/** Token type {@code CONST_CAST}. */
	CONST_CAST(ETokenClass.KEYWORD),

	/** Token type {@code CONTINUE}. */
	CONTINUE(ETokenClass.KEYWORD),

	/** Token type {@code CONTINUEIF}. */
	CONTINUEIF(ETokenClass.KEYWORD),

	/** Token type {@code CO_AWAIT}. */
	CO_AWAIT(ETokenClass.KEYWORD),

	/** Token type {@code CO_RETURN}. */
	CO_RETURN(ETokenClass.KEYWORD),

	/** Token type {@code CO_YIELD}. */
	CO_YIELD(ETokenClass.KEYWORD),

	/** Token type {@code CRATE}. */
	CRATE(ETokenClass.KEYWORD),

	/** Token type {@code CREATE}. */
	CREATE(ETokenClass.KEYWORD),

	/** Token type {@code CROSS}. */
	CROSS(ETokenClass.KEYWORD),

	/** Token type {@code CROSS_JOIN}. */
	CROSS_JOIN(ETokenClass.KEYWORD),

	/** Token type {@code CURSOR}. */
	CURSOR(ETokenClass.KEYWORD),

	/** Token type {@code CUSTOMER_FUNCTION}. */
	CUSTOMER_FUNCTION(ETokenClass.KEYWORD),

	/** Token type {@code DATA}. */
	DATA(ETokenClass.KEYWORD),

	/** Token type {@code DATABASE}. */
	DATABASE(ETokenClass.KEYWORD),

	/** Token type {@code DATASET}. */
	DATASET(ETokenClass.KEYWORD),

	/** Token type {@code DEBUGGER}. */
	DEBUGGER(ETokenClass.KEYWORD),

	/** Token type {@code DECIMAL}. */
	DECIMAL(ETokenClass.KEYWORD),

	/** Token type {@code DECLARE}. */
	DECLARE(ETokenClass.KEYWORD),

	/** Token type {@code DECLTYPE}. */
	DECLTYPE(ETokenClass.KEYWORD),

	/** Token type {@code DEF}. */
	DEF(ETokenClass.KEYWORD),

	/** Token type {@code DEFAULT}. */
	DEFAULT(ETokenClass.KEYWORD),

	/** Token type {@code DEFINE}. */
	DEFINE(ETokenClass.KEYWORD),

	/** Token type {@code DEFINITION}. */
	DEFINITION(ETokenClass.KEYWORD),

	/** Token type {@code DEL}. */
	DEL(ETokenClass.KEYWORD),

	/** Token type {@code DELEGATE}. */
	DELEGATE(ETokenClass.KEYWORD),

	/** Token type {@code DELETE}. */
	DELETE(ETokenClass.KEYWORD),

	/** Token type {@code DESC}. */
	DESC(ETokenClass.KEYWORD),

	/** Token type {@code DESCRIBE}. */
	DESCRIBE(ETokenClass.KEYWORD),

	/** Token type {@code DIALOG}. */
	DIALOG(ETokenClass.KEYWORD),

	/** Token type {@code DISPLAY}. */
	DISPLAY(ETokenClass.KEYWORD),

	/** Token type {@code DISTINCT}. */
	DISTINCT(ETokenClass.KEYWORD),

	/** Token type {@code DIV}. */
	DIV(ETokenClass.OPERATOR),

	/** Token type {@code DIVEQ}. */
	DIVEQ(ETokenClass.OPERATOR),

	/** Token type {@code DIVIDE}. */
	DIVIDE(ETokenClass.KEYWORD),

	/** Token type {@code DIVISION}. */
	DIVISION(ETokenClass.KEYWORD),

	/** Token type {@code DO}. */
	DO(ETokenClass.KEYWORD),

	/** Token type {@code DOCUMENTATION_COMMENT}. */
	DOCUMENTATION_COMMENT(ETokenClass.COMMENT),

	/** Token type {@code DOT}. */
	DOT(ETokenClass.DELIMITER),

	/** Token type {@code DOTEQ}. */
	DOTEQ(ETokenClass.OPERATOR),

	/** Token type {@code DOUBLE}. */
	DOUBLE(ETokenClass.KEYWORD),

	/** Token type {@code DOUBLE_ARROW}. */
	DOUBLE_ARROW(ETokenClass.OPERATOR),

	/** Token type {@code DOUBLE_COLON}. */
	DOUBLE_COLON(ETokenClass.OPERATOR),

	/** Token type {@code DOUBLE_DOT}. */
	DOUBLE_DOT(ETokenClass.OPERATOR),

	/** Token type {@code DOUBLE_DOT_LT}. */
	DOUBLE_DOT_LT(ETokenClass.OPERATOR),

	/** Token type {@code DOUBLE_EXCLAMATION}. */
	DOUBLE_EXCLAMATION(ETokenClass.OPERATOR),

	/** Token type {@code DOUBLE_QUESTION}. */
	DOUBLE_QUESTION(ETokenClass.OPERATOR),

	/** Token type {@code DOWNTO}. */
	DOWNTO(ETokenClass.KEYWORD),

	/** Token type {@code DROP}. */
	DROP(ETokenClass.KEYWORD),

	/** Token type {@code DYNAMIC}. */
	DYNAMIC(ETokenClass.KEYWORD),

	/** Token type {@code DYNAMIC_CAST}. */
	DYNAMIC_CAST(ETokenClass.KEYWORD),

	/** Token type {@code ELIF}. */
	ELIF(ETokenClass.KEYWORD),

	/** Token type {@code ELLIPSIS}. */
	ELLIPSIS(ETokenClass.OPERATOR),

	/** Token type {@code ELSE}. */
	ELSE(ETokenClass.KEYWORD),

	/** Token type {@code ELSEIF}. */
	ELSEIF(ETokenClass.KEYWORD),

	/** Token type {@code ELSIF}. */
	ELSIF(ETokenClass.KEYWORD),

	/** Token type {@code ELVIS}. */
	ELVIS(ETokenClass.OPERATOR),

	/** Token type {@code END}. */
	END(ETokenClass.KEYWORD),

	/** Token type {@code ENDAT}. */
	ENDAT(ETokenClass.KEYWORD),

	/** Token type {@code ENDCASE}. */
	ENDCASE(ETokenClass.KEYWORD),

	/** Token type {@code ENDCLASS}. */
	ENDCLASS(ETokenClass.KEYWORD),

	/** Token type {@code ENDDO}. */
	ENDDO(ETokenClass.KEYWORD),

	/** Token type {@code ENDEXEC}. */
	ENDEXEC(ETokenClass.KEYWORD),

	/** Token type {@code ENDFORM}. */
	ENDFORM(ETokenClass.KEYWORD),

	/** Token type {@code ENDFUNCTION}. */
	ENDFUNCTION(ETokenClass.KEYWORD),

	/** Token type {@code ENDIF}. */
	ENDIF(ETokenClass.KEYWORD),

	/** Token type {@code ENDINTERFACE}. */
	ENDINTERFACE(ETokenClass.KEYWORD),

	/** Token type {@code ENDLOOP}. */
	ENDLOOP(ETokenClass.KEYWORD),

	/** Token type {@code ENDMETHOD}. */
	ENDMETHOD(ETokenClass.KEYWORD),

	/** Token type {@code ENDMODULE}. */
	ENDMODULE(ETokenClass.KEYWORD),

	/** Token type {@code ENDSCRIPT}. */
	ENDSCRIPT(ETokenClass.KEYWORD),

	/** Token type {@code ENDSELECT}. */
	ENDSELECT(ETokenClass.KEYWORD),

	/** Token type {@code ENDTRY}. */
	ENDTRY(ETokenClass.KEYWORD),

	/** Token type {@code ENDWHILE}. */
	ENDWHILE(ETokenClass.KEYWORD),

	/** Token type {@code END_EVALUATE}. */
	END_EVALUATE(ETokenClass.KEYWORD),

	/** Token type {@code END_EXEC}. */
	END_EXEC(ETokenClass.KEYWORD),

	/** Token type {@code END_IF}. */
	END_IF(ETokenClass.KEYWORD),

	/** Token type {@code END_OF_LINE_COMMENT}. */
	END_OF_LINE_COMMENT(ETokenClass.COMMENT),

	/** Token type {@code END_OF_PAGE}. */
	END_OF_PAGE(ETokenClass.KEYWORD),

	/** Token type {@code END_OF_SELECTION}. */
	END_OF_SELECTION(ETokenClass.KEYWORD),

	/** Token type {@code END_PERFORM}. */
	END_PERFORM(ETokenClass.KEYWORD),

	/** Token type {@code END_SEARCH}. */
	END_SEARCH(ETokenClass.KEYWORD),

	/** Token type {@code ENUM}. */
	ENUM(ETokenClass.KEYWORD),

	/** Token type {@code EOL}. */
	EOL(ETokenClass.WHITESPACE),

	/** Token type {@code EQ}. */
	EQ(ETokenClass.OPERATOR),

	/** Token type {@code EQEQ}. */
	EQEQ(ETokenClass.OPERATOR),

	/** Token type {@code EQEQEQ}. */
	EQEQEQ(ETokenClass.OPERATOR),

	/** Token type {@code EQGT}. */
	EQGT(ETokenClass.OPERATOR),

	/** Token type {@code EQUIV}. */
	EQUIV(ETokenClass.OPERATOR),

	/** Token type {@code EQ_EQ}. */
	EQ_EQ(ETokenClass.OPERATOR),

	/** Token type {@code EVALUATE}. */
	EVALUATE(ETokenClass.KEYWORD),

	/** Token type {@code EVENT}. */
	EVENT(ETokenClass.KEYWORD),

	/** Token type {@code EVENTS}. */
	EVENTS(ETokenClass.KEYWORD),

	/** Token type {@code EXCEPT}. */
	EXCEPT(ETokenClass.KEYWORD),

	/** Token type {@code EXCEPTION}. */
	EXCEPTION(ETokenClass.KEYWORD),

	/** Token type {@code EXCEPTIONS}. */
	EXCEPTIONS(ETokenClass.KEYWORD),

	/** Token type {@code EXEC}. */
	EXEC(ETokenClass.KEYWORD),

	/** Token type {@code EXECUTE}. */
	EXECUTE(ETokenClass.KEYWORD),

	/** Token type {@code EXISTS}. */
	EXISTS(ETokenClass.KEYWORD),

	/** Token type {@code EXIT}. */
	EXIT(ETokenClass.KEYWORD),

	/** Token type {@code EXPLICIT}. */
	EXPLICIT(ETokenClass.KEYWORD),

	/** Token type {@code EXPONENTIATION}. */
	EXPONENTIATION(ETokenClass.OPERATOR),

	/** Token type {@code EXPORT}. */
	EXPORT(ETokenClass.KEYWORD),

	/** Token type {@code EXPORTING}. */
	EXPORTING(ETokenClass.KEYWORD),

	/** Token type {@code EXTENDS}. */
	EXTENDS(ETokenClass.KEYWORD),

	/** Token type {@code EXTERN}. */
	EXTERN(ETokenClass.KEYWORD),

	/** Token type {@code FALSE}. */
	FALSE(ETokenClass.KEYWORD),

	/** Token type {@code FETCH}. */
	FETCH(ETokenClass.KEYWORD),

	/** Token type {@code FIELD}. */
	FIELD(ETokenClass.KEYWORD),

	/** Token type {@code FIELD_SYMBOLS}. */
	FIELD_SYMBOLS(ETokenClass.KEYWORD),

	/** Token type {@code FILTER}. */
	FILTER(ETokenClass.KEYWORD),

	/** Token type {@code FINAL}. */
	FINAL(ETokenClass.KEYWORD),

	/** Token type {@code FINALLY}. */
	FINALLY(ETokenClass.KEYWORD),

	/** Token type {@code FIND}. */
	FIND(ETokenClass.KEYWORD),

	/** Token type {@code FIXED}. */
	FIXED(ETokenClass.KEYWORD),

	/** Token type {@code FLOAT}. */
	FLOAT(ETokenClass.KEYWORD),

	/** Token type {@code FLOATING_POINT_LITERAL}. */
	FLOATING_POINT_LITERAL(ETokenClass.LITERAL),

	/** Token type {@code FLOOR_DIV}. */
	FLOOR_DIV(ETokenClass.OPERATOR),

	/** Token type {@code FOR}. */
	FOR(ETokenClass.KEYWORD),

	/** Token type {@code FOREACH}. */
	FOREACH(ETokenClass.KEYWORD),

	/** Token type {@code FORM}. */
	FORM(ETokenClass.KEYWORD),

	/** Token type {@code FREE}. */
	FREE(ETokenClass.KEYWORD),

	/** Token type {@code FRIEND}. */
	FRIEND(ETokenClass.KEYWORD),

	/** Token type {@code FROM}. */
	FROM(ETokenClass.KEYWORD),

	/** Token type {@code FUNC}. */
	FUNC(ETokenClass.KEYWORD),

	/** Token type {@code FUNCTION}. */
	FUNCTION(ETokenClass.KEYWORD),

	/** Token type {@code FUNCTION_BLOCK}. */
	FUNCTION_BLOCK(ETokenClass.KEYWORD),

	/** Token type {@code GE}. */
	GE(ETokenClass.KEYWORD),

	/** Token type {@code GENERATE}. */
	GENERATE(ETokenClass.KEYWORD),

	/** Token type {@code GET}. */
	GET(ETokenClass.KEYWORD),

	/** Token type {@code GLOBAL}. */
	GLOBAL(ETokenClass.KEYWORD),

	/** Token type {@code GO}. */
	GO(ETokenClass.KEYWORD),

	/** Token type {@code GOBACK}. */
	GOBACK(ETokenClass.KEYWORD),

	/** Token type {@code GOTO}. */
	GOTO(ETokenClass.KEYWORD),

	/** Token type {@code GROUP}. */
	GROUP(ETokenClass.KEYWORD),

	/** Token type {@code GT}. */
	GT(ETokenClass.OPERATOR),

	/** Token type {@code GTEQ}. */
	GTEQ(ETokenClass.OPERATOR),

	/** Token type {@code GUARD}. */
	GUARD(ETokenClass.KEYWORD),

	/** Token type {@code HASH}. */
	HASH(ETokenClass.OPERATOR),

	/** Token type {@code HASHED}. */
	HASHED(ETokenClass.KEYWORD),

	/** Token type {@code HAVING}. */
	HAVING(ETokenClass.KEYWORD),

	/** Token type {@code ID}. */
	ID(ETokenClass.KEYWORD),

	/** Token type {@code IDENTIFIER}. */
	IDENTIFIER(ETokenClass.IDENTIFIER),

	/** Token type {@code IF}. */
	IF(ETokenClass.KEYWORD),

	/** Token type {@code ILLEGAL_CHARACTER}. */
	ILLEGAL_CHARACTER(ETokenClass.ERROR),

	/** Token type {@code IMAGINARY_LITERAL}. */
	IMAGINARY_LITERAL(ETokenClass.LITERAL),

	/** Token type {@code IMPLEMENTATION}. */
	IMPLEMENTATION(ETokenClass.KEYWORD),

	/** Token type {@code IMPLEMENTS}. */
	IMPLEMENTS(ETokenClass.KEYWORD),

	/** Token type {@code IMPLICIT}. */
	IMPLICIT(ETokenClass.KEYWORD),

	/** Token type {@code IMPORT}. */
	IMPORT(ETokenClass.KEYWORD),

	/** Token type {@code IMPORTING}. */
	IMPORTING(ETokenClass.KEYWORD),

	/** Token type {@code IMPORTS}. */
	IMPORTS(ETokenClass.KEYWORD),

	/** Token type {@code IN}. */
	IN(ETokenClass.KEYWORD),

	/** Token type {@code INCLUDE}. */
	INCLUDE(ETokenClass.KEYWORD),

	/** Token type {@code INDEX}. */
	INDEX(ETokenClass.KEYWORD),

	/** Token type {@code INHERITING}. */
	INHERITING(ETokenClass.KEYWORD),

	/** Token type {@code INHERITS}. */
	INHERITS(ETokenClass.KEYWORD),

	/** Token type {@code INITIAL}. */
	INITIAL(ETokenClass.KEYWORD),

	/** Token type {@code INITIALIZATION}. */
	INITIALIZATION(ETokenClass.KEYWORD),

	/** Token type {@code INITIALIZE}. */
	INITIALIZE(ETokenClass.KEYWORD),

	/** Token type {@code INLINE}. */
	INLINE(ETokenClass.KEYWORD),

	/** Token type {@code INSERT}. */
	INSERT(ETokenClass.KEYWORD),

	/** Token type {@code INSPECT}. */
	INSPECT(ETokenClass.KEYWORD),

	/** Token type {@code INSTANCEOF}. */
	INSTANCEOF(ETokenClass.KEYWORD),

	/** Token type {@code INT}. */
	INT(ETokenClass.KEYWORD),

	/** Token type {@code INTEGER_DIV}. */
	INTEGER_DIV(ETokenClass.OPERATOR),

	/** Token type {@code INTEGER_LITERAL}. */
	INTEGER_LITERAL(ETokenClass.LITERAL),

	/** Token type {@code INTERFACE}. */
	INTERFACE(ETokenClass.KEYWORD),

	/** Token type {@code INTERFACES}. */
	INTERFACES(ETokenClass.KEYWORD),

	/** Token type {@code INTERNAL}. */
	INTERNAL(ETokenClass.KEYWORD),

	/** Token type {@code INTO}. */
	INTO(ETokenClass.KEYWORD),

	/** Token type {@code IS}. */
	IS(ETokenClass.KEYWORD),

	/** Token type {@code IS_NOT}. */
	IS_NOT(ETokenClass.OPERATOR),

	/** Token type {@code JOIN}. */
	JOIN(ETokenClass.KEYWORD),

	/** Token type {@code JSX}: a JSX (markup) section in JavaScript or TypeScript code. */
	JSX(ETokenClass.LITERAL),

	/** Token type {@code KEY}. */
	KEY(ETokenClass.KEYWORD),

	/** Token type {@code KEYOF}. */
	KEYOF(ETokenClass.KEYWORD),

	/** Token type {@code LAMBDA}. */
	LAMBDA(ETokenClass.KEYWORD),

	/** Token type {@code LANGUAGE}. */
	LANGUAGE(ETokenClass.KEYWORD),

	/** Token type {@code LBRACE}. */
	LBRACE(ETokenClass.DELIMITER),

	/** Token type {@code LBRACK}. */
	LBRACK(ETokenClass.DELIMITER),

	/** Token type {@code LE}. */
	LE(ETokenClass.KEYWORD),

	/** Token type {@code LEAVE}. */
	LEAVE(ETokenClass.KEYWORD),

	/** Token type {@code LEFT_ARROW}. */
	LEFT_ARROW(ETokenClass.OPERATOR),

	/** Token type {@code LET}. */
	LET(ETokenClass.KEYWORD),

	/** Token type {@code LIKE}. */
	LIKE(ETokenClass.KEYWORD),

	/** Token type {@code LIMIT}. */
	LIMIT(ETokenClass.KEYWORD),

	/** Token type {@code LINE}. */
	LINE(ETokenClass.KEYWORD),

	/** Token type {@code LINE_SELECTION}. */
	LINE_SELECTION(ETokenClass.KEYWORD),

	/** Token type {@code LOAD_OF_PROGRAM}. */
	LOAD_OF_PROGRAM(ETokenClass.KEYWORD),

	/** Token type {@code LOCK}. */
	LOCK(ETokenClass.KEYWORD),

	/** Token type {@code LONG}. */
	LONG(ETokenClass.KEYWORD),

	/** Token type {@code LOOP}. */
	LOOP(ETokenClass.KEYWORD),

	/** Token type {@code LPAREN}. */
	LPAREN(ETokenClass.DELIMITER),

	/** Token type {@code LSHIFT}. */
	LSHIFT(ETokenClass.OPERATOR),

	/** Token type {@code LSHIFTEQ}. */
	LSHIFTEQ(ETokenClass.OPERATOR),

	/** Token type {@code LT}. */
	LT(ETokenClass.OPERATOR),

	/** Token type {@code LTEQ}. */
	LTEQ(ETokenClass.OPERATOR),

	/** Token type {@code MACRO_RULES}. */
	MACRO_RULES(ETokenClass.KEYWORD),

	/** Token type {@code MATRIX_RIGHT_DIV}. */
	MATRIX_RIGHT_DIV(ETokenClass.OPERATOR),

	/** Token type {@code MERGE}. */
	MERGE(ETokenClass.KEYWORD),

	/** Token type {@code MESSAGE}. */
	MESSAGE(ETokenClass.KEYWORD),

	/** Token type {@code METHOD}. */
	METHOD(ETokenClass.KEYWORD),

	/** Token type {@code METHODS}. */
	METHODS(ETokenClass.KEYWORD),

	/** Token type {@code MINUS}. */
	MINUS(ETokenClass.OPERATOR),

	/** Token type {@code MINUSEQ}. */
	MINUSEQ(ETokenClass.OPERATOR),

	/** Token type {@code MINUSMINUS}. */
	MINUSMINUS(ETokenClass.OPERATOR),

	/** Token type {@code MOD}. */
	MOD(ETokenClass.OPERATOR),

	/** Token type {@code MODEQ}. */
	MODEQ(ETokenClass.OPERATOR),

	/** Token type {@code MODIFY}. */
	MODIFY(ETokenClass.KEYWORD),

	/** Token type {@code MODULE}. */
	MODULE(ETokenClass.KEYWORD),

	/** Token type {@code MOVE}. */
	MOVE(ETokenClass.KEYWORD),

	/** Token type {@code MULT}. */
	MULT(ETokenClass.OPERATOR),

	/** Token type {@code MULTEQ}. */
	MULTEQ(ETokenClass.OPERATOR),

	/** Token type {@code MULTILINE_COMMENT}. */
	MULTILINE_COMMENT(ETokenClass.COMMENT),

	/** Token type {@code MULTIPLY}. */
	MULTIPLY(ETokenClass.KEYWORD),

	/** Token type {@code MUTABLE}. */
	MUTABLE(ETokenClass.KEYWORD),

	/** Token type {@code NAMESPACE}. */
	NAMESPACE(ETokenClass.KEYWORD),

	/** Token type {@code NATIVE}. */
	NATIVE(ETokenClass.KEYWORD),

	/** Token type {@code NE}. */
	NE(ETokenClass.KEYWORD),

	/** Token type {@code NEQ}. */
	NEQ(ETokenClass.OPERATOR),

	/** Token type {@code NEW}. */
	NEW(ETokenClass.KEYWORD),

	/** Token type {@code NEXT}. */
	NEXT(ETokenClass.KEYWORD),

	/** Token type {@code NOEXCEPT}. */
	NOEXCEPT(ETokenClass.KEYWORD),

	/** Token type {@code NONLOCAL}. */
	NONLOCAL(ETokenClass.KEYWORD),

	/** Token type {@code NONNULL}. */
	NONNULL(ETokenClass.KEYWORD),

	/** Token type {@code NORETURN}. */
	NORETURN(ETokenClass.KEYWORD),

	/** Token type {@code NOT}. */
	NOT(ETokenClass.OPERATOR),

	/** Token type {@code NOTEQ}. */
	NOTEQ(ETokenClass.OPERATOR),

	/** Token type {@code NOTEQEQ}. */
	NOTEQEQ(ETokenClass.OPERATOR),

	/** Token type {@code NOT_IN}. */
	NOT_IN(ETokenClass.OPERATOR),

	/** Token type {@code NULL}. */
	NULL(ETokenClass.KEYWORD),

	/** Token type {@code NULLABLE}. */
	NULLABLE(ETokenClass.KEYWORD),

	/** Token type {@code NULLPTR}. */
	NULLPTR(ETokenClass.KEYWORD),

	/** Token type {@code NULL_LITERAL}. */
	NULL_LITERAL(ETokenClass.LITERAL),

	/** Token type {@code NUMBER_WORD}: a number (digits or a number word) in natural language text. */
	NUMBER_WORD(ETokenClass.LITERAL),

	/** Token type {@code OBJECT}. */
	OBJECT(ETokenClass.KEYWORD),

	/** Token type {@code OF}. */
	OF(ETokenClass.KEYWORD),

	/** Token type {@code ON}. */
	ON(ETokenClass.KEYWORD),

	/** Token type {@code OPEN}. */
	OPEN(ETokenClass.KEYWORD),

	/** Token type {@code OPERATOR}. */
	OPERATOR(ETokenClass.KEYWORD),

	/** Token type {@code OPTIONAL}. */
	OPTIONAL(ETokenClass.KEYWORD),

	/** Token type {@code OR}. */
	OR(ETokenClass.OPERATOR),

	/** Token type {@code ORDER}. */
	ORDER(ETokenClass.KEYWORD),

	/** Token type {@code OREQ}. */
	OREQ(ETokenClass.OPERATOR),

	/** Token type {@code OROR}. */
	OROR(ETokenClass.OPERATOR),

	/** Token type {@code OTHER}. */
	OTHER(ETokenClass.KEYWORD),

	/** Token type {@code OTHERS}. */
	OTHERS(ETokenClass.KEYWORD),

	/** Token type {@code OTHERWISE}. */
	OTHERWISE(ETokenClass.KEYWORD),

	/** Token type {@code OUT}. */
	OUT(ETokenClass.KEYWORD),

	/** Token type {@code OVERRIDE}. */
	OVERRIDE(ETokenClass.KEYWORD),

	/** Token type {@code PACKAGE}. */
	PACKAGE(ETokenClass.KEYWORD),

	/** Token type {@code PARAMETER}. */
	PARAMETER(ETokenClass.KEYWORD),

	/** Token type {@code PARAMETERS}. */
	PARAMETERS(ETokenClass.KEYWORD),

	/** Token type {@code PARAMS}. */
	PARAMS(ETokenClass.KEYWORD),

	/** Token type {@code PARFOR}. */
	PARFOR(ETokenClass.KEYWORD),

	/** Token type {@code PASS}. */
	PASS(ETokenClass.KEYWORD),

	/** Token type {@code PERFORM}. */
	PERFORM(ETokenClass.KEYWORD),

	/** Token type {@code PERSISTENT}. */
	PERSISTENT(ETokenClass.KEYWORD),

	/** Token type {@code PLUS}. */
	PLUS(ETokenClass.OPERATOR),

	/** Token type {@code PLUSEQ}. */
	PLUSEQ(ETokenClass.OPERATOR),

	/** Token type {@code PLUSPLUS}. */
	PLUSPLUS(ETokenClass.OPERATOR),

	/** Token type {@code POINTERTO}. */
	POINTERTO(ETokenClass.OPERATOR),

	/** Token type {@code POOL}. */
	POOL(ETokenClass.KEYWORD),

	/** Token type {@code POWER}. */
	POWER(ETokenClass.OPERATOR),

	/** Token type {@code POWEREQ}. */
	POWEREQ(ETokenClass.OPERATOR),

	/** Token type {@code PRAGMA}. */
	PRAGMA(ETokenClass.KEYWORD),

	/** Token type {@code PRAGMA_DIRECTIVE}. */
	PRAGMA_DIRECTIVE(ETokenClass.SPECIAL),

	/** Token type {@code PREPROCESSOR_DIRECTIVE}. */
	PREPROCESSOR_DIRECTIVE(ETokenClass.SPECIAL),

	/** Token type {@code PREPROCESSOR_INCLUDE}. */
	PREPROCESSOR_INCLUDE(ETokenClass.SPECIAL),

	/** Token type {@code PRIVATE}. */
	PRIVATE(ETokenClass.KEYWORD),

	/** Token type {@code PROCEDURE}. */
	PROCEDURE(ETokenClass.KEYWORD),

	/** Token type {@code PROGRAM}. */
	PROGRAM(ETokenClass.KEYWORD),

	/** Token type {@code PROPERTIES}. */
	PROPERTIES(ETokenClass.KEYWORD),

	/** Token type {@code PROTECTED}. */
	PROTECTED(ETokenClass.KEYWORD),

	/** Token type {@code PUB}. */
	PUB(ETokenClass.KEYWORD),

	/** Token type {@code PUBLIC}. */
	PUBLIC(ETokenClass.KEYWORD),

	/** Token type {@code QUESTION}. */
	QUESTION(ETokenClass.OPERATOR),

	/** Token type {@code RAISE}. */
	RAISE(ETokenClass.KEYWORD),

	/** Token type {@code RAISING}. */
	RAISING(ETokenClass.KEYWORD),

	/** Token type {@code RANGE}. */
	RANGE(ETokenClass.KEYWORD),

	/** Token type {@code RBRACE}. */
	RBRACE(ETokenClass.DELIMITER),

	/** Token type {@code RBRACK}. */
	RBRACK(ETokenClass.DELIMITER),

	/** Token type {@code READ}. */
	READ(ETokenClass.KEYWORD),

	/** Token type {@code READONLY}. */
	READONLY(ETokenClass.KEYWORD),

	/** Token type {@code READ_ONLY}. */
	READ_ONLY(ETokenClass.KEYWORD),

	/** Token type {@code RECEIVING}. */
	RECEIVING(ETokenClass.KEYWORD),

	/** Token type {@code RECORD}. */
	RECORD(ETokenClass.KEYWORD),

	/** Token type {@code REDEFINITION}. */
	REDEFINITION(ETokenClass.KEYWORD),

	/** Token type {@code REF}. */
	REF(ETokenClass.KEYWORD),

	/** Token type {@code REFRESH}. */
	REFRESH(ETokenClass.KEYWORD),

	/** Token type {@code REF_TO}. */
	REF_TO(ETokenClass.KEYWORD),

	/** Token type {@code REGEX_LITERAL}. */
	REGEX_LITERAL(ETokenClass.LITERAL),

	/** Token type {@code REGISTER}. */
	REGISTER(ETokenClass.KEYWORD),

	/** Token type {@code REINTERPRET_CAST}. */
	REINTERPRET_CAST(ETokenClass.KEYWORD),

	/** Token type {@code RELEASE}. */
	RELEASE(ETokenClass.KEYWORD),

	/** Token type {@code REPEAT}. */
	REPEAT(ETokenClass.KEYWORD),

	/** Token type {@code REPORT}. */
	REPORT(ETokenClass.KEYWORD),

	/** Token type {@code REQUIRES}. */
	REQUIRES(ETokenClass.KEYWORD),

	/** Token type {@code RESTRICT}. */
	RESTRICT(ETokenClass.KEYWORD),

	/** Token type {@code RETURN}. */
	RETURN(ETokenClass.KEYWORD),

	/** Token type {@code RETURNING}. */
	RETURNING(ETokenClass.KEYWORD),

	/** Token type {@code RETURNS}. */
	RETURNS(ETokenClass.KEYWORD),

	/** Token type {@code REWRITE}. */
	REWRITE(ETokenClass.KEYWORD),

	/** Token type {@code ROLLBACK}. */
	ROLLBACK(ETokenClass.KEYWORD),

	/** Token type {@code ROWID}. */
	ROWID(ETokenClass.KEYWORD),

	/** Token type {@code RPAREN}. */
	RPAREN(ETokenClass.DELIMITER),

	/** Token type {@code RSHIFT}. */
	RSHIFT(ETokenClass.OPERATOR),

	/** Token type {@code RSHIFTEQ}. */
	RSHIFTEQ(ETokenClass.OPERATOR),

	/** Token type {@code RUN}. */
	RUN(ETokenClass.KEYWORD),

	/** Token type {@code SAFECALL_OPERATOR}. */
	SAFECALL_OPERATOR(ETokenClass.OPERATOR),

	/** Token type {@code SAFE_CAST}. */
	SAFE_CAST(ETokenClass.KEYWORD),

	/** Token type {@code SBYTE}. */
	SBYTE(ETokenClass.KEYWORD),

	/** Token type {@code SCOPE}. */
	SCOPE(ETokenClass.OPERATOR),

	/** Token type {@code SCREEN}. */
	SCREEN(ETokenClass.KEYWORD),

	/** Token type {@code SCRIPT}. */
	SCRIPT(ETokenClass.KEYWORD),

	/** Token type {@code SEALED}. */
	SEALED(ETokenClass.KEYWORD),

	/** Token type {@code SEARCH}. */
	SEARCH(ETokenClass.KEYWORD),

	/** Token type {@code SECTION}. */
	SECTION(ETokenClass.KEYWORD),

	/** Token type {@code SELECT}. */
	SELECT(ETokenClass.KEYWORD),

	/** Token type {@code SELECTION_SCREEN}. */
	SELECTION_SCREEN(ETokenClass.KEYWORD),

	/** Token type {@code SELF}. */
	SELF(ETokenClass.KEYWORD),

	/** Token type {@code SEMICOLON}. */
	SEMICOLON(ETokenClass.DELIMITER),

	/** Token type {@code SENTENCE}. */
	SENTENCE(ETokenClass.KEYWORD),

	/** Token type {@code SET}. */
	SET(ETokenClass.KEYWORD),

	/** Token type {@code SHORT}. */
	SHORT(ETokenClass.KEYWORD),

	/** Token type {@code SIGNED}. */
	SIGNED(ETokenClass.KEYWORD),

	/** Token type {@code SINGLE}. */
	SINGLE(ETokenClass.KEYWORD),

	/** Token type {@code SIZEOF}. */
	SIZEOF(ETokenClass.KEYWORD),

	/** Token type {@code SORT}. */
	SORT(ETokenClass.KEYWORD),

	/** Token type {@code SORTED}. */
	SORTED(ETokenClass.KEYWORD),

	/** Token type {@code SPECIFIED}. */
	SPECIFIED(ETokenClass.KEYWORD),

	/** Token type {@code SPLIT}. */
	SPLIT(ETokenClass.KEYWORD),

	/** Token type {@code SPMD}. */
	SPMD(ETokenClass.KEYWORD),

	/** Token type {@code SQL}. */
	SQL(ETokenClass.KEYWORD),

	/** Token type {@code STACKALLOC}. */
	STACKALLOC(ETokenClass.KEYWORD),

	/** Token type {@code STANDARD}. */
	STANDARD(ETokenClass.KEYWORD),

	/** Token type {@code START}. */
	START(ETokenClass.KEYWORD),

	/** Token type {@code START_OF_SELECTION}. */
	START_OF_SELECTION(ETokenClass.KEYWORD),

	/** Token type {@code STATIC}. */
	STATIC(ETokenClass.KEYWORD),

	/** Token type {@code STATIC_ASSERT}. */
	STATIC_ASSERT(ETokenClass.KEYWORD),

	/** Token type {@code STATIC_CAST}. */
	STATIC_CAST(ETokenClass.KEYWORD),

	/** Token type {@code STOP}. */
	STOP(ETokenClass.KEYWORD),

	/** Token type {@code STRICTFP}. */
	STRICTFP(ETokenClass.KEYWORD),

	/** Token type {@code STRING}. */
	STRING(ETokenClass.KEYWORD),

	/** Token type {@code STRING_LITERAL}. */
	STRING_LITERAL(ETokenClass.LITERAL),

	/** Token type {@code STRUCT}. */
	STRUCT(ETokenClass.KEYWORD),

	/** Token type {@code SUBMIT}. */
	SUBMIT(ETokenClass.KEYWORD),

	/** Token type {@code SUBROUTINE}. */
	SUBROUTINE(ETokenClass.KEYWORD),

	/** Token type {@code SUBSCREEN}. */
	SUBSCREEN(ETokenClass.KEYWORD),

	/** Token type {@code SUBTRACT}. */
	SUBTRACT(ETokenClass.KEYWORD),

	/** Token type {@code SUPER}. */
	SUPER(ETokenClass.KEYWORD),

	/** Token type {@code SWITCH}. */
	SWITCH(ETokenClass.KEYWORD),

	/** Token type {@code SYNCHRONIZED}. */
	SYNCHRONIZED(ETokenClass.KEYWORD),

	/** Token type {@code TABLE}. */
	TABLE(ETokenClass.KEYWORD),

	/** Token type {@code TABLES}. */
	TABLES(ETokenClass.KEYWORD),

	/** Token type {@code TEMPLATE}. */
	TEMPLATE(ETokenClass.KEYWORD),

	/** Token type {@code TEMPLATE_LITERAL}. */
	TEMPLATE_LITERAL(ETokenClass.LITERAL),

	/** Token type {@code TESTING}. */
	TESTING(ETokenClass.KEYWORD),

	/** Token type {@code THEN}. */
	THEN(ETokenClass.KEYWORD),

	/** Token type {@code THIS}. */
	THIS(ETokenClass.KEYWORD),

	/** Token type {@code THREAD_LOCAL}. */
	THREAD_LOCAL(ETokenClass.KEYWORD),

	/** Token type {@code THROUGH}. */
	THROUGH(ETokenClass.KEYWORD),

	/** Token type {@code THROW}. */
	THROW(ETokenClass.KEYWORD),

	/** Token type {@code THROWS}. */
	THROWS(ETokenClass.KEYWORD),

	/** Token type {@code THRU}. */
	THRU(ETokenClass.KEYWORD),

	/** Token type {@code TILDE}. */
	TILDE(ETokenClass.OPERATOR),

	/** Token type {@code TIMES}. */
	TIMES(ETokenClass.KEYWORD),

	/** Token type {@code TO}. */
	TO(ETokenClass.KEYWORD),

	/** Token type {@code TOP_OF_PAGE}. */
	TOP_OF_PAGE(ETokenClass.KEYWORD),

	/** Token type {@code TRADITIONAL_COMMENT}. */
	TRADITIONAL_COMMENT(ETokenClass.COMMENT),

	/** Token type {@code TRANSACTION}. */
	TRANSACTION(ETokenClass.KEYWORD),

	/** Token type {@code TRANSFORMATION}. */
	TRANSFORMATION(ETokenClass.KEYWORD),

	/** Token type {@code TRANSIENT}. */
	TRANSIENT(ETokenClass.KEYWORD),

	/** Token type {@code TRANSPOSE}. */
	TRANSPOSE(ETokenClass.OPERATOR),

	/** Token type {@code TRIGGER}. */
	TRIGGER(ETokenClass.KEYWORD),

	/** Token type {@code TRUE}. */
	TRUE(ETokenClass.KEYWORD),

	/** Token type {@code TRY}. */
	TRY(ETokenClass.KEYWORD),

	/** Token type {@code TYPE}. */
	TYPE(ETokenClass.KEYWORD),

	/** Token type {@code TYPEDEF}. */
	TYPEDEF(ETokenClass.KEYWORD),

	/** Token type {@code TYPENAME}. */
	TYPENAME(ETokenClass.KEYWORD),

	/** Token type {@code TYPEOF}. */
	TYPEOF(ETokenClass.KEYWORD),

	/** Token type {@code TYPES}. */
	TYPES(ETokenClass.KEYWORD),

	/** Token type {@code TYPE_POOLS}. */
	TYPE_POOLS(ETokenClass.KEYWORD),

	/** Token type {@code UINT}. */
	UINT(ETokenClass.KEYWORD),

	/** Token type {@code ULINE}. */
	ULINE(ETokenClass.KEYWORD),

	/** Token type {@code ULONG}. */
	ULONG(ETokenClass.KEYWORD),

	/** Token type {@code UNCHECKED}. */
	UNCHECKED(ETokenClass.KEYWORD),

	/** Token type {@code UNION}. */
	UNION(ETokenClass.KEYWORD),

	/** Token type {@code UNSAFE}. */
	UNSAFE(ETokenClass.KEYWORD),

	/** Token type {@code UNSIGNED}. */
	UNSIGNED(ETokenClass.KEYWORD),

	/** Token type {@code UNSTRING}. */
	UNSTRING(ETokenClass.KEYWORD),

	/** Token type {@code UNTERMINATED_TEMPLATE_LITERAL}: a template literal whose closing backtick is missing. */
	UNTERMINATED_TEMPLATE_LITERAL(ETokenClass.ERROR),

	/** Token type {@code UNTIL}. */
	UNTIL(ETokenClass.KEYWORD),

	/** Token type {@code UPDATE}. */
	UPDATE(ETokenClass.KEYWORD),

	/** Token type {@code UROWID}. */
	UROWID(ETokenClass.KEYWORD),

	/** Token type {@code URSHIFT}. */
	URSHIFT(ETokenClass.OPERATOR),

	/** Token type {@code URSHIFTEQ}. */
	URSHIFTEQ(ETokenClass.OPERATOR),

	/** Token type {@code USE}. */
	USE(ETokenClass.KEYWORD),

	/** Token type {@code USER_COMMAND}. */
	USER_COMMAND(ETokenClass.KEYWORD),

	/** Token type {@code USHORT}. */
	USHORT(ETokenClass.KEYWORD),

	/** Token type {@code USING}. */
	USING(ETokenClass.KEYWORD),

	/** Token type {@code VAL}. */
	VAL(ETokenClass.KEYWORD),

	/** Token type {@code VALUE}. */
	VALUE(ETokenClass.KEYWORD),

	/** Token type {@code VALUES}. */
	VALUES(ETokenClass.KEYWORD),

	/** Token type {@code VAR}. */
	VAR(ETokenClass.KEYWORD),

	/** Token type {@code VARCHAR}. */
	VARCHAR(ETokenClass.KEYWORD),

	/** Token type {@code VARCHAR2}. */
	VARCHAR2(ETokenClass.KEYWORD),

	/** Token type {@code VARYING}. */
	VARYING(ETokenClass.KEYWORD),

	/** Token type {@code VIEW}. */
	VIEW(ETokenClass.KEYWORD),

	/** Token type {@code VIRTUAL}. */
	VIRTUAL(ETokenClass.KEYWORD),

	/** Token type {@code VOID}. */
	VOID(ETokenClass.KEYWORD),

	/** Token type {@code VOLATILE}. */
	VOLATILE(ETokenClass.KEYWORD),

	/** Token type {@code WCHAR_T}. */
	WCHAR_T(ETokenClass.KEYWORD),

	/** Token type {@code WHEN}. */
	WHEN(ETokenClass.KEYWORD),

	/** Token type {@code WHERE}. */
	WHERE(ETokenClass.KEYWORD),

	/** Token type {@code WHILE}. */
	WHILE(ETokenClass.KEYWORD),

	/** Token type {@code WITH}. */
	WITH(ETokenClass.KEYWORD),

	/** Token type {@code WORK}. */
	WORK(ETokenClass.KEYWORD),

	/** Token type {@code WRITE}. */
	WRITE(ETokenClass.KEYWORD),

	/** Token type {@code XOR}. */
	XOR(ETokenClass.OPERATOR),

	/** Token type {@code XOREQ}. */
	XOREQ(ETokenClass.OPERATOR),

	/** Token type {@code YIELD}. */
	YIELD(ETokenClass.KEYWORD);

	/** The types of comments of all languages. */
	public static final Set<ETokenType> COMMENTS = Collections.unmodifiableSet(getTokenTypesByClass(ETokenClass.COMMENT));

	/** The class of this token type. */
	private final ETokenClass tokenClass;

	/** Constructor. */
	ETokenType(ETokenClass tokenClass) {
		this.tokenClass = tokenClass;
	}

	/** Returns the class of this token type. */
	public ETokenClass getTokenClass() {
		return tokenClass;
	}

	/** Returns whether this is an identifier type. */
	public boolean isIdentifier() {
		return tokenClass == ETokenClass.IDENTIFIER;
	}

	/** Returns whether this is a keyword type. */
	public boolean isKeyword() {
		return tokenClass == ETokenClass.KEYWORD;
	}

	/** Returns whether this is a literal type. */
	public boolean isLiteral() {
		return tokenClass == ETokenClass.LITERAL;
	}

	/** Returns whether this is an operator type. */
	public boolean isOperator() {
		return tokenClass == ETokenClass.OPERATOR;
	}

	/** Returns whether this is a delimiter type (such as a comma, semicolon or bracket). */
	public boolean isDelimiter() {
		return tokenClass == ETokenClass.DELIMITER;
	}

	/** Returns whether this is the type of a synthetic token (not in the scanned text). */
	public boolean isSynthetic() {
		return tokenClass == ETokenClass.SYNTHETIC;
	}

	/** Returns whether this is the type of a scanner error (e.g. an illegal character). */
	public boolean isError() {
		return tokenClass == ETokenClass.ERROR;
	}

	/** Returns whether the token has this type. */
	@Override
	public boolean matches(IToken token) {
		return token.getType() == this;
	}

	/** Returns a new set with all token types of the given class. */
	public static EnumSet<ETokenType> getTokenTypesByClass(ETokenClass tokenClass) {
		EnumSet<ETokenType> result = EnumSet.noneOf(ETokenType.class);
		for (ETokenType type : values()) {
			if (type.tokenClass == tokenClass) {
				result.add(type);
			}
		}
		return result;
	}

	/** The classes of token types. */
	public enum ETokenClass implements ITokenMatcher {

		/** Keywords of the language. */
		KEYWORD,

		/** Identifiers. */
		IDENTIFIER,

		/** Literals (numbers, strings, characters, booleans, null). */
		LITERAL,

		/** Operators. */
		OPERATOR,

		/** Delimiters such as parentheses, brackets, braces, commas and semicolons. */
		DELIMITER,

		/** Comments. */
		COMMENT,

		/** Special tokens such as preprocessor directives and annotations. */
		SPECIAL,

		/** Tokens that stand for whitespace that matters, such as line ends in line-based languages. */
		WHITESPACE,

		/** Tokens that are not in the text but are inserted by tools. */
		SYNTHETIC,

		/** Scanner errors, such as illegal characters. */
		ERROR;

		/** Returns whether the type of the token belongs to this class. */
		@Override
		public boolean matches(IToken token) {
			return token.getType().getTokenClass() == this;
		}
	}
}
