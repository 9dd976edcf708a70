/*
 * Holds the shared SLF4J marker that file transfer code passes to its log calls, so those lines
 * can be filtered together.
 */
package de.jallefen.module.deviceserver.filetransfer;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public final class FileTransferConstants {

    //@formatter:off
    public static final Marker FILETRANSFER = MarkerFactory.getMarker("FILETRANSFER");
    //@formatter:on

    private FileTransferConstants() {
        // prevent instantiation
    }
}
