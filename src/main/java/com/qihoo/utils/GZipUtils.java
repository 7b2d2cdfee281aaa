/*
 * Reads an HTTP response body, or any input stream, into a String of UTF-8 text. It first peeks at
 * the opening two bytes and decompresses the stream only when they carry the gzip signature. The
 * response method hands the entity stream to the stream method, which does the decoding. Both
 * print the stack trace and return null when reading or decoding fails.
 */
package com.qihoo.utils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * gzip压缩的http返回
 * 
 */
public class GZipUtils {

	public static String getJsonStringFromGZIPHttpResponse(HttpResponse pHttpResponse) {
		String tJsonString = null;
		try {
			HttpEntity entity = pHttpResponse.getEntity();
			InputStream inputStream = entity.getContent();
			tJsonString = getJsonStringFromGZIPInputStream(inputStream);

			inputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tJsonString;
	}

	public static String getJsonStringFromGZIPInputStream(InputStream pInputStream) {
		String tJsonString = null;
		try {
			BufferedInputStream bis = new BufferedInputStream(pInputStream);
			// mark(2) and the later reset keep the two peeked bytes buffered, so the gzip decoder
			// or plain reader still starts at byte zero.
			bis.mark(2);
			// 取前两个字节
			byte[] header = new byte[2];
			int result = bis.read(header);
			// reset输入流到开始位置
			bis.reset();
			// 判断是否是GZIP格式
			int headerData = getShort(header);
			// Gzip 流 的前两个字节是 0x1f8b
			if (result != -1 && headerData == 0x1f8b) {
				pInputStream = new GZIPInputStream(bis);
			} else {
				pInputStream = bis;
			}

			InputStreamReader tInputStreamReader = new InputStreamReader(pInputStream, "utf-8");
			char[] tCharBuffer = new char[1000]; // 缓冲区
			StringBuffer tStringBuffer = new StringBuffer();
			int len = 0;
			// Stops when read returns -1 at end of stream, so an empty body gives an empty string,
			// not null.
			while ((len = tInputStreamReader.read(tCharBuffer)) > 0) { // 读取内容
				tStringBuffer.append(tCharBuffer, 0, len);
			}

			tJsonString = tStringBuffer.toString();

			bis.close();
			tInputStreamReader.close();
			pInputStream.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return tJsonString;
	}

	// 将字节数组转换为int
	private static int getShort(byte[] data) {
		// For bytes 0x1f and 0x8b this gives (0x1f << 8) | 0x8b = 0x1f8b; the mask keeps 0x8b from
		// sign-extending to a negative int.
		return (data[0] << 8) | data[1] & 0xFF;
	}
}
