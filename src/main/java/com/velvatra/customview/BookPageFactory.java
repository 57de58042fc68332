/*
 * Splits a text file into screen lines and fixed-size pages for a reader view. The constructor
 * computes the layout from the screen size and TextInfo, then maps the file read-only. A
 * background thread cuts the file into paragraphs at newline bytes and wraps each paragraph with
 * Paint.breakText into alllines, reporting progress and completion through a Handler to
 * CallBackMsg. Page n is the slice of alllines starting at n*mLineCount, used by onDraw,
 * pagecontent and pagecount. resetalllines swaps one page's lines for re-wrapped edited text, and
 * savetolocal writes every line back to a file.
 */
package com.velvatra.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;

import com.velvatra.common.DetectEncoding;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.TextInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Vector;

public class BookPageFactory {

	private CallBackMsg hMessage = null;
	private long lastSendTime = 0;

	private File book_file = null;
	private RandomAccessFile m_mRandomAccessFile = null;
	private RandomAccessFile newRandomAccessFile = null;
	private MappedByteBuffer m_mbBuf = null;
	private MappedByteBuffer newBuf = null;
	private int m_mbBufLen = 0;
	private String ENCODING = "UTF-8";
	private Vector<String> alllines = new Vector<String>();

	private Paint mPaint;
	private int mWidth;
	private int mHeight;
	private int m_fontSize = 24;
	private int m_textColor = Color.BLACK;// 根据你的主题色设定

	private int marginWidth = 24; // 左右与边缘的距离
	private int marginHeight = 20; // 上下与边缘的距离
	private int m_nLineSpaceing = 10;// 行间距

	private int titleHeight = 50;// 标题配色的高度

