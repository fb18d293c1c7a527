/*
 * Turns a requested table type into a LaTeX table. A switch picks a table creator configured for
 * that type and for a main project plus optional subproject accessors, then returns that creator's
 * createTable output. Subclasses build the accessors with createProjectDataAccessor, which always
 * reads the head of each project's default branch. The nested parameter bean carries the language
 * and table types, which both export endpoints share.
 */
package com.melnevo.service.audit;

import com.melnevo.index.structure.LOCAnalyzer;
import com.melnevo.index.structure.LongestStatementListAnalyzerBase;
import com.melnevo.index.structure.ShallowParsedStatementNestingDepthAnalyzer;
import com.melnevo.service.audit.latex.CloneMetricsTableCreator;
import com.melnevo.service.audit.latex.CommentTableCreator;
import com.melnevo.service.audit.latex.LatexTableCreatorBase;
import com.melnevo.service.audit.latex.ProjectDataAccessor;
import com.melnevo.service.audit.latex.StructureMetricAssessmentTableCreator;
import com.melnevo.service.base.ApiBase;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Base class for services which give access to latex export functionality
 */
public abstract class LatexTableExportServiceBase extends ApiBase {

	/**
	 * Creates a latex table based on the table type provided
	 *
	 * @throws StorageException
	 */
	protected static String getLatexTable(EAuditExportTable tableType, EAuditExportLanguage language,
			ProjectDataAccessor mainProjectAccessor,
			ProjectDataAccessor... subProjectAccessors) throws StorageException {
		// Subproject accessors are passed through unchanged, so a single-project caller can leave
		// the varargs empty.
		LatexTableCreatorBase tableCreator = getTableCreator(tableType, language, mainProjectAccessor,
				subProjectAccessors);
		return tableCreator.createTable();
	}

	private static LatexTableCreatorBase getTableCreator(EAuditExportTable tableType, EAuditExportLanguage language,
			ProjectDataAccessor mainProjectAccessor, ProjectDataAccessor... subProjectAccessors) throws AssertionError {
		// Three cases share StructureMetricAssessmentTableCreator and differ only in table title,
		// column label and the finding type id taken from the matching analyzer.
		switch (tableType) {
		case FILE_SIZE:
			return new StructureMetricAssessmentTableCreator("File Size Assessment", "File Size",
					LOCAnalyzer.getFindingTypeId(), language, mainProjectAccessor, subProjectAccessors);
		case METHOD_LENGTH:
			return new StructureMetricAssessmentTableCreator("Method Length Assessment", "Method Length",
					LongestStatementListAnalyzerBase.getFindingTypeId(), language, mainProjectAccessor,
					subProjectAccessors);
		case NESTING_DEPTH:
			return new StructureMetricAssessmentTableCreator("Nesting Depth Assessment", "Nesting Depth",
					ShallowParsedStatementNestingDepthAnalyzer.getFindingTypeId(), language, mainProjectAccessor,
					subProjectAccessors);
		case CLONING:
			return new CloneMetricsTableCreator(language, mainProjectAccessor, subProjectAccessors);
		case COMMENT_COMPLETENESS:
			return new CommentTableCreator(language, mainProjectAccessor, subProjectAccessors);
		default:
			// An unsupported enum constant ends here with an assertion failure that includes the
			// table type in its message.
			CCSMAssert.fail("Unknown table type: " + tableType);
		}
		return null;
	}

	/**
	 * Creates a data accessor for a given Melnevo project
	 *
	 * @throws StorageException
	 */
	protected ProjectDataAccessor createProjectDataAccessor(String projectName, String projectAlias,
			UniformPath uniformPath) throws StorageException {
		// The project is looked up by its public id, so projectName must be a public project id
		// known to serviceInfo.
		ProjectStorageSystem projectStorageSystem = serviceInfo
				.getProjectStorageSystem(new PublicProjectId(projectName));
		// No commit parameter exists here: every accessor reads the current head of the project's
		// default branch.
		HistoryAccessOption defaultBranchHistoryOption = HistoryAccessOption
				.readHead(ApiBase.getDefaultBranchName(projectStorageSystem));
		// The alias is wrapped as a PublicProjectId like the name; callers pass a localized label
		// such as the message for the application project.
		return new ProjectDataAccessor(projectStorageSystem, defaultBranchHistoryOption,
				new PublicProjectId(projectName), new PublicProjectId(projectAlias), uniformPath);
	}

	/**
	 * Java bean class for passing LaTeX table export parameters to the API. Without
	 * this, the API would have even more parameters.
	 */
	protected static class LatexTableExportParameters {

		/**
		 * Bound from the "language" query parameter; it picks the table language and also the
		 * localized project labels.
		 */
		@Parameter(description = "The language in which a table is created.", required = true)
		@QueryParam("language")
		protected EAuditExportLanguage language;

		/**
		 * Bound from repeated "table-type" query parameters; each entry produces one table, in the
		 * order given.
		 */
		@Parameter(description = "The table types containing specific metrics.", required = true)
		@QueryParam("table-type")
		protected List<EAuditExportTable> metrics;

	}

}
