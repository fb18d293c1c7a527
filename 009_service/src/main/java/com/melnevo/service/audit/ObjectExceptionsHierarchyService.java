/*
 * Returns exception hierarchy trees, one list per language of the project at the requested commit.
 * A language without exception support yields an empty list instead of being dropped, so the outer
 * list has one entry per language in the order getProjectLanguages returns them. Edges come from
 * the base class per language, and an ExceptionsTreeManager set up with that language's support
 * assembles them into trees.
 */
package com.melnevo.service.audit;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.audit.exceptions_hierarchy.ExceptionsTree;
import com.melnevo.service.audit.exceptions_hierarchy.ExceptionsTreeEdge;
import com.melnevo.service.audit.exceptions_hierarchy.ExceptionsTreeManager;
import com.melnevo.service.audit.exceptions_hierarchy.ILanguageSpecificExceptionSupport;
import com.melnevo.service.audit.exceptions_hierarchy.LanguageSpecificExceptionSupportFactory;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Lets users retrieve exception hierarchies as trees of objects, one list of trees for each
 * language of the project.
 */
@Path("api/projects/{project}/exceptions-hierarchy/object")
public class ObjectExceptionsHierarchyService extends ExceptionsHierarchyServiceBase {

	/**
	 * Used only to warn about languages that lack exception hierarchy support.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get exception hierarchies", description = "Retrieves hierarchies of custom exceptions represented as objects.", tags = "Audit")
	public List<List<ExceptionsTree>> getExceptionsHierarchyTree(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in " +
					"milliseconds since 1970) for which the data should be provided. This can optionally be prefixed " +
					"by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {

		List<List<ExceptionsTree>> hierarchies = new ArrayList<>();
		// The commit only decides which languages are listed; the per-language lookup receives
		// just the language.
		for (ELanguage language : getProjectLanguages(commit)) {
			List<ExceptionsTree> hierarchy = getExceptionsHierarchyTree(language);
			hierarchies.add(hierarchy);
		}

		return hierarchies;
	}

	private List<ExceptionsTree> getExceptionsHierarchyTree(ELanguage language) throws StorageException {
		Optional<ILanguageSpecificExceptionSupport> languageSupport =
				LanguageSpecificExceptionSupportFactory.getForLanguage(language);
		// An unsupported language is logged and contributes an empty list, keeping list positions
		// aligned with the languages.
		if (languageSupport.isEmpty()) {
			LOGGER.warn("Exception hierarchy analysis is not implemented for language {}", language.getReadableName());
			return Collections.emptyList();
		}

		List<ExceptionsTreeEdge> exceptionEdgesFromProject = getExceptionTreeEdgesFromProject(language);
		// A manager is created per language with its specific support and turns the flat edge list
		// into trees.
		ExceptionsTreeManager exceptionsTreeManager = new ExceptionsTreeManager(languageSupport.get());
		return exceptionsTreeManager.createExceptionsTree(exceptionEdgesFromProject);
	}

}
