/*
 * Stores each value as Base64 of a 16-byte random IV followed by the AES/CBC ciphertext, in a
 * private SharedPreferences file. put and getString both map the caller's name through toKey, so a
 * value can only be read back by an instance with the same secure key and the same encryptKeys
 * setting. A different key or setting makes getString return null rather than throw.
 */
package org.belrito.mobilelinkcore.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Strings kept AES-encrypted in a SharedPreferences file. The AES key is the SHA-256 of the
 * secure key; each value carries its own random IV. With encryptKeys the entry names are hashed.
 */
public class SecurePreferences {

	private static final String TAG = "SecurePreferences";
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final SharedPreferences mPrefs;
	private final SecretKeySpec mKey;
	private final boolean bEncryptKeys;

	public SecurePreferences(Context context, String preferenceName, String secureKey, boolean encryptKeys) {
		mPrefs = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		// SHA-256 always yields 32 bytes, so this is an AES-256 key whatever the length of
		// secureKey.
		mKey = new SecretKeySpec(sha256(secureKey.getBytes(UTF8)), "AES");
		bEncryptKeys = encryptKeys;
	}

	public void put(String key, String value) {
		// A null value deletes the entry instead of storing it, so getString then returns null for
		// that name.
		if (value == null) {
			mPrefs.edit().remove(toKey(key)).commit();
			return;
		}
		try {
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(iv));
			byte[] enc = cipher.doFinal(value.getBytes(UTF8));
			// The IV fills bytes 0 to 15 and the ciphertext follows; getString splits at the same
			// 16-byte offset. For example, a 5-byte value pads to one 16-byte block, so 32 bytes
			// are stored before Base64.
			byte[] out = Arrays.copyOf(iv, iv.length + enc.length);
			System.arraycopy(enc, 0, out, iv.length, enc.length);
			mPrefs.edit().putString(toKey(key), Base64.encodeToString(out, Base64.NO_WRAP)).commit();
		} catch (Exception e) {
			// Failures are only logged, and commit has not run, so any earlier stored value is
			// left as it was.
			Log.e(TAG, "put failed: " + e);
		}
	}

	/**
	 * Returns null when the entry is absent or cannot be decrypted with this key.
	 */
	public String getString(String key) {
		String stored = mPrefs.getString(toKey(key), null);
		if (stored == null)
			return null;
		try {
			byte[] in = Base64.decode(stored, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			// The IV is read from the first 16 bytes; a stored string that decodes to fewer bytes
			// throws here and yields null through the catch.
			cipher.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(in, 0, 16));
			return new String(cipher.doFinal(in, 16, in.length - 16), UTF8);
		} catch (Exception e) {
			Log.e(TAG, "getString failed: " + e);
			return null;
		}
	}

	private String toKey(String key) {
		// A hashed name is the 44-character Base64 of a 32-byte digest, and the same plain name
		// always maps to the same stored name.
		return bEncryptKeys ? Base64.encodeToString(sha256(key.getBytes(UTF8)), Base64.NO_WRAP) : key;
	}

	private static byte[] sha256(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
