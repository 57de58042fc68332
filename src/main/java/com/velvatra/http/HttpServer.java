/*
 * Runs a file-management web server on port 8000, held as one static instance that startHttp and
 * stopHttp replace or clear. GET requests for /rfiles/ are served from localized app assets. GET
 * requests for a directory or /index.htm get an HTML listing, built from four asset templates
 * cached in static fields plus one table row per entry from listFiles. Other GET paths fall
 * through to serveFile. POST requests carry an op parameter that deletes, creates a folder,
 * renames or downloads. Each target path is checked with isInsideRoot against myRootDir first.
 * Folder and multi-file downloads are zipped into a temporary file whose path is put on the
 * response.
 */
package com.velvatra.http;

import android.content.Context;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.Util;
import com.velvatra.filemaster.ZipCompressor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/** 基于NanoHTTPD的文件管理HTTP服务(浏览、下载、删除、重命名、新建文件夹) */
public class HttpServer extends NanoHTTPD
{
	/**
	 * Page template pieces shared by all instances; they are loaded lazily by listDir under a lock
	 * on HttpServer.class.
	 */
	private static String htmlHead = null;
	private static String htmlTail1 = null;
	private static String htmlTail2 = null;
	/**
	 * The single running server; startHttp replaces it and stopHttp sets it back to null.
	 */
	public static HttpServer httpSrv = null;
	
	/**
	 * Passed to the delete helpers in Util and to the analytics call on download; it is assigned
	 * from outside this class.
	 */
	public static Context context = null;
	
	/**
	 * True only when an instance exists and its own running flag is set.
	 */
	public static boolean isRunning() {
		return httpSrv != null && httpSrv.isRunning;
	}
	
	/**
	 * Any existing instance is stopped before a new one is built on the same fixed port. Returns
	 * false if construction throws, and in that case httpSrv is not reassigned.
	 */
	public static boolean startHttp() 
	{
		if (httpSrv != null) httpSrv.stop();
		
        try {
			httpSrv = new HttpServer();
			Log.e("HTTP","Start http server on port 8000");
			return true;
		} catch (Exception ioe) {
			ioe.printStackTrace();
			return false;
		}
	}
	
	public static void stopHttp()
	{
		if (httpSrv != null) {
			httpSrv.stop();
			httpSrv = null;
			Log.e("HTTP","Stop http server");
		}
	}
	
