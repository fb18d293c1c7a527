package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.gitbridge.ZipToGitImporter;
import com.melnevo.index.gitbridge.abap.code_inspector.CodeInspectorGitUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.filesystem.ZipFile;

/**
 * This class handles the work tree associated with the ABAP git repository.
 * In particular, it keeps track of where in the work tree each ABAP element is
 * stored.
 */
public class AbapWorkTreeManager {

	/** Maps ABAP elements to their locations in the work tree. */
	private final Map<UniqueAbapElementName, String> workTreeMap = new HashMap<>();

	/** Imports ZIP files into git. */
	private final ZipToGitImporter zipImporter;

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Constructor.
	 *
	 * @throws GitBridgeException
	 */
	public AbapWorkTreeManager(ZipToGitImporter zipImporter, boolean initializeWorkTreeMap)
			throws GitBridgeException {
		// Assigned before the optional scan, because updateWorkTreeMap reads paths through the
		// importer.
		this.zipImporter = zipImporter;
		if (initializeWorkTreeMap) {
			try {
				// A null sub path means a full rescan: the map is cleared and any element found at
				// two paths is rejected as inconsistent.
				updateWorkTreeMap(null);
			} catch (InconsistentAbapRepositoryException e) {
				throw new GitBridgeException(
						"Inconsistent ABAP repository detected when initializing work tree map.", e);
			}
		}
	}

	/**
	 * Scans the git worktree at the given path and updates paths in the
	 * {@link #workTreeMap}
	 */
	private void updateWorkTreeMap(String subPath) throws GitBridgeException, InconsistentAbapRepositoryException {
		// Without a sub path the global source patterns are used unchanged; with one, each pattern
		// is prefixed so only that subtree is scanned.
		String[] patterns = AbapUtils.ABAP_SOURCE_FILES_PATTERNS;
		if (subPath == null) {
			// Only a full rescan clears the map; a subtree scan keeps entries outside the subtree
			// and overwrites the ones it finds.
			workTreeMap.clear();
		} else {
			patterns = Arrays.stream(patterns).map(pattern -> UniformPathUtils
					.cleanPath(UniformPathUtils.concatenate(subPath, pattern))).toArray(String[]::new);
		}

		for (String path : zipImporter.findPathsInWorkTree(patterns)) {
			UniqueAbapElementName name = AbapUtils.createElementNameFromPath(path);
			// The duplicate check runs only on a full rescan, since a subtree scan after a move is
			// expected to overwrite existing entries with their new paths.
			if (subPath == null && workTreeMap.containsKey(name)) {
				throw new InconsistentAbapRepositoryException(
						"Multiple locations in work tree for " + name + ": " + path + " , " + workTreeMap.get(name));
			}
			workTreeMap.put(name, path);
		}
	}

	/**
	 * Extracts all contents from an export zip to the appropriate location in the
	 * work tree and updates the {@link #workTreeMap}.
	 * 
	 * <p>
	 * Assumes that the zip export only contains files contained in the 'sources'
	 * sub directory and imports them from there. Files that are placed in
	 * other locations than they were previously stored will cause warnings (ie. no
	 * move records exist for the file but it exists multiple times in the actual
	 * zip)
	 * </p>
	 *
	 * @return A list of all files that were modified or added as the result of the
	 *         extraction.
	 */
	public List<String> extractZipAndUpdateWorkTreeMap(ZipFile zip) throws GitBridgeException {
		// Only entries under "sources/" are extracted; the returned paths are the files that were
		// written.
		List<String> pathsOfModifiedElements = zipImporter.extractZipToWorkTree(zip, "sources/");

		List<String> movedFilesToDelete = new ArrayList<>();

		for (String path : pathsOfModifiedElements) {
			UniqueAbapElementName element = AbapUtils.createElementNameFromPath(path);
			String oldPath = workTreeMap.get(element);
			// A changed path without a recorded move leaves the old file behind, so it is
			// collected for deletion after the map is updated.
			if (oldPath != null && !oldPath.equals(path)) {
				movedFilesToDelete.add(oldPath);
				LOGGER.warn("Moved " + element + " from '" + oldPath + "' to new location at '" + path
						+ ", but no move was recored in moved.xml.");
			}
			// Recorded for every extracted file, so new elements are added and moved ones point at
			// their new path.
			workTreeMap.put(element, path);
		}

		// Delete existing workTreeMap file that are duplicated on the new location
		// if they would not be deleted, the relic file remains and is not tracked by
		// git.
		delete(movedFilesToDelete, "move");

		return pathsOfModifiedElements;
	}

