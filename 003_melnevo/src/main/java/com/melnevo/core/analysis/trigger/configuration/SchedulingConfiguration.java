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
 * Configures how the trigger is to be scheduled.
 */
@IndexValueClass
@NullMarked
public final class SchedulingConfiguration implements Serializable {

	private static final long serialVersionUID = 1;

	/** Default value for {@link #maxDeltaSize}. */
	public static final int DEFAULT_DELTA_SIZE = 500;

	/** Maximum number of commits handled by each trigger run. */
	@JsonProperty
	private final AssignOnceValue<Integer> maxDeltaSize;

	/**
	 * If set, trigger execution is scheduled periodically instead of for every
	 * received commit.
	 */
	@JsonProperty
	private final AssignOnceValue<@Nullable Duration> period;

	/**
	 * If set, the first iteration for each project and each trigger will process
	 * this many commits and not more. For instance, when warm up iterations are
	 * <code>2</code>, the first invocation will only process the trigger with the
	 * first commit ever and skip all older commits. For the second invocation, it
	 * will process exactly the second commit and skip all older commits. Only for
	 * the third invocation, the configured {@link #maxDeltaSize} will be
	 * considered.
	 * <p>
	 * Defaults to {@code 0}.
	 */
	@JsonProperty
	private final AssignOnceValue<Integer> warmUpIterations;

	/** See {@link ETriggerConcurrency}. */
	@JsonProperty
	private final AssignOnceValue<ETriggerConcurrency> concurrency;

	/** See {@link ETriggerCost}. */
	@JsonProperty
	private final AssignOnceValue<ETriggerCost> cost;

	/** See {@link ETriggerResourceCost}. */
	@JsonProperty
	private final AssignOnceValue<ETriggerResourceCost> resourceCost;

	/** Whether the trigger should run to exhaustion. */
	@JsonProperty
	private final AssignOnceValue<Boolean> runToExhaustion;

	/** Determines at which point in the execution plan the trigger schedule. */
	@JsonProperty
	private final AssignOnceValue<ETriggerPriority> priority;

	/** Whether the trigger can be canceled. */
	@JsonProperty
	private final AssignOnceValue<Boolean> cancelable;

	/**
	 * Triggers a post-build completeness run when this analysis step produced
	 * output.
	 */
	@JsonProperty
	private final AssignOnceValue<Boolean> runPostBuildCompleteness;

	/** Scheduler uses the resource to balance requests via rate limits. */
	@JsonProperty
	private final AssignOnceValue<@Nullable RateLimitableResource> remoteResource;

	/**
	 * Use {@link #builder()} to get a new instance. {@link #toBuilder()} can be
	 * used to modify the current instance or use {@link Builder#build()} to share
	 * the same (immutable) configuration for multiple triggers.
	 */
	@JsonCreator
	private SchedulingConfiguration(
			@JsonProperty AssignOnceValue<Integer> maxDeltaSize,
			@JsonProperty AssignOnceValue<@Nullable Duration> period,
			@JsonProperty AssignOnceValue<Integer> warmUpIterations,
			@JsonProperty AssignOnceValue<ETriggerConcurrency> concurrency,
			@JsonProperty AssignOnceValue<ETriggerCost> cost,
			@JsonProperty AssignOnceValue<ETriggerResourceCost> resourceCost,
			@JsonProperty AssignOnceValue<Boolean> runToExhaustion,
			@JsonProperty AssignOnceValue<ETriggerPriority> priority,
			@JsonProperty AssignOnceValue<Boolean> cancelable,
			@JsonProperty AssignOnceValue<Boolean> runPostBuildCompleteness,
			@JsonProperty AssignOnceValue<@Nullable RateLimitableResource> remoteResource) {
		// Each value is copied, so a builder used again after build cannot change this instance,
		// and one built configuration can be shared between triggers.
		this.maxDeltaSize = maxDeltaSize.copy();
		this.period = period.copy();
		this.warmUpIterations = warmUpIterations.copy();
		this.concurrency = concurrency.copy();
		this.cost = cost.copy();
		this.resourceCost = resourceCost.copy();
		this.runToExhaustion = runToExhaustion.copy();
		this.priority = priority.copy();
		this.cancelable = cancelable.copy();
		this.runPostBuildCompleteness = runPostBuildCompleteness.copy();
		this.remoteResource = remoteResource.copy();
	}

	/**
	 * Checks if {@link #period} is set, <b>and</b> its duration is different from
	 * {@link Duration#ZERO}, i.e. periodic scheduling should be applied.
	 */
	public boolean isPeriodic() {
		// Neither null nor a zero duration counts as periodic. setPeriod rejects zero, but a
		// deserialized value can still hold one.
		Duration p = period.get();
		return p != null && !p.isZero();
	}

