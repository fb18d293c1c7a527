/*
 * Supplies the CDI extension for the AnalysisScoped annotation, whose annotation type is passed to
 * the base class at construction. Before bean discovery, every concrete IAnalysisStep subclass
 * returned by the class index is added as an annotated type marked Dependent.
 */
package com.melnevo.core.runtime.impl.cdi;

import com.melnevo.commons.annotation.ClassIndexUtils;
import com.melnevo.core.analysis.trigger.IAnalysisStep;
import com.melnevo.core.cdi.AnalysisScoped;
import com.melnevo.core.cdi.scope.CustomScopeExtensionBase;

import jakarta.enterprise.context.Dependent;
import jakarta.enterprise.event.Observes;
import jakarta.enterprise.inject.spi.BeforeBeanDiscovery;

/**
 * CDI extension responsible for the {@link AnalysisScoped} custom scope.
 */
class AnalysisScopeExtension extends CustomScopeExtensionBase<AnalysisScoped> {

	public AnalysisScopeExtension() {
		super(AnalysisScoped.class);
	}

	/**
	 * Dependent scope gives each injection point its own step instance; the class name serves as
	 * the annotated type id.
	 */
	protected void beforeBeanDiscovery(@Observes BeforeBeanDiscovery event) {
		// Register all concrete IAnalysisSteps explicitly as Dependent-scoped beans.
		ClassIndexUtils.getConcreteSubclasses(IAnalysisStep.class).forEach(stepClass -> event
				.addAnnotatedType(stepClass, stepClass.getName()).add(Dependent.Literal.INSTANCE));
	}
}
