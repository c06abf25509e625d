/*
 * Checks fetchXmlFileFromStream on in-memory streams. It covers what the method rewrites in saved
 * pages, what it leaves alone in stylesheets, which jar files it queues for later copying, and how
 * it treats empty input and an existing file.
 */
package com.lanmeno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UrlFetchSupportTest {

    @TempDir
    Path dir;

    private static InputStream stream(String... lines) {
        return new ByteArrayInputStream(String.join("\n", lines).getBytes());
    }

    /** The files that fetchFiles2Download would copy out of the jar next. */
    @SuppressWarnings("unchecked")
    private static Queue<String> queued() throws Exception {
        // The queue is a private static field, read here by reflection; because it is shared
        // across calls and tests, it is cleared before the test that checks its content.
        Field field = UrlFetchSupport.class.getDeclaredField("files2download");
        field.setAccessible(true);
        return (Queue<String>) field.get(null);
    }

    @Test
    void pagesPointAtZVRobotAndStylesheetsStayButBothQueueWhatTheyUse() throws Exception {
        queued().clear();
        UrlFetchSupport.fetchXmlFileFromStream(stream(
            "<?xml-stylesheet type=\"text/xsl\" href=\"/a/hotspot.xsl\"?>",
            "<p><img alt=\"logo\" src=\"/a/b/logo.gif\"/></p>"), dir.toFile(), "p.1.xml", false, false);
        // Absolute references are cut to their file name, with stylesheets pointing into ZVRobot/
        // and images into ZVRobot/pics/.
        assertEquals(List.of("<?xml-stylesheet type=\"text/xsl\" href=\"ZVRobot/hotspot.xsl\"?>",
                             "<p><img alt=\"logo\" src=\"ZVRobot/pics/logo.gif\"/></p>"),
                     Files.readAllLines(dir.resolve("p.1.xml")));

        String include = "<xsl:include href=\"/a/shared-menu.xsl\"/>";
        // A file named .xsl is saved unchanged, yet its include is still queued, together with a
        // .css file of the same base name.
        UrlFetchSupport.fetchXmlFileFromStream(stream(include), dir.toFile(), "hotspot.xsl", false, false);
        assertEquals(List.of(include), Files.readAllLines(dir.resolve("hotspot.xsl")));
        assertEquals(List.of("hotspot.xsl", "logo.gif", "shared-menu.xsl", "shared-menu.css"), new ArrayList<>(queued()));
    }

    @Test
    void emptyStreamGivesAnErrorPageAndAnExistingFileIsKept() throws Exception {
        // A stream with no lines gives an error page instead of an empty file.
        UrlFetchSupport.fetchXmlFileFromStream(stream(), dir.toFile(), "e.1.xml", false, false);
        String page = Files.readString(dir.resolve("e.1.xml"));
        assertTrue(page.contains("ERROR: NO DATA IS AVAILABLE"));
        // The second call does not overwrite the existing file, so the error page stays.
        UrlFetchSupport.fetchXmlFileFromStream(stream("<new/>"), dir.toFile(), "e.1.xml", false, false);
        assertEquals(page, Files.readString(dir.resolve("e.1.xml")));
    }
}
