package org.solmerio.lib.simulink.builder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/** An enumerated type: named items with (integer) values and a default item. */
public class SimulinkEnumeratedType extends SimulinkDataDictionaryEntryBase {

	/** Where the enumeration was defined (e.g. the dictionary or "Unknown"). */
	private final String source;

	/** The items (names to values), in declaration order. */
	private final Map<String, String> items;

	/** The default item or {@code null}. */
	private final @Nullable String defaultItem;

	/** Constructor. */
	public SimulinkEnumeratedType(String name, String source, Map<String, String> items, @Nullable String defaultItem) {
		super(name);
		this.source = source;
		this.items = new LinkedHashMap<>(items);
		this.defaultItem = defaultItem;
	}

	/** Returns where the enumeration was defined. */
	public String getSource() {
		return source;
	}

	/** Returns the names of the items. */
	public List<String> getEnumerationItems() {
		return new ArrayList<>(items.keySet());
	}

	/** Returns the item values by name. */
	public Map<String, String> getItemValues() {
		return items;
	}

	/** Returns whether the enumeration has an item with the given name. */
	public boolean hasItemValue(String itemName) {
		return items.containsKey(itemName);
	}

	/** Returns the default item (the first item if none is declared) or {@code null} if there are no items. */
	public @Nullable String getDefaultItem() {
		if (defaultItem != null) {
			return defaultItem;
		}
		return items.keySet().stream().findFirst().orElse(null);
	}

	/** An enumeration is a data type itself, so its data type is {@code Enum: <name>}. */
	@Override
	public @Nullable String getDataType() {
		return "Enum: " + getName();
	}

	@Override
	public String getEntryType() {
		return "enumeration";
	}
}
