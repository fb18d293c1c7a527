/*
 * Holds the LicenseInfo entries that JAXB maps to the repeated item elements of the
 * ArrayOf_tns3_LicenseInfo schema type, reading and writing the field directly rather than through
 * accessors.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_types.LicenseInfo;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOf_tns3_LicenseInfo", propOrder = "item")
public class ArrayOfTns3LicenseInfo {

    protected List<LicenseInfo> item;

    /**
     * Creates the list on first access and returns that same live list, so callers add entries
     * through it; there is no setter.
     */
    public List<LicenseInfo> getItem() {
        if (item == null) {
            item = new ArrayList<>();
        }
        return item;
    }

}
