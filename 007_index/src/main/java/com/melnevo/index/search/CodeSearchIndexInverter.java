package com.melnevo.index.search;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Computes the delta of the code search index and only updates the affected portion of the inverted code search
 * index.
 */
@AnalysisStep(hints = {EAnalysisStepParameter.MERGE_INPUT_DELTAS})
public class CodeSearchIndexInverter extends ChangeProcessorAnalysisStep {

    /** The code search index from which the tokens are read. */
    @IndexAccess(EIndexAccessMode.READ_ONLY)
    private CodeSearchIndex codeSearchIndex;

    /** Describes the keys added, changed and deleted in the code search index. */
    @DeltaSource(CodeSearchIndex.class)
    private KeyDelta codeSearchDelta;

    /** The inverted code search index which is updated by this step. */
    @IndexAccess(EIndexAccessMode.READ_WRITE)
    private InvertedCodeSearchIndex invertedCodeSearchIndex;

    @Override
    public void execute() throws StorageException {
        // Read new token
        Set<SearchSource> addedOrChangedSources =
                new HashSet<>(codeSearchIndex.parseKeys(codeSearchDelta.getAddedOrChangedKeys()));
        List<SearchToken> newTokens = codeSearchIndex.getTokensBySource(addedOrChangedSources);

        // Read old tokens, including those of deleted sources
        addedOrChangedSources.addAll(codeSearchIndex.parseKeys(codeSearchDelta.getDeletedKeys()));
        List<SearchToken> oldTokens =
                invertedCodeSearchIndex.getOldTokensBySource(addedOrChangedSources);

        // Compute the updated inverted tokens for all affected token texts and write them to the inverted code
        // search index

        Set<String> tokenTexts = new HashSet<>();
        // Maps lower-case texts to tokens with case sensitive text.
        // Note: The map only stores tokens from tokenTexts!
        ListMap<String, SearchToken> newTokensByText = new ListMap<>();
        for (SearchToken oldToken : oldTokens) {
            tokenTexts.add(oldToken.getText()
                    .toLowerCase());
        }
        for (SearchToken newToken : newTokens) {
            String textLowerCase = newToken.getText()
                    .toLowerCase();
            tokenTexts.add(textLowerCase);
            newTokensByText.add(textLowerCase, newToken);
        }

        // Sorting gives a fixed order; invertedTokensByText is matched to it by index.
        List<String> sortedTokenTexts = CollectionUtils.sort(tokenTexts);
        // Contains the updated inverted tokens for each token sorted by tokenTexts
        List<List<SearchToken>> invertedTokensByText =
                determineUpdatedInvertedTokens(newTokensByText, addedOrChangedSources, sortedTokenTexts);

        // Old tokens are refreshed before the inverted entries are written. getOldTokensBySource
        // above must have read the state from before this update.
        invertedCodeSearchIndex.updateOldTokens(codeSearchIndex, codeSearchDelta);
        invertedCodeSearchIndex.updateInvertedTokens(sortedTokenTexts, invertedTokensByText);
    }

    /**
     * Computes the inverted tokens that must be written to the inverted code search index.
     *
     * @param tokenTexts     contains lower case texts of all tokens sorted by their text
     * @param newTokens      contains all new tokens belonging to tokens given by tokenTexts
     */
    private List<List<SearchToken>> determineUpdatedInvertedTokens(ListMap<String, SearchToken> newTokens,
            Set<SearchSource> changedSources, List<String> tokenTexts) throws StorageException {
        // Contains the old inverted tokens for each token sorted by tokenTexts
        List<List<SearchToken>> invertedTokensByText = invertedCodeSearchIndex.getTokensByText(tokenTexts);
        for (int i = 0; i < tokenTexts.size(); i++) {
            // Extract list of old inverted tokens for each token containing token sources. The tokens for deleted or
            // changed sources are removed such that it only contains tokens from all elements within codeSearchIndex
            // without containing any deleted token
            List<SearchToken> oldInvertedTokens = invertedTokensByText.get(i);
            // All entries of affected sources are dropped, whether changed or deleted. Only the
            // current tokens of added or changed sources are then added back, so deleted sources
            // simply disappear from the entry.
            oldInvertedTokens.removeIf(token -> changedSources.contains(token.getSearchSource()));
            String text = tokenTexts.get(i);
            // Texts that occur only among old tokens have no new list, so only the removal applies
            // to them and their entry may become empty.
            if (newTokens.containsCollection(text)) {
                oldInvertedTokens.addAll(newTokens.getCollectionOrEmpty(text));
            }
        }

        return invertedTokensByText;
    }
}
