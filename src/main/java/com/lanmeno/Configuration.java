/*
 * Reads a Java properties file once at construction and answers settings by scanning its keys for
 * fixed prefixes such as ZVRobotThreads, ZVRobotVars or ZVRobotPage. Keys under ZVRobotVars lose
 * that prefix and are cached in one map. That map feeds the ${name} substitution in URLs and the
 * TickProfilePage and PollOpsPage sub-maps, each also built once and cached. Numeric getters fall
 * back to a fixed default when no key parses, and the password getter passes encrypted values to
 * SecuritySupport. getZVRobotObject turns one whitespace-separated page line into a ZVRobot.
 */
package com.lanmeno;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Configuration {

    private static final String copyrightString =
	"Copyright 2013, 2014 Example Vendor, Inc. All Rights Reserved.";

    private String filename;
    private Properties prop;
    private Map<String,String> variables;
    private Map<String,String> tickProfVars = null;
    private Map<String,String> pollOpsVars = null;

    /**
     * A missing path or a directory leaves the properties empty, which available() reports; load
     * errors are printed rather than thrown.
     */
    public Configuration(String filename) {
	this.filename = filename;
	prop = new Properties();
	File f = new File(this.filename);
	try {
	    if (f.exists() && f.isFile()) {
		FileInputStream in = new FileInputStream(f);
		prop.load(in);
		in.close();
	    }
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }

    public boolean available() {
	return prop.size() != 0;
    }

    /**
     * Returns the first ZVRobotThreads key whose value parses as a positive int, else 1. Keys come
     * in hash order, so with several such keys the winner is not fixed. Values are parsed
     * untrimmed, so a trailing blank makes a value fail and be skipped.
     */
    public synchronized int getNumThreads() {
	for (Object key : prop.keySet()) {
	    if (key.toString().startsWith("ZVRobotThreads")) {
		String value = (String) prop.get(key);
		try {
		    int num = Integer.parseInt(value);
		    if (num > 0) {
			return num;
		    }
		} catch (Exception ex) {
		}
	    }
	}
	return 1;
    }

    /**
     * Built once from getVariables() and returned as that same cached map. Example: property
     * ZVRobotVars.TickProfilePage.FETCHCOUNT=5 becomes variable TickProfilePage.FETCHCOUNT and
     * here key FETCHCOUNT with value 5.
     */
    public synchronized Map<String,String> getTickProfilePageVars() {
	if (tickProfVars != null) {
	    return tickProfVars;
	}
	tickProfVars = new HashMap<String,String>();
	Map<String,String> env = getVariables();
	for (String var : env.keySet()) {
	    Pattern pattern = Pattern.compile("^TickProfilePage\\.(.*)");
	    Matcher matcher = pattern.matcher(var);
	    if (matcher.find()) {
		String key = matcher.group(1);
		String value = env.get(var);
		tickProfVars.put(key, value);
	    }
	}
	return tickProfVars;
    }

    /**
     * A missing or unparsable FETCHCOUNT gives 0, and negatives are clamped to 0; e.g. 12 gives 12
     * and -3 gives 0.
     */
    public synchronized int getTickProfileLinkCount() {
        int max = 0;
	String countString = getTickProfilePageVars().get("FETCHCOUNT");
	if (countString != null) {
	    try {
		max = Integer.parseInt(countString);
		if (max < 0) {
		    max = 0;
		}
	    } catch (Exception ex) {
		max = 0;
	    }
	}
	return max;
    }

    /**
     * Same scheme as getTickProfilePageVars for variables starting with PollOpsPage.; the cache is
     * never rebuilt once filled.
     */
    public synchronized Map<String,String> getPollOpsPageVars() {
	if (pollOpsVars != null) {
	    return pollOpsVars;
	}
	pollOpsVars = new HashMap<String,String>();
	Map<String,String> env = getVariables();
	for (String var : env.keySet()) {
	    Pattern pattern = Pattern.compile("^PollOpsPage\\.(.*)");
	    Matcher matcher = pattern.matcher(var);
	    if (matcher.find()) {
		String key = matcher.group(1);
		String value = env.get(var);
		pollOpsVars.put(key, value);
	    }
	}
	return pollOpsVars;
    }

    /**
     * Same clamping as getTickProfileLinkCount, reading FETCHCOUNT from the PollOpsPage variables.
     */
    public synchronized int getPollOpsLinkCount() {
        int max = 0;
	String countString = getPollOpsPageVars().get("FETCHCOUNT");
	if (countString != null) {
	    try {
		max = Integer.parseInt(countString);
		if (max < 0) {
		    max = 0;
		}
	    } catch (Exception ex) {
		max = 0;
	    }
	}
	return max;
    }

    /**
     * Cached on first call. replaceFirst removes ZVRobotVars plus any dots right after it, so
     * ZVRobotVars.host becomes host.
     */
    private synchronized Map<String,String> getVariables( ) {
	if (variables != null) {
	    return variables;
	}

	variables = new HashMap<String,String>();
	for (Object key1 : prop.keySet()) {
	    String key = key1.toString();
	    if (key.startsWith("ZVRobotVars")) {
		String newk = key.replaceFirst("ZVRobotVars\\.*", "");
		String newv = (String) prop.get(key);
		variables.put(newk, newv);
	    }
	}
	return variables;
    }

    /**
     * Unlike the cached maps, this builds a fresh map on every call.
     */
    public synchronized Map<String,String> getPrefetchConfigs() {
	HashMap<String,String> m = new HashMap<String,String>();
	for (Object key1 : prop.keySet()) {
	    String key = key1.toString();
	    if (key.startsWith("ZVRobotPrefetchPage")) {
		String newk = key.replaceFirst("ZVRobotPrefetchPage\\.*", "");
		String newv = (String) prop.get(key);
		m.put(newk, newv);
	    }
	}
	return m;
    }

    /**
     * Takes the trimmed value of the first ZVRobotRestPeriod key holding a positive int. A
     * non-number is reported on standard output, while zero or negative values are skipped
     * silently; the default is 0.
     */
    public synchronized int getRestPeriod() {
	for (Object key1 : prop.keySet()) {
	    String key = key1.toString();
	    if (key.startsWith("ZVRobotRestPeriod")) {
		String value = ((String) prop.get(key)).trim();
		try {
		    int m = Integer.parseInt(value);
		    if (m > 0) {
			return m;
		    }
		} catch (Exception ex) {
                    System.out.println("Unknown Rest Period = " + value);
		}
	    }
	}
	return 0;
    }

    /**
     * Same search as getRestPeriod, but parse failures are silent and the default is -1, distinct
     * from any accepted value since only positive ones are returned.
     */
    public synchronized int getTimeout() {
	for (Object key1 : prop.keySet()) {
	    String key = key1.toString();
	    if (key.startsWith("ZVRobotTimeout")) {
		String value = ((String) prop.get(key)).trim();
		try {
		    int m = Integer.parseInt(value);
		    if (m > 0) {
			return m;
		    }
		} catch (Exception ex) {
		}
	    }
	}
	return -1;
    }
    /**
     * Stops at the first ZVRobotUser key met in hash order; with none the result is NOUSER.
     */
    public synchronized String getUser() {
	String user = "NOUSER";
	for (Object key1 : prop.keySet()) {
	    String key = key1.toString();
	    if (key.startsWith("ZVRobotUser")) {
		user = (String) prop.get(key);
		if (user == null) {
		    user = "";
		}
		break;
	    }
	}
	return user.trim();
    }
    private String NOPASS = "NOPASSWORD-SECURITYNOTINUSE";
    /**
     * ZVRobotPasswordClear must be tested first because ZVRobotPassword is a prefix of it and
     * would otherwise send the clear value to decryption. An encrypted entry wins over a clear
     * one; with neither, the NOPASS sentinel is returned.
     */
    public synchronized String getPassword() {
	String pass = null;
	String cleartext = null;
	for (Object key1 : prop.keySet()) {
	    String key = key1.toString();
	    if (key.startsWith("ZVRobotPasswordClear")) {
                String value = (String) prop.get(key);
                if (value == null) {
                    value = "";
                }
                cleartext = value.trim();
            } else if (key.startsWith("ZVRobotPassword")) {
                String value = (String) prop.get(key);
                if (value == null) {
                    value = "";
                }
		// On failure decryptAES returns its input with the %-escapes undone instead of throwing.
		pass = SecuritySupport.decryptAES(value.trim());
	    }
	}
	if (pass != null) {
	    return pass;
	} else if (cleartext != null) {
	    return cleartext;
	} else {
	    return NOPASS;
	}
    }
    /**
     * A configured password equal to the sentinel string also counts as no security.
     */
    public synchronized boolean isSecurityInUse() {
	return !getPassword().equals(NOPASS);
    }
    /**
     * Only checks that the class can be loaded; a missing class prints its stack trace and yields
     * false.
     */
    public synchronized boolean  isHttpClientInUse() {
	String httpclient = "org.apache.commons.httpclient.HttpClient";
	try {
	    Class.forName(httpclient);
	    return true;
	} catch (ClassNotFoundException e) {
	    e.printStackTrace();
	    return false;
	}
    }

    public synchronized Map<String,String> getConfigs() {
	HashMap<String,String> m = new HashMap<String,String>();
	for (Object key1 : prop.keySet()) {
	    String key = key1.toString();
	    if (key.startsWith("ZVRobotPage")) {
		String newk = key.replaceFirst("ZVRobotPage\\.*", "");
		String value = (String) prop.get(key);
		m.put(newk, value);
	    }
	}
	return m;
    }

    public String substituteVariables(String url) {
	Map<String,String> env = getVariables();
	for (String var : env.keySet()) {
	    String match = "${" + var + "}";
	    url = url.replace(match, env.get(var));
	}
	return url;
    }

    public static ZVRobot getZVRobotObject(String outputdir, String datafilename, String pageConfig) {
	String[] words = pageConfig.split("\\s+");
	int limit = words.length;
	String url = null;
	String interval = "60";
	String totalCount = "-1";
	if (limit >= 1) {
	    url = words[0];
	}
	if (limit >= 2) {
	    interval = words[1];
	}
	if (limit >= 3) {
	    totalCount = words[2];
	}
	
	if (url != null) {
	    return new ZVRobot(url, outputdir, datafilename, interval, totalCount);
	}
	return null;
    }
}
