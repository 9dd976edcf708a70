/*
 * Abstract entry point that turns a list of package resources into an XML content document;
 * getWriter hands out a new FResourceWriter_Version2 on every call, so callers always get format
 * version 2.
 */
package de.jallefen.module.deviceserver.resources.resourcepackage.writer;

import de.jallefen.module.deviceserver.resources.resource.FPackageResource;
import de.jallefen.module.deviceserver.resources.resourcepackage.FResourcePackageException;
import de.jallefen.xml.IXmlDocument;

import java.util.List;

public abstract class FResourceWriter {

    public static final FResourceWriter getWriter() {

        return new FResourceWriter_Version2();
    }

    //
    // Constructor

    protected FResourceWriter() {

    }

    //
    // Public methods

    public abstract IXmlDocument writeResources(List<FPackageResource> pResources) throws FResourcePackageException;
}
