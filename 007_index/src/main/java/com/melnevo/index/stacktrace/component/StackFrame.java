package com.melnevo.index.stacktrace.component;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.stacktrace.visitor.IStacktraceVisitor;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Represents one particular stack frame of a stacktrace. Basically just containing information about methodName,
 * className, location and optionally the associated {@code uniformPath}.
 */
public class StackFrame implements IStacktraceComponent {

	private static final long serialVersionUID = 1L;

	@JsonProperty("className")
	private String className;
	@JsonProperty("methodName")
	private String methodName;
	@JsonProperty("location")
	private @Nullable Location location;
	@JsonProperty("uniformPath")
	private @Nullable String uniformPath;

	/** Returns the uniform path assigned to this stack frame. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Sets the uniform path assigned to this stack frame. */
	public void setUniformPath(String uniformPath) {
		this.uniformPath = uniformPath;
	}

	/**
	 * No-argument constructor for deserialization; name fields start empty and location and
	 * uniform path null.
	 */
	private StackFrame() {
		this.className = "";
		this.methodName = "";
		this.location = null;
		this.uniformPath = null;
	}

	private StackFrame(String className, String methodName, Location location, String uniformPath) {
		this.className = className;
		this.methodName = methodName;
		this.location = location;
		this.uniformPath = uniformPath;
	}

	/** Returns the className of the method which generated this stack frame. */
	public String getClassName() {
		return className;
	}

	/** Sets the className of this stack frame. */
	public void setClassName(String className) {
		this.className = className;
	}

	/** Returns the name of the method from which this stack frame was thrown. */
	public String getMethodName() {
		return methodName;
	}

	/** Sets the name of the method from which this stack frame was thrown. */
	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	/**
	 * Returns the location of the method from which this stack frame was thrown. This can either be the name of a native
	 * file, or the file where the method is implemented including the line this stack frame was thrown at. Note, that
	 * this may be {@code null}.
	 */
	public Location getLocation() {
		return location;
	}

	/**
	 * Sets the location of the method from which this stack frame was thrown. This can either be the name of a native
	 * file, or the file where the method is implemented including the line this stack frame was thrown at. Note, that
	 * this may be {@code null}.
	 */
	public void setLocation(Location location) {
		this.location = location;
	}

	/** {@inheritDoc} */
	@Override
	public String getStringRepresentation(int nestingLevel) {
		String indentation = StringUtils.fillString(nestingLevel, '\t');
		StringBuilder stringBuilder = new StringBuilder();

		// Class and method names are always printed, even when empty.
		stringBuilder.append(
				indentation + "[StackFrame className=\"" + className + "\" methodName=\"" + methodName + "\"");
		if (location != null) {
			// The location is appended directly after the method name with no separating space, so
			// its own toString determines the spacing.
			stringBuilder.append(location);
		} else {
			stringBuilder.append(" <Unknown Source>");
		}
		// A uniform path is printed only when a location is also present; a frame without location
		// hides any uniform path it has.
		if (uniformPath != null && location != null) {
			stringBuilder.append(" uniformPath=\"" + uniformPath + "\"");
		}
		stringBuilder.append(" /]" + StringUtils.LINE_SEPARATOR);
		return stringBuilder.toString();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return getStringRepresentation(0);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Hashes the same four fields that equals compares, including the uniform path.
		return Objects.hash(className, methodName, location, uniformPath);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (o == null) {
			return false;
		}

		if (getClass() != o.getClass()) {
			return false;
		}

		StackFrame other = (StackFrame) o;
		return Objects.equals(className, other.className) && Objects.equals(methodName, other.methodName)
				&& Objects.equals(location, other.location) && Objects.equals(uniformPath, other.uniformPath);
	}

	/** Returns a {@link StackFrame} with specified className, methodName and location. */
	public static StackFrame withLocation(String className, String methodName, Location location) {
		// Factories never set a uniform path; it can only be attached later through
		// setUniformPath.
		return new StackFrame(className, methodName, location, null);
	}

	/**
	 * Returns a {@link StackFrame} with specified className and methodName, but without a concrete {@link Location}.
	 */
	public static StackFrame withoutLocation(String className, String methodName) {
		return new StackFrame(className, methodName, null, null);
	}

	/** {@inheritDoc} */
	@Override
	public void accept(IStacktraceVisitor stacktraceVisitor) {
		stacktraceVisitor.visit(this);
	}
}
