/*
 * Static HTTP helpers built on URLConnection: every download, upload and string fetch funnels into
 * openConnectionStream, which picks a proxy, applies headers, timeouts, Range and method, and
 * sends any body. It then returns a wrapped response stream, follows a redirect by calling itself,
 * or throws a typed exception. Timeout and proxy-check settings are per thread and one-shot: set
 * them just before a call on the same thread, since each call clears them in its finally block.
 * Response metadata is kept per thread and reset at the start of each call, while proxy choice,
 * reachability and IPv6 state are process-wide.
 */
package appmain;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class HttpDownloader {

   /**
    * Set false when a non-local request fails with a connection error, and back to true on any
    * response from a non-local URL.
    */
   private static boolean internetReachable = true;
   /**
    * Set once a Windows socket reports an unsupported address family; nothing in this class resets
    * it.
    */
   private static boolean ipv6Failed;
   /**
    * One-shot per-thread settings, read at the start of openConnectionStream and removed in its
    * finally block.
    */
   private static ThreadLocalSetting skipProxyCheck = new ThreadLocalSetting(false);
   private static ThreadLocalSetting connectTimeout = new ThreadLocalSetting(null);
   private static ThreadLocalSetting readTimeout = new ThreadLocalSetting(null);
   /**
    * Response metadata for the last call on each thread, cleared before every request and filled
    * only once a response arrives.
    */
   private static ThreadLocal<String> contentTypes = new ThreadLocal<>();
   private static ThreadLocal<Long> lastModifiedValues = new ThreadLocal<>();
   private static ThreadLocal<String> etags = new ThreadLocal<>();
   private static ThreadLocal<Long> contentLengths = new ThreadLocal<>();
   private static final ThreadLocal<Map<String, List<String>>> responseHeaders = new ThreadLocal<>();
   /**
    * A full stack trace is logged for the first failed TLS setup only; later failures log a short
    * warning.
    */
   private static boolean firstSslFailure = true;
   /**
    * useProxy and proxyChecked cache the one-time direct-access check, inProxyCheck marks that
    * check as running, and a null proxySearchAvailable means the classpath probe has not run yet.
    */
   private static boolean useProxy = true;
   private static Proxy staticProxy;
   private static boolean inProxyCheck = false;
   private static boolean proxyChecked = false;
   private static Boolean proxySearchAvailable = null;

   static {
      // Runs when the class first loads: unless https.protocols is already set, it sets that
      // property and installs a default TLSv1.2 context, and a failure is only logged.
      String sslProtocol = System.getProperty("https.protocols");
      if (sslProtocol == null) {
         Logger.debug("SSL TLSv1.2: Setting up.");
         try {
            System.setProperty("https.protocols", "SSLv3,TLSv1,TLSv1.1,TLSv1.2");
            SSLContext sslcontext = SSLContext.getInstance("TLSv1.2");
            sslcontext.init(null, null, null);
            SSLContext.setDefault(sslcontext);
         } catch (Exception e) {
            Logger.error("SSL TLSv1.2: Failed to setup.", e);
         }
      } else {
         Logger.debug("SSL TLSv1.2 already setup: " + sslProtocol);
      }
   }

   public static boolean isIpv6Disabled() {
      return ipv6Failed;
   }

   public static String getContentType() {
      return contentTypes.get();
   }

   public static void setSkipProxyCheck(boolean newSkipProxyCheck) {
      skipProxyCheck.set(newSkipProxyCheck);
   }

   public static void setConnectTimeout(int newTimeoutMillis) {
      connectTimeout.set(newTimeoutMillis);
   }

   public static void setReadTimeout(int newTimeoutMillis) {
      readTimeout.set(newTimeoutMillis);
   }

   public static String getProxyCheckUrl() {
      // The system property, when set, replaces the built-in proxy check address.
      String specifiedUrl = System.getProperty("som.proxycheck.url");
      return specifiedUrl != null ? specifiedUrl : "http://vendor.example/checkproxy";
   }

   public static String downloadString(String urlString) {
      return downloadString(urlString, Collections.emptyMap());
   }

   /**
    * Splits each line at its first colon and drops whitespace after it, so "Content-Length: 12"
    * maps Content-Length to 12. Names keep their case, a later duplicate replaces an earlier one,
    * lines with no colon are warned and skipped, and a null list gives an empty map.
    */
   public static Map parseHeaders(List extraHeadersList) {
      Map extraHeaders = new HashMap();
      if (extraHeadersList == null) {
         return extraHeaders;
      } else {
         Iterator iterator = extraHeadersList.iterator();

         while(iterator.hasNext()) {
            String oneHeader = (String)iterator.next();
            String[] parts = oneHeader.split(":\\s*", 2);
            if (parts.length != 2) {
               Logger.warn("Failed to split extra header: \"" + oneHeader + "\"");
            } else {
               extraHeaders.put(parts[0], parts[1]);
            }
         }

         return extraHeaders;
      }
   }

   public static String downloadString(String urlString, Map extraHeaders) {
      return downloadString(urlString, extraHeaders, "GET");
   }

   public static String downloadString(String urlString, Map extraHeaders, String method) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      download(urlString, output, extraHeaders, (InputStream)null, method);
      // Bytes are decoded with the platform default charset; a failed request surfaces as the
      // RuntimeException thrown by download.
      return new String(output.toByteArray());
   }

   public static void download(String urlString, OutputStream stream, Map extraHeaders, InputStream body, String method) {
      download(urlString, stream, extraHeaders, createRequestBody(extraHeaders, body), method);
   }

   /**
    * Copies the response in 4000-byte chunks, flushing after each so the caller's stream sees data
    * as it arrives; an IOException while reading or closing is rethrown as RuntimeException.
    */
   public static void download(String urlString, OutputStream stream, Map extraHeaders, RequestBody body, String method) {
      try {
         try (InputStream in = openStream(urlString, extraHeaders, body, method, 0L)) {
            byte[] buffer = new byte[4000];

            int bytesRead;
            while((bytesRead = in.read(buffer, 0, buffer.length)) != -1) {
               stream.write(buffer, 0, bytesRead);
               stream.flush();
            }
         }

      } catch (IOException e) {
         Logger.error(e);
         throw new RuntimeException("Failed to download: " + urlString, e);
      }
   }

   public static InputStream openStream(String urlString) {
      return openConnectionStream(urlString, Collections.emptyMap(), null, "GET", 0L, -1L, null);
   }

   /**
    * A Content-Length header wins over the stream's own size, and a mismatch is only warned; a
    * non-numeric header makes parseLong throw. Otherwise the size comes from available() or, for a
    * ByteCounterInputStream with a positive total, its unread bytes: total 1000 with 200 read
    * gives 800. A known size gives a LengthedBody, an unknown one a ChunkedBody. extraHeaders must
    * not be null when a body is given.
    */
   private static RequestBody createRequestBody(Map extraHeaders, InputStream body) {
      if (body == null) {
         return null;
      } else {
         long contentLength = -1L;
         String contentLengthStr = (String)extraHeaders.get("Content-Length");
         if (contentLengthStr != null) {
            contentLength = Long.parseLong(contentLengthStr);
         }

         if (body instanceof ByteArrayInputStream) {
            ByteArrayInputStream bodyStream = (ByteArrayInputStream)body;
            if (contentLength == -1L) {
               contentLength = bodyStream.available();
            } else if (contentLength != bodyStream.available()) {
               Logger.warn("Warning: the 'Content-Length' was " + contentLength + ", but this ByteArrayInputStream has " + bodyStream.available() + " bytes");
            }
         } else if (body instanceof ByteCounterInputStream) {
            ByteCounterInputStream bodyStream = (ByteCounterInputStream)body;
            if (bodyStream.getTotalBytes() > 0L) {
               long totalBytesOfStream = bodyStream.getTotalBytes() - bodyStream.getBytesRead();
               if (contentLength == -1L) {
                  contentLength = totalBytesOfStream;
               } else if (contentLength != totalBytesOfStream) {
                  Logger.warn("Warning: the 'Content-Length' was " + contentLength + ", but this ByteCounterInputStream has " + totalBytesOfStream + " bytes");
               }
            }
         }

         return contentLength != -1L ? new LengthedBody(contentLength, body) : new ChunkedBody(body);
      }
   }

   public static InputStream openStream(String urlString, Map extraHeaders, RequestBody body, String method, long startByte) {
      return openConnectionStream(urlString, extraHeaders, body, method, startByte, -1L, null);
   }

   public static InputStream openConnectionStream(String urlString, Map extraHeaders, RequestBody body, String method, long startByte, long lenBytes, ProgressListener progressListener) {
      boolean isLocal = urlString.startsWith("http://127.0.0.1") || urlString.toLowerCase().startsWith("file://localhost/");
      // Read before chooseProxy, whose proxy check download clears this thread's settings.
      Integer usedConnectTimeout = (Integer)connectTimeout.value();
      Integer usedReadTimeout = (Integer)readTimeout.value();
      boolean skipCheck = (Boolean) skipProxyCheck.value();

      try {
         // Clears the previous call's metadata, so after a failed request these getters return
         // null.
         contentTypes.remove();
         lastModifiedValues.remove();
         etags.remove();
         contentLengths.remove();
         responseHeaders.remove();
         URL url = new URL(urlString);
         // The proxy is chosen per request; the first non-local call may wait here while the
         // one-time proxy check downloads.
         URLConnection urlConnection = url.openConnection(chooseProxy(urlString));
         HttpURLConnection httpConnection = null;
         if (urlConnection instanceof HttpURLConnection) {
            httpConnection = (HttpURLConnection)urlConnection;
         }

         urlConnection.setRequestProperty("User-Agent", buildUserAgent());

         try {
            // Each HTTPS connection gets its own TLSv1.2 socket factory; if building it fails, the
            // connection keeps its default factory.
            if (urlConnection instanceof HttpsURLConnection) {
               SSLContext sslcontext = SSLContext.getInstance("TLSv1.2");
               sslcontext.init(null, null, null);
               ((HttpsURLConnection)urlConnection).setSSLSocketFactory(sslcontext.getSocketFactory());
            }
         } catch (Exception e) {
            if (firstSslFailure) {
               Logger.error("Failed to setup SSL context but continuing anyway.", e);
               firstSslFailure = false;
            } else {
               Logger.warn("Failed to setup SSL context (AGAIN) but continuing anyway.");
            }
         }

         // Defaults to 30 seconds each when no per-thread timeout was set for this call.
         urlConnection.setConnectTimeout(usedConnectTimeout != null ? usedConnectTimeout : 30000);
         urlConnection.setReadTimeout(usedReadTimeout != null ? usedReadTimeout : 30000);
         Iterator iterator = extraHeaders.entrySet().iterator();

         while(iterator.hasNext()) {
            Map.Entry<String, String> entry = (Map.Entry)iterator.next();
            urlConnection.addRequestProperty(entry.getKey(), entry.getValue());
         }

         // startByte 0 sends no Range; startByte 500 with no length gives "bytes=500-"; startByte
         // 500 with lenBytes 100 gives "bytes=500-599", the end being inclusive.
         if (startByte > 0L && lenBytes <= 0L) {
            Logger.debug("Adding Range request to download since startByte: " + startByte);
            urlConnection.addRequestProperty("Range", "bytes=" + startByte + "-");
         } else if (startByte > 0L) {
            Logger.debug("Adding Range request to download with startByte: " + startByte + " and lenBytes: " + lenBytes);
            urlConnection.addRequestProperty("Range", "bytes=" + startByte + "-" + (startByte + lenBytes - 1));
         }

         // HttpURLConnection does not accept PATCH as a request method, so it is sent as POST with
         // an override header for the server to act on.
         if (method.equalsIgnoreCase("patch")) {
            urlConnection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
            if (httpConnection != null) {
               httpConnection.setRequestMethod("POST");
            }
         } else if (httpConnection != null) {
            httpConnection.setRequestMethod(method);
         }

         // A FixedLengthBody turns on fixed-length streaming, so the body is sent as it is written
         // instead of being buffered first; other bodies keep the default settings.
         if (body != null) {
            urlConnection.setDoOutput(true);
            if (body instanceof FixedLengthBody) {
               long fixedLength = ((FixedLengthBody)body).getLength();
               Logger.debug("Writing string with fixed content length: " + fixedLength);
               if (httpConnection != null) {
                  httpConnection.setFixedLengthStreamingMode(fixedLength);
               }
            }

            try (OutputStream stream = urlConnection.getOutputStream()) {
               body.writeTo(stream);
            }
         }

         int responseCode;
         // Non-HTTP connections such as file URLs have no status line and are treated as 200.
         if (httpConnection != null) {
            responseCode = httpConnection.getResponseCode();
         } else {
            responseCode = 200;
         }

         // Metadata is saved for every status code, including redirects and errors.
         responseHeaders.set(urlConnection.getHeaderFields());
         contentTypes.set(urlConnection.getContentType());
         lastModifiedValues.set(urlConnection.getLastModified());
         String etagValue = urlConnection.getHeaderField("ETag");
         if (etagValue != null) {
            // Surrounding quotes are stripped: an ETag of "abc" in quotes is stored as abc.
            etags.set(etagValue.replace("\"", ""));
         }

         contentLengths.set(urlConnection.getContentLengthLong());
         if (!isLocal) {
            internetReachable = true;
         }

         String newUrl = urlConnection.getHeaderField("Location");
         // A 3xx with Location starts a new request to that address, resolved against the current
         // URL so relative targets work; headers, body, method, range and listener are passed on
         // unchanged.
         if (responseCode >= 300 && responseCode < 400 && newUrl != null) {
            Logger.debug("Request is redirected to: " + newUrl);
            return openConnectionStream(new URL(url, newUrl).toString(), extraHeaders, body, method, startByte, lenBytes, progressListener);
         }

         // A positive Content-Length gives a stream capped to that length, with progress reports
         // when a listener is given; a length of 0 or -1 gives a ProgressInputStream or an
         // UnknownLengthStream instead.
         if (responseCode == 200 || responseCode == 206 || responseCode == 201 || responseCode == 204) {
            int contentLength = urlConnection.getContentLength();
            InputStream urlStream = urlConnection.getInputStream();
            if (contentLength > 0) {
               if (progressListener != null) {
                  LimitedDownloadStream[] ref = new LimitedDownloadStream[1];
                  return ref[0] = new LimitedDownloadStream(urlStream, contentLength, (given) -> {
                     reportProgress(ref[0], progressListener, given);
                  });
               }

               return new LimitedDownloadStream(urlStream, contentLength);
            }

            if (progressListener != null) {
               return new ProgressInputStream(progressListener, urlStream, contentLength);
            }

            return new UnknownLengthStream(urlStream, contentLength);
         }

         // getResponseCode returns -1 when the reply is not valid HTTP.
         if (responseCode == -1) {
            throw new RuntimeException("Failed to get http response code for url: " + urlString);
         }

         StringBuilder responseStringBuilder = new StringBuilder();

         try {
            // A 3xx without Location still has a normal body, while 4xx and 5xx text comes from
            // the error stream, which may be null; the collected text goes into the
            // HttpErrorException.
            InputStream errStream = responseCode < 400 ? urlConnection.getInputStream() : httpConnection.getErrorStream();
            if (errStream != null) {
               byte[] buffer = new byte[1000];

               int bytesRead;
               while((bytesRead = errStream.read(buffer)) != -1) {
                  responseStringBuilder.append(new String(buffer, 0, bytesRead));
               }
               errStream.close();
            }
         } catch (IOException e) {
            Logger.error("Failed to get response string for non-200 download.", e);
         }

         throw new HttpErrorException("Failed to get to url: " + urlString + " (response code: " + responseCode + " response text: \"" + responseStringBuilder.toString() + "\")", urlString, responseCode, responseStringBuilder.toString());
      } catch (IOException ex) {
         // The offline check looks at the exception and at two levels of its causes.
         boolean internetOffline = !isLocal && isConnectionError(ex);
         // A server that closes mid-transfer is reported as an UploadException, not as offline.
         boolean downloadIncomplete = ex instanceof SocketException && messageContains(ex, "Unexpected end of file from server");
         if (OsInfo.isWindows() && ex instanceof SocketException && messageContains(ex, "Address family not supported by protocol family")) {
            Logger.debug("Setting bad IPV6!");
            ipv6Failed = true;
         }

         // Offline and incomplete-transfer failures are not logged here, and no failure is logged
         // when the caller asked to skip the proxy check.
         if (!skipCheck && !internetOffline && !downloadIncomplete) {
            Logger.error(ex);
         }

         if (internetOffline) {
            internetReachable = false;
            throw new NoInternetException("No internet (or it's restricted) so can't download file we need:<br>" + urlString, ex);
         }

         if (downloadIncomplete) {
            throw new UploadException("Failed to fully upload: " + urlString, ex);
         }

         throw new RuntimeException("Failed to download: " + urlString, ex);
      } finally {
         // Runs on success, redirect and failure alike, so each per-thread setting applies to one
         // call only.
         skipProxyCheck.remove();
         connectTimeout.remove();
         readTimeout.remove();
      }
   }

   private static boolean messageContains(Exception ex, String text) {
      return ex.getMessage() != null && ex.getMessage().contains(text);
   }

   /**
    * Checks the exception, its cause and its cause's cause; deeper causes are not examined.
    */
   public static boolean isConnectionError(Throwable ex) {
      boolean internetOffline = isNetworkError(ex);
      if (!internetOffline && null != ex.getCause()) {
         internetOffline = isNetworkError(ex.getCause());
      }

      if (!internetOffline && null != ex.getCause() && null != ex.getCause().getCause()) {
         internetOffline = isNetworkError(ex.getCause().getCause());
      }

      return internetOffline;
   }

   /**
    * The message checks are exact matches, so a message with extra text around it does not count.
    */
   private static boolean isNetworkError(Throwable ex) {
      return ex instanceof NoInternetException || ex instanceof UnknownHostException || ex instanceof NoRouteToHostException || ex instanceof SocketTimeoutException || ex instanceof ConnectException || ex.getMessage() != null && ex.getMessage().equals("Error writing request body to server") || ex.getMessage() != null && ex.getMessage().equals("Connection reset");
   }

   /**
    * Loopback URLs and requests made by the proxy check itself go direct, which stops
    * checkDirectProxy's own download from re-entering the check; Java monitors are reentrant, so
    * that nested call does not block. The first other call runs the check once, even if it fails,
    * and after a "success" reply every later non-local call returns NO_PROXY.
    */
   public static synchronized Proxy chooseProxy(String urlString) {
      if (!inProxyCheck && !urlString.startsWith("http://127.0.0.1")) {
         if (!proxyChecked) {
            checkDirectProxy();
            proxyChecked = true;
         }

         if (!useProxy) {
            return Proxy.NO_PROXY;
         } else {
            if (staticProxy != null) {
               Logger.debug("Using static proxy loaded: " + staticProxy);
               return staticProxy;
            } else {
               // On unrestricted Windows with the proxy search class present, lookup is set up
               // through ProxyHelper; elsewhere the JVM is told to use system proxies. This runs
               // on every call that reaches this point.
               if (OsInfo.isWindows() && !AppInfo.isRestricted() && isProxySearchAvailable()) {
                  ProxyHelper.setupProxySearch();
               } else {
                  System.setProperty("java.net.useSystemProxies", "true");
               }

               Proxy systemProxy = Proxy.NO_PROXY;

               try {
                  // Only the first proxy offered for the URL is used; an empty list or any lookup
                  // error falls back to a direct connection.
                  List<Proxy> list = ProxySelector.getDefault().select(new URI(urlString));
                  if (list != null && !list.isEmpty()) {
                     systemProxy = list.get(0);
                     if (!systemProxy.toString().equals("DIRECT")) {
                        Logger.info("Using system proxy: " + systemProxy);
                     }
                  }
               } catch (Exception e) {
                  Logger.error(e);
               }

               return systemProxy;
            }
         }
      } else {
         return Proxy.NO_PROXY;
      }
   }

   /**
    * Only the exact body "success" turns proxies off; any other body or failure leaves useProxy
    * true.
    */
   private static void checkDirectProxy() {
      inProxyCheck = true;

      try {
         String statusString = downloadString(getProxyCheckUrl());
         if (statusString.equals("success")) {
            useProxy = false;
         }
      } catch (Exception e) {
         Logger.error("Failed to go through direct proxy.", e);
      } finally {
         inProxyCheck = false;
      }

   }

   /**
    * Loads the class without initializing it, only to test that it is present; the answer is
    * cached for the process.
    */
   private static boolean isProxySearchAvailable() {
      if (proxySearchAvailable != null) {
         return proxySearchAvailable;
      } else {
         try {
            Class.forName("com.btr.proxy.search.ProxySearch", false, HttpDownloader.class.getClassLoader());
            Logger.debug("Found ProxySearch found in classpath so using it!");
            return proxySearchAvailable = true;
         } catch (Exception e) {
            Logger.debug("No ProxySearch found in classpath so won't use it.");
            return proxySearchAvailable = false;
         }
      }
   }

   private static String buildUserAgent() {
      String version = Platform.getVersion();
      if (version == null) {
         version = "UNKNOWN";
      }

      String name = AppInfo.getSourceName(HttpDownloader.class);
      // Produces "Recorder/<version> <name> (<os name>; <os version>; x64 or x86) Java/<java
      // version>", with UNKNOWN when the platform version is null.
      return String.format("Recorder/%s %s (%s; %s; %s) Java/%s", version, name, OsInfo.getOsName(), OsInfo.getOsVersion(), OsInfo.is64Bit() ? "x64" : "x86", System.getProperty("java.version"));
   }

   /**
    * An interrupted thread is treated as a cancel: the stream is closed and 100 is reported so the
    * listener can finish, and the interrupt flag stays set. A null listener is skipped.
    */
   static void reportProgress(InputStream in, ProgressListener listener, int percentComplete) {
      if (Thread.currentThread().isInterrupted()) {
         percentComplete = 100;

         try {
            in.close();
         } catch (IOException e) {
            Logger.error(e, "User canceled library download and an attempt to close the input stream failed.");
         }
      }

      if (listener != null) {
         listener.onProgress(percentComplete);
      }

   }

}