	/** Returns a configuration with all default values set. */
	public static SchedulingConfiguration defaults() {
		return new Builder().build();
	}

	/** Creates a new builder, initialized with the default values. */
	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Creates a new builder with the values from the current configuration
	 * instance.
	 */
	public Builder toBuilder() {
		return new Builder(this);
	}

	public int getMaxDeltaSize() {
		return maxDeltaSize.get();
	}

	public @Nullable Duration getPeriod() {
		return period.get();
	}

	public int getWarmUpIterations() {
		return warmUpIterations.get();
	}

	public ETriggerConcurrency getConcurrency() {
		return concurrency.get();
	}

	public ETriggerCost getCost() {
		return cost.get();
	}

	public ETriggerResourceCost getResourceCost() {
		return resourceCost.get();
	}

	public boolean shouldRunToExhaustion() {
		return runToExhaustion.get();
	}

	public ETriggerPriority getPriority() {
		return priority.get();
	}

	public boolean isCancelable() {
		return cancelable.get();
	}

	public boolean shouldRunPostBuildCompleteness() {
		return runPostBuildCompleteness.get();
	}

	public @Nullable RateLimitableResource getRemoteResource() {
		return remoteResource.get();
	}

	/**
	 * Determines when a step is executed in the build's execution plan.
	 */
	public enum ETriggerPriority {

		/**
		 * Default priority.
		 */
		NORMAL,

		/**
		 * Run after all other triggers.
		 */
		LOW
	}

	/**
	 * Builder for {@link SchedulingConfiguration} instances, see
	 * {@link SchedulingConfiguration#builder()}.
	 */
	public static final class Builder {

		private final AssignOnceValue<Integer> maxDeltaSize;
		private final AssignOnceValue<@Nullable Duration> period;
		private final AssignOnceValue<Integer> warmUpIterations;
		private final AssignOnceValue<ETriggerConcurrency> concurrency;
		private final AssignOnceValue<ETriggerCost> cost;
		private final AssignOnceValue<ETriggerResourceCost> resourceCost;
		private final AssignOnceValue<Boolean> runToExhaustion;
		private final AssignOnceValue<ETriggerPriority> priority;
		private final AssignOnceValue<Boolean> cancelable;
		private final AssignOnceValue<Boolean> runPostBuildCompleteness;
		private final AssignOnceValue<@Nullable RateLimitableResource> remoteResource;

		/**
		 * Use {@link SchedulingConfiguration#builder()} or {@link SchedulingConfiguration#toBuilder()} instead.
		 */
		private Builder() {
			this.maxDeltaSize = new AssignOnceValue<>("maxDeltaSize", DEFAULT_DELTA_SIZE);
			// No default, so get returns null until setPeriod is called.
			this.period = new AssignOnceValue<>("period");
			// 0 means no warm-up. The setter accepts only positive values, so 0 is reachable only
			// through this default.
			this.warmUpIterations = new AssignOnceValue<>("warmUpIterations", 0);
			this.concurrency = new AssignOnceValue<>("concurrency", ETriggerConcurrency.ISOLATED);
			this.cost = new AssignOnceValue<>("cost", ETriggerCost.NORMAL);
			this.resourceCost = new AssignOnceValue<>("resourceCost", ETriggerResourceCost.HEAVY);
			this.runToExhaustion = new AssignOnceValue<>("runToExhaustion", false);
			this.priority = new AssignOnceValue<>("priority", ETriggerPriority.NORMAL);
			this.cancelable = new AssignOnceValue<>("cancelable", true);
			this.runPostBuildCompleteness = new AssignOnceValue<>("runPostBuildCompleteness", false);
			// No default; null means the trigger is not rate limited by a remote resource.
			this.remoteResource = new AssignOnceValue<>("remoteResource");
		}

		/**
		 * Use {@link SchedulingConfiguration#builder()} or {@link SchedulingConfiguration#toBuilder()} instead.
		 */
		private Builder(SchedulingConfiguration configuration) {
			// Copies, so changing the builder leaves the source configuration as it is.
			this.maxDeltaSize = configuration.maxDeltaSize.copy();
			this.period = configuration.period.copy();
			this.warmUpIterations = configuration.warmUpIterations.copy();
			this.concurrency = configuration.concurrency.copy();
			this.cost = configuration.cost.copy();
			this.resourceCost = configuration.resourceCost.copy();
			this.runToExhaustion = configuration.runToExhaustion.copy();
			this.priority = configuration.priority.copy();
			this.cancelable = configuration.cancelable.copy();
			this.runPostBuildCompleteness = configuration.runPostBuildCompleteness.copy();
			this.remoteResource = configuration.remoteResource.copy();
		}

