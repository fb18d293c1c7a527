package com.melnevo.index.dependencies.cs;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.IShallowEntityVisitor;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * A base visitor for C# code that visits (sub)types and ignores other scopes like
 * (sub)methods.
 *
 * The following subtypes are considered:
 * <ul>
 *   <li>namespace</li>
 *   <li>class</li>
 *   <li>interface</li>
 *   <li>struct</li>
 *   <li>enum</li>
 *   <li>delegates</li>
 *   <li>records</li>
 * </ul>
 */
public abstract class CsTypeVisitorBase implements IShallowEntityVisitor {

    /** All the (sub)types which are visited, i.e. everything except namespaces. */
    protected static final Set<String> TYPE_SUBTYPES = asLowercaseText(ETokenType.CLASS, ETokenType.ENUM,
            ETokenType.INTERFACE, ETokenType.STRUCT, ETokenType.DELEGATE, ETokenType.RECORD);

    /** All subtypes which define new scoping, i.e. types and namespaces. */
    private static final Set<String> SCOPE_SUBTYPES = asLowercaseText(ETokenType.NAMESPACE, ETokenType.CLASS,
            ETokenType.ENUM, ETokenType.INTERFACE, ETokenType.STRUCT, ETokenType.DELEGATE, ETokenType.RECORD);

    /**
     * The current path of all namespaces, classes, records, enums or interface
     * scopes. A class in namespace <code>MyNamespace</code> for example would result
     * in <code>["MyNamespace", "MyClass"]</code>.
     */
    private final Stack<String> currentScope = new Stack<>();

    /**
     * If <code>false</code>, delegates (which are special methods) will be ignored.
     */
    private final boolean includeDelegates;

    /** Constructor */
    protected CsTypeVisitorBase(boolean includeDelegates) {
        this.includeDelegates = includeDelegates;
    }

    @Override
    public boolean visit(ShallowEntity entity) {
        // Subtypes are compared in lower case against the token names, e.g. "Class" matches
        // "class".
        String subtype = entity.getSubtype().toLowerCase();
        switch (entity.getType()) {
            case MODULE:
                // Only namespaces push a scope for modules. A module with any other subtype pushes
                // nothing, and endVisit pops nothing for it either.
                if (subtype.equals(ETokenType.NAMESPACE.name().toLowerCase())) {
                    appendNamespacePart(entity.getName());
                }
                break;
            case TYPE:
            case METHOD:
                // Methods reach this only when their subtype is in TYPE_SUBTYPES, which in
                // practice means delegates. Ordinary methods are skipped, along with their
                // contents' scope.
                if ((includeDelegates || !isDelegate(entity)) && TYPE_SUBTYPES.contains(subtype)) {
                    // visitType runs before the push, so the current namespace still excludes the
                    // visited type itself.
                    visitType(entity);
                    appendNamespacePart(entity.getName());
                }
                break;
        }

        // Always descends into children, including method bodies. Only the scope stack is
        // restricted to types.
        return true;
    }

    private static boolean isDelegate(ShallowEntity entity) {
        return entity.getType() == EShallowEntityType.METHOD &&
                entity.getSubtype().toLowerCase().equals(ETokenType.DELEGATE.name().toLowerCase());
    }

    /** Returns the current scope path (namespaces and enclosing types) joined with dots. */
    protected String getCurrentNamespace() {
        // For example, scope ["A", "B"] gives "A.B". An empty scope gives an empty string.
        return StringUtils.concat(currentScope, ".");
    }

    /** Executed whenever a class, interface, struct, enum, record or delegate is visited */
    protected abstract void visitType(ShallowEntity entity);

    /** Push a scope part. */
    private void appendNamespacePart(String identifier) {
        currentScope.push(identifier);
    }

    /** Constructs a qualified name with the given namespace and name. */
    protected static String toQualifiedName(String namespace, String name) {
        // With no enclosing scope the plain name is returned, avoiding a leading dot.
        if (StringUtils.isEmpty(namespace)) {
            return name;
        }

        return namespace + "." + name;
    }

    /** Maps the given tokens as the set of their lower case representation. */
    private static Set<String> asLowercaseText(ETokenType... keywords) {
        Set<String> result = new HashSet<>();
        for (ETokenType keyword : keywords) {
            result.add(keyword.name().toLowerCase());
        }
        return result;
    }

    public void endVisit(ShallowEntity entity) {
        switch (entity.getType()) {
            case MODULE:
            case TYPE:
            case METHOD:
                // Must mirror the push condition in visit exactly, otherwise the stack would
                // underflow or keep stale parts. SCOPE_SUBTYPES equals TYPE_SUBTYPES plus
                // namespace.
                if ((includeDelegates || !isDelegate(entity)) &&
                        SCOPE_SUBTYPES.contains(entity.getSubtype().toLowerCase())) {
                    currentScope.pop();
                }
                break;
        }
    }
}
