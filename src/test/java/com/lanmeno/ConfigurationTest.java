/*
 * Checks how Configuration reads a properties file. Each test writes its lines through config,
 * builds a Configuration on them and compares the getters. The tests cover ${NAME} substitution,
 * the page maps, defaults for absent or malformed numbers, and how the user and the clear or
 * encrypted password are picked.
 */
package com.lanmeno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationTest {

    @TempDir
    Path dir;

    /**
     * Writes one property per line into a file in the temp directory and hands its path as a
     * string, the form Configuration takes.
     */
    private Configuration config(String... lines) throws Exception {
        Path file = Files.write(dir.resolve("zvrobot.properties"), List.of(lines));
        return new Configuration(file.toString());
    }

    @Test
    void variablesFillPlaceholdersAndNamePagesAndCounts() throws Exception {
        Configuration c = config("ZVRobotVars.HOST=h", "ZVRobotVars.PORT=9",
                                 "ZVRobotVars.TickProfilePage.FETCHCOUNT=3", "ZVRobotVars.PollOpsPage.FETCHCOUNT=2",
                                 "ZVRobotPage.ticks=http://${HOST}:${PORT}/ticks/profile 5 2",
                                 "ZVRobotPrefetchPage.login=http://${HOST}/poll_ops");
        // Only names defined as ZVRobotVars entries are replaced; ${OTHER} has no such entry, so
        // it stays as literal text.
        assertEquals("http://h:9/x?${OTHER}", c.substituteVariables("http://${HOST}:${PORT}/x?${OTHER}"));
        assertEquals(3, c.getTickProfileLinkCount());
        assertEquals(2, c.getPollOpsLinkCount());
        // The maps are keyed on the text after the ZVRobotPage. or ZVRobotPrefetchPage. prefix,
        // and their values stay unsubstituted, with interval and count included.
        assertEquals(Map.of("ticks", "http://${HOST}:${PORT}/ticks/profile 5 2"), c.getConfigs());
        assertEquals(Map.of("login", "http://${HOST}/poll_ops"), c.getPrefetchConfigs());
    }

    @Test
    void missingOrBadNumbersFallBackToDefaults() throws Exception {
        assertFalse(new Configuration(dir.resolve("none").toString()).available());
        Configuration none = config("ZVRobotPage.a=http://x/");
        assertEquals(0, none.getTickProfileLinkCount());
        assertEquals(1, none.getNumThreads());
        assertEquals(0, none.getRestPeriod());
        // Negative or non-numeric counts become 0, a thread count of 0 becomes 1, and an
        // unparsable rest period becomes 0.
        Configuration bad = config("ZVRobotVars.TickProfilePage.FETCHCOUNT=-4", "ZVRobotVars.PollOpsPage.FETCHCOUNT=many",
                                   "ZVRobotThreads=0", "ZVRobotRestPeriod=soon");
        assertEquals(0, bad.getTickProfileLinkCount());
        assertEquals(0, bad.getPollOpsLinkCount());
        assertEquals(1, bad.getNumThreads());
        assertEquals(0, bad.getRestPeriod());
        assertEquals(3, config("ZVRobotThreads=3").getNumThreads());
    }

    @Test
    void passwordIsClearOrDecryptedAndSecurityFollowsIt() throws Exception {
        // The user value has surrounding spaces, so the expected "robot" shows that getUser trims
        // them.
        Configuration clear = config("ZVRobotUser= robot ", "ZVRobotPasswordClear=s3cret");
        assertEquals("robot", clear.getUser());
        assertEquals("s3cret", clear.getPassword());
        assertTrue(clear.isSecurityInUse());
        // An encrypted ZVRobotPassword is decrypted, so encrypting with encryptAES and reading the
        // value back gives the clear text.
        assertEquals("s3cret", config("ZVRobotPassword=" + SecuritySupport.encryptAES("s3cret")).getPassword());
        Configuration open = config("ZVRobotPage.a=http://x/");
        assertEquals("NOUSER", open.getUser());
        assertFalse(open.isSecurityInUse());
    }
}
