/*
 * Supplies HTTPS helpers and a passphrase-based AES scheme. ZVRobotSSLSocketFactory wraps another
 * socket factory and passes every socket it creates through configSocket. configSocket enables
 * only TLS protocols and drops cipher suites whose names start with SSL. useTlsSocketFactory
 * installs it as the HttpsURLConnection default, and usePlatformHostnameVerifier installs a
 * verifier that delegates to the default in place at the call. The AES helpers derive a 128-bit
 * key from a SHA-256 digest of the passphrase and emit Base64 with +, / and = percent-escaped, the
 * form Configuration.getPassword decrypts.
 */
package com.lanmeno;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import java.util.Base64;

public class SecuritySupport {

    private static final String copyrightString =
	"Copyright 2013, 2014 Example Vendor, Inc. All Rights Reserved.";

	
    public static class TrustAllCertsManager implements TrustManager, X509TrustManager {
	public X509Certificate[] getAcceptedIssuers() {
	    return null;
	}
	public boolean isServerTrusted(X509Certificate[] certs) {
	    return true;
	}
	public boolean isClientTrusted(X509Certificate[] certs) {
	    return true;
	}
	public void checkServerTrusted(X509Certificate[] certs, String authType)
		throws CertificateException {
	    return;
	}
	public void checkClientTrusted(X509Certificate[] certs, String authType)
		throws CertificateException {
	    return;
	}
    }

    public static class ZVRobotSSLSocketFactory extends SSLSocketFactory {
	private SSLSocketFactory sf;
	/**
	 * If the TLS context cannot be set up, the error is printed and sf stays null.
	 */
	public ZVRobotSSLSocketFactory() {
	    try { 
		// use the platform's default trust managers to check certificates
		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(null, null, new SecureRandom());
		sf = sc.getSocketFactory();
	    } catch (Exception ex) {
                ex.printStackTrace();
	    }
	}
	/**
	 * Wraps a caller-supplied factory instead of building a new TLS context.
	 */
	public ZVRobotSSLSocketFactory(SSLSocketFactory sf) {
	    this.sf = sf;
	}

	/**
	 * Filled from the first socket configured and reused for every later socket, so all sockets
	 * get the suites the first one supported.
	 */
	private String[] configSocketSuites = new String[]{};
	/**
	 * Expects the wrapped factory to return SSLSocket instances; any other socket type causes a
	 * ClassCastException. If no supported protocol starts with TLS, the socket keeps its default
	 * protocols.
	 */
	private synchronized Socket configSocket(final Socket socket) {
	    List<String> protocols = new ArrayList<String>();
	    for ( String protocol : ((SSLSocket) socket).getSupportedProtocols() ) {
		if ( protocol != null && protocol.startsWith("TLS") ) {
		    protocols.add(protocol);
		}
	    }
	    if ( !protocols.isEmpty() ) {
		((SSLSocket) socket).setEnabledProtocols(protocols.toArray(new String[0]));
	    }
	    ((SSLSocket) socket).setUseClientMode(true);
	    // Recomputed only while the cached list is empty, e.g. when filtering removed every suite.
	    if ( configSocketSuites == null || configSocketSuites.length == 0 ) {
		configSocketSuites = ((SSLSocket)socket).getSupportedCipherSuites();
		List<String> list = new ArrayList<String>( Arrays.asList( configSocketSuites ) );
		for ( Iterator<String> iterator = list.iterator(); iterator.hasNext(); ) {
		    String str = iterator.next();
		    if ( str != null && str.startsWith("SSL") ) {
			iterator.remove();
		    }
		}
		configSocketSuites = list.toArray(new String[0]);
	    }
	    if ( configSocketSuites != null && configSocketSuites.length > 0 ) {
		((SSLSocket) socket).setEnabledCipherSuites(configSocketSuites);
	    }
	    return socket;
	}
	@Override
	public Socket createSocket(final Socket socket, final String host, final int port, final boolean autoClose)
		throws IOException {
	    return configSocket( sf.createSocket(socket, host, port, autoClose) );
	}

	@Override
	public String[] getDefaultCipherSuites() {
	    return sf.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
	    return sf.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException,
		UnknownHostException {
	    return configSocket( sf.createSocket(host, port) );
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
	    return configSocket( sf.createSocket(host, port) );
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost,
		int localPort) throws IOException, UnknownHostException {
	    return configSocket( sf.createSocket(host, port, localHost, localPort) );
	}

	@Override
	public Socket createSocket(InetAddress address, int port,
		InetAddress localAddress, int localPort) throws IOException {
	    return configSocket( sf.createSocket(address, port, localAddress, localPort) );
	}
    }

