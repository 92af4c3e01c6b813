package com.alvelio.viss.commons;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class SignatureUtil {

	/**
	 * True when a certificate the app is signed with has the given digest. The fingerprint is
	 * colon-separated hex, e.g. "FF:34:...", compared without regard to case; algorithm is a
	 * MessageDigest name such as "MD5".
	 */
	public static boolean isSignedBy(Context context, String fingerprint, String algorithm) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNATURES);
			if (info.signatures == null) {
				return false;
			}
			for (Signature signature : info.signatures) {
				byte[] digest = MessageDigest.getInstance(algorithm).digest(signature.toByteArray());
				StringBuilder sb = new StringBuilder();
				for (byte b : digest) {
					if (sb.length() > 0) {
						sb.append(':');
					}
					sb.append(String.format("%02X", b & 0xff));
				}
				if (sb.toString().equalsIgnoreCase(fingerprint)) {
					return true;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return false;
	}
}
