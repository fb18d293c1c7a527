package com.melnevo.core.authenticate.base;

/** A {@link ServerDescriptionBase} with an associated name. */
public record NamedServer<ServerDescription extends ServerDescriptionBase>(String name,
		ServerDescription serverDescription) {

	@Override
	public String toString() {
		// Only the name is shown, so servers with equal names but different descriptions print
		// alike.
		return name;
	}
}