	/**
	 * Returns the worktree paths for the given ABAP element names.
	 */
	public List<String> getWorkTreePaths(List<UniqueAbapElementName> elements) {
		List<String> paths = new ArrayList<>();
		for (UniqueAbapElementName element : elements) {
			String path = workTreeMap.get(element);
			if (path == null) {
				// Missing elements are skipped, so the result may be shorter than the input and
				// does not line up with it by index.
				LOGGER.warn("ABAP element " + element + " not found in worktree, ignored.");
				continue;
			}
			paths.add(path);
		}
		return paths;
	}

	/**
	 * Returns the worktree path for the given ABAP file (ABAP file path used for
	 * source files in other parts of the code)
	 */
	public String getWorkTreePathOfAbapFile(String abapFilePath) {
		return workTreeMap.get(AbapUtils.createElementNameFromPath(abapFilePath));
	}

	/**
	 * Removes all elements listed in the deletion records from the work tree.
	 *
	 * @throws GitBridgeException
	 */
	public boolean removeElementsFromWorkTree(List<UniqueAbapElementName> elementsToDelete)
			throws GitBridgeException {
		List<String> filesToDelete = new ArrayList<>();
		for (UniqueAbapElementName elementToDelete : elementsToDelete) {
			// TABL elements may be stored as STRU elements, so fall back to the STRU-typed
			// entry if there is no TABL entry
			if (elementToDelete.getObjectType() == EAbapObjectType.TABL && !workTreeMap.containsKey(elementToDelete)) {
				elementToDelete = new UniqueAbapElementName(elementToDelete.getObjectName(), EAbapObjectType.STRU);
			}

			String file = workTreeMap.remove(elementToDelete);
			if (file != null) {
				filesToDelete.add(file);
			} else {
				LOGGER.warn("Element " + elementToDelete
						+ ", which should be deleted, was not found in the work tree. "
						+ "Melnevo repository may be out of sync with ABAP repository. "
						+ "Synchronize by performing a full export.");
			}
		}
		// Returns true only if at least one ABAP file was actually deleted.
		return delete(filesToDelete, "delete");
	}

	/**
	 * Moves the given element to the given new package/task path.
	 *
	 * @return a pair of (oldPath, newPath) if the element was moved; null otherwise
	 *         (if the element is not part of this work tree)
	 * @throws GitBridgeException
	 */
	public Pair<String, String> moveElement(ElementMove move, UniqueAbapElementName element) throws GitBridgeException {
		String sourcePath = workTreeMap.get(element);
		if (element.getObjectType() == EAbapObjectType.TABL && sourcePath == null) {
			// TABL-elements are sometimes STRU-elements --> check
			sourcePath = workTreeMap.get(new UniqueAbapElementName(element.getObjectName(), EAbapObjectType.STRU));
		}

		// Returning null rather than throwing lets callers skip moves of elements kept outside
		// this work tree.
		if (sourcePath == null) {
			// The element is not stored in the work tree, so there is nothing to do
			return null;
		}
		String destinationPath = move.buildDestinationPath(sourcePath);
		move(sourcePath, destinationPath);
		// The map is keyed by the requested element even when the path was found under the STRU
		// fallback, so the STRU entry stays as well.
		workTreeMap.put(element, destinationPath);
		return Pair.createPair(sourcePath, destinationPath);
	}

