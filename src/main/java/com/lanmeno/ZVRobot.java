/*
 * Periodically fetches one or more pages into a start-time-named output directory and logs each
 * fetch to a manifest, or, in a separate mode, replaces a captured directory's static support
 * files with content from a jar. main routes four arguments carrying both option flags to
 * replaceStaticFiles, which ends the process. Otherwise it builds either a single-page robot
 * (page, seconds, count) or a property-file robot. Each single-page robot schedules a Process task
 * on the shared static pool. The property-file path prefetches pages, resizes the pool, then hands
 * each configured page to Configuration. The static doexit flag and checkForExit let the last
 * finishing counted task stop the JVM.
 */
package com.lanmeno;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ZVRobot {
    private static final String copyrightString = "Copyright 2013, 2014 Example Vendor. All Rights Reserved.";

    /**
     * Interval in seconds; also the fallback when a negative interval is given.
     */
    private static int defaultInterval = 60;
    /**
     * A count of -1 means run forever, because Process cancels its task only when count is greater
     * than zero.
     */
    private static int defaultCount = -1;

    private static Date startTime = new Date();
    /**
     * Millisecond suffix is zero-padded, so a start at 12:34:56.007 gives a string ending in
     * "_123456_007".
     */
    private static String startTimeString = (new SimpleDateFormat("yyyyMMdd_HHmmss")).format(startTime) + "_" + 
                                                String.format("%03d", (startTime.getTime() % 1000));
    /**
     * Computed once per JVM, so every robot created in one run writes under the same directory
     * name.
     */
    private static File defaultDirectory = new File("ZVRobot_" + startTimeString +"_dir");
    private static String currentXSLOptName = "replace";
    private static String otherXSLJarOptName = "altZVRobotJar";

    /**
     * Static and shared: the property-file constructor replaces it, and every Process run reads
     * its rest period from it.
     */
    public static Configuration config = new Configuration(""); // empty until a property file is read

    private String page;
    private File outputdirectoryroot = defaultDirectory;
    private File zvrobotdir = new File(defaultDirectory, "ZVRobot");
    private File picsdir = new File(zvrobotdir, "pics");
    private Manifest manifest;
    private String datafilename = "data";
    private int interval = defaultInterval;
    private int count = defaultCount;
    /**
     * One-based number of the next snapshot, used both in the data file name and in the stop test
     * against count.
     */
    private int current = 1;

    public static String getStartTimeString() {
        return startTimeString;
    }

    public ZVRobot(String page, String outputdir, String datafilename, String interval, String count) {
        this.page = page;
        // "any" keeps the default relative directory; any other value becomes its parent.
        if (!outputdir.equals("any")) {
            // Concatenation needs the separator, so "out" plus the default name becomes
            // "out/ZVRobot_..._dir".
            if (!outputdir.endsWith("/"))
                outputdir += "/";

            outputdirectoryroot = new File(outputdir + defaultDirectory);
            zvrobotdir = new File(outputdirectoryroot, "ZVRobot");
            picsdir = new File(zvrobotdir, "pics");
        }

        // Null or empty keeps the default base name "data".
        if ((datafilename != null) && (datafilename.length() > 0))
            this.datafilename = datafilename;

        try {
            this.interval = Integer.parseInt(interval);
            if (this.interval < 0) this.interval = defaultInterval; // negative equals 60 seconds
        } catch (Exception e) {
            System.err.println("Unable to process interval value: " + interval);
            e.printStackTrace();
            System.exit(1);
        }
        try {
            // No range check here; zero or negative counts mean unlimited, since Process stops
            // only for count > 0.
            this.count = Integer.parseInt(count);
        } catch (Exception e) {
            System.err.println("ZVRobot: ERROR - Unable to process count value: " + count);
            e.printStackTrace();
            System.exit(1);
        }      

        try {
            zvrobotdir.mkdirs();
            picsdir.mkdirs();

            // First run after one second, then a fixed delay between the end of one run and the
            // start of the next, so runs of this robot never overlap.
            task = pool.scheduleWithFixedDelay(new Process(), 1,
                                              this.interval, TimeUnit.SECONDS);
        } catch (Exception e) {
            System.err.println("ZVRobot: ERROR - Unable to create the required directories");
            e.printStackTrace();
            System.exit(1);
        }
        
        manifest = new Manifest(outputdirectoryroot);
    }

    public ZVRobot(String propfile, String outputdir) {

        if (!outputdir.equals("any")) {
            // Here File(parent, child) joins the path, so no trailing separator is needed.
            outputdirectoryroot = new File(outputdir, defaultDirectory.getPath()); // where its robots write
            zvrobotdir = new File(outputdirectoryroot,
                                  "ZVRobot");
            picsdir = new File(zvrobotdir, "pics");
        }


        try {
            config = new Configuration(propfile);

            // The robot built here schedules its own task with default interval and count; this
            // instance does nothing further, and doexit stays false.
            if (!config.available()) { // Not a property file: treat the argument as the page to fetch
                new ZVRobot(propfile, outputdir, null, String.valueOf(defaultInterval), String.valueOf(defaultCount));
                return;
            }


            // Fetch each prefetch page once up front
            Map<String, String> prefetchConfigs = config.getPrefetchConfigs();
            Iterator<String> keys = prefetchConfigs.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();

                String url = config.substituteVariables(prefetchConfigs.get(key)); // .. may have variables
                // Each prefetch result is written once as "<key>.prefetch.xml" in the output root,
                // before any robot is scheduled.
                String dataName = key + ".prefetch.xml";
    
                zvrobotdir.mkdirs();
                picsdir.mkdirs();
                UrlFetchSupport.fetchPage(url, outputdirectoryroot, dataName);
            }

            // Get # of threads to use (concurrent url-capture) and reset threadpool if needed
            resetThreadPool(config.getNumThreads());

            // Create a robot for each configured page
            Map<String, String> configs = config.getConfigs();
            keys = configs.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                String valueTemplate = configs.get(key);
                // Percent escapes are decoded before question marks, so "x=#2F#" becomes "x=%2F"
                // and "p##q" becomes "p?q".
                String page = config.substituteVariables(valueTemplate).replaceAll("#(..)#", "%$1").replaceAll("##", "?");

                Configuration.getZVRobotObject(outputdir, key, page);
            }

            // Let the last finishing task exit the process
            doexit = true;

        } catch (Exception e) {
            System.err.println("ZVRobot: ERROR - Unable to process the contents of the property file (" +
                                propfile + ") and complete work");
            e.printStackTrace();
            System.exit(1);
        }

    }

    /**
     * Single-threaded by default and shared by all robots in the JVM; resetThreadPool may swap it
     * for a larger one.
     */
    private static ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(1);
    private        ScheduledFuture<?> task;

    /**
     * A value of 1 leaves the existing pool in place; any other value shuts the old pool down and
     * creates a new one with that many core threads.
     */
    private static void resetThreadPool(int nthreads) {
        if (nthreads == 1) {
            return; // Nothing to do if default num (1)
        }
        pool.shutdown();
        pool = new ScheduledThreadPoolExecutor(nthreads);
    }

    /**
     * Volatile because the main thread writes it while pool threads read it in checkForExit.
     */
    private static volatile boolean doexit = false;

    /**
     * Exits only when the flag is set, no other task waits in the queue and no other thread is
     * running. A running periodic task is not in the queue, so with two robots the first to finish
     * sees the other queued and returns, and the second then exits.
     */
    private static void checkForExit() {
        if (!doexit) return;

        // .. greater than "1" because the calling task itself is still active
        if (pool.getQueue().size() > 0) return;  
        if (pool.getActiveCount() > 1) return;
        System.exit(0);
    }


    /**
     * One instance per robot, run repeatedly by the pool; it reads and updates the enclosing
     * robot's fields.
     */
    private class Process implements Runnable {
        public void run() {
            try {
                long restperiod = config.getRestPeriod();
                if (restperiod > 0) Thread.sleep(restperiod);

                // current++ yields names such as "data.1.xml", "data.2.xml", and leaves current
                // one past the snapshot just taken for the stop test below.
                final String dataName = datafilename + "." + Integer.toString(current++) + ".xml";
                long startTime = System.currentTimeMillis();
                UrlFetchSupport.fetchPage(page, outputdirectoryroot, dataName);
                long endTime = System.currentTimeMillis();

                // Elapsed fetch time in milliseconds is logged alongside the interval and count.
                manifest.log2ManifestFile(page, dataName, interval, count, endTime - startTime);
            } catch (Throwable t) {
                System.err.println("ZVRobot: ERROR - Unable to process page corrrectly: " + page);
                t.printStackTrace();
                System.exit(1);
            }

            // Runs outside the try, after each successful fetch and before the stop check.
            UrlFetchSupport.fetchFiles2Download(outputdirectoryroot);

            // With count 3, the third run leaves current at 4, so the task is cancelled; a count
            // of zero or less never stops.
            if ((count > 0) && (current > count)) {
                // false avoids interrupting the thread that is running this very task.
                task.cancel(false);
                checkForExit();
            }
        }
    }

    /**
     * Asks for confirmation, checks the target, extracts the jar into a temporary sibling
     * directory, renames the original to a backup, then moves the extracted "etc/arta" tree into
     * its place. It ends with System.exit or by throwing, never returning normally.
     */
    private static void replaceStaticFiles(String dirToReplace, String jarName) {
        BufferedReader console = null;
        String yesCompatibleString = "yes";
        String  noCompatibleString = "no";
        try { System.out.println("Replace directory '" + dirToReplace + "'" + "with equivalent content extracted from '" +
                                    jarName + "': " +  yesCompatibleString + "/" + noCompatibleString + " [" + noCompatibleString + "]: ");
                console = new BufferedReader(new InputStreamReader(System.in));
                String s = console.readLine();
                // Only the exact answer "yes" continues; empty input (the default "no") and end of
                // input both cancel with exit code 0.
                if (!yesCompatibleString.equals(s)) {
                    System.err.println("Cancelled by user");
                    System.exit(0);
                }
        } catch (IOException e) {
            System.out.println("ZVRobot: ERROR - Could not read user-input");
            System.exit(1);
        }
        
        File destDir = new File(dirToReplace);
        if (!destDir.exists()) {
            System.err.println("ZVRobot: ERROR - value for '-" + currentXSLOptName + "' does not exist");
            System.exit(1);
        } else {
            // -- bail out (may or may not be legit location, but can be more strict if we want to enforce).
            if (!destDir.getName().equals("ZVRobot")) {
                System.err.println("ZVRobot: ERROR - value for '-" + currentXSLOptName + "' does not end with 'ZVRobot'..");
                System.err.println("\t .. may not be a valid location of XSL and GIF files (inside a captured-data directory)");
                System.exit(1);
            }
        }


        JarFile altJar = null;
        try { altJar = new JarFile(jarName);
        } catch (IOException e) { System.err.println("ZVRobot: ERROR - jar-file specified with '-" + otherXSLJarOptName + "' could not be accesed"); System.exit(1);}
        
        // Sibling of the target, named with this run's start time, so separate runs extract into
        // different directories.
        File tmpDir = new File(destDir.getParent(), "tmp_" + ZVRobot.startTimeString);
        tmpDir.mkdir();
        try {
            Enumeration<JarEntry> jarEntries = altJar.entries();
            while (jarEntries.hasMoreElements()) {
                JarEntry jarEntry = jarEntries.nextElement();
                File entryPath =  new File(tmpDir, jarEntry.getName());

                // Parent directories are created first because jar entries may list files before
                // their directories.
                File parentDir = new File(entryPath.getParent());
                parentDir.mkdirs();

                if (jarEntry.isDirectory()) {
                    entryPath.mkdirs();
                    continue;
                }

                BufferedInputStream jarEntryStream = new BufferedInputStream(altJar.getInputStream(jarEntry));

                // File extension picks the extraction mode; class files are skipped and unknown
                // types are copied as binary.
                if (entryPath.getName().toLowerCase().endsWith("xsl") ||
                    entryPath.getName().toLowerCase().endsWith("css")) {
                    // -- looks xml-ish, so extract in XSL-mode
                    UrlFetchSupport.fetchXmlFileFromStream(jarEntryStream, parentDir, entryPath.getName(), true, false);
                } else if (entryPath.getName().toLowerCase().endsWith("gif")) {
                    // -- looks like a gif-file, so use binary mode
                    UrlFetchSupport.fetchBinaryFileFromStream(jarEntryStream, parentDir, entryPath.getName(), true);
                } else if (entryPath.getName().toLowerCase().endsWith("class")) {
                    // -- class files are not extracted
                } else {
                    // -- default to binary mode if not sure
                    UrlFetchSupport.fetchBinaryFileFromStream(jarEntryStream, parentDir, entryPath.getName(), true);
                }
            }

            // -- minimum sanity check of the extracted content
            File minimumCheck = new File(tmpDir, "etc/arta");
            if (!minimumCheck.exists()) {
                System.err.println("ZVRobot: ERROR - could not detect this (minimum-check) dir in the extraction " + minimumCheck.getPath());
                System.exit(1);
            }

            String backupSuffix = "BAK." + ZVRobot.startTimeString;
            // For example, a target "/data/run/ZVRobot" is backed up as
            // "/data/run/ZVRobot.BAK.<startTimeString>".
            String backupDestination = destDir.getAbsoluteFile() + "." + backupSuffix;
            if (destDir.renameTo(new File(backupDestination))  ) {
                System.out.println("Original directory saved to " + backupDestination);
            } else {
                System.err.println("ZVRobot: ERROR - could not save original to " + backupDestination);
                System.exit(1);
            }

            // Rename happens only after the backup succeeded, so the original content is kept
            // under the backup name.
            if (minimumCheck.renameTo(destDir)) {
                System.out.println("New directory moved into place: " + destDir.getPath());
            } else {
                System.err.println("ZVRobot: ERROR - New directory moved into place as " +
                                    destDir.getPath() + "\n\t" + " - please use the backup created above");
                System.exit(1);
            }

        } catch (IOException e) {
            System.err.println("ZVRobot: ERROR - could not extract some files from " + altJar.getName());
            e.printStackTrace(); throw new RuntimeException(e);
        } catch (Exception e) {
            System.err.println("ZVRobot: ERROR - could not extract some files from " + altJar.getName());
            e.printStackTrace(); throw new RuntimeException(e);
        }
        System.exit(0);
    }
    
    public static void usage() {
        System.out.println("ZVRobot v1.7 (August 2010)");
        System.out.println();
        System.out.println("Usage: ZVRobot directory propfile");
        System.out.println("   propfile: the property file to use (see example propfile for format)");
        System.out.println();

        System.out.println("Usage: ZVRobot directory urlpage seconds count");
        System.out.println("   directory: the dirname used to store results (use \"any\" to"); 
        System.out.println("     automatically create a date and time qualified directory name)");
        System.out.println("   url page: the ZVRobot page to snapshot (configured correctly with");
        System.out.println("     pattern, type, size)");
        System.out.println("   seconds: number of seconds to wait between iterations (negative or");
        System.out.println("     non-existent equals 60 seconds)");
        System.out.println("   count: number of iterations (negative or non-existent equals forever)");
        System.out.println();
        System.out.println("Usage (updating browser-support files): ZVRobot -replace directory/ZVRobot -altZVRobotJar ZVRobot_new.jar");
        System.out.println("   ZVRobot_new.jar: the new jar-file to use (*after* ZVision-data has been collected) to extract new XSLs, GIFs, etc into the 'ZVRobot' under 'directory'");
        System.out.println();
    }

    public static void main(String[] args) {
        String directory, urlpage, seconds, count;

        // Fewer than two arguments cannot name both a directory and a page or property file.
        if (args.length <= 1) { 
            usage(); System.exit(1); 
        }
        // Applied before any mode runs, so both fetching and the replace path see these settings.
        SecuritySupport.useTlsSocketFactory();
        SecuritySupport.usePlatformHostnameVerifier();

        // Four arguments without both flags fall through and are read as directory, page, seconds
        // and count.
        if (args.length == 4) {
            if (args[0].equals("-" + currentXSLOptName) && args[2].equals("-" + otherXSLJarOptName)) {
                replaceStaticFiles(args[1], args[3]);
            } else if (args[0].equals("-" + otherXSLJarOptName) && args[2].equals("-" + currentXSLOptName)) {
                replaceStaticFiles(args[3], args[1]);
            }
        }

        directory = args[0];
        urlpage = args[1];

        if (args.length >= 3)
            seconds = args[2];
        else 
            seconds = String.valueOf(defaultInterval);

        if (args.length >= 4)
            count = args[3];
        else 
            count = String.valueOf(defaultCount);

        // Three or four arguments select a single-page robot, for example "out page 30" gives a
        // 30-second interval and an unlimited count. Exactly two arguments select the
        // property-file constructor.
        if (args.length > 2) {
            new ZVRobot(urlpage, directory, null, seconds, count);
            // With a count of zero or less the task is never cancelled, so this flag then has no
            // effect.
            doexit = true; // Let the counted robot exit the process after its last snapshot
        } else
            new ZVRobot(urlpage, directory);
    }
}
