package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_types;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * List of {@link User} values.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfUser", propOrder = { "user" })
public class ArrayOfUser {

	@XmlElement(name = "User")
	protected List<User> user;

	/** Gets the live list of the {@code user} items; changes to it are marshalled. */
	public List<User> getUser() {
		if (user == null) {
			user = new ArrayList<>();
		}
		return user;
	}

}
