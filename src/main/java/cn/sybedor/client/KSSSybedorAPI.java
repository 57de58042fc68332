/*
 * Moves files to and from remote storage through signed form POSTs to an HTTPS open API. An upload
 * is three calls in order: request an upload (the reply may say the file already exists), send the
 * data with HttpClientUpload, then commit with the stub the first call returned. A download first
 * requests transfer info, then hands it to HttpClientDownload, which writes through
 * KPDownloadTransControl. Each request body is built in a collation-sorted TreeMap of OAuth and
 * call parameters, then signed and form-encoded. All calls share ServerUrlForOpenApi and the
 * client from KssHttpClientSetting.
 */
package cn.sybedor.client;

import cn.sybedor.android.kss.KssDef;
import cn.sybedor.android.kss.KssDownload;
import cn.sybedor.android.kss.KssUpload;
import cn.sybedor.android.kss.appmaster.KssHttpClientSetting;
import cn.sybedor.android.kss.appmaster.MasterHelper;
import cn.sybedor.android.kss.appmaster.RequestDownloadParse;
import cn.sybedor.android.kss.appmaster.RequestUploadParse;
import cn.sybedor.android.kss.implement.HttpClientDownload;
import cn.sybedor.android.kss.implement.HttpClientUpload;
import cn.sybedor.android.kss.implement.KPDownloadTransControl;
import cn.sybedor.android.kss.utils.ApiUtil;
import cn.sybedor.android.kss.utils.KssUtility;
import cn.sybedor.client.exception.SybedorAuthExpiredException;
import cn.sybedor.client.exception.SybedorIOException;
import cn.sybedor.client.exception.SybedorServerException;
import cn.sybedor.client.http.ProgressListener;
import cn.sybedor.client.session.Session;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.CollationKey;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 使用开放kss接口的api实例
 * 
 */
public class KSSSybedorAPI extends SybedorAPI
{

    /**
     * Static helpers, one for each open API call; each builds a signed body, posts it and turns
     * the JSON reply into a result type.
     */
    public static class OpenApiMaster
    {
        /**
         * Outcome of the commit call: OK for msg ok, SpaceError for msg overSpace, and Error for
         * any other msg or any failure.
         */
        public enum KPMasterResult
        {
            OK, Error, SpaceError,
        }

        /**
         * Result of the upload request. Stub comes from the reply's s field and is needed for the
         * later commit; it stays null when the server replies autoCommit.
         */
        public static class RequestUploadResultPack
        {
            public String Stub = null;
            public KssUpload.RequestUploadInfo RequestInfo = null;
        }

        /**
         * Starts as Error; UploadInfo is filled only when the upload reports OK.
         */
        public static class UploadResultPack
        {
            public KssDef.KssAPIResult KssResult = KssDef.KssAPIResult.Error;
            public KssUpload.UploadResult UploadInfo = null;
        }

        /**
         * Posts a signed requestDownloadKss body and parses the kss string of the JSON reply into
         * download info. Any failure aborts the post if one was built and rethrows the same
         * exception, so the method never returns null.
         */
        public static KssDownload.RequestDownloadInfo requestDownloadForOpenApi(HttpClient httpClient, Session session,
                String path) throws Exception
        {
            HttpPost post = null;
            Exception failure = null;

            try
            {
                String strBody = _genRequestDownloadBodyForOpenApi(session, path);

                post = _genSybedorAPIPostForOpenApi(OPENAPI_URI_METHOD_REQUESTDOWNLOADKSS, strBody);

                HttpResponse httpResponse = httpClient.execute(post);
                String requestInfo = KssUtility.getResponseStringBody(httpResponse);
                // getString throws if the reply has no kss field, and the catch below turns that
                // into an abort and a rethrow.
                String kss = new JSONObject(requestInfo).getString("kss");
                RequestDownloadParse requestDownloadParse = new RequestDownloadParse();
                requestDownloadParse.parseRequestDownloadInfo(kss);
                return requestDownloadParse;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                failure = e;
            }
            // Reached only after a caught exception, since the try returns on success; post is
            // still null if building the body or the URI failed.
            if (post != null)
                post.abort();

            throw failure;
        }

