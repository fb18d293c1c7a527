/*
 * Extends the C-like method refactoring detection for C and C++ by registering four extra local
 * detectors and by resolving type aliases before statements are compared. Alias mappings are
 * computed once per file origin and cached, with a separate cache for each side of the change. The
 * method call mapping filled by addAllMatchedMethods is the same instance given to the namespace
 * change detector. Matched methods must therefore be added before that detector can report a
 * namespace change as anything but a real change.
 */
package com.melnevo.index.code_change.refactoring_detection.c_cpp;

import com.melnevo.index.code_change.MethodMatchRegion;
import com.melnevo.index.code_change.refactoring_detection.CLikeMethodRefactoringDetectorStrategyBase;
import com.melnevo.index.code_change.refactoring_detection.RenameDetector;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.collections.CollectionUtils;

public class CppAndCMethodRefactoringDetectorStrategy extends CLikeMethodRefactoringDetectorStrategyBase {

    /**
     * Keyed by the most specific origin of a file's tokens. Old and new versions of one file can
     * share that key, hence one map per side.
     */
    private final Map<String, Map<String, List<IToken>>> aliasLookupCacheOldEntities = new HashMap<>();

    private final Map<String, Map<String, List<IToken>>> aliasLookupCacheNewEntities = new HashMap<>();

    public CppAndCMethodRefactoringDetectorStrategy(ELanguage language, RenameDetector renameDetector) {
        super(language, renameDetector);
        detectors.add(new TypeDeductionDetector());
        detectors.add(new CppThisKeywordInsertionDetector());
        detectors.add(new NamespaceChangeDetector(methodCallPatternMapping));
        detectors.add(new UnifiedInitializationExchangeDetector());
    }

    @Override
    protected boolean areStatementsEqual(ShallowEntity oldEntity, List<IToken> oldTokens, ShallowEntity newEntity,
                                      List<IToken> newTokens) {
        List<IToken> resolvedOldtokens = getTypeAliasResolvedTokens(aliasLookupCacheOldEntities, oldEntity, oldTokens);
        List<IToken> resolvedNewtokens = getTypeAliasResolvedTokens(aliasLookupCacheNewEntities, newEntity, newTokens);

        return super.areStatementsEqual(oldEntity, resolvedOldtokens, newEntity, resolvedNewtokens);
    }

    /*
     * Resolves type aliases in the given tokens, caching the alias mapping per file origin.
     */
    private static List<IToken> getTypeAliasResolvedTokens(Map<String, Map<String, List<IToken>>> aliasLookupCache, ShallowEntity entity, List<IToken> tokensToResolve) {
        List<IToken> allTokens = entity.getAllTokensOfFile();

        // A file with no tokens yields an empty list, so the statement is compared as empty
        // whatever tokens were passed in.
        if (allTokens.isEmpty()) {
            return CollectionUtils.emptyList();
        }

        // The mapping is built from every token of the file only on the first request for that
        // origin and is reused afterwards.
        Map<String, List<IToken>> entityAliasMapping = aliasLookupCache.computeIfAbsent(TokenStreamUtils.determineMostSpecificOrigin(allTokens),
                (path) -> LanguageFeatureParser.CPP.getAliasMapping(allTokens));

        return LanguageFeatureParser.CPP.resolveAliases(tokensToResolve, entityAliasMapping);
    }

    @Override
    public void addAllMatchedMethods(List<MethodMatchRegion> methodMatchRegions) {
        for (MethodMatchRegion newRegion : methodMatchRegions) {
            MethodMatchRegion match = (MethodMatchRegion) newRegion.getMatch();
            // Regions without a counterpart are skipped; each other region is stored together with
            // the region it was matched to.
            if (match != null) {
                methodCallPatternMapping.storeMapping(match, newRegion);
            }
        }
    }

}
