package com.melnevo.index.dependencies;

import com.melnevo.index.dependencies.abap.AbapThirdPartyPathsIndex;
import com.melnevo.index.dependencies.dart.DartPackagePathsIndex;
import com.melnevo.index.dependencies.javascript.PackageJsonIndex;
import com.melnevo.index.dependencies.javascript.TsConfigPathsIndex;
import com.melnevo.index.resource.BinaryElementIndex;
import com.melnevo.index.resource.CompileCommandIndex;
import com.melnevo.index.resource.FileIncludeLookup;
import com.melnevo.index.resource.PreprocessorExpansionsIndex;
import com.melnevo.index.resource.SimulinkDataDictionaryIndex;
import com.melnevo.index.resource.SimulinkModelInfoIndex;
import com.melnevo.index.resource.TokenElementIndex;

import org.jspecify.annotations.Nullable;

/**
 * Holds references to all indexes that will be taken into account during dependency extraction
 */
public class DependencyExtractionIndexes {

	/** Index that holds the contents of all files (needed to reparse for many dependency extractors) */
	public final TokenElementIndex contentIndex;
	/** Index that holds contents of binary files (e.g. DLLs and JARs). */
	public final BinaryElementIndex binaryElementIndex;
	/** Index holding information about Simulink models */
	public final SimulinkModelInfoIndex simulinkModelInfoIndex;
	/** Index holding Simulink data dictionaries */
	public final SimulinkDataDictionaryIndex simulinkDataDictionaryIndex;
	/** Index used by the Dataflow dependency extractor */
	public final VariableWriteDependencyIndex variableWriteIndex;
	/** Index used by the ABAP dependency extractor for third party paths */
	public final AbapThirdPartyPathsIndex abapThirdPartyPathsIndex;
	/** Index used by the Dart dependency extractor to retrieve the package paths of a project */
	public final DartPackagePathsIndex dartPackagePathsIndex;
	/** Index used by the JavaScript dependency extractor to retrieve all TypeScript path aliases for a project */
	public final TsConfigPathsIndex tsconfigPathsIndex;		
	/** Index used by the JavaScript dependency extractor to include "imported" dependencies */	
	public final @Nullable PackageJsonIndex packageJsonIndex;
    /** Index to retrieve a compile command of a given file (used by C/C++) */
	public final CompileCommandIndex compileCommandIndex;
    /** Index that holds data for a File about the macros that are expanded and define in a given file (used by C/C++) */
	public final PreprocessorExpansionsIndex preprocessorExpansionsIndex;
    /** Index to retrieve every file that is supposed to be included by this file (used by C/C++)*/
	public final @Nullable FileIncludeLookup fileIncludeLookup;



	/**
	 * Argument order differs from field declaration order; fileIncludeLookup comes before the
	 * compile-command index and Dart comes near the end, so positional calls must follow this
	 * signature. Only fileIncludeLookup and packageJsonIndex may be null; callers of the
	 * extractors must check those two before use, while every other index is stored as given
	 * without any null check here.
	 */
	public DependencyExtractionIndexes(TokenElementIndex contentIndex, BinaryElementIndex binaryElementIndex,
			SimulinkModelInfoIndex simulinkModelInfoIndex, SimulinkDataDictionaryIndex simulinkDataDictionaryIndex,
			VariableWriteDependencyIndex variableWriteIndex, AbapThirdPartyPathsIndex abapThirdPartyPathsIndex,
			TsConfigPathsIndex tsconfigPathsIndex, @Nullable FileIncludeLookup fileIncludeLookup,
			CompileCommandIndex compileCommandIndex, PreprocessorExpansionsIndex preprocessorExpansionsIndex, 
			DartPackagePathsIndex dartPackagePathsIndex, @Nullable PackageJsonIndex packageJsonIndex) {

		// Plain assignment of each argument to its public final field; the object is a holder and
		// copies nothing.
		this.contentIndex = contentIndex;
		this.binaryElementIndex = binaryElementIndex;
		this.simulinkModelInfoIndex = simulinkModelInfoIndex;
		this.simulinkDataDictionaryIndex = simulinkDataDictionaryIndex;
		this.variableWriteIndex = variableWriteIndex;
		this.abapThirdPartyPathsIndex = abapThirdPartyPathsIndex;
		this.tsconfigPathsIndex = tsconfigPathsIndex;
		this.fileIncludeLookup = fileIncludeLookup;
		this.compileCommandIndex = compileCommandIndex;
		this.preprocessorExpansionsIndex = preprocessorExpansionsIndex;
		this.dartPackagePathsIndex = dartPackagePathsIndex;
		this.packageJsonIndex = packageJsonIndex;
	}

}
