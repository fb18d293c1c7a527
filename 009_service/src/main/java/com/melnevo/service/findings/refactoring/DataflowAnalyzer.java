package com.melnevo.service.findings.refactoring;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.VariableReadWriteInfo;
import com.melnevo.index.dataflow.controlflowgraph.VariableWrite;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.error.NeverThrownRuntimeException;

/**
 * Analyzes dataflow in given blocks.
 */
public class DataflowAnalyzer {

    /** Returns a set of identifiers that are used but not defined in the given block. */
    public static Set<String> getUsedButNotDefinedVariableIdentifiers(List<ShallowEntity> block, Method method) {
        List<ShallowEntity> statementsInBlock = obtainStatementsInBlock(block);

        return getReadsBeforeWritesInBlockFromEntities(method, statementsInBlock);
    }

    /**
     * Returns a set of variables that are read before being written within a block of statements (but there must be at
     * least one read before write in some execution path) by using the control flow graph.
     */
    public static Set<String> getReadsBeforeWritesInBlockFromEntities(Method method,
            List<ShallowEntity> statementsInBlock) {

        Map<IToken, ControlFlowNode> tokenNodeMap = method.getTokenNodeMap();
        // The lookup compares lines only, so the first entity in traversal order with the same
        // start and end line wins; if none matches, the method entity itself is used as the start.
        CCSMAssert.isTrue(!statementsInBlock.isEmpty(), "Expected non-empty list of statements");

        ShallowEntity firstStatementInBlock = statementsInBlock.get(0);

        ShallowEntity equivalentEntityFromMethod = method.getEntity();

        for (ShallowEntity entityFromMethod : ShallowEntityTraversalUtils
                .listAllEntities(method.getEntity().getChildren())) {
            if (entityFromMethod.getStartLine() == firstStatementInBlock.getStartLine()
                    && entityFromMethod.getEndLine() == firstStatementInBlock.getEndLine()) {
                equivalentEntityFromMethod = entityFromMethod;
                break;
            }
        }

        // Not every start token maps to a node, so the first token that does is taken; if none
        // does, the block is treated as reading nothing from outside.
        ControlFlowNode firstNodeInBlock = null;
        for (IToken ownStartToken : equivalentEntityFromMethod.ownStartTokens()) {
            firstNodeInBlock = tokenNodeMap.get(ownStartToken);
            if (firstNodeInBlock != null) {
                break;
            }
        }
        if (firstNodeInBlock == null) {
            return new HashSet<>();
        }

        return getReadsBeforeWritesInBlockFromNode(statementsInBlock, firstNodeInBlock);
    }

    /**
     * Returns a set of variables that are live after being read before written within a block of statements (but there
     * must be at least one read before write in some execution path) by using the control flow graph.
     */
    public static Set<String> getReadsBeforeWritesAfterBlock(Method method, List<ShallowEntity> statementsInBlock)
            throws RefactoringAnalysisException {

        ControlFlowNode successingControlFlowNode = getFollowingControlFlowNode(method, statementsInBlock);

        return getReadsBeforeWritesFrom(successingControlFlowNode);
    }

    /** Returns a set of all variables that are written in this fragment. */
    public static Set<String> getWritesInFragment(Method method, List<ShallowEntity> statementsInBlock) {
        List<ShallowEntity> statementsInMethod = ShallowParsingUtils.getStatements(method.getEntity());
        Set<ShallowEntity> blockStatements = new HashSet<>(
                ShallowEntityTraversalUtils.getAllEntities(statementsInBlock));
        Set<String> writesInFragment = new HashSet<>();

        if (blockStatements.isEmpty()) {
            return writesInFragment;
        }

        // Only simple statements and local variable declarations that also belong to the block
        // contribute writes; compound statements are covered through their nested statements.
        for (ShallowEntity statement : statementsInMethod) {
            if (!statement.getSubtype().equals("simple statement") && !statement.getSubtype().equals("local variable")
                    || !blockStatements.contains(statement)) {
                continue;
            }
            addWritesInStatement(statement, method, writesInFragment);

        }
        return writesInFragment;
    }

