package com.melnevo.service.portfolio.calc;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.melnevo.index.portfolio.PortfolioOverviewColumn;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.VisibleForTesting;

/**
 * Holds one {@link IPortfolioColumnHandler} per {@link PortfolioOverviewColumn} subtype, keyed by the column class.
 * Validated at construction time against the subtypes declared in {@code @JsonSubTypes}.
 */
public class PortfolioColumnHandlerRegistry {

	/**
	 * Keyed by the exact runtime class, so a subclass of a registered column class gets no handler
	 * of its own and lookup fails for it.
	 */
	private final Map<Class<? extends PortfolioOverviewColumn>, IPortfolioColumnHandler<?, ?>> handlersByColumnClass = new HashMap<>();

	public PortfolioColumnHandlerRegistry(List<IPortfolioColumnHandler<?, ?>> handlers) {
		this(handlers, declaredColumnClasses());
	}

	/**
	 * Test-only constructor that lets a test bypass {@link #declaredColumnClasses()} and inject a custom set of
	 * expected column classes.
	 */
	@VisibleForTesting
	PortfolioColumnHandlerRegistry(
			List<IPortfolioColumnHandler<?, ?>> handlers,
			Set<Class<? extends PortfolioOverviewColumn>> expectedColumns
	) {
		for (IPortfolioColumnHandler<?, ?> handler : handlers) {
			Class<? extends PortfolioOverviewColumn> columnClass = handler.columnClass();
			// A duplicate fails fast instead of letting the later handler silently replace the
			// earlier one.
			if (handlersByColumnClass.containsKey(columnClass)) {
				throw new IllegalStateException("Two handlers registered for " + columnClass.getSimpleName());
			}
			if (!expectedColumns.contains(columnClass)) {
				throw new IllegalStateException(
						"Handler claims column class " + columnClass.getSimpleName() +
								" which is not declared in PortfolioOverviewColumn @JsonSubTypes"
				);
			}
			handlersByColumnClass.put(columnClass, handler);
		}

		// Completeness check: every declared subtype needs a handler, so a new column subtype
		// without one fails at construction rather than at the first render.
		for (Class<? extends PortfolioOverviewColumn> declared : expectedColumns) {
			if (!handlersByColumnClass.containsKey(declared)) {
				throw new IllegalStateException("No handler registered for " + declared.getSimpleName());
			}
		}
	}

	/**
	 * Look up the handler for a given column instance. The cast is sound: the registry key is {@code columnClass()}
	 * of the handler that was put.
	 */
	@SuppressWarnings("unchecked")
	public <C extends PortfolioOverviewColumn> IPortfolioColumnHandler<C, ?> lookup(C column) {
		// Uses getClass(), not instanceof, so the column's concrete class must be exactly a
		// registered key.
		IPortfolioColumnHandler<?, ?> handler = handlersByColumnClass.get(column.getClass());
		if (handler == null) {
			throw new IllegalStateException(
					"No handler for column class " + column.getClass().getSimpleName());
		}
		return (IPortfolioColumnHandler<C, ?>) handler;
	}

	private static Set<Class<? extends PortfolioOverviewColumn>> declaredColumnClasses() {
		JsonSubTypes annotation = PortfolioOverviewColumn.class.getAnnotation(JsonSubTypes.class);
		if (annotation == null) {
			throw new IllegalStateException("PortfolioOverviewColumn must declare @JsonSubTypes");
		}
		Set<Class<? extends PortfolioOverviewColumn>> result = new HashSet<>();
		for (JsonSubTypes.Type type : annotation.value()) {
			@SuppressWarnings("unchecked")
			Class<? extends PortfolioOverviewColumn> columnClass = (Class<? extends PortfolioOverviewColumn>) type.value();
			result.add(columnClass);
		}
		return result;
	}
}
