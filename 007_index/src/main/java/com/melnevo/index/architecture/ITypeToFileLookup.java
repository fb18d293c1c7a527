package com.melnevo.index.architecture;

import com.melnevo.index.architecture.scope.ArchitectureDefinition;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.ListMap;

/** An interface for converting a type to the list of files that contain it. */
public interface ITypeToFileLookup {
	/** Creates the lookup fitting the given architecture. */
	static ITypeToFileLookup create(ArchitectureDefinition architectureDefinition, ListMap<String, String> typeToFilesLookup) {
		// File-based architectures treat each type name as a file path, while others resolve types
		// through the mapping.
		if (architectureDefinition.isFileBased()) {
			return new IdentityTypeLookup(typeToFilesLookup);
		} else {
			return new TypeToFileLookup(typeToFilesLookup);
		}
	}

	/** Returns the list of files for the given type. */
	List<String> getFilesForType(String type);

	/** Returns all known files. */
	Set<String> getAllFiles();

	/** Lookup for file-based architectures, where a type is already a file. */
	class IdentityTypeLookup extends TypeToFileLookup {

		/**
		 * Still builds the file set from the mapping, so getAllFiles is based on the mapping even
		 * in file-based mode.
		 */
		private IdentityTypeLookup(ListMap<String, String> typeToFilesLookup) {
			super(typeToFilesLookup);
		}

		@Override
		public List<String> getFilesForType(String type) {
			// Returns the type itself as its only file, even if the mapping does not contain it.
			return Collections.singletonList(type);
		}
	}

	/** Lookup based on a type to files mapping; unknown types have no files. */
	class TypeToFileLookup implements ITypeToFileLookup {
		private final ListMap<String, String> typeToFilesLookup;
		private final Set<String> files;

		private TypeToFileLookup(ListMap<String, String> typeToFilesLookup) {
			this.typeToFilesLookup = typeToFilesLookup;
			// The known files are snapshotted once at construction, so later changes to the
			// mapping are not seen by getAllFiles.
			this.files = new HashSet<>(typeToFilesLookup.getValues());
		}

		@Override
		public List<String> getFilesForType(String type) {
			// An unknown type yields an empty collection. The cast assumes the map stores its
			// values as lists.
			return (List<String>) typeToFilesLookup.getCollectionOrEmpty(type);
		}

		@Override
		public Set<String> getAllFiles() {
			return this.files;
		}
	}
}
