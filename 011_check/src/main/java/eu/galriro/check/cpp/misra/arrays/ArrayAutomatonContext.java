package eu.galriro.check.cpp.misra.arrays;

import static eu.galriro.check.framework.scanner.ETokenType.COMMA;
import static eu.galriro.check.framework.scanner.ETokenType.EQ;
import static eu.galriro.check.framework.scanner.ETokenType.INTEGER_LITERAL;
import static eu.galriro.check.framework.scanner.ETokenType.LBRACE;
import static eu.galriro.check.framework.scanner.ETokenType.LBRACK;
import static eu.galriro.check.framework.scanner.ETokenType.RBRACE;
import static eu.galriro.check.framework.scanner.ETokenType.RBRACK;
import static eu.galriro.check.framework.scanner.ETokenType.SEMICOLON;
import static eu.galriro.check.framework.scanner.ETokenType.STRING_LITERAL;
import static eu.galriro.check.framework.shallowparser.TokenStreamUtils.firstTokenMatching;

import eu.galriro.check.cpp.CppIntegerLiteralParser;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * This class represents the context of an ArrayAutomaton. It provides features such as general information regarding
 * the array, conversion methods between indexes and offsets, methods for extracting certain sub parts of the
 * initialization of an array, etc.
 * 
 */
public class ArrayAutomatonContext {

    private static final TokenPattern ARRAY_INITIALIZATION_PATTERN = createArrayInitializationPattern();

    private final int[] dimensions;

    private final int capacity;

    private final int[] dimensionCapacities;

    private final List<IToken> initializationTokens;

    private final EArrayType type;

    private ArrayAutomatonContext(int[] dimensions, List<IToken> initializationTokens, EArrayType type) {
        this.dimensions = dimensions;
        this.initializationTokens = initializationTokens;
        this.type = type;
        this.capacity = calculateCapacity();
        this.dimensionCapacities = calculateDimensionCapacities();
    }

    private static TokenPattern createArrayInitializationPattern() {
        TokenPattern bracketPattern = new TokenPattern().sequence(LBRACK, INTEGER_LITERAL,
                RBRACK);
        TokenPattern compoundPattern = new TokenPattern().skipNested(LBRACE, RBRACE, true);

        TokenPattern stringLiteralPattern = new TokenPattern().repeatedAtLeastOnce(STRING_LITERAL);

        // Matches `... [N]...[M] = {…}` or `= "…"`, with an optional ';' as the final token.
        return new TokenPattern().beginningOfStream().skipTo(bracketPattern).repeated(bracketPattern)
                .sequence(EQ)
                .alternative(stringLiteralPattern, compoundPattern)
                .optional(SEMICOLON).endOfStream();
    }

    /**
     * Creates a new {@link ArrayAutomatonContext} for a given {@link ShallowEntity}. If the entity does not match the
     * array initialization pattern, an optional of value {@link Optional#empty()} is returned. Furthermore, if the
     * first dimension (after the *first* identifier) of the array is missing, the optional is also of value
     * {@link Optional#empty()}. This indicates that not enough information regarding the array is present, e.g. it was
     * a pointer instead of an array.
     */
    public static Optional<ArrayAutomatonContext> createArrayContext(ShallowEntity entity) {

        List<IToken> tokens = entity.includedTokens();

        if (!ARRAY_INITIALIZATION_PATTERN.matchesAnywhere(tokens)) {
            return Optional.empty();
        }

        int leftBracketIndex = firstTokenMatching(tokens, LBRACK);

        // The type is derived from the tokens before the array name; the name itself sits right
        // before the first '['.
        EArrayType type = EArrayType.getType(tokens.subList(0, leftBracketIndex - 1));

        // The position of '=' is searched after the first '[' and then shifted back into indexes
        // of the full token list.
        int eqIndex = firstTokenMatching(tokens.subList(leftBracketIndex, tokens.size()), EQ) + leftBracketIndex;

        // The initialization tokens start right after '=' and may include the trailing ';'.
        return extractArrayDimensions(tokens.subList(leftBracketIndex, eqIndex)).map(dimensions ->
              new ArrayAutomatonContext(dimensions, tokens.subList(eqIndex + 1, tokens.size()), type));
    }

    // Returns empty if a dimension is not an integer literal, e.g. a missing dimension
    private static Optional<int[]> extractArrayDimensions(List<IToken> dimensionTokens) {

        List<Integer> dimensions = new ArrayList<>();
        StringBuilder dimensionCache = new StringBuilder();
        for (IToken token : dimensionTokens) {
            switch (token.getType()) {
            case LBRACK:
                dimensionCache.setLength(0);
                break;
            case RBRACK:
                // The text between the brackets is concatenated and has to parse as a single
                // integer literal, so `[N]` with a macro or an expression yields empty.
                if (!CppIntegerLiteralParser.isInteger(dimensionCache.toString())) {
                    return Optional.empty();
                }

                dimensions.add(CppIntegerLiteralParser.parse(dimensionCache.toString()));
                break;
            default:
                dimensionCache.append(token.getText());
            }
        }

        return Optional.ofNullable(dimensions.stream().mapToInt(i -> i).toArray());
    }

    private int calculateCapacity() {
        boolean hasOnlyZeroDimensions = true;

        int capacity = 1;

        for (int dimension : dimensions) {
            // Zero-sized dimensions are left out of the product; for example [0][3] gives a
            // capacity of 3, while only zeros give 0.
            if (dimension != 0) {
                hasOnlyZeroDimensions = false;

                capacity *= dimension;
            }
        }

        if (hasOnlyZeroDimensions) {
            return 0;
        }
        return capacity;
    }

