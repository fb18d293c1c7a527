package eu.galriro.check.cpp.misra;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** Non-void functions should return values */
@Check(id = "cqse-all-exit-paths-return-value", languages = {
    ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.C}, parameters = {ECheckParameter.ABSTRACT_SYNTAX_TREE})
public class AllExitPathsReturnValueCheck extends CheckImplementationBase {

    /** Entity subtypes which do not have to return a value */
    private static final Set<String> SUBTYPES_TO_SKIP = CollectionUtils.asHashSet("constructor",
            "constructor declaration", "destructor", "destructor declaration", "method declaration",
            "function declaration", "operator declaration", "lambda expression", "block expression",
            "function pointer declaration", "preprocessor code");

    /** Keyword for exceptions in C++ */
    private static final String THROW = "throw";
    
    // Coroutines exit with co_return, so it is treated like return when exit statements are
    // searched and checked.
    private static final String COROUTINE_RETURN = "co_return";
    

    /** Identifiers of enable_if templates, whose last template argument may define a void return type */
    private static final Set<String> ENABLE_IF_IDENTIFIERS = Set.of("enable_if", "enable_if_t");

    @Override
    protected ECodeViewOption getCodeViewOption() {
        return ECodeViewOption.FILTERED_PREPROCESSED;
    }

    @Override
    public void execute() throws CheckException {
        List<ShallowEntity> methods = ShallowEntityTraversalUtils.listEntitiesOfType(
                context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.METHOD);

        for (ShallowEntity method : methods) {
            processEntity(method);
        }
    }

    /** Checks whether a method returns always a value
     *
     * @param entity The function to check of type {@link EShallowEntityType#METHOD}
     * @throws CheckException Thrown when {@link CheckContext#getTokens(ECodeViewOption)} throws it */
    private void processEntity(ShallowEntity entity) throws CheckException {
        // Functions that need no return value, or whose return type is not known from tokens alone
        // (auto), are excluded before any exit statements are searched.
        if (LanguageFeatureParser.CPP.isMethodDeclaration(entity)
                || LanguageFeatureParser.CPP.isVirtual(entity)
                || SUBTYPES_TO_SKIP.contains(entity.getSubtype()) // do not process constructors, destructors etc.
                || LanguageFeatureParser.CPP.hasVoidReturnType(entity) // do not process function with void return value
                || LanguageFeatureParser.CPP.isNoreturn(entity)
                || containsNoreturnAttribute(entity) // do not process functions with [[noreturn]] flag
                || containsEnableIfWithVoidReturnType(entity)
                || LanguageFeatureParser.CPP.hasAutoReturnType(entity)) {
            return;
        }

        // Calls named exit count as exit statements, so a function ending in exit(...) with no
        // return is not reported as missing one.
        List<ShallowEntity> exitStatements = select(entity,
                "descendant::" + EShallowEntityType.STATEMENT
                        + "[name-matches('return') or name-matches('" + THROW + "')"
                        + " or name-matches('exit') or name-matches('" + COROUTINE_RETURN + "')]");

        // the selection also finds statements of nested functions and thus, we need to
        // remove all exit statements which do not belong to the function itself
        exitStatements.removeIf(statement -> !isStatementOfFunction(statement, entity));

        // A non-void function with no return, throw, exit or co_return at all is reported at its
        // first line.
        if (CollectionUtils.isNullOrEmpty(exitStatements)) {
            createFindingForEntity(entity, entity);
            return;
        }

        for (ShallowEntity exitStatement : exitStatements) {
            String entityName = exitStatement.getName();
            // Only return and co_return are checked for a value; throw and exit end the function
            // without one.
            if (!"return".equals(entityName) && !COROUTINE_RETURN.equals(entityName)) { // we assume exceptions to exit functions properly
                continue;
            }

            checkReturnStatement(exitStatement, entity);
        }
    }

