/*
 * Static helpers wrap one shared, lazily built OkHttpClient for blocking GET, POST, PUT and DELETE
 * calls and for asynchronous file downloads. Each verb's many overloads fill in defaults and
 * funnel into one core method per verb. That core builds the request, appends the user agent
 * header, executes the call and hands the body text to classDispatch, which returns it as a String
 * or as a fastjson-parsed object. Object params become JSON request bodies, except for GET, where
 * they are flattened into an encoded query string. Downloads run on OkHttp's callback threads,
 * stream the body into a file under a given directory and report through a DownloadListener.
 */
package com.gizwits.jcxcc;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OkHttpHelper {

    private static final Logger log = LoggerFactory.getLogger(OkHttpHelper.class);

    /**
     * Set once by client(). Being volatile, a thread that sees it non-null also sees a fully built
     * client.
     */
    static volatile OkHttpClient okHttpClient;

    /**
     * Default media type for String and Object bodies; RequestBody.create encodes the text with
     * the UTF-8 charset named here.
     */
    static final MediaType MEDIA_JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Shared immutable empty header map, used by overloads that take no headers, so only the user
     * agent header is sent.
     */
    static final Map<String,String> HEADERS_EMPTY  = Collections.emptyMap();

    /**
     * Immutable single-entry map made from the key and value of HeaderContent.zeroContentLength,
     * sent by overloads that take neither params nor headers.
     */
    static final Map<String,String> HEADERS_0_LENGTH  = Collections.singletonMap(HeaderContent.zeroContentLength.getKey(),HeaderContent.zeroContentLength.getValue());

    /**
     * Body bytes for requests with blank params, so the POST and PUT builders, which require a
     * body, still get one.
     */
    static final byte[] BYTE_ARRAY_EMPTY = new byte[0];

    /**
     * Double-checked locking: the first check skips the lock once the client exists, and the
     * second stops two threads that both saw null from each building a client. Every request and
     * download goes through here.
     */
    public static OkHttpClient client() {
        if (Objects.isNull(okHttpClient)) {
            synchronized (OkHttpHelper.class) {
                if (Objects.isNull(okHttpClient)) {
                    okHttpClient = OkHttpConfig.okHttpClient();
                }
            }
        }
        return okHttpClient;
    }


    /**
     * Picks a download file name when the caller gave none. It takes the part after the first "; "
     * in Content-Disposition with filename= and quotes stripped, or else the last path segment of
     * the request URL.
     */
    private static String getHeaderFileName(Response response){
        String dispositionHeader = response.header("Content-Disposition");
        if(StringUtils.isNotBlank(dispositionHeader)){
            dispositionHeader.replace("attachment;filename=","");
            dispositionHeader.replace("filename*=utf-8","");
            // Example: attachment; filename="a.zip" splits into two parts, and the second becomes
            // a.zip. A header without "; " has one part and falls through to the URL.
            String[] strings = dispositionHeader.split("; ");
            if(strings.length>1){
                dispositionHeader = strings[1].replace("filename=","");
                dispositionHeader = dispositionHeader.replace("\"", "");
                return dispositionHeader;
            }
        }
        // The encoded path leaves out the query, so /f/a.zip?x=1 yields a.zip.
        return StringUtils.substringAfterLast(response.request().url().encodedPath(), "/");
    }

    //==== 文件下载==========================================================================================

    @SuppressWarnings("all")
    public static void download(String url,String targetParentDir,String fileName,DownloadListener listener) {
        // The method returns at once; the request runs on OkHttp's dispatcher and the listener is
        // called later from its threads. A blank fileName means the name comes from the response.
        final Request request = new Request.Builder().url(url).build();
        final Call call = client().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                log.error("下载失败==>{}", url);
                listener.onDownloadFailed();
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                try {
                    // Timing starts once the response headers are in, so the reported milliseconds
                    // cover reading and writing the body, not connecting.
                    long start = System.currentTimeMillis();
                    boolean nameFromResponse = StringUtils.isBlank(fileName);
                    String filePath = nameFromResponse ? getHeaderFileName(response) : fileName;
                    // An exception here ends in onDownloadFailed.
                    if (StringUtils.isBlank(filePath)) {
                        throw new IllegalArgumentException("请输入有效的文件名称");
                    }
                    // A name taken from the response must resolve to a path below targetParentDir,
                    // so ../x fails here; a fileName given by the caller is used as given.
                    if (nameFromResponse && !isInsideDir(targetParentDir, filePath)) {
                        throw new IllegalArgumentException("请输入有效的文件名称");
                    }
                    File file = Paths.get(targetParentDir, filePath).toFile();
                    // Missing parent folders are created, including subfolders inside the name;
                    // the mkdirs result is not checked, so a failure shows up when the file is
                    // opened and ends in onDownloadFailed.
                    if(!file.getParentFile().exists()){
                        file.getParentFile().mkdirs();
                    }
                    // Mode "rw" creates the file when it is absent, and setLength(0) drops the bytes of an
                    // older file.
                    try (RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw")) {
                        randomAccessFile.setLength(0);
                        FileChannel channel = randomAccessFile.getChannel();
                        InputStream inputStream = response.body().byteStream();
                        long contentLength = response.body().contentLength();
                        int len;
                        long curr = 0;
                        // 512 KiB read buffer. Each read may fill only part of it, so len bounds
                        // what is written and counted.
                        byte[] bytes = new byte[512 * 1024];
                        while ((len = inputStream.read(bytes)) != -1) {
                            ByteBuffer byteBuffer = ByteBuffer.wrap(bytes, 0, len);
                            // FileChannel.write may write fewer bytes than remain, so the loop
                            // repeats until the wrapped slice is drained.
                            while (byteBuffer.hasRemaining()) {
                                channel.write(byteBuffer);
                            }
                            curr += len;
                            // A percentage: 262144 of 1048576 bytes gives 25.0. contentLength is -1 when
                            // the server sends no length, and then no progress is reported.
                            if (contentLength > 0) {
                                listener.onDownloading(curr * 100.0f / contentLength);
                            }
                        }
                        channel.close();
                    }
                    long end = System.currentTimeMillis();
                    // Reached only after the whole body was written; the reported path is absolute
                    // even when targetParentDir was relative.
                    listener.onDownloadSuccess(file.getAbsolutePath(), end - start);
                } catch (IOException | RuntimeException e) {
                    log.error("下载失败==>{}", url, e);
                    listener.onDownloadFailed();
                } finally {
                    // Closing the response releases its connection whether the copy succeeded or
                    // failed.
                    response.close();
                }
            }
        });
    }

    /**
     * Resolves name against the normalized absolute parent and normalizes again, so .. segments
     * collapse before the prefix test. Example: parent /d with a/b.txt gives /d/a/b.txt and is
     * accepted, ../x gives /x and is rejected, and an absolute name such as /etc/x replaces the
     * base and is rejected.
     */
    private static boolean isInsideDir(String parentDir, String name) {
        Path base = Paths.get(parentDir).toAbsolutePath().normalize();
        Path target = base.resolve(name).normalize();
        // The equality test rejects names such as . or a/.. that collapse back to the directory
        // itself.
        return target.startsWith(base) && !target.equals(base);
    }

    /**
     * The file name is taken from the response.
     */
    public static void download(String url,String targetParentDir,DownloadListener listener){
        download(url,targetParentDir,"",listener);
    }

    /**
     * Uses a listener that only logs, so progress, success and failure are visible only in the
     * log.
     */
    public static void download(String url,String targetParentDir,String fileName){
        download(url,targetParentDir,fileName, new DownloadListener() {
            @Override
            public void onDownloading(float progress) {
                log.info(String.format("下载中==>%3.4f", progress));
            }

            @Override
            public void onDownloadSuccess(String targetFilePath, long time) {
                log.info("下载文件成功===>time:{} url:{}, filePath:{}", time, url, targetFilePath);
            }

            @Override
            public void onDownloadFailed() {
                log.error("下载文件失败===>url:{}", url);
            }
        });
    }


    /**
     * Name from the response, with the logging-only listener.
     */
    public static void download(String url,String targetParentDir){
        download(url,targetParentDir,"");
    }


    //==== requestBody==========================================================================================

    private static RequestBody getRequestBody(String params, MediaType mediaType) {
        // Blank params, including null and whitespace-only text, give a zero-length body with no
        // media type; otherwise the text is sent with mediaType.
        return StringUtils.isNotBlank(params)
                ? RequestBody.create(mediaType, params)
                : RequestBody.create(null, BYTE_ARRAY_EMPTY);
    }


    //==== delete==========================================================================================
    @SuppressWarnings("unchecked")
    private static <T> T classDispatch(String source,Class<T> targetClass) {
        // String is final, so only a String target returns the raw body text. Any other class,
        // Object included, is parsed from JSON by fastjson, and a body that is not valid JSON ends
        // in a runtime exception from fastjson.
        return String.class.isAssignableFrom(targetClass)
                ? (T) source
                : JSONObject.parseObject(source, targetClass);
    }

    /**
     * Core DELETE. headersMap is copied into the request, then the user agent from HeaderContent
     * is appended with addHeader, so a User-Agent entry in headersMap is kept alongside it rather
     * than replaced. The call blocks the current thread, the whole body is read into one string,
     * and the status code is not looked at, so any response body is dispatched.
     */
    public static <T> T delete(String url, String params, MediaType mediaType, Map<String, String> headersMap,Class<T> clazz) {
        Request request = new Request.Builder()
                .url(url)
                .delete(getRequestBody(params,mediaType))
                .headers(Headers.of(headersMap))
                .addHeader(HeaderContent.userAgent.getKey(), HeaderContent.userAgent.getValue())
                .build();

        try {
            String result = client().newCall(request).execute().body().string();
            return classDispatch(result,clazz);
        } catch (IOException e) {
            log.info("请求出错===> DELETE:{}", url);
            // Only network and body-read failures land here; they leave as an unchecked
            // OkHttpException naming the method and URL.
            throw new OkHttpException("请求出错===> DELETE: " + url);
        }
    }

    /**
     * The body media type defaults to JSON.
     */
    public static <T> T delete(String url, String params, Map<String, String> headers,Class<T> clazz) {
        return delete(url, params, MEDIA_JSON, headers,clazz);
    }

    /**
     * Object params are serialized with fastjson. The overload is chosen by declared type: a
     * String variable is sent as written, while the same text held in an Object variable is
     * serialized to a quoted JSON string.
     */
    public static <T> T delete(String url, Object params,Map<String, String> headers,Class<T> clazz) {
        return delete(url,JSONObject.toJSONString(params),headers,clazz);
    }

    public static <T> T delete(String url, String params,Class<T> clazz) {
        return delete(url,params,HEADERS_EMPTY,clazz);
    }

    public static <T> T delete(String url, Object params,Class<T> clazz) {
        return delete(url,JSONObject.toJSONString(params),clazz);
    }

    /**
     * No params means an empty body, paired with the header from HeaderContent.zeroContentLength.
     */
    public static <T> T delete(String url,Class<T> clazz) {
        return delete(url,"",HEADERS_0_LENGTH,clazz);
    }


    /**
     * The String-returning overloads repeat the generic ones with String.class as target, so they
     * return the raw body text.
     */
    public static String delete(String url, String params, MediaType mediaType, Map<String, String> headers) {
        return delete(url,params,mediaType,headers,String.class);
    }

    public static String delete(String url, Object params, MediaType mediaType, Map<String, String> headers) {
        return delete(url,JSONObject.toJSONString(params),mediaType,headers);
    }

    public static String delete(String url, String params, Map<String, String> headers) {
        return delete(url,params,headers,String.class);
    }

    public static String delete(String url, Object params,Map<String, String> headers ) {
        return delete(url,JSONObject.toJSONString(params),headers);
    }

    public static String delete(String url, String params){
        return delete(url,params,String.class);
    }

    public static String delete(String url, Object params) {
        return delete(url,JSONObject.toJSONString(params));
    }

    public static String delete(String url) {
        return delete(url,String.class);
    }


    //==== put==========================================================================================


    public static <T> T put(String url, String params, MediaType mediaType, Map<String, String> headersMap,Class<T> clazz) {
        // Core PUT. It builds, executes and dispatches just as the DELETE core does, differing
        // only in the method and in the log and exception text.
        Request request = new Request.Builder()
                .url(url)
                .put(getRequestBody(params,mediaType))
                .headers(Headers.of(headersMap))
                .addHeader(HeaderContent.userAgent.getKey(), HeaderContent.userAgent.getValue())
                .build();

        try {
            String result = client().newCall(request).execute().body().string();
            return classDispatch(result,clazz);
        } catch (IOException e) {
            log.info("请求出错===> PUT:{}", url);
            throw new OkHttpException("请求出错===> PUT: " + url);
        }
    }

    /**
     * The body media type defaults to JSON.
     */
    public static <T> T put(String url, String params, Map<String, String> headers,Class<T> clazz) {
        return put(url, params, MEDIA_JSON, headers,clazz);
    }

    public static <T> T put(String url, Object params,Map<String, String> headers,Class<T> clazz) {
        return put(url,JSONObject.toJSONString(params),headers,clazz);
    }

    public static <T> T put(String url, String params,Class<T> clazz) {
        return put(url,params,HEADERS_EMPTY,clazz);
    }

    public static <T> T put(String url, Object params,Class<T> clazz) {
        return put(url,JSONObject.toJSONString(params),clazz);
    }

    /**
     * No params: an empty body plus the zeroContentLength header.
     */
    public static <T> T put(String url,Class<T> clazz) {
        return put(url,"",HEADERS_0_LENGTH,clazz);
    }

    public static String put(String url, String params, MediaType mediaType, Map<String, String> headers) {
        return put(url,params,mediaType,headers,String.class);
    }


    public static String put(String url, Object params, MediaType mediaType, Map<String, String> headers) {
        return put(url,JSONObject.toJSONString(params),mediaType,headers);
    }

    public static String put(String url, String params, Map<String, String> headers) {
        return put(url,params,headers,String.class);
    }

    public static String put(String url, Object params,Map<String, String> headers ) {
        return put(url,JSONObject.toJSONString(params),headers);
    }

    public static String put(String url, String params){
        return put(url,params,String.class);
    }

    public static String put(String url, Object params) {
        return put(url,JSONObject.toJSONString(params));
    }

    public static String put(String url) {
        return put(url,String.class);
    }

    //==== post==========================================================================================


    public static <T> T post(String url, String params, MediaType mediaType, Map<String, String> headersMap,Class<T> clazz) {
        // Core POST, with the same flow as the DELETE core.
        Request request = new Request.Builder()
                .url(url)
                .post(getRequestBody(params,mediaType))
                .headers(Headers.of(headersMap))
                .addHeader(HeaderContent.userAgent.getKey(), HeaderContent.userAgent.getValue())
                .build();

        try {
            String result = client().newCall(request).execute().body().string();
            return classDispatch(result,clazz);
        } catch (IOException e) {
            log.info("请求出错===> POST:{}", url);
            throw new OkHttpException("请求出错===> POST: " + url);
        }
    }

    public static <T> T post(String url, String params, Map<String, String> headers,Class<T> clazz) {
        return post(url, params, MEDIA_JSON, headers,clazz);
    }

    public static <T> T post(String url, Object params,Map<String, String> headers,Class<T> clazz) {
        return post(url,JSONObject.toJSONString(params),headers,clazz);
    }

    public static <T> T post(String url, String params,Class<T> clazz) {
        return post(url,params,HEADERS_EMPTY,clazz);
    }

    public static <T> T post(String url, Object params,Class<T> clazz) {
        return post(url,JSONObject.toJSONString(params),clazz);
    }

    /**
     * No params: an empty body plus the zeroContentLength header.
     */
    public static <T> T post(String url,Class<T> clazz) {
        return post(url,"",HEADERS_0_LENGTH,clazz);
    }

    public static String post(String url, String params, MediaType mediaType, Map<String, String> headersMap) {
        return post(url,params,mediaType,headersMap,String.class);
    }

    public static String post(String url, String params, Map<String, String> headers) {
        return post(url,params,headers,String.class);
    }

    /**
     * Object params resolve to the generic Object overload, which serializes them to JSON before
     * sending.
     */
    public static String post(String url, Object params,Map<String, String> headers ) {
        return post(url,params,headers,String.class);
    }

    public static String post(String url, String params){
        return post(url,params,String.class);
    }

    public static String post(String url, Object params) {
        return post(url,params,String.class);
    }

    public static String post(String url) {
        return post(url,String.class);
    }




    //==== get==========================================================================================


    public static <T>  T get(String url, Map<String, String> headersMap,Class<T> clazz) {
        // Core GET: there is no body, and the query must already be in url. It sends headersMap
        // plus the appended user agent, then blocks and dispatches like the other cores.
        Request request = new Request.Builder()
                .get()
                .url(url)
                .headers(Headers.of(headersMap))
                .addHeader(HeaderContent.userAgent.getKey(), HeaderContent.userAgent.getValue())
                .build();
        try {
            String result = client().newCall(request).execute().body().string();
            return classDispatch(result,clazz);
        } catch (IOException e) {
            log.info("请求出错===> GET:{}", url);
            throw new OkHttpException("请求出错===> GET: " + url);
        }
    }

    /**
     * Builds the query from params and delegates to the core GET. Params make a fastjson round
     * trip, serialized with enums written by name and then parsed back into a JSONObject, whose
     * top-level entries become the pairs; null params give no pairs.
     */
    public static<T> T get(String _url, Object params, Map<String, String> headers, Class<T> clazz) {
        JSONObject json = Objects.nonNull(params)
                ? JSONObject.parseObject(JSONObject.toJSONString(params, SerializerFeature.WriteEnumUsingName))
                : new JSONObject();

        // Keys and values are appended in their percent-encoded string form. A nested object
        // appears as its JSON text. For example, {a:1,b:"x y"} gives a=1&b=x+y.
        String paramsStr = json
                .entrySet()
                .stream()
                .map(entry -> encode(entry.getKey()) + "=" + encode("" + entry.getValue()))
                .collect(Collectors.joining("&"));

        final String url;
        if (StringUtils.containsAny(_url, "?")) {
            if (StringUtils.endsWith(_url, "?")) { // url?
                url = _url + paramsStr;
            } else { // url?p1=v1
                if (StringUtils.endsWith(_url, "&")) { // url?p1=v1&
                    url = _url + paramsStr;
                } else {
                    url = _url + "&" + paramsStr;
                }
            }
        } else {
            url = _url + "?" + paramsStr;
        }

        return get(url, headers, clazz);
    }

    /**
     * Percent-encodes by URLEncoder's form rules, so a space becomes + and an & or = inside a
     * value becomes %26 or %3D.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java runtime must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }


    public static String get(String url, Object params,Map<String, String> headers) {
        return get(url,params,headers,String.class);
    }

    /**
     * Null params add no pairs, but the URL still gains a trailing ? or &.
     */
    public static String get(String url, Object params) {
        return get(url,params, HEADERS_EMPTY);
    }

    public static <T> T get(String url, Object params,Class<T> clazz) {
        return get(url,params,HEADERS_EMPTY,clazz);
    }

    /**
     * Plain GET with only the user agent header, parsed into clazz.
     */
    public static <T> T get(String url,Class<T> clazz) {
        return get(url,HEADERS_EMPTY,clazz);
    }

    /**
     * A Map whose declared type is Map selects this overload, so it is sent as headers and not
     * turned into query params.
     */
    public static String get(String url,Map<String, String> header) {
        return get(url,header,String.class);
    }

    /**
     * Plain GET with only the user agent header, returning the raw body text.
     */
    public static String get(String url) {
        return get(url,HEADERS_EMPTY,String.class);
    }

}
