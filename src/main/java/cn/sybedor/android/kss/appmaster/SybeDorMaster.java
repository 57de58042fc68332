/*
 * Runs a file upload in three calls, plus a download request, against the server's XML API.
 * requestUpload sends file metadata and block info and parses back a stub and upload info.
 * uploadData pushes the file bytes through HttpClientUpload using that info. uploadCommit sends
 * the stub and upload record and maps the reply to KPMasterResult. Request bodies are parameter
 * maps turned into XML by XmlUtil and posted by _genSybedorAPIPost. Most failures are printed and
 * turned into null or Error results instead of being thrown.
 */
package cn.sybedor.android.kss.appmaster;

import cn.sybedor.android.kss.KssDef;
import cn.sybedor.android.kss.KssDownload;
import cn.sybedor.android.kss.KssUpload;
import cn.sybedor.android.kss.implement.HttpClientUpload;
import cn.sybedor.android.kss.utils.ApiUtil;
import cn.sybedor.android.kss.utils.KssUtility;
import cn.sybedor.android.kss.utils.XmlUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class SybeDorMaster
{	
	/**
	 * Host plus path prefix, without scheme, that every https URI here and in KssMasterExample is
	 * built on. It is public and non-final, so reassigning it redirects all later requests.
	 */
	public static String ServerURL = "files.example/xsvr";
	public static String ServerUrlForOpenApi = "openapi.example/open";
	/**
	 * Open API method names; unlike the URI_METHOD_ paths below they carry no leading slash.
	 */
	public static String OPENAPI_URI_METHOD_REQUESTUPLOADKSS = "requestUploadKss"; 
	public static String OPENAPI_URI_METHOD_COMMITKSS="commitKss"; 
	public static String OPENAPI_URI_METHOD_REQUESTDOWNLOADKSS = "requestDownloadKss";
	/**
	 * Passed as the URI path by _genSybedorAPIPost, so each needs its leading slash.
	 */
	public static final String URI_METHOD_REQUESTUPLOADKSSBYNAME = "/requestUploadKssByName";
	public static final String URI_METHOD_COMMITKSS = "/commitKss";
	public static final String URI_METHOD_REQUESTDOWNLOADKSS = "/requestDownloadKss";
	
	
	/**
	 * Keys of the parameter maps; XmlUtil.convert turns them into the element names of the request
	 * body.
	 */
	static final String URI_PARAMNAME_SHA1 = "sha1";
	static final String URI_PARAMNAME_NAME = "name";
	static final String URI_PARAMNAME_MODTIME = "modTime";
	static final String URI_PARAMNAME_OVERWRITE = "overWrite";
	static final String URI_PARAMNAME_TOKEN = "token";
	static final String URI_PARAMNAME_FILE_META = "file_meta";
	static final String URI_PARAMNAME_COMMIT_META_JSON = "commit_meta";
	static final String URI_PARAMNAME_COMMIT_META_JSONS = "commit_metas";
	static final String URI_PARMNAME_FILEID = "fileId";
	static final String URI_PARAMNAME_FILEVER = "fileVer";
	
	static final String URI_PARAMNAME_PARENTID = "parentId";
	static final String URI_PARAMNAME_BOLOCKINFOS = "blockInfos";
	static final String URI_PARAMNAME_STUB = "stub";
	static final String URI_PARAMNAME_METAS = "metas";
	
	/**
	 * SpaceError comes only from uploadCommit, when the parsed reply is "overSpace".
	 */
	public enum KPMasterResult
	{
		OK,
		Error,
		SpaceError,
	}
	
	/**
	 * Stub is what uploadCommit expects back as its stub argument, and RequestInfo is what
	 * uploadData needs to start sending bytes.
	 */
	public static class RequestUploadResultPack
	{
		public String Stub = null;
		public KssUpload.RequestUploadInfo RequestInfo = null;
		
	}
	
	/**
	 * The file is read twice before sending: once for its SHA-1 and once for the block-info JSON.
	 * Exceptions are printed and swallowed, and the parser is still called with responseXMLStr,
	 * which stays null when the request failed.
	 */
	public static RequestUploadResultPack requestUpload(HttpClient client, 
												File file, 
												String parentId,
												String token)
	{
		String responseXMLStr = null;
		HttpPost harpost = null;
		
		try
		{
			String bodyXMLStr = _genRequestUploadBodyXML(file, parentId, token);
			
			harpost = _genSybedorAPIPost(URI_METHOD_REQUESTUPLOADKSSBYNAME, bodyXMLStr);
			HttpResponse response = client.execute(harpost);
			
			responseXMLStr = KssUtility.getResponseStringBody(response);			
		}
		catch(IOException ioex)
		{
			// harpost is still null if building the body threw, so there is nothing to abort.
			if(harpost != null)
			{
				harpost.abort();
			}
			
			ioex.printStackTrace();
		}
		catch (Exception e) 
		{
			if(harpost != null)
			{
				harpost.abort();
			}
			e.printStackTrace();
		}
		
		RequestUploadResultPack ret = _KuiapanAPIXmlParse.parseRequestUploadInfoXml(responseXMLStr);
		
		return ret;
	}
	
	/**
	 * KssResult starts as Error, so a pack that is never filled in reports failure.
	 */
	public static class UploadResultPack
	{
		public KssDef.KssAPIResult KssResult = KssDef.KssAPIResult.Error;
		public KssUpload.UploadResult UploadInfo = null;
	}
	
	public static UploadResultPack uploadData(HttpClient httpclient,
										File file,
										KssUpload.RequestUploadInfo requestUploadInfo,
										KssDef.OnUpDownload onupdownload)
	{
		// The uploader is set up from the server's upload info before any bytes are read.
		// terminal() in the finally block releases it whether the upload returned or threw.
		KssUpload kssUp = new HttpClientUpload(httpclient, null);
		
		kssUp.init(requestUploadInfo, onupdownload, KssDef.NetState.MN3G);
		
		UploadResultPack ret = new UploadResultPack();;
		InputStream in = null;
		
		try 
		{
			in = new BufferedInputStream(new FileInputStream(file));
			
			ret.KssResult = kssUp.upload(in);
			// Commit info is taken only on OK, so UploadInfo stays null for any other result.
			if(ret.KssResult == KssDef.KssAPIResult.OK)
			{
				ret.UploadInfo = kssUp.getCommitInfo();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			ret.KssResult = KssDef.KssAPIResult.Error;
		}
		finally
		{
			kssUp.terminal();
			KssUtility.closeInputStream(in);
		}
		
		return ret;
	}
	
	public static KPMasterResult uploadCommit(HttpClient httpclient, 
											String token,
											String stub,
											KssUpload.UploadResult uploadResult)
	{
		HttpPost harpost = null;
		HttpResponse response = null;
		
		try 
		{
			String bodyXMLStr = _genCommitUploadBodyXml(token, stub, uploadResult);
			
			harpost = _genSybedorAPIPost(URI_METHOD_COMMITKSS, bodyXMLStr);
			response = httpclient.execute(harpost);			
		}	
		catch(Exception e) 
		{
			e.printStackTrace();
			if(harpost != null)
			{
				harpost.abort();
			}
			// The early return means the body is read only from a response that execute actually
			// returned.
			return KPMasterResult.Error;
		}
		
						
		String commitXML = KssUtility.getResponseStringBody(response);					
		
		String commitResult = _KuiapanAPIXmlParse.parseCommitInfoXml(commitXML);
		
		// Reply mapping: "ok" gives OK, "overSpace" gives SpaceError, and any other string gives
		// Error.
		if(commitResult.equals("ok"))
		{
			return KPMasterResult.OK;
		}
		else if(commitResult.equals("overSpace"))
		{
			return KPMasterResult.SpaceError;
		}
		else
		{
			return KPMasterResult.Error;
		}
	}
	
	/**
	 * The reply is parsed twice: the XML parser pulls out an inner string, and
	 * RequestDownloadParse then parses that. Any exception is printed, the post is aborted and
	 * null is returned.
	 */
	public static KssDownload.RequestDownloadInfo requestDownload(HttpClient client, String token, String fileid) throws Exception {
		String bodyXMLStr;
		HttpPost harpost = null;
		
		try
		{
			bodyXMLStr = _genRequestDownloadBodyXml(token, fileid);
			
			harpost = _genSybedorAPIPost(URI_METHOD_REQUESTDOWNLOADKSS, bodyXMLStr);
			HttpResponse response = client.execute(harpost);
			
			String requestInfo = KssUtility.getResponseStringBody(response);
			
			String ret = _KuiapanAPIXmlParse.parseRequestDownloadInfoXml(requestInfo);
			
			RequestDownloadParse reDown = new RequestDownloadParse();
			reDown.parseRequestDownloadInfo(ret);
			
			return reDown;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			if(harpost != null)
			{
				harpost.abort();
			}
		}
		
		return null;
	}
	
	/**
	 * overWrite is always "true". The stream opened for the block-info JSON is closed in finally,
	 * even when the exception is rethrown to requestUpload.
	 */
	private static String _genRequestUploadBodyXML(File file, String parentId, String token) throws Exception
	{
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		
		// This format uses the default time zone; with a UTC default, lastModified 0 gives
		// "1970-01-01 00:00:00".
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		paramsMap.put(URI_PARAMNAME_MODTIME, simpleDateFormat.format(new Date(file.lastModified())));
		paramsMap.put(URI_PARAMNAME_NAME, file.getName());
		paramsMap.put(URI_PARAMNAME_OVERWRITE, Boolean.toString(true));
		
		String sha1 = ApiUtil.calSha1(file);
		paramsMap.put(URI_PARAMNAME_SHA1, sha1);
		paramsMap.put(URI_PARAMNAME_TOKEN, token);
		paramsMap.put(URI_PARAMNAME_PARENTID, parentId);
		
		BufferedInputStream in = null;
		
		try 
		{
			in = new BufferedInputStream(new FileInputStream(file));
			
			paramsMap.put(URI_PARAMNAME_BOLOCKINFOS,  
							MasterHelper.genRequestUploadJson(in).toString());
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			throw ex;
		}
		finally
		{
			KssUtility.closeInputStream(in);
		}
		
		String bodyXMLStr = XmlUtil.convert(paramsMap);
		
		return bodyXMLStr;
	}
	
	private static String _genCommitUploadBodyXml(String token, 
												String stub,
												KssUpload.UploadResult uploadResult)
												throws Exception
	{
		JSONObject kssInfo = MasterHelper.genCommiteUploadJson(uploadResult);
		
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		
		paramsMap.put(URI_PARAMNAME_METAS, kssInfo.toString());
		paramsMap.put(URI_PARAMNAME_TOKEN, token);
		paramsMap.put(URI_PARAMNAME_STUB, stub);
		
		String ret = XmlUtil.convert(paramsMap);
		
		return ret;
	}
	
	/**
	 * fileVer is fixed at "0" for every download request.
	 */
	private static String _genRequestDownloadBodyXml(String token, 
													String fileid)
	{
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put(URI_PARMNAME_FILEID, fileid);
		paramsMap.put(URI_PARAMNAME_FILEVER, "0");
		paramsMap.put(URI_PARAMNAME_TOKEN, token);
		
		return XmlUtil.convert(paramsMap);
	}
	
	/**
	 * The body is encoded explicitly as UTF-8, so non-ASCII file names in the XML survive.
	 */
	private static HttpPost _genSybedorAPIPost(String method, String bodyXMLStr) throws Exception
	{
		URI requestUri = URIUtils.createURI
								("https", SybeDorMaster.ServerURL, -1, 
								method, null, null);		
		
		HttpPost harpost = new HttpPost(requestUri);	
		
		StringEntity entity = new StringEntity(bodyXMLStr, "UTF-8");
		
		harpost.setEntity(entity);
	
		return harpost;
	}
}
