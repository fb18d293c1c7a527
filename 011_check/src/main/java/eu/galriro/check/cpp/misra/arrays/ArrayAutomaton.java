package eu.galriro.check.cpp.misra.arrays;

import static eu.galriro.check.framework.scanner.ETokenType.COMMA;
import static eu.galriro.check.framework.scanner.ETokenType.DOT;
import static eu.galriro.check.framework.scanner.ETokenType.EQ;
import static eu.galriro.check.framework.scanner.ETokenType.ETokenClass.DELIMITER;
import static eu.galriro.check.framework.scanner.ETokenType.IDENTIFIER;
import static eu.galriro.check.framework.scanner.ETokenType.INTEGER_LITERAL;
import static eu.galriro.check.framework.scanner.ETokenType.LBRACE;
import static eu.galriro.check.framework.scanner.ETokenType.LBRACK;
import static eu.galriro.check.framework.scanner.ETokenType.LPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.RBRACE;
import static eu.galriro.check.framework.scanner.ETokenType.STRING_LITERAL;

import eu.galriro.check.cpp.CppIntegerLiteralParser;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * This class represents an automaton that is used for the supervision of array initializations in order to detect
 * certain conditions. An ArrayAutomaton object is instantiated through the {@link ArrayAutomatonContext} class.
 * 
 */
class ArrayAutomaton {

    private static final TokenPattern SIMPLE_INITIALIZATION_PATTERN = new TokenPattern().beginningOfStream()
            .sequence(LBRACE, INTEGER_LITERAL, RBRACE).endOfStream();

    private static final EnumSet<ETokenType> COMPOUND_TOKEN_TYPES = EnumSet.of(LBRACE, STRING_LITERAL, LBRACK);

    private static final EnumSet<EArrayType> COMPOUND_ARRAY_TYPES = EnumSet.of(EArrayType.STRUCT, EArrayType.UNKNOWN);

    private final ArrayAutomatonContext arrayAutomatonContext;

    private final ArrayElement[] elements;

    private List<IToken> compoundTokens = new ArrayList<>();

    private final List<IToken> tokensToCreateCompoundFindingsFor = new ArrayList<>();

    private List<Integer> designationCache = new ArrayList<>();

    protected Map<String, Integer> arrayOffsetAliasEnumNames = new HashMap<>();

    /**
     * The nesting depth of compound braces '{ }'. It shows the current amount of opened (left) braces.
     */
    private int nestingDepth;

    // the nested structs
    private int aggregateInitializationNestingDepth = 0;

    // function Calls in array initialization, like initialization of a queue
    private int functionCallDepth = 0;

    /**
     * The running zero-based index of the current array element.
     */
    private int offset;

    /**
     * If this is <code>true</code>, the incoming token is the first array index `[N]` of a possible array designator
     * having the following shape: `[<N>] = <S>,`. When the equals sign is reached, `designatedInitializer` is set to
     * <code>false</code> and <code>designated</code> to <code>true</code>.
     */
    private boolean designatedInitializer = false;

    /**
     * If this is <code>true</code>, there was an designator in the initialization, indicating that the declaration was
     * intentional.
     * 
     */
    private boolean designated = false;

    /**
     * This flag indicates whether we can expect an array element next. When this flag is <code>true</code>, a subsequent
     * found of an array element will be registered as an array element. After an element has been registered, the flag
     * is set to <code>false</code>; a comma &quot;,&quot; or a designator '[' sets it again.
     */
    private boolean arrayElementIsValue = true;

    /**
     * This flag indicates whether a new compound (braces '{ }') is expected at the next found element.
     */
    private boolean compoundExpected = false;

    private boolean previousParsedTokenWasComma = false;

    private boolean previousParsedTokenWasLbrace = false;

    private boolean previousParsedTokenWasIdentifier = false;

    private boolean insideAggregateInitialization = false;

    private boolean containsAggregateInitializationAtLeastOnce = false;

    private boolean isInsideArrayIndex = false;

    private boolean isInsideFunctionCallArguments = false;

