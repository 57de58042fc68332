/*
 * Reads an HTTP response body into one string and closes readers or streams, printing and
 * swallowing any close failure; the body reader uses the same close helper whatever the outcome.
 */
package cn.sybedor.android.kss.utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;

public class KssUtility {
	
	
	/**
	 * 将返回的response转化为字符串
	 */
	public static String getResponseStringBody(HttpResponse res) {
		StringBuffer sb = new StringBuffer();
		BufferedReader reader = null;
		
		 try {
         	// Decoding uses the platform default charset because no charset is passed to
         	// InputStreamReader.
         	reader = new BufferedReader(
	                 new InputStreamReader(
	                 res.getEntity().getContent()));
	         String line = null;
	         // readLine drops line terminators, so a multi-line body comes back joined without
	         // newlines.
	         while ((line = reader.readLine()) != null) {
	             sb.append(line);
	         }
        } catch (Exception e) {
			e.printStackTrace();
			// Any read failure yields null, never a partial string, and the finally block still
			// closes the reader.
			return null;
		} finally {
			closeBufferedReader(reader);
		}
		
		return sb.toString();
	}

	public static void closeBufferedReader(BufferedReader reader) {
		if(reader != null) {
			try {
				reader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void closeInputStream(InputStream in) {
		if(in != null) {
			try {
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
}
