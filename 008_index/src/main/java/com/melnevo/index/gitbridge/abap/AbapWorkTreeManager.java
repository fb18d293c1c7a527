package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.gitbridge.ZipToGitImporter;
import com.melnevo.index.gitbridge.abap.code_inspector.CodeInspectorGitUtils;

import eu.galriro.check.framework.abap.AbapUtils;
import eu.galriro.check.framework.abap.EAbapObjectType;
import eu.galriro.check.framework.abap.UniqueAbapElementName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.filesystem.ZipFile;

/**
 * AbapGitImporter uses this to manage a list of work tree files for move and updateSources calls or so. There is
 * exactly one work tree for all repositories served by a AbapGitImporter. The assumption in AbapGitImporter construction
 * is that the work tree in the git directory is consistent w.r.t. the map of filename to path in the git work tree.
 */
public class AbapWorkTreeManager {

	/**
	 * Map from element to its path in the work tree.
	 */
	private final Map<UniqueAbapElementName, String> workTreeMap = new HashMap<>();

	/**
	 * Importer for zip files.
	 */
	private final ZipToGitImporter zipImporter;

	/**
	 * Reports moves not listed in moved.xml and deletes of elements absent from the map.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Creates a manager. Initializes the map with existing elements in the work tree.<br>
	 * <b>Use with {@code initializeWorkTreeMap=false} w/o fetching from the server only for testing! The files in the
	 * worktree must be consistent with the work tree map!</b>
	 *
	 * @param zipImporter
	 *            the Melnevo importer, which must be promoted to the top of its work tree stack.
	 */
	public AbapWorkTreeManager(ZipToGitImporter zipImporter, boolean initializeWorkTreeMap)
			throws GitBridgeException {
		this.zipImporter = zipImporter;
		if (initializeWorkTreeMap) {
			try {
				updateWorkTreeMap(null);
			} catch (InconsistentAbapRepositoryException e) {
				// That is an unexpected state, so we fail
				throw new GitBridgeException("Inconsistent ABAP repository detected when initializing work "
						+ "tree map.", e);
			}
		}
	}

	/**
	 * Updates the work tree map, either with everything, or only with files in given directory under {@code subPath}.
	 * Must mirror the contents of the work tree.
	 *
	 * @param subPath
	 *            replace everything under this path, or all files in the work tree if null.
	 * @throws InconsistentAbapRepositoryException
	 *             if an ABAP element that is being added to work tree map already exists there. This should only occur
	 *             when working with inconsistent repository states, e.g., if an item is added by git merge while
	 *             already existing in the work tree (conflict).
	 */
	private void updateWorkTreeMap(String subPath) throws GitBridgeException, InconsistentAbapRepositoryException {
		// With a subPath the map is only added to, not cleared, so stale entries outside or under
		// that path remain until a full refresh.
		String[] patterns = AbapUtils.ABAP_SOURCE_FILES_PATTERNS;
		if (subPath == null) {
			workTreeMap.clear();
		} else {
			patterns = Arrays.stream(patterns)
					.map(pattern -> UniformPathUtils.cleanPath(UniformPathUtils.concatenate(subPath, pattern)))
					.toArray(String[]::new);
		}

		for (String path : zipImporter.findPathsInWorkTree(patterns)) {
			UniqueAbapElementName name = AbapUtils.createElementNameFromPath(path);
			// Duplicates are an error only on a full rebuild; partial updates overwrite existing
			// keys, because a moved element is expected to appear under its new path.
			if (subPath == null && workTreeMap.containsKey(name)) {
				throw new InconsistentAbapRepositoryException(
						"Multiple locations in work tree for " + name + ": " + path + " , "
								+ workTreeMap.get(name));
			}
			workTreeMap.put(name, path);
		}
	}

	/**
	 * Updates source elements from zip file. Adds directory markers during this to the git work tree.
	 *
	 * @param zip
	 *            zip file to extract sources from
	 * @return the list of file names (relative to work tree) that were added or modified by this method.
	 */
	// the zip (application data) and the ABAP resources stack (work tree)
	// needs to be merged in "one go" for source elements, as it is technically
	// (GIT tags and the index tables...) not possible to access only parts of
	// this data, so all changes need to be processed at once (unlike e.g. for
	// main repositories where each ZIP can trigger individual store operations)
	public List<String> extractZipAndUpdateWorkTreeMap(ZipFile zip) throws GitBridgeException {
		List<String> pathsOfModifiedElements = zipImporter.extractZipToWorkTree(zip,
				AbapGitImporterUtils.ABAP_SOURCES_PREFIX);

		List<String> movedFilesToDelete = new ArrayList<>();
		for (String path : pathsOfModifiedElements) {
			UniqueAbapElementName element = AbapUtils.createElementNameFromPath(path);

			// An element may reappear at a different path without a move record; the old file must
			// go so the map keeps one path per element.
			String oldPath = workTreeMap.get(element);
			if (oldPath != null && !oldPath.equals(path)) {
				// this may happen because of the following SAP behavior:
				// if a file A.development.abap is updated by changing the program name to B,
				// then the old file A.development.abap is deleted, and the new file is written to
				// B.development.abap, but the moved log will contain an intermediate item A>B.
				// manually remove the old file here:

				movedFilesToDelete.add(oldPath);

				LOGGER.warn("Moved " + element + " from '" + oldPath + "' to new location at '" + path
						+ ", but no move was recored in moved.xml.");
			}

			// The map is updated before the deletion below, so it already points at the new paths
			// if deletion fails.
			workTreeMap.put(element, path);
		}

		// Deleting after the loop keeps extraction and map updates complete even if some old files
		// cannot be removed.
		delete(movedFilesToDelete, "move");

		return pathsOfModifiedElements;
	}