    /**
     * Instantiates a new ArrayAutomaton. This constructor is a simple setter for the {@link ArrayAutomatonContext}
     * object delivered. All other instance variables are handled in the {@link #parse(ArrayAutomatonContext)} method.
     * 
     */
    private ArrayAutomaton(ArrayAutomatonContext arrayAutomatonContext) {
        this.arrayAutomatonContext = arrayAutomatonContext;
        // One slot per flat offset of the whole array; a null slot means the element was never
        // initialized.
        this.elements = new ArrayElement[arrayAutomatonContext.getCapacity()];
    }

    /**
     * Parses all initializationToken of an array. If all tokens could be consumed / handled, an {@link Optional}
     * containing an array automaton is returned. An optional without a value is returned if an error occurred during
     * parsing, e.g. when an element lies outside the array's capacity.
     * 
     */
    static Optional<ArrayAutomaton> parse(ArrayAutomatonContext arrayAutomatonContext) {
        ArrayAutomaton automaton = new ArrayAutomaton(arrayAutomatonContext);

        // Parsing stops at the first token that reports an error, so a partly built automaton is
        // never returned.
        for (IToken token : arrayAutomatonContext.getInitializationTokens()) {
            if (!automaton.handleToken(token)) {
                return Optional.empty();
            }
        }
        return Optional.of(automaton);
    }

    /**
     * Depending on the token's type, an array initialization is guided through several states and updates counters.
     */
    private boolean handleToken(IToken token) {

        // Aggregate and function-call starts are detected before anything else so that their inner
        // tokens never reach the element counting below.
        checkForAggregateInitializationStart(token);
        if (insideAggregateInitialization) {
            // inside aggregate initialization, or in the end of one
            return handleAggregateInitialization(token);
        }

        checkForFunctionCallStart(token);
        if (isInsideFunctionCallArguments) {
            return handleFunctionCall(token);
        }

        checkTrailingComma(token);

        compoundTokens.add(token);

        if (compoundExpected && !COMPOUND_TOKEN_TYPES.contains(token.getType())) {
            addCompoundFinding(token);
        }
        compoundExpected = false;

        boolean valid = true;
        switch (token.getType().getTokenClass()) {
        case DELIMITER:
            valid = handleDelimiter(token);
            break;
        case OPERATOR:
            handleOperator(token);
            break;
        default:
            valid = handleNonDelimiter(token);
            break;
        }

        // some flags for 'branch free' behaviour
        previousParsedTokenWasComma = token.getType() == COMMA;
        previousParsedTokenWasLbrace = token.getType() == LBRACE;
        previousParsedTokenWasIdentifier = token.getType() == IDENTIFIER;

        return valid;
    }

    private void checkForAggregateInitializationStart(IToken token) {
        // A '{' directly followed by '.' opens a designated member initializer; its braces are
        // tracked only by the aggregate depth counter.
        if (previousParsedTokenWasLbrace && token.getType() == DOT && !insideAggregateInitialization) {
            insideAggregateInitialization = true;
            aggregateInitializationNestingDepth = 1;
            // we haven't properly entered a level
            nestingDepth--;
        }
    }

    private void checkForFunctionCallStart(IToken token) {
        // An identifier followed by '(' is taken as a call; all argument tokens are skipped until
        // the parentheses balance out again.
        if (previousParsedTokenWasIdentifier && token.getType() == LPAREN) {
            isInsideFunctionCallArguments = true;
        }
    }

    private boolean handleFunctionCall(IToken token) {
        switch (token.getType()) {
        case LPAREN:
            // The opening parenthesis itself arrives here too, so for `f(x)` the depth goes 1 then
            // back to 0 at ')'.
            functionCallDepth++;
            break;
        case RPAREN:
            functionCallDepth--;
            if (functionCallDepth == 0) {
                isInsideFunctionCallArguments = false;
            }
            break;
        default:
            // ignore
            break;
        }
        return true;
    }

    private boolean isInStructInitialization() {
        // Braces deeper than the number of array dimensions belong to an element of struct or
        // unknown type, not to the array layout.
        return nestingDepth > arrayAutomatonContext.dimensionality();
    }

