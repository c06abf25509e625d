/*
 * Checks how XMLReader parses saved tick-profile and poll-ops pages into one String[] for each
 * entry, stopping after the given number of entries.
 */
package com.lanmeno;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XMLReaderTest {

    @TempDir
    Path dir;

    private String save(String xml) throws Exception {
        return Files.writeString(dir.resolve("page.xml"), xml).toString();
    }

    @Test
    void tickProfileGivesKindIdAndTrimmedNameUpToTheLimit() throws Exception {
        String page = save("<ticks_profile>"
            + "<pc_ref><name>x</name><pretty_name> a.B.run(int, long) </pretty_name><address>7f00</address></pc_ref>"
            + "<codeblob_ref><name>c.D.go()</name><id>12</id></codeblob_ref>"
            + "<STUBCODE_REF><name>e.F.wait(J)</name><id>13</id></STUBCODE_REF>"
            + "<interpreter_codelet_ref><name>g.H.x</name><id>14</id></interpreter_codelet_ref>"
            + "<pc_ref><name>i.J.k()</name><address>15</address></pc_ref></ticks_profile>");
        // Each row holds kind, id and the name cut before its '('. A pc_ref takes its trimmed
        // pretty_name and address, ignoring <name>; the other kinds take name and id, and the tag
        // case does not matter.
        List<String[]> entries = XMLReader.getTickProfilePageParsed(page, 4);
        assertEquals(4, entries.size());
        assertArrayEquals(new String[] {"pc", "7f00", "a.B.run"}, entries.get(0));
        assertArrayEquals(new String[] {"codeblob", "12", "c.D.go"}, entries.get(1));
        assertArrayEquals(new String[] {"stubcode", "13", "e.F.wait"}, entries.get(2));
        assertArrayEquals(new String[] {"interpreter", "14", "g.H.x"}, entries.get(3));
        // A negative limit keeps all five entries, and unparsable input gives an empty list rather
        // than an exception.
        assertEquals(5, XMLReader.getTickProfilePageParsed(page, -1).size());
        assertTrue(XMLReader.getTickProfilePageParsed(save("not xml"), 4).isEmpty());
    }

    @Test
    void pollOpsGivesIdAndUrlTypeWithSynonymsUpToTheLimit() throws Exception {
        // The title element is not an entry; only the entry elements become rows.
        String page = save("<poll_ops><title>Poll operations</title>"
            + "<entry><pc> 1a </pc><url_type>nativecode</url_type><method_name>a.B.c</method_name></entry>"
            + "<entry><pc>2b</pc><url_type>CODELET</url_type><method_name>d.E.f</method_name></entry>"
            + "<entry><pc>3c</pc><url_type>stubcode</url_type><method_name>g.H.i</method_name></entry>"
            + "<entry><pc>4d</pc><url_type>interpreter</url_type><method_name>j.K.l</method_name></entry></poll_ops>");
        // Each row holds the trimmed pc, the url type and the method name; nativecode reads as pc
        // and CODELET as codeblob, while stubcode is kept as it is.
        List<String[]> entries = XMLReader.getPollOpsPageParsed(page, 3);
        assertEquals(3, entries.size());
        assertArrayEquals(new String[] {"1a", "pc", "a.B.c"}, entries.get(0));
        assertArrayEquals(new String[] {"2b", "codeblob", "d.E.f"}, entries.get(1));
        assertArrayEquals(new String[] {"3c", "stubcode", "g.H.i"}, entries.get(2));
    }
}
