package org.solmerio.lib.simulink.builder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * A section of a model file as read by the parsers: a name, parameters and nested sections. The {@code .mdl} text
 * format ({@code Name { key value ... }}) and the XML parts of {@code .slx} files are both read into this form.
 */
public class ModelSection {

	/** The name of the section (e.g. "Block"). */
	private final String name;

	/** The parameters. */
	private final Map<String, String> parameters = new LinkedHashMap<>();

	/** The nested sections. */
	private final List<ModelSection> children = new ArrayList<>();

	/** Constructor. */
	public ModelSection(String name) {
		this.name = name;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the parameters. */
	public Map<String, String> getParameters() {
		return parameters;
	}

	/** Returns a parameter or {@code null}. */
	public @Nullable String getParameter(String key) {
		return parameters.get(key);
	}

	/** Sets a parameter. */
	public void setParameter(String key, String value) {
		parameters.put(key, value);
	}

	/** Returns the nested sections. */
	public List<ModelSection> getChildren() {
		return children;
	}

	/** Returns the nested sections with the given name. */
	public List<ModelSection> getChildren(String childName) {
		return children.stream().filter(child -> child.name.equals(childName)).toList();
	}

	/** Returns the first nested section with the given name or {@code null}. */
	public @Nullable ModelSection getFirstChild(String childName) {
		return children.stream().filter(child -> child.name.equals(childName)).findFirst().orElse(null);
	}

	/** Adds a nested section. */
	public void addChild(ModelSection child) {
		children.add(child);
	}

	@Override
	public String toString() {
		return name + " " + parameters;
	}
}