	private float mVisibleHeight; // 绘制内容的高
	private float mVisibleWidth; // 绘制内容的宽
	private int mLineCount; // 每页可以显示的行数
	/**
	 * Volatile because the scan thread reads it while stopscan clears it from another thread;
	 * false also means the scan has finished.
	 */
	private volatile boolean isrunning = false;
	/**
	 * hMessage is only read when a message is dispatched, so it must be set before the first
	 * message is handled.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			hMessage.message((String) msg.obj, msg.what);
		}
	};

	public BookPageFactory(Context mcontext, TextInfo info, CallBackMsg handle) {
		DisplayMetrics dm2 = mcontext.getResources().getDisplayMetrics();
		mWidth = dm2.widthPixels;
		mHeight = dm2.heightPixels;

		m_fontSize = info.textsize;
		m_textColor = info.textcolor;
		marginWidth = info.marginWidth;
		marginHeight = info.marginHeight;
		ENCODING = info.Encoding;

		// Must run before openbook, because the scan thread wraps with mPaint and divides by
		// mLineCount.
		init();

		try {
			openbook(info.path);
		} catch (IOException e1) {
			e1.printStackTrace();
			// A failed open still reports SCANOVER with zero pages, so the caller is not left
			// waiting.
			Message msg = new Message();
			msg.obj = TextInfo.SCANOVER;
			msg.what = 0;
			mHandler.sendMessage(msg);
		}
		hMessage = handle;
	}

	protected void init() {
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setTextAlign(Paint.Align.LEFT);
		mPaint.setTextSize(m_fontSize);
		mPaint.setColor(m_textColor);

		mVisibleWidth = mWidth - marginWidth * 2;
		mVisibleHeight = mHeight - marginHeight * 2 - titleHeight - m_fontSize;
		// Example: a 720×1280 screen with font 24, margins 24/20, title 50 and spacing 10 gives
		// width 672, height 1166 and (1166-24)/34+1 = 34 lines per page.
		mLineCount = (int) ((mVisibleHeight - m_fontSize) / (m_fontSize + m_nLineSpaceing)) + 1;
	}

	protected void openbook(String strFilePath) throws IOException {
		book_file = new File(strFilePath);
		long lLen = book_file.length();
		// The length is cast to int, and all later offsets are int positions into the mapped
		// buffer.
		m_mbBufLen = (int) lLen;
		m_mRandomAccessFile = new RandomAccessFile(book_file, "r");
		m_mbBuf = m_mRandomAccessFile.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, lLen);
		isrunning = true;
		new Thread() {
			public void run() {
				try {
					getalllines();
					((Buffer) m_mbBuf).clear();
					m_mRandomAccessFile.getChannel().close();
					m_mRandomAccessFile.close();
					// SCANOVER is skipped when stopscan cleared the flag. what is the count of
					// full pages only, so 45 lines at 20 per page gives 2.
					if (isrunning) {
						Message msg = new Message();
						msg.obj = TextInfo.SCANOVER;
						msg.what = alllines.size() / mLineCount;
						mHandler.sendMessage(msg);
					}
					isrunning = false;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Rebuilds alllines from the mapped file. Each paragraph is decoded in ENCODING, its line
	 * breaks are removed, and it is wrapped to mVisibleWidth.
	 */
	protected void getalllines() {
		lastSendTime = System.currentTimeMillis() / 1000;
		int m_testbufend = 0;// 用于测试的偏移量
		String strParagraph = "";
		alllines = new Vector<String>();
		// Stops early once isrunning is cleared, checked at each paragraph boundary.
		while (m_testbufend < m_mbBufLen && isrunning) {
			byte[] paraBuf = readParagraphForward(m_testbufend, m_mbBufLen, m_mbBuf);
			m_testbufend += paraBuf.length;
			try {
				strParagraph = new String(paraBuf, ENCODING);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String strReturn = "";
			if (strParagraph.indexOf("\r\n") != -1) {
				strReturn = "\r\n";
				strParagraph = strParagraph.replaceAll("\r\n", "");
			} else if (strParagraph.indexOf("\n") != -1) {
				strReturn = "\n";
				strParagraph = strParagraph.replaceAll("\n", "");
			}

			// A blank paragraph still yields one empty line, so blank lines in the file take up a
			// line on the page.
			if (strParagraph.length() == 0) {
				alllines.add(strParagraph);
			}
			int nSize = 0;
			while (strParagraph.length() > 0) {
				// breakText returns how many leading characters fit in mVisibleWidth, so each pass
				// takes one screen line.
				nSize = mPaint.breakText(strParagraph, true, mVisibleWidth, null);
				alllines.add(strParagraph.substring(0, nSize));
				strParagraph = strParagraph.substring(nSize);
			}
			if (strParagraph.length() != 0) {
				try {
					m_testbufend -= (strParagraph + strReturn).getBytes(ENCODING).length;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			long now = System.currentTimeMillis() / 1000;
			// Progress is sent only when the whole-second clock is exactly 3 past the last send,
			// and it is checked only between paragraphs.
			if (now - lastSendTime == 3) {
				lastSendTime = now;
				Message msg = new Message();
				msg.obj = TextInfo.SCANING;
				msg.what = alllines.size() / mLineCount;
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Returns the bytes from nFromPos up to and including the next newline, or up to the end of
	 * the buffer; it is empty when nFromPos is already at the end. Example: "ab\ncd" in UTF-8 from
	 * 0 gives the 3 bytes of "ab\n".
	 */
	protected byte[] readParagraphForward(int nFromPos, int mmmLen, MappedByteBuffer mmmmbuf) {
		int nStart = nFromPos;
		int i = nStart;
		byte b0, b1;
		// UTF-16 is read in two-byte steps so a newline is matched only as a whole code unit; a
		// lone trailing odd byte is left out.
		if (ENCODING.equals("UTF-16LE")) {
			while (i < mmmLen - 1) {
				b0 = mmmmbuf.get(i++);
				b1 = mmmmbuf.get(i++);
				if (b0 == 0x0a && b1 == 0x00) {
					break;
				}
			}
		} else if (ENCODING.equals("UTF-16BE")) {
			while (i < mmmLen - 1) {
				b0 = mmmmbuf.get(i++);
				b1 = mmmmbuf.get(i++);
				if (b0 == 0x00 && b1 == 0x0a) {
					break;
				}
			}
		} else {
			while (i < mmmLen) {
				b0 = mmmmbuf.get(i++);
				if (b0 == 0x0a) {
					break;
				}
			}
		}
		int nParaSize = i - nStart;
		byte[] buf = new byte[nParaSize];
		for (i = 0; i < nParaSize; i++) {
			buf[i] = mmmmbuf.get(nFromPos + i);
		}
		return buf;
	}

	/**
	 * Draws the lines of the given zero-based page, one per font size plus spacing, then the
	 * one-based page number centred near the bottom.
	 */
	public void onDraw(Canvas c, int page) {
		// With marginHeight 20, font 24 and spacing 10, the first baseline is at 10+34 = 44.
		int y = marginHeight - 10;
		// Only the last page takes the second branch, which stops at the end of alllines.
		if ((page + 1) * mLineCount < alllines.size()) {
			for (int i = page * mLineCount; i < (page + 1) * mLineCount; i++) {
				y += m_fontSize + m_nLineSpaceing;
				c.drawText(alllines.get(i), marginWidth, y, mPaint);
			}
		} else {
			for (int i = page * mLineCount; i < alllines.size(); i++) {
				y += m_fontSize + m_nLineSpaceing;
				c.drawText(alllines.get(i), marginWidth, y, mPaint);
			}
		}
		String pagetoString = page + 1 + "";
		Rect rect = new Rect();
		mPaint.getTextBounds(pagetoString, 0, pagetoString.length(), rect);
		c.drawText(pagetoString, (mWidth - rect.width()) / 2, mHeight - 25 - titleHeight, mPaint);
	}

	/**
	 * Joins a page's lines with "\n". When the whole book fits on one page, every line is returned
	 * whatever the page number.
	 */
	public String pagecontent(int page) {
		StringBuffer contentbuffer = new StringBuffer();
		if (alllines.size() > mLineCount) {
			for (int i = page * mLineCount; i < (page + 1) * mLineCount; i++) {
				if (((page + 1) * mLineCount) <= alllines.size()) {
					if (i == (mLineCount) * page) {
						contentbuffer.append(alllines.get(i));
					} else {
						contentbuffer.append("\n" + alllines.get(i));
					}
				} else {
					// On a partial last page, indices past the end of alllines are skipped.
					if (i == (mLineCount) * page && (mLineCount) * page < alllines.size()) {
						contentbuffer.append(alllines.get(i));
					} else if (i < alllines.size()) {
						contentbuffer.append("\n" + alllines.get(i));
					}
				}
			}
		} else {
			for (int i = 0; i < alllines.size(); i++) {
				if (i == 0) {
					contentbuffer.append(alllines.get(i));
				} else {
					contentbuffer.append("\n" + alllines.get(i));
				}
			}
		}
		return contentbuffer.toString();
	}

	public boolean isscanfinished() {
		return !isrunning;
	}

	/**
	 * Clearing the flag ends the scan loop at the next paragraph and stops the worker from sending
	 * SCANOVER.
	 */
	public void stopscan() {
		isrunning = false;
		try {
			((Buffer) m_mbBuf).clear();
			m_mRandomAccessFile.getChannel().close();
			m_mRandomAccessFile.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike the what value of scan messages, which counts full pages only, this rounds up.
	 */
	public int pagecount() {
		// A partial last page is counted, e.g. 45 lines at 20 per page gives 3; never below 1.
		return Math.max(1, (alllines.size() + mLineCount - 1) / mLineCount);
	}



	/*
	 * save the string to the local
	 */

	public File writeFileSdcard(String path, String content) {
		// Returns the written File, or null if anything throws, so callers test for null.
		File file = null;
		FileOutputStream fout = null;
		try {
			file = new File(path);

			fout = new FileOutputStream(file);

			// Written in the book's charset, replacing any existing file.
			byte[] bytes = content.getBytes(ENCODING);

			fout.write(bytes);

			fout.close();
		} catch (Exception e) {
			e.printStackTrace();
			file = null;
		} finally {
			if (fout != null) {
				try {
					fout.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return file;
	}

	/**
	 * obj is SCANING or SCANOVER; what is the number of full pages scanned so far.
	 */
	public interface CallBackMsg {
		public void message(String obj, int what);
	}

	/**
	 * Replaces the lines of page mpage with newstring re-wrapped, so every later page moves by the
	 * difference in line count. The text goes through a temporary file that is deleted at the end.
	 */
	public void resetalllines(String newstring, int mpage) {
		File file = writeFileSdcard(ResourceManager.TEMP_PATH + "/" + "edittext.txt", newstring);
		if (file == null)
			return;
		// The encoding used to decode is detected from the written file rather than taken from
		// ENCODING.
		DetectEncoding detector = new DetectEncoding();
		String newEncoding = detector.detectEncoding(file);
		long newLen = file.length();
		int newBufLen = (int) newLen;
		try {
			newRandomAccessFile = new RandomAccessFile(file, "r");
			newBuf = newRandomAccessFile.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, newLen);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		Vector<String> editlines = new Vector<String>();
		int newbufend = 0;// 用于测试的偏移量
		String newstrParagraph = "";
		// Same paragraph splitting and wrapping as getalllines, into a separate list.
		while (newbufend < newBufLen) {
			byte[] paraBuf = readParagraphForward(newbufend, newBufLen, newBuf);
			newbufend += paraBuf.length;
			try {
				newstrParagraph = new String(paraBuf, newEncoding);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String strReturn = "";
			if (newstrParagraph.indexOf("\r\n") != -1) {
				strReturn = "\r\n";
				newstrParagraph = newstrParagraph.replaceAll("\r\n", "");
			} else if (newstring.indexOf("\n") != -1) {
				strReturn = "\n";
				newstrParagraph = newstrParagraph.replaceAll("\n", "");
			}

			if (newstrParagraph.length() == 0) {
				editlines.add(newstrParagraph);
			}
			int nSize = 0;
			while (newstrParagraph.length() > 0) {
				nSize = mPaint.breakText(newstrParagraph, true, mVisibleWidth, null);
				editlines.add(newstrParagraph.substring(0, nSize));
				newstrParagraph = newstrParagraph.substring(nSize);
			}
			if (newstrParagraph.length() != 0) {
				try {
					newbufend -= (newstrParagraph + strReturn).getBytes(newEncoding).length;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		if ((mpage + 1) * mLineCount < alllines.size()) {
			// Removes from the highest index down so the remaining indices stay valid; with 34
			// lines per page and mpage 2 it removes 101 down to 68.
			for (int i = (mpage + 1) * mLineCount - 1; i >= mLineCount * mpage; i--) {
				alllines.remove(i);
			}
		} else {
			for (int i = alllines.size() - 1; i >= mLineCount * mpage; i--) {
				alllines.remove(i);
			}
		}
		// The edited lines are inserted where the old page began.
		alllines.addAll(mLineCount * mpage, editlines);
		try {
			((Buffer) newBuf).clear();
			newRandomAccessFile.getChannel();
			newRandomAccessFile.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (file.exists())
			file.delete();
	}

	/**
	 * Joins all lines into one file: an empty line or one of two or more characters is preceded by
	 * "\r\n", and a one-character line by "\n". Returns true only if the write succeeded.
	 */
	public boolean savetolocal(String path) {
		StringBuffer contentbuffer = new StringBuffer();
		for (int i = 0; i < alllines.size(); i++) {
			if (i == 0) {
				contentbuffer.append(alllines.get(i));
			} else if (alllines.get(i).equals("")) {
				contentbuffer.append("\r\n" + alllines.get(i));
			} else if (alllines.get(i).startsWith("", 2)) {
				contentbuffer.append("\r\n" + alllines.get(i));
			} else {
				contentbuffer.append("\n" + alllines.get(i));
			}
		}
		File newFile = writeFileSdcard(path, contentbuffer.toString());
		if (newFile != null)
			return true;
		return false;
	}
}
