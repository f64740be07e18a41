package com.avoscloud.chat.util;

import android.app.ProgressDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DownloadUtils {
	 public static Map<String,Long> urlQueue=new HashMap<String,Long>();
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int DATA_TIMEOUT = 40000;
	
	private static final int DATA_BUFFER = 8192;

	public static long download(String url,  File dest, boolean resume,DownloadListener downloadListener) throws Exception {

		long fileSize = -1;
		int currentSize = 0;
		if (!resume && dest.exists() && dest.isFile()) {
			dest.delete();
		}
		//断点续传
		if (resume && dest.exists()) {
			FileInputStream in = null;
			try {
				in = new FileInputStream(dest);
				currentSize = in.available();
			} catch (IOException e) {
				throw e;
			} finally {
				if (in != null) {
					in.close();
				}
			}
		}
		// The time parameter makes each request URL differ from the previous one, so a cached copy
		// is not reused. It joins an existing query with "&".
		HttpGet request = new HttpGet(url+(url.contains("?") ? "&" : "?")+"time="+System.currentTimeMillis());
		
		if (currentSize > 0) {
			// Requests only the bytes not yet on disk; with 1000 bytes present the header is
			// "bytes=1000-".
			request.addHeader("RANGE", "bytes=" + currentSize + "-");
		}
		// Connect
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECT_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParameters, DATA_TIMEOUT);
		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		InputStream input = null;
		FileOutputStream output = null;
		
		try {
			HttpResponse response = httpClient.execute(request);
			int status = response.getStatusLine().getStatusCode();
			// 206 carries only the requested range; 200 carries the whole file.
			if (status == 200 || status == 206) {
				input = response.getEntity().getContent();

				long length = response.getEntity().getContentLength() ;
				
				Header header = response.getFirstHeader("Content-Encoding");
				if (header != null && header.getValue().equalsIgnoreCase("gzip")) {
					input = new GZIPInputStream(input);
					// The length counts compressed bytes, so it cannot measure the unzipped total.
					length = -1;
				}
				// Appends only a range (206) so new bytes follow the existing ones; a whole file
				// (200) starts the file empty.
				output = new FileOutputStream(dest, status == 206);
				byte data[] = new byte[DATA_BUFFER];
				long total = 0;
				int count;
				
				while ((count = input.read(data)) > 0) {
					output.write(data, 0, count);
					output.flush();
					total += count;
					if (downloadListener != null && length > 0) {
						// Percent of the reported length, e.g. 4096 of 8192 bytes gives 50. An unknown
						// length reports no progress.
						int per=(int)(total*100/length);
						downloadListener.downloading(per);
					}
				}
				fileSize = total;
			}
		} finally {
			if (output != null) {
				output.close();
			}
			if (input != null) {
				input.close();
			}
			httpClient.getConnectionManager().shutdown();
		}
		
		// fileSize stays -1 unless a 200 or 206 response was read, so any other status ends here.
		if (fileSize < 0) {
			throw new Exception("Download file fail: " + url);
		}
		if (downloadListener != null) {
			downloadListener.downloaded();
		}
		// Reached only on success, so a failed url keeps its urlQueue entry.
		urlQueue.remove(url);
		return fileSize;
	}

	public static File getFile(String downurl, String savePath, ProgressDialog pd)
			throws Exception {
		
		URL url = new URL(downurl+(downurl.contains("?") ? "&" : "?")+"time="+System.currentTimeMillis());
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("GET");
		conn.setConnectTimeout(5000);
		// A length of 0 or less aborts before the body is read, since the dialog needs a maximum.
		int max = conn.getContentLength();
		if(max <= 0){
			throw new Exception("下载失败");
		}
		pd.setMax(max);
		
			if (conn.getResponseCode() == 200) {
				
				InputStream is = conn.getInputStream();
				File file = new File(savePath);
				OutputStream os = new FileOutputStream(file);
				byte[] buf = new byte[1024];
				int progress = 0;
				while (true) {
					int len = is.read(buf);
					if (len == -1) {
						break;
					}
					os.write(buf, 0, len);
					progress += len;
					pd.setProgress(progress);	
				}
				os.flush();
				is.close();
				os.close();
				return file;
			}
				
	
			// Any status other than 200 yields null rather than a file.
			return null;
	 }
	
	public interface DownloadListener {
		void downloaded();
		void downloading(int progress);
	}

}