		/** See {@link #maxDeltaSize}. */
		public Builder setMaxDeltaSize(int maxDeltaSize) {
			// Zero or negative values are rejected before they are stored.
			if (maxDeltaSize <= 0) {
				throw new IllegalArgumentException("maxDeltaSize must be positive, was: " + maxDeltaSize);
			}
			this.maxDeltaSize.set(maxDeltaSize);
			return this;
		}

		/** See {@link #period}. */
		public Builder setPeriod(Duration period) {
			Objects.requireNonNull(period, "period");
			// A zero period is rejected here, as isPeriodic would treat it as not periodic anyway.
			if (period.isNegative() || period.isZero()) {
				throw new IllegalArgumentException("period must be positive, was: " + period);
			}
			this.period.set(period);
			return this;
		}

		/** See {@link #warmUpIterations}. */
		public Builder setWarmUpIterations(int warmUpIterations) {
			// Values below 1 are rejected, so warm-up can only be switched on here, never back to
			// 0.
			if (warmUpIterations <= 0) {
				throw new IllegalArgumentException("warmUpIterations must be positive, was: " + warmUpIterations);
			}
			this.warmUpIterations.set(warmUpIterations);
			return this;
		}

		/** See {@link #concurrency}. */
		public Builder setConcurrency(ETriggerConcurrency concurrency) {
			this.concurrency.set(Objects.requireNonNull(concurrency, "concurrency"));
			return this;
		}

		/** See {@link #cost}. */
		public Builder setCost(ETriggerCost cost) {
			this.cost.set(Objects.requireNonNull(cost, "cost"));
			return this;
		}

		/** See {@link #resourceCost}. */
		public Builder setResourceCost(ETriggerResourceCost resourceCost) {
			this.resourceCost.set(Objects.requireNonNull(resourceCost, "resourceCost"));
			return this;
		}

		/** See {@link #runToExhaustion}. */
		public Builder setRunToExhaustion(boolean runToExhaustion) {
			this.runToExhaustion.set(runToExhaustion);
			return this;
		}

		/** See {@link #priority}. */
		public Builder setPriority(ETriggerPriority priority) {
			this.priority.set(Objects.requireNonNull(priority, "priority"));
			return this;
		}

		/** See {@link #cancelable}. */
		public Builder setCancelable(boolean cancelable) {
			this.cancelable.set(cancelable);
			return this;
		}

		/** See {@link #runPostBuildCompleteness}. */
		public Builder setRunPostBuildCompleteness(boolean runPostBuildCompleteness) {
			this.runPostBuildCompleteness.set(runPostBuildCompleteness);
			return this;
		}

		/** See {@link #remoteResource}. */
		public Builder setRemoteResource(RateLimitableResource remoteResource) {
			this.remoteResource.set(Objects.requireNonNull(remoteResource, "remoteResource"));
			return this;
		}

		public SchedulingConfiguration build() {
			// The constructor copies every value, so each build gives an independent instance even
			// from one builder.
			return new SchedulingConfiguration(
					maxDeltaSize, period, warmUpIterations, concurrency, cost, resourceCost, runToExhaustion, priority,
					cancelable, runPostBuildCompleteness, remoteResource
			);
		}
	}

	@Override
	public boolean equals(@Nullable Object obj) {
		if (obj == this) {
			return true;
		}
		// An exact class check, not instanceof; the class is final, so the two give the same
		// result.
		if (obj == null || obj.getClass() != this.getClass()) {
			return false;
		}
		var that = (SchedulingConfiguration) obj;
		// Compares the values the getters return, not the AssignOnceValue holders, so a default
		// and an explicitly set equal value count as equal.
		return this.getMaxDeltaSize() == that.getMaxDeltaSize() &&
				Objects.equals(this.getPeriod(), that.getPeriod()) &&
				this.getWarmUpIterations() == that.getWarmUpIterations() &&
				Objects.equals(this.getConcurrency(), that.getConcurrency()) &&
				Objects.equals(this.getCost(), that.getCost()) &&
				Objects.equals(this.getResourceCost(), that.getResourceCost()) &&
				this.shouldRunToExhaustion() == that.shouldRunToExhaustion() &&
				Objects.equals(this.getPriority(), that.getPriority()) &&
				this.isCancelable() == that.isCancelable() &&
				this.shouldRunPostBuildCompleteness() == that.shouldRunPostBuildCompleteness() &&
				Objects.equals(this.getRemoteResource(), that.getRemoteResource());
	}

	@Override
	public int hashCode() {
		// Uses the same getters as equals, so equal configurations always have equal hash codes.
		return Objects.hash(
				getMaxDeltaSize(), getPeriod(), getWarmUpIterations(), getConcurrency(), getCost(),
				getResourceCost(), shouldRunToExhaustion(), getPriority(), isCancelable(),
				shouldRunPostBuildCompleteness(), getRemoteResource()
		);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