	/**
	 * Canonical paths resolve ".." segments and symbolic links, so a request name like "../x" is
	 * judged by where it really points. An IOException counts as outside, which makes the caller
	 * skip that file.
	 */
	private boolean isInsideRoot(File file)
	{// 判断文件是否位于根目录之内
		try {
			String root = myRootDir.getCanonicalPath();
			String path = file.getCanonicalPath();
			// The separator is added so that a root of "/storage" accepts "/storage/a" but not
			// "/storage2/a".
			String prefix = root.endsWith(File.separator) ? root : root + File.separator;
			return path.equals(root) || path.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Cuts at the last '/': "/storage/emulated/0" gives "/storage/emulated", and a path with no
	 * '/' gives "".
	 */
	private String getParentPath(String path)
	{
		int pos = path.lastIndexOf('/');
		return pos != -1 ? path.substring(0, pos):"";
	}
	
	/**
	 * Picks the served root from the external storage paths. With exactly one path, that path is
	 * the root. With several, the shortest parent directory is used, so roots
	 * "/storage/emulated/0" and "/storage/sd1" give parents of 17 and 8 characters and "/storage"
	 * wins. With no paths, setRoot is not called here.
	 */
	private HttpServer() throws IOException {
        super(8000);
        List<String> paths = ResourceManager.ExternalStoragepaths;
        if (paths.size() == 1) 
        {
            super.setRoot(new File(paths.get(0)+"/").getAbsoluteFile());
        }else if (paths.size()>1)
        {// 多个存储路径时取最短的父目录作为根目录
            // Only parent lengths are compared, so this assumes the shortest parent contains the
            // others.
            String parent = getParentPath(paths.get(0));
            for (int i=1; i<paths.size(); i++)
            {
                String tmp = getParentPath(paths.get(i));
                if (tmp.length() < parent.length()) parent = tmp;
            }
            super.setRoot(new File(parent+"/").getAbsoluteFile());
        }
    }
	
	/**
	 * The user-agent is read once and only used to choose the IE or non-IE page tail for listings.
	 */
	@Override
	protected Response serve(String uri, String method, Properties header, Properties parms, Properties files) {
		
		String type = header.getProperty("user-agent");
		
		if (method.equalsIgnoreCase("GET"))
		{// GET方式
			// Built from the request uri before any /index.htm rewrite below, so bDir reflects the
			// path as requested.
			File f = new File(myRootDir, uri);
			if (uri.startsWith("/rfiles/"))
			{// 静态资源(Application assets)
				String lang = Locale.getDefault().getCountry();
				try {
					String respath = "www"+uri;
					// The "LANG" placeholder in the asset path is swapped by the default locale's
					// country. For example, "/rfiles/LANG/a.css" becomes "www/rfiles/hans/a.css"
					// for CN, "hant" for TW, and "eng" for all others. A missing asset yields 403.
					if (lang.equalsIgnoreCase("CN")) respath = respath.replace("LANG", "hans");
					else if (lang.equalsIgnoreCase("TW")) respath = respath.replace("LANG", "hant");
					else respath = respath.replace("LANG", "eng");
					InputStream in = ResourceManager.asset.open(respath);
					Response res = new Response("200 OK","application/octet-stream",in);
					return res;
				} catch (IOException e) {
					Response res = new Response("403 Forbidden", "text/plain", "FORBIDDEN: Reading file failed."); 
					return res;
				}
			}// WEB文件资源
			boolean bDir = f.isDirectory();
			boolean bIndex = false;
			// Matches "/index.htm" and "/index.html" in any case and trims uri to just past its
			// last '/', so "/index.html" becomes "/" and the root is listed.
			if (uri.toLowerCase().startsWith("/index.htm"))
			{
				bIndex = true; 
				uri = uri.substring(0,uri.lastIndexOf('/') + 1);
			}
			
			// Anything that is neither a directory nor an index page skips this block and is
			// served as a plain file at the end of serve.
			if (bDir || bIndex)
			{
				Response res = type!=null&&type.toLowerCase().indexOf("msie")!=-1?listDir(uri, true):listDir(uri,false);
				return res;
			}
		}else if (method.equalsIgnoreCase("POST"))
		{// POST方式
			String op = parms.getProperty("op");
			if (op != null)
			{
				// Works out the folder the operation applies to from the uri's part before its
				// last '/'. "/music/list" gives root+"/music", while "/x" (slash at index 0)
				// leaves just the root.
				String curpath = myRootDir.getAbsolutePath();
				int pos = uri.lastIndexOf('/');
				if (pos != -1 && pos > 0) 
					curpath += uri.substring(0,pos);
				
				if (op.equalsIgnoreCase("del"))
				{// 删除文件
					// Every parameter whose key starts with "name" is one selected entry, so any
					// number of files can be deleted in one request. Directories go through the
					// recursive helper and plain files through deleteFile.
					Enumeration<?> e = parms.keys();
					while (e.hasMoreElements())
					{
						String key = (String) e.nextElement();
						if (key.startsWith("name"))
						{// 删除文件
							String filename = parms.getProperty(key);
							File filepath = new File(curpath+"/"+filename);
							if (!isInsideRoot(filepath)) continue;
							if (filepath.isDirectory())
								Util.deleteFileOrDirectory(context,filepath.getAbsolutePath());
							else
								Util.deleteFile(context,filepath);
						}
					}
				}else if (op.equalsIgnoreCase("cf"))
				{// 创建文件夹 createfolder
					// mkdir creates only the last path component, so the parent folder must
					// already exist.
					String filename = parms.getProperty("name");
					File file = new File(curpath+"/"+filename);
					if (isInsideRoot(file)) file.mkdir();
				}else if (op.equalsIgnoreCase("rn"))
				{// 重命名	rename
					String oldname = parms.getProperty("old");
					String newname = parms.getProperty("new");
					File oldfile = new File(curpath+"/"+oldname);
					File newfile = new File(curpath+"/"+newname);
					// Both names must resolve inside the root, and an existing target blocks the
					// rename so nothing is overwritten.
					if (isInsideRoot(oldfile) && isInsideRoot(newfile) && !newfile.exists())
						oldfile.renameTo(newfile);
				}else if (op.equalsIgnoreCase("dl"))
				{// 下载资源
					try {
						String filename = "";
						// Collects every "name*" parameter inside the root, then chooses what to
						// send. One plain file is streamed as is. One folder becomes
						// "<folder>.zip". Several entries become "Archive.zip".
						List<File> selfiles = new ArrayList<File>();
						Enumeration<?> e = parms.keys();
						while (e.hasMoreElements())
						{// 收集选中的文件
							String key = (String) e.nextElement();
							if (key.startsWith("name")) 
							{
								// Keeps only the last value seen, which is the download name used
								// when exactly one plain file was chosen.
								filename = parms.getProperty(key);
								File file = new File(curpath+"/"+filename);
								if (isInsideRoot(file)) selfiles.add(file);
							}
						}
						
						String name = null;				
						String tmpFile = null;
						File downFile = null;
						if (selfiles.size()==1)
						{// 单个文件的压缩处理
							File file = selfiles.get(0);
							if (file.isFile())
							{// 文件 直接返回
								name = filename;
								downFile = file;
							}else
							{
								try {// 文件夹 进行压缩处理
									// Temporary archive in the default temp directory; tmpFile
									// remembers it so it can be deleted if zipping fails.
									downFile = File.createTempFile(".Archive", ".zip");
									tmpFile = downFile.getAbsolutePath();
									if (zipFile(downFile, selfiles)) {
										name = filename + ".zip";
									}
								} catch (IOException e1) {
									e1.printStackTrace();
								}
							}
						}else if (selfiles.size()>1 )
						{// 多个文件的压缩处理
							try {
								downFile = File.createTempFile(".Archive", ".zip");
								tmpFile = downFile.getAbsolutePath();
								if (zipFile(downFile, selfiles)) {
									name = "Archive.zip";
								}
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}
						// name stays null when nothing valid was selected or the archive could not
						// be made. Any temporary file is removed before replying 404.
						if (name == null) {
							if (tmpFile != null) new File(tmpFile).delete();
							Response res = new Response("404 Not Found", "text/plain", "Error 404, file not found.");
							return res;
						}
					
						// Opening the stream can throw FileNotFoundException, which the outer
						// catch turns into a 404.
						FileInputStream fin = new FileInputStream(downFile);
						Response res = new Response("200 OK","application/octet-stream",fin);
				        res.addHeader("Content-Type", "application/octet-stream");
				        res.addHeader("Content-length", "" + downFile.length());
				        // 按浏览器类型设置下载文件名
				        String agent = header.getProperty("user-agent");
				        if (agent != null) agent = agent.toLowerCase();
				        String val = null;
				        // IE and any agent containing "safari" get the plain quoted filename. All
				        // other agents get the filename* form tagged UTF-8, both built from
				        // encodeUri(name).
				        if (agent!=null&&agent.indexOf("msie")!=-1) {
				        	val = "attachment; filename=\""+encodeUri(name)+"\"";
				        } else if (agent!=null&&agent.indexOf("safari")!=-1) {
				        	val = "attachment; filename=\""+encodeUri(name)+"\"";
				        } else {
				        	val = "attachment; filename*=UTF-8''"+encodeUri(name);
				        }
				        res.addHeader("Content-Disposition", val);
				        res.addHeader("Location", uri);
				        res.addHeader("Accept-Ranges", "bytes");
				        // Puts the temporary archive path on the response; plain single-file
				        // downloads leave zipPath unset.
				        if (tmpFile!=null) res.zipPath = tmpFile;
				        
				        // 统计用户从PC上下载次数
				        MobclickAgent.onEvent(context, "PC_DOWNLOAD_COUNT");
				        return res;
					} catch (FileNotFoundException fnfe) {
						Response res = new Response("404 Not Found", "text/plain", "Error 404, file not found.");
						return res;
					}
				}
				
				// After del, cf or rn, the reply is a fresh listing of the same uri, so the page
				// shows the change.
				Response res = type!=null&&type.toLowerCase().indexOf("msie")!=-1?listDir(uri, true):listDir(uri,false);
				return res;
			}else
			{// 没有操作(无提交参数)
				// A POST without op gets a fixed success body and changes nothing.
				String rTxt = "<html><body>{success:true}</body></html>";
				Response res = new Response("200 OK", "text/html; charset=UTF-8", rTxt);
	            return res;
			}
		}
		
		// The fourth argument is passed to NanoHTTPD's serveFile as true.
		Response res = serveFile(uri, header, myRootDir, true);
        return res;
	}
	
	/**
	 * Returns false only when ZipCompressor.zip throws IOException; otherwise true.
	 */
	private boolean zipFile(File zipFile,List<File> files) {
		//整个压缩文件操作
		ZipCompressor compressor = new ZipCompressor();
		try {
			compressor.zip(files,zipFile);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Builds the page as head (r0 then r1), rows for location, then r3 for IE or r2 for other
	 * browsers. A null location gives a page with no rows.
	 */
	private Response listDir(String location,boolean isIE)
	{
		// 首次使用时从assets加载页面模板
		synchronized (HttpServer.class) {
		if (htmlHead==null || htmlTail1==null || htmlTail2==null)
		{
			try {
				// All three pieces are set to "" before reading, so after the first attempt none
				// is null. A failed load is not retried, and later pages use whatever was read.
				htmlHead = htmlTail1 = htmlTail2 = "";
				InputStream in = ResourceManager.asset.open("www/r0.dat");
			    int total = in.available();
			    byte[] buff = new byte[total];
			    // available() is used as the asset size. A piece is appended only when one read
			    // returns that full count, and bytes are decoded with the platform default
			    // charset.
			    if (in.read(buff, 0, total) == total) 
			    	htmlHead += new String(buff);
			    in.close();
			    String contxt = "";
			    in = ResourceManager.asset.open("www/r1.dat");
			    total = in.available();
			    buff = new byte[total];
			    if (in.read(buff, 0, total) == total) contxt += new String(buff);
			    in.close();
			    htmlHead += contxt;
			    in = ResourceManager.asset.open("www/r2.dat");
			    total = in.available();
			    buff = new byte[total];
			    if (in.read(buff, 0, total) == total) 
			    	htmlTail1 += new String(buff);
			    in.close();
			    
			    in = ResourceManager.asset.open("www/r3.dat");
			    total = in.available();
			    buff = new byte[total];
			    if (in.read(buff, 0, total) == total) 
			    	htmlTail2 += new String(buff);
			    in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		}
		// Templates are read outside the lock here; once set they are not changed again.
		String content = "";
		content += htmlHead;
        if (location != null) 
        	content += listFiles(location);
        if (isIE) content += htmlTail2;
        else content += htmlTail1;
        Response res = new Response("200 OK", "text/html; charset=UTF-8", content);
        res.addHeader("Accept-Ranges", "bytes");
        return res;
	}
	
	/**
	 * Uses 1024-based units with one decimal: 512 gives "512 B", 1536 gives "1.5 KB" and 5242880
	 * gives "5.0 MB". Zero returns "", which is also what directories show because their size is
	 * forced to 0. String.format uses the default locale, so the decimal mark can differ.
	 */
	private String getFilesizeStr(long size)
	{// 文件大小的字符串描述
		if (size == 0) return "";
		else if (size < 1024) 
			return String.format("%d B", size);
		else if (size < 1024*1024) 
			return String.format("%.1f KB", (double)size/1024);
		else return String.format("%.1f MB", (double)size/(1024*1024));
	}
	
	// 文件图标字符串(用于显示缩略图,应用图标......)
	private String getFileImageStr(String uri)
	{
		return "";
	}
	
	private String escapeHtml(String s)
	{// HTML转义
		// '&' is replaced first so the entities added afterwards are not escaped again; "a<b"
		// becomes "a&lt;b".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
			.replace("\"", "&quot;").replace("'", "&#39;");
	}
	
	private String escapeJsArg(String s)
	{// 转义为HTML属性中的JS字符串参数
		// Backslashes and single quotes are escaped for the JavaScript string first, then the
		// result is HTML-escaped because it sits in an onclick attribute. "it's" becomes "it\'s"
		// and then "it\&#39;s", which the browser decodes back to it\'s before running the script.
		return escapeHtml(s.replace("\\", "\\\\").replace("'", "\\'"));
	}
	
	private String fileIcon(String ext)
	{// 根据扩展名(不包含'.')获得文件图标
		String px = "unknown.png";
		// Matches by suffix and the first passing test wins, so the order of tests matters. "docx"
		// reaches doc.png, while "xhtml" ends in "html" and gets txt.png. An extension with no
		// match gets unknown.png.
		if (ext.endsWith("pdf")) return "pdf.png";
		if (ext.endsWith("zip") || ext.endsWith("rar")) return "zip.png";
		if (ext.endsWith("xls") || ext.endsWith("xlsx") || ext.endsWith("xlsm")) return "xls.png";
		if (ext.endsWith("mp3")) return "mp3.png";
		if (ext.endsWith("mp4")) return "mp4.png";
		if (ext.endsWith("3gp") || ext.endsWith("m3u8") || 
			ext.endsWith("wma") || ext.endsWith("avi") || ext.endsWith("m4v") || 
			ext.endsWith("mpg") || ext.endsWith("rmvb") || ext.endsWith("rm") || 
			ext.endsWith("mov") || ext.endsWith("3gp2") || ext.endsWith("3gpp") ||
			ext.endsWith("amv") || ext.endsWith("flv") ||
			ext.endsWith("f4v") || ext.endsWith("mkv") || 
			ext.endsWith("mov") || ext.endsWith("moov") || ext.endsWith("mp2v") ||
			ext.endsWith("mpeg") || ext.endsWith("mpeg1") || 
			ext.endsWith("mpeg2") || ext.endsWith("mpeg4") || 
			ext.endsWith("ts") || ext.endsWith("tts") || 
			ext.endsWith("vob") || ext.endsWith("webm") || 
			ext.endsWith("wm") || ext.endsWith("wmv")) return "mp4.png";
		if (ext.endsWith("mp3") || ext.endsWith("m3u") || ext.endsWith("m4a")) return "mp3.png";
		if (ext.endsWith("jpeg") || ext.endsWith("jpg") || ext.endsWith("gif") || ext.endsWith("png") || 
			ext.endsWith("bmp")) return "jpg.png";
		if (ext.endsWith("doc") || ext.endsWith("docx") || ext.endsWith("docm")) return "doc.png";
		if (ext.endsWith("txt") || ext.endsWith("c") || ext.endsWith("cpp") || 
			ext.endsWith("cxx") || ext.endsWith("h") || ext.endsWith("hpp") || 
			ext.endsWith("cc") || ext.endsWith("hh") || ext.endsWith("sql") || 
			ext.endsWith("log") || ext.endsWith("sql") || ext.endsWith("js") || 
			ext.endsWith("php") || ext.endsWith("vbs") || ext.endsWith("log") || 
			ext.endsWith("xml") || ext.endsWith("java") || ext.endsWith("log") || 
			ext.endsWith("text") || ext.endsWith("htm") || ext.endsWith("html")) return "txt.png";
		if (ext.endsWith("ppt") || ext.endsWith("pptx") || ext.endsWith("pptm")) return "ppt.png";
		if (ext.endsWith("rtf")) return "rtf.png";
		if (ext.endsWith("apk")) return "app.png";
		return px;
	}
	
    /**
     * Returns the table rows for the directory at uri, or "" when it does not exist or resolves
     * outside the root.
     */
    private String listFiles(String uri)
    {
        File f = new File(myRootDir, uri);
        if (f.exists() && isInsideRoot(f))
        {
        	List<FileInfo> dList = new ArrayList<FileInfo>();
        	File[] files = f.listFiles();
        	if (files == null) files = new File[0];
        	for (int i=0; i<files.length; i++)
        	{
        		// Names starting with '.' are never listed.
        		if (files[i].getName().startsWith(".")) continue;
        		// At the top level, entries the app cannot write to are left out.
        		if (uri.equals("/") && !files[i].canWrite()) continue;
        		FileInfo info = new FileInfo();
        		info.modTime = files[i].lastModified();
        		info.path = files[i].getName();
        		if (files[i].isDirectory()) {
        			info.isFile = false;
        			info.length = 0;
        		}else {
        			info.isFile = true;
        			info.length = files[i].length();
        		}
        		dList.add(info);
        	}
        	
        	// Folders come first, then files, each group in case-insensitive name order.
        	FileInfoComparator.upnameSort(dList);
        	SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        	String lineTag = "class=\"odd\"";
        	String content = "";
        	int lineNum = 0;
        	for (int i=0; i<dList.size(); i++)
        	{
        		FileInfo info = dList.get(i);
        		String target = "";
        		long size = info.length;
        		String modDate = date.format(info.modTime);
        		String refpath = info.path;
        		String fileType = getFileImageStr(refpath);
    			String linkclass = "";
        		String showimage = "";
        		if (fileType.startsWith("/tMp."))
        		{// 图片类型文件增加图片信息
        			showimage = String.format("<span><img src=\"%s\" alt=\"big\"/></span>", fileType);
        			linkclass = " class=\"imagebig\"";
        		}
        		// Folders get a trailing '/' on their link and the folder icon. Files get an icon
        		// from their lowercased extension after the last '.' and open in a new window.
        		if (!info.isFile) {//文件夹
        			size = 0;
        			fileType = "/rfiles/image/fileicon/directory.png";
        			refpath += "/";
        		}else {//文件
        			int pos = refpath.lastIndexOf('.');
        			if (pos != -1){
        				fileType = "/rfiles/image/fileicon/"+fileIcon(refpath.substring(pos+1).toLowerCase());
        				
        			}else fileType = "/rfiles/image/fileicon/unknown.png";
        			target = " target=\"_blank\"";
        		}
        		// The download button uses the raw name escaped for JavaScript, taken before
        		// refpath is encoded for the href.
        		String downTxt = String.format("<td><div align=\"left\"><input type=\"image\" width=\"20\" " +
        			"height=\"20\" src=\"/rfiles/image/download.png\" onclick=\"downfile('%s');\" " +
        			"title=\"%s\"/></div></td>", escapeJsArg(info.path),"Download",""); 
        		refpath = encodeUri(refpath);
        		// 奇数行使用odd样式
        		String rowClass = lineNum % 2 == 0 ? "":lineTag;
        		lineNum++;
        		// Row index 0 gets no class, index 1 gets class="odd", index 2 none, and so on.
        		// The name appears HTML-escaped as checkbox value and link text, and
        		// JavaScript-escaped in the rename, delete and download handlers.
        		content += String.format("<tr %s>\n" +
        			"<th height=\"24\" scope=\"row\"><div align=\"left\"><input type='checkbox' name='selfiles' " +
        			"value='%s' onclick=\"clickfile(this);\"/>&nbsp;<a href=\"%s\"%s%s><img src=\"%s\" class=\"imgbt\"/>%s%s</a></div></th>\n" +
        			"<td><div align=\"right\">%s</div></td>\n" +
        			"<td><div align=\"right\">%s</div></td>%s" +
        			"<td><div align=\"center\"><input type=\"image\" width=\"20\" height=\"20\" src=\"/rfiles/image/rename.png\" " +
        			"onclick=\"renamefile('%s');\" title=\"%s\"/></div></td>\n"+
        			"<td><div align=\"right\"><input type=\"image\" width=\"20\" height=\"20\" src=\"/rfiles/image/delete.png\" " +
        			"onclick=\"deletefile('%s');\" title=\"%s\"/></div></td>\n" +
        			"</tr>\n",rowClass,escapeHtml(info.path), refpath,target,linkclass, fileType, escapeHtml(info.path), showimage, modDate, getFilesizeStr(size),downTxt,escapeJsArg(info.path)
        				,"Rename",escapeJsArg(info.path),"Delete");
        	}
        	return content;
        }else {
        	return "";
        }
    }

	/**
	 * This member class shadows com.velvatra.http.FileInfo inside HttpServer, so every FileInfo
	 * used here is this one.
	 */
	class FileInfo
	{// 目录列表中的文件信息
		public boolean isFile;
		public long length;
		public long modTime;
		public String path;
	}

	protected static class FileInfoComparator 
	{
		/**
		 * Delegates to changenameSort, which sorts the list in place.
		 */
		public static void upnameSort(List<FileInfo> list) {//正序名字排序
			changenameSort(list);
		}
		
		public static void changenameSort(List<FileInfo> list) {
			Comparator comparator = new nameComparator();
			Collections.sort(list, comparator);
			}
	
		public static class nameComparator implements Comparator<FileInfo> {
			@Override
			public int compare(FileInfo file1, FileInfo file2) {
				int colum = 0;
				if (!file1.isFile && !file2.isFile){
				colum=file1.path.compareToIgnoreCase(file2.path);
				}
				else{				
				  if(file1.isFile && file2.isFile){
					colum=file1.path.compareToIgnoreCase(file2.path);
					}
				  else{
					colum=(file1.isFile?1:0)-(file2.isFile?1:0);
					}
				}
				return colum;
			}
		}
	}
}
