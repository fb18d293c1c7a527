package eu.galriro.check.framework.core;

import eu.galriro.check.framework.core.option.ICheckOption;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.registry.GuidelineMapping;
import eu.galriro.check.framework.core.util.CheckUtils;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.collections.SetMap;

/** The description of one check: its {@link Check} annotation, its class and its options. */
public class CheckInfo {

	/**
	 * The quality indicators of the check groups that the analysis configurations also register (the naming
	 * conventions hold the "Naming" group in "Comprehensibility").
	 */
	private static final Map<String, String> CATEGORIES_OF_SHARED_GROUPS = Map.of("Naming", "Comprehensibility");

	private final Class<? extends CheckImplementationBase> checkClass;
	private final Check annotation;

	/** The options of the check by name. */
	private final Map<String, ICheckOption<?>> options;

	/** Creates the info for the given check class and its options. */
	public CheckInfo(Class<? extends CheckImplementationBase> checkClass, List<ICheckOption<?>> options) {
		this.checkClass = checkClass;
		this.annotation = checkClass.getAnnotation(Check.class);
		Map<String, ICheckOption<?>> optionsByName = new LinkedHashMap<>();
		for (ICheckOption<?> option : options) {
			optionsByName.put(option.getName(), option);
		}
		this.options = Collections.unmodifiableMap(optionsByName);
	}

	/** Returns the id of the check: the annotation's id or, if that is empty, its readable name. */
	public String getId() {
		if (annotation.id().isEmpty()) {
			return annotation.name();
		}
		return annotation.id();
	}

	/**
	 * Returns the identifier under which the check is configured and instantiated: its category, group and id (the
	 * name of its finding descriptor; see {@link CheckUtils#buildIdentifier(String, String, String)}).
	 */
	public String getIdentifier() {
		return CheckUtils.buildIdentifier(getCategoryName(), getGroupName(), getId());
	}

	/** Returns the readable name of the check: the annotation's name or, if that is empty, the id. */
	public String getReadableName() {
		if (annotation.name().isEmpty()) {
			return getId();
		}
		return annotation.name();
	}

	/**
	 * Returns the name of the group the check belongs to: the annotation's group or, if that is empty, the check's
	 * readable name (a group of its own, so that the options of checks without group stay apart).
	 */
	public String getGroupName() {
		if (annotation.groupName().isEmpty()) {
			return getReadableName();
		}
		return annotation.groupName();
	}

	/**
	 * Returns the name of the category (quality indicator) under which the check is configured: the group of the
	 * check's annotation (see {@link CheckFindingBuilderBase#createAndStore()}), unless the analysis configurations
	 * hold that group in another quality indicator ({@link #CATEGORIES_OF_SHARED_GROUPS}), as a group belongs to one
	 * indicator only.
	 */
	public String getCategoryName() {
		return CATEGORIES_OF_SHARED_GROUPS.getOrDefault(annotation.groupName(), annotation.groupName());
	}

	/**
	 * Returns the rules of coding guidelines the check's findings map to in code of the given
	 * language, by guideline name, or {@code null} if there are none.
	 */
	public @Nullable SetMap<String, String> getGuidelineMappingForLanguage(ELanguage language) {
		SetMap<String, String> rulesByGuidelineName = GuidelineMapping.getInstance().getRulesByGuidelineName(getId(),
				Set.of(language));
		if (rulesByGuidelineName.isEmpty()) {
			return null;
		}
		return rulesByGuidelineName;
	}

	/** Returns the description of the check's findings. */
	public String getDescription() {
		return annotation.description();
	}

	/** Returns the enablement of the check when a profile does not configure it. */
	public EFindingEnablement getDefaultEnablement() {
		return annotation.defaultEnablement();
	}

	/** Returns the languages the check runs on. */
	public EnumSet<ELanguage> getSupportedLanguages() {
		return toEnumSet(annotation.languages(), ELanguage.class);
	}

	/** Returns the context parameters the check needs prepared. */
	public EnumSet<ECheckParameter> getParameters() {
		return toEnumSet(annotation.parameters(), ECheckParameter.class);
	}

	/** Returns the kinds of code the check runs on. */
	public EnumSet<ECheckTarget> getTargets() {
		return toEnumSet(annotation.targets(), ECheckTarget.class);
	}

	/** Returns the global extraction phases whose results the check reads. */
	public Set<Class<? extends IGlobalExtractionPhase<?, ?>>> getRequiredPhases() {
		return Set.of(annotation.phases());
	}

	/** Returns the options of the check by name. */
	public Map<String, ICheckOption<?>> getOptions() {
		return options;
	}

	/** Returns the fully qualified name of the check class. */
	public String getCheckClassName() {
		return checkClass.getName();
	}

	/** Returns the check class. */
	public Class<? extends CheckImplementationBase> getCheckClass() {
		return checkClass;
	}

	private static <E extends Enum<E>> EnumSet<E> toEnumSet(E[] values, Class<E> type) {
		EnumSet<E> set = EnumSet.noneOf(type);
		set.addAll(Arrays.asList(values));
		return set;
	}
}