    /** Get the corresponding nodes in the control flow graph for this shallow entity. */
    private static LinkedHashSet<ControlFlowNode> getControlFlowNodes(ShallowEntity statement, Method method) {

        Map<IToken, ControlFlowNode> tokenNodeMap = method.getTokenNodeMap();

        LinkedHashSet<ControlFlowNode> nodes = new LinkedHashSet<>();

        for (IToken tokenInStatement : statement.ownStartTokens()) {

            ControlFlowNode correspondingNode = tokenNodeMap.get(tokenInStatement);

            if (correspondingNode != null) {
                nodes.add(correspondingNode);
            }
        }
        return nodes;
    }

    /**
     * Returns whether the given node lies inside the block of statements. The algorithm expects the given list of
     * statements to be ordered by start offset and will test against the first and last entry of that list. Assume
     * nodes always count as contained, nodes without tokens never.
     */
    private static boolean isNodeContainedInBlock(ControlFlowNode node, List<ShallowEntity> statementsInBlock) {
        // Assume nodes come first because they may carry no tokens and would otherwise be rejected
        // by the empty-token check below.
        if (node.isAssumeNode()) {
            return true;
        }

        List<IToken> successorTokens = node.getTokens();

        if (successorTokens.isEmpty()) {
            return false;
        }
        // Only the end offset of the node's first token is compared, so a node counts as inside
        // when that token ends between the block's first start offset and its last end offset.
        int successorEndOffset = successorTokens.get(0).getEndOffset();

        CCSMAssert.isTrue(!statementsInBlock.isEmpty(), "Expected non-empty list of statements!");

        // The bounds come from the first and last list entries only, so an unordered list yields a
        // wrong range.
        return statementsInBlock.get(0).getStartOffset() <= successorEndOffset
                && successorEndOffset <= statementsInBlock.get(statementsInBlock.size() - 1).getEndOffset();
    }

    /** Returns the following {@link ControlFlowNode} of the given list of entities. */
    private static ControlFlowNode getFollowingControlFlowNode(Method method, List<ShallowEntity> statementsInBlock)
            throws RefactoringAnalysisException {

        CCSMAssert.isTrue(!statementsInBlock.isEmpty(), "Expected non-empty list of statements!");

        Map<IToken, ControlFlowNode> tokenNodeMap = method.getTokenNodeMap();

        Pair<ShallowEntity, ControlFlowNode> lastControlFlow = findLastControlFlowEntity(tokenNodeMap,
                statementsInBlock);
        ShallowEntity lastControlFlowEntity = lastControlFlow.getFirst();
        ControlFlowNode lastControlFlowNode = lastControlFlow.getSecond();

        CCSMAssert.isNotNull(lastControlFlowNode,
                "Expected to find a corresponding ControlFlowNode for at least " + lastControlFlowEntity);

        // If the fragment ends inside the children of a branching statement, the next node is located outside the
        // branching statement. To find this node, get the last entity in which our end offset is located, and then find
        // the subsequent entity.
        while (ShallowParsingUtils.isSubpartOfBranchingStatement(lastControlFlowEntity)) {
            List<ShallowEntity> children = lastControlFlowEntity.getChildren();
            // An empty subpart has no child to descend into, so the successor is searched forward
            // from that entity instead.
            if (children.size() <= 0) {

                // If the fragment ends in an empty if-branch we cannot find the subsequent entity in which our end
                // offset is located
                return findSuccessorForEmptySubpartOfBranchingStatement(tokenNodeMap, lastControlFlowEntity);
            }
            lastControlFlowEntity = children.get(children.size() - 1);

            lastControlFlowNode = findNodeForEntity(tokenNodeMap, lastControlFlowEntity);

            if (lastControlFlowNode == null) {
                throw new RefactoringAnalysisException("Did not find matching control flow node for entity!");
            }
        }

        // Loops need special handling, since the first successor of the loop node leads back into the loop rather than
        // to the node after it.
        if (ShallowParsingUtils.isLoop(lastControlFlowEntity)) {
            return getSuccessorAfterLoop(lastControlFlowEntity, lastControlFlowNode);
        }

        // For a plain statement the first successor is taken as the node that follows the block.
        return lastControlFlowNode.getSuccessors().get(0);
    }

