/*
 * Writes HTML index pages that link the XML data files a robot run produces. The per-file
 * log2ManifestFile is the entry point. The first time a URL is seen, it adds the URL to a global
 * index and creates a frameset wrapper and a per-page manifest. Each call then appends a
 * timestamped link for one data file to that page manifest. Files created here get their opening
 * tags at once and a shutdown hook that appends the closing tags, while a static lock serialises
 * global-index writes across instances.
 */
package com.lanmeno;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Manifest {

    private static final String copyrightString =
	"Copyright 2013, 2014 Example Vendor, Inc. All Rights Reserved.";

    /**
     * Static, so every Manifest shares it; it guards creation of and appends to the global index.
     */
    private static Lock globallock = new ReentrantLock();
    /**
     * URLs already set up by this instance, checked and updated under this set's own monitor.
     */
    private Set<String> pages;

    private File directory;
    private File manifest;

    public Manifest(final File dir) {
	this.pages = Collections.synchronizedSet(new HashSet<String>());
	this.directory = dir;
	this.manifest = new File(this.directory, "ExampleZVRobotIndex.html");
	createGenericManifestFile(this.manifest, globallock);
    }

    /**
     * Writes header tags only if the file is absent, and only then registers the closing hook, so
     * an existing file is appended to with neither. Any failure ends the process with status 1.
     * lock may be null when the caller already serialises access.
     */
    private void createGenericManifestFile(final File mfile, Lock lock) {
	try {
	    if ( lock != null ) lock.lock();
	    if ( ! mfile.exists() ) {
		FileOutputStream fos = new FileOutputStream(mfile);
		PrintStream out = new PrintStream(fos);
		out.println("<html>");
		out.println("<head>");
		String cssFile = "Manifest.PAGE.css";
		out.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"ZVRobot/" + cssFile + "\" />");
		UrlFetchSupport.addFileToDownloadQueue(cssFile);
		out.println("<title>ZVRobot " + ZVRobot.getStartTimeString() + "</title>");
		out.println("</head>");
		out.println("<body>");
		// Closing tags are appended at JVM shutdown, after all data lines written in between.
		Runtime.getRuntime().addShutdownHook( new Thread() {
		    public void run() {
			closeGenericManifestFile(mfile);
		    }
		});
		out.close();
	    }
	} catch ( Exception ex ) {
	    System.err.println("ZVRobot: ERROR - Unable to create high-level manifest file: " + mfile.getName());
	    ex.printStackTrace();
	    System.exit(1);
	} finally {
	    if ( lock != null ) lock.unlock();
	}
    }

    private void closeGenericManifestFile(final File mfile) {
	try {
	    if ( mfile.exists() ) {
		FileOutputStream fos = new FileOutputStream(mfile, true);
		PrintStream out = new PrintStream(fos);
		out.println("</body>");
		out.println("</html>");
		out.close();
	    }
	} catch ( Exception ex ) {
	    System.err.println("ZVRobot: ERROR - Unable to close manifest file: " + mfile.getName());
	    ex.printStackTrace();
	    System.exit(1);
	}
    }

    /**
     * dataName is the text between the first and last dot of the page manifest name:
     * Manifest.foo.html gives foo, so the frame named target opens foo.1.xml.
     */
    private void createFrameManifestFile(File amanifest, File pageManifest, String target) {
	try {
	    if ( ! amanifest.exists() ) {
		FileOutputStream fos = new FileOutputStream(amanifest);
		PrintStream out = new PrintStream(fos);
		out.println("<html>");
		out.println("<head>");
		String pageManifestName = pageManifest.getName();
		String dataName = pageManifestName.substring(pageManifestName.indexOf('.')+1, pageManifestName.lastIndexOf('.'));
		out.println("<title>ZVRobot " + ZVRobot.getStartTimeString() + " " + dataName + "</title>");
		out.println("</head>");
		out.println("<frameset cols = \"25%,*\">");
		out.println("<frame src=\"" + pageManifestName + "\"/>");
		out.println("<frame name=\"" + target + "\" src=\"" + dataName + ".1.xml\"/>");
		out.println("</frameset>");
		out.println("</html>");
		out.close();
	    }
	
	} catch ( Exception ex ) {
	    System.err.println("ZVRobot: ERROR - Unable to create manifest file named: " + pageManifest.getName());
	    ex.printStackTrace();
	    System.exit(1);
	}
	
    }

    /**
     * Only the global index lines are written under the global lock. The frame and page manifest
     * files are set up after it is released, while the caller still holds the pages monitor. A
     * maxCount of 0 or less is shown as infinite.
     */
    private void addNewMonitoringPages(String url, String frameHtml, String frameTarget, String pageManifestHtml, int interval, int maxCount) {
	try {
	    globallock.lock();
	    // update global manifest
	    String line = "<a target=\"_blank\" href=\"" + frameHtml + "\">" + frameHtml + "</a>" + " (" + 
		    "<a target=\"_blank\" href=\"" + url + "\">" + url + "</a>) " + "<br>";
	    log2ManifestFile(manifest, line);
	    line = "interval: " + interval + " seconds <br>";
	    log2ManifestFile(manifest, line);
	    line = (maxCount <= 0)? "infinite" : Integer.toString(maxCount);
	    line = "total count: " + line + "<br><br>";
	    log2ManifestFile(manifest, line);
	    line = "";
	    log2ManifestFile(manifest, line);
	} finally {
	    globallock.unlock();
	}

	File frameManifest = new File(directory, frameHtml);
	File pageManifest = new File(directory, pageManifestHtml);
	createFrameManifestFile(frameManifest, pageManifest, frameTarget);
	// A null lock is passed because the pages monitor already serialises this step for the URL.
	createGenericManifestFile(pageManifest, null);
	String line = "<a target=\"_blank\" href=\"" + url + "\">" + url + "</a><br>";
	log2ManifestFile(pageManifest, line);
	line = "interval: " + interval + " seconds<br>";
	log2ManifestFile(pageManifest, line);
	line = (maxCount <= 0)? "infinite" : Integer.toString(maxCount);
	line = "total count: " + line + "<br><br>";
	log2ManifestFile(pageManifest, line);
	line = "";
	log2ManifestFile(pageManifest, line);
    }

    /**
     * A null linkUrl links to the name itself, and a null target opens a new window.
     */
    private String string2Link(String linkName, String linkUrl, String target) {
	if ( linkUrl == null ) linkUrl = linkName;
	if ( target == null ) target = "_blank";
	return "<a target=\"" + target + "\" href=\"" + linkUrl + "\">" + linkName + "</a>";
    }

    /**
     * foo.3.xml becomes Manifest.foo.html. The greedy group keeps inner dots, so a.b.3.xml becomes
     * Manifest.a.b.html. A name not ending in .N.xml comes back unchanged, as in the two helpers
     * below.
     */
    private String dataXml2ManifestHtml(String xml) {
	return xml.replaceFirst("^(.*)\\.\\d+\\.xml$", "Manifest.$1.html");
    }

    private String dataXml2WrapperFrameHtml(String xml) {
	return xml.replaceFirst("^(.*)\\.\\d+\\.xml$", "Manifest.Frame.$1.html");
    }

    private String dataXml2FrameTarget(String xml) {
	return xml.replaceFirst("^(.*)\\.\\d+\\.xml$", "zvisiontarget_$1");
    }

    /**
     * Opens in append mode and closes on every call, so each line reaches the file at once;
     * failure exits the process.
     */
    public void log2ManifestFile(File amanifest, String str) {
	try {
	    FileOutputStream fos = new FileOutputStream(amanifest, true);
	    PrintStream out = new PrintStream(fos);
	    out.println(str);
	    out.close();	    
	} catch ( Exception ex ) {
	    System.err.println("ZVRobot: ERROR - Problem writing data to Manifest file: " + amanifest.getName());
	    ex.printStackTrace();
	    System.exit(1);
	}	
    }


    /**
     * Checking and adding the URL inside the pages monitor lets only the first caller for a URL
     * create its pages.
     */
    public void log2ManifestFile(String url, String xmldata, int interval, int maxCount, long ms) {
	String frameHtml = dataXml2WrapperFrameHtml(xmldata);
	String frameTarget = dataXml2FrameTarget(xmldata);
	String pageManifestHtml = dataXml2ManifestHtml(xmldata);
	File manifestFile = new File(directory, pageManifestHtml);

	// update global manifest
	synchronized (pages) {
	    if ( ! pages.contains(url) ) {
		pages.add(url);
		addNewMonitoringPages(url, frameHtml, frameTarget, pageManifestHtml, interval, maxCount);	
	    }
	}
	// For foo.3.xml seq is "3. ", so the line reads "3. <date>", then a new-window link and the
	// elapsed ms.
	String seq = xmldata.replaceFirst("^(.+)\\.(\\p{Digit}+)\\.(xml)$", "$2. ");
	String seqDate = seq + (new Date()).toString();
	String dataHref = string2Link(seqDate, xmldata, frameTarget);
	String line = dataHref + " " + string2Link("(new window)", xmldata, null) + " (" + ms + " ms)" + " <br>";
	log2ManifestFile(manifestFile, line);
    }
}
