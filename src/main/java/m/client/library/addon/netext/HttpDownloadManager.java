/*
 * Downloads one URL into a directory on a background thread that the constructor starts, using
 * Apache HttpClient with a GET or POST built from JSON header and body strings. The file is named
 * from Content-Disposition or from the URL path, then either overwritten or renamed through
 * FileRenamePolicy. Progress, success and failure go to HttpDownloadInterface on that same thread.
 * stopDownload sets a volatile flag and aborts the stored request under a lock; the worker checks
 * the flag between stages and returns without a callback when it is set.
 */
package m.client.library.addon.netext;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import m.client.android.library.core.networks.http.RequestParams;
import m.client.android.library.core.utils.IOUtils;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpDownloadManager {
	
	/**
	 * Size of each read in the copy loop.
	 */
	private final int MAX_BUFFER_SIZE = 4096;
	
	private Context context;
	// Http Download Interface
	private HttpDownloadInterface mHttpDownloadInterface;
	
	private boolean mIsOverwrite = false;
	
	// set NetworkTimeout
	private int networkTimeout = 5000;
	
	private String mUrl = null;
	
	/**
	 * Set by stopDownload and polled by the worker at each stage. Once it is set, the worker
	 * returns without any callback at its next check.
	 */
	protected volatile boolean mStopped = false;
	
	/**
	 * Guards mGetMethod and mPostMethod, which the worker sets and clears while stopDownload may
	 * abort them from another thread.
	 */
	private Object lock = new Object();
	
	private HttpGet mGetMethod = null;
	private HttpPost mPostMethod = null;
	
	/**
	 * Callbacks run on the download thread. totalBytes in onProgress is the entity's
	 * Content-Length, which is -1 when the server sends none.
	 */
	public interface HttpDownloadInterface {
		public void onSuccess(int statusCode, JSONObject requestHeader, JSONObject resultObject);
		public void onProgress(long totalBytes, long downloadBytes);
		public void onFail(int statusCode, JSONObject requestHeader);	
	}
	
	/**
	 * overwrite must be non-null and timeout must be a decimal integer of milliseconds. Both are
	 * read here, before the thread starts, so bad values throw to the caller. The same timeout
	 * covers the pool wait, the connect and socket reads.
	 */
	public HttpDownloadManager(Context context, HttpDownloadInterface httpDownloadinterface, final String url, final String directory, final String method, final String header, final String body, final String encoding, final String timeout, final String overwrite){
		this.context = context;
		mHttpDownloadInterface = httpDownloadinterface;		
		mIsOverwrite = overwrite.equals("Y");
		networkTimeout = Integer.parseInt(timeout);
		mUrl = url;
		
		new Thread() {
			public void run() {
				String path = IOUtils.getRealPath(HttpDownloadManager.this.context, directory);				
				// url value invalid
				URI uri = null;
				try {
					// A URL that java.net.URI cannot parse is reported as onFail(-1) with the
					// request header JSON. The header is null if it is absent or cannot be parsed.
					uri = new URI(url);
				} catch (URISyntaxException e2) {
					e2.printStackTrace();
					JSONObject httpHeader = null;
					try {						
						if (header != null && header.length() > 0) {
							httpHeader = new JSONObject(header);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					mHttpDownloadInterface.onFail(-1, httpHeader);
					return;
				}
				// Stopped before any network work. interrupt only sets this thread's own flag, and
				// no callback is made.
				if (mStopped) {
					this.interrupt();
					return;
				}
				// request url
				String scheme = uri.getScheme() == null ? "http" : uri.getScheme();
				// A URL with no scheme is treated as plain HTTP.
				boolean ssl = "https".equalsIgnoreCase(scheme);
				
				SchemeRegistry schemeRegistry = new SchemeRegistry();
				// For https only, a registry with the default SSL socket factory on port 443 backs
				// a single-connection manager. Plain requests use DefaultHttpClient's default
				// setup.
				if (ssl) {
					schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
				}
				// configure HttpClient
				BasicHttpParams httpParams = new BasicHttpParams();		
				ConnManagerParams.setTimeout(httpParams, networkTimeout);
				HttpConnectionParams.setConnectionTimeout(httpParams, networkTimeout);
				HttpConnectionParams.setSoTimeout(httpParams, networkTimeout);
				HttpConnectionParams.setTcpNoDelay(httpParams, true);
				HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setUseExpectContinue(httpParams, false);
				HttpProtocolParams.setContentCharset(httpParams, encoding);
				HttpClient httpClient = null;
				if (ssl) {
					SingleClientConnManager mgr = new SingleClientConnManager(httpParams, schemeRegistry);						
					httpClient = new DefaultHttpClient(mgr, httpParams);	
				} else {
					httpClient = new DefaultHttpClient(httpParams);
				}

				BufferedInputStream bis = null;
				BufferedOutputStream bos = null;
				try {
					JSONObject httpBody;
					JSONObject httpHeader = null;
					boolean isJsonHeader = false;
					// header values as RequestParams
					RequestParams httpHeadParams = new RequestParams(encoding);
					// Every header key is copied into RequestParams. A Content-type of
					// application/json, compared without case, switches the POST body to JSON. A
					// parse error is logged, and the request carries whatever keys were copied
					// before it.
					if (header != null && header.length() > 0) {
					    try {
					    	httpHeader = new JSONObject(header);
					    	Iterator<String> httpheadKeys = httpHeader.keys();
							while ( httpheadKeys.hasNext() ) {
								String key = httpheadKeys.next();
								httpHeadParams.put(key, httpHeader.getString(key));
								if ( key.equalsIgnoreCase("Content-type") ) {
									if ( httpHeader.getString(key).equalsIgnoreCase("application/json") ) {
										isJsonHeader = true;
									} 
								}
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
					if (mStopped) {
						this.interrupt();
						return;
					}
					HttpResponse response;
					// Any method other than POST, compared without case, is sent as GET.
					if (method.equalsIgnoreCase("POST")) {
						HttpPost post = new HttpPost(url);				
						// Stored under the lock so stopDownload can abort it while execute blocks.
						synchronized (lock) {
							mPostMethod = post;
						}			                	
	                	Enumeration<String> erHttpheadKeys = httpHeadParams.getKeys();
	    				while (erHttpheadKeys.hasMoreElements()) {	    				
	    		      	    String key = erHttpheadKeys.nextElement();
	    		      	    post.addHeader(key, (String)httpHeadParams.get(key));
	    		      	}
	    				// Without the JSON flag, the body object becomes a URL-encoded form, so
	    				// {"q":"a b"} is sent as q=a+b. With the flag, the object is re-serialized
	    				// as text, and setHeader replaces the Content-type added above. A body
	    				// that fails to parse is logged, and the POST goes out without one.
	    				if(body != null && body.length()>0){
	    					try{
	    						if(!isJsonHeader){
	    							List<NameValuePair> params = new ArrayList<NameValuePair>();
	    							httpBody = new JSONObject(body);
	    							Iterator<String> httpBodyKeys = httpBody.keys();
	    							while ( httpBodyKeys.hasNext() ) {
	    							    String key = httpBodyKeys.next();
	    							    String value = httpBody.getString(key);
	    									params.add(new BasicNameValuePair(key, value));
	    							}
	    							UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, encoding);
	    							post.setEntity(entity);
	    						}else{
	    							JSONObject bodyObj = new JSONObject(body);
	    							Log.d("StringEntity:: ", "StringEntity:: " + bodyObj.toString());
	    							StringEntity entity = new StringEntity(bodyObj.toString(), encoding);
	    							post.setEntity(entity);
	    							post.setHeader("Accept", "application/json");
	    							post.setHeader("Content-type", "application/json");
	    						}    						
	    					}catch(Exception e){
	    						e.printStackTrace();
	    					}
	    				}
						response = httpClient.execute(post);
					}else{
						HttpGet get = new HttpGet(url);
						synchronized (lock) {
							mGetMethod = get;
						}
						Enumeration<String> erHttpheadKeys = httpHeadParams.getKeys();
						while (erHttpheadKeys.hasMoreElements()) {				
				      	    String key = erHttpheadKeys.nextElement();
				      	    get.addHeader(key, (String)httpHeadParams.get(key));
				      	}
						response = httpClient.execute(get);
					}

					final int result = response.getStatusLine().getStatusCode();
					// receive data
					String fileName = null;
					JSONObject resultObject = new JSONObject();
					if (mStopped) {
						this.interrupt();
						return;
					}
					// Only a 200 response writes a file. Any other status still reaches onSuccess,
					// with an empty result object.
					if (result == HttpStatus.SC_OK) {
						Header header = response.getFirstHeader("Content-Disposition");
						if (header != null){
							String depo = header.getValue();
							// A value such as attachment; filename="r.pdf" splits into a second
							// part holding r.pdf in quotes. That part loses its quotes, and
							// baseFileName strips any path prefix.
							String[] depoSplit = depo.split("filename=");
							if (depoSplit.length > 1) {
								fileName = baseFileName(depoSplit[1].replace("filename=","").replace("\"", "").trim());
							}
						}				
						if (fileName == null) {
							URL requestUrl = new URL(url);
							String filePath = requestUrl.getFile();
							
							String[] filePathArray = filePath.split(File.separator);	
							fileName = filePathArray.length == 0 ? filePath : filePathArray[filePathArray.length - 1];
						}
						// input file
						HttpEntity entity = response.getEntity();
						bis = new BufferedInputStream(entity.getContent());
						// create folder
						File d = new File(path);
						if (!d.exists()) {
							d.mkdirs();
						}
						// Overwrite
						File f = new File(path + File.separator + fileName);		
						// With overwrite, the existing file is reused and truncated when the
						// stream opens. Otherwise FileRenamePolicy picks the file, and its name
						// goes into the result.
						if (mIsOverwrite) {
							if(!f.exists()){
								f.createNewFile();
							}
						} else {
							FileRenamePolicy renamePolicy = new FileRenamePolicy();
							f = renamePolicy.rename(f);
							fileName = f.getName();
						}
						// output file
						bos = new BufferedOutputStream(new FileOutputStream(f));
						// The loop stops when read returns nothing or, if the length is known,
						// once all of it has arrived. For 10000 bytes in 4096-byte reads, the
						// count goes 4096, 8192, then 10000 and the loop breaks. With -1, only the
						// end of the stream ends the loop. Progress is reported before each chunk
						// is written.
						long totalBytes = entity.getContentLength();
						long readBytes = 0;
						byte[] buffer = new byte[MAX_BUFFER_SIZE];
						int read = bis.read(buffer);
						while (read > 0) {
							// A stop during the copy returns at once without a callback; the
							// finally block still closes both streams.
							if (mStopped) {
								this.interrupt();
								return;
							}
							readBytes += read;
							mHttpDownloadInterface.onProgress(totalBytes, readBytes);
							bos.write(buffer, 0, read);
							if (totalBytes <= readBytes && totalBytes > 0) {
								break;
							}
							read = bis.read(buffer);
						}
						bos.flush();
						try {
							String source = path + File.separator + fileName;
							Log.d("source:: ", source);
							// source is the full path; path and alias are derived from it by
							// IOUtils.
							resultObject.put("source", source);										
							resultObject.put("path", IOUtils.getRelativePathFromFullpath(source));
							resultObject.put("alias", IOUtils.getSchemeFromFullpath(source));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// Last stop check, so a download stopped after the copy reports nothing.
					if (mStopped) {
						this.interrupt();
						return;
					}
					mHttpDownloadInterface.onSuccess(result, httpHeader, resultObject);			
				} catch (IOException e) {
					JSONObject httpHeader = null;
					if (header != null && header.length() > 0) {
					    try {
							httpHeader = new JSONObject(header);
						} catch (JSONException e1) {
							Log.d("HttpDownloadManager", "HttpDownloadManager: " + e1.getLocalizedMessage());
						}
					}
					mHttpDownloadInterface.onFail(-1, httpHeader);
				} finally {			
					try {
						if (bos != null) {
							bos.close();
						}
						if (bis != null) {
							bis.close();
						}
					} catch (IOException e) {
						Log.d("HttpDownloadManager", "HttpDownloadManager: " + e.getLocalizedMessage());
					}
					// Cleared under the lock so a later stopDownload has nothing to abort. The
					// connection manager is then shut down, since the client is used only once.
					synchronized (lock) {
						mPostMethod = null;
						mGetMethod = null;
					}				
					httpClient.getConnectionManager().shutdown();
				}
			}
		}.start();
	}
	
	/**
	 * Keeps only the part after the last / or \, trimmed, and returns null for an empty result, .
	 * or .. instead. So ../../x.txt becomes x.txt, while dir/ becomes null and the name from the
	 * URL is used instead.
	 */
	private static String baseFileName(String name) {
		if (name == null) {
			return null;
		}
		int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		String base = name.substring(cut + 1).trim();
		if (base.length() == 0 || base.equals(".") || base.equals("..")) {
			return null;
		}
		return base;
	}
	
	/**
	 * Acts only once, and only for the URL given at construction. The flag is set before the abort
	 * so the worker, woken by the abort, sees it at its next check.
	 */
	public void stopDownload(String url) {
		if (!mStopped && mUrl.equals(url)) {
			mStopped = true;
			synchronized (lock) {
				if (mGetMethod != null) {
					mGetMethod.abort();
				}
				if (mPostMethod != null) {
					mPostMethod.abort();
				}
			}
        }
	}
}
