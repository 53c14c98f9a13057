package zennedex.ocsd.org;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GETs one URL in the background and hands the reply body to the listener on the main thread; a
 * failed request hands on an empty string.
 */
public class HttpAsyncTask extends AsyncTask<String, Void, String> {

	Context ctx;
	private HttpHandlerInterface listener;

	public void setHandlerListener(HttpHandlerInterface listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(String... urls) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(urls[0]).openConnection();
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (Exception ex) {
			return "";
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if (listener != null) {
			listener.onHandle(result);
		}
	}

}
