package com.melnevo.service.audit;

import com.melnevo.core.findings.FindingsIndex;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.dependencies.TypeIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.service.audit.exceptions_hierarchy.EExceptionSource;
import com.melnevo.service.audit.exceptions_hierarchy.ExceptionsTreeEdge;
import com.melnevo.service.base.ApiBase;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * {@link ApiBase} implementation for building the exception hierarchy of a project from custom exception definition
 * findings.
 */
public abstract class ExceptionsHierarchyServiceBase extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The project storage system.
	 */
	protected ProjectStorageSystem storageSystem;

	/**
	 * History option determined from the requested commit.
	 */
	protected HistoryAccessOption historyOption;

	/**
	 * The type ID of the findings we are looking for.
	 */
	private static final String TYPE_ID = "Exception Handling/Custom Exception Definition";

	/**
	 * Opens the project storage system and the project meta index in order to query for the project's languages.
	 * Changing the object variables allows other methods to make use of the storage system.
	 */
	protected Set<ELanguage> getProjectLanguages(UnresolvedCommitDescriptor commit) throws StorageException {
		// This call must run before the other protected methods, because they read storageSystem
		// and historyOption set here; calling them earlier hits null fields.
		InternalProjectId projectId = serviceInfo.getInternalId();
		storageSystem = getProjectStorageSystem(projectId);
		historyOption = determineHistoryOption(commit);

		// The meta index is opened without a history option, so the languages are read from the
		// current configuration regardless of the commit.
		MetaIndex projectMetaIndex = storageSystem.openProjectIndex(MetaIndex.class, null);
		return AnalysisProfileUtils.getConfiguredLanguages(projectMetaIndex);
	}

	/**
	 * Traverse every finding in the provided {@link FindingsIndex} and collect the ones that have the specified type
	 * and language.
	 */
	private static List<IndexFinding> collectMatchingFindings(FindingsIndex findingsIndex, ELanguage hierarchyLanguage,
			String typeId) throws StorageException {

		List<IndexFinding> result = new ArrayList<>();
		for (Pair<String, List<IndexFinding>> findingsIndexEntry : findingsIndex.getAllUniformPathsAndFindings()) {
			if (CollectionUtils.isNullOrEmpty(findingsIndexEntry.getSecond())) {
				continue;
			}

			for (IndexFinding finding : findingsIndexEntry.getSecond()) {
				// The language comes from the file path, so only files whose extension maps to
				// hierarchyLanguage take part.
				ELanguage findingInLanguage = ELanguage.fromPath(finding.getLocation().getUniformPath());
				if (finding.getTypeId().equals(typeId) && findingInLanguage == hierarchyLanguage) {
					result.add(finding);
				}
			}
		}
		return result;
	}

	/**
	 * Collects the custom exception definition findings of the given language and converts them to
	 * {@link ExceptionsTreeEdge}s.
	 */
	protected List<ExceptionsTreeEdge> getExceptionTreeEdgesFromProject(ELanguage language) throws StorageException {
		FindingsIndex findingsIndex = storageSystem.openProjectIndex(FindingsIndex.class, historyOption);
		List<IndexFinding> findings = collectMatchingFindings(findingsIndex, language, TYPE_ID);

		return getExceptionsTreeEdgesFromProject(findings);
	}

	/**
	 * Convert the {@link IndexFinding}s to {@link ExceptionsTreeEdge}.
	 */
	protected List<ExceptionsTreeEdge> getExceptionsTreeEdgesFromProject(List<IndexFinding> findings) throws StorageException {

		// Each finding reopens the token element index in getClassNameDefinedAtLine; the type
		// names are read once for all findings.
		TypeIndex typeIndex = storageSystem.openProjectIndex(TypeIndex.class, historyOption);
		List<ExceptionsTreeEdge> result = new ArrayList<>();
		Set<String> typeNames = typeIndex.getAllTypeNames();
		for (IndexFinding finding : findings) {
			String uniformPath = finding.getLocation().getUniformPath();
			// The cast assumes that every custom exception finding has a text region location, and
			// it throws if one does not.
			TextRegionLocation regionLocation = (TextRegionLocation) finding.getLocation();
			String subclass = getClassNameDefinedAtLine(uniformPath, regionLocation.getRawStartLine());

			// The message has the form "Custom Exception Definition which inherits from: X", so
			// the substring after this prefix is X; a shorter message throws.
			int prefixLength = "Custom Exception Definition which inherits from: ".length(); // Skip prefix in message

			String unqualifiedSuperclass = finding.getMessage().substring(prefixLength);
			String superclass = getQualifiedNameOfClass(unqualifiedSuperclass, typeNames);
			result.add(new ExceptionsTreeEdge(subclass, superclass, EExceptionSource.APPLICATION_SOURCE_CODE));
		}
		return result;
	}

	/**
	 * Returns the name of the class defined at the given line in the file specified by the given uniform path.
	 */
	protected String getClassNameDefinedAtLine(String uniformPath, int lineNumber) throws StorageException {

		TokenElementIndex tokenElementIndex = storageSystem.openProjectIndex(TokenElementIndex.class, "content",
				historyOption);
		UnmodifiableList<ShallowEntity> entities = tokenElementIndex.getTokenElement(uniformPath)
				.getShallowEntitiesWithoutPreprocessorTokens();
		// Matches a type entity that starts exactly on the finding's raw start line, and the first
		// match in traversal order wins.
		List<ShallowEntity> visitorResults = ShallowEntityTraversalUtils.selectEntities(entities,
				entity -> entity.getType() == EShallowEntityType.TYPE && entity.getStartLine() == lineNumber);
		// The assertion fails when no type starts on that line.
		CCSMAssert.isTrue(!visitorResults.isEmpty(),
				"A class name derived from Exception could not be found at line " + lineNumber);
		return visitorResults.get(0).getName();
	}

	/**
	 * Matching uses "." + name, so "Foo" matches "a.Foo" but not "a.BarFoo" or a bare "Foo"; with
	 * no match the unqualified name is returned unchanged.
	 */
	private static String getQualifiedNameOfClass(String unqualifiedClassName, Set<String> allTypeNames) {
		ArrayList<String> qualifiedNames = new ArrayList<>();
		String suffix = "." + unqualifiedClassName;
		for (String typeName : allTypeNames) {
			if (typeName.endsWith(suffix)) {
				qualifiedNames.add(typeName);
			}
		}
		return switch (qualifiedNames.size()) {
			case 0 -> unqualifiedClassName;
			case 1 -> qualifiedNames.get(0);
			// With several candidates the choice depends on the iteration order of the type name
			// set, so it is not guaranteed to be stable.
			default -> {
				LOGGER.warn("Multiple exceptions end with the same suffix. One of them: {}", qualifiedNames.get(0));
				yield qualifiedNames.get(0);
			}
		};
	}
}
