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

    private static Lock globallock = new ReentrantLock();
    private Set<String> pages;

    private File directory;
    private File manifest;

    public Manifest(final File dir) {
	this.pages = Collections.synchronizedSet(new HashSet<String>());
	this.directory = dir;
	this.manifest = new File(this.directory, "ExampleZVRobotIndex.html");
	createGenericManifestFile(this.manifest, globallock);
    }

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

    private void createFrameManifestFile(File amanifest, File xmldata, String target) {
	try {
	    if ( ! amanifest.exists() ) {
		FileOutputStream fos = new FileOutputStream(amanifest);
		PrintStream out = new PrintStream(fos);
		out.println("<html>");
		out.println("<head>");
		String xmlname = xmldata.getName();
		String s1 = xmlname.substring(xmlname.indexOf('.')+1, xmlname.lastIndexOf('.'));
		out.println("<title>ZVRobot " + ZVRobot.getStartTimeString() + " " + s1 + "</title>");
		out.println("</head>");
		out.println("<frameset cols = \"25%,*\">");
		out.println("<frame src=\"" + xmlname + "\"/>");
		String xmlname2 = s1 + ".1.xml";
		out.println("<frame name=\"" + target + "\" src=\"" + xmlname2 + "\"/>");
		out.println("</frameset>");
		out.println("</html>");
		out.close();
	    }
	
	} catch ( Exception ex ) {
	    System.err.println("ZVRobot: ERROR - Unable to create manifest file named: " + xmldata.getName());
	    ex.printStackTrace();
	    System.exit(1);
	}
	
    }

    private void addNewMonitoringPages(String url, String s1, String s2, String s3, int interval, int maxCount) {
	try {
	    globallock.lock();
	    // update global manifest
	    String s0 = "<a target=\"_blank\" href=\"" + s1 + "\">" + s1 + "</a>" + " (" + 
		    "<a target=\"_blank\" href=\"" + url + "\">" + url + "</a>) " + "<br>";
	    log2ManifestFile(manifest, s0);
	    s0 = "interval: " + interval + " seconds <br>";
	    log2ManifestFile(manifest, s0);
	    s0 = (maxCount <= 0)? "infinite" : Integer.toString(maxCount);
	    s0 = "total count: " + s0 + "<br><br>";
	    log2ManifestFile(manifest, s0);
	    s0 = "";
	    log2ManifestFile(manifest, s0);
	} finally {
	    globallock.unlock();
	}

	File f = new File(directory, s1);
	File m = new File(directory, s3);
	createFrameManifestFile(f, m, s2);
	createGenericManifestFile(m, null);
	String s0 = "<a target=\"_blank\" href=\"" + url + "\">" + url + "</a><br>";
	log2ManifestFile(m, s0);
	s0 = "interval: " + interval + " seconds<br>";
	log2ManifestFile(m, s0);
	s0 = (maxCount <= 0)? "infinite" : Integer.toString(maxCount);
	s0 = "total count: " + s0 + "<br><br>";
	log2ManifestFile(m, s0);
	s0 = "";
	log2ManifestFile(m, s0);
    }

    private String string2Link(String linkName, String linkUrl, String target) {
	if ( linkUrl == null ) linkUrl = linkName;
	if ( target == null ) target = "_blank";
	String href = "<a target=\"" + target + "\" href=\"" + linkUrl + "\">" + linkName + "</a>";
	return href;
    }

    private String dataXml2ManifestHtml(String xml) {
	String manifesthtml = xml.replaceFirst("^(.*)\\.\\d+\\.xml$", "Manifest.$1.html");
	return manifesthtml;
    }

    private String dataXml2WrapperFrameHtml(String xml) {
	String framehtml = xml.replaceFirst("^(.*)\\.\\d+\\.xml$", "Manifest.Frame.$1.html");
	return framehtml;
    }

    private String dataXml2FrameTarget(String xml) {
	String target = xml.replaceFirst("^(.*)\\.\\d+\\.xml$", "zvisiontarget_$1");
	return target;
    }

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


    public void log2ManifestFile(String url, String xmldata, int interval, int maxCount, long ms) {
	String s1 = dataXml2WrapperFrameHtml(xmldata);
	String s2 = dataXml2FrameTarget(xmldata);
	String s3 = dataXml2ManifestHtml(xmldata);
	File manifestFile = new File(directory, s3);

	// update global manifest
	synchronized (pages) {
	    if ( ! pages.contains(url) ) {
		pages.add(url);
		addNewMonitoringPages(url, s1, s2, s3, interval, maxCount);	
	    }
	}
	String seq = xmldata.replaceFirst("^(.+)\\.(\\p{Digit}+)\\.(xml)$", "$2. ");
	String seqdate1 = seq + (new Date()).toString();
	String dataHref = string2Link(seqdate1, xmldata, s2);
	String s0 = dataHref + " " + string2Link("(new window)", xmldata, null) + " (" + ms + " ms)" + " <br>";
	log2ManifestFile(manifestFile, s0);
    }
}
