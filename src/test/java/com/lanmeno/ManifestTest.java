/*
 * Checks the HTML that Manifest writes as data files are logged: the index page, a frameset for
 * each name and that name's list of snapshots.
 */
package com.lanmeno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ManifestTest {

    @Test
    void manifestsAreNamedAfterTheDataFilesAndLinkThem(@TempDir Path dir) throws Exception {
        Manifest manifest = new Manifest(dir.toFile());
        // The 5 and 0 show up as an interval of 5 seconds and a count of infinite; 12 and 7 are
        // printed as milliseconds.
        manifest.log2ManifestFile("http://h/ticks/profile", "ticks.1.xml", 5, 0, 12);
        manifest.log2ManifestFile("http://h/ticks/profile", "ticks.2.xml", 5, 0, 7);

        String index = Files.readString(dir.resolve("ExampleZVRobotIndex.html"));
        assertTrue(index.contains("href=\"ZVRobot/Manifest.PAGE.css\""));
        // Two logs under the same name still give a single index link.
        assertEquals(1, index.split("href=\"Manifest.Frame.ticks.html\"").length - 1);
        assertTrue(index.contains("interval: 5 seconds <br>\ntotal count: infinite<br><br>"));

        String frame = Files.readString(dir.resolve("Manifest.Frame.ticks.html"));
        assertTrue(frame.contains("<frame src=\"Manifest.ticks.html\"/>"));
        // The frame's named target opens on the first data file logged.
        assertTrue(frame.contains("<frame name=\"zvisiontarget_ticks\" src=\"ticks.1.xml\"/>"));

        String page = Files.readString(dir.resolve("Manifest.ticks.html"));
        assertTrue(page.contains("<a target=\"zvisiontarget_ticks\" href=\"ticks.2.xml\">2. "));
        assertTrue(page.contains("<a target=\"_blank\" href=\"ticks.2.xml\">(new window)</a> (7 ms)"));
    }
}