    /** Finds the last entity and node with an associated control flow node. */
    private static Pair<ShallowEntity, ControlFlowNode> findLastControlFlowEntity(
            Map<IToken, ControlFlowNode> tokenNodeMap, List<ShallowEntity> entities) {
        // Walks backwards from the last entity; if no entity has a node, the pair holds the first
        // entity and a null node, which the caller asserts against.
        ShallowEntity lastControlFlowEntity = entities.get(entities.size() - 1);
        ControlFlowNode lastControlFlowNode = null;
        int statementIndex = entities.size() - 1;

        // Find the last entity and node with an associated control flow node.
        while (statementIndex >= 0) {
            lastControlFlowEntity = entities.get(statementIndex);

            lastControlFlowNode = findNodeForEntity(tokenNodeMap, lastControlFlowEntity);

            if (lastControlFlowNode != null) {
                return Pair.createPair(lastControlFlowEntity, lastControlFlowNode);
            }

            statementIndex--;
        }
        return Pair.createPair(lastControlFlowEntity, lastControlFlowNode);
    }

    /**
     * Find a successor in the case where a fragment of code ends in an empty subpart of a branching statement.
     *
     * @throws AssertionError
     *             If there is no subsequent entity for the last entity
     */
    private static ControlFlowNode findSuccessorForEmptySubpartOfBranchingStatement(
            Map<IToken, ControlFlowNode> tokenNodeMap, ShallowEntity lastEntity) throws AssertionError {
        ShallowEntity subsequentEntity = ShallowEntityTraversalUtils.getSubsequentEntity(lastEntity);
        CCSMAssert.isNotNull(subsequentEntity, "There was no subsequent entity for " + lastEntity.toString());

        // The subsequent entity may itself be a branching subpart, so descend to its first child;
        // an empty one restarts the search from that subpart.
        while (ShallowParsingUtils.isSubpartOfBranchingStatement(subsequentEntity)) {
            List<ShallowEntity> children = subsequentEntity.getChildren();

            if (children.size() <= 0) {
                return findSuccessorForEmptySubpartOfBranchingStatement(tokenNodeMap, subsequentEntity);
            }
            subsequentEntity = children.get(0);
        }
        // Uses the first included token of the reached entity, which may have no mapped node and
        // then yields null.
        return tokenNodeMap.get(subsequentEntity.includedTokens().get(0));
    }

    /** Finds the following control flow node after this loop statement. */
    private static ControlFlowNode getSuccessorAfterLoop(ShallowEntity lastEntity, ControlFlowNode lastNode) {
        if ("for".equals(lastEntity.getSubtype()) || "foreach".equals(lastEntity.getSubtype())) {
            // For for and foreach the loop header is followed by a conditional or synthetic node
            // whose no-branch leaves the loop.
            ControlFlowNode conditionalOrSyntheticNode = lastNode.getSuccessors().get(0);
            CCSMAssert.isTrue(conditionalOrSyntheticNode.isConditional() || conditionalOrSyntheticNode.isSynthetic(),
                    "Expected FOR or FOREACH statement to have a conditional or synthetic node as first successor!");
            return conditionalOrSyntheticNode.getNoBranch();

        } else {
            CCSMAssert.isTrue("while".equals(lastEntity.getSubtype()),
                    "Expected no other statement types than FOR, FOREACH or WHILE!");
            // A while node with several successors exits through its no-branch; with a single
            // successor that one is taken.
            if (lastNode.getSuccessors().size() > 1) {
                return lastNode.getNoBranch();
            } else {
                return lastNode.getSuccessors().get(0);
            }
        }
    }

