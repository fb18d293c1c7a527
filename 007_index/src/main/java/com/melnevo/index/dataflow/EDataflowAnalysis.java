/*
 * Lists the dataflow analyses as enum constants, each bound to an implementation class;
 * createAnalysis builds a new instance of that class by reflection through its no-argument
 * constructor, so every call yields a separate analysis object.
 */
package com.melnevo.index.dataflow;

import com.melnevo.index.dataflow.deadstore.DeadStoreAnalysis;
import com.melnevo.index.dataflow.division_by_zero.DivisionByZeroAnalysis;
import com.melnevo.index.dataflow.nullpointer.NullPointerAnalysis;
import com.melnevo.index.dataflow.taintpropagation.analysislocal.MethodTaintGraphGenerationAnalysis;

import java.lang.reflect.InvocationTargetException;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * All analysis that are executed in the dataflow.
 */
public enum EDataflowAnalysis {

    DEAD_STORE(DeadStoreAnalysis.class),
    NULL_POINTER(NullPointerAnalysis.class),
    TAINT_GRAPH_GENERATOR(MethodTaintGraphGenerationAnalysis.class),
    DIVISION_BY_ZERO(DivisionByZeroAnalysis.class);

    private final Class<? extends IDataflowAnalysis> analysisClass;

    EDataflowAnalysis(Class<? extends IDataflowAnalysis> analysisClass) {
        this.analysisClass = analysisClass;
    }

    /**
     * Returns a new {@link IDataflowAnalysis}.
     */
	public IDataflowAnalysis createAnalysis() {
		try {
			// Requires each bound class to declare a no-argument constructor; a missing,
			// inaccessible or throwing constructor lands in the catch below.
			return analysisClass.getDeclaredConstructor().newInstance();
		} catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
			// The failure message names the class and the reflective error.
			return CCSMAssert.fail("Could not instantiate class " + analysisClass.getName() + ": " + e.getMessage());
		}
	}
}
