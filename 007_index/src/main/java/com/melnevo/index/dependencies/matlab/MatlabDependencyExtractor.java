package com.melnevo.index.dependencies.matlab;

import com.melnevo.index.dependencies.DependencyExtractorBase;
import com.melnevo.index.dependencies.TypeDependencies;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * This class extracts usages of other file based functions in Matlab in order to
 * create a dependency graph. Note that this graph is generated over statements
 * and not over method declarations
 */
public class MatlabDependencyExtractor extends DependencyExtractorBase{

	/** Collects all dependencies */
	private final ListMap<String, ElementLocation> dependencies = new ListMap<>();

	/**
	 * Every statement of the file becomes a dependency of the file itself, so the result always
	 * holds exactly one TypeDependencies entry keyed by the uniform path.
	 */
	@Override
	protected List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo) {
		List<ShallowEntity> rawEntities = tokenElementInfo.getRawShallowEntities();

		List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(rawEntities,
				EShallowEntityType.STATEMENT);
		// Only top-level methods are listed; their order matters because the first one is treated
		// as the file's own function and the rest as local functions.
		List<ShallowEntity> methods = ShallowEntityTraversalUtils.listMethodsNonRecursive(rawEntities);

		for (ShallowEntity statement : statements) {
			extractDependenciesFromStatement(statement, methods);
		}

		// The dependencies field is an instance member and is never cleared here, so entries
		// accumulate if the same extractor runs more than once.
		return Collections.singletonList(new TypeDependencies(uniformPath, dependencies));
	}

	/**
	 * Extracts dependencies from a statement, e.g. from a function calls
	 */
	private void extractDependenciesFromStatement(ShallowEntity statement, List<ShallowEntity> methods) {
		List<String> identifiers = getIdentifiers(statement);
		for (String identifier : identifiers) {
			// A name counts only if it is a known type and does not name a local function of this
			// file, since a local function shadows a file function of the same name.
			if (typeLookupEnvironment.isKnownType(identifier) && !isLocalOrNestedFunction(identifier, methods)) {
				// Every occurrence adds a location, so an identifier used twice in one statement
				// yields two entries with the same location.
				dependencies.add(identifier, createLocation(uniformPath, statement.includedTokens()));
			}
		}
	}

	/**
	 * Matlab allows to defined multiple methods in one single .m file. While the
	 * first method in the file must have the name of the file, all other function
	 * names are only available, while the file with the call is compiled. Thus we
	 * need to check if we are calling a nested method instead of the method in the
	 * file
	 */
	private static boolean isLocalOrNestedFunction(String functionName, List<ShallowEntity> methods) {
        // With a single method there are no local functions, so nothing can shadow; an empty list
        // also returns false, since the loop below never runs.
        if(methods.size() == 1) return false;

        // The loop starts at 1 because the first method carries the file name and is the function
        // other files call, not a local one.
        for(int i = 1; i < methods.size(); i++){
			if(methods.get(i).getName().equals(functionName)) return true;
		}

        return false;
    }

	/** Extracts {@link ETokenType#IDENTIFIER} from a statement */
	private static List<String> getIdentifiers(ShallowEntity statement) {
		List<String> result = new ArrayList<>();
		// Only the statement's own start tokens are scanned, so identifiers inside nested entities
		// are not seen here.
		List<IToken> tokens = statement.ownStartTokens();

		List<Integer> indentifierIndexes = TokenStreamUtils.findAll(tokens, ETokenType.IDENTIFIER);
		for (Integer index : indentifierIndexes) {
			result.add(tokens.get(index).getText());
		}

		return result;
	}
}
