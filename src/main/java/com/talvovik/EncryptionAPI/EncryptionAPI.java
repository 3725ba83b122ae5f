package com.talvovik.EncryptionAPI;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

// Symmetric decryption of the secrets stored in the database (AES, zero padded blocks).
// The key is derived from the key string the caller passes; the caller cuts the result
// to the plain length that is stored beside the cipher text.
public class EncryptionAPI
{
	SecretKeySpec secretKey = null;

	public void Initialize(String key)
	{
		try
		{
			// The key is the first 16 bytes of the SHA-256 digest of the UTF-8 key string, so any
			// key string gives an AES-128 key.
			byte[] keyDigest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
			secretKey = new SecretKeySpec(Arrays.copyOf(keyDigest, 16), "AES");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public String decrypt(byte[] encryptedText)
	{
		try
		{
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, secretKey);
			// NoPadding requires a multiple of 16 bytes and keeps the zero fill; ISO-8859-1 maps
			// each byte to one char, so callers can cut by byte length.
			return new String(cipher.doFinal(encryptedText), StandardCharsets.ISO_8859_1);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// Any failure is printed and yields an empty string.
		return "";
	}
}
