/*
 * Sends HTTP GET requests, text POSTs and multipart file uploads, and returns each response body
 * as a UTF-8 string. Each public async method wraps one request in a private AsyncTask. Its
 * doInBackground does the blocking work, either inline for GET or through doPostJsonString or
 * postFile. Its onPostExecute then hands the string to a listener on the main thread:
 * httpReqResult on success, doError otherwise. GET and text POST tasks share a static ten-thread
 * pool, while file uploads use AsyncTask's default executor. Extra headers arrive as ContentValues
 * and become request properties.
 */
package robot.kidsmind.com.utils;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpConnector {
	private static final String TAG = HttpConnector.class.getSimpleName();
	
	/**
	 * Fixed pool of ten threads shared by every GET and text POST task, so at most ten of those
	 * requests run at once and later ones wait in the pool's queue.
	 */
	private static ExecutorService executorHttp = Executors.newFixedThreadPool(10);

	private HttpConnector() {
	}
	
	private static HttpConnector mInstance = null;
	
	/**
	 * Creates the single instance lazily on the first call; every later call returns that same
	 * object.
	 */
	public static HttpConnector getInstance() {
		if (mInstance == null) {
			mInstance = new HttpConnector();
		}
		return mInstance;
	}
	
	/**
	 * Without setHeaders the task's mHeaders stays null, so only the connection's default request
	 * properties are sent.
	 */
	public void httpGet(String strUrl, IGetListener listener) {
		HttpGetAsyncTask task = new HttpGetAsyncTask(listener);
		task.executeOnExecutor(executorHttp, strUrl);
	}
	
	public void httpGet(String strUrl, ContentValues headers, IGetListener listener) {
		HttpGetAsyncTask task = new HttpGetAsyncTask(listener);
		task.setHeaders(headers);
		task.executeOnExecutor(executorHttp, strUrl);
	}
	
	public void httpPost(String strUrl, String data, String contentType, IPostListener listener) {
		HttpPostAsyncTask task = new HttpPostAsyncTask(listener);
		// The varargs order is a contract: HttpPostAsyncTask.doInBackground reads them back as
		// params[0] url, params[1] data, params[2] content type.
		task.executeOnExecutor(executorHttp, strUrl, data, contentType);
	}
	
	public void httpPost(String strUrl, String data, String contentType, ContentValues headers, IPostListener listener) {
		HttpPostAsyncTask task = new HttpPostAsyncTask(listener);
		task.setHeaders(headers);
		task.executeOnExecutor(executorHttp, strUrl, data, contentType);
	}
	
	public void httpPostFile(String strUrl, Map<String, String> param
            , Map<String, File> files, IPostListener listener) {
        HttpPostFileAsyncTask task = new HttpPostFileAsyncTask(listener, param, files);
        // Uses AsyncTask's default executor rather than executorHttp, and passes only the URL; the
        // task holds the parameter and file maps from its constructor.
        task.execute(strUrl);
	}
	
	/**
	 * Blocking POST of strJson as a UTF-8 body, which must run off the main thread. It returns the
	 * response body read from the input stream on 200 and from the error stream on any other code,
	 * or null if any exception is thrown.
	 */
	public String doPostJsonString(String urlStr, String strJson
            , String contentType, ContentValues headers) {
        Log.i(TAG, urlStr + " : post content = " + strJson);
        URL url = null;
        HttpURLConnection connection = null;
        DataOutputStream dos = null;
        String ret = null;

        try {
            url = new URL(urlStr);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            // Both timeouts are 20 * 1000 = 20000 ms, so a stalled connect or read fails into the
            // catch block and returns null.
            connection.setConnectTimeout(20 * 1000);
            connection.setReadTimeout(20 * 1000);
            connection.setRequestProperty("Charsert", "utf-8");
            // A null contentType falls back to application/json.
            if (contentType == null) {
                connection.setRequestProperty("Content-Type", "application/json");
            } else {
                connection.setRequestProperty("Content-Type", contentType);
            }

            // Headers are applied after Content-Type and each value goes through toString().
            // Because setRequestProperty replaces an existing value, a "Content-Type" entry in
            // headers overrides the one set above.
            if (headers != null && headers.size() > 0) {
                Set<Map.Entry<String, Object>> kvs = headers.valueSet();
                for (Map.Entry<String, Object> kv : kvs) {
                    connection.setRequestProperty(kv.getKey(), kv.getValue().toString());
                }
            }

            connection.connect();

            dos = new DataOutputStream(connection.getOutputStream());
            byte[] bytes = strJson.getBytes("utf-8");
            dos.write(bytes, 0, bytes.length);
            dos.flush();
            dos.close();
            // Blocks until the server answers the fully written body. Only 200 counts as success;
            // any other code, 201 included, yields the error-stream body as the return value.
            int responCode = connection.getResponseCode();
            if (responCode == HttpURLConnection.HTTP_OK) {
                BufferedInputStream bufInput = new BufferedInputStream(connection.getInputStream());
                ret = InputStreamToString(bufInput);
            } else {
                ret = InputStreamToString(connection.getErrorStream());
            }
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }

        } catch (Exception e) {
            // Any failure here, such as a malformed URL, a timeout or an I/O error, makes the
            // method return null, which HttpPostAsyncTask reports through doError().
            e.printStackTrace();
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
            return null;
        }

        Log.i(TAG, urlStr + " : post response = " + ret);
        return ret;
    }
	
	/**
	 * Blocking multipart/form-data upload. It writes all text fields first, then each file, then
	 * the closing boundary. It returns the response body (input stream on 200, error stream
	 * otherwise) or null on exception. Uploaded local files are deleted only after a 200. The read
	 * timeout is 70 s, and no connect timeout is set.
	 */
	public String postFile(String strUrl, Map<String, String> parms, Map<String, File> files) {
		// A random UUID serves as the boundary: each part starts with "--" + uuid + CRLF, and the
		// body ends with "--" + uuid + "--" + CRLF.
		String strBoundary = UUID.randomUUID().toString();
		DataOutputStream dos = null;
		HttpURLConnection connection = null;

		String strResult = null;

		try {
			URL url = new URL(strUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setReadTimeout(70 * 1000);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("connection", "keep-alive");
			connection.setRequestProperty("Charsert", "UTF-8");
			connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + strBoundary);

			{
				StringBuilder strBuilder = new StringBuilder();
				// entrySet is called without a null check, so a null parms throws inside the try
				// and the method returns null. Each entry becomes one text/plain part: headers, a
				// blank line, the value, CRLF.
				for (Map.Entry<String, String> entry : parms.entrySet()) {
					strBuilder.append("--");
					strBuilder.append(strBoundary);
					strBuilder.append("\r\n");
					strBuilder.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + "\r\n");
					strBuilder.append("Content-Type: text/plain; charset=" + "UTF-8" + "\r\n");
					strBuilder.append("Content-Transfer-Encoding: 8bit" + "\r\n");
					strBuilder.append("\r\n");
					strBuilder.append(entry.getValue());
					strBuilder.append("\r\n");
				}

				dos =  new DataOutputStream(connection.getOutputStream());
				// getBytes() uses the platform default charset, which is UTF-8 on Android,
				// matching the charset declared in each part header.
				dos.write(strBuilder.toString().getBytes());

			}

            if (files != null) {
                for (Map.Entry<String, File> entry: files.entrySet()) {
                    // Every file part uses the fixed field name "file", and the map key, not the
                    // File's own name, is sent as the filename.
                    String fileNameParams = "Content-Disposition: form-data; name=\"file\"" + "; filename=\"" + entry.getKey() + "\"" + "\r\n";

                    StringBuilder strBuilder = new StringBuilder();
                    strBuilder.append("--");
                    strBuilder.append(strBoundary);
                    strBuilder.append("\r\n");
                    strBuilder.append(fileNameParams);
                    strBuilder.append("Content-Type: application/octet-stream; charset=" + "UTF-8" + "\r\n");
                    strBuilder.append("\r\n");

                    dos.write(strBuilder.toString().getBytes());

                    // The file is copied in 1024-byte chunks so it is never held whole in memory;
                    // try-with-resources closes the input stream even if a write throws.
                    try (InputStream is = new FileInputStream(entry.getValue())) {
                        byte [] buffer = new byte[1024];
                        int nCount = 0;
                        while( (nCount = is.read(buffer)) != -1 ) {
                            dos.write(buffer, 0, nCount);
                        }
                    }

                    // The CRLF ends the file's bytes before the next boundary line.
                    dos.write("\r\n".getBytes());
                }
            }

			// The boundary followed by "--" is the multipart terminator and must come after the
			// last part.
			dos.write(("--" + strBoundary + "--\r\n").getBytes());
			dos.flush();

			int responCode = connection.getResponseCode();
			if (responCode == HttpURLConnection.HTTP_OK) {
				strResult = InputStreamToString(connection.getInputStream());
			} else {
				strResult = InputStreamToString(connection.getErrorStream());
			}

			dos.close();
			connection.disconnect();

			// Deletion happens only on a 200 response; after other codes or an exception the files
			// stay on disk.
			if (responCode == HttpURLConnection.HTTP_OK && files != null) {
				for (Map.Entry<String, File> entry : files.entrySet()) {
					entry.getValue().delete();
				}
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// A failed upload releases its connection too.
			if (connection != null) {
				connection.disconnect();
			}
		}

		return strResult;
	}

	/**
	 * Collects the whole stream in 1024-byte chunks before decoding, so a multibyte UTF-8
	 * character split across two reads still decodes correctly. The stream is not closed here.
	 */
	public static String InputStreamToString(InputStream in) throws Exception {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while( (len = in.read(buffer)) != -1 ) {
			outStream.write(buffer, 0, len);
		}
		byte[] data = outStream.toByteArray();
		return new String(data, "utf-8");
	}
	
	/**
	 * Carries one text POST. setHeaders must be called before executeOnExecutor, because
	 * doInBackground reads mHeaders on the worker thread.
	 */
	private class HttpPostAsyncTask extends AsyncTask<String, Void, String> {
		private IPostListener mRequest;
		private ContentValues mHeaders;
		
		public HttpPostAsyncTask(IPostListener listener) {
			mRequest = listener;
		}
		
		public void setHeaders(ContentValues headers) {
			mHeaders = headers;
		}
		
		@Override
		protected String doInBackground(String... params) {
			String strUrl = params[0];
			String strData = params[1];
			String strContentType = params[2];
			
			// If GlobalUtil.isEmpty flags the url or data, no request is sent and null is
			// returned.
			if (GlobalUtil.isEmpty(strUrl) || GlobalUtil.isEmpty(strData)) {
				return null;
			}
			
			return doPostJsonString(strUrl, strData, strContentType, mHeaders);
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Runs on the main thread; any result GlobalUtil.isEmpty flags goes to the no-argument
			// doError(), and anything else, including an error-stream body, goes to httpReqResult.
			if (GlobalUtil.isEmpty(result)) {
				mRequest.doError();
			} else {
				mRequest.httpReqResult(result);
			}
		}
	}
	
	/**
	 * Holds the parameter and file maps given at construction, because doInBackground receives
	 * only the URL.
	 */
	private class HttpPostFileAsyncTask extends AsyncTask<String, Void, String> {
		private IPostListener mRequest;
		private Map<String, String> mParams;
		private Map<String, File> mFiles;
		
		public HttpPostFileAsyncTask(IPostListener listener, Map<String, String> params, Map<String, File> files) {
			mRequest = listener;
			mParams = params;
			mFiles = files;
		}
		
		@Override
		protected String doInBackground(String... params) {
			String strUrl = params[0];
			if (GlobalUtil.isEmpty(strUrl)) {
				return null;
			}
			
			return postFile(strUrl, mParams, mFiles);
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Same dispatch as the text POST: flagged results call doError(), and others call
			// httpReqResult on the main thread.
			if (GlobalUtil.isEmpty(result)) {
				mRequest.doError();
			} else {
				mRequest.httpReqResult(result);
			}
		}
	}
	
	/**
	 * Performs a GET using HttpURLConnection's default method, with no timeouts set. mHeaders must
	 * be set before execution.
	 */
	private class HttpGetAsyncTask extends AsyncTask<String, Void, String> {
		private IGetListener mRequest;
		private ContentValues mHeaders;
		
		public HttpGetAsyncTask(IGetListener listener) {
			mRequest = listener;
		}
		
		public void setHeaders(ContentValues headers) {
			mHeaders = headers;
		}
		
		@Override
		protected String doInBackground(String... params) {
			String strUrl = params[0];
			String strRet = null;
			
			Log.i(TAG, "httpGet url =" + strUrl);
			
			HttpURLConnection connection = null;
			try {
				URL url = new URL(strUrl);
				connection = (HttpURLConnection)url.openConnection();
				
				if (mHeaders != null && mHeaders.size() > 0) {
					Set<Map.Entry<String, Object>> kvs = mHeaders.valueSet();
					for (Map.Entry<String, Object> kv : kvs) {
						connection.setRequestProperty(kv.getKey(), kv.getValue().toString());
					}
				}
				
				// For 4xx and 5xx codes getInputStream throws, so an error response ends in the
				// catch block with strRet still null.
				BufferedInputStream bufInput = new BufferedInputStream(connection.getInputStream()); 
				strRet = InputStreamToString(bufInput);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
			
			return strRet;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Only null is treated as failure here, so an empty body still reaches httpReqResult,
			// unlike the POST tasks. An exception thrown by the listener's own httpReqResult is
			// caught and passed to doError(e).
			if (result == null) {
				mRequest.doError(new Exception("HttpGetAsyncTask error"));
			} else {
				try {
					Log.i(TAG, "httpGet response =" + result);
					mRequest.httpReqResult(result);
				} catch (Exception e) {
					mRequest.doError(e);
				}
			}
		}
	}
}
