package org.solmerio.lib.commons.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.solmerio.lib.commons.collections.PairList;

/**
 * Computes a maximum weight matching in a complete bipartite graph between a list of sources and a list of targets,
 * whose edge weights are given by an {@link IWeightProvider}. Uses the Hungarian algorithm (O(n²m)). Edges with a
 * weight of zero or less count as "no connection" and are never part of the result.
 * <p>
 * An instance keeps the weights of its last {@link #calculateMatching} call, so that {@link #greedyMatch(PairList)}
 * can compute a cheaper approximation after the exact search was aborted from {@link #updateProgressTick()}.
 *
 * @param <S>
 *            type of the sources.
 * @param <T>
 *            type of the targets.
 */
public class MaxWeightMatching<S, T> {

	/** The sources of the last matching. */
	private List<S> sources = new ArrayList<>();

	/** The targets of the last matching. */
	private List<T> targets = new ArrayList<>();

	/** The weights of the last matching, indexed by source and target index. */
	private double[][] weights = new double[0][0];

	/**
	 * Calculates a maximum weight matching between the sources and targets and adds the matched pairs (source,
	 * target) to the result, ordered by source index.
	 *
	 * @return the total weight of the matching.
	 */
	public double calculateMatching(List<S> sources, List<T> targets, IWeightProvider<S, T> weightProvider,
			PairList<S, T> result) {
		this.sources = sources;
		this.targets = targets;
		weights = new double[sources.size()][targets.size()];
		for (int i = 0; i < sources.size(); i++) {
			for (int j = 0; j < targets.size(); j++) {
				weights[i][j] = Math.max(0, weightProvider.getConnectionWeight(sources.get(i), targets.get(j)));
			}
		}

		int[] targetForSource = new int[sources.size()];
		if (sources.size() <= targets.size()) {
			targetForSource = assign(weights, sources.size(), targets.size(), false);
		} else {
			int[] sourceForTarget = assign(weights, targets.size(), sources.size(), true);
			Arrays.fill(targetForSource, -1);
			for (int j = 0; j < sourceForTarget.length; j++) {
				targetForSource[sourceForTarget[j]] = j;
			}
		}

		double totalWeight = 0;
		for (int i = 0; i < sources.size(); i++) {
			int j = targetForSource[i];
			if (j >= 0 && weights[i][j] > 0) {
				result.add(sources.get(i), targets.get(j));
				totalWeight += weights[i][j];
			}
		}
		return totalWeight;
	}

	/**
	 * Hungarian algorithm maximizing the total weight of an assignment of every row to a distinct column (rows must
	 * not outnumber columns). Returns the column of each row. If transposed, rows are the targets (second index of the
	 * weights) and columns the sources.
	 */
	private int[] assign(double[][] weights, int rows, int columns, boolean transposed) {
		// Potentials and matching are 1-based; column 0 is a virtual column holding the row being added.
		double[] rowPotential = new double[rows + 1];
		double[] columnPotential = new double[columns + 1];
		int[] rowOfColumn = new int[columns + 1];
		int[] previousColumn = new int[columns + 1];

		for (int row = 1; row <= rows; row++) {
			rowOfColumn[0] = row;
			int currentColumn = 0;
			double[] minSlack = new double[columns + 1];
			Arrays.fill(minSlack, Double.POSITIVE_INFINITY);
			boolean[] visited = new boolean[columns + 1];
			do {
				updateProgressTick();
				visited[currentColumn] = true;
				int currentRow = rowOfColumn[currentColumn];
				double delta = Double.POSITIVE_INFINITY;
				int nextColumn = 0;
				for (int column = 1; column <= columns; column++) {
					if (visited[column]) {
						continue;
					}
					// Costs are negated weights, so that a minimum cost assignment has maximum weight.
					double cost = -weight(weights, currentRow - 1, column - 1, transposed);
					double slack = cost - rowPotential[currentRow] - columnPotential[column];
					if (slack < minSlack[column]) {
						minSlack[column] = slack;
						previousColumn[column] = currentColumn;
					}
					if (minSlack[column] < delta) {
						delta = minSlack[column];
						nextColumn = column;
					}
				}
				for (int column = 0; column <= columns; column++) {
					if (visited[column]) {
						rowPotential[rowOfColumn[column]] += delta;
						columnPotential[column] -= delta;
					} else {
						minSlack[column] -= delta;
					}
				}
				currentColumn = nextColumn;
			} while (rowOfColumn[currentColumn] != 0);

			// Augment along the alternating path back to the virtual column.
			do {
				int column = previousColumn[currentColumn];
				rowOfColumn[currentColumn] = rowOfColumn[column];
				currentColumn = column;
			} while (currentColumn != 0);
		}

		int[] columnOfRow = new int[rows];
		for (int column = 1; column <= columns; column++) {
			if (rowOfColumn[column] != 0) {
				columnOfRow[rowOfColumn[column] - 1] = column - 1;
			}
		}
		return columnOfRow;
	}

	/** Returns the weight of the given row and column, which are swapped if transposed. */
	private static double weight(double[][] weights, int row, int column, boolean transposed) {
		if (transposed) {
			return weights[column][row];
		}
		return weights[row][column];
	}

	/**
	 * Adds a greedy matching for the sources, targets and weights of the last {@link #calculateMatching} call to the
	 * result: connections are taken in the order of decreasing weight as long as neither end is matched yet. Much
	 * faster than the exact matching, but its total weight may be lower (at least half of the maximum).
	 */
	public void greedyMatch(PairList<S, T> result) {
		List<int[]> connections = new ArrayList<>();
		for (int i = 0; i < sources.size(); i++) {
			for (int j = 0; j < targets.size(); j++) {
				if (weights[i][j] > 0) {
					connections.add(new int[] { i, j });
				}
			}
		}
		connections.sort(Comparator.comparingDouble((int[] connection) -> weights[connection[0]][connection[1]])
				.reversed());

		boolean[] sourceMatched = new boolean[sources.size()];
		boolean[] targetMatched = new boolean[targets.size()];
		for (int[] connection : connections) {
			int i = connection[0];
			int j = connection[1];
			if (!sourceMatched[i] && !targetMatched[j]) {
				sourceMatched[i] = true;
				targetMatched[j] = true;
				result.add(sources.get(i), targets.get(j));
			}
		}
	}

	/**
	 * Called regularly during the search of {@link #calculateMatching}. Does nothing by default; subclasses may throw
	 * an unchecked exception here to abort a search that takes too long.
	 */
	protected void updateProgressTick() {
		// Nothing to report by default.
	}

	/**
	 * Provides the weight of the connection between a source and a target.
	 *
	 * @param <S>
	 *            type of the sources.
	 * @param <T>
	 *            type of the targets.
	 */
	@FunctionalInterface
	public interface IWeightProvider<S, T> {

		/** Returns the weight of the connection between the source and the target; higher is better. */
		double getConnectionWeight(S source, T target);
	}
}