    /**
     * Searches for a ControlFlowNode with any of the ShallowEntities tokens as key.
     *
     * @throws AssertionError
     *             If the entity has no tokens.
     */
    private static ControlFlowNode findNodeForEntity(Map<IToken, ControlFlowNode> tokenNodeMap, ShallowEntity entity)
            throws AssertionError {
        UnmodifiableList<IToken> ownStartTokens = entity.ownStartTokens();
        CCSMAssert.isTrue(!ownStartTokens.isEmpty(), "Expected to have at least one token for the last entity!");

        // Scans from the last own start token backwards, so the node of the latest mapped token
        // wins.
        for (int tokenIndex = ownStartTokens.size() - 1; tokenIndex >= 0; tokenIndex--) {
            IToken candidateToken = ownStartTokens.get(tokenIndex);

            ControlFlowNode node = tokenNodeMap.get(candidateToken);

            if (node != null) {
                return node;
            }
        }
        return null;
    }

    /**
     * Returns a set of variable reads without a previous write in the current block of code, by examining all feasible
     * paths in the block of code.
     */
    private static Set<String> getReadsBeforeWritesInBlockFromNode(List<ShallowEntity> statementsInBlock,
            ControlFlowNode firstNodeInBlock) {
        Set<String> readsBeforeWrites = new HashSet<>();
        Set<String> writes = new HashSet<>();
        IdentityHashSet<ControlFlowNode> seen = new IdentityHashSet<>();

        // The first node is processed without a containment check, since it was located from the
        // block's first statement.
        VariableReadWriteInfo variable = firstNodeInBlock.getReadWriteInfo();

        handleReadsInStatement(variable, readsBeforeWrites, writes);

        handleWritesInStatement(variable, readsBeforeWrites, writes);

        CCSMAssert.isTrue(!statementsInBlock.isEmpty(), "Expected a non-empty list of statements!");

        // Unlike the deeper recursion, siblings here share one seen set and one writes set, so a
        // node reached from one successor is not walked again from another.
        for (ControlFlowNode successor : firstNodeInBlock.getSuccessors()) {

            if (!isNodeContainedInBlock(successor, statementsInBlock)) {
                // Skip all nodes which are either not inside the block of statements under extraction or are
                // synthetic nodes that should not be mapped to an entity in the AST
                continue;
            }

            // If we already visited a node and end up in a loop, we want to prevent infinitely looping. To avoid this,
            // we try to add the next node to the list of already visited nodes seen. If this is already done, the add
            // method will return false. If there is a loop, we will eventually end up at a node which already is
            // contained in seen. In this case, we abort the subroutine.
            if (seen.add(successor)) {
                readsBeforeWrites = CollectionUtils.unionSet(readsBeforeWrites,
                        getReadsBeforeWritesInBlockFromNode(successor, statementsInBlock, readsBeforeWrites, writes,
                                seen));
            }
        }

        return readsBeforeWrites;
    }