        /**
         * Unlike the download request, this does not throw. A build or network error leaves
         * responseJsonStr null, parsing null then fails inside parseRequestUploadInfoJson, and the
         * caller gets a null pack.
         */
        public static RequestUploadResultPack requestUploadForOpenApi(HttpClient httpClient, File file,
                Session session, boolean isSecur, String path)
        {
            String responseJsonStr = null;
            HttpPost post = null;

            try
            {
                String bodyStr = _genRequestUploadBodyForOpenApi(file, session, isSecur, path);
                post = _genSybedorAPIPostForOpenApi(OPENAPI_URI_METHOD_REQUESTUPLOADKSS, bodyStr);

                HttpResponse httpResponse = httpClient.execute(post);

                responseJsonStr = KssUtility.getResponseStringBody(httpResponse);
            }
            catch (IOException e)
            {
                if (post != null)
                    post.abort();

                e.printStackTrace();
            }
            catch (Exception e)
            {
                if (post != null)
                    post.abort();
                e.printStackTrace();
            }

            return parseRequestUploadInfoJson(responseJsonStr);
        }

        /**
         * Streams the file to the target described by requestUploadParse and reports progress and
         * retry decisions through onUpDownload. Whatever the outcome, the uploader is terminated
         * and the stream closed in finally.
         */
        public static UploadResultPack uploadData(HttpClient httpClient, File file,
                KssUpload.RequestUploadInfo requestUploadParse, KssDef.OnUpDownload onUpDownload)
        {
            HttpClientUpload httpClientUpload = new HttpClientUpload(httpClient, null);

            // NetState.MN3G is fixed here, as it is for downloads.
            httpClientUpload.init(requestUploadParse, onUpDownload, KssDef.NetState.MN3G);

            UploadResultPack uploadResultPack = new UploadResultPack();

            InputStream inputStream = null;
            try
            {
                inputStream = new BufferedInputStream(new FileInputStream(file));
                uploadResultPack.KssResult = httpClientUpload.upload(inputStream);

                // Commit info is read only after a successful upload; uploadCommitForOpenApi sends
                // it as metas.
                if (uploadResultPack.KssResult == KssDef.KssAPIResult.OK)
                    uploadResultPack.UploadInfo = httpClientUpload.getCommitInfo();

                return uploadResultPack;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                httpClientUpload.terminal();

                KssUtility.closeInputStream(inputStream);
            }

            // Reached only when an exception was caught, because the return inside the try skips
            // this on success.
            uploadResultPack.KssResult = KssDef.KssAPIResult.Error;

            return uploadResultPack;
        }

