/*
 * Signs and verifies with SHA256withRSA, and encrypts and decrypts with PKCS#1 v1.5 padding one
 * block at a time. initKeyFile must run first, because every other public method uses the keys and
 * the keySize it sets. The block sizes come from that keySize, not from the key, so the caller
 * must pass the key's real modulus length in bits. encode and decode add or strip the Base64
 * wrapping on each public method's result or input.
 */
package com.brinofen.qpay.cmbc.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Scanner;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;

//RSA 签名、验签、加密、解密：用自己的私钥签名和解密，用对方的公钥验签和加密
//base64 为 true 时，签名和密文是 encoding 编码的一行 Base64 文本，否则是原始字节
public class RSAHelper {
	
	private PrivateKey privateKey;
	
	private PublicKey publicKey;
	
	/**
	 * Bits; for example 1024 gives 117-byte plaintext blocks and 128-byte ciphertext blocks.
	 */
	private int keySize;
	
	// 私钥：PKCS#8 PEM（BEGIN PRIVATE KEY），公钥：X.509 PEM（BEGIN PUBLIC KEY）
	public void initKeyFile(InputStream privKey, InputStream pubKey, int keySize) throws Exception {
		KeyFactory factory = KeyFactory.getInstance("RSA");
		privateKey = factory.generatePrivate(new PKCS8EncodedKeySpec(readPem(privKey)));
		publicKey = factory.generatePublic(new X509EncodedKeySpec(readPem(pubKey)));
		this.keySize = keySize;
	}
	
	/**
	 * The "\A" delimiter makes next() return the whole stream as one token; an empty stream makes
	 * next() throw. Closing the Scanner also closes the stream that was passed in.
	 */
	private static byte[] readPem(InputStream in) {
		Scanner scanner = new Scanner(in, "US-ASCII");
		String pem = scanner.useDelimiter("\\A").next();
		scanner.close();
		// The regex removes the "-----BEGIN ...-----" and "-----END ...-----" markers, and
		// decodeBase64 skips the line breaks left between the Base64 lines.
		return Base64.decodeBase64(pem.replaceAll("-----[^-]*-----", ""));
	}
	
	public byte[] signRSA(byte[] data, boolean base64, String encoding) throws Exception {
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(privateKey);
		signature.update(data);
		// The signature is as long as the modulus, for example 128 bytes for a 1024-bit key,
		// before any Base64 wrapping.
		return encode(signature.sign(), base64, encoding);
	}
	
	public boolean verifyRSA(byte[] data, byte[] sign, boolean base64, String encoding) throws Exception {
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initVerify(publicKey);
		signature.update(data);
		// When base64 is true, sign is decoded from Base64 before the check.
		return signature.verify(decode(sign, base64, encoding));
	}
	
	// 分段加密，每段 keySize/8-11 字节
	public byte[] encryptRSA(byte[] data, boolean base64, String encoding) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		// The 11 bytes are the PKCS#1 v1.5 padding overhead. For a 2048-bit key, 300 bytes become
		// blocks of 245 and 55 bytes, which give two 256-byte ciphertext blocks, 512 bytes in all.
		// Empty data gives empty output.
		return encode(doBlocks(cipher, data, keySize / 8 - 11), base64, encoding);
	}
	
	// 分段解密，每段 keySize/8 字节
	public byte[] decryptRSA(byte[] data, boolean base64, String encoding) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, privateKey);
		// Base64 is removed first, so the block size of keySize/8 applies to the raw ciphertext.
		return doBlocks(cipher, decode(data, base64, encoding), keySize / 8);
	}
	
	private static byte[] doBlocks(Cipher cipher, byte[] data, int blockSize) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < data.length; i += blockSize) {
			// Each doFinal handles one block and resets the cipher for the next one; the last
			// block takes whatever remains.
			out.write(cipher.doFinal(data, i, Math.min(blockSize, data.length - i)));
		}
		return out.toByteArray();
	}
	
	private static byte[] encode(byte[] bytes, boolean base64, String encoding) throws Exception {
		// When base64 is false, encoding is not used and the bytes come back as they are.
		return base64 ? Base64.encodeBase64String(bytes).getBytes(encoding) : bytes;
	}
	
	private static byte[] decode(byte[] bytes, boolean base64, String encoding) throws Exception {
		return base64 ? Base64.decodeBase64(new String(bytes, encoding)) : bytes;
	}
}
