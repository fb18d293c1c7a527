package com.melnevo.core.analysis.configuration;

import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.spi.IMelnevoService;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;

/** Contributes analysis configurations of various tools to the config template. */
public interface IAnalysisContributor extends IMelnevoService {

	/**
	 * Integer hint describing the position of this contributor in the list of templates (lower means earlier in list).
	 * See other contributors within this project for tips on how to choose a suitable value within your project or your
	 * plugin/addon.
	 */
	int orderingHint();

	/**
	 * Contributes templates to the template manager. You should only contribute the configurations applicable based on
	 * the given {@code languages} and {@code tools}.
	 */
	void contributeToTemplates(ConfigurationTemplateManager templateManager, CodeScopeAware<Set<ELanguage>> languages,
			CodeScopeAware<Set<EAnalysisTool>> tools, GlobalStorageSystem storageSystem) throws ProjectConfigurationException;

	/**
	 * Creates all configurations without any further filtering.
	 */
	List<AnalysisConfigurationBase> createAllConfigurations(GlobalStorageSystem storageSystem) throws ProjectConfigurationException;

	/**
	 * Decider to decide whether a configuration (=tool) should be contained in the project. If this evaluates to
	 * <code>false</code> during project generation the configuration contribution will be ignored.
	 */
	@FunctionalInterface
	interface IConfigurationDecider {

		/**
		 * Decides whether a configuration should be contained in the generated project.
		 *
		 * @param languages The languages for the respective code scope aware object.
		 * @param tools The tools for the respective code scope aware object.
		 */
		boolean shouldBeIncluded(Set<ELanguage> languages, Set<EAnalysisTool> tools);

	}
}
