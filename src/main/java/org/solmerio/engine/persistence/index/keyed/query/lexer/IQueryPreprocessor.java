package org.solmerio.engine.persistence.index.keyed.query.lexer;

import java.util.List;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Rewrites the token list of a query before it is parsed, e.g. to replace function calls such as
 * {@code membersof(group)} by the tokens they stand for.
 */
public interface IQueryPreprocessor {

	/** Returns the rewritten tokens; the given list is not modified. */
	List<QueryToken> preprocessQuery(List<QueryToken> tokens) throws QueryParsingException, StorageException;
}
