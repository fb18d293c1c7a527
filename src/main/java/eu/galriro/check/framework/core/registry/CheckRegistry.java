package eu.galriro.check.framework.core.registry;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.CheckInfo;
import eu.galriro.check.framework.core.CheckInstance;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.option.ICheckOption;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ClassUtils;
import org.atteo.classindex.ClassIndex;
import org.jspecify.annotations.Nullable;

/**
 * Knows all checks (the classes annotated with {@link Check}, found through the class index), their
 * options and the global extraction phases they need, and instantiates checks.
 */
public class CheckRegistry {

	private static final CheckRegistry INSTANCE = new CheckRegistry();

	/** The infos of all checks by id. */
	private final Map<String, CheckInfo> checkInfosById = new LinkedHashMap<>();

	/** The infos of all checks by identifier (category, group and name, see {@link CheckInfo#getIdentifier()}). */
	private final Map<String, CheckInfo> checkInfosByIdentifier = new HashMap<>();

	/** The phases required by any check, by class name. */
	private final Map<String, Class<? extends IGlobalExtractionPhase<?, ?>>> phasesByName = new HashMap<>();

	private CheckRegistry() {
		for (Class<?> annotatedClass : ClassIndex.getAnnotated(Check.class)) {
			if (!CheckImplementationBase.class.isAssignableFrom(annotatedClass)) {
				continue;
			}
			CheckInfo checkInfo = createCheckInfo(annotatedClass.asSubclass(CheckImplementationBase.class));
			checkInfosById.put(checkInfo.getId(), checkInfo);
			checkInfosByIdentifier.put(checkInfo.getIdentifier(), checkInfo);
			for (Class<? extends IGlobalExtractionPhase<?, ?>> phase : checkInfo.getRequiredPhases()) {
				phasesByName.put(phase.getName(), phase);
			}
		}
	}

	/** Returns the registry. */
	public static CheckRegistry getInstance() {
		return INSTANCE;
	}

	/** Returns the infos of all checks. */
	public Collection<CheckInfo> getChecksInfos() {
		return Collections.unmodifiableCollection(checkInfosById.values());
	}

	/**
	 * Returns the infos of all checks by the location (directory or archive) their class was loaded
	 * from.
	 */
	public Map<String, List<CheckInfo>> getChecksPerLocation() {
		Map<String, List<CheckInfo>> checksPerLocation = new HashMap<>();
		for (CheckInfo checkInfo : checkInfosById.values()) {
			CodeSource codeSource = checkInfo.getCheckClass().getProtectionDomain().getCodeSource();
			String location = "unknown";
			if (codeSource != null && codeSource.getLocation() != null) {
				location = codeSource.getLocation().toString();
			}
			checksPerLocation.computeIfAbsent(location, key -> new ArrayList<>()).add(checkInfo);
		}
		return checksPerLocation;
	}

	/**
	 * Returns the info of the check with the given identifier or id.
	 *
	 * @throws IllegalArgumentException
	 *             if there is no such check.
	 */
	public CheckInfo getCheckInfo(String identifier) {
		CheckInfo checkInfo = findCheckInfo(identifier);
		if (checkInfo == null) {
			throw new IllegalArgumentException("No check with identifier " + identifier);
		}
		return checkInfo;
	}

	/**
	 * Returns the phase class of the given name, as required by a check.
	 *
	 * @throws IllegalArgumentException
	 *             if no check requires such a phase.
	 */
	public Class<? extends IGlobalExtractionPhase<?, ?>> getCheckPhase(String phaseName) {
		Class<? extends IGlobalExtractionPhase<?, ?>> phase = phasesByName.get(phaseName);
		if (phase == null) {
			throw new IllegalArgumentException("No check requires the phase " + phaseName);
		}
		return phase;
	}

	/** Returns the info of the check with the given identifier or id, or null if there is none. */
	private @Nullable CheckInfo findCheckInfo(String identifier) {
		return checkInfosByIdentifier.getOrDefault(identifier, checkInfosById.get(identifier));
	}

	/**
	 * Creates a new instance of the check with the given identifier (or id), with its options at their defaults.
	 */
	public CheckInstance instantiateCheck(String identifier) throws CheckException {
		CheckInfo checkInfo = findCheckInfo(identifier);
		if (checkInfo == null) {
			throw new CheckException("No check with identifier " + identifier);
		}
		return new CheckInstance(checkInfo, createCheck(checkInfo.getCheckClass()));
	}

	/** Creates the info of the given check class, reading its options from a fresh instance. */
	private static CheckInfo createCheckInfo(Class<? extends CheckImplementationBase> checkClass) {
		Check annotation = checkClass.getAnnotation(Check.class);
		// the readable name as CheckInfo#getReadableName gives it: the name or, if that is empty, the id
		String readableName = annotation.name().isEmpty() ? annotation.id() : annotation.name();
		List<ICheckOption<?>> options = new ArrayList<>();
		try {
			CheckImplementationBase check = createCheck(checkClass);
			for (Class<?> type = checkClass; type != CheckImplementationBase.class; type = type.getSuperclass()) {
				for (Field field : type.getDeclaredFields()) {
					CheckOption optionAnnotation = field.getAnnotation(CheckOption.class);
					if (optionAnnotation != null) {
						field.setAccessible(true);
						options.add(new FieldCheckOption<>(optionAnnotation, field, field.get(check)));
					}
				}
			}
			options.addAll(check.getAdditionalOptions(readableName));
		} catch (CheckException | IllegalAccessException e) {
			throw new IllegalStateException("Cannot read the options of check " + checkClass.getName(), e);
		}
		return new CheckInfo(checkClass, options);
	}

	private static CheckImplementationBase createCheck(Class<? extends CheckImplementationBase> checkClass)
			throws CheckException {
		try {
			return checkClass.getDeclaredConstructor().newInstance();
		} catch (InstantiationException | IllegalAccessException | InvocationTargetException
				| NoSuchMethodException e) {
			throw new CheckException("Cannot instantiate check " + checkClass.getName(), e);
		}
	}

	/** An option declared by a {@link CheckOption} field; its default is the field's initial value. */
	private static class FieldCheckOption<T> implements ICheckOption<T> {

		private final CheckOption annotation;
		private final Field field;
		private final T defaultValue;

		@SuppressWarnings("unchecked")
		private FieldCheckOption(CheckOption annotation, Field field, Object defaultValue) {
			this.annotation = annotation;
			this.field = field;
			this.defaultValue = (T) defaultValue;
		}

		@Override
		public String getName() {
			return annotation.name();
		}

		@Override
		public String getDescription() {
			return annotation.description();
		}

		@SuppressWarnings("unchecked")
		@Override
		public Class<T> getType() {
			return (Class<T>) ClassUtils.primitiveToWrapper(field.getType());
		}

		@Override
		public T getDefaultValue() {
			return defaultValue;
		}

		@Override
		public boolean isMultilineText() {
			return annotation.multilineText();
		}

		@Override
		public void setOption(CheckImplementationBase check, T value) {
			try {
				field.set(check, value);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException("Cannot set option " + getName() + " of " + check.getClass(), e);
			}
		}
	}
}