	/**
	 * Get paths in the work tree for the given unique ABAP element names.
	 */
	public List<String> getWorkTreePaths(List<UniqueAbapElementName> elements) {
		List<String> paths = new ArrayList<>();
		for (UniqueAbapElementName element : elements) {
			String path = workTreeMap.get(element);

			if (path == null) {
				LOGGER.warn("ABAP element " + element + " not found in worktree, ignored.");
				continue;
			}

			paths.add(path);
		}

		return paths;
	}

	/**
	 * Get path in the work tree for the given file path.
	 */
	public String getWorkTreePathOfAbapFile(String abapFilePath) {
		return workTreeMap.get(AbapUtils.createElementNameFromPath(abapFilePath));
	}

	/**
	 * Deletes the elements with the given element names from the work tree.
	 *
	 * @throws GitBridgeException
	 *             if the deletion of files in the work tree fails.
	 * @return true if at least one file was deleted.
	 */
	public boolean removeElementsFromWorkTree(List<UniqueAbapElementName> elementsToDelete) throws GitBridgeException {
		List<String> filesToDelete = new ArrayList<>();
		for (UniqueAbapElementName elementToDelete : elementsToDelete) {
			// TABL and STRU may be recorded under the other type, so the alternate key is tried
			// before giving up.
			if (!workTreeMap.containsKey(elementToDelete)) {
				UniqueAbapElementName alternate = getDdicAlternate(elementToDelete);
				if (alternate != null) {
					elementToDelete = alternate;
				}
			}

			String file = workTreeMap.remove(elementToDelete);
			if (file != null) {
				filesToDelete.add(file);
			} else {
				LOGGER.warn("Element " + elementToDelete + ", which should be deleted, was not found in the "
						+ "work tree. Melnevo repository may be out of sync with ABAP repository. "
						+ "Synchronize by performing a full export.");
			}
		}
		return delete(filesToDelete, "delete");
	}

	/**
	 * Moves an element to new location, according to the given move object.
	 *
	 * @param move
	 *            the move that determines the destination location.
	 * @param element
	 *            the element referenced in the move.
	 * @return a pair of the source and destination paths, or {@code null} if no element matching the ones in the move
	 *         was found in the work tree.
	 * @throws GitBridgeException
	 *             if the move operation in the work tree failed.
	 */
	public Pair<String, String> moveElement(ElementMove move, UniqueAbapElementName element)
			throws GitBridgeException {
		String sourcePath = workTreeMap.get(element);
		UniqueAbapElementName actualKey = element;

		if (sourcePath == null) {
			UniqueAbapElementName alternate = getDdicAlternate(element);
			if (alternate != null) {
				sourcePath = workTreeMap.get(alternate);
				actualKey = alternate;
			}
		}

		if (sourcePath == null) {
			return null;
		}

		// Handle move
		String destinationPath = move.buildDestinationPath(sourcePath);
		move(sourcePath, destinationPath);

		// When found under the alternate type, the old key is dropped and the element is stored
		// under the requested type.
		if (actualKey != element) {
			workTreeMap.remove(actualKey);
		}
		// The map changes only after the work tree move succeeds; a throwing move leaves the map
		// untouched.
		workTreeMap.put(element, destinationPath);

		return Pair.createPair(sourcePath, destinationPath);
	}

	/**
	 * Move the given source path to the destination path, in the work tree. If both source and destination path are
	 * packages/folders, perform a pure work tree move (including work tree map update).
	 *
	 * @param sourcePath
	 *            a file or folder path relative to the work tree root.
	 * @param destinationPath
	 *            a file or folder path relative to the work tree root.
	 * @throws GitBridgeException
	 *             if the destination directory already exists inside the work tree.
	 */
	public void movePath(String sourcePath, String destinationPath) throws GitBridgeException {
		// A file move also moves its Code Inspector file; a directory move moves only the
		// directory.
		if (zipImporter.isFile(sourcePath)) {
			move(sourcePath, destinationPath);
		} else { // fast updateSources path
			zipImporter.move(sourcePath, destinationPath, false);
		}

		try {
			// Rescans the destination so every element under it maps to its new path.
			updateWorkTreeMap(destinationPath);
		} catch (InconsistentAbapRepositoryException e) {
			// That is an unexpected state, so we fail
			throw new GitBridgeException("Inconsistent ABAP repository detected when moving " + sourcePath + " to "
					+ destinationPath, e);
		}
	}

