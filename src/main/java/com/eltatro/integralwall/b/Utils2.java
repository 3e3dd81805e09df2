/*
 * Static helpers for HTTP reads, MD5 hex digests, rounded-corner bitmaps and Triple DES in ECB
 * mode with PKCS5 padding, plus an instance holding a raw list. The methods share no state except
 * the ALGORITHM name used by both cipher methods. decrypt expects Base64 text, while encryptDes
 * returns whatever hasher.encode produces.
 */
package com.eltatro.integralwall.b;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Base64;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class Utils2 {
    /**
     * Returned and replaced by reference, not copied.
     */
    private List items = new ArrayList();

    /**
     * 通过给定的URL地址，获取其内容，生成InputStream
     * 
     * @param vstrUrl
     *            指定的URL地址
     * @return InputStream
     */
    public static InputStream openStream(String vstrUrl)
    {
        // Returns null, after printing the stack trace, when building the URL, connecting or
        // opening the response fails, so callers must check for null.
        InputStream vis = null;
        try
        {
            java.net.URL url = new java.net.URL(vstrUrl);
            HttpURLConnection httpUrlConn = (HttpURLConnection) url
                    .openConnection();
            vis = httpUrlConn.getInputStream();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return vis;
    }
    
    public static String md5(String str)
	{
		String result = new String();
		try
		{
			java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset; a null str throws NullPointerException,
			// which the catch below does not handle.
			md.update(str.getBytes());
			byte[] b = md.digest();
			int i;
			StringBuffer buf = new StringBuffer("");
			for (int offset = 0; offset < b.length; offset++)
			{
				// Adding 256 maps negative bytes into 0..255, and values below 16 get a leading
				// zero, so byte -1 gives "ff" and byte 10 gives "0a"; 16 bytes yield 32 hex
				// digits.
				i = b[offset];
				if (i < 0)
					i += 256;
				if (i < 16)
					buf.append("0");
				buf.append(Integer.toHexString(i));
			}
			// 32位
			result = buf.toString();
		} catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		// The result is upper-case hex, or an empty string when MD5 is unavailable.
		return result.toUpperCase();
	}
	
	public static Bitmap toRoundedCorners(Bitmap bitmap) {  
		Bitmap roundedCornors = Bitmap.createBitmap(bitmap.getWidth(),  
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);  
		Canvas canvas = new Canvas(roundedCornors);  
		Paint paint = new Paint();  
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());  
		RectF rectF = new RectF(rect);  
		float roundPx = 12;
		paint.setAntiAlias(true);  
		canvas.drawARGB(0, 0, 0, 0);  
		paint.setColor(0xff424242);  
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);  
		// The 12-pixel rounded rectangle acts as a mask: SRC_IN keeps source pixels only where it
		// was painted, so the cleared corners stay transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));  
		canvas.drawBitmap(bitmap, rect, rect, paint);  
		return roundedCornors;  
	}
	
	 /**
	 * 'DESede'是java Cipher秘钥的一种算法（三重DES）.
	 */
	private static final String ALGORITHM = "desede";
	
	/**
	 * 
	* @Title: decrypt
	* @Description: 对数据进行des解秘
	* @param keyvalue 解密秘钥
	* @param msg 需要解密的Base64数据
	* @return 解密后的字符串，失败时返回null
	 */
	public static String decrypt(String keyvalue, String msg) {
			String decryptedStr = null;
			try {
					// Bad Base64, a key shorter than the 24 bytes DESedeKeySpec requires, or a
					// padding error from a wrong key all land in the catch and leave the result
					// null.
					byte[] bytes = Base64.decode(msg, Base64.DEFAULT);
					//输出的秘钥
					byte[] key = keyvalue.getBytes();
					//提供秘钥
					DESedeKeySpec spec = new DESedeKeySpec(key);
					//将秘钥转换成SecretKey对象
					SecretKey secretKey = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec);
					//实例化 cipher 创建一个desede/ecb/pkcs5padding transformation（转换）
					Cipher cipher = Cipher.getInstance(ALGORITHM+"/ECB/PKCS5Padding");
					//使用密钥初始化Cipher对象
					cipher.init(Cipher.DECRYPT_MODE, secretKey);
					//解密得到明文
					byte[] encryptedData = cipher.doFinal(bytes);
					decryptedStr = new String(encryptedData,"UTF-8");

			} catch (Exception e) {
					e.printStackTrace();
			} 
			return decryptedStr;

	}
	
	/**
	 * 
	* @Title: encryptDes
	* @Description: 加密
	* @param keyvalue  秘钥
	* @param msg 待加密的信息
	* @return String 编码后的密文
	 */
	public static String encryptDes(byte[] keyvalue, byte[] msg) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
	BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		 // The key must be at least 24 bytes; unlike decrypt, failures reach the caller as checked
		 // exceptions instead of yielding null.
		 Hasher hasher = new Hasher();
		//提供密钥
		DESedeKeySpec spec = new DESedeKeySpec(keyvalue);
		//将秘密转换成SecretKey对象
		SecretKey secretKey = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec); 
		//创建一个加密/解密的Cipher对象。
		Cipher cipher = Cipher.getInstance(ALGORITHM+"/ECB/PKCS5Padding");		 
		//使用密钥初始化Cipher对象 Encrypt
		cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		//加密数据
		byte[] encryptedData = cipher.doFinal(msg);
		
		return hasher.encode(encryptedData);
	}
	
	public List getItems() {
		return items;
	}
	public void setItems(List items) {
		this.items = items;
	}
}
