/*
 * Runs the packaged jar in child JVMs whose working directory is the temp directory, then checks
 * the files it leaves there. Each run's output is captured in run.log. Tests that need HTTP first
 * start the monitoring service stub from source on a free loopback port and wait until it accepts
 * connections; stopStub ends it after each test. robotDir and names find the run's output
 * directory and list its files for the assertions.
 */
package com.lanmeno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs each job of the packaged jar as a user would, against the stand-in service from stubs/. */
class JobsIT {

    /**
     * The java launcher of the JVM running the tests, so the child JVMs use the same Java.
     */
    static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    /**
     * Made absolute now, against the test's working directory, because run starts the children in
     * the temp directory, where a relative path would not resolve.
     */
    static final String JAR = Path.of("target", "zvrobot.jar").toAbsolutePath().toString();

    @TempDir
    Path dir;
    Process stub;
    int port;

    void startStub(String... credentials) throws Exception {
        // Binding port 0 lets the OS pick a free port, and the socket is closed at once so that
        // the stub can bind that port itself.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        // The launcher runs the .java source directly, and the path is relative to the test's own
        // working directory because this process gets no directory.
        List<String> command = new ArrayList<>(List.of(JAVA, "stubs/MonitoringServiceStub.java", "" + port));
        command.addAll(List.of(credentials));
        // Output goes to a file so that the stub never blocks on a full pipe that nothing reads.
        stub = new ProcessBuilder(command).redirectErrorStream(true)
                                          .redirectOutput(dir.resolve("stub.log").toFile()).start();
        // Tries up to 300 times at 100 ms apart, about 30 seconds; the first connect that succeeds
        // means the stub is listening.
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        fail("the stand-in did not start");
    }

    @AfterEach
    void stopStub() {
        if (stub != null) stub.destroy();
    }

