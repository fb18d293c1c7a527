package com.melnevo.core.analysis.configuration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.trigger.ChangePersisterAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeSynchronizerAnalysisStep;
import com.melnevo.core.analysis.trigger.IAnalysisStep;
import com.melnevo.core.analysis.trigger.IConnectorSpecificAnalysisStep;
import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.runtime.impl.analysis.trigger.ETriggerType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;

import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Uniquely identifies a trigger. This is used for serialization and deserialization of the ID, can be used as a key in
 * maps, for equality comparison, to get the full id and name to find trigger related configurations and also to load
 * the correct class in both the trigger state and {@link TriggerDescription}s. In {@link TriggerDescription}s this ID
 * should only be used if there is really a need to differentiate different triggers of the same class.
 * <p>
 * This id contains the class name of the {@link IAnalysisStep} and can optionally be associated with a
 * specific connector.
 *
 * @param <T> the type of the trigger
 */
@NullMarked
@IndexValueClass
@Schema(name = "TriggerId")
public final class TriggerId<T extends IAnalysisStep> implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String PREFIX_SEPARATOR = "-";
	private static final String CONNECTOR_ID_PROPERTY_NAME = "connectorId";
	private static final String NAME_PROPERTY_NAME = "name";
	private static final String FULL_NAME_PROPERTY_NAME = "fullName";

	@JsonIgnore
	private final Class<T> stepClass;
	private final @Nullable String connectorId;

	/** Returns a serializer for trigger ids to strings. */
	public static <T extends IAnalysisStep> ISerializer<TriggerId<? extends T>, String> stringSerializer(Class<T> rootType) {
		Objects.requireNonNull(rootType, "rootType");
		return ISerializer.of(triggerId -> triggerId.as(rootType).getFullName(), fullName -> fromFullName(fullName, rootType));
	}

	private TriggerId(Class<T> stepClass, @Nullable String connectorId) {
		// An empty connector id would produce a full name starting with the separator, so only
		// null may stand for no connector.
		if (connectorId != null && StringUtils.isEmpty(connectorId)) {
			throw new IllegalArgumentException("connectorId must not be blank");
		}

		// Connector-specific steps need a connector id and all other steps must not have one, so
		// each class has exactly one id form.
		boolean mustHaveConnectorId = IConnectorSpecificAnalysisStep.class.isAssignableFrom(stepClass);
		if (mustHaveConnectorId != (connectorId != null)) {
			throw new IllegalArgumentException("connectorId (%s) must be %s for %s".formatted(connectorId, mustHaveConnectorId ? "not null" : "null", stepClass));
		}

		this.stepClass = stepClass;
		this.connectorId = connectorId;
	}

	private static <T> Class<T> checkType(Class<T> clazz, Class<? super T> superClass) {
		if (!superClass.isAssignableFrom(clazz)) {
			throw new IllegalArgumentException("stepClass (%s) must be assignable to %s".formatted(clazz, superClass));
		}
		return clazz;
	}

	/** Creates a trigger ID from a full name. */
	@JsonCreator
	static TriggerId<?> fromJson(@JsonProperty String fullName) {
		return fromFullName(fullName);
	}

	/**
	 * Creates a trigger ID from a full name.
	 *
	 * @see #fromFullName(String, Class)
	 */
	public static TriggerId<?> fromFullName(String fullName) {
		return fromFullName(fullName, IAnalysisStep.class);
	}

	/**
	 * Parses IDs in the format {@code {connectorId}{PREFIX_SEPARATOR}{stepClassName}}. The connectorId is optional. If
	 * the step class is not an {@link IConnectorSpecificAnalysisStep}, the {@code connectorId} must be absent.
	 */
	public static <T extends IAnalysisStep> TriggerId<? extends T> fromFullName(String fullName, Class<T> rootType) {
		Objects.requireNonNull(rootType, "rootType");
		checkType(rootType, IAnalysisStep.class);
		// The last separator is used because class names contain no "-" while connector ids may;
		// for "my-git-com.x.Step" the connector is "my-git" and the class "com.x.Step".
		int separatorIndex = fullName.lastIndexOf(PREFIX_SEPARATOR);
		String connectorId;
		String className;

		if (separatorIndex < 0) {
			connectorId = null;
			className = fullName;
		} else {
			// A leading separator gives an empty connector id, which the constructor rejects.
			connectorId = fullName.substring(0, separatorIndex);
			className = fullName.substring(separatorIndex + 1);
		}

		Class<? extends T> clazz;
		try {
			// Loads the class by name and rejects any class outside the given root type, so a
			// stored name cannot produce an unrelated class.
			clazz = Class.forName(className).asSubclass(rootType);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("Could not find class for name: %s".formatted(className), e);
		} catch (ClassCastException e) {
			throw new IllegalArgumentException(
					"Provided class %s is not an %s implementation".formatted(className, rootType), e);
		}

		// The constructor enforces the connector rule, so a connector prefix on a non-connector
		// step fails here.
		return new TriggerId<>(clazz, connectorId);
	}

	/**
	 * Creates an ID for the given privileged trigger.
	 */
	public static <T extends PrivilegedTriggerBase> TriggerId<T> ofPrivilegedTrigger(Class<T> privilegedTriggerClass) {
		return new TriggerId<>(
				checkType(Objects.requireNonNull(privilegedTriggerClass, "privilegedTriggerClass"),
						PrivilegedTriggerBase.class),
				null);
	}

	/** Creates an ID for the given connector-based trigger. */
	public static <T extends ChangeSynchronizerAnalysisStep> TriggerId<T> ofChangeSynchronizer(
			Class<T> changeSynchronizerClass, String connectorId) {
		return new TriggerId<>(
				checkType(Objects.requireNonNull(changeSynchronizerClass, "changeSynchronizerClass"),
						ChangeSynchronizerAnalysisStep.class),
				Objects.requireNonNull(connectorId, "connectorId"));
	}

	/** Creates an ID for the given connector-based trigger. */
	public static <T extends ChangeRetrieverAnalysisStep> TriggerId<T> ofChangeRetriever(
			Class<T> changeRetrieverClass, String connectorId) {
		return new TriggerId<>(
				checkType(Objects.requireNonNull(changeRetrieverClass, "changeRetrieverClass"),
						ChangeRetrieverAnalysisStep.class),
				Objects.requireNonNull(connectorId, "connectorId"));
	}

	/** Creates an ID for the given connector-based trigger. */
	public static <T extends ChangePersisterAnalysisStep> TriggerId<T> ofChangePersister(
			Class<T> changePersisterClass, String connectorId) {
		return new TriggerId<>(
				checkType(Objects.requireNonNull(changePersisterClass, "changePersisterClass"),
						ChangePersisterAnalysisStep.class),
				Objects.requireNonNull(connectorId, "connectorId"));
	}

	/** Creates an ID for the given global trigger. */
	public static <T extends ChangeProcessorAnalysisStep> TriggerId<T> ofChangeProcessor(
			Class<T> changeProcessorClass) {
		return new TriggerId<>(
				checkType(Objects.requireNonNull(changeProcessorClass, "changeProcessorClass"),
						ChangeProcessorAnalysisStep.class),
				null);
	}

	/** Creates an ID for the given trigger. */
	public static <T extends ChangeProcessorAnalysisStep & IConnectorSpecificAnalysisStep> TriggerId<T> ofChangeProcessor(
			Class<T> changeProcessorClass, String connectorId) {
		// The intersection type on T ensures the class is connector-specific, matching the
		// required connector id.
		return new TriggerId<>(
				checkType(Objects.requireNonNull(changeProcessorClass, "changeProcessorClass"),
						ChangeProcessorAnalysisStep.class),
				Objects.requireNonNull(connectorId, "connectorId"));
	}

	@TestOnly
	public static <T extends IAnalysisStep> TriggerId<T> of(Class<T> stepClass, @Nullable String connectorId) {
		return new TriggerId<>(checkType(Objects.requireNonNull(stepClass, "stepClass"), IAnalysisStep.class),
				connectorId);
	}

	/**
	 * Tries casting this ID to another implementation. This dynamic type check is needed when using IDs as keys to
	 * verify the type of the {@link TriggerId}.
	 *
	 * @throws ClassCastException if the given class is not a subtype of this class's type
	 */
	@SuppressWarnings("unchecked")
	public <U extends IAnalysisStep> TriggerId<? extends U> as(Class<U> stepClass) {
		// Only a runtime class check; a failing cast throws instead of producing a wrongly typed
		// id.
		if (stepClass.isAssignableFrom(this.stepClass)) {
			return (TriggerId<? extends U>) this;
		}
		throw new ClassCastException("Provided step class %s is not assignable from %s".formatted(stepClass.getName(),
				this.stepClass.getName()));
	}

	/** Returns the class of the trigger. */
	public Class<T> getStepClass() {
		return stepClass;
	}

	/**
	 * Returns the connector ID in all cases where the trigger is associated with one.
	 */
	@JsonGetter(CONNECTOR_ID_PROPERTY_NAME)
	@Schema(requiredMode = Schema.RequiredMode.NOT_REQUIRED)
	public Optional<String> getConnectorId() {
		return Optional.ofNullable(connectorId);
	}

	public ETriggerType getTriggerType() {
		return PrivilegedTriggerBase.class.isAssignableFrom(stepClass) ? ETriggerType.PRIVILEGED : ETriggerType.BLOCK;
	}

	@JsonGetter(NAME_PROPERTY_NAME)
	public String getName() {
		// Without a connector the name is just the simple class name; with connector "git" it
		// becomes "git-Step".
		return StringUtils.addPrefix(stepClass.getSimpleName(), PREFIX_SEPARATOR, connectorId);
	}

	@JsonGetter(FULL_NAME_PROPERTY_NAME)
	public String getFullName() {
		// Full name round-trips through fromFullName, so its format must stay in line with that
		// parser.
		return StringUtils.addPrefix(stepClass.getName(), PREFIX_SEPARATOR, connectorId);
	}

	@Override
	public boolean equals(@Nullable Object o) {
		return o == this || o instanceof TriggerId<?> triggerId && (Objects.equals(stepClass, triggerId.stepClass) && Objects.equals(
				connectorId, triggerId.connectorId));
	}

	@Override
	public int hashCode() {
		return Objects.hash(stepClass, connectorId);
	}

	@Override
	public String toString() {
		return getName();
	}

	/**
	 * Java serialization writes the Ser proxy instead, so only the class name and connector id are
	 * stored, never the Class object.
	 */
	private Object writeReplace() {
		return new Ser(this);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		// Blocks direct serialization that bypasses the proxy.
		SerializationUtils.unsupportedWriteObject(out);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Blocks deserialization of a stream that bypasses the proxy, which would skip the
		// constructor checks.
		SerializationUtils.unsupportedReadObject(in);
	}

	/**
	 * Write order must match the read order in readExternal: class name first, then connector id.
	 */
	private void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(stepClass.getName());
		out.writeObject(connectorId);
	}

	private static TriggerId<?> readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		Class<? extends IAnalysisStep> stepClass = Class.forName((String) in.readObject())
				.asSubclass(IAnalysisStep.class);
		String connectorId = (String) in.readObject();
		// Goes through the constructor so restored ids satisfy the same connector rule as newly
		// created ones.
		return new TriggerId<>(stepClass, connectorId);
	}

	private static final class Ser implements Externalizable {

		private static final long serialVersionUID = 1L;
		private @Nullable TriggerId<?> delegate;

		/** Creates a serializer for the given delegate. */
		public Ser(TriggerId<?> delegate) {
			this.delegate = delegate;
		}

		/** Creates a dummy object that is filled by reading the object. */
		public Ser() {
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			Objects.requireNonNull(delegate, "delegate").writeExternal(out);
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			delegate = TriggerId.readExternal(in);
		}

		/**
		 * Replaces the proxy with the rebuilt id after deserialization so callers only ever see
		 * TriggerId.
		 */
		private Object readResolve() {
			return Objects.requireNonNull(delegate, "delegate");
		}
	}
}
