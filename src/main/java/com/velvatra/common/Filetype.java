/*
 * Classifies files by the extension after the last dot of their name, for callers such as
 * GetviewForAdapter that pick an icon per file. Each category has a File overload that passes
 * getName() to a String overload, which does the work, and none of them reads file contents. A
 * null String or a name with no dot is in no category. A null File reaches getName() and throws a
 * NullPointerException, except in isGifType. Every check ignores case, and some extensions fall
 * into more than one category, such as gif, pdf and zip.
 */
package com.velvatra.common;

import java.io.File;

public class Filetype {

	// 是否是多媒体文件
	public static boolean isMediaType(File file) {
		// True when the name is a video, music or image by the lists below; gif counts here too,
		// because isPhotoType includes it.
		return isVideoType(file.getName()) || isMusicType(file.getName()) || isPhotoType(file.getName());
	}

	// 是否是视频
	public static boolean isVideoType(File file) {
		return isVideoType(file.getName());
	}

	// 是否是视频
	public static boolean isVideoType(String mLaststr) {
		boolean bRet = false;
		if (mLaststr != null) {
			// lastIndexOf picks the final dot, so "Clip.Final.MKV" yields "MKV", which is
			// lowercased to "mkv" and matches, while "clip" with no dot stays false.
			int position = mLaststr.lastIndexOf('.');
			String mLast = mLaststr;
			if (position != -1) {
				// A trailing dot, as in "clip.", gives an empty extension that matches nothing; a
				// leading dot, as in ".mp4", still yields "mp4" and counts as video.
				mLast = mLaststr.substring(position + 1, mLaststr.length())
						.toLowerCase();
				if (mLast.equals("mp4") || mLast.equals("3gp")
						|| mLast.equals("3gpp") || mLast.equals("amv")
						|| mLast.equals("avi") || mLast.equals("flv")
						|| mLast.equals("f4v") || mLast.equals("asf")
						|| mLast.equals("divx") || mLast.equals("dv")
						|| mLast.equals("mpg") || mLast.equals("mpeg")
						|| mLast.equals("rm") || mLast.equals("rmvb")
						|| mLast.equals("m4v") || mLast.equals("wmv")
						|| mLast.equals("vob") || mLast.equals("ts")
						|| mLast.equals("wm") || mLast.equals("mkv")) {
					bRet = true;
				}

			}
		}
		return bRet;
	}

	public static boolean isMusicType(File file) {
		return isMusicType(file.getName());
	}

	// 是否是音乐
	public static boolean isMusicType(String mLaststr) {
		boolean bRet = false;
		if (mLaststr != null) {
			int position = mLaststr.lastIndexOf('.');
			String mLast = mLaststr;
			if (position != -1) {
				mLast = mLaststr.substring(position + 1, mLaststr.length())
						.toLowerCase();
				// Lowercasing first makes the equals checks case-blind, so "Song.MP3" is music.
				if (mLast.equals("wav") || mLast.equals("wma")
						|| mLast.equals("ra") || mLast.equals("ogg")
						|| mLast.equals("mpc") || mLast.equals("m4a")
						|| mLast.equals("aac") || mLast.equals("mpa")
						|| mLast.equals("mp2") || mLast.equals("mp3")
						|| mLast.equals("mid") || mLast.equals("midi")
						|| mLast.equals("mka") || mLast.equals("m1a")
						|| mLast.equals("m2a") || mLast.equals("flac")
						|| mLast.equals("amr")) {
					bRet = true;
				}

			}
		}
		return bRet;

	}



	public static boolean isPhotoType(File file) {
		return isPhotoType(file.getName());
	}

	// 是否是图片
	public static boolean isPhotoType(String mLaststr) {
		boolean bRet = false;
		if (mLaststr != null) {
			int position = mLaststr.lastIndexOf('.');
			String mLast = mLaststr;
			if (position != -1) {
				mLast = mLaststr.substring(position + 1, mLaststr.length())
						.toLowerCase();
				// The extension is already lowercased, so the equalsIgnoreCase and plain equals
				// checks here behave the same; "bmp" and "gif" both count as photos.
				if (mLast.equalsIgnoreCase("png")
						|| mLast.equalsIgnoreCase("jpg")
						|| mLast.equalsIgnoreCase("jpeg")
						|| mLast.equals("bmp") || mLast.equals("gif")) {
					bRet = true;
				}
			}
		}
		return bRet;
	}

