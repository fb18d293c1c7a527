/*
 * Defines three ways to reduce a set of method treemap nodes to a single average, each constant
 * holding a factory that builds a fresh stateful calculator. Callers obtain a calculator through
 * createStatisticsCalculator, feed it each node through updateStatistics, and then read
 * getAverage. The context carries an optional coverage violation threshold parsed from JSON. Only
 * the method-based and area-based calculators read it, and only for coverage nodes, where a
 * missing threshold fails. Each calculator dispatches on the two node types with a pattern switch.
 */
package com.melnevo.service.treemap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;

import jakarta.ws.rs.BadRequestException;

import java.util.IntSummaryStatistics;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Options for which average coverage/findings will be computed.
 */
@ExportToTypeScript
public enum EStatisticsCalculation {
	// Simple ratio of the summed values of all methods
	AVERAGE_BASED(context -> new AverageBaseStatisticsCalculator()),
	/**
	 * Equally weights each method. So if there are 2 methods and only one has a coverage violation the value is 50%.
	 */
	METHOD_BASED(MethodBasedStatisticsCalculator::new),
	/**
	 * Weights methods by area. So if there are 2 methods and only one has a coverage violation but it is twice as big
	 * as the other then the result is 66%.
	 */
	AREA_BASED(AreaBasedStatisticsCalculator::new);

	/**
	 * A Guava Function from context to calculator; AVERAGE_BASED ignores the context it is given.
	 */
	private final Function<StatisticsCalculationContext, IStatisticsCalculator> calculatorFactory;

	private EStatisticsCalculation(
			Function<StatisticsCalculationContext, IStatisticsCalculator> calculatorFactory) {
		this.calculatorFactory = calculatorFactory;
	}

	IStatisticsCalculator createStatisticsCalculator(StatisticsCalculationContext context) {
		return this.calculatorFactory.apply(context);
	}

	static class StatisticsCalculationContext {
		@JsonProperty("coverageViolationThreshold")
		private final @Nullable Double coverageViolationThreshold;

		@JsonCreator
		public StatisticsCalculationContext(
				@JsonProperty("coverageViolationThreshold") @Nullable Double coverageViolationThreshold) {
			this.coverageViolationThreshold = coverageViolationThreshold;
		}

		/**
		 * Any JSON mapping error surfaces as a 400 Bad Request instead of a server error.
		 */
		static StatisticsCalculationContext fromJson(JsonNode jsonNode) {
			try {
				return JsonUtils.getObjectMapper().treeToValue(jsonNode, StatisticsCalculationContext.class);
			} catch (JsonProcessingException e) {
				throw new BadRequestException(e);
			}
		}

		public double getCoverageViolationThreshold() {
			// Throws IllegalStateException when no threshold was sent; this fires only when a
			// coverage node is judged against the threshold.
			Preconditions.checkState(coverageViolationThreshold != null, "No coverage violation threshold specified");
			return coverageViolationThreshold;
		}
	}

	interface IStatisticsCalculator {
		void updateStatistics(MethodBasedTreeMapNodeBase treeMapNode);

		double getAverage();
	}

	/**
	 * Findings nodes add their count and one to the divisor, giving findings per node; coverage
	 * nodes add lines, e.g. 30 covered of 40 coverable gives 0.75.
	 */
	private static class AverageBaseStatisticsCalculator implements IStatisticsCalculator {
		private double dividend;
		private double divisor;

		@Override
		public void updateStatistics(MethodBasedTreeMapNodeBase treeMapNode) {
			// The pattern switch has no default, so the compiler requires these two cases to cover
			// every subtype of the base class.
			switch (treeMapNode) {
				case FindingsResolvedMethodTreeMapNode findingNode -> {
					dividend += findingNode.getNumberOfFindings();
					divisor++;
				}
				case CoverageMethodTreeMapNode coverageNode -> {
					dividend += coverageNode.getCoveredLines();
					divisor += coverageNode.getCoverableLines();
				}
			}
		}

		@Override
		public double getAverage() {
			return dividend / divisor;
		}
	}

	private static class MethodBasedStatisticsCalculator implements IStatisticsCalculator {

		private final IntSummaryStatistics method = new IntSummaryStatistics();
		private final StatisticsCalculationContext context;

		public MethodBasedStatisticsCalculator(StatisticsCalculationContext context) {
			this.context = context;
		}

		@Override
		public void updateStatistics(MethodBasedTreeMapNodeBase treeMapNode) {
			// Each node contributes 1 if it violates and 0 otherwise, so the average is the share
			// of violating nodes, e.g. 1 of 4 gives 0.25.
			boolean violatesThreshold = switch (treeMapNode) {
				case FindingsResolvedMethodTreeMapNode findingNode -> findingNode.getNumberOfFindings() > 0;
				case CoverageMethodTreeMapNode coverageNode ->
						coverageNode.getCoverage() < context.getCoverageViolationThreshold();
			};
			if (violatesThreshold) {
				method.accept(1);
			} else {
				method.accept(0);
			}
		}

		@Override
		public double getAverage() {
			return method.getAverage();
		}
	}

	private static class AreaBasedStatisticsCalculator implements IStatisticsCalculator {
		private final StatisticsCalculationContext context;

		/**
		 * The area of all covered/finding affected methods.
		 */
		private double affectedArea;

		/**
		 * The area of all covered/finding resolved methods.
		 */
		private double wholeArea;

		public AreaBasedStatisticsCalculator(StatisticsCalculationContext context) {
			this.context = context;
		}

		@Override
		public void updateStatistics(MethodBasedTreeMapNodeBase treeMapNode) {
			// Every node's area counts toward the whole, but only violating nodes add to the
			// affected area; e.g. areas 2 and 1 with the larger one violating give 2/3.
			wholeArea += treeMapNode.getArea();
			boolean affected = switch (treeMapNode) {
				// This uses the node's own findings list, which the folder constructor leaves
				// empty, not the aggregated finding count.
				case FindingsResolvedMethodTreeMapNode findingNode -> !findingNode.getFindings().isEmpty();
				case CoverageMethodTreeMapNode coverageNode ->
						coverageNode.getCoverage() < context.getCoverageViolationThreshold();
			};
			if (affected) {
				affectedArea += treeMapNode.getArea();
			}
		}

		@Override
		public double getAverage() {
			// With no area at all the result is 0 instead of dividing by zero.
			if (wholeArea == 0) {
				return 0;
			}

			return affectedArea / wholeArea;
		}
	}
}
