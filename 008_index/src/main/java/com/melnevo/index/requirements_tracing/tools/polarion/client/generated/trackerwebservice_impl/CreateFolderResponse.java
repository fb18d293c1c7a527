/*
 * Response wrapper for createFolder that unmarshals one Folder object from the createFolderReturn
 * child.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Folder;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "createFolderReturn"
})
@XmlRootElement(name = "createFolderResponse")
public class CreateFolderResponse {

    // Holds the Folder instance built by JAXB. The getter returns that same object, so changes
    // made through it alter this response.
    @XmlElement(required = true)
    protected Folder createFolderReturn;

    public Folder getCreateFolderReturn() {
        return createFolderReturn;
    }

    public void setCreateFolderReturn(Folder value) {
        this.createFolderReturn = value;
    }

}
