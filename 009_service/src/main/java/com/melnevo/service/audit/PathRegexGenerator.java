package com.melnevo.service.audit;

import java.io.File;
import java.util.HashSet;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class PathRegexGenerator {

	/**
	 * Combines the given paths into regular expressions to make sure every path in
	 * {@code pathsToMatch} is in the resulting output set and at the same time every path inside
	 * the {@code pathsToMatch} uniform path is in the returned paths. This makes sure the paths
	 * returned by this method cannot accidentally include any file outside of
	 * {@code pathsToMatch}.
	 */
	public static Set<String> makeRegexFromPaths(Set<String> pathsToMatch, Set<String> allPaths) {
		// First we sort the paths to ensure entire folders are regexed properly

		// Then we pop the next element off our list and check if we can match it with "**"
		// If we can, we remove it and continue with the next item.
		// If we can't we try again by matching the parent.

		// Then, if we replaced it with wildcards, we take the next item of our list. But before
		// we check again if the parent path could be wildcarded.
		// If the end is reached and we removed items from "toMatch" we know we can match the
		// parent underlying folder.
		Set<String> regexPaths = new TreeSet<>(pathsToMatch);
		// Polling the priority queue yields paths in lexicographic order, so files of one folder
		// are checked together.
		PriorityQueue<String> uncheckedPaths = new PriorityQueue<>(regexPaths);
		Set<String> allProjectPaths = new TreeSet<>(allPaths);

		while (!uncheckedPaths.isEmpty()) {
			// Checking starts at the folder of the file, not the file itself.
			File pathToCheck = new File(uncheckedPaths.poll()).getParentFile();
			makeRegexFromPath(pathToCheck, regexPaths, uncheckedPaths, allProjectPaths);
		}
		return regexPaths;
	}

	private static void makeRegexFromPath(File pathToCheck, Set<String> regexPaths,
			PriorityQueue<String> uncheckedPaths, Set<String> allProjectPaths) {
		// Separators are normalized to "/" so prefixes match uniform paths on every platform; the
		// trailing slash keeps "a/b" from matching "a/bc/...".
		String prefixToCheck = pathToCheck.getPath().replace("\\", "/");
		if (!prefixToCheck.isEmpty()) {
			prefixToCheck += "/";
		}

		// We first check if we can assume a whole folder. If yes, we add it to our paths
		// and then continue our search directly from the parent folder. We also remove the
		// previously checked paths from the file list as those should be in the folder.
		// If we can't add the whole folder, we try the same with the parent folder.
		boolean containsAll;
		// Each successful merge climbs one level; it stops at the first folder holding a path
		// outside the requested set, or once past the root.
		do {
			Set<String> toMatch = new HashSet<>();
			containsAll = checkContainsAll(prefixToCheck, regexPaths, allProjectPaths, toMatch);
			if (containsAll) {
				combinePathsInListsToRegex(toMatch, pathToCheck, regexPaths, allProjectPaths, uncheckedPaths);
				pathToCheck = pathToCheck.getParentFile();

				if (pathToCheck != null) {
					prefixToCheck = pathToCheck.getPath().replace("\\", "/");
					if (!prefixToCheck.isEmpty()) {
						prefixToCheck += "/";
					}
				}
			}
		} while (containsAll && pathToCheck != null);
	}

	private static boolean checkContainsAll(String prefixToCheck, Set<String> regexPaths, Set<String> allPaths,
			Set<String> toMatch) {
		toMatch.addAll(regexPaths.stream().filter(s -> s.startsWith(prefixToCheck)).collect(Collectors.toSet()));
		Set<String> all = allPaths.stream().filter(s -> s.startsWith(prefixToCheck)).collect(Collectors.toSet());
		// The folder is merged only if its requested paths equal all its project paths, so no
		// wildcard can cover an unrequested file.
		return toMatch.containsAll(all) && toMatch.size() == all.size();
	}

	private static void combinePathsInListsToRegex(Set<String> toMatch, File pathToCheck, Set<String> regexPaths,
			Set<String> allPaths, PriorityQueue<String> uncheckedPaths) {
		Set<String> fileExtensionsToMatch = findFileExtensions(toMatch);
		for (String fileExtensionToMatch : fileExtensionsToMatch) {
			String regexPath = new File(pathToCheck, "**" + fileExtensionToMatch).getPath().replace("\\", "/");
			regexPaths.add(regexPath);
			// The wildcard is also added to the project paths so the parent check treats it as an
			// already matched entry.
			allPaths.add(regexPath);
		}

		regexPaths.removeAll(toMatch);
		allPaths.removeAll(toMatch);
		// Merged paths leave the queue so they are not processed again.
		uncheckedPaths.removeAll(toMatch);
	}

	private static Set<String> findFileExtensions(Set<String> filePaths) {
		// Each path must contain a dot; a path with none throws StringIndexOutOfBoundsException.
		return filePaths.stream().map(path -> path.substring(path.lastIndexOf("."))).collect(Collectors.toSet());
	}
}
