package eu.galriro.check.java;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Ensures that for specified pairs of methods, the second method is called if the first one is called.
 */
@Check(id = "cqse-method-pairs-are-called", languages = ELanguage.JAVA, parameters = {
        ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class MethodPairsAreCalledCheck extends CheckImplementationBase {

    @CheckOption(name = CHECK_OPTION_NAME, description = CHECK_OPTION_DESCRIPTION)
    private String userDefinedMethodPairs = "getAddedOrChangedKeys : getDeletedKeys, getAddedOrChangedKeysAsStrings : getDeletedKeysAsStrings";

    /** Name of this check displayed to the user. */
    static final String NAME = "Ensure method pairs are called";

    /** Name of the Check Option displayed to the user. */
    private static final String CHECK_OPTION_NAME =
            "List of method pairs that must be called in the same class";

    /** Description of the Check Option displayed to the user. */
    private static final String CHECK_OPTION_DESCRIPTION = "List of methods that must be called within class "
            + "and should be paired with delete methods. For each of the given method pairs, if the given first "
            + "method is called in a class, the given method must be also called in the same class. The first and "
            + "the second method must be separated with the colon. Each method pair must be separated with the "
            + "comma. An example pattern of defining the method pairs: first_method_name : second_method_name, "
            + "third_method_name : fourth_method_name, \u2026 ";

    /** Pattern for validating user defined method pairs. */
    private static final Predicate<String> VALIDATION_PATTERN = Pattern.compile(
            "(\\w+\\s*:\\s*\\w+){1}(\\s*,\\s*\\w+\\s*:\\s*\\w+)*").asMatchPredicate();

    /** Pattern for extracting method pairs. */
    private static final Pattern PAIR_PATTERN = Pattern.compile("(\\w+\\s*:\\s*\\w+)");

    @Override
    public void execute() throws CheckException {
        List<ShallowEntity> types = ShallowEntityTraversalUtils
                .listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.TYPE);
        for (ShallowEntity type : types) {
            processEntity(type);
        }
    }

    /** Processes each entity of type class. */
    private void processEntity(ShallowEntity entity) throws CheckException {
        // Do not execute the check when a given method pair was not defined in a correct format
        if (userDefinedMethodPairs.isEmpty() || !VALIDATION_PATTERN.test(userDefinedMethodPairs)) {
            return;
        }
        // Statements are gathered from the whole type subtree, so calls in nested types also count
        // for the outer type.
        List<ShallowEntity> statements = ShallowEntityTraversalUtils
                .listEntitiesOfType(entity.getChildren(), EShallowEntityType.STATEMENT);
        if (statements.isEmpty()) {
            return;
        }
        // Extract method-name pairs from the user defined method pairs
        HashMap<String, String> methodPairs = extractMethodPairs();
        if (methodPairs.isEmpty()) {
            return; // Nothing to do if list of methods is empty
        }

        List<IToken> allTokens = statements.stream()
                .map(ShallowEntity::ownStartTokens)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());

        // A call is any identifier directly followed by '(', so declarations and constructor calls
        // of the same shape are counted too.
        final List<Integer> identifierTokenIndices = TokenStreamUtils.firstTokenOfTypeSequences(allTokens,
                0, ETokenType.IDENTIFIER, ETokenType.LPAREN);

        List<IToken> methodCallTokens = identifierTokenIndices.stream()
                .map(index -> allTokens.get(index)).collect(Collectors.toList());

        // Collect all second method names from method pairs.
        Set<String> secondMethodsOfPairs = methodCallTokens.stream().map(IToken::getText)
                .filter(tokenText -> methodPairs.containsValue(tokenText)).collect(Collectors.toSet());

        /*
         Lists the method call tokens where the first method name of a method pair is contained from
         the user defined method pairs and where the second method is absent in this pair.
         */
        Predicate<IToken> containsFirstMethodNameToken = token -> methodPairs.containsKey(token.getText());
        Predicate<IToken> notContainsSecondMethodNameToken = token -> !secondMethodsOfPairs.contains(
                methodPairs.get(token.getText()));

        // Every call of an unpaired first method gets its own finding, so three calls give three
        // findings.
        List<IToken> methodTokensWithoutPair = methodCallTokens.stream()
                .filter(containsFirstMethodNameToken)
                .filter(notContainsSecondMethodNameToken)
                .collect(Collectors.toList());

        for (IToken methodTokenWithoutPair : methodTokensWithoutPair) {
            buildFinding(getFindingMessage(methodPairs, methodTokenWithoutPair),
                   buildLocation().forToken(methodTokenWithoutPair)).createAndStore();
        }
    }

    /** Extracts method pairs from the user defined string */
    private HashMap<String, String> extractMethodPairs() {
        HashMap<String, String> result = new HashMap<>();
        Matcher matcher = PAIR_PATTERN.matcher(userDefinedMethodPairs);
        while (matcher.find()) {
            // Whitespace is removed before splitting, e.g. "a : b" becomes the pair a to b.
            String[] splittedMethodPair = StringUtils.removeWhitespace(matcher.group()).split(":");
            if (splittedMethodPair.length == 2) {
                // A repeated first method keeps only its last configured partner.
                result.put(splittedMethodPair[0], splittedMethodPair[1]);
            }
        }
        return result;
    }

    /** Builds a finding message containing the called method name and the name of the partnered method name. */
    private String getFindingMessage(HashMap<String, String> methodPairs, IToken singlePair) {
        return "`" + singlePair.getText() + "` has been called, but `" + methodPairs.get(singlePair.getText())
                + "` has not been called";
    }
}
