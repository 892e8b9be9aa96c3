/*
 * Generates RSA key pairs and wraps their DER encodings, PKCS#8 for private keys and X.509 for
 * public keys, in the PEM markers that RSAHelper strips when it reads them.
 */
package com.brinofen.qpay.cmbc.util;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.apache.commons.codec.binary.Base64;

//Test helper: RSA key pairs as the PEM text that openssl writes
public class TestKeys {
	
	public static KeyPair generate(int keySize) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(keySize);
		return generator.generateKeyPair();
	}
	
	public static String pem(String type, byte[] der) {
		// Base64(64) writes 64-character lines, each ending in a line separator, so the END marker
		// always starts its own line.
		return "-----BEGIN " + type + "-----\n" + new Base64(64).encodeToString(der) + "-----END " + type + "-----\n";
	}
	
	public static String write(File dir, String name, String type, byte[] der) throws Exception {
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(pem(type, der).getBytes("US-ASCII"));
		out.close();
		// Returns the path so that tests can pass it as a key-file argument or open it again; an
		// existing file of that name is overwritten.
		return file.getPath();
	}
}