    private boolean handleAggregateInitialization(IToken token) {
        containsAggregateInitializationAtLeastOnce = true;
        switch (token.getType()) {
        case LBRACE:
            aggregateInitializationNestingDepth++;
            break;
        case RBRACE:
            aggregateInitializationNestingDepth--;
            if (aggregateInitializationNestingDepth == 0) {
                insideAggregateInitialization = false;
            }
            break;
        default:
            // ignore
        }
        return true;
    }

    private boolean handleDelimiter(IToken token) {

        boolean valid = true;

        switch (token.getType()) {

        case LBRACE:
            // entering deeper level.
            if (nestingDepth < arrayAutomatonContext.dimensionality()) {
                resetCompoundTokens(token);
            } else if (COMPOUND_ARRAY_TYPES.contains(arrayAutomatonContext.getType())) {
                valid = handleElement();
            }
            nestingDepth++;
            break;
        case RBRACE:
            // this is where we know, that we entered a new level at least once.
            // Meaning the last expected compound is completed,
            // but dimensions missing, if it is a simple initialization.
            // if it was initialized with a designated initializer, we assume it is intended to be initialized that way.
            fillLastCompoundWithEmptyElementsIfNeeded();

            // Closing a brace that belongs to a struct element finishes that element, so it is
            // registered on its closing brace.
            if (COMPOUND_ARRAY_TYPES.contains(arrayAutomatonContext.getType())
                    && nestingDepth > arrayAutomatonContext.dimensionality()) {
                // leave a compound of array within struct, in contrast to leaving a struct
                // or compound array initialization
                valid = handleElement();
            } else {
                valid = checkCompoundTokens();
            }
            nestingDepth--;
            break;
        case LBRACK:
            // `name[` inside a value is a subscript such as `x[1]`, not a designator, so its index
            // literal is ignored.
            if (previousParsedTokenWasIdentifier) {
                isInsideArrayIndex = true;
                break;
            }

            // A chain of designators like `[1][2]` collects all its indexes in one cache, which is
            // only reset on the first '['.
            if (!designatedInitializer) {
                designatedInitializer = true;
                designationCache = new ArrayList<>();
            }
            arrayElementIsValue = true;
            break;
        case RBRACK:
            if (isInsideArrayIndex) {
                isInsideArrayIndex = false;
            }
            break;
        case COMMA:
            // Commas between struct members do not advance the array offset.
            if (COMPOUND_ARRAY_TYPES.contains(arrayAutomatonContext.getType())
                    && nestingDepth > arrayAutomatonContext.dimensionality()) {
                // a comma inside a struct element does not separate array elements
                break;
            }
            // The pre-increment makes the second argument one greater than the first, e.g. offsets
            // 2 and 3 in `int a[2][3]` fall in different rows, so a new '{' is expected next.
            compoundExpected = areOffsetsInDifferentCompounds(offset, ++offset);
            designated = false;
            arrayElementIsValue = true;
            break;
        default:
            // ignore
        }
        return valid;
    }

    private void fillLastCompoundWithEmptyElementsIfNeeded() {

        if (skipCompoundFilling()) {
            return;
        }

        // Account for missing 0s in a compound. E.g. `int a[2][3] = {{1}, {2}}`
        int alreadyInitializedTokensInLastCompound = (int) compoundTokens.stream().map(IToken::getType)
                .filter(Predicate.not(ETokenType::isDelimiter)).count();

        // Uses the innermost open level (depth - 1); for depth 2 in `int a[2][3]` this yields
        // dimension 3.
        int numberOfUninitializedElementsInLastCompound = arrayAutomatonContext.getDimensionSize(nestingDepth - 1)
                - alreadyInitializedTokensInLastCompound;

        // if the actual offset is not the last element of a compound, we need to fill the missing offsets.
        if (numberOfUninitializedElementsInLastCompound > 0) {
            for (int i = 0; i < numberOfUninitializedElementsInLastCompound; i++) {
                // Skipped slots stay null, and the bound check keeps a short last row from writing
                // past the array.
                if (offset + i < this.elements.length) {
                    elements[offset + i] = null;
                }
            }
            offset += numberOfUninitializedElementsInLastCompound;
        }
    }

