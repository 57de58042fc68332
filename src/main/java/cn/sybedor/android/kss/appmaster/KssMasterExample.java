/*
 * Wraps plain HTTPS calls to the host in SybeDorMaster.ServerURL for requesting an upload,
 * committing it, requesting a download and fetching proxies. Each method builds a URI with
 * URIUtils, sends it through the caller's HttpClient and reads the whole reply with
 * _getResponseStr. Upload bodies are JSON built by MasterHelper. The download reply is parsed into
 * a RequestDownloadParse. Every public method is marked deprecated, and SybeDorMaster covers the
 * same steps with XML bodies.
 */
package cn.sybedor.android.kss.appmaster;

import cn.sybedor.android.kss.KssDownload;
import cn.sybedor.android.kss.KssUpload;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class KssMasterExample
{
	@Deprecated
	public static String request_Upload(HttpClient httpclient, byte[] data) throws Exception
	{
		// Both request_Upload overloads post to the same URI; they differ only in whether the JSON
		// block description is built from a byte array or from a stream.
		HttpPost request = new HttpPost(_genUploadURI());
		
		String requestStr = MasterHelper.genRequestUploadJson(data).toString();
		request.setEntity(new StringEntity(requestStr));
		
		HttpResponse response = null;
		try
		{
			response = httpclient.execute(request);			
        }
		catch(Exception e)
		{			
			// Aborting before rethrowing releases the connection the failed request was holding,
			// so the client can reuse it.
			request.abort();
			throw e;
		}

		return _getResponseStr(response);
	}
	
	@Deprecated
	public static String request_Upload(HttpClient httpclient, InputStream fileToUpload) throws Exception
	{
		HttpPost request = new HttpPost(_genUploadURI());
		
		String requestStr = MasterHelper.genRequestUploadJson(fileToUpload).toString();
		request.setEntity(new StringEntity(requestStr));
		
		HttpResponse response = null;
		try
		{
			response = httpclient.execute(request);			
        }
		catch(Exception e)
		{			
			request.abort();
			throw e;
		}

		return _getResponseStr(response);
	}	
	
	@Deprecated
	public static String commite_Upload(HttpClient httpclient, KssUpload.UploadResult upInfo) throws Exception
	{
		// Port -1 makes URIUtils leave the port out, so the https default applies; the null query
		// and fragment add nothing after "/upload_commit".
		URI requestUri = URIUtils.createURI
									("https", SybeDorMaster.ServerURL, -1, 
									"/upload_commit", null, null);
		
		
		JSONObject commitUpJson = MasterHelper.genCommiteUploadJson(upInfo);
		
		StringEntity entity = new StringEntity(commitUpJson.toString());
		HttpPost hp = new HttpPost(requestUri);
		hp.setEntity(entity);
		HttpResponse response = httpclient.execute(hp);

		return _getResponseStr(response);
	}
	
	@Deprecated
	public static KssDownload.RequestDownloadInfo request_Download(HttpClient httpclient, String storeID) throws Exception
	{
		URI requestUri = URIUtils.createURI
									("https", SybeDorMaster.ServerURL, -1, 
									"/request_download", null, null);
		HttpGet request = new HttpGet(requestUri);
		
		HttpResponse response = httpclient.execute(request);
	
		
		String requestInfo = _getResponseStr(response);
		
		// RequestDownloadParse is returned as a KssDownload.RequestDownloadInfo;
		// parseRequestDownloadInfo fills it from the raw reply text.
		RequestDownloadParse reDown = new RequestDownloadParse();
		
		reDown.parseRequestDownloadInfo(requestInfo);
		
		return reDown;
	}
	
	@Deprecated
	public static String getProxies(HttpClient httpclient) throws Exception
	{
		List <NameValuePair> nvps = new ArrayList <NameValuePair>();

		URI requestUri = URIUtils.createURI("https", SybeDorMaster.ServerURL, -1, 
				"/get_proxies", URLEncodedUtils.format(nvps, "UTF-8"), null);
		HttpGet request = new HttpGet(requestUri);
		
		HttpResponse response = httpclient.execute(request);
		
		return _getResponseStr(response);
	}	
	
	
	private static URI _genUploadURI() throws Exception
	{
		List <NameValuePair> nvps = new ArrayList <NameValuePair>();
	    nvps.add(new BasicNameValuePair("customer_id", "YOUR_CUSTOMER_ID"));
	    nvps.add(new BasicNameValuePair("client_ip", "127.0.0.1"));

		URI requestUri = URIUtils.createURI
								("https", SybeDorMaster.ServerURL, -1, 
								"/request_upload", 
								URLEncodedUtils.format(nvps, "UTF-8"), null);
		
		return requestUri;
	}	
	
	/**
	 * Lines are appended without separators, so "a\nb" comes back as "ab". InputStreamReader is
	 * given no charset, so it decodes with the platform default.
	 */
	private static String _getResponseStr(HttpResponse response) throws Exception
	{
		BufferedReader in = null;
		StringBuffer sb = new StringBuffer();
		
		try 
		{
			in = new BufferedReader(new InputStreamReader(
									response.getEntity().getContent()));
			
			String line = null;
			while((line = in.readLine()) != null)
			{
				sb.append(line);
			}
		}
		finally
		{
			// in stays null when getEntity or getContent throws, so only an opened reader is
			// closed. A close failure is printed rather than thrown, so text already read is still
			// returned.
			if(in != null)
			{
				try 
				{
					in.close();
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		}
		
		return sb.toString();
	}
}
