/*
 * Wraps a pooled Apache HttpClient so callers can make GET requests and signed form POST requests
 * with one call, getting back either a Response or an exception. Each call goes through execute.
 * It rewrites and parses the URL, then buildRequest sorts the parameters and, for POST, signs them
 * via sign. Timeouts, the retry handler and headers are added before the request runs with the
 * instance's shared context. The request interceptor turns stored credentials into preemptive
 * Basic authentication, and the response interceptor wraps gzip bodies so they are decompressed
 * when read. Any status other than 200 becomes an HttpException subtype chosen by code, and
 * checked exceptions are rethrown undeclared through sneakyThrow.
 */
package cn.dordator.http;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import cn.dordator.Application;
import cn.dordator.Configuration;
import cn.dordator.lbs.bean.URLs;
import cn.dordator.util.DebugTimer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.net.ssl.SSLHandshakeException;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpVersion;
import org.apache.http.NoHttpResponseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

/**
 * 对Apache httpclient的一个包装，简化Http请求的调用
 */
public class HttpClient {

    /**
     * Static digest and cipher shared by every instance; MessageDigest and Cipher keep internal
     * state between calls, so sign only touches them while holding lock.
     */
    private static MessageDigest digest;
    private static Cipher cipher;
    /**
     * Monitor for sign; it is created only after the key and cipher setup above succeeds.
     */
    private static Object lock;
    static {
        // Builds an RSA public key from the embedded Base64 X.509 key bytes and puts the cipher
        // into encrypt mode once, so sign only has to call doFinal.
        try {
            digest = MessageDigest.getInstance("SHA");
            cipher = Cipher.getInstance("RSA/None/PKCS1Padding", "BC");
            String e = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCsDlbFTQd3vxVqQqS40T2TQSv5TpjDAKjYMInzN3C7WPEBgYaJsZaG6btY/CF+9c1zQpb4SMUgjHTXIMrHjBeG6VDySY7K/Uaf4Gc6+z+Vo2dRK2By9L2/pmtot8HwlWcPh4hORtpisKnutAKwX7IZK7A4H+5Y9Nw1DNJBSIg1/wIDAQAB";
            byte[] decoded = Base64.decode(e, Base64.DEFAULT);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(decoded);
            KeyFactory factory = KeyFactory.getInstance("RSA");
            PublicKey key = factory.generatePublic(keySpec);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            lock = new Object();
        } catch (Exception e) {
            Log.e("HttpClient", e.getMessage(), e);
        }
    }

    /**
     * Configured host name; after URLs.rewrite it fixes the scope that setCredentials stores
     * credentials under.
     */
    private static final String domain = Configuration.get("domain");
    /**
     * Built once in the constructor and reused by every request of this instance, so pooled
     * connections are kept between calls.
     */
    private DefaultHttpClient client;
    
    /*
     * 设置Credentials
     */
    private AuthScope authScope;    
    
    /**
     * The same context object is passed to every execute call of this instance, so anything the
     * library stores in it carries over between requests.
     */
    private BasicHttpContext httpContext;
    
    /**
     * 初始化类
     */
    public HttpClient() {
        // 设置Apache httpclient的日志等级
        Logger.getLogger("org.apache.http").setLevel(Level.FINEST);
        // Wire logging is set to FINER and header logging is switched off; java.util.logging
        // levels are global to the process, not per instance.
        Logger.getLogger("org.apache.http.wire").setLevel(Level.FINER);
        Logger.getLogger("org.apache.http.headers").setLevel(Level.OFF);
        
        // 设置基本的httpclient完参数
        HttpParams params = new BasicHttpParams();
        // The pool allows 50 connections in total and the same 50 on one route, so all of them may
        // go to a single host.
        ConnManagerParams.setMaxTotalConnections(params, 50);
        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(50));
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

