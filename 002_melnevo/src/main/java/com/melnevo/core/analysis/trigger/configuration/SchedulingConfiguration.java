/*
 * Holds one trigger's scheduling settings, each kept in an AssignOnceValue holder and read back
 * through unboxing getters. Instances come from the nested Builder, which starts from fixed
 * defaults (builder(), defaults()) or from an existing instance (toBuilder()), or from Jackson
 * through the annotated private constructor. Builder setters validate and store into their
 * holders, and build() passes those holders to the constructor. equals and hashCode work on the
 * unwrapped values, so two instances holding equal settings compare equal whatever holder objects
 * they use.
 */
package com.melnevo.core.analysis.trigger.configuration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.core.runtime.impl.analysis.RateLimitableResource;

import java.io.Serializable;
import java.time.Duration;
import java.util.Objects;

import org.solmerio.engine.core.util.AssignOnceValue;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Configuration of scheduling behavior for a trigger including timing, concurrency, rate limits and warmup.
 */
@NullMarked
@IndexValueClass
public final class SchedulingConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Initial maxDeltaSize of every Builder made by builder() or defaults(), so it is the value
	 * seen unless setMaxDeltaSize or deserialized input supplies another.
	 */
	public static final int DEFAULT_DELTA_SIZE = 500;

	/**
	 * Each field holds one setting, and the getter of the same name unwraps it with get(); the
	 * Builder declares the same ten holders in the same order.
	 */
	private final AssignOnceValue<Integer> maxDeltaSize;
	private final AssignOnceValue<@Nullable Duration> period;
	private final AssignOnceValue<Integer> warmUpIterations;
	private final AssignOnceValue<ETriggerConcurrency> concurrency;
	private final AssignOnceValue<ETriggerCost> cost;
	private final AssignOnceValue<Boolean> runToExhaustion;
	private final AssignOnceValue<ETriggerPriority> priority;
	private final AssignOnceValue<Boolean> cancelable;
	private final AssignOnceValue<Boolean> runPostBuildCompleteness;
	private final AssignOnceValue<@Nullable RateLimitableResource> remoteResource;

	/**
	 * Shared by Jackson and Builder.build(); it runs none of the setter range or null checks, so
	 * values arriving through JSON reach the fields unchecked.
	 */
	@JsonCreator
	private SchedulingConfiguration(
			@JsonProperty("maxDeltaSize") AssignOnceValue<Integer> maxDeltaSize,
			@JsonProperty("period") AssignOnceValue<@Nullable Duration> period,
			@JsonProperty("warmUpIterations") AssignOnceValue<Integer> warmUpIterations,
			@JsonProperty("concurrency") AssignOnceValue<ETriggerConcurrency> concurrency,
			@JsonProperty("cost") AssignOnceValue<ETriggerCost> cost,
			@JsonProperty("runToExhaustion") AssignOnceValue<Boolean> runToExhaustion,
			@JsonProperty("priority") AssignOnceValue<ETriggerPriority> priority,
			@JsonProperty("cancelable") AssignOnceValue<Boolean> cancelable,
			@JsonProperty("runPostBuildCompleteness") AssignOnceValue<Boolean> runPostBuildCompleteness,
			@JsonProperty("remoteResource") AssignOnceValue<@Nullable RateLimitableResource> remoteResource) {
		// Each argument is stored through copy() rather than as passed; the
		// Builder(SchedulingConfiguration) constructor does the same when going back to a builder.
		this.maxDeltaSize = maxDeltaSize.copy();
		this.period = period.copy();
		this.warmUpIterations = warmUpIterations.copy();
		this.concurrency = concurrency.copy();
		this.cost = cost.copy();
		this.runToExhaustion = runToExhaustion.copy();
		this.priority = priority.copy();
		this.cancelable = cancelable.copy();
		this.runPostBuildCompleteness = runPostBuildCompleteness.copy();
		this.remoteResource = remoteResource.copy();
	}

	/**
	 * Returns {@code true} if this scheduling configuration describes a periodic trigger.
	 */
	public boolean isPeriodic() {
		// A null period and a zero period both mean non-periodic: null gives false, PT0S gives
		// false, PT5M gives true. The zero test matters for deserialized values, since setPeriod
		// itself refuses zero.
		Duration p = period.get();
		return p != null && !p.isZero();
	}

	/** Returns the default scheduling configuration: non-periodic, normal cost, isolated concurrency, normal priority. */
	public static SchedulingConfiguration defaults() {
		return new Builder().build();
	}

	/** Returns a builder initialized with default values. */
	public static Builder builder() {
		return new Builder();
	}

	/** Returns a builder initialized with values from this instance. */
	public Builder toBuilder() {
		return new Builder(this);
	}

	/** Returns the maximum number of items processed in a single delta. */
	public int getMaxDeltaSize() {
		// get() yields an Integer that is unboxed to int here, so a null held value would raise
		// NullPointerException; the boolean getters below unbox the same way.
		return maxDeltaSize.get();
	}

	/** Returns the period of the trigger, or {@code null} if none is set. */
	public @Nullable Duration getPeriod() {
		return period.get();
	}

	/** Returns the number of warm-up iterations. */
	public int getWarmUpIterations() {
		// Zero through the builder default; setWarmUpIterations accepts only positive numbers, so
		// zero cannot be set explicitly.
		return warmUpIterations.get();
	}

	/** Returns how the trigger's concurrency is managed by the scheduler. */
	public ETriggerConcurrency getConcurrency() {
		return concurrency.get();
	}

	/** Returns the resource cost of executing the trigger. */
	public ETriggerCost getCost() {
		return cost.get();
	}

	/** Returns whether the trigger should run to exhaustion. */
	public boolean shouldRunToExhaustion() {
		return runToExhaustion.get();
	}

	/** Returns the priority of the trigger. */
	public ETriggerPriority getPriority() {
		return priority.get();
	}

	/** Returns whether this trigger may be canceled. */
	public boolean isCancelable() {
		return cancelable.get();
	}

	/** Returns whether post-build completeness should be executed. */
	public boolean shouldRunPostBuildCompleteness() {
		return runPostBuildCompleteness.get();
	}

	/**
	 * Returns the remote resource to rate-limit, if any.
	 */
	public @Nullable RateLimitableResource getRemoteResource() {
		return remoteResource.get();
	}

	@Override
	public boolean equals(@Nullable Object obj) {
		if (obj == this) {
			return true;
		}
		// Exact class comparison; because the class is final this differs from instanceof only in
		// rejecting null.
		if (obj == null || obj.getClass() != this.getClass()) {
			return false;
		}
		var that = (SchedulingConfiguration) obj;
		// Compares unwrapped values, not holders: enums by identity, the two nullable values
		// through Objects.equals, the rest as primitives.
		return this.getMaxDeltaSize() == that.getMaxDeltaSize() &&
				java.util.Objects.equals(this.getPeriod(), that.getPeriod()) &&
				this.getWarmUpIterations() == that.getWarmUpIterations() &&
				this.getConcurrency() == that.getConcurrency() &&
				this.getCost() == that.getCost() &&
				this.shouldRunToExhaustion() == that.shouldRunToExhaustion() &&
				this.getPriority() == that.getPriority() &&
				this.isCancelable() == that.isCancelable() &&
				this.shouldRunPostBuildCompleteness() == that.shouldRunPostBuildCompleteness() &&
				java.util.Objects.equals(this.getRemoteResource(), that.getRemoteResource());
	}

	@Override
	public int hashCode() {
		// Hashes the same ten unwrapped values that equals compares, keeping the two consistent.
		return java.util.Objects.hash(getMaxDeltaSize(), getPeriod(), getWarmUpIterations(), getConcurrency(),
				getCost(), shouldRunToExhaustion(), getPriority(), isCancelable(), shouldRunPostBuildCompleteness(),
				getRemoteResource());
	}

	@Override
	public String toString() {
		// Output is built by reflection over the fields, so new fields appear in it without edits
		// here.
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

	/**
	 * Builder default is NORMAL.
	 */
	public enum ETriggerPriority {
		/** The trigger should be executed with normal priority. */
		NORMAL,
		/** The trigger should be executed with low priority. */
		LOW
	}

	/**
	 * Builder for {@link SchedulingConfiguration}.
	 */
	public static final class Builder {
		/**
		 * Mirrors the configuration's holders one for one; build() hands these exact objects to
		 * the constructor.
		 */
		private final AssignOnceValue<Integer> maxDeltaSize;
		private final AssignOnceValue<@Nullable Duration> period;
		private final AssignOnceValue<Integer> warmUpIterations;
		private final AssignOnceValue<ETriggerConcurrency> concurrency;
		private final AssignOnceValue<ETriggerCost> cost;
		private final AssignOnceValue<Boolean> runToExhaustion;
		private final AssignOnceValue<ETriggerPriority> priority;
		private final AssignOnceValue<Boolean> cancelable;
		private final AssignOnceValue<Boolean> runPostBuildCompleteness;
		private final AssignOnceValue<@Nullable RateLimitableResource> remoteResource;

		/**
		 * Eight holders get a default value; period and remoteResource are created with only a
		 * name, which is why their getters are nullable.
		 */
		private Builder() {
			maxDeltaSize = new AssignOnceValue<>("maxDeltaSize", DEFAULT_DELTA_SIZE);
			period = new AssignOnceValue<>("period");
			warmUpIterations = new AssignOnceValue<>("warmUpIterations", 0);
			concurrency = new AssignOnceValue<>("concurrency", ETriggerConcurrency.ISOLATED);
			cost = new AssignOnceValue<>("cost", ETriggerCost.NORMAL);
			runToExhaustion = new AssignOnceValue<>("runToExhaustion", Boolean.FALSE);
			priority = new AssignOnceValue<>("priority", ETriggerPriority.NORMAL);
			cancelable = new AssignOnceValue<>("cancelable", Boolean.TRUE);
			runPostBuildCompleteness = new AssignOnceValue<>("runPostBuildCompleteness", Boolean.FALSE);
			remoteResource = new AssignOnceValue<>("remoteResource");
		}

		/**
		 * Used by toBuilder(): every holder is taken via copy(), so the new builder starts from
		 * this configuration's settings.
		 */
		private Builder(SchedulingConfiguration configuration) {
			this.maxDeltaSize = configuration.maxDeltaSize.copy();
			this.period = configuration.period.copy();
			this.warmUpIterations = configuration.warmUpIterations.copy();
			this.concurrency = configuration.concurrency.copy();
			this.cost = configuration.cost.copy();
			this.runToExhaustion = configuration.runToExhaustion.copy();
			this.priority = configuration.priority.copy();
			this.cancelable = configuration.cancelable.copy();
			this.runPostBuildCompleteness = configuration.runPostBuildCompleteness.copy();
			this.remoteResource =  configuration.remoteResource.copy();
		}

		public Builder setMaxDeltaSize(int maxDeltaSize) {
			// Zero and negative counts are rejected, e.g. setMaxDeltaSize(0) throws
			// IllegalArgumentException.
			if (maxDeltaSize <= 0) {
				throw new IllegalArgumentException("maxDeltaSize must be positive, was: " + maxDeltaSize);
			}
			this.maxDeltaSize.set(maxDeltaSize);
			return this;
		}

		/**
		 * A null period throws NullPointerException before the sign check; the builder has no
		 * method that sets period back to null.
		 */
		public Builder setPeriod(Duration period) {
			Objects.requireNonNull(period, "period");
			// Both negative and zero durations fail, e.g. Duration.ofSeconds(-1) and Duration.ZERO
			// each throw IllegalArgumentException.
			if (period.isNegative() || period.isZero()) {
				throw new IllegalArgumentException("period must be positive, was: " + period);
			}
			this.period.set(period);
			return this;
		}

		public Builder setWarmUpIterations(int warmUpIterations) {
			// Rejects zero too, even though zero is the builder default.
			if (warmUpIterations <= 0) {
				throw new IllegalArgumentException("warmUpIterations must be positive, was: " + warmUpIterations);
			}
			this.warmUpIterations.set(warmUpIterations);
			return this;
		}

		public Builder setConcurrency(ETriggerConcurrency concurrency) {
			// The null check runs before set, so a null never reaches the holder through this
			// setter; setCost and setPriority follow the same pattern.
			this.concurrency.set(Objects.requireNonNull(concurrency, "concurrency"));
			return this;
		}

		public Builder setCost(ETriggerCost cost) {
			this.cost.set(Objects.requireNonNull(cost, "cost"));
			return this;
		}

		public Builder setRunToExhaustion(boolean runToExhaustion) {
			// The primitive parameter is autoboxed, so null cannot be passed here or in the other
			// boolean setters.
			this.runToExhaustion.set(runToExhaustion);
			return this;
		}

		public Builder setPriority(ETriggerPriority priority) {
			this.priority.set(Objects.requireNonNull(priority, "priority"));
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			this.cancelable.set(cancelable);
			return this;
		}

		public Builder setRunPostBuildCompleteness(boolean runPostBuildCompleteness) {
			this.runPostBuildCompleteness.set(runPostBuildCompleteness);
			return this;
		}

		/**
		 * Only a non-null resource can be set; to have none, leave this unset.
		 */
		public Builder setRemoteResource(RateLimitableResource remoteResource) {
			this.remoteResource.set(Objects.requireNonNull(remoteResource, "remoteResource"));
			return this;
		}

		/**
		 * No validation here; the setters have already checked each value, and the constructor
		 * copies every holder passed in.
		 */
		public SchedulingConfiguration build() {
			return new SchedulingConfiguration(
					maxDeltaSize,
					period,
					warmUpIterations,
					concurrency,
					cost,
					runToExhaustion,
					priority,
					cancelable,
					runPostBuildCompleteness,
					remoteResource
			);
		}
	}
}