    /**
     * Affects HttpsURLConnection instances created after this call; on failure the error is
     * printed and the previous default stays.
     */
    public static void useTlsSocketFactory() {
	try {
	    HttpsURLConnection.setDefaultSSLSocketFactory( new ZVRobotSSLSocketFactory() );
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }
    /**
     * Captures the default verifier at call time; calling again wraps the earlier wrapper, which
     * gives the same answers.
     */
    public static void usePlatformHostnameVerifier() {
	final HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
	HostnameVerifier hv = new HostnameVerifier() {
	    @Override
	    public boolean verify(String urlHostName, SSLSession session) {
		return platformVerifier.verify(urlHostName, session);
	    }
	};
	HttpsURLConnection.setDefaultHostnameVerifier(hv);
    }
    
    /**
     * Used by password2bytes when no passphrase is given. Values encrypted by the one-argument
     * methods depend on it, so changing it makes existing encrypted entries fail to decrypt.
     */
    private static String DEFAULTSECONDARYPASSWORD="CHANGE_ME_SECONDARY_PASSWORD";
    /**
     * Fills size bytes by cycling the 32-byte SHA-256 digest of the passphrase's platform-default
     * encoding. Size 16 takes the first 16 digest bytes; size 40 would repeat bytes 0 to 7 at the
     * end.
     */
    private static byte[] password2bytes(String passwd, int size) {
	if ( passwd == null ) {
	    passwd = DEFAULTSECONDARYPASSWORD;
	}
	byte[] keybuffer = new byte[ size ];
	try {
	    MessageDigest digest = MessageDigest.getInstance("SHA-256");
	    digest.update(passwd.getBytes());
	    byte[] rawdata = digest.digest();
	    for ( int i=0, j=0; i < keybuffer.length; i++ ) {
		keybuffer[i] = rawdata[j++];
		if ( j >= rawdata.length ) j=0;
	    }
	} catch ( NoSuchAlgorithmException ex ) {
	    ex.printStackTrace();
	}
	return keybuffer;
    }
    /**
     * 16 key bytes select AES-128.
     */
    private static SecretKeySpec password2aeskey(String pwd) {
	byte[] key = password2bytes(pwd, 16);
	return new SecretKeySpec(key, "AES");
    }
    
    /**
     * Uses the provider's default AES mode and padding, which aesDecoder must match. On any
     * failure the plaintext is returned unchanged. Example: Base64 ab+/== is written as
     * ab%2B%2F%3D%3D.
     */
    private static String aesEncoder(String secret, String passwd) {
	SecretKeySpec key = password2aeskey(passwd);
	try {
	    Cipher cipher = Cipher.getInstance("AES");
	    cipher.init(Cipher.ENCRYPT_MODE, key);
	    byte[] encrypted = cipher.doFinal(secret.getBytes());
	    String encoded = Base64.getEncoder().encodeToString(encrypted);
	    return encoded.replaceAll("\\s","").replaceAll("\\+","%2B").replaceAll("/", "%2F").replaceAll("=","%3D");
	} catch ( Exception ex ) {
	    ex.printStackTrace();
	}
	return secret;
    }

    /**
     * Undoes the percent-escapes before Base64 decoding. On failure it returns the unescaped input
     * instead of throwing, and callers receive that as if it were plaintext.
     */
    private static String aesDecoder(String secret, String passwd) {
	SecretKeySpec key = password2aeskey(passwd);
	try {
	    Cipher cipher = Cipher.getInstance("AES");
	    cipher.init(Cipher.DECRYPT_MODE, key);
	    secret = secret.replaceAll("%2B","+").replaceAll("%2F", "/").replaceAll("%3D", "=");
	    byte[] decodedsecret = Base64.getDecoder().decode(secret);
	    byte[] decryptedsecret = cipher.doFinal( decodedsecret );
	    return new String(decryptedsecret);
	} catch ( Exception ex ) {
	    ex.printStackTrace();
	}
	return secret;
    }

    public static String encryptAES(String secret, String passwd) {
	return aesEncoder(secret, passwd);
    }

    public static String decryptAES(String secret, String passwd) {
	return aesDecoder(secret, passwd);
    }

    /**
     * A null passphrase makes password2bytes use the built-in default, the same one
     * decryptAES(String) uses.
     */
    public static String encryptAES(String secret) {
	return encryptAES(secret, null);
    }

    public static String decryptAES(String secret) {
	return decryptAES(secret, null);
    }
    
    /**
     * Prints the argument, its encrypted form and the round-trip result; with no argument it
     * prints usage and exits with status 0.
     */
    public static void main(String [] args) {
	if ( args.length <= 0 ) {
	    System.out.println("Usage: java " + SecuritySupport.class.getName() + " passwd");
	    System.exit(0);
	}
	String passwd = args[0];
	System.out.println("Password  : " + passwd);
	String encrypted = encryptAES(passwd);
	System.out.println("Encrypted : " + encrypted);
	System.out.println("Decrypted : " + decryptAES(encrypted));
    }
}
