/*
 * Recomputes caller-to-callee entries of the method call index after the method index changes. It
 * first fills a shared name-to-signatures lookup from every method in the method index. It then
 * picks the methods to analyze: the added or changed ones plus every stored caller of a deleted or
 * changed method, minus the deleted ones. For each of these it finds the file through the method
 * index, loads that file's shallow entities, locates the method entity by name and parses its
 * statements for calls, resolving them to signatures through the lookup. The resulting call lists
 * and the deleted methods go to the call index in one update.
 */
package com.melnevo.index.dataflow.taintpropagation.methodindex;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.abap.AbapMethodCallRecognizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Updates the method call index by iterating over the delta of the MethodIndex, looking up all methods that were
 * added or changed on the method level and looking for
 * all shallow entities of type {@link EShallowEntityType#STATEMENT} and try to match the extracted method names in the
 * statements with actual methods.
 */
public class MethodCallIndexSynchronizer extends ChangeProcessorAnalysisStep {

    private static final Logger LOGGER = LogManager.getLogger();
    @IndexAccess(EIndexAccessMode.READ_ONLY)
    private MethodIndex methodIndex;
    @DeltaSource(MethodIndex.class)
    private KeyDelta methodDelta;
    @IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = MethodCallIndex.METHOD_CALL_INDEX_NAME)
    private MethodCallIndex callIndex;
    @IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
    private TokenElementIndex contentIndex;
    /**
     * Maps a method name, the part after the last dot of a signature, to every signature with that
     * name; filled at the start of execute and read both when expanding callers and when resolving
     * calls.
     */
    private final SetMap<String, String> methodLookup = new SetMap<>();

    @Override
    public void execute() throws StorageException {
        // The lookup must be filled before getMethodsToUpdate runs, since getInverseCalls expands
        // names through it.
        for (String methodSignature : methodIndex.getAllMethods()) {
            methodLookup.add(MethodIndex.getMethodName(methodSignature), methodSignature);
        }

        List<String> addedOrChangedMethods =
                MethodIndex.getMethodKeysFromDelta(methodDelta.getAddedOrChangedKeysAsStrings());
        // getMethodKeysFromDelta returns a fresh list, which matters because updateMethodCalls
        // appends to this list the keys whose new call lists are empty.
        List<String> deletedMethods = MethodIndex.getMethodKeysFromDelta(methodDelta.getDeletedKeysAsStrings());
        List<String> methodsToUpdate = getMethodsToUpdate(deletedMethods, addedOrChangedMethods);
        PairList<String, ArrayList<String>> updatedValues = computeUpdatedValues(methodsToUpdate);
        callIndex.updateMethodCalls(updatedValues.toMap(), deletedMethods);
    }

    private PairList<String, ArrayList<String>> computeUpdatedValues(List<String> methodsToUpdate) throws StorageException {
        PairList<String, ArrayList<String>> result = new PairList<>();

        List<String> uniformPaths = methodIndex.getFilesForMethods(methodsToUpdate);
        Map<String, TokenElementInfo> elementInfoMap = collectTokenElementInfosForPaths(uniformPaths);
        // uniformPaths lines up with methodsToUpdate by position; a method with a null path or no
        // matching entity is skipped and gets no entry in the result.
        for (int i = 0; i < methodsToUpdate.size(); ++i) {
            String method = methodsToUpdate.get(i);
            String uniformPath = uniformPaths.get(i);
            if (uniformPath == null) {
                continue;
            }
            ShallowEntity methodEntity = getMethodEntityFor(method, uniformPath, elementInfoMap);
            if (methodEntity == null) {
                continue;
            }

            Set<String> calledMethods = collectMethodCalls(methodEntity, uniformPath);
            result.add(method, new ArrayList<>(calledMethods));
        }

        return result;
    }

    private static ShallowEntity getMethodEntityFor(String method, String uniformPath, Map<String,
            TokenElementInfo> elementInfoMap) {
        TokenElementInfo tokenElement = elementInfoMap.get(uniformPath);
        if (tokenElement == null) {
            LOGGER.debug("Failed to access token element for method: " + method);
            return null;
        }
        if (tokenElement.getShallowEntitiesWithPreprocessorTokens() == null) {
            LOGGER.debug("Token element has no shallowEntities: " + uniformPath);
            return null;
        }
        // Extract the method name (after the dot) and look for it in the file.
        // If it is a method inside a class, we also have to look for it after the hash.
        ShallowEntity methodEntity =
                lookupMethodByName(ShallowEntityTraversalUtils.listEntitiesOfType(tokenElement.getShallowEntitiesWithPreprocessorTokens(),
                        EShallowEntityType.METHOD), StringUtils.getLastPart(method, '.'));
        if (methodEntity == null) {
            // Falls back to the part after the last hash when the part after the last dot names no
            // entity in the file.
            methodEntity =
                    lookupMethodByName(ShallowEntityTraversalUtils.listEntitiesOfType(tokenElement.getShallowEntitiesWithPreprocessorTokens(),
                            EShallowEntityType.METHOD), StringUtils.getLastPart(method, '#'));
        }
        if (methodEntity == null) {
            LOGGER.debug("Could not find method entity for method: " + method);
        }
        return methodEntity;
    }

    /**
     * Resolves the given uniform paths (which are allowed to contain null values and duplicates) into
     * {@link TokenElementInfo}s.
     */
    private Map<String, TokenElementInfo> collectTokenElementInfosForPaths(List<String> uniformPaths) throws StorageException {
        // Nulls and duplicates are dropped first so each file is fetched once; the returned token
        // elements line up with nonNullPaths by index.
        List<String> nonNullPaths =
                uniformPaths.stream().filter(path -> path != null).distinct().collect(Collectors.toList());
        List<TokenElementInfo> tokenElements = contentIndex.getTokenElements(nonNullPaths, true);
        Map<String, TokenElementInfo> pathToElementInfo = new HashMap<>();
        for (int i = 0; i < nonNullPaths.size(); ++i) {
            // A path without a token element is left out of the map, which getMethodEntityFor then
            // logs and skips.
            if (tokenElements.get(i) != null) {
                pathToElementInfo.put(nonNullPaths.get(i), tokenElements.get(i));
            }
        }
        return pathToElementInfo;
    }

    private Set<String> collectMethodCalls(ShallowEntity methodEntity, String uniformPath) {
        Set<String> calledMethods = new HashSet<>();
        // Statement entities are taken from the traversal starting at the method entity;
        // statements the recognizer does not parse as calls are ignored, and the set drops
        // repeated callees.
        for (ShallowEntity statement : ShallowEntityTraversalUtils.listEntitiesOfType(Collections.singleton(methodEntity),
                EShallowEntityType.STATEMENT)) {
            Optional<AbapMethodCallRecognizer.MethodCallInfo> methodCallInfo =
                    AbapMethodCallRecognizer.parse(statement.includedTokens());
            if (!methodCallInfo.isPresent()) {
                continue;
            }
            calledMethods.addAll(lookupMethodCall(methodCallInfo.get(), uniformPath));
        }
        return calledMethods;
    }

    private Set<String> lookupMethodCall(AbapMethodCallRecognizer.MethodCallInfo methodCallInfo
            , String callerUniformPath) {
        Set<String> calledMethods = new HashSet<>();
        // The called name is lower-cased before the lookup, and a name with no entry resolves to
        // an empty set.
        Set<String> resolvedMethods = methodLookup.getCollection(methodCallInfo.getMethodName().toLowerCase());
        if (resolvedMethods == null) {
            return calledMethods;
        }

        // A static call with a named container keeps at most one target: the first signature, in
        // set order, that ends with container, dot and name. For example, container ZCL_A and name
        // run match a signature ending in ZCL_A.run. If none ends that way, the call resolves to
        // nothing.
        if (methodCallInfo.isStaticCall() && !methodCallInfo.getMethodContainerName().isEmpty()) {
            for (String resolvedMethod : resolvedMethods) {
                if (resolvedMethod.endsWith(methodCallInfo.getMethodContainerName() + "." + methodCallInfo.getMethodName())) {
                    calledMethods.add(resolvedMethod);
                    break;
                }
            }
        } else if (methodCallInfo.isFormCall()) {
            // Internal FORM calls prefer targets in the same file first.
            Set<String> targetsInSameFile =
                    CollectionUtils.filterToSet(resolvedMethods, potentialTarget -> potentialTarget.startsWith(callerUniformPath +
                            "#"));
            // Without a same-file target of that name, every signature with the name is kept.
            if (!targetsInSameFile.isEmpty()) {
                calledMethods.addAll(targetsInSameFile);
            } else {
                calledMethods.addAll(resolvedMethods);
            }
        } else {
            // Remaining calls link to every signature that shares the name.
            calledMethods.addAll(resolvedMethods);
        }
        return calledMethods;
    }

    private static ShallowEntity lookupMethodByName(Collection<ShallowEntity> methods, String name) {
        // Returns the first entity that matches. A start-of-selection entity matches its own name
        // or the literal event name in lower or upper case; any other entity needs the exact name
        // and one of the three listed subtypes.
        for (ShallowEntity method : methods) {
            if (method.getSubtype().equals("start-of-selection") &&
                    (name.equals(method.getName()) || "start-of-selection".equals(name) || "START-OF-SELECTION".equals(name))) {
                return method;
            } else if (name.equals(method.getName()) && (method.getSubtype().equals("method implementation") || method.getSubtype().equals("form") || method.getSubtype().equals("function"))) {
                return method;
            }
        }
        return null;
    }

    private List<String> getMethodsToUpdate(List<String> deletedMethods, List<String> modifiedMethods) throws StorageException {
        // Callers of deleted and changed methods are re-analyzed so their call lists are rebuilt
        // against the current methods. Deleted methods are removed last, so none of them is
        // analyzed even if it calls a changed one.
        Set<String> result = new HashSet<>(modifiedMethods);
        result.addAll(getInverseCalls(deletedMethods));
        result.addAll(getInverseCalls(modifiedMethods));
        CollectionUtils.removeAll(result, deletedMethods);
        return new ArrayList<>(result);
    }

    private Set<String> getInverseCalls(List<String> methodIds) throws StorageException {
        // Calls are only stored using the name, so we have to resolve the full names once more.
        Set<String> methodNames = methodIds.stream().map(id -> StringUtils.getLastPart(id, ".")).collect(Collectors.toSet());
        // Example: an identifier ending in .run yields the name run, and every known signature
        // named run is added to the original identifiers before their callers are fetched.
        List<String> allMethodIds =
                methodNames.stream().flatMap(name -> methodLookup.getCollectionOrEmpty(name).stream())
                        .distinct().collect(Collectors.toList());
        allMethodIds.addAll(methodIds);
        return callIndex.getUnionOfCallersOfMethods(allMethodIds);
    }

}
