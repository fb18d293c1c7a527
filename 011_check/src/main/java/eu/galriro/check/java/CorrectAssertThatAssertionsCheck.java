/*
 * Reports AssertJ assertion chains that end in as(..) or in a bare assertThat(..), while letting
 * Hamcrest assertThat calls through. execute resets four flags and fills them from the file's
 * import entries, then returns early when AssertJ is neither imported nor statically imported.
 * Statements named Assertions (with a plain import) or assertThat (with a static import) go to
 * processEntity, which finds the method name before the last parenthesised argument list. The
 * flags are instance state shared by these methods and are valid only after
 * determineAssertJAndHamcrestUsageFromImports has run within the same execute.
 */
package eu.galriro.check.java;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

/**
 * Ensure the correct usage of AssertJ {@code Assertions.assertThat(..)} and Hamcrest {@code MatcherAssert.assertThat(..)}.
 */
@Check(id = "cqse-correct-assert-that-assertions", languages = { ELanguage.JAVA }, parameters = {
        ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class CorrectAssertThatAssertionsCheck extends CheckImplementationBase {
    
    // Set by determineAssertJAndHamcrestUsageFromImports and read by execute and processEntity
    // during one run.
    private boolean importsAssertJ = false;
    private boolean staticallyImportsAssertJ = false;
    private boolean importsHamcrest = false;
    private boolean staticallyImportsHamcrest = false;
    
    // Import names are matched by prefix, so any import under these packages sets a flag.
    private static final String ASSERTJ_PACKAGE_NAME = "org.assertj.core.api";
    private static final String HAMCREST_PACKAGE_NAME = "org.hamcrest";
    
    private static final String ASSERTJ_ASSERTIONS = "Assertions";
    private static final String HAMCREST_MATCHER_ASSERT = "MatcherAssert";

    private static final String ASSERT_THAT = "assertThat";
    
    /** {@inheritDoc} */
    @Override
    public void execute() throws CheckException {
        // Without this reset a flag set by an earlier execute call would stay true.
        importsAssertJ = false;
        importsHamcrest = false;
        staticallyImportsAssertJ = false;
        staticallyImportsHamcrest = false;
        
        determineAssertJAndHamcrestUsageFromImports();
        
        if (!importsAssertJ && !staticallyImportsAssertJ) {
            return;
        }
        
        List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(
                context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT);
        for (ShallowEntity statement : statements) {
            // Statements named Assertions need a plain import, those named assertThat a static
            // one; a name can pass only one of the two tests, so each statement is processed at
            // most once.
            if (importsAssertJ && ASSERTJ_ASSERTIONS.equals(statement.getName())) {
                processEntity(statement);                
            }
            if (staticallyImportsAssertJ && ASSERT_THAT.equals(statement.getName())) {
                processEntity(statement);                
            }
        }
    }

    /** Checks that the assertion chain neither ends with {@code as(..)} nor with a bare {@code assertThat(..)}. */
    private void processEntity(ShallowEntity entity) {
        List<IToken> tokens = entity.includedTokens();
        
        // Explicit MatcherAssert.assertThat calls and Assertions calls to methods other than
        // assertThat are left alone.
        if (tokens.isEmpty() || isExplicitHamcrestCall(tokens) || isAnotherExplicitAssertJCall(tokens)) {
            return;
        }
        // Locates the method name just before the last argument list, e.g. isTrue in
        // assertThat(x).isTrue(); the result is -1 when that opening parenthesis sits at index 0,
        // leaving no name before it.
        int lastMethodTokenIndex = TokenStreamUtils.findMatchingOpeningToken(tokens, TokenStreamUtils.lastTokenMatching(tokens,
                ETokenType.RPAREN) - 1, ETokenType.LPAREN, ETokenType.RPAREN) - 1;
        if (lastMethodTokenIndex == -1) {
            buildFinding("Illegal expression", buildLocation().forEntityFirstLine(entity)).createAndStore();
            return;
        }
        String lastMethod = tokens.get(lastMethodTokenIndex).getText();
        // as(..) only sets a description, so a chain ending there asserts nothing.
        if (lastMethod.equals("as")) {
            buildFinding("\"as(..)\" should not be the last method in the chain", buildLocation().forEntityFirstLine(entity))
                    .createAndStore();
        } else if (lastMethod.equals(ASSERT_THAT)) {
            // With Hamcrest imported, a chain ending in assertThat(..) may be a Hamcrest call,
            // judged by its argument shape; without it, it is an AssertJ assertThat with no
            // assertion after it.
            if (importsHamcrest || staticallyImportsHamcrest) {
                if (!isImplicitHamcrestCall(tokens)) {
                    buildFinding("Illegal expression", buildLocation().forEntityFirstLine(entity)).createAndStore();
                }
            } else {
                buildFinding("\"assertThat(..)\" should be followed by an assertion specification",
                        buildLocation().forEntityFirstLine(entity)).createAndStore();
            }
        }
    }

    /** Determines whether AssertJ and/or Hamcrest is imported or statically imported. */
    private void determineAssertJAndHamcrestUsageFromImports() throws CheckException {
        // Import entries are looked for only among META children of the root; entries without a
        // name are skipped.
        for (ShallowEntity topLevelEntity : context.getRootEntity(getCodeViewOption()).getChildren()) {
            if (topLevelEntity.getType() != EShallowEntityType.META) {
                continue;
            }
            String topLevelEntitySubType = topLevelEntity.getSubtype();
            String topLevelEntityName = topLevelEntity.getName();

            if (topLevelEntityName == null) {
                continue;
            }
            // The subtype string decides whether a prefix match sets the plain or the static flag.
            if (topLevelEntitySubType.equals("import")) {
                if (topLevelEntityName.startsWith(ASSERTJ_PACKAGE_NAME))  {
                    importsAssertJ = true;
                } else if (topLevelEntityName.startsWith(HAMCREST_PACKAGE_NAME)) {
                    importsHamcrest = true;
                }
            } else if (topLevelEntitySubType.equals("static import")) {
                if (topLevelEntityName.startsWith(ASSERTJ_PACKAGE_NAME))  {
                    staticallyImportsAssertJ = true;
                } else if (topLevelEntityName.startsWith(HAMCREST_PACKAGE_NAME)) {
                    staticallyImportsHamcrest = true;
                }
            }
        }
    }

    /** Whether the call is to Hamcrest {@code assertThat}. */
    private static boolean isExplicitHamcrestCall(List<IToken> tokens) {
        // assertThat must sit two tokens after MatcherAssert, past the dot; a -1 index or a
        // position past the end fails before any token is read.
        int matcherAssertIndex = TokenStreamTextUtils.findFirst(tokens, HAMCREST_MATCHER_ASSERT);
        int assertThatIndex = matcherAssertIndex + 2;
        return matcherAssertIndex != -1 && assertThatIndex < tokens.size() && tokens.get(assertThatIndex).getText().equals(ASSERT_THAT);
    }

    /** Whether the code explicitly calls a method of {@code Assertions} other than {@code assertThat}. */
    private static boolean isAnotherExplicitAssertJCall(List<IToken> tokens) {
        // Matches calls such as Assertions.fail(..): the token two past Assertions exists and is
        // not assertThat.
        int assertionsIndex = TokenStreamTextUtils.findFirst(tokens, ASSERTJ_ASSERTIONS);
        int assertThatIndex = assertionsIndex + 2;
        return assertionsIndex != -1 && assertThatIndex < tokens.size() && !tokens.get(assertThatIndex).getText().equals(ASSERT_THAT);
    }

    /** Whether the tokens provided might use a hamcrest {@code assertThat} that must be previously imported. */
    private static boolean isImplicitHamcrestCall(List<IToken> tokens) {
        // Bounds of the outermost argument list: from just after the first ( to just before the
        // last ).
        int startIndex = TokenStreamUtils.firstTokenMatching(tokens, ETokenType.LPAREN) + 1;
        int endIndex = TokenStreamUtils.lastTokenMatching(tokens, ETokenType.RPAREN) - 1;

        List<Integer> commaIndices = TokenStreamUtils.getTopLevelCommaIndices(tokens, startIndex, endIndex);

        // Hamcrest's assertThat takes (actual, matcher) or (reason, actual, matcher); one
        // top-level comma, or two with a string literal before the first, fits those shapes.
        return isHamcrestAssertThatWithTag(tokens, commaIndices) || isHamcrestAssertThatWithoutTag(commaIndices);
    }

    /** Whether the token sequence is a hamcrest {@code assertThat} call with a tag. */
    private static boolean isHamcrestAssertThatWithTag(List<IToken> tokens, List<Integer> commaIndices) {
        // E.g. assertThat("msg", x, is(1)) has two top-level commas, and the token before the
        // first is the literal "msg".
        return commaIndices.size() == 2 && tokens.get(commaIndices.get(0) - 1).getType() == ETokenType.STRING_LITERAL;
    }
    
    /** Whether the token sequence is a hamcrest {@code assertThat} call without a tag. */
    private static boolean isHamcrestAssertThatWithoutTag(List<Integer> commaIndices) {
        return commaIndices.size() == 1;
    }

}