	/**
	 * Only a File overload exists here, and it returns false for null instead of throwing;
	 * "anim.GIF" gives "GIF", which equalsIgnoreCase accepts.
	 */
	public static boolean isGifType(File file) {
		boolean bRet = false;
		if (file != null) {
			int position = file.getName().lastIndexOf('.');
			String mLast = file.getName();
			if (position != -1) {
				mLast = file.getName().substring(position + 1, mLast.length());
				if (mLast.equalsIgnoreCase("gif")) {
					bRet = true;
				}
			}
		}
		return bRet;
	}
	

	public static boolean isApkType(File file) {
		return isApkType(file.getName());
	}

	// 是否是安装文件
	public static boolean isApkType(String mLaststr) {
		boolean ret = false;
		if (mLaststr != null) {
			int position = mLaststr.lastIndexOf('.');
			String mLast = mLaststr;
			if (position != -1) {
				// At this point mLast still holds the whole name, so its length is the name's
				// length and the substring is everything after the last dot.
				mLast = mLaststr.substring(position + 1, mLast.length());
				if (mLast.equalsIgnoreCase("apk")) {
					ret = true;
				}
			}
		}
		return ret;
	}

	public static boolean isTxtType(File file) {
		return isTxtType(file.getName());
	}

	// 是否是文档txt文件
	public static boolean isTxtType(String mLaststr) {
		boolean ret = false;
		if (mLaststr != null) {
			int position = mLaststr.lastIndexOf('.');
			String mLast = mLaststr;
			if (position != -1) {
				mLast = mLaststr.substring(position + 1, mLast.length());
				if (mLast.equalsIgnoreCase("txt")) {
					ret = true;
				}
			}
		}
		return ret;
	}

	public static boolean isDocumentType(File file) {
		return isDocumentType(file.getName());
	}

	// 是否是文档（电子书也算文档）
	public static boolean isDocumentType(String mLaststr) {
		// Ebook extensions are tested first and return true at once, so "novel.epub" or
		// "report.wps" count as documents without reaching the list below; isEbookType returns
		// false for null, so the null check after it still applies.
		boolean bRet = true;
		if (isEbookType(mLaststr)) {
			return true;
		}
		if (mLaststr == null) {
			return false;
		}
		int position = mLaststr.lastIndexOf('.');
		if (position == -1) {
			return false;
		}
		String mLast = mLaststr.substring(position + 1, mLaststr.length())
				.toLowerCase();
		// pdf, doc, xls and ppt entries overlap the narrower checks such as isPdfType and
		// isWordType, so one file can satisfy both.
		if (mLast.equals("txt") || mLast.equals("doc") || mLast.equals("xls")
				|| mLast.equals("xlsx") || mLast.equals("pdf")
				|| mLast.equals("docx") || mLast.equals("ppt")
				|| mLast.equals("xml") || mLast.equals("pptx")) {
			bRet = true;
		} else {
			bRet = false;
		}

		return bRet;
	}

	public static boolean isZipType(File file) {
		return isZipType(file.getName());
	}

	/**
	 * Case is ignored through equalsIgnoreCase, so "Backup.ZIP" matches.
	 */
	public static boolean isZipType(String mLaststr) {
		boolean bRet = false;
		if (mLaststr != null) {
			int position = mLaststr.lastIndexOf('.');
			String mLast = mLaststr;
			if (position != -1) {
				mLast = mLaststr.substring(position + 1, mLast.length());
				if (mLast.equalsIgnoreCase("zip")) {
					bRet = true;
				}
			}
		}
		return bRet;
	}

	public static boolean isRarType(File file) {
		return isRarType(file.getName());
	}

	public static boolean isRarType(String mLaststr) {
		boolean bRet = false;
		if (mLaststr != null) {
			int position = mLaststr.lastIndexOf('.');
			String mLast = mLaststr;
			if (position != -1) {
				mLast = mLaststr.substring(position + 1, mLast.length());
				if (mLast.equalsIgnoreCase("rar")) {
					bRet = true;
				}
			}
		}
		return bRet;
	}

	public static boolean isWordType(File file) {
		return isWordType(file.getName());
	}

	public static boolean isWordType(String mLaststr) {
		boolean bRet = false;
		if (mLaststr != null) {
			int position = mLaststr.lastIndexOf('.');
			String mLast = mLaststr;
			if (position != -1) {
				mLast = mLaststr.substring(position + 1, mLaststr.length())
						.toLowerCase();
				// Both doc and docx count, just as isExcelType takes xls and xlsx.
				if (mLast.equals("doc") || mLast.equals("docx")) {
					bRet = true;
				}
			}
		}
		return bRet;
	}