	/**
	 * Reinitializes the work tree map. This must be done after work tree stack is reset.
	 *
	 * @throws InconsistentAbapRepositoryException
	 *             if the worktree map contains inconsistent data, i.e. multiple references to the same ABAP resource
	 *             name.
	 */
	public void reset() throws InconsistentAbapRepositoryException, GitBridgeException {
		updateWorkTreeMap(null);
	}

	/**
	 * Returns the unique ABAP element names that are present in the work tree according to the given filter.
	 */
	public Set<UniqueAbapElementName> getElementsFromWorkTree(IWorkTreeFilter filter) throws GitBridgeException {
		Set<UniqueAbapElementName> includes = new HashSet<>();

		for (Map.Entry<UniqueAbapElementName, String> workTreeEntry : workTreeMap.entrySet()) {
			UniqueAbapElementName element = workTreeEntry.getKey();
			String path = workTreeEntry.getValue();
			if (filter.isIncluded(element, path)) {
				includes.add(element);
			}
		}

		return includes;
	}

	/**
	 * Get the DDIC Alternative (TABL/STRU).If the given element does not have an alternative type, {@code null} is
	 * returned.
	 */
	private static UniqueAbapElementName getDdicAlternate(UniqueAbapElementName element) {
		// Only TABL and STRU are interchangeable; all other types have no alternate.
		if (element.getObjectType() == EAbapObjectType.TABL) {
			return new UniqueAbapElementName(element.getObjectName(), EAbapObjectType.STRU);
		}
		if (element.getObjectType() == EAbapObjectType.STRU) {
			return new UniqueAbapElementName(element.getObjectName(), EAbapObjectType.TABL);
		}
		return null;
	}

	/**
	 * Deletes the given files plus the related ".sci" files.
	 *
	 * @param abapFileNames
	 *            the names of the ABAP files to delete, e.g., "abc.def.abap".
	 * @param operationForLogMessage
	 *            indicates the operation taking place, e.g., "delete" or "move".
	 * @return true if any files were deleted, false if no files were found.
	 */
	private boolean delete(List<String> abapFileNames, String operationForLogMessage)
			throws GitBridgeException {
		// Passing false makes missing ABAP files an error, while true below tolerates missing SCI
		// files.
		List<String> undeletedAbapFiles = zipImporter.delete(abapFileNames, false);
		if (!undeletedAbapFiles.isEmpty()) {
			LOGGER.error(
					"Could not delete file " + undeletedAbapFiles + " during " + operationForLogMessage
							+ " operation");
		}

		// For each ABAP file, also delete the related SCI file
		List<String> sciFilesToDelete = new ArrayList<>();
		for (String abapFileName : abapFileNames) {
			sciFilesToDelete.add(CodeInspectorGitUtils.buildCodeInspectorFileName(abapFileName));
		}

		try {
			List<String> undeleteSciFiles = zipImporter.delete(sciFilesToDelete, true);
			if (!undeleteSciFiles.isEmpty()) {
				LOGGER.warn("Code Inspector Files " + undeleteSciFiles + " could not be deleted, as no such "
						+ "files exist.");
			}
		} catch (GitBridgeException e) {
			LOGGER.error("Error when deleting Code Inspector files", e);
		}

		// For example, 3 files with 1 undeleted gives true; an empty list gives false.
		return abapFileNames.size() > undeletedAbapFiles.size();
	}

	/**
	 * Moves the given paths within the ABAP git repository.
	 *
	 * @throws GitBridgeException
	 *             if the destination directory already exists inside the work tree.
	 */
	private void move(String sourceAbapFileName, String targetAbapFileName) throws GitBridgeException {
		zipImporter.move(sourceAbapFileName, targetAbapFileName, false);

		String sourceSciFileName = CodeInspectorGitUtils.buildCodeInspectorFileName(sourceAbapFileName);
		String targetSciFileName = CodeInspectorGitUtils.buildCodeInspectorFileName(targetAbapFileName);
		try {
			// SCI files may not exist, so failure here is logged and does not abort the ABAP move.
			zipImporter.move(sourceSciFileName, targetSciFileName, true);
		} catch (GitBridgeException e) {
			LOGGER.error("Error when move Code Inspector file " + sourceSciFileName + " to " + targetSciFileName,
					e);
		}
	}

}
