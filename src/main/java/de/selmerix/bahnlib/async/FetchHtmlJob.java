package de.selmerix.bahnlib.async;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Downloads a page as text and emits each line as an update; the returned text joins the lines
 * with their line breaks removed.
 */
public class FetchHtmlJob extends AsyncJob<String, String> {
	
	private final String mUrl;
	
	public FetchHtmlJob(String pUrl) {
		mUrl = pUrl;
	}
	
	@Override
	protected String doJob() throws Exception {
		
		HttpClient lClient = new DefaultHttpClient();
		try {
			HttpGet request = new HttpGet(mUrl);
			HttpResponse response = lClient.execute(request);
			BufferedReader reader = new BufferedReader(openReader(response));
		
			String retValue = "";
			for (String lLine = reader.readLine(); lLine != null; lLine = reader.readLine()) {
				retValue += lLine;
				emitUpdate(lLine);
			}			
			return retValue;
		} finally {
			// Closes the connection, and with it the response stream.
			lClient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Reads the body in the charset of the first Content-Type element; a missing one, or a name the
	 * platform does not support, falls back to the default charset.
	 */
	public static InputStreamReader openReader(HttpResponse pResponse) throws IOException {
		String charset = EntityUtils.getContentCharSet(pResponse.getEntity());
		if(charset == null || !Charset.isSupported(charset))
			charset = Charset.defaultCharset().name();
		return new InputStreamReader(pResponse.getEntity().getContent(), charset);
	}
}