	/**
	 * Move the given file/directory to the given destination.
	 *
	 * @throws GitBridgeException
	 */
	public void movePath(String sourcePath, String destinationPath) throws GitBridgeException {
		// Single files go through move so their Code Inspector file moves with them; directories
		// are moved as a whole.
		if (zipImporter.isFile(sourcePath)) {
			move(sourcePath, destinationPath);
		} else {
			zipImporter.move(sourcePath, destinationPath, false);
		}
		try {
			// Rescans only the destination subtree so the moved elements get their new paths
			// without a full rescan.
			updateWorkTreeMap(destinationPath);
		} catch (InconsistentAbapRepositoryException e) {
			throw new GitBridgeException(
					"Inconsistent ABAP repository detected when moving " + sourcePath + " to " + destinationPath, e);
		}
	}

	/**
	 * Clears the old {@link #workTreeMap} and re-reads it from the work tree. Used
	 * after a full export.
	 *
	 * @throws GitBridgeException
	 *             if an IO error occurs.
	 * @throws InconsistentAbapRepositoryException
	 *             if the git repository is inconsistent. This can happen if multiple
	 *             elements have the same unique name, which is an ABAP-repository
	 *             inconsistency.
	 */
	public void reset() throws InconsistentAbapRepositoryException, GitBridgeException {
		updateWorkTreeMap(null);
	}

	/**
	 * Returns the set of elements in the work tree for which the given filter
	 * returns true.
	 *
	 * @throws GitBridgeException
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
	 * Deletes files from work tree. This is done for the ABAP file as well as the
	 * corresponding code inspector file.
	 */
	private boolean delete(List<String> abapFileNames, String operationForLogMessage) throws GitBridgeException {
		// Files that could not be deleted are only logged; processing goes on with the Code
		// Inspector files.
		List<String> undeletedAbapFiles = zipImporter.delete(abapFileNames, false);
		if (!undeletedAbapFiles.isEmpty()) {
			LOGGER.error("Could not delete file " + undeletedAbapFiles + " during " + operationForLogMessage
					+ " operation");
		}

		List<String> sciFilesToDelete = new ArrayList<>();
		for (String abapFileName : abapFileNames) {
			sciFilesToDelete.add(CodeInspectorGitUtils.buildCodeInspectorFileName(abapFileName));
		}
		try {
			// Code Inspector files are optional, so missing ones are only warned about and errors
			// never fail the operation.
			List<String> undeleteSciFiles = zipImporter.delete(sciFilesToDelete, true);
			if (!undeleteSciFiles.isEmpty()) {
				LOGGER.warn("Code Inspector Files " + undeleteSciFiles + " could not be deleted, as no such files exist.");
			}
		} catch (GitBridgeException e) {
			LOGGER.error("Error when deleting Code Inspector files", e);
		}

		// Example: 3 files requested and 1 not deleted gives 3 > 1, so true.
		return abapFileNames.size() > undeletedAbapFiles.size();
	}

	/**
	 * Moves the ABAP file as well as the corresponding Code Inspector file (if it
	 * exists) from the source to the target path in the git worktree.
	 *
	 * @throws GitBridgeException
	 */
	private void move(String sourceAbapFileName, String targetAbapFileName) throws GitBridgeException {
		// The ABAP file move must succeed; only the optional Code Inspector file move below has
		// its failures logged and ignored.
		zipImporter.move(sourceAbapFileName, targetAbapFileName, false);

		String sourceSciFileName = CodeInspectorGitUtils.buildCodeInspectorFileName(sourceAbapFileName);
		String targetSciFileName = CodeInspectorGitUtils.buildCodeInspectorFileName(targetAbapFileName);
		try {
			zipImporter.move(sourceSciFileName, targetSciFileName, true);
		} catch (GitBridgeException e) {
			LOGGER.error("Error when move Code Inspector file " + sourceSciFileName + " to " + targetSciFileName, e);
		}
	}
}
