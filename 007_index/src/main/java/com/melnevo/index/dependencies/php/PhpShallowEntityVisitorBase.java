package com.melnevo.index.dependencies.php;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.IShallowEntityVisitor;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Stack;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class of {@link IShallowEntityVisitor} implementations for PHP. Provides
 * functionality, such as scoping, that is common to multiple shallow parser
 * visitors.
 */
public abstract class PhpShallowEntityVisitorBase implements IShallowEntityVisitor {

	/** The names of the visited namespaces. */
	private final Stack<String> namespace = new Stack<>();

	@Override
	public boolean visit(ShallowEntity entity) {
		// Namespaces are only pushed, never popped, so later siblings see the names of earlier
		// namespaces joined together.
		if (entity.getType() == EShallowEntityType.MODULE) {
			namespace.push(entity.getName());
		}
		return true;
	}

	/**
	 * Creates a namespace-qualified name from the given name and the current
	 * namespace of the visitor.
	 */
	protected String getQualifiedName(String name) {
		return PhpDependencyAnalysisUtils.toQualifiedName(getCurrentNamespace(), name);
	}

	/** Returns the currently visited namespace. */
	protected String getCurrentNamespace() {
		// Namespaces are joined with backslashes, e.g. ["A","B"] gives "A\B"; an empty stack gives
		// the global scope.
		return StringUtils.concat(namespace, PhpDependencyAnalysisUtils.NAMESPACE_SEPARATOR);
	}
}
