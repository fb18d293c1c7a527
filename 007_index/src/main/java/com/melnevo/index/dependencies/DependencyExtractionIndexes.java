/*
 * Immutable holder that bundles every index a dependency extractor may need, so that one object
 * can be passed through extraction instead of many arguments. All fields are public and final and
 * are set once from the constructor, which stores the given references as they are. Only the file
 * include lookup is marked nullable, so code reading it must check for null; no other field is
 * marked that way.
 */
package com.melnevo.index.dependencies;

import com.melnevo.index.dependencies.abap.AbapThirdPartyPathsIndex;
import com.melnevo.index.dependencies.dart.DartPackagePathsIndex;
import com.melnevo.index.dependencies.javascript.TsConfigPathsIndex;
import com.melnevo.index.resource.BinaryElementIndex;
import com.melnevo.index.resource.CompileCommandIndex;
import com.melnevo.index.resource.FileIncludeLookup;
import com.melnevo.index.resource.PreprocessorExpansionsIndex;
import com.melnevo.index.resource.SimulinkDataDictionaryIndex;
import com.melnevo.index.resource.SimulinkModelInfoIndex;
import com.melnevo.index.resource.TokenElementIndex;

import org.checkerframework.checker.nullness.qual.Nullable;

/** Bundles all indexes required to extract dependencies. */
public class DependencyExtractionIndexes {
	/**
	 * The token content index; the factory also passes an index of this type to the C/C++ and
	 * Python type extractors.
	 */
	public final TokenElementIndex contentIndex;

	public final BinaryElementIndex binaryElementIndex;

	public final SimulinkModelInfoIndex simulinkModelInfoIndex;

	public final SimulinkDataDictionaryIndex simulinkDataDictionaryIndex;

	public final VariableWriteDependencyIndex variableWriteIndex;

	public final AbapThirdPartyPathsIndex abapThirdPartyPathsIndex;

	public final DartPackagePathsIndex dartPackagePathsIndex;

	public final TsConfigPathsIndex tsconfigPathsIndex;

	public final CompileCommandIndex compileCommandIndex;

	public final PreprocessorExpansionsIndex preprocessorExpansionsIndex;

	/** May be null. */
	public final @Nullable FileIncludeLookup fileIncludeLookup;

	/**
	 * Arguments are positional and their order differs from the field order: the include lookup
	 * comes before the compile command index, and the Dart package paths index is last. Because
	 * the types are all different, a misplaced argument fails to compile rather than being
	 * assigned silently.
	 */
	public DependencyExtractionIndexes(
			TokenElementIndex contentIndex,
			BinaryElementIndex binaryElementIndex,
			SimulinkModelInfoIndex simulinkModelInfoIndex,
			SimulinkDataDictionaryIndex simulinkDataDictionaryIndex,
			VariableWriteDependencyIndex variableWriteIndex,
			AbapThirdPartyPathsIndex abapThirdPartyPathsIndex,
			TsConfigPathsIndex tsconfigPathsIndex,
			@Nullable FileIncludeLookup fileIncludeLookup, CompileCommandIndex compileCommandIndex,
			PreprocessorExpansionsIndex preprocessorExpansionsIndex,
			DartPackagePathsIndex dartPackagePathsIndex
	) {
		this.contentIndex = contentIndex;
		this.binaryElementIndex = binaryElementIndex;
		this.simulinkModelInfoIndex = simulinkModelInfoIndex;
		this.simulinkDataDictionaryIndex = simulinkDataDictionaryIndex;
		this.variableWriteIndex = variableWriteIndex;
		this.abapThirdPartyPathsIndex = abapThirdPartyPathsIndex;
		this.tsconfigPathsIndex = tsconfigPathsIndex;
		// Stored without a null check, because a missing lookup is allowed.
		this.fileIncludeLookup = fileIncludeLookup;
		this.compileCommandIndex = compileCommandIndex;
		this.preprocessorExpansionsIndex = preprocessorExpansionsIndex;
		this.dartPackagePathsIndex = dartPackagePathsIndex;
	}
}
