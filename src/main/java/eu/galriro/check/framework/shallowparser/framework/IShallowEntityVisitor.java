package eu.galriro.check.framework.shallowparser.framework;

/**
 * Visitor for the depth-first traversal of shallow entities (see
 * {@link ShallowEntity#traverse(IShallowEntityVisitor)}).
 */
public interface IShallowEntityVisitor {

	/**
	 * Called when an entity is entered, before its children. Returns whether the children of the
	 * entity are to be visited.
	 */
	boolean visit(ShallowEntity entity);

	/**
	 * Called when an entity is left, after its children (also if they were skipped). Visitors that
	 * only look at entering entities need not react, hence the default does nothing.
	 */
	default void endVisit(ShallowEntity entity) {
		// nothing to do when leaving an entity by default
	}
}
