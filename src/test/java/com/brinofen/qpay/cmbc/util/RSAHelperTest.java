/*
 * Round-trips 300 bytes through 1024-bit block encryption and checks the expected sizes. For 1024
 * bits the blocks are 117, 117 and 66 bytes, which gives three 128-byte ciphertext blocks. It then
 * checks that a signature verifies and fails after one bit is flipped.
 */
package com.brinofen.qpay.cmbc.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.util.Arrays;

import org.junit.Test;

public class RSAHelperTest {
	
	@Test
	public void longMessageComesBackWholeAndChangedSignatureFails() throws Exception {
		KeyPair pair = TestKeys.generate(1024);
		RSAHelper rsa = new RSAHelper();
		rsa.initKeyFile(new ByteArrayInputStream(TestKeys.pem("PRIVATE KEY", pair.getPrivate().getEncoded()).getBytes("US-ASCII")),
				new ByteArrayInputStream(TestKeys.pem("PUBLIC KEY", pair.getPublic().getEncoded()).getBytes("US-ASCII")), 1024);
		byte[] data = new byte[300];
		Arrays.fill(data, (byte) 'x');
		
		byte[] crypted = rsa.encryptRSA(data, false, "UTF-8");
		assertEquals(3 * 128, crypted.length);
		assertArrayEquals(data, rsa.decryptRSA(crypted, false, "UTF-8"));
		
		byte[] sign = rsa.signRSA(data, false, "UTF-8");
		assertEquals(128, sign.length);
		assertTrue(rsa.verifyRSA(data, sign, false, "UTF-8"));
		// Flipping the low bit of one byte is enough to make verification return false.
		sign[5] ^= 1;
		assertFalse(rsa.verifyRSA(data, sign, false, "UTF-8"));
	}
}