    /** @return `true` if the parent function has the [[noreturn]] flag */
    private boolean containsNoreturnAttribute(ShallowEntity entity) throws CheckException {
        // Only plain functions are examined for noreturn attributes; other subtypes never count as
        // noreturn here.
        if (!entity.getSubtype().equals("function")) {
            return false;
        }

        List<IToken> preprocessedFileTokens = context.getTokens(ECodeViewOption.FILTERED_PREPROCESSED);
        List<IToken> entityMethodSignatureTokens = entity.includedTokens();

        // Finds the first signature token whose text equals the function name; get() fails if no
        // token has that text.
        IToken entityMethodToken = entityMethodSignatureTokens.stream()
                .filter(token -> token.getText().equals(entity.getName()))
                .findFirst()
                .get();

        // Positions are found by offset in the preprocessed stream, so attributes before the
        // entity's own tokens can be inspected.
        int methodIdentifierTokenIndex = TokenStreamUtils.indexOfByOffset(preprocessedFileTokens,
                entityMethodToken.getOffset());

        int preprocessedTokensStartIndex = TokenStreamUtils.indexOfByOffset(preprocessedFileTokens,
                entityMethodSignatureTokens.get(0).getOffset());

        if (methodIdentifierTokenIndex == -1 || preprocessedTokensStartIndex == -1) {
            // the signature tokens were not found in the preprocessed tokens
            return false;
        }

        // check for __attribute__((noreturn))
        if (preprocessedTokensStartIndex >= 6 && TokenStreamUtils.containsSequence(
                preprocessedFileTokens.subList(preprocessedTokensStartIndex - 6, preprocessedTokensStartIndex),
                new ETokenType[] {
                        ETokenType.ATTRIBUTE,
                        ETokenType.LPAREN,
                        ETokenType.LPAREN,
                        ETokenType.NORETURN,
                        ETokenType.RPAREN,
                        ETokenType.RPAREN})) {
            return true;
        }

        // Tokens from the start of the signature up to the name, where a [[noreturn]] attribute
        // would stand.
        List<IToken> methodTokens = preprocessedFileTokens.subList(preprocessedTokensStartIndex,
                methodIdentifierTokenIndex);

        // check for a noreturn token before the method name, e.g. [[noreturn]]
        return TokenStreamUtils.contains(methodTokens, ETokenType.NORETURN);
    }

    /**
     * Searches the tokens of the method declaration signature for enable_if identifiers
     *
     * @return `true` if and only if it contains enable_if identifiers and the return type is void
     **/
    private static boolean containsEnableIfWithVoidReturnType(ShallowEntity entity) {
        if (!entity.getSubtype().equals("function")) {
            return false;
        }

        UnmodifiableList<IToken> startTokens = entity.ownStartTokens();

        // Candidates are identifiers directly followed by '<', for example enable_if_t<...>.
        List<Integer> sequenceStartIndices = TokenStreamUtils.allStartingIndicesOfTypeSequence(startTokens,
                0, startTokens.size(), new ETokenType[]{ETokenType.IDENTIFIER, ETokenType.LT});

        for (int sequenceStartIndex : sequenceStartIndices) {
            if (!ENABLE_IF_IDENTIFIERS.contains(startTokens.get(sequenceStartIndex).getText().toLowerCase())) {
                continue;
            }

            // The search starts just after the '<' and returns the index of the matching '>'.
            int gtTokenIndex = TokenStreamUtils.findMatchingClosingToken(startTokens, sequenceStartIndex + 2,
                    ETokenType.LT, ETokenType.GT);

            if (gtTokenIndex == -1) {
                continue;
            }

            // The token before the closing '>' is the last template argument; for
            // enable_if_t<cond, void> this is void.
            IToken returnTypeToken = startTokens.get(gtTokenIndex - 1);
            if (ETokenType.VOID.name().equalsIgnoreCase(returnTypeToken.getText())) {
                return true;
            }
        }

        return false;
    }

    /**
     * @return Whether the given statement belongs directly to the method and not to a nested statement (e.g. lambda)
     */
    private static boolean isStatementOfFunction(ShallowEntity statement, ShallowEntity method) {
        // Walks up from the statement. Any non-statement ancestor before the function, such as a
        // lambda or nested function, means the statement belongs elsewhere.
        while (statement != method) {
            if (statement.getType() != EShallowEntityType.STATEMENT) {
                return false;
            }
            statement = statement.getParent();
        }
        return true;
    }

    /** Creates a finding at the specified location */
    private void createFindingForEntity(ShallowEntity functionEntity, ShallowEntity findingsEntity) {
        buildFinding("Non-void function `" + functionEntity.getName() + "` should return a value",
                buildLocation().forEntityFirstLine(findingsEntity)).createAndStore();
    }


    /** Checks whether a return statement returns always a value
     *
     * @param returnStatement The statement to check of type {@link EShallowEntityType#STATEMENT}
     * @param functionEntity Needed to report the findings at the function signature
     */
    private void checkReturnStatement(ShallowEntity returnStatement, ShallowEntity functionEntity) {
        // A return with child entities, for example one holding a lambda, is taken to have a
        // value; nested returns are checked on their own.
        if (returnStatement.hasChildren()) { // assume ternary operator has a value, inner return statements will be checked
            return;
        }

        List<IToken> returnStartTokens = returnStatement.ownStartTokens();

        // Flags a bare "return;", and also a return whose own start tokens are fewer than two.
        if (returnStartTokens.size() < 2 || (returnStartTokens.get(1).getType() == ETokenType.SEMICOLON)) {
            createFindingForEntity(functionEntity, returnStatement);
        }
    }
}