    private int[] calculateDimensionCapacities() {

        if (dimensionality() == 0) {
            return new int[]{};
        }

        int[] dimensionCapacities = new int[dimensions.length];

        if (dimensions[0] == 0) {
            dimensionCapacities[0] = capacity;
        } else {
            // Per-dimension stride; for [2][3][4] with capacity 24 this gives 12, then 4, then 1.
            // A zero dimension repeats the previous stride.
            dimensionCapacities[0] = capacity / dimensions[0];
        }

        for (int i = 1; i < dimensions.length; i++) {
            if (dimensions[i] == 0) {
                dimensionCapacities[i] = dimensionCapacities[i - 1];
            } else {
                dimensionCapacities[i] = dimensionCapacities[i - 1] / dimensions[i];
            }
        }
        return dimensionCapacities;
    }

    /**
     * This method transforms a given offset to a multi dimensional index, for which an integer value is returned
     * containing the according position for each dimension.
     * <p>
     * E.g. an array of size [2][3][4] has dimensionCapacities of [12, 4, 1].
     * Calling {@link #toIndexes(int)} with an offset of e.g. 19 will return:
     * <p>
     * index = {19 / dimensionCapacities[0]} = {19 / 12} = {1}
     * adjust offset for next dimension:  19 -= index[0] * dimensionCapacities[0] --> offset: 7
     * <p>
     * index = {offset / dimensionCapacities[1]} = {7 / 4} = {1}
     * adjust offset for next dimension: 7 -= indexes[1] * dimensionCapacities[1] --> offset: 3
     * <p>
     * index = {offset / dimensionCapacities[2]} = {3 / 1} = {3}
     * adjust offset for next dimension: not required
     * <p>
     * indexes = [1][1][3]
     */
    public int[] toIndexes(int offset) {
        int[] indexes = new int[dimensionality()];
        for (int i = 0; i < dimensionality(); i++) {
            // A zero stride occurs only when the capacity is 0; returning index 0 avoids a
            // division by zero.
            if (dimensionCapacities[i] == 0) {
                indexes[i] = 0;
            } else {
                indexes[i] = offset / dimensionCapacities[i];
                offset -= indexes[i] * dimensionCapacities[i];
            }
        }
        return indexes;
    }

    /**
     * This method transforms a multi dimensional index to an according offset value.
     * <p>
     * E.g. an array of size [2][3][4] has dimensionCapacities of [12, 4, 1].
     * Calling {@link #toOffset(int[])} with indexes of e.g. [1][1][3] will return:
     * <p>
     * offset = dimensionCapacities[0] * indexes[0] = 12 * 1 = 12
     * offset += dimensionCapacities[1] * indexes[1] = 4 * 1 = 4 --> offset = 16
     * offset += dimensionCapacities[2] * indexes[2] = 1 * 3 = 3 --> offset = 19
     * <p>
     * offset = 19
     */
    public int toOffset(int[] indexes) {

        int offset = 0;
        for (int i = 0; i < indexes.length; i++) {
            offset += dimensionCapacities[i] * indexes[i];
        }
        return offset;
    }

    /**
     * Returns a sub list of the initialization tokens, starting from the given start token. This method returns further
     * known compound structures, like {0, 6}, or "string", if the incoming token is an LBRACE or a STRING_LITERAL.
     */
    public List<IToken> getCompoundTokens(IToken startToken) {

        int startIndex = getInitializationTokens().indexOf(startToken);

        // The limit for extracting must not be a comma, but a closing brace or any other delimiter.
        int endIndex = TokenStreamUtils.firstTokenMatching(getInitializationTokens(), startIndex + 1,
                ETokenClass.DELIMITER.except(COMMA));

        // There might be a trailing comma and if so, we need to subtract one extra.
        if (getInitializationTokens().get(endIndex - 1).getType() == ETokenType.COMMA) {
            endIndex--;
        }

        return getInitializationTokens().subList(startIndex, endIndex);
    }

    /**
     * Returns the size of a dimension (amount of elements inside a compound with no other deeper nested level) if a
     * dimension with the given index exists. If not, 0 is returned.
     */
    public int getDimensionSize(int dimensionIndex) {
        if (dimensionIndex >= 0 && dimensionality() > dimensionIndex) {
            return dimensions[dimensionIndex];
        }

        return 0;
    }

    /**
     * Returns the number of dimensions of the corresponding array <code>int a[2][2] = {0}</code> has a dimensionality
     * of 2.
     */
    public int dimensionality() {
        return dimensions.length;
    }

    /**
     * Returns the summarized maximum amount of elements an array can hold concerning all its dimensions
     * E.g. <code>char foo[2][2][3][2] = {0}</code> has a capacity of 24.
     */
    public int getCapacity() {
        return capacity;
    }

    /**
     * Returns all the initialization tokens of an array.
     * E.g. for <code>int a[3][2] = { {1, 2}, {3, 4}, { 5, 6}};</code> a list of all tokens after the equals sign,
     * without the type and name definition of the array, is returned.
     */
    public List<IToken> getInitializationTokens() {
        return initializationTokens;
    }

    /**
     * Returns the type of the array. See {@link EArrayType} for the list of possible types.
     * 
     */
    public EArrayType getType() {
        return type;
    }
}