        // 设置Scheme注册表
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Only http on port 80 and https on port 443 are registered, so URLs with any other scheme
        // cannot be executed.
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        // The thread-safe pooled manager lets the one client hand out separate connections to
        // several threads at once.
        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        // 允许循环重定向，最多5次
        params.setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);
        params.setParameter(ClientPNames.MAX_REDIRECTS, 5);
        this.client = new DefaultHttpClient(cm, params);
        
        // 设置Creadential Provider
        BasicScheme authScheme = new BasicScheme();
        this.authScope = new AuthScope(URI.create(URLs.rewrite("http://" + domain + "/")).getHost(), AuthScope.ANY_PORT);
        // Starts empty; setCredentials fills it and clearCredentials empties it.
        CredentialsProvider provider = new BasicCredentialsProvider();
        client.setCredentialsProvider(provider);
        this.httpContext = new BasicHttpContext();
        this.httpContext.setAttribute("preemptive-auth", authScheme);
        
        // 添加Request Interceptor
        client.addRequestInterceptor(requestInterceptor, 0);
        
        // 添加Response Interceptor
        client.addResponseInterceptor(responseInterceptor);
    }

    /**
     * Runs first in the chain (index 0). When no auth scheme is set yet, it looks up credentials
     * for the exact target host and port. If any are found, it installs Basic auth so the
     * Authorization header goes out on the first attempt instead of after a 401 challenge. Without
     * matching credentials the request is sent unauthenticated.
     */
    private static final HttpRequestInterceptor requestInterceptor = new HttpRequestInterceptor() {

        public final void process(HttpRequest request, HttpContext context) {
            AuthState authState = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);
            CredentialsProvider credsProvider = (CredentialsProvider) context.getAttribute(ClientContext.CREDS_PROVIDER);
            HttpHost targetHost = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);

            if (authState.getAuthScheme() == null) {
                Credentials creds = credsProvider.getCredentials(new AuthScope(targetHost.getHostName(), targetHost
                        .getPort()));
                if (creds != null) {
                    // 设置为Basic抢占式认证
                    authState.setAuthScheme(new BasicScheme());
                    authState.setCredentials(creds);
                } else {
                    return;
                }
            }
        }
    };

    /*
     * 自动解压缩的实体
     */
    static class GzipDecompressingEntity extends HttpEntityWrapper {
        /**
         * Wraps an entity whose body is gzip-encoded so that readers get the decompressed bytes.
         */
        public GzipDecompressingEntity(final HttpEntity entity) {
            super(entity);
        }

        /**
         * Each call opens a new GZIPInputStream over the wrapped entity's stream. A checked
         * IOException, such as a body that is not valid gzip, is rethrown undeclared through
         * sneakyThrow, so the return null is never reached.
         */
        @Override
        public InputStream getContent() {
            try {
                // the wrapped entity's getContent() decides about repeatability
                InputStream wrappedin = wrappedEntity.getContent();
                return new GZIPInputStream(wrappedin);
            } catch (Throwable e) {
                sneakyThrow(e);
                return null;
            }
        }

        @Override
        public long getContentLength() {
            // length of ungzipped content is not known
            return -1;
        }
    }
    
    /*
     * 自动gzip解压的实现
     */
    private static final HttpResponseInterceptor responseInterceptor = new HttpResponseInterceptor()
    {
        // Only the first element named gzip, compared case-insensitively, matters: "deflate, gzip"
        // also triggers wrapping, while any other encoding leaves the entity unchanged.
        public final void process(final HttpResponse response, final HttpContext context) {
            HttpEntity entity = response.getEntity();
            // 无内容的响应（如204、304）没有实体
            if (entity == null) {
                return;
            }
            Header header = entity.getContentEncoding();
            if (header != null) {
                HeaderElement[] codecs = header.getElements();
                for (int i = 0; i < codecs.length; i++) {
                    if (codecs[i].getName().equalsIgnoreCase("gzip")) {
                        response.setEntity(new GzipDecompressingEntity(response.getEntity()));
                        return;
                    }
                }
            }
        }
    };
    
    /*
     * 自动重试Request处理
     */
    private static final HttpRequestRetryHandler retryHandler = new HttpRequestRetryHandler() {
        // Once executionCount reaches 3, retrying stops whatever the exception was; below that,
        // the checks that follow decide.
        public final boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
            if (executionCount >= 3) {
            	// 重试3次
            	return false;
            }
            if (exception instanceof NoHttpResponseException) {
            	// 服务器丢失连接重试
            	return true;
            }
            if (exception instanceof SSLHandshakeException) {
            	// SSL握手异常
            	return false;
            }
            HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
            boolean idempotent = (request instanceof HttpEntityEnclosingRequest);

            if (!idempotent) {
            	// 重试如果请求是考虑幂等
                return true;
            }
            return false;
        }
    };

    /**
     * 设置认证信息
     * @param username
     * @param password
     */
    public final void setCredentials(String username, String password) {
        // Each value is sent as the "<?=base64?>" prefix plus the unwrapped Base64 of its UTF-8
        // bytes, so "ab" becomes "<?=base64?>YWI=". If encoding throws, the exception is ignored
        // and whatever values were reached are stored.
        try {
            username = "<?=base64?>" + Base64.encodeToString(username.getBytes("utf-8"), Base64.NO_WRAP);
            password = "<?=base64?>" + Base64.encodeToString(password.getBytes("utf-8"), Base64.NO_WRAP);
        } catch (Exception ignored) {
        }
        // Stored under the domain-host scope, so the request interceptor only finds them for
        // requests to that host.
        this.client.getCredentialsProvider().setCredentials(authScope,
                new UsernamePasswordCredentials(username, password));
    }

    public final void clearCredentials()
    {
        // Removes all stored credentials, so the request interceptor's later lookups find nothing
        // until setCredentials is called again.
        this.client.getCredentialsProvider().clear();
    }

    public final Response post(String url, List<BasicNameValuePair> parameters)
    {
        // buildRequest sorts the caller's list in place before it is sent as a signed form body.
        return execute(url, parameters, "POST");
    }

    /**
     * get请求
     * 
     * @param url
     * @return
     */
    public final Response get(String url)
    {
        // No parameters, so there is no body and no signature header.
        return execute(url, null, "GET");
    }

    /**
     * 执行http请求
     * 
     * @param url
     * @param parameters
     * @param method
     * @return
     */
    private Response execute(String url, List<BasicNameValuePair> parameters, String method)
    {
        // Everything thrown below, including the checked HttpException family, leaves unchanged
        // through the final catch and sneakyThrow, so callers of get and post receive checked
        // exceptions their signatures do not declare.
        try {
            // Create the Request object
            HttpUriRequest request = buildRequest(method, toUri(URLs.rewrite(url)), parameters);

            // Limits of 60000 ms (60 s) for connecting and for waiting between incoming data, set
            // on this request's own params.
            HttpConnectionParams.setConnectionTimeout(request.getParams(), 60000);
            HttpConnectionParams.setSoTimeout(request.getParams(), 60000);
            // 设置超时重试处理器
            client.setHttpRequestRetryHandler(retryHandler);
            // 设置压缩内容编码
            request.addHeader("Accept-Encoding", "gzip");
            request.addHeader("Accept-Charset", "UTF-8,*;q=0.5");
            // 设置浏览器版本
            request.addHeader("User-Agent", (String) Configuration.get("app.user_agent"));
            // In debug builds the call is bracketed by DebugTimer "HTTP" records, one before and
            // one after.
            if (Application.debug) {
                DebugTimer.recordElapsed("HTTP");
            }
            HttpResponse response;
            Response res;
            // ClientProtocolException is an IOException, so its catch has to stay before the
            // IOException one to keep its logging.
            try {
                // Redirects and retries happen inside this call, so the status checked below
                // belongs to the final response.
                response = client.execute(request, this.httpContext);
                res = new Response(response);
            } catch (ClientProtocolException e)
            {
                Log.e("HttpClient", e.getMessage(), e);
                throw new HttpException(e.getMessage(), e);
            } catch (IOException e)
            {
                throw new HttpException(e.getMessage(), e);
            } catch (RuntimeException e)
            {
                throw new HttpException(e.getMessage(), e);
            }

            if (response != null)
            {
                int statusCode = response.getStatusLine().getStatusCode();
                // The first switch only picks a text; the second decides which exception type is
                // thrown.
                String statuses = "";
                switch (statusCode)
                {
                    case 304 :
                        break;
                    case 400 :
                        statuses = "The request was invalid.  An accompanying error message will explain why. This is the status code will be returned during rate limiting.";
                        break;
                    case 401 :
                        statuses = "Authentication credentials were missing or incorrect.";
                        break;
                    case 403 :
                        statuses = "The request is understood, but it has been refused.  An accompanying error message will explain why.";
                        break;
                    case 404 :
                        statuses = "The URI requested is invalid or the resource requested, such as a user, does not exists.";
                        break;
                    case 406 :
                        statuses = "Returned by the Search API when an invalid format is specified in the request.";
                        break;
                    case 500 :
                        statuses = "Something is broken.";
                        break;
                    case 502 :
                        statuses = "Server is down or being upgraded.";
                        break;
                    case 503 :
                        statuses = "Service Unavailable: The servers are up, but overloaded with requests. Try again later. The search and trend methods use this to indicate when you are being rate limited.";
                        break;
                    default :
                        statuses = "";
                }
                // For example, a 404 gives "404:The URI requested is invalid...\n" followed by the
                // body, and an unlisted code such as 302 gives "302:\n".
                statuses = statusCode + ":" + statuses + "\n";
                // 处理其他异常
                switch (statusCode)
                {
                    // Only 200 falls through to return the Response; every other code, 304
                    // included, throws.
                    case 200 :
                        break;
                    case 304 :
                    case 404 :
                    case 406 :
                    case 400 :
                        // The message is the status text plus the body; the byte argument only
                        // selects HttpException's message-only constructor.
                        throw new HttpException(statuses + res.getBody(), (byte) 0);
                    case 401 :
                        throw new HttpAuthException(statuses + res.getBody());
                    // 403 and the 5xx codes carry only the status text, not the body.
                    case 403 :
                        throw new HttpRefusedException(statuses);
                    case 500 :
                    case 502 :
                    case 503 :
                        throw new HttpServerException(statuses);
                    default :
                        throw new HttpException(statuses + res.getBody(), (byte) 0);
                }
            } else
                Log.e("HttpClient", "response is null");

            if (Application.debug) {
                DebugTimer.recordDelta("HTTP");
            }

            return res;
        } catch (Throwable t) {
            // sneakyThrow never returns; the throw keyword only satisfies the compiler.
            throw sneakyThrow(t);
        }
    }

    /**
     * URI转换
     * 
     * @param url
     * @return
     * @throws HttpException
     */
    private static URI toUri(String url) throws HttpException
    {
        try
        {
            return new URI(url);
        } catch (URISyntaxException syntaxe)
        {
            Log.e("HttpClient", syntaxe.getMessage(), syntaxe);
            throw new HttpException("Invalid URL.");
        }
    }

    /**
     * 建立请求
     * 
     * @param method
     * @param uri
     * @param parameters
     * @return
     */
    private static HttpUriRequest buildRequest(String method, URI uri, List<BasicNameValuePair> parameters)
    {
        // Methods compare case-insensitively: anything other than POST or DELETE, such as "PUT",
        // becomes a GET, and parameters are used only for POST.
        try
        {
            // 按参数名排序，签名依赖参数顺序
            if (parameters != null)
            {
                // The sort works in place on the caller's list using String.compareTo, so it is
                // case-sensitive with "B" before "a", and pairs with equal names keep their
                // relative order.
                Collections.sort(parameters, new Comparator<BasicNameValuePair>() {
                    @Override
                    public int compare(BasicNameValuePair first, BasicNameValuePair second) {
                        return first.getName().compareTo(second.getName());
                    }
                });
            }
            if (method.equalsIgnoreCase("POST"))
            {
                HttpPost post = new HttpPost(uri);
                // Don't use Expect-Continue header
                post.getParams().setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
                // Stays null when parameters is null, giving a POST with no body and no signature.
                HttpEntity entity = null;
                try
                {
                    if (parameters != null)
                    {
                        // The body carries every pair in the sorted order, including pairs with
                        // empty values.
                        entity = new UrlEncodedFormEntity(parameters, HTTP.UTF_8);

                        // Rebuilds the pairs as a query string for signing; pairs with a null or
                        // empty value are left out here even though the body still carries them.
                        StringBuffer query = new StringBuffer();
                        for (BasicNameValuePair pair : parameters) {
                            if (TextUtils.isEmpty(pair.getValue()) == false) {
                                // URLEncoder.encode without a charset uses the platform default
                                // and turns spaces into "+".
                                String str = String.format("&%s=%s",
                                        URLEncoder.encode(pair.getName()),
                                        URLEncoder.encode(pair.getValue()));
                                query.append(str);
                            }
                        }
                        if (query.length() > 0) {
                            // Drops the leading "&": sorted pairs a=1, b="x y", c="" give
                            // "a=1&b=x+y".
                            String queryStr = query.substring(1);
                            // URLEncoder leaves "*" unencoded, so it is turned into %2A here;
                            // "k=a*b" is signed as "k=a%2Ab".
                            queryStr = queryStr.replaceAll("[*]", "%2A");
                            String sign = sign(queryStr);
                            // The header is sent only when at least one value is non-empty.
                            post.setHeader("LSApi-Signature", sign);
                        }
                    }
                    post.setEntity(entity);
                    return post;
                } catch (IOException ioe)
                {
                    // UrlEncodedFormEntity can throw UnsupportedEncodingException, which is an
                    // IOException.
                    throw new HttpException(ioe.getMessage(), ioe);
                }
            } else if (method.equalsIgnoreCase("DELETE"))
                return new HttpDelete(uri);
            else
                return new HttpGet(uri);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * 签名
     * @param query
     * @return
     */
    private static String sign(String query) {
        // Hashes the UTF-8 bytes with SHA, encrypts the hash with the RSA public key and returns
        // the unwrapped Base64 of the ciphertext.
        String str = null;
        try {
            // The whole hash-then-encrypt sequence runs under one lock because both objects are
            // shared statics with internal state.
            synchronized (lock) {
                byte[] bytes = query.getBytes("utf-8");
                digest.update(bytes);
                // digest() also resets the digest, leaving it ready for the next call.
                bytes = digest.digest();
                // PKCS#1 v1.5 encryption padding is random, so the same query produces a different
                // signature each time.
                bytes = cipher.doFinal(bytes);
                str = Base64.encodeToString(bytes, Base64.NO_WRAP);
            }
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
        return str;
    }

    /**
     * The cast to an erased type variable is unchecked at runtime, so any Throwable, checked or
     * not, is thrown without being declared or wrapped; the RuntimeException return type lets
     * callers write throw sneakyThrow(t).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T)t;
    }
}