    private boolean skipCompoundFilling() {

        // Designated, aggregate or `{N}` initializations and the outermost brace (depth <= 1)
        // leave the offset as it is.
        return designated || containsAggregateInitializationAtLeastOnce ||
        // filter out simple initializations like `{0}`
                SIMPLE_INITIALIZATION_PATTERN.matchesAnywhere(compoundTokens)
                // are we still in compound?
                || nestingDepth <= 1;
    }

    private void checkTrailingComma(IToken token) {
        if (previousParsedTokenWasComma && token.getType() == RBRACE && !isInStructInitialization()) {
            // a trailing comma before a closing brace does not start a new element
            offset--;
            compoundExpected = false;
        }
    }

    private void handleOperator(IToken token) {
        if (token.getType() == EQ && designatedInitializer) {
            this.designatedInitializer = false;
            this.designated = true;
            // Ignore designation indexes beyond the array's dimensionality.
            int[] designationIndexes = designationCache.stream().mapToInt(i -> i)
                    .limit(arrayAutomatonContext.dimensionality()).toArray();

            this.offset = arrayAutomatonContext.toOffset(designationIndexes);

            // Compares with the preceding offset to decide whether the designated element starts a
            // new row that should be opened with a brace.
            this.compoundExpected = areOffsetsInDifferentCompounds(offset - 1, offset);
        }
    }

    private boolean handleNonDelimiter(IToken token) {

        boolean valid = true;
        switch (token.getType()) {
        case STRING_LITERAL:
            // compoundTokens already holds the current token, so index size - 2 is the previous
            // token; adjacent literals such as "a" "b" are one concatenated value.
            if (compoundTokens.size() > 1
                    && compoundTokens.get(compoundTokens.size() - 2).getType() == ETokenType.STRING_LITERAL) {
                // two consecutive string literals, the 1st element already was handled.
            } else {
                valid = handleStringLiteral();
            }
            break;
        case IDENTIFIER:
            if (isInsideArrayIndex) {
                // ignore, for now.
            } else if (designatedInitializer) {
                // An unknown enumerator name is mapped to the next free index in order of first
                // use, e.g. the first name seen becomes 0 and the second becomes 1.
                int aliasOffset = arrayOffsetAliasEnumNames.computeIfAbsent(token.getText(),
                        name -> arrayOffsetAliasEnumNames.size());

                this.designationCache.add(aliasOffset);
            } else {
                valid = handleElement();
            }
            break;
        case CHARACTER_LITERAL:
            if (this.designatedInitializer) {
                String charIndexLiteral = token.getText().replace("'", "");
                // Only a one-character literal such as 'a' can be converted into an index; escaped
                // forms make the whole parse fail.
                if (charIndexLiteral.length() != 1) {
                    // We assume, that index must be absolutely one 'character number'
                    valid = false;
                    break;
                }
                // The character's code point is used directly as the designator index.
                designationCache.add((int) charIndexLiteral.charAt(0));
            } else {
                valid = handleElement();
            }
            break;
        case INTEGER_LITERAL:
            if (isInsideArrayIndex) {
                // ignore, for now.
                break;
            } else if (designatedInitializer) {
                designationCache.add(CppIntegerLiteralParser.parse(token.getText()));
                break;
            }
        // Intentional fall-through: a plain integer value is handled as an element like any other
        // token.
        default:
            valid = handleElement();
        }

        return valid;
    }

    private boolean handleStringLiteral() {

        // A string fills a whole innermost row, so the depth is raised for the duration of the
        // fill to let getLastCompoundIndex target the last dimension.
        nestingDepth++;
        boolean valid = true;
        if (this.arrayElementIsValue) {
            valid = this.fillCompound();
        }
        nestingDepth--;
        return valid;
    }

    private boolean handleElement() {
        boolean valid = true;
        if (!this.designatedInitializer) {
            if (this.arrayElementIsValue) {
                valid = handleDefinition(offset, designated);
            }
            // only allow one element per expected compound/element.
            this.arrayElementIsValue = false;
        }
        return valid;
    }

    private boolean handleDefinition(int offset, boolean designated) {

        // A value beyond the array's capacity makes the whole parse fail.
        if (offset >= elements.length) {
            return false;
        }

        if (elements[offset] == null) {
            elements[offset] = new ArrayElement();
        }

        // A second hit on the same offset, e.g. from a designator, makes the element multiply
        // initialized.
        elements[offset].increaseInitializationCounter(designated);
        return true;
    }

