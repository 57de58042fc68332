package com.velvatra.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.mozilla.universalchardet.UniversalDetector;

/**
 * Guesses the charset of a text file for the reader (juniversalchardet). UTF-16 files give
 * "UTF-16LE" / "UTF-16BE"; an undetected or unsupported result falls back to GBK, the reader's
 * default.
 */
public class DetectEncoding {
	public static final String DEFAULT_ENCODING = "GBK";

	public String detectEncoding(File file) {
		String encoding = null;
		UniversalDetector detector = new UniversalDetector(null);
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			byte[] buf = new byte[4096];
			int nread;
			while ((nread = in.read(buf)) > 0 && !detector.isDone()) {
				detector.handleData(buf, 0, nread);
			}
			detector.dataEnd();
			encoding = detector.getDetectedCharset();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
		}
		if (encoding == null || !Charset.isSupported(encoding))
			return DEFAULT_ENCODING;
		return encoding;
	}
}
