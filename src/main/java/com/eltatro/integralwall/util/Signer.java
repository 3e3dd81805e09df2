package com.eltatro.integralwall.util;

import android.content.Context;

import com.eltatro.integralwall.b.Hasher;
import com.eltatro.integralwall.b.Utils2;

import java.util.Random;

public final class Signer {

	private static Signer instance = new Signer();
	private Random random = null;
	private char[] charset = null;

	private Signer() {
	}

	public static Signer getInstance() {
		return instance;
	}

	/**
	 * 产生8位字母和数字的随机字符串
	 */
	public final String randomString(int size) {
		if (random == null) {
			random = new Random();
			charset = "0123456789abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ"
					.toCharArray();
		}
		char[] buffer = new char[8];
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = charset[random.nextInt(71)];
		}
		return new String(buffer);
	}

	

	public static String generateKey(Context mContext) {
		String secretHex = Utils2.md5(DeviceInfo.getMacAddress2(mContext))
				.toUpperCase();
		return secretHex.substring(0, 16) + "ExampleWallAndroid";
	}
	
	/**
	 * 参数加密
	 */	
	public final String sign(String str)/* 参数加密 */{
		String secretHex = Utils2.md5(str).toUpperCase();
                Hasher sha1 = new Hasher();
		String secretHex2 = sha1.hash(secretHex.getBytes());
		secretHex2 = secretHex2.substring(2, secretHex2.length() - 1);
		secretHex = Utils2.md5(secretHex2 + "ExampleWallState")
				.toUpperCase();

		StringBuffer sb = new StringBuffer(secretHex);
		return sb.reverse().toString();
	}

	public final String decrypt(String data, Context context) {
		String jiameihou = null;
		try {
			jiameihou = new String(Utils2.encryptDes(Signer.generateKey(context).getBytes(),
					data.getBytes()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jiameihou;
	}
}
