/*
 * Tests the resource packer view end to end inside the SWT app run by FTestApp. Two config files
 * written to a temp folder are dropped on the view's list, and its combos are set through private
 * fields. The pack button is fired with the file dialog answered in advance. The resulting zip is
 * checked for its entries and for its content.xml index with MD5 checksums, then read back with
 * FResourceReader, which must list both files in drop order with the same checksums. drop() builds
 * SWT's non-public DNDEvent by reflection and calls the list's first drop listener with it.
 */
package de.jallefen.plugins.resourcepacker;

import static de.jallefen.plugins.FTestApp.get;
import static de.jallefen.plugins.FTestApp.pump;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jallefen.module.deviceserver.device.types.EDeviceClass;
import de.jallefen.module.deviceserver.device.types.EDeviceType;
import de.jallefen.module.deviceserver.resources.resource.FPackageResource;
import de.jallefen.module.deviceserver.resources.resourcepackage.FResourcePackage;
import de.jallefen.module.deviceserver.resources.resourcepackage.reader.FResourceReader;
import de.jallefen.plugins.FTestApp;
import de.jallefen.util.FMD5Checksum;
import de.jallefen.view.widgets.FView;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipFile;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The resource packer: two files dropped on its list are packed into a .frp, which holds them and the index
 * content.xml with their MD5 checksums, and which the device server's resource reader reads back.
 */
class FResourceViewTest {

    @AfterAll
    static void stopPlugins() {
        // Plugins loaded by the test app are stopped once, after all tests of the class.
        FTestApp.stopPlugins();
    }

    @Test
    @Timeout(60)
    void packsTwoDroppedFilesIntoAPackage(@TempDir Path pDir) throws Exception {
        FTestApp.ensure();
        FTestApp.plugin("resourcepacker");
        FView tView = FTestApp.show("resource_show");
        assertTrue(tView instanceof FResourceView);
        try {
            File tFirst = pDir.resolve("device_1.2.3_beta4.conf").toFile();
            Files.writeString(tFirst.toPath(), "$PFAL,CNF.Set,GPRS.APN=internet\n", StandardCharsets.UTF_8);
            File tSecond = pDir.resolve("startup.conf").toFile();
            Files.writeString(tSecond.toPath(), "$PFAL,CNF.Set,DEVICE.NAME=tracker\n", StandardCharsets.UTF_8);
            // get reads a private field of the view by name; mAvailable is the list that gets the
            // drop.
            drop(get(tView, "mAvailable"), tFirst.getPath(), tSecond.getPath());

            // for all devices; each file is a configuration for the GPS module
            Combo tClass = get(tView, "mDevClassCombo");
            tClass.select(tClass.indexOf(EDeviceClass.ALL.getClassValue()));
            Combo tType = get(tView, "mDevTypeCombo");
            tType.select(tType.indexOf(EDeviceType.ALL.getType().toLowerCase()));
            // One loop covers both combo arrays; the field name's prefix decides which text every
            // combo in that array gets.
            for (String tField : new String[] { "mResourceTypeCombo", "mModuleTypeCombo" }) {
                for (Combo tCombo : FTestApp.<Combo[]>get(tView, tField)) {
                    tCombo.select(tCombo.indexOf(tField.startsWith("mResource") ? "configuration" : "gps"));
                }
            }

            // "Pack" asks for the package file in GTK's own dialog, answered here as a user types
            File tPackage = pDir.resolve("resources.frp").toFile();
            // The answer lacks .frp, and the test then expects resources.frp, so the view must add
            // the extension itself.
            FTestApp.answerFileDialog(tPackage.getPath().replace(".frp", ""));
            // notifyListeners runs the selection handlers at once, so the package must exist when
            // it returns.
            FTestApp.<Button>get(tView, "mPackButton").notifyListeners(SWT.Selection, new Event());
            assertTrue(tPackage.isFile());

            String tIndex;
            try (ZipFile tZip = new ZipFile(tPackage)) {
                // A TreeSet makes the check independent of the zip's entry order.
                Set<String> tEntries = new TreeSet<>();
                tZip.stream().forEach(tEntry -> tEntries.add(tEntry.getName()));
                // Exactly three entries: the index and both files under their plain names, with no
                // folder prefix.
                assertEquals(Set.of("content.xml", tFirst.getName(), tSecond.getName()), tEntries);
                tIndex = new String(tZip.getInputStream(tZip.getEntry("content.xml")).readAllBytes(), StandardCharsets.UTF_8);
            }
            String tMd5First = FMD5Checksum.getFileMD5Checksum(tFirst.getPath());
            String tMd5Second = FMD5Checksum.getFileMD5Checksum(tSecond.getPath());
            // crc must be the element's last attribute, holding the MD5, with the file name as the
            // element text.
            assertTrue(tIndex.contains("crc=\"" + tMd5First + "\">" + tFirst.getName() + "</file>"), tIndex);
            assertTrue(tIndex.contains("crc=\"" + tMd5Second + "\">" + tSecond.getName() + "</file>"), tIndex);

            // the device server reads it back
            List<FPackageResource> tResources = FResourceReader.getReader(FResourcePackage.createResourcePackage(tPackage)).readResources();
            assertEquals(2, tResources.size());
            // The reader must keep drop order: first file first.
            assertEquals(tFirst.getName(), tResources.get(0).getResourceEntry());
            assertEquals(tMd5First, tResources.get(0).getCrc());
            assertEquals(tSecond.getName(), tResources.get(1).getResourceEntry());
            assertEquals(tMd5Second, tResources.get(1).getCrc());
        } finally {
            // The view is disposed even when an assertion fails.
            tView.dispose();
        }
    }

    /** Drops files on the list as a drag from the file manager does. */
    private static void drop(org.eclipse.swt.widgets.List pList, String... pFiles) throws Exception {
        // SWT keeps the list's DropTarget in the widget's data under DROP_TARGET_KEY.
        DropTarget tTarget = (DropTarget) pList.getData(DND.DROP_TARGET_KEY);
        // DNDEvent is not public, so its no-arg constructor is looked up by name and made
        // accessible.
        Constructor<?> tDndEvent = Class.forName("org.eclipse.swt.dnd.DNDEvent").getDeclaredConstructor();
        tDndEvent.setAccessible(true);
        Event tEvent = (Event) tDndEvent.newInstance();
        tEvent.widget = tTarget;
        tEvent.display = pList.getDisplay();
        // DropTargetEvent's public constructor takes a DNDEvent; the widget and display set above
        // go into it.
        DropTargetEvent tDrop = DropTargetEvent.class.getConstructor(tDndEvent.getDeclaringClass()).newInstance(tEvent);
        // A file drop carries the first FileTransfer type, with data as the array of paths.
        tDrop.currentDataType = FileTransfer.getInstance().getSupportedTypes()[0];
        tDrop.data = pFiles;
        tDrop.detail = DND.DROP_COPY;
        // Only the first drop listener is called, directly, with no dragEnter or dragOver before
        // it.
        tTarget.getDropListeners()[0].drop(tDrop);
        pump();
    }
}
