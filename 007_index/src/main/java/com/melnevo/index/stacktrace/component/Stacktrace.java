package com.melnevo.index.stacktrace.component;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.stacktrace.visitor.IStacktraceVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Represents one particular stacktrace consisting out of its <i>initial exception</i> and multple <i>cause exceptions</i>. */
public class Stacktrace implements IStacktraceComponent {

	private static final long serialVersionUID = 1L;
	@JsonProperty("initialException")
	private ExceptionRepresentation initialException = null;
	@JsonProperty("causeExceptions")
	private List<ExceptionRepresentation> causeExceptions = new ArrayList<>();

	/** {@inheritDoc} */
	@Override
	public void add(ExceptionRepresentation component) {
		// The cause flag decides the slot: a non-cause exception fills the single initial slot,
		// every cause exception is appended in order.
		if (!component.isCauseException) {
			// A second initial exception is rejected rather than overwriting the first.
			if (initialException != null) {
				throw new IllegalStateException(
						"Could not add initial exception, this stacktrace already has one.");
			}

			initialException = component;
		} else {
			causeExceptions.add(component);
		}
	}

	/**
	 * Returns the last added {@link ExceptionRepresentation exception} of this stacktrace. It can either represent an
	 * <i>initial exception</i> or a <i>cause exception</i>, depending on whetner this stacktrace stores any
	 * <i>cause exceptions</i>.
	 */
	public ExceptionRepresentation getLastException() {
		// Returns null when nothing has been added yet, since the initial exception starts as
		// null.
		if (causeExceptions.isEmpty()) {
			return initialException;
		}

		return CollectionUtils.getLast(causeExceptions);
	}

	/** {@inheritDoc} */
	@Override
	public String getStringRepresentation(int nestingLevel) {
		String indentation = StringUtils.fillString(nestingLevel, '\t');
		StringBuilder stringBuilder = new StringBuilder();

		stringBuilder.append(indentation + "[Stacktrace]" + StringUtils.LINE_SEPARATOR);
		// Throws NullPointerException if no initial exception has been set, which also affects
		// toString.
		stringBuilder.append(initialException.getStringRepresentation(nestingLevel + 1));

		for (ExceptionRepresentation causeException : causeExceptions) {
			stringBuilder.append(causeException.getStringRepresentation(nestingLevel + 1));
		}

		// Unlike exceptions and frames, the closing tag has no trailing line separator.
		stringBuilder.append(indentation + "[/Stacktrace]");

		return stringBuilder.toString();
	}

	/** Returns the <i>initial exception</i> of this stacktrace. */
	public ExceptionRepresentation getInitialException() {
		return initialException;
	}

	/** Sets the <i>initial exception</i> of this stacktrace. */
	public void setInitialException(ExceptionRepresentation initialException) {
		this.initialException = initialException;
	}

	/** Returns the <i>cause exceptions</i> of this stacktrace. */
	public List<ExceptionRepresentation> getCauseExceptions() {
		return causeExceptions;
	}

	/** Sets the <i>cause exceptions</i> of this stacktrace. */
	public void setCauseExceptions(List<ExceptionRepresentation> causeExceptions) {
		this.causeExceptions = causeExceptions;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Hash and equality depend on the initial exception and the ordered cause list.
		return Objects.hash(initialException, causeExceptions);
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

		Stacktrace other = (Stacktrace) o;
		return Objects.equals(initialException, other.initialException) && Objects
				.equals(causeExceptions, other.causeExceptions);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return getStringRepresentation(0);
	}

	/** {@inheritDoc} */
	@Override
	public void accept(IStacktraceVisitor stacktraceVisitor) {
		stacktraceVisitor.visit(this);
	}
}