    /** Runs java with the arguments in the temp directory, feeding stdin; gives its output. */
    String run(int exitCode, String stdin, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(JAVA));
        command.addAll(List.of(args));
        File log = dir.resolve("run.log").toFile();
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                                                     .redirectOutput(log).start();
        // Closing stdin after the answer text gives the child end of input, so a child that reads
        // further does not wait forever.
        process.getOutputStream().write(stdin.getBytes());
        process.getOutputStream().close();
        boolean ended = process.waitFor(60, TimeUnit.SECONDS);
        // Kills a child that is still running after 60 seconds, so that a hung child does not
        // outlive the test.
        process.destroyForcibly();
        // Read before the checks so that every failure message carries the child's output.
        String output = Files.readString(log.toPath());
        assertTrue(ended, "did not end: " + output);
        assertEquals(exitCode, process.exitValue(), output);
        return output;
    }

    Path robotDir(Path parent) throws IOException {
        try (var dirs = Files.list(parent)) {
            // The output directory is known only by its ZVRobot_ prefix and _dir suffix;
            // orElseThrow fails the test when there is none.
            return dirs.filter(p -> p.getFileName().toString().matches("ZVRobot_.*_dir")).findFirst().orElseThrow();
        }
    }

    Set<String> names(Path robot, String glob) throws IOException {
        Set<String> names = new TreeSet<>();
        try (var files = Files.newDirectoryStream(robot, glob)) {
            files.forEach(f -> names.add(f.getFileName().toString()));
        }
        return names;
    }

    @Test
    void urlModeSavesTheCountedSnapshotsWithTheirStylesheetAndEnds() throws Exception {
        startStub();
        // URL mode takes an output directory, one URL, 1 second between fetches and 2 fetches, and
        // the 2 fetches yield data.1.xml and data.2.xml.
        run(0, "", "-jar", JAR, "any", "http://localhost:" + port + "/ticks/profile", "1", "2");
        Path robot = robotDir(dir);
        assertEquals(Set.of("data.1.xml", "data.2.xml"), names(robot, "data.*"));
        // The service's /hotspot.xsl reference is rewritten to the local ZVRobot copy, on the line
        // just before the root element.
        assertTrue(Files.readString(robot.resolve("data.2.xml")).contains("href=\"ZVRobot/hotspot.xsl\"?>\n<ticks_profile"));
        assertTrue(Files.exists(robot.resolve("ZVRobot/hotspot.xsl")));
        assertTrue(Files.exists(robot.resolve("ZVRobot/Manifest.PAGE.css")));
        assertTrue(Files.exists(robot.resolve("Manifest.Frame.data.html")));
        assertTrue(Files.readString(robot.resolve("Manifest.data.html")).endsWith("</html>\n"));
        assertTrue(Files.readString(robot.resolve("ExampleZVRobotIndex.html")).endsWith("</html>\n"));

        // negative seconds mean 60; a stylesheet that the jar lacks is left out, not fatal
        Path page = Files.writeString(dir.resolve("page.xml"), "<?xml-stylesheet href=\"/x/missing.xsl\"?>\n<page/>\n");
        run(0, "", "-jar", JAR, "neg", page.toUri().toString(), "-1", "1");
        assertTrue(Files.readString(robotDir(dir.resolve("neg")).resolve("Manifest.data.html")).contains("interval: 60 seconds"));
    }

    @Test
    void propertyFileLogsInAndFollowsTheEntriesOfTicksAndPolls() throws Exception {
        // Started with credentials, the stub redirects every page except /login and /process_login
        // until this client has logged in.
        startStub("robot", "s3cret");
        Files.write(dir.resolve("zv.properties"), List.of(
            "ZVRobotVars.HOST=localhost", "ZVRobotVars.PORT=" + port,
            "ZVRobotPage.ticks=http://${HOST}:${PORT}/ticks/profile 1 1",
            "ZVRobotPage.polls=http://${HOST}:${PORT}/poll_ops 1 1",
            "ZVRobotPage.echo=http://${HOST}:${PORT}/login##page=#2F#x 1 1",
            "ZVRobotVars.TickProfilePage.FETCHCOUNT=4", "ZVRobotVars.PollOpsPage.FETCHCOUNT=4",
            "ZVRobotThreads=2", "ZVRobotRestPeriod=10",
            "ZVRobotPrefetchPage.login=http://${HOST}:${PORT}/poll_ops",
            "ZVRobotUser=robot", "ZVRobotPassword=" + SecuritySupport.encryptAES("s3cret")));
        run(0, "", "-jar", JAR, "out", "zv.properties");
        Path robot = robotDir(dir.resolve("out"));

        // The prefetch entry names /poll_ops, but the saved file has a <login> element, as both of
        // the stub's login replies do.
        assertTrue(Files.readString(robot.resolve("login.prefetch.xml")).contains("<login>"));
        // The stub echoes the page parameter without decoding it, so the entry's #-escaped query
        // reached the service as page=%2Fx.
        assertTrue(Files.readString(robot.resolve("echo.1.xml")).contains("<page>%2Fx</page>"));
        assertTrue(Files.readString(robot.resolve("Manifest.ticks.html")).contains("interval: 1 seconds<br>\ntotal count: 1<br>"));
        Set<String> kinds = new TreeSet<>();
        // A FETCHCOUNT of 4 gives four detail links per page, numbered k in the file names; each
        // tick detail has a _callee companion file.
        for (int k = 1; k <= 4; k++) {
            String detail = names(robot, "ticks.1_" + k + "_*.XML").iterator().next();
            assertTrue(Files.exists(robot.resolve(detail.replace(".XML", "_callee.XML"))), detail);
            // Line index 2 comes after the XML declaration and the stylesheet line and is the root
            // element, such as <pc id=...>; the regex keeps only its tag name.
            kinds.add(Files.readAllLines(robot.resolve(detail)).get(2).replaceAll("<(\\w+) .*", "$1"));
            String poll = names(robot, "polls.1_" + k + "_*.XML").iterator().next();
            kinds.add("poll " + Files.readAllLines(robot.resolve(poll)).get(2).replaceAll("<(\\w+) .*", "$1"));
        }
        // The stub lists the top-ranked method of every kind before any second-ranked one, so the
        // first four links cover all four kinds on both pages.
        assertEquals(Set.of("pc", "codeblob", "stubcode", "interpreter", "poll pc", "poll codeblob",
                            "poll stubcode", "poll interpreter"), kinds);
    }

    @Test
    void passwordIsPrintedEncryptedAndDecryptedAgain() throws Exception {
        String output = run(0, "", "-cp", JAR, "com.lanmeno.SecuritySupport", "s3cret");
        assertTrue(output.contains("Encrypted : " + SecuritySupport.encryptAES("s3cret") + "\n"), output);
        assertTrue(output.contains("Decrypted : s3cret\n"), output);
    }

    @Test
    void replaceSwapsInTheJarStylesheetsOnlyWhenAnsweredYes() throws Exception {
        Path old = Files.createDirectories(dir.resolve("cap/ZVRobot")).resolve("old.xsl");
        Files.writeString(old, "<old/>");
        // The options work in either order; answering no cancels the swap and leaves old.xsl in
        // place.
        assertTrue(run(0, "no\n", "-jar", JAR, "-altZVRobotJar", JAR, "-replace", "cap/ZVRobot").contains("Cancelled by user"));
        assertTrue(Files.exists(old));

        run(0, "yes\n", "-jar", JAR, "-replace", "cap/ZVRobot", "-altZVRobotJar", JAR);
        // After yes, the directory holds only the jar's two files, and the old content has moved
        // to a ZVRobot.BAK.* sibling.
        assertEquals(Set.of("Manifest.PAGE.css", "hotspot.xsl"), names(dir.resolve("cap/ZVRobot"), "*"));
        assertEquals(Set.of("old.xsl"), names(dir.resolve("cap").resolve(names(dir.resolve("cap"), "ZVRobot.BAK.*").iterator().next()), "*"));
    }

    @Test
    void xmlReaderPrintsTheFirstEntriesOfASavedPollOpsPage() throws Exception {
        Files.writeString(dir.resolve("polls.1.xml"), "<poll_ops><entry><pc>1a</pc><url_type>codelet</url_type>"
            + "<method_name>a.B.c</method_name></entry><entry><pc>2b</pc><url_type>pc</url_type></entry></poll_ops>");
        // With a limit of 1, it prints the first entry's pc, url type (codelet shown as codeblob)
        // and method name, then a blank line.
        assertEquals("Vals: 1a\nVals: codeblob\nVals: a.B.c\n\n",
                     run(0, "", "-cp", JAR, "com.lanmeno.XMLReader", "polls.1.xml", "1"));
    }

    @Test
    void fewerThanTwoArgumentsPrintTheUsage() throws Exception {
        // One argument is too few, so the run prints the usage text and exits with status 1.
        assertTrue(run(1, "", "-jar", JAR, "any").contains("Usage: ZVRobot directory propfile"));
    }
}
