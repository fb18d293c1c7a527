package org.solmerio.lib.simulink.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Base class of all elements of a Simulink or Stateflow model that carry parameters (key/value pairs read from the
 * model file). Parameters not declared by the element itself may be inherited from defaults (see
 * {@link #getDefaultParameter(String)}).
 */
public abstract class ParameterizedElement {

	/** The parameters declared by this element, in declaration order. */
	private final Map<String, String> parameters = new LinkedHashMap<>();

	/** Sets (or replaces) a declared parameter. */
	public void setParameter(String name, String value) {
		parameters.put(name, value);
	}

	/** Removes a declared parameter. */
	public void removeParameter(String name) {
		parameters.remove(name);
	}

	/** Returns the value of the parameter declared by this element itself, or {@code null}. */
	public @Nullable String getDeclaredParameter(String name) {
		return parameters.get(name);
	}

	/**
	 * Returns the value of the parameter, falling back to the default value (e.g. the model's block defaults) if the
	 * element does not declare it. Returns {@code null} if neither exists.
	 */
	public @Nullable String getParameter(String name) {
		String value = parameters.get(name);
		if (value != null) {
			return value;
		}
		return getDefaultParameter(name);
	}

	/** Returns the names of all parameters of this element, including the ones inherited from defaults. */
	public Set<String> getParameterNames() {
		Set<String> names = new LinkedHashSet<>(getDefaultParameterNames());
		names.addAll(parameters.keySet());
		return Collections.unmodifiableSet(names);
	}

	/** Returns the names of the declared parameters only. */
	public Set<String> getDeclaredParameterNames() {
		return Collections.unmodifiableSet(parameters.keySet());
	}

	/** Returns the default value of a parameter not declared by this element. The base class has no defaults. */
	protected @Nullable String getDefaultParameter(String name) {
		return null;
	}

	/** Returns the names of the parameters with a default value. The base class has no defaults. */
	protected Set<String> getDefaultParameterNames() {
		return Collections.emptySet();
	}
}
