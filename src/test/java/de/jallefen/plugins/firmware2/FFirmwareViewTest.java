/*
 * Runs the whole firmware upload through the GUI. It builds a .frp package with one 3000-byte
 * firmware and opens a TCP server port view on a free loopback port. An FUploadDevice is connected
 * to that port, the firmware view is linked to the port view, the package is loaded, the TCP
 * channel is chosen and the resource's start label is clicked. A display timer answers the dialogs
 * with their default buttons and notes their titles. The test then checks that the device's flash
 * equals the packed firmware, that the last command was Finish, the dialog order, the status line,
 * and that every packet reached state 4.
 */
package de.jallefen.plugins.firmware2;

import static de.jallefen.plugins.FTestApp.all;
import static de.jallefen.plugins.FTestApp.get;
import static de.jallefen.plugins.FTestApp.pumpUntil;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jallefen.module.deviceserver.device.info.FModuleInfo;
import de.jallefen.module.deviceserver.device.types.EDeviceClass;
import de.jallefen.module.deviceserver.device.types.EDeviceType;
import de.jallefen.module.deviceserver.device.types.EModuleType;
import de.jallefen.module.deviceserver.resources.data.FResourceData;
import de.jallefen.module.deviceserver.resources.resource.FPackageResource;
import de.jallefen.module.deviceserver.resources.resource.descriptor.FResourceDescriptor;
import de.jallefen.module.deviceserver.resources.resource.info.FResourceInfo;
import de.jallefen.module.deviceserver.resources.resource.types.EResourceFormat;
import de.jallefen.module.deviceserver.resources.resource.types.EResourceState;
import de.jallefen.module.deviceserver.resources.resource.types.EResourceType;
import de.jallefen.module.deviceserver.resources.resource.version.FResourceVersion;
import de.jallefen.module.deviceserver.upload.FUploadDevice;
import de.jallefen.module.deviceserver.upload.observer.message.EUploadMessage;
import de.jallefen.plugins.FTestApp;
import de.jallefen.plugins.resourcepacker.FFrpUtil;
import de.jallefen.util.FMD5Checksum;
import de.jallefen.view.FViewManager;
import de.jallefen.view.widgets.FView;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The firmware upload view: a package (.frp, made by the resource packer's FFrpUtil) with one firmware is loaded,
 * the view is linked to a TCP server port that the device (FUploadDevice on a loopback socket) is connected to,
 * and the resource's start button uploads it: the device's flash holds the firmware, the view asks to finish,
 * reports the finished update and shows the packets done.
 */
public class FFirmwareViewTest {

    @AfterAll
    static void stopPlugins() {
        FTestApp.stopPlugins();
    }

    @Test
    @Timeout(60)
    void uploadsTheLoadedPackageToTheDeviceOnTheLinkedPort(@TempDir Path pDir) throws Exception {
        FTestApp.ensure();
        FTestApp.plugin("port");
        FTestApp.plugin("firmware2");
        File tPackage = firmwarePackage(pDir);

        int tPortNumber;
        // Port 0 lets the system pick a free loopback port. The socket is closed at once so the
        // port view can bind that number.
        try (ServerSocket tFree = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            tPortNumber = tFree.getLocalPort();
        }
        // The server must listen before the device socket below connects to it.
        FView tPorts = FTestApp.openTcpServerPort(tPortNumber);
        FView tView = FTestApp.show("firmware_show2");
        List<String> tDialogs = new ArrayList<>();
        try (Socket tSocket = new Socket(InetAddress.getLoopbackAddress(), tPortNumber)) {
            // The device answers upload commands on the socket and accepts every name.
            FUploadDevice tDevice = FUploadDevice.onSocket(tSocket, tName -> true);
            assertTrue(tView instanceof FFirmwareView);
            // Joins the firmware view's first link to the port view's first link, so upload
            // commands travel over the TCP connection.
            FViewManager.getManager().attachViews(tView, 0, tPorts, 0);
            ((FFirmwareView) tView).loadResources(tPackage.getPath()); // the file picked in the "Browse" dialog
            // Reads a private field by name. The package holds exactly one resource, so one item
            // is expected.
            List<FResourceItem> tItems = get(tView, "mResourceItems");
            assertEquals(1, tItems.size());
            Combo tChannel = get(tView, "mCbPortName");
            // In SWT, select() sends no event, so the Selection is fired by hand to let the view
            // react to the TCP choice.
            tChannel.select(tChannel.indexOf("TCP"));
            tChannel.notifyListeners(SWT.Selection, new Event());

            // The timer must be armed before the click, because the dialogs open during the upload
            // and block until answered.
            answerDialogs(tDialogs);
            // Start/pause is a Label, so a MouseDown event stands in for the user's click.
            FTestApp.<Label>get(tItems.get(0), "mLblStartPause").notifyListeners(SWT.MouseDown, new Event());
            // Done when both dialogs are answered and the load button is visible again.
            pumpUntil(() -> tDialogs.size() >= 2 && FTestApp.<Button>get(tView, "mBtnLoadResource").isVisible());

            // The raw firmware goes through FResourceData to get the packed bytes the device
            // should hold in flash.
            byte[] tFirmware = Files.readAllBytes(pDir.resolve("firmware.bin"));
            FResourceData tData = new FResourceData();
            tData.setData(tFirmware, false);
            assertArrayEquals(tData.getPackedData(), tDevice.flashed());
            // On failure the message lists the device's commands and the dialogs seen.
            assertTrue(tDevice.mCommands.get(tDevice.mCommands.size() - 1).startsWith("SYS.RUpdate.Finish"), tDevice.mCommands + " " + tDialogs);
            String tFinished = FFirmwareView.getLocalizer().getL10nValue(EUploadMessage.UPDATE_FINISHED_OK.getLocalizationKey());
            // The first dialog is noted by title only; the second carries the localized
            // finished-OK text.
            assertEquals(List.of("Question", "Information: " + tFinished), tDialogs);
            assertEquals(FFirmwareView.getLocalizer().getL10nValue(EUploadMessage.FINISH_UPDATE_SUCCESS.getLocalizationKey()),
                    FTestApp.<Label>get(tView, "mStatusLine").getText());
            // The packet states come from the sector table of the single resource item.
            int[] tPackets = FTestApp.<FResourceSectorTable>get(tItems.get(0), "mTblSectors").mPackets;
            assertTrue(tPackets.length > 1);
            for (int tPacket : tPackets) {
                assertEquals(4, tPacket); // each packet written and checked
            }
        } finally {
            // Disposes the firmware view before the port view it is linked to.
            tView.dispose();
            tPorts.dispose();
        }
    }

    /**
     * A package with one firmware of 3000 bytes, packed as the resource packer packs it.
     *
     * @param pDir the folder of the package and the firmware file
     * @return the package
     * @throws Exception if it can't be written
     */
    public static File firmwarePackage(Path pDir) throws Exception {
        // The same 3000 bytes from seed 11 that FFirmwareUploadTest uses.
        File tFirmware = pDir.resolve("firmware.bin").toFile();
        byte[] tBytes = new byte[3000];
        new Random(11).nextBytes(tBytes);
        Files.write(tFirmware.toPath(), tBytes);
        // The descriptor matches any device class and type as a FINAL version 1 firmware in FLAT
        // format, with firmware size set to 0.
        FPackageResource tResource = new FPackageResource();
        tResource.setModuleInfo(new FModuleInfo());
        tResource.setResourceInfo(new FResourceInfo());
        tResource.setResourceDescriptor(new FResourceDescriptor());
        tResource.getModuleInfo().setDeviceClass(EDeviceClass.ALL);
        tResource.getModuleInfo().setDeviceType(EDeviceType.ALL);
        tResource.getModuleInfo().setModuleType(EModuleType.DEVICE);
        tResource.getResourceDescriptor().setFirmwareSize(0);
        tResource.getResourceInfo().setResourceType(EResourceType.FIRMWARE);
        FResourceVersion tVersion = new FResourceVersion();
        tVersion.setMajor(1);
        tVersion.setState(EResourceState.FINAL);
        tResource.getResourceInfo().setResourceVersion(tVersion);
        tResource.setFormat(EResourceFormat.FLAT);
        // The CRC is the MD5 checksum of the firmware file.
        tResource.setCrc(FMD5Checksum.getFileMD5Checksum(tFirmware.getPath()));
        File tPackage = pDir.resolve("firmware.frp").toFile();
        // Writes the firmware file and its descriptor into one package file.
        FFrpUtil.generateFrp(tPackage, List.of(tFirmware), List.of(tResource));
        return tPackage;
    }

    /** Answers the view's dialogs as the user does with Enter (the default button: "finish", "OK"); notes their titles. */
    private static void answerDialogs(List<String> pTitles) {
        Display tDisplay = Display.getDefault();
        // A snapshot of the shells already open, so only dialogs opened later are answered.
        Set<Shell> tBefore = Set.of(tDisplay.getShells());
        // timerExec runs on the UI thread. It fires while pumpUntil or a dialog's own loop
        // dispatches events.
        tDisplay.timerExec(200, new Runnable() {
            public void run() {
                for (Shell tShell : tDisplay.getShells()) {
                    if (!tBefore.contains(tShell) && !tShell.isDisposed() && tShell.isVisible()
                            && (tShell.getText().equals("Question") || tShell.getText().equals("Information"))) {
                        // A Question is noted by title alone; an Information is noted with the
                        // first non-empty label in its shell, its message.
                        pTitles.add(tShell.getText().equals("Question") ? "Question" : "Information: "
                                + all(tShell, Label.class).stream().map(Label::getText).filter(t -> !t.isEmpty()).findFirst().orElse(""));
                        // Selecting the default button answers the dialog as Enter would.
                        tShell.getDefaultButton().notifyListeners(SWT.Selection, new Event());
                    }
                }
                // Re-arms itself every 200 ms until two dialogs are noted; if they never come, the
                // test's 60 s timeout ends it.
                if (pTitles.size() < 2) {
                    tDisplay.timerExec(200, this);
                }
            }
        });
    }
}