    private void addCompoundFinding(IToken token) {
        List<IToken> tokens = arrayAutomatonContext.getInitializationTokens();

        // Relies on the token being present in the list; a token directly after '=' is only
        // reported when a comma and a non-delimiter follow it.
        int index = tokens.indexOf(token);

        if (tokens.get(index - 1).getType() != EQ) {
            tokensToCreateCompoundFindingsFor.add(token);
        } else if (++index < tokens.size() && tokens.get(index).getType() == COMMA
                && ++index < tokens.size() && tokens.get(index).getType().getTokenClass() != DELIMITER) {
            tokensToCreateCompoundFindingsFor.add(token);
        }
    }

    private void resetCompoundTokens(IToken token) {
        this.compoundTokens = new ArrayList<>();
        compoundTokens.add(token);
    }

    private boolean checkCompoundTokens() {

        // `{0}` zero-initializes the rest of the current compound, so every remaining offset in
        // that compound is marked as defined.
        if (SIMPLE_INITIALIZATION_PATTERN.matchesAnywhere(compoundTokens)
                && CppIntegerLiteralParser.parse(compoundTokens.get(1).getText()) == 0) {
            // all-zero initialization?
            // skip the based index, that is already a 0.
            this.offset++;
            // With a capacity of 0 or 1 the single zero already covers the whole array.
            if (arrayAutomatonContext.getCapacity() <= 1) {
                // Special Case: int b[0]={0};
                // there is at most one element, which is already 0 initialized.
                return true;
            }
            return fillCompound();
        }

        return true;
    }

    private boolean areOffsetsInDifferentCompounds(final int offsetOne, final int offsetTwo) {

        int[] oneIndices = arrayAutomatonContext.toIndexes(offsetOne);
        int[] twoIndices = arrayAutomatonContext.toIndexes(offsetTwo);

        // ignore the last dimension (ignore the index integer), check for compound start in all other dimensions
        for (int i = (oneIndices.length - 2); i >= 0; i--) {
            if (oneIndices[i] != twoIndices[i]) {
                return true;
            }
        }
        return false;
    }

    private boolean fillCompound() {

        int endOffset = getLastCompoundIndex();
        while (offset < endOffset) {
            // Every offset up to and including the last one in the compound is marked; with `int
            // a[2][3]` and offset 3 at depth 2, offsets 3 to 5 are set.
            if (!handleDefinition(offset++, designated)) {
                return false;
            }
        }
        // handle the last element again.
        return handleDefinition(offset, designated);
    }

    private int getLastCompoundIndex() {

        int[] indexes = arrayAutomatonContext.toIndexes(offset);

        // set the index of the current compound dimension to the last index of that dimension
        if (indexes.length >= nestingDepth) {
            indexes[nestingDepth - 1] = arrayAutomatonContext.getDimensionSize(nestingDepth - 1) - 1;
        }
        return arrayAutomatonContext.toOffset(indexes);
    }

    /**
     * Returns true, when each element is defined at least once (not <code>null</code>) or each element is defined by a
     * designator.
     * 
     */
    protected boolean isFullyInitialized() {
        // An array counts as complete if every slot is set, or if every slot that is set came from
        // a designator.
        boolean allDefined = true, allDesignated = true;
        for (ArrayElement entry : elements) {
            allDefined &= entry != null;
            allDesignated &= entry == null || entry.isDesignated();
        }
        return allDefined || allDesignated;
    }

    protected boolean anyMultipleInitialization() {
        for (ArrayElement entry : elements) {
            if (entry != null && entry.isMultiplyInitialized()) {
                return true;
            }
        }
        return false;
    }

    protected List<int[]> getMultipleInitializations() {

        List<int[]> indexes = new ArrayList<>();

        for (int i = 0; i < elements.length; i++) {
            if (elements[i] != null && elements[i].isMultiplyInitialized()) {
                indexes.add(arrayAutomatonContext.toIndexes(i));
            }
        }
        return indexes;
    }

    protected List<IToken> getTokensToCreateCompoundFindingsFor() {
        return tokensToCreateCompoundFindingsFor;
    }
}