	public static boolean isExcelType(File file) {
		return isExcelType(file.getName());
	}

	public static boolean isExcelType(String mLaststr) {
		boolean bRet = false;
		if (mLaststr != null) {
			int position = mLaststr.lastIndexOf('.');
			String mLast = mLaststr;
			if (position != -1) {
				mLast = mLaststr.substring(position + 1, mLaststr.length())
						.toLowerCase();
				if (mLast.equals("xls") || mLast.equals("xlsx")) {
					bRet = true;
				}
			}
		}
		return bRet;
	}

	public static boolean isPdfType(File file) {
		return isPdfType(file.getName());
	}

	public static boolean isPdfType(String mLaststr) {
		boolean bRet = false;
		if (mLaststr != null) {
			int position = mLaststr.lastIndexOf('.');
			String mLast = mLaststr;
			if (position != -1) {
				mLast = mLaststr.substring(position + 1, mLaststr.length());
				if (mLast.equalsIgnoreCase("pdf")) {
					bRet = true;
				}
			}
		}
		return bRet;
	}

	public static boolean isPptType(File file) {
		return isPptType(file.getName());
	}

	public static boolean isPptType(String mLaststr) {
		boolean bRet = false;
		if (mLaststr != null) {
			int position = mLaststr.lastIndexOf('.');
			String mLast = mLaststr;
			if (position != -1) {
				mLast = mLaststr.substring(position + 1, mLaststr.length());
				if (mLast.equalsIgnoreCase("ppt") || mLast.equalsIgnoreCase("pptx")) {
					bRet = true;
				}
			}
		}
		return bRet;
	}

	public static boolean isXmlType(File file) {
		return isXmlType(file.getName());
	}

	public static boolean isXmlType(String mLaststr) {
		boolean bRet = false;
		if (mLaststr != null) {
			int position = mLaststr.lastIndexOf('.');
			String mLast = mLaststr;
			if (position != -1) {
				mLast = mLaststr.substring(position + 1, mLaststr.length());
				if (mLast.equalsIgnoreCase("xml")) {
					bRet = true;
				}
			}
		}
		return bRet;
	}

	public static boolean iscompararatorType(File file) {
		return iscompararatorType(file.getName());
	}

	/**
	 * Accepts either archive extension, so it equals isZipType or isRarType; "a.ZIP" lowercases to
	 * "zip" and returns true.
	 */
	public static boolean iscompararatorType(String mLaststr) {
		boolean bRet = false;
		if (mLaststr != null) {
			int position = mLaststr.lastIndexOf('.');
			String mLast = mLaststr;
			if (position != -1) {
				mLast = mLaststr.substring(position + 1, mLaststr.length())
						.toLowerCase();
				if (mLast.equals("rar") || mLast.equals("zip")) {
					bRet = true;
				}
			}
		}
		return bRet;
	}

	public static boolean isHtmlType(File file) {
		return isHtmlType(file.getName());
	}

	// 是否是网页
	public static boolean isHtmlType(String mLaststr) {
		boolean bRet = false;
		if (mLaststr != null) {
			int position = mLaststr.lastIndexOf('.');
			String mLast = mLaststr;
			if (position != -1) {
				mLast = mLaststr.substring(position + 1, mLaststr.length());
				// Only "html" matches; names ending in "htm" return false.
				if (mLast.equalsIgnoreCase("html")) {
					bRet = true;
				}
			}
		}
		return bRet;

	}

	public static boolean isEbookType(File file) {
		return isEbookType(file.getName());
	}

	// 是否是电子书
	public static boolean isEbookType(String mLaststr) {
		boolean bRet = false;
		if (mLaststr != null) {
			int position = mLaststr.lastIndexOf('.');
			String mLast = mLaststr;
			if (position != -1) {
				mLast = mLaststr.substring(position + 1, mLaststr.length())
						.toLowerCase();
				// Every extension here, such as "wps", also makes isDocumentType return true,
				// because that method calls this one first.
				if (mLast.equals("chm") || mLast.equals("pdg")
						|| mLast.equals("wdl")
						|| mLast.equals("ceb") || mLast.equals("xeb")
						|| mLast.equals("caj") || mLast.equals("nh")
						|| mLast.equals("kdh") || mLast.equals("epub")
						|| mLast.equals("wps") || mLast.equals("nlc")) {
					bRet = true;
				}
			}
		}
		return bRet;

	}

}
