/*
 * Keeps encrypted name/value pairs in a hidden file on external storage, named after the package.
 * For example, package com.example.app uses "<external storage>/.com_example_app". Both name and
 * value are DES-encrypted with the caller's key and then Base64-encoded. The encoded name serves
 * as the map key, so a lookup works only if encrypting the same name under the same key gives the
 * same text. Each get, set and del first reloads the whole static map from the file. set and del
 * then rewrite the file from the map, which makes the file the shared state.
 */
package com.lorrelio.android.device;

import android.app.Activity;
import android.os.Environment;
import android.util.Base64;

import com.lorrelio.android.AppContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class FakeKeyChain {
	/**
	 * Only a cache of the file: generateKeyChainInfo clears and refills it on every access.
	 */
	public static HashMap<String, String> _keychainMap = new HashMap<String, String>();

	/**
	 * Returns null instead of throwing when encryption fails. DESKeySpec needs at least 8 key
	 * bytes and uses the first 8, so a shorter key ends here.
	 */
	public static byte[] doEncode(byte[] bytP, byte[] sk) {
		byte[] encodedata = null;

		try {
			DESKeySpec dks = new DESKeySpec(sk);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey securekey = keyFactory.generateSecret(dks);

			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.ENCRYPT_MODE, securekey);
			encodedata = cipher.doFinal(bytP);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return encodedata;
	}

	/**
	 * Inverse of doEncode under the same key; null on any failure, such as a wrong key or bad
	 * padding.
	 */
	public static byte[] doDecode(byte[] bytP, byte[] sk) {
		byte[] decodedata = null;

		try {
			DESKeySpec dks = new DESKeySpec(sk);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey securekey = keyFactory.generateSecret(dks);

			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.DECRYPT_MODE, securekey);
			decodedata = cipher.doFinal(bytP);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return decodedata;
	}

	/**
	 * Returns the decrypted value, or null when the name is absent or any step fails.
	 */
	public static byte[] get(byte[] name, byte[] k) {
		byte[] decodeValue = null;
		generateKeyChainInfo();

		try {
			byte[] encodedata = doEncode(name, k);
			String encodeName = new String(Base64.encode(encodedata,
					Base64.DEFAULT), "UTF-8");

			if (_keychainMap.containsKey(encodeName) == false) {
			} else {
				String tmpValue = _keychainMap.get(encodeName);
				byte[] cipherValue = Base64.decode(
						tmpValue.getBytes("UTF-8"), Base64.DEFAULT);
				decodeValue = doDecode(cipherValue, k);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return decodeValue;
	}

	/**
	 * Overwrites any existing entry for the name. The return value is the outcome of rewriting the
	 * file, so false means the new pair may exist only in memory.
	 */
	public static boolean set(byte[] name, byte[] value, byte[] k) {
		boolean rc = false;
		generateKeyChainInfo();

		try {
			byte[] encodedata = doEncode(name, k);
			String encodeName = new String(Base64.encode(encodedata,
					Base64.DEFAULT), "UTF-8");

			encodedata = doEncode(value, k);
			String encodeValue = new String(Base64.encode(encodedata,
					Base64.DEFAULT), "UTF-8");
			_keychainMap.put(encodeName, encodeValue);
			rc = commitKeyChainInfo();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return rc;
	}

	/**
	 * Returns false when the name is not stored, so nothing is written in that case.
	 */
	public static boolean del(byte[] name, byte[] k) {
		boolean rc = false;
		generateKeyChainInfo();
		try {

			byte[] encodedata = doEncode(name, k);
			String encodeName = new String(Base64.encode(encodedata,
					Base64.DEFAULT), "UTF-8");

			if (_keychainMap.containsKey(encodeName)) {
				_keychainMap.remove(encodeName);
				rc = commitKeyChainInfo();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return rc;
	}

	/**
	 * Parses the file into the map. Each entry runs up to a '#' and is split at its first '?'.
	 * Base64 output never contains '?' or '#', so they can serve as delimiters. Text after the
	 * last '#' is ignored. A missing file leaves the map empty.
	 */
	public static void generateKeyChainInfo() {
		Activity activity = AppContext.getCurrentActivity();
		String localPath = "";
		String packName = activity.getPackageName();
		String tempPath = packName.replace(".", "_");
		tempPath = String.format(".%s", tempPath);
		File path = Environment.getExternalStorageDirectory();
		localPath = path.getAbsolutePath();
		localPath = localPath + "/" + tempPath;

		_keychainMap.clear();
		try {
			FileInputStream in = new FileInputStream(localPath);

			int size = in.available();
			byte[] buffer = new byte[size];
			in.read(buffer);
			String content = new String(buffer, "UTF-8");
			in.close();

			int pos = 0;
			int pos1 = 0;
			// Entries are stored as "name?value#"
			while (true) {
				pos1 = content.indexOf('#', pos);
				if (pos1 == -1) {
					break;
				}

				String tmpLine = content.substring(pos, pos1);
				pos = pos1 + 1;

				// A segment without '?' makes pos2 -1, and substring then throws. Parsing stops
				// there, but the entries already read are kept.
				int pos2 = tmpLine.indexOf('?', 0);
				String tmpKey = tmpLine.substring(0, pos2);
				String tmpValue = tmpLine.substring(pos2 + 1);
				_keychainMap.put(tmpKey, tmpValue);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Truncates and rewrites the whole file from the current map contents. It returns false on any
	 * exception, with the file possibly left partly written.
	 */
	public static boolean commitKeyChainInfo() {
		Activity activity = AppContext.getCurrentActivity();
		String localPath = "";
		String packName = activity.getPackageName();
		String tempPath = packName.replace(".", "_");
		tempPath = String.format(".%s", tempPath);
		File path = Environment.getExternalStorageDirectory();
		localPath = path.getAbsolutePath();
		localPath = localPath + "/" + tempPath;

		try {
			File file = new File(localPath);
			if (file.exists() == false) {
				file.createNewFile();
			}

			FileOutputStream out = new FileOutputStream(localPath);
			Iterator<Map.Entry<String, String>> iterator = _keychainMap
					.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, String> entryMap = iterator.next();
				String keyName = entryMap.getKey();
				String keyValue = entryMap.getValue();
				// The Base64 text is ASCII, so writing it with the default charset matches the
				// UTF-8 read in generateKeyChainInfo.
				out.write(keyName.getBytes());
				out.write('?');
				out.write(keyValue.getBytes());
				out.write('#');
			}

			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