    /**
     * Walks every feasible path inside the block; each branch gets its own copy of writes so a
     * write on one path does not hide a read on another, and the result is the union over all
     * paths.
     */
    private static Set<String> getReadsBeforeWritesInBlockFromNode(ControlFlowNode start,
            List<ShallowEntity> statementsInBlock, Set<String> readsBeforeWrites, Set<String> writes,
            IdentityHashSet<ControlFlowNode> seen) {
        VariableReadWriteInfo variable = start.getReadWriteInfo();

        handleReadsInStatement(variable, readsBeforeWrites, writes);

        handleWritesInStatement(variable, readsBeforeWrites, writes);

        Set<Set<String>> followingReadsBeforeWrites = new HashSet<>();

        CCSMAssert.isTrue(!statementsInBlock.isEmpty(), "Expected a non-empty list of statements!");

        for (ControlFlowNode successor : start.getSuccessors()) {

            if (!isNodeContainedInBlock(successor, statementsInBlock)) {
                // Skip all nodes which are either not strictly inside the block of statements under extraction or are
                // synthetic nodes that should not be mapped to an entity in the AST
                continue;
            }

            // If we already visited a node and end up in a loop, we want to prevent infinitely looping. To avoid this,
            // we try to add the next node to the list of already visited nodes seen. If this is already done, the add
            // method will return false. If there is a loop, we will eventually end up at a node which already is
            // contained in seen. In this case, we abort the subroutine.
            //
            // We make a copy of the current seen set to make sure not to interfere with other possibilities. Aditionally
            // we made a copy of writes, which contains the written elements up to this node. We need to make sure the
            // hierarchy is kept and if we are chained behind other variables we need to take this chain into account.
            if (seen.add(successor)) {
                // The clone of seen stops a path from revisiting its own nodes while letting other
                // paths pass the same node again.
                followingReadsBeforeWrites.add(getReadsBeforeWritesInBlockFromNode(successor, statementsInBlock,
                        readsBeforeWrites, new HashSet<>(writes), seen.clone()));
            }
        }

        for (Set<String> followingRead : followingReadsBeforeWrites) {
            readsBeforeWrites = CollectionUtils.unionSet(readsBeforeWrites, followingRead);
        }

        return readsBeforeWrites;

    }

    /**
     * Propagates write changes to all relevant data flow structures. For Extract-Method refactoring, this is the global
     * set of reads before writes. Furthermore, keeps track about all local writes.
     */
    private static void handleWritesInStatement(VariableReadWriteInfo variable, Set<String> readsBeforeWrites,
            Set<String> writes) {
        // Reads are handled before writes by callers, so in "x = x + 1" the read of x counts
        // before the write to x.
        for (VariableWrite variableWrite : variable.getAssignments()) {

            // If this write has no corresponding variable as type argument, should not be tracked
            if (!variableWrite.getType().equals(VariableWrite.EVariableWriteType.OTHER)) {
                writes.add(variableWrite.getChangedVariable());
            }

            // If this write has a corresponding read variable as source argument, check if that read variable is not in
            // writes, since we need to keep track of the whole data flow chain
            String read = variableWrite.getValueVariable();
            if (read != null && !writes.contains(read)) {
                readsBeforeWrites.add(read);
            }
        }

        // Definitions are always recorded as writes, regardless of type.
        for (VariableWrite variableWrite : variable.getDefinitions()) {

            // We always save the set of variable declarations in definitions, so no typecheck is necessary
            writes.add(variableWrite.getChangedVariable());

            // If this write has a corresponding read variable as source argument, check if that read variable is not in
            // writes, since we need to keep track of the whole data flow chain
            String read = variableWrite.getValueVariable();
            if (read != null && !writes.contains(read)) {
                readsBeforeWrites.add(read);
            }
        }
    }

    /**
     * Adds each non-null read that no earlier write on the current path has produced.
     */
    private static void handleReadsInStatement(VariableReadWriteInfo variable, Set<String> readsBeforeWrites,
            Set<String> writes) {
        for (String read : variable.getReads()) {
            if (read != null && !writes.contains(read)) {
                readsBeforeWrites.add(read);
            }
        }
    }

    /**
     * Returns the variables that are live after being read before written in at least one possible path of execution in
     * the control flow graph. This function starts by using the given node regardless, its variable states.
     */
    private static Set<String> getReadsBeforeWritesFrom(ControlFlowNode start) throws NeverThrownRuntimeException {
        Set<String> readsBeforeWrites = new HashSet<>();
        Set<String> writes = new HashSet<>();
        IdentityHashSet<ControlFlowNode> seen = new IdentityHashSet<>();
        return getReadsBeforeWritesFrom(start, readsBeforeWrites, writes, seen);
    }

