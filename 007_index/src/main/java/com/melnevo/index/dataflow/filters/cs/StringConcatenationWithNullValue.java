/*
 * Filters a dead store on a string local that is appended to with +=. The graph's statement
 * entities are searched for the first local variable declaration named after the variable. The
 * reported statement must then contain that name directly followed by += and record an assignment
 * to it, and the declared type must read as string.
 */
package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.VariableWrite;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class StringConcatenationWithNullValue implements IFalsePositiveFilter {

    @Override
    public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
                              List<ShallowEntity> fileEntities, TokenElementInfo element) {

        // Only the first declaration with a matching name is used; its start tokens later give the
        // declared type.
        Optional<ShallowEntity> shallowEntity = ShallowEntityTraversalUtils.listEntitiesOfType(controlFlowGraph.getEntities(),
                EShallowEntityType.STATEMENT).stream()
                .filter(entity -> entity.getSubtype().equals("local variable"))
                .filter(entity -> Objects.equals(entity.getName(), variable)).findFirst();

        if (shallowEntity.isPresent() && isStringConcatenationOperand(statement, variable)) {

            Optional<VariableWrite> variableWrite = statement.getReadWriteInfo().getAssignments().stream()
                    .filter(assignment -> assignment.getChangedVariable().equals(variable))
                    .findFirst();

            // An append with no recorded assignment to the variable is not filtered.
            if (!variableWrite.isPresent()) {
                return false;
            }
            String variableType = LanguageFeatureParser.CS.getVariableTypeFromTokens(shallowEntity.get().ownStartTokens());
            // The comparison ignores case and is made against the enum constant name, so a
            // declared type of "string" or "String" is accepted.
            return variableType.equalsIgnoreCase(ETokenType.STRING.name());
        }
        return false;
    }

    private static boolean isStringConcatenationOperand(ControlFlowNode statement, String variable) {
        List<IToken> statementTokens = statement.getTokens();
        // Only the first token with the variable's text is checked: in "a = s; s += b" the first s
        // is followed by a semicolon, giving false. A missing variable gives -1, which is rejected
        // before any list access.
        int variableIndex = TokenStreamTextUtils.findFirst(statementTokens, variable);
        int plusEqualTokenIndex = variableIndex + 1;
        return variableIndex != -1 && plusEqualTokenIndex < statementTokens.size() &&
                statementTokens.get(plusEqualTokenIndex).getType() == ETokenType.PLUSEQ;
    }

}
