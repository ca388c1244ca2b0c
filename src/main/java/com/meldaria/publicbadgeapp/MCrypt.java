package com.meldaria.publicbadgeapp;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts what the app posts to the server with AES in CBC mode, under the key and IV that the
 * server shares.
 */
public class MCrypt
{
	public static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	public static final byte[] KEY = "pB4dg3-k3y-2013!".getBytes();
	/**
	 * The IV must be 16 bytes, the AES block size, or init throws.
	 */
	public static final byte[] IV = "fedcba9876543210".getBytes();

	public byte[] encrypt(byte[] data) throws Exception
	{
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
		// PKCS5 padding always adds 1 to 16 bytes. For example, 20 input bytes give 32 output
		// bytes and 16 give 32.
		return cipher.doFinal(data);
	}
}
