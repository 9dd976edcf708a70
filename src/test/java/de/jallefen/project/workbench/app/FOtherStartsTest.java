package de.jallefen.project.workbench.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtApp;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The main() starts keep running: FWorkbench2 as a user starts it (no backup: the profile manager picks the
 * profile), the older main window FWorkbench, and the plain FSwtApp and FApp. Each sets the static FApp.App of
 * its JVM, so each runs in a JVM of its own, in the test root with a home of its own.
 */
class FOtherStartsTest {
    @Test
    @Timeout(60)
    void mainsStartAndKeepRunning() throws Exception {
        List<String> tMains = List.of(FWorkbench2.class.getName(), FWorkbench.class.getName(),
                FSwtApp.class.getName(), FApp.class.getName());
        List<Process> tProcesses = new ArrayList<>();
        List<File> tLogs = new ArrayList<>();
        for (String tMain : tMains) {
            // A home per main class, so no child sees another's settings or backup.
            File tHome = new File(System.getProperty("user.home"), "child-" + tMain);
            tHome.mkdirs();
            File tLog = new File(tHome, "out.log");
            tLogs.add(tLog);
            // The children use the test's own java binary and class path.
            tProcesses.add(new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-Duser.home=" + tHome, "-cp", System.getProperty("java.class.path"), tMain, "-nosplash")
                    .redirectErrorStream(true).redirectOutput(tLog).start());
        }
        // A child that has ended within 8 s is reported with its log.
        Thread.sleep(8000);
        List<String> tEnded = new ArrayList<>();
        for (int i = 0; i < tMains.size(); i++) {
            if (!tProcesses.get(i).isAlive()) {
                tEnded.add(tMains.get(i) + ":\n" + Files.readString(tLogs.get(i).toPath()));
            }
            // Every child is killed, alive or not, and waited for before the next.
            tProcesses.get(i).destroyForcibly().waitFor();
        }
        assertEquals(List.of(), tEnded, "ended within 8 s");
    }
}