    /**
     * Same path-wise union as the block variant, without the containment check.
     */
    private static Set<String> getReadsBeforeWritesFrom(ControlFlowNode start, Set<String> readsBeforeWrites,
            Set<String> writes, IdentityHashSet<ControlFlowNode> seen) {
        VariableReadWriteInfo variable = start.getReadWriteInfo();

        handleReadsInStatement(variable, readsBeforeWrites, writes);

        handleWritesInStatement(variable, readsBeforeWrites, writes);

        Set<Set<String>> followingReadsBeforeWrites = new HashSet<>();

        for (ControlFlowNode successor : start.getSuccessors()) {

            // If we already visited a node and end up in a loop, we want to prevent infinitely looping. To avoid this,
            // we try to add the next node to the list of already visited nodes seen. If this is already done, the add
            // method will return false. If there is a loop, we will eventually end up at a node which already is
            // contained in seen. In this case, we abort the subroutine.
            //
            // We make a copy of the current seen set to make sure not to interfere with other possibilities. Aditionally
            // we made a copy of writes, which contains the written elements up to this node. We need to make sure the
            // hierarchy is kept and if we are chained behind other variables we need to take this chain into account.
            if (seen.add(successor)) {
                followingReadsBeforeWrites.add(getReadsBeforeWritesFrom(successor, readsBeforeWrites,
                        new HashSet<>(writes), seen.clone()));
            }
        }

        for (Set<String> followingRead : followingReadsBeforeWrites) {
            readsBeforeWrites = CollectionUtils.unionSet(readsBeforeWrites, followingRead);
        }

        return readsBeforeWrites;
    }

    /** Get all {@link VariableReadWriteInfo} corresponding with this {@link ShallowEntity}. */
    private static List<VariableReadWriteInfo> getVariableReadWriteInfos(ShallowEntity statement, Method method) {

        // A statement can map to several nodes through its own start tokens; insertion order is
        // kept.
        LinkedHashSet<ControlFlowNode> nodes = getControlFlowNodes(statement, method);
        List<VariableReadWriteInfo> variableReadWriteInfos = new ArrayList<>();
        for (ControlFlowNode node : nodes) {
            variableReadWriteInfos.add(node.getReadWriteInfo());
        }

        return variableReadWriteInfos;
    }

    /**
     * Add all written variables in this statements to the given fragment. This method keeps track of the declarations of
     * local statements within the fragment.
     */
    private static void addWritesInStatement(ShallowEntity statement, Method method, Set<String> writesInFragment) {
        List<VariableReadWriteInfo> variableReadWriteInfos = getVariableReadWriteInfos(statement, method);

        for (VariableReadWriteInfo variable : variableReadWriteInfos) {
            for (VariableWrite variableWrite : variable.getAssignments()) {
                if (variableWrite != null) {
                    writesInFragment.add(variableWrite.getChangedVariable());
                }
            }

            for (VariableWrite variableWrite : variable.getDefinitions()) {
                // The contains check has no effect on a set; a name appears once either way.
                if (variableWrite != null && !writesInFragment.contains(variableWrite.getChangedVariable())) {
                    writesInFragment.add(variableWrite.getChangedVariable());
                }
            }
        }
    }

    /** Searches for all statements in the list of entities itself. */
    private static List<ShallowEntity> obtainStatementsInBlock(List<ShallowEntity> block) {
        // Expands each entity of the block into its statements, so nested statements are included.
        List<ShallowEntity> statementsInBlock = new ArrayList<>();
        for (ShallowEntity blockEntity : block) {
            statementsInBlock.addAll(ShallowParsingUtils.getStatements(blockEntity));
        }
        return statementsInBlock;
    }
}
