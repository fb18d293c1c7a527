package eu.galriro.check.framework.shallowparser;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * A shallow parser turns the tokens of a file into a tree of {@link ShallowEntity}s (types,
 * methods, attributes, statements, meta entities) without parsing expressions.
 */
public interface IShallowParser {

	/**
	 * Parses the given tokens (of one file) and returns the top-level entities as a new, mutable
	 * list. Parts that cannot be recognised are returned as incomplete entities (see
	 * {@link ShallowEntity#isCompleted()}) instead of raising an error.
	 */
	List<ShallowEntity> parseTopLevel(List<IToken> tokens);
}
