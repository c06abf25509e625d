/*
 * Saves web pages into a temporary directory, then copies the stylesheet and image files they
 * refer to out of the running jar. fetchPage opens the page, following redirects and logging in
 * first when security is on. It writes the page line by line, queuing every xsl, css and gif name
 * found and rewriting those links to point under ZVRobot/ and ZVRobot/pics/. For ticks/profile or
 * poll_ops pages it parses the saved file and fetches the linked detail pages the same way.
 * fetchFiles2Download then drains the shared queue, writing each bundled file once.
 */
package com.lanmeno;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlFetchSupport {
    @SuppressWarnings("unused")    
    private static final String copyrightString = "Copyright 2013, 2014 Example Vendor. All Rights Reserved.";
    private UrlFetchSupport() {}
    
    /**
     * Names already claimed for writing from the jar in this run, shared by every caller and
     * guarded by the synchronized check below.
     */
    private static Set<String> jobs = new HashSet<String>();
    /**
     * Checks and marks in one locked step: the first caller for a name gets false and the name is
     * recorded, so every later caller gets true and skips the write.
     */
    private static synchronized boolean isJobAllocated(String jobName) {
        try {
        	return jobs.contains(jobName);
        } finally {
        	jobs.add(jobName);
        }
    }
    
    /**
     * Thread-safe queue of resource names found in saved pages; it is filled while pages are
     * written, emptied by fetchFiles2Download, and may hold a name more than once.
     */
    private static Queue<String> files2download = new ConcurrentLinkedQueue<String>();
    
    public static void addFileToDownloadQueue(String fileName) {
    	files2download.add(fileName);
    }
    
    /**
     * matches() needs the whole line to fit, so at most one xsl and one gif reference per line are
     * queued; href="/x/shared-page.xsl" gives group 2 "shared-page.xsl" and group 3
     * "shared-page.", and src="/pics/a.gif" gives "a.gif".
     */
    private static Pattern xslpattern = Pattern.compile(".*?href=\"(.*?)(([^\"/]*)xsl)\".*?");	
    private static Pattern imgpattern = Pattern.compile(".*?img.*?src=\"(.*?)([^\"/]*gif)\".*?");
    
    private static void check4XslGifCssFiles(String line) {
    	Matcher mxsl = xslpattern.matcher(line);
    	Matcher mimg = imgpattern.matcher(line);
        if (mxsl.matches()) {
        	files2download.add(mxsl.group(2));
        	// A stylesheet whose name starts with "shared" also queues a css file: "shared-page."
        	// plus "css" gives "shared-page.css".
        	if (mxsl.group(3).startsWith("shared")) {
        		files2download.add(mxsl.group(3)+"css");
        	}
        }
        if (mimg.matches()) {
        	files2download.add(mimg.group(2));
        }
    }
    
    /**
     * Rewrites the first xsl href and first gif src on the line to local copies, e.g.
     * href="/x/page.xsl" becomes href="ZVRobot/page.xsl" and src="/pics/a.gif" becomes
     * src="ZVRobot/pics/a.gif", the same directories fetchFiles2Download writes into.
     */
    private static String adjustPathFilename(String line, boolean viewer) {
    	String adjlin = line.replaceFirst("href=\"[^\"]*?([^\"/]*xsl)\"",
    			"href=\"ZVRobot/$1\"").replaceFirst(
    					"src=\"[^\"]*?([^\"/]*gif)\"", "src=\"ZVRobot/pics/$1\"");
    	// Viewer mode also drops the slash before shared- names and renames the mouse-over and
    	// mouse-out attributes so they no longer match those handler names. It also points
    	// hotspot.xsl at the local copy.
    	if (viewer) {
    		adjlin = adjlin.
    				replaceFirst("/shared-", "shared-").
    				replaceFirst("onMouseOver", "onMouseXXX").
    				replaceFirst("onMouseOut", "onMouseXXX").
    				replaceFirst("href=\"hotspot.xsl\"", "href=\"ZVRobot/hotspot.xsl\"");
    	}
    	return(adjlin);
    }
    
    /**
     * An existing target file is never overwritten, and with doJobId a name already claimed is
     * skipped, so a resource queued several times is written once.
     */
    static void fetchXmlFileFromStream(InputStream stream, File tempdir, 
    								   String filename, boolean doJobId,
    								   boolean viewer) throws Exception
    {
        File filepath = new File( tempdir, filename );
        if (filepath.exists()) {
            return;
        }
        
        if (doJobId && isJobAllocated(filename)) {
            return;
        }

        FileOutputStream filestream = new FileOutputStream( filepath );
        PrintStream out = new PrintStream(filestream);
        
        BufferedReader instream = new BufferedReader(new InputStreamReader(stream));
        String inputline;
        boolean verbatim = false;
        // Stylesheets and css are copied unchanged, but every line is still scanned first, so
        // references inside them are queued too.
        if (filename.toLowerCase().endsWith("xsl") ||
            filename.toLowerCase().endsWith("css")) {
            verbatim = true;
        }
        int lineCount = 0;
        while ( (inputline = instream.readLine()) != null ) {
            check4XslGifCssFiles(inputline);
            if (!verbatim) {
            	inputline = adjustPathFilename(inputline, viewer);
            }
            out.println(inputline);
            lineCount++;
        }
        // An empty response still produces a file, a short HTML page listing likely causes, so the
        // saved file is never empty.
        if (0 == lineCount) {
        	out.println("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
        	out.println("<html><body><p>");
        	out.println("ERROR: NO DATA IS AVAILABLE. Possible causes are...<br></br><br></br>");
        	out.println("(1) The target host and port is not a ZVRobot service<br></br>");
        	out.println("(2) The target file (and tags) is/are not supported by ZVRobot<br></br>");
        	out.println("     (2a) Not a valid query<br></br>");
        	out.println("     (2b) Not a ZVRobot XML page<br></br>");
        	out.println("(3) ZVRobot is not configured correctly<br></br>");
        	out.println("     (3a) ZVRobot service is using authentication, but not configured<br></br>");
        	out.println("</p></body></html>");
        }
        out.close();
    }

    /**
     * Copies bytes one at a time until end of stream, with the same skip rules as
     * fetchXmlFileFromStream.
     */
    static void fetchBinaryFileFromStream(InputStream stream, File tempdir, 
            							  String filename, boolean doJobId) throws Exception
    {
        File filepath = new File( tempdir, filename );
        if (filepath.exists()) {
            return;
        }
        
        if (doJobId && isJobAllocated(filename)) {
            return;
        }

        OutputStream out = new FileOutputStream( filepath );
        int c;
        while ((c=stream.read()) != -1) {
            out.write(c);
        }
        out.close();
    }

    /**
     * Whether to log in and follow redirects by hand is read from the configuration on every call.
     */
    public static void fetchPage(String page, File tempdir, String filename) throws Exception {
        boolean withAuthentication = ZVRobot.config.isSecurityInUse();

        fetchPageUsingURL(page, tempdir, filename, withAuthentication); 
    }

    /**
     * Milliseconds; the main page uses it for connect and read, the linked detail pages only for
     * read.
     */
    private static int pageTimeout = 5000;
    /**
     * Both link limits are read once, when the class is first loaded, so ZVRobot.config must be
     * set up by then and later changes are not seen.
     */
    private static int tickProfileLinkCount = ZVRobot.config.getTickProfileLinkCount();
    private static int pollOpsLinkCount = ZVRobot.config.getPollOpsLinkCount();
	/**
	 * Failures inside the try block below are printed and swallowed, so the resource copy at the
	 * end still runs after them; errors while opening connections before it propagate to the
	 * caller.
	 */
	private static void fetchPageUsingURL(String page, File tempdir, String filename, boolean withAuthentication) throws Exception {
        if (withAuthentication) {
            // setFollowRedirects is static and affects every HttpURLConnection created afterwards
            // in the process.
            HttpURLConnection.setFollowRedirects(false);
        }

        URL url = null;
        URLConnection urlConnection = null;

        // Follows redirects by hand: each 3xx Location replaces page and a new connection is
        // opened, until a reply without a redirect, whose connection is then kept and read below.
        while (withAuthentication) {

            url = new URL(page);
            urlConnection = url.openConnection();
            // A non-HTTP connection is not checked for redirects; it is kept and read as is.
            if (!(urlConnection instanceof HttpURLConnection)) {
                break;
            }

            HttpURLConnection connection = (HttpURLConnection) urlConnection;
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(pageTimeout);
            connection.setReadTimeout(pageTimeout);

            debugHeaderData(connection);

            String newPage = checkForRedirect(connection);
            if (newPage == null) {
                // Only the last page of the redirect chain gets the login step, which acts only
                // when its path contains "login".
                checkAndDealWithForAzulAuthentication(url, connection);
                break;
            }
            page = newPage;

        }

        // Without authentication the loop never runs, so the connection is opened here.
        if (urlConnection == null) {
            url = new URL(page);
            urlConnection = url.openConnection();
        }

		try
		{
	        urlConnection.setConnectTimeout(pageTimeout);
	        urlConnection.setReadTimeout(pageTimeout);
			// An HTTP error status makes getInputStream throw, which the handlers below report,
			// and nothing is saved then.
			InputStream istream = urlConnection.getInputStream();
			fetchXmlFileFromStream(istream, tempdir, filename, false, false);
			istream.close();
			// When enabled, the saved page is parsed for at most tickProfileLinkCount entries, and each entry gets
			// a detail file and a callee file. With filename "ticks.XML" and a second entry named
			// "a/b", these are "ticks_2_a_b.XML" and "ticks_2_a_b_callee.XML". substring drops
			// exactly four characters.
			if ((0 < tickProfileLinkCount) && page.endsWith("ticks/profile")) {
				File mapped = new File(tempdir,filename);
				if ( !mapped.exists() )
					throw new FileNotFoundException("File, "+mapped.getPath()+" not captured...");
				ArrayList<String[]> links = XMLReader.getTickProfilePageParsed(mapped.getPath(),tickProfileLinkCount);
				for (int ix=0;ix<links.size();ix++) {
					String[] link = links.get(ix);
                    // Tick rows are {tag name, id, method name}, so tag "pc" with id "42" asks for
                    // /pc?id=42 on the configured host and port once the placeholders are filled
                    // in.
                    String altPage = "http://${HOST}:${PORT}/"+link[0]+"?id="+link[1];
					String path = ZVRobot.config.substituteVariables(altPage);
                    String calleePath = path + "&view=callee";
                    url = new URL(path);
                    URLConnection connection = url.openConnection();
                    connection.setReadTimeout(pageTimeout);
                    try {
                        InputStream newstream = connection.getInputStream();
                        // A missing detail page only prints a message; any other error leaves the
                        // loop for the outer handlers and skips the remaining entries.
                        fetchXmlFileFromStream(newstream, tempdir, filename.substring(0,filename.length()-4)+"_"+(ix+1)+"_"+fileNamePart(link[2])+".XML", false, false);
                        newstream.close();
                    } catch (FileNotFoundException fnf) {
                        System.err.println("Couldn't fetch \"" + path + "\"");
                    }

                    /* In addition, get its callee stats */
                    url = new URL(calleePath);
                    URLConnection calleeConnection = url.openConnection();
                    calleeConnection.setReadTimeout(pageTimeout);
                    try {
                        InputStream newstream = calleeConnection.getInputStream();
                        fetchXmlFileFromStream(newstream, tempdir, filename.substring(0,filename.length()-4)+"_"+(ix+1)+"_"+fileNamePart(link[2])+"_callee.XML", false, false);
                        newstream.close();
                    } catch (FileNotFoundException fnf) {
                        System.err.println("Couldn't fetch \"" + calleePath + "\"");
                    }
				}
			} else if ((0 < pollOpsLinkCount) && page.endsWith("poll_ops")) {
				// Works like the tick branch, but takes the page from element 1 and the id from
				// element 0 of each row and fetches no callee view.
				File mapped = new File(tempdir,filename);
				if ( !mapped.exists() )
					throw new FileNotFoundException("File, "+mapped.getPath()+" not captured...");
				ArrayList<String[]> links = XMLReader.getPollOpsPageParsed(mapped.getPath(),pollOpsLinkCount);
				for (int ix=0;ix<links.size();ix++) {
					String[] link = links.get(ix);
                    String altPage = "http://${HOST}:${PORT}/"+link[1]+"?id="+link[0];
					String path = ZVRobot.config.substituteVariables(altPage);
                    url = new URL(path);
                    URLConnection connection = url.openConnection();
                    connection.setReadTimeout(pageTimeout);
                    try {
                        InputStream newstream = connection.getInputStream();
                        fetchXmlFileFromStream(newstream, tempdir, filename.substring(0,filename.length()-4)+"_"+(ix+1)+"_"+fileNamePart(link[2])+".XML", false, false);
                        newstream.close();
                    } catch (FileNotFoundException fnf) {
                        System.err.println("Couldn't fetch \"" + path + "\"");
                    }
				}
			}
		} catch (SocketTimeoutException ste) {
			// url holds the most recently opened address, so the message names the request that
			// timed out.
			System.out.println(new Date()+" | "+ste.getMessage() + " -- " + url );
		} catch (Exception ex) {
			ex.printStackTrace();
		}
        // Runs even after a failed fetch, so resources queued so far are still copied.
        fetchFiles2Download(tempdir);
    }

    /**
     * Finds the jar holding ZVRobot from its resource URL, e.g.
     * "jar:file:/opt/z.jar!/com/lanmeno/ZVRobot.class" gives "/opt/z.jar". Running outside a jar ends
     * the program.
     */
    public static void fetchFiles2Download(File tempdirectory) {
        // "class com.lanmeno.ZVRobot" from toString becomes "/com/lanmeno/ZVRobot.class".
        String resourcePath = "/"+(ZVRobot.class.toString())
                                 .replaceAll("^class\\p{javaWhitespace}","")
                                 .replaceAll("\\.","/")
                                 .concat(".class");

        // The leading slash makes this an absolute lookup, so it finds ZVRobot.class through the
        // config class's loader.
        String path = ZVRobot.config.getClass().getResource(resourcePath).toString();
        String prfx = "^jar:file:";
        String suff = "!/.+class$";

        if(path.matches(prfx+".+"+suff)) {
            path = path.replaceAll(prfx,"").replaceAll(suff,"");
        } else {
            System.err.println("ZVRobot: ERROR - Could not determine the name and location of the jar-package");
            System.exit(1);
        }
        /* Open the enclosing jar as the package for ZVRobot */
        JarFile jarConf = null;
        try {
            jarConf = new JarFile(path);
        } catch (IOException e) {
            System.err.println("ZVRobot: ERROR - Could not open the package : "+path);
            e.printStackTrace();
            System.exit(1);
        }
        /* Cycle through files to download and fetch them
         */
        String fileName;
        // poll removes each name as it is handled; names queued while this loop runs are picked up
        // by the same loop.
        while ((fileName = files2download.poll()) != null) {
            InputStream             stream = null;
            String                  dir = "etc/arta";
            String                  pcs = dir+"/pics";
            String                  outputDirName = "ZVRobot";
            String                  pic = "pics";
            String                  entryPath;
            // gif files sit under etc/arta/pics in the jar and everything else under etc/arta, so
            // "a.gif" is read from etc/arta/pics/a.gif.
            if (fileName.toLowerCase().endsWith("gif")) {
                entryPath = pcs+"/"+fileName;
            } else {
                entryPath = dir+"/"+fileName;
            }
            try {
                if (jarConf.getEntry(entryPath) == null) { // not bundled: the page goes without it
                    System.err.println("ZVRobot: ERROR - Not in the package: "+entryPath);
                    continue;
                }
                stream = jarConf.getInputStream(jarConf.getEntry(entryPath));
                File outputDir = new File(tempdirectory,outputDirName);
                // The layout matches the links written by adjustPathFilename: stylesheets and css
                // go to tempdir/ZVRobot, gifs to tempdir/ZVRobot/pics. These directories must
                // already exist. Copied stylesheets are scanned again and may queue more names for
                // this loop.
                if (fileName.toLowerCase().endsWith("xsl") ||
                    fileName.toLowerCase().endsWith("css")) {
                    fetchXmlFileFromStream(stream,outputDir,fileName,true,false);
                } else if (fileName.toLowerCase().endsWith("gif")) {
                    outputDir = new File(outputDir, pic);
                    fetchBinaryFileFromStream(stream,outputDir,fileName,true);
                } else {
                    fetchBinaryFileFromStream(stream,outputDir,fileName,true);
                }
                stream.close();
            } catch (FileNotFoundException e) {
                // Any failure while copying a bundled file ends the program.
                System.err.println("ZVRobot: ERROR - Unable to open file: "+entryPath);
                e.printStackTrace();
                System.exit(1);
            } catch (IOException e) {
                System.err.println("ZVRobot: ERROR - IO exception while processing: "+entryPath);
                e.printStackTrace();
                System.exit(1);
            } catch (Exception e) {
                System.err.println("ZVRobot: ERROR - Exception while processing: "+entryPath);
                e.printStackTrace();
                System.exit(1);
            }

        }
        try {
            jarConf.close();
        } catch (IOException e) {
        }
    }


    private static void fetchPageUsingHttpClient(String page, File tempdir, String filename) throws Exception {
    }

    /**
     * Turns both slash kinds and the platform separator into underscores, e.g.
     * "java/lang/String.foo" becomes "java_lang_String.foo"; a null name is returned as null, and
     * string concatenation then writes "null" into the file name.
     */
    private static String fileNamePart(String name) {
        if (name == null) {
            return name;
        }
        return name.replace('/', '_').replace('\\', '_').replace(File.separatorChar, '_');
    }


    /**
     * Treats codes 300 to 349 as redirects and returns their Location header; any other code, or a
     * failure reading the response, gives null, which the caller takes as no redirect.
     */
    private static String checkForRedirect(HttpURLConnection connection) {
        int rc = 0;
        String newPath = null;
        try {
            rc = connection.getResponseCode();
            if ((300 <= rc) && (rc < 350)) {
                newPath = connection.getHeaderField("Location");
            }
        } catch (Exception e) {
        }
        return newPath;
    }


    /**
     * For a path containing "login", posts the page's query plus the configured user name and
     * password as a form to /process_login on the same host and port, then reads and discards the
     * reply; it returns null in every case.
     */
    private static String checkAndDealWithForAzulAuthentication(URL url, HttpURLConnection connection) {

        String path = url.getPath();
        String outData = url.getQuery() + "&username="
                                        + ZVRobot.config.getUser()
                                        + "&password="
                                        + ZVRobot.config.getPassword();

        if (path.contains("login")) {
            try {
                HttpURLConnection httpCon = (HttpURLConnection) new URL(url.getProtocol() + "://"
                                                      + url.getHost() + ":"
                                                      + url.getPort() + "/process_login"
                        ).openConnection();

                httpCon.setRequestMethod("POST");
                httpCon.setRequestProperty("Content-Length",
                                           Integer.toString(outData.getBytes().length));
                httpCon.setUseCaches(false);
                httpCon.setDoInput(true);
                httpCon.setDoOutput(true);

                // write out form parameters
                DataOutputStream printout = new DataOutputStream(httpCon.getOutputStream());
                printout.writeBytes(outData);
                printout.flush();
                printout.close();

                // read and discard the response
                BufferedReader httpin = new BufferedReader(new InputStreamReader(httpCon.getInputStream()));
                String str;
                while (null != (str = httpin.readLine())) {
                }
                httpin.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * When dbug is non-zero, prints every response header followed by the request method, status
     * code and message.
     */
    private static void debugHeaderData(HttpURLConnection connection) {
        int                         dbug = 0;
        String                      key = null;
        String                      val = null;
        if (dbug != 0) {
            System.out.println("****:");
            int i=0;
            do {
                key = connection.getHeaderFieldKey(i);
                val = connection.getHeaderField(i++);
                System.out.println("DEBUG: "+key+" : "+val);
            } while (key != null || val != null);
            try {
                System.out.println("DEBUG method --> "+connection.getRequestMethod());
                System.out.println("DEBUG code --> "+connection.getResponseCode());
                System.out.println("DEBIG Mesg --> "+connection.getResponseMessage());
            } catch (Exception e) {
            }
        }
    }
}