        /**
         * Sends the upload's commit info together with the stub from the request step. A build or
         * network error aborts the post and gives Error; otherwise the reply's msg field picks the
         * result, so msg overSpace yields SpaceError.
         */
        public static KPMasterResult uploadCommitForOpenApi(File file, HttpClient httpClient, Session session,
                String stub, KssUpload.UploadResult uploadResult)
        {
            HttpPost post = null;
            HttpResponse httpResponse = null;

            try
            {
                String bodyStr = _genCommitUploadBodyForOpenApi(file, session, stub, uploadResult);
                post = _genSybedorAPIPostForOpenApi(OPENAPI_URI_METHOD_COMMITKSS, bodyStr);
                httpResponse = httpClient.execute(post);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                if (post != null)
                    post.abort();
                return KPMasterResult.Error;
            }

            // Read outside the try: the abort above guards only building and executing the post.
            String commitJson = KssUtility.getResponseStringBody(httpResponse);

            try
            {
                KPMasterResult result = KPMasterResult.Error;
                JSONObject jsonObject = new JSONObject(commitJson);
                if ("ok".equals(jsonObject.getString("msg")))
                    result = KPMasterResult.OK;
                else if ("overSpace".equals(jsonObject.getString("msg")))
                    result = KPMasterResult.SpaceError;
                return result;
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            return KPMasterResult.Error;
        }

        /**
         * Parameter names for the form bodies. FILEPATH and PATH share the value path; the upload
         * builder uses the first and the download builder the second.
         */
        static final String OPENAPI_URI_PARAMNAME_BLOCK_INFOS = "block_infos";
        static final String OPENAPI_URI_PARAMNAME_METAS = "metas";

        static final String OPENAPI_URI_PARAMNAME_OAUTH_TOKEN = "oauth_token";
        static final String OPENAPI_URI_PARAMNAME_OAUTH_NONCE = "oauth_nonce";
        static final String OPENAPI_URI_PARAMNAME_OAUTH_TIMESTAMP = "oauth_timestamp";
        static final String OPENAPI_URI_PARAMNAME_OAUTH_CONSUMER_KEY = "oauth_consumer_key";
        static final String OPENAPI_URI_PARAMNAME_OAUTH_VERSION = "oauth_version";
        static final String OPENAPI_URI_PARAMNAME_OAUTH_SIGNATURE = "oauth_signature";
        static final String OPENAPI_URI_PARAMNAME_OAUTH_SIGNATURE_METHOD = "oauth_signature_method";

        static final String OPENAPI_URI_PARAMNAME_ROOT = "root";
        static final String OPENAPI_URI_PARAMNAME_FILEPATH = "path";
        static final String OPENAPI_URI_PARAMNAME_PATH = "path";
        static final String OPENAPI_URI_PARAMNAME_MODIFY_TIME = "modify_time";
        static final String OPENAPI_URI_PARAMNAME_OVERWRITE = "overwrite";
        static final String OPENAPI_URI_PARAMNAME_SHA1 = "sha1";
        static final String OPENAPI_URI_PARAMNAME_STUB = "stub";
        static final String OPENAPI_URI_PARAMNAME_REV = "rev";

        /**
         * Host plus base path for every call. Both the signature and the POST URI are built from
         * it, so a change here changes both.
         */
        public static String ServerUrlForOpenApi = "openapi.sybedor.cn/open";

        /**
         * Each method name serves as the URI path and as the path in the signed base string.
         */
        public static String OPENAPI_URI_METHOD_REQUESTUPLOADKSS = "requestUploadKss";

        /**
         * Turns the upload request reply into a pack. msg autoCommit gives a fixed request info
         * from RequestUploadParse and no stub. Otherwise both s and kss must be present and kss
         * must parse, or the whole pack is null, as it also is for null or malformed JSON.
         */
        private static RequestUploadResultPack parseRequestUploadInfoJson(String jsonStr)
        {
            RequestUploadResultPack uploadResultPack = new RequestUploadResultPack();
            try
            {
                JSONObject jsonObject = new JSONObject(jsonStr);

                // An autoCommit reply is handled before s and kss are read.
                if ("autoCommit".equals(jsonObject.getString("msg")))
                    uploadResultPack.RequestInfo = RequestUploadParse.getFileExitRequestInfo();
                else
                {
                    uploadResultPack.Stub = jsonObject.getString("s");
                    RequestUploadParse requestUploadParse = new RequestUploadParse();

                    if (requestUploadParse.parseRequestUploadInfo(jsonObject.getString("kss")))
                        uploadResultPack.RequestInfo = requestUploadParse;
                    else
                        uploadResultPack = null;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                uploadResultPack = null;
            }

            return uploadResultPack;
        }

        /**
         * Builds the signed form body for requestUploadKss. The file is read twice, once for its
         * SHA-1 and once for the block_infos JSON. Stream errors are rethrown, while signing
         * algorithm or key errors return null instead of throwing.
         */
        private static String _genRequestUploadBodyForOpenApi(File file, Session session, boolean isSecur, String path)
                throws Exception
        {
            // Keys are ordered by the default locale's Collator rather than String.compareTo, so
            // the map iterates in that collation order.
            TreeMap<String, String> params = new TreeMap<String, String>(new Collator()
            {
                private Collator collator = Collator.getInstance();

                @Override
                public int compare(String object1, String object2)
                {
                    CollationKey key1 = collator.getCollationKey(object1);
                    CollationKey key2 = collator.getCollationKey(object2);
                    return key1.compareTo(key2);
                }

                // TreeMap calls only compare, so this override and hashCode do not affect
                // ordering.
                @Override
                public CollationKey getCollationKey(String source)
                {
                    return null;
                }

                @Override
                public int hashCode()
                {
                    return 0;
                }
            });

            params.put(OPENAPI_URI_PARAMNAME_ROOT, session.root);
            params.put(OPENAPI_URI_PARAMNAME_FILEPATH, path);
            // Upload requests always send overwrite as true.
            params.put(OPENAPI_URI_PARAMNAME_OVERWRITE, Boolean.toString(true));
            params.put(OPENAPI_URI_PARAMNAME_OAUTH_NONCE, OauthUtility.generateNonce());
            // OAuth timestamps are whole seconds, e.g. 12345678 ms becomes 12345.
            params.put(OPENAPI_URI_PARAMNAME_OAUTH_TIMESTAMP,
                    Long.toString(System.currentTimeMillis() / 1000L));
            params.put(OPENAPI_URI_PARAMNAME_OAUTH_VERSION, "1.0");
            params.put(OPENAPI_URI_PARAMNAME_OAUTH_SIGNATURE_METHOD, "HMAC-SHA1");
            params.put(OPENAPI_URI_PARAMNAME_OAUTH_CONSUMER_KEY, session.consumer.key);
            params.put(OPENAPI_URI_PARAMNAME_OAUTH_TOKEN, session.token.key);

            // Uses the default time zone, a 24-hour clock and no zone suffix.
            SimpleDateFormat smt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            params.put(OPENAPI_URI_PARAMNAME_MODIFY_TIME, smt.format(new Date(file.lastModified())));

            params.put(OPENAPI_URI_PARAMNAME_SHA1, ApiUtil.calSha1(file));

            InputStream inputStream = null;
            try
            {
                inputStream = new BufferedInputStream(new FileInputStream(file));
                // A read error is logged and rethrown, so no body is produced; the stream is
                // closed in finally either way.
                params.put(OPENAPI_URI_PARAMNAME_BLOCK_INFOS, MasterHelper.genRequestUploadJson(inputStream)
                        .toString());
            }
            catch (Exception e)
            {
                e.printStackTrace();
                throw e;
            }
            finally
            {
                KssUtility.closeInputStream(inputStream);
            }

            String sign;
            try
            {
                // Only this builder passes isSecur to the signer; the commit and download builders
                // pass false.
                sign = OauthUtility.generateSignature("POST", ServerUrlForOpenApi, "/"
                        + OPENAPI_URI_METHOD_REQUESTUPLOADKSS, params, session.consumer, session.token, isSecur);
            }
            catch (NoSuchAlgorithmException e)
            {
                return null;
            }
            catch (InvalidKeyException e)
            {
                return null;
            }

            // The signature is added only after signing, so it is not part of its own base string.
            params.put(OPENAPI_URI_PARAMNAME_OAUTH_SIGNATURE, sign);
            return OauthUtility.encodeParameters(params);
        }

        public static String OPENAPI_URI_METHOD_COMMITKSS = "commitKss";

        /**
         * Builds the commit body: the uploader's commit info as metas, plus the stub that ties it
         * to the earlier upload request.
         */
        private static String _genCommitUploadBodyForOpenApi(File file, Session session, String stub,
                KssUpload.UploadResult uploadResult) throws Exception
        {
            TreeMap<String, String> params = new TreeMap<String, String>(new Collator()
            {
                private Collator collator = Collator.getInstance();

                @Override
                public int compare(String object1, String object2)
                {
                    CollationKey key1 = collator.getCollationKey(object1);
                    CollationKey key2 = collator.getCollationKey(object2);
                    return key1.compareTo(key2);
                }

                @Override
                public CollationKey getCollationKey(String source)
                {
                    return null;
                }

                @Override
                public int hashCode()
                {
                    return 0;
                }
            });

            params.put(OPENAPI_URI_PARAMNAME_METAS, MasterHelper.genCommiteUploadJson(uploadResult).toString());

            params.put(OPENAPI_URI_PARAMNAME_OAUTH_NONCE, OauthUtility.generateNonce());
            params.put(OPENAPI_URI_PARAMNAME_OAUTH_TIMESTAMP,
                    Long.toString(System.currentTimeMillis() / 1000L));
            params.put(OPENAPI_URI_PARAMNAME_OAUTH_VERSION, "1.0");
            params.put(OPENAPI_URI_PARAMNAME_OAUTH_SIGNATURE_METHOD, "HMAC-SHA1");
            params.put(OPENAPI_URI_PARAMNAME_OAUTH_CONSUMER_KEY, session.consumer.key);
            params.put(OPENAPI_URI_PARAMNAME_OAUTH_TOKEN, session.token.key);
            // The stub is one of the signed parameters, so the signature covers it.
            params.put(OPENAPI_URI_PARAMNAME_STUB, stub);

            String sign;
            try
            {
                sign = OauthUtility.generateSignature("POST", ServerUrlForOpenApi, "/" + OPENAPI_URI_METHOD_COMMITKSS,
                        params, session.consumer, session.token, false);
            }
            catch (NoSuchAlgorithmException e)
            {
                return null;
            }
            catch (InvalidKeyException e)
            {
                return null;
            }

            params.put(OPENAPI_URI_PARAMNAME_OAUTH_SIGNATURE, sign);
            return OauthUtility.encodeParameters(params);
        }

        public static String OPENAPI_URI_METHOD_REQUESTDOWNLOADKSS = "requestDownloadKss";

        /**
         * Builds the download request body from the session root and the caller's path. It
         * declares no checked exception, so a signing error shows up only as a null return.
         */
        private static String _genRequestDownloadBodyForOpenApi(Session session, String path)
        {
            TreeMap<String, String> params = new TreeMap<String, String>(new Collator()
            {
                private Collator collator = Collator.getInstance();

                @Override
                public int compare(String object1, String object2)
                {
                    CollationKey key1 = collator.getCollationKey(object1);
                    CollationKey key2 = collator.getCollationKey(object2);
                    return key1.compareTo(key2);
                }

                @Override
                public CollationKey getCollationKey(String source)
                {
                    return null;
                }

                @Override
                public int hashCode()
                {
                    return 0;
                }
            });

            params.put(OPENAPI_URI_PARAMNAME_OAUTH_CONSUMER_KEY, session.consumer.key);
            params.put(OPENAPI_URI_PARAMNAME_OAUTH_TOKEN, session.token.key);
            params.put(OPENAPI_URI_PARAMNAME_OAUTH_SIGNATURE_METHOD, "HMAC-SHA1");
            params.put(OPENAPI_URI_PARAMNAME_OAUTH_NONCE, OauthUtility.generateNonce());
            params.put(OPENAPI_URI_PARAMNAME_OAUTH_TIMESTAMP,
                    Long.toString(System.currentTimeMillis() / 1000L));
            params.put(OPENAPI_URI_PARAMNAME_OAUTH_VERSION, "1.0");
            params.put(OPENAPI_URI_PARAMNAME_ROOT, session.root);
            params.put(OPENAPI_URI_PARAMNAME_PATH, path);

            String sign;
            try
            {
                sign = OauthUtility.generateSignature("POST", ServerUrlForOpenApi, "/"
                        + OPENAPI_URI_METHOD_REQUESTDOWNLOADKSS, params, session.consumer, session.token, false);
            }
            catch (NoSuchAlgorithmException e)
            {
                return null;
            }
            catch (InvalidKeyException e)
            {
                return null;
            }

            params.put(OPENAPI_URI_PARAMNAME_OAUTH_SIGNATURE, sign);
            return OauthUtility.encodeParameters(params);
        }

        /**
         * Wraps the body in a UTF-8 StringEntity for an HTTPS POST; port -1 keeps the scheme's
         * default port.
         */
        private static HttpPost _genSybedorAPIPostForOpenApi(String method, String stringBody) throws Exception
        {
            URI uri = URIUtils.createURI("https", ServerUrlForOpenApi, -1, method, null, null);
            HttpPost post = new HttpPost(uri);
            StringEntity entity = new StringEntity(stringBody, "UTF-8");
            post.setEntity(entity);
            return post;
        }

    }

    /**
     * Bridges transfer callbacks to a ProgressListener. It is an inner class, so creating one
     * needs an enclosing KSSSybedorAPI instance.
     */
    public class OnUpDownAdapter implements KssDef.OnUpDownload
    {
        private ProgressListener listener;

        public OnUpDownAdapter(ProgressListener listener)
        {
            this.listener = listener;
        }

        /**
         * Returns true for any count up to 3 and false from 4 on, e.g. 3 gives true and 4 gives
         * false.
         */
        @Override
        public boolean OnTransFail(int tryTransCount)
        {
            if (tryTransCount > 3)
                return false;

            return true;
        }

        /**
         * Passes the listener's boolean back to the transfer code unchanged.
         */
        @Override
        public boolean OnTransData(long byteTransCount, long totalCount)
        {
            return listener.processing(byteTransCount, totalCount);
        }
    }

    /**
     * Requests download info, then streams into file through KPDownloadTransControl, with append
     * passed to its init. Errors from the request or the transfer propagate; the control is closed
     * in finally, even when the request fails before any data moves.
     */
    @Override
    public void downloadFile(String path, File file, boolean append, ProgressListener lr)
            throws SybedorIOException, SybedorAuthExpiredException, SybedorServerException, Exception
    {
        OnUpDownAdapter udAdapter = new OnUpDownAdapter(lr);

        KPDownloadTransControl kpDownloadTransControl =new KPDownloadTransControl();
        
        kpDownloadTransControl.init(file, append);
        
        try
        {
            HttpClient httpClient =KssHttpClientSetting. getStaticHttpClient();

            KssDownload.RequestDownloadInfo downloadInfo = OpenApiMaster.requestDownloadForOpenApi(
            		KssHttpClientSetting.getStaticHttpClient(), session, path);

            HttpClientDownload download = new HttpClientDownload(httpClient, null);
            download.init(downloadInfo, udAdapter, KssDef.NetState.MN3G);
            download.download(kpDownloadTransControl);
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
        	kpDownloadTransControl.close();
        }
    }

    /**
     * Runs the three upload steps in order and turns every non-OK outcome into a bare
     * RuntimeException. A FileExisted state from the request ends the call early and skips both
     * the data transfer and the commit.
     */
    @Override
    public void uploadFile(String path, File file, ProgressListener lr)
            throws SybedorIOException, SybedorServerException, SybedorAuthExpiredException, Exception
    {
        OnUpDownAdapter udAdapter = new OnUpDownAdapter(lr);

        HttpClient httpClient = KssHttpClientSetting.getStaticHttpClient();
        OpenApiMaster.RequestUploadResultPack requestPack = OpenApiMaster.requestUploadForOpenApi(httpClient, file,
                session, false, path);
        // A null pack covers network, JSON and kss parse failures from the request step.
        if (requestPack == null || requestPack.RequestInfo == null)
            throw new RuntimeException();
        if (requestPack.RequestInfo.getRequestUploadState() == KssUpload.RequestUploadInfo.RequestUploadState.FileExisted)
            return;

        OpenApiMaster.UploadResultPack uploadResult = OpenApiMaster.uploadData(httpClient, file,
                requestPack.RequestInfo, udAdapter);
        // uploadData reports Error both for exceptions and for a non-OK upload, so both cases land
        // here.
        if (uploadResult.KssResult != KssDef.KssAPIResult.OK)
            throw new RuntimeException();

        // The stub from step one links this commit to the request; a SpaceError is treated like
        // any other failure.
        OpenApiMaster.KPMasterResult kpMResult = OpenApiMaster.uploadCommitForOpenApi(file,
                KssHttpClientSetting.getStaticHttpClient(), session, requestPack.Stub, uploadResult.UploadInfo);
        if (kpMResult != OpenApiMaster.KPMasterResult.OK)
            throw new RuntimeException();
    }

}
