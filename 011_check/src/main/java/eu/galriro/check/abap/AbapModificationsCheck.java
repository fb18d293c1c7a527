package eu.galriro.check.abap;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;

/**
 * Checks for modifications of standard SAP code that are required to be checked for each SAP upgrade in order to make
 * sure SAP core functionality is not compromised.
 * <p>
 * This functionality is based on having the code location of modifications of Z programs inside of SAP Standard code
 * uniformly maintained in {@code /_MODIFICATIONS/} directory within a TEvo repository.
 * <p>
 * This check only reports modifications in files below a <code>/_MODIFICATIONS/</code> directory that are not in one of
 * the excluded paths.
 */
@Check(id = "cqse-abap-modifications", languages = ELanguage.ABAP)
public class AbapModificationsCheck extends CheckImplementationBase {

    @CheckOption(name = "Excluded paths", description = "Comma separated list of ant patterns holding specific paths in which SAP standard code modifications are allowed.")
    private Set<String> excludedPaths = new HashSet<>();

    /**
     * Only ABAP files somewhere below a _MODIFICATIONS directory are included.
     */
    private static final String MODIFICATIONS_UNIFORM_PATH = "**/_MODIFICATIONS/**.abap";

    /**
     * Matches an opening marker comment such as "*{ INSERT ABCD123456 1": action, a ten-character
     * upper-case or digit request id and a number.
     */
    private static final Pattern OPEN_MODIFICATION_BLOCK_PATTERN = Pattern
            .compile(Pattern.quote("*{") + " +(INSERT|REPLACE|DELETE) +[A-Z0-9]{10}\\s+\\d+\\s*");

    /**
     * The closing marker only names the action; it is not required to match the action of the
     * opening marker.
     */
    private static final Pattern CLOSE_MODIFICATION_BLOCK_PATTERN = Pattern
            .compile(Pattern.quote("*}") + " +(INSERT|REPLACE|DELETE)\\s*");

    private static final int MATCHING_CLOSE_BLOCK_NOT_FOUND = -1;

    private final IncludeExcludeAntPatternSupport includeExclude = new IncludeExcludeAntPatternSupport();

    /**
     * Exclusions come from the option, so they must be added after the option values are set,
     * which is why this happens in initialize.
     */
    @Override
    public void initialize() {
        includeExclude.addIncludePattern(MODIFICATIONS_UNIFORM_PATH);
        excludedPaths.forEach(includeExclude::addExcludePattern);
    }

    @Override
    protected ECodeViewOption getCodeViewOption() {
        // Unfiltered view keeps comment tokens, which hold the modification markers.
        return ECodeViewOption.UNFILTERED;
    }

    @Override
    public void execute() throws CheckException {
        if (!includeExclude.isIncluded(context.getUniformPath())) {
            return;
        }

        // we only need to look through comments
        List<IToken> comments = context.getTokens(getCodeViewOption()).stream()
                .filter(token -> token.getType() == ETokenType.TRADITIONAL_COMMENT).toList();

        // iterate through the comments after each opening edit block looking for a matching closing block
        for (int i = 0; i < comments.size(); ++i) {
            if (OPEN_MODIFICATION_BLOCK_PATTERN.matcher(comments.get(i).getText()).matches()) {
                // An opening marker with no later closing marker produces no finding; the search
                // then continues after it.
                int closeModificationBlockIndex = findCloseModificationBlock(comments, i + 1);
                if (closeModificationBlockIndex != MATCHING_CLOSE_BLOCK_NOT_FOUND) {
                    // report the line numbers which comprise the block of standard code modification
                    int start = comments.get(i).getLineNumber() + 1;
                    int end = comments.get(closeModificationBlockIndex).getLineNumber() + 1;
                    if (start <= end) {
                        buildFinding("Modification of standard code", buildLocation().betweenLines(start, end))
                                .createAndStore();
                    }
                    // skip the region for further searching
                    i = closeModificationBlockIndex;
                }
            }
        }
    }

    /**
     * @param comments        the comments of the file
     * @param startTokenIndex index to start searching for the closing edit block at
     *
     * @return the token index of the comment closing the block
     *         <p>
     *         {@link #MATCHING_CLOSE_BLOCK_NOT_FOUND} if there is no matching closing edit block after start token index
     */
    private static int findCloseModificationBlock(List<IToken> comments, int startTokenIndex) {
        // Returns the first closing marker, so nested blocks pair the outer opening with the inner
        // closing.
        for (int i = startTokenIndex; i < comments.size(); ++i) {
            if (CLOSE_MODIFICATION_BLOCK_PATTERN.matcher(comments.get(i).getText()).matches()) {
                return i;
            }
        }
        return MATCHING_CLOSE_BLOCK_NOT_FOUND;
    }
}
