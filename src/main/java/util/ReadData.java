package util;

import android.content.Context;
import android.content.SharedPreferences;

import de.galtalio.fuxx_student.FuxxStudApp;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Retrieves data from server, or sends data to server.
 */
public class ReadData {
	private static final String SERVER_SETTINGS = "ServerSettings";

	public static Context getContext() {
		return FuxxStudApp.getContext().getApplicationContext();
	}

	public static void setServer(String address) {
		// The stored URL always ends in "/fmobile/", so relative locations are appended directly:
		// "host" plus "x.php" gives "host/fmobile/x.php".
		String server = address + "/fmobile/";
		SharedPreferences.Editor editor = getContext().getSharedPreferences(SERVER_SETTINGS,
				Context.MODE_PRIVATE).edit();
		editor.putString("server_url", server);
		editor.commit();
	}

	public static String getServer() {
		SharedPreferences settings = getContext().getSharedPreferences(
				SERVER_SETTINGS, Context.MODE_PRIVATE);
		// Empty until setServer runs. A relative location then has no protocol, and getFullUrl
		// returns null.
		return settings.getString("server_url", "");
	}

	/**
	 * Concatenates a stream line-by-line into a single string. Closes stream
	 * afterwards.
	 * 
	 * @param in stream from the web server
	 * @return Whole stream as a single string.
	 */
	private static String generateString(InputStream in) {
		BufferedReader buffer = new BufferedReader(new InputStreamReader(in));
		String cur;
		StringBuilder sb = new StringBuilder();
		try {
			while ((cur = buffer.readLine()) != null)
				sb.append(cur + "\n");
			in.close();
			buffer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * Constructs a full url, using the specified location. If location does
	 * not start with "http", it is concatenated to the server address
	 * returned by ReadData.getServer().
	 * 
	 * @param location
	 *            May be a full URL or an URL pattern without the host name,
	 *            as returned by ReadData.getServer().
	 * @return Fully constructed URL, or null if it is malformed.
	 */
	private static URL getFullUrl(String location) {
		// Any location starting with "http", including "https", is used unchanged.
		if (!location.startsWith("http")) {
			location = ReadData.getServer() + location;
		}
		URL url;
		try {
			url = new URL(location);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
		return url;
	}

	/**
	 * Opens a connection to the url specified and retrieves data string from
	 * the server. If the location does not start with "http", it is
	 * concatenated to the server address returned by ReadData.getServer().
	 * 
	 * @param location
	 *            May be a full URL or an URL pattern without the host name,
	 *            as returned by ReadData.getServer().
	 * @return Content from server.
	 */
	public static String getUrlData(String location) {
		HttpURLConnection urlConnection = null;
		try {
			try {
				URL url = getFullUrl(location);
				// A null URL from getFullUrl throws NullPointerException here, which is caught
				// below and returned as an "Error: " string.
				urlConnection = (HttpURLConnection)url.openConnection();
				// 10 s connect timeout; no read timeout is set.
				urlConnection.setConnectTimeout(10000);
				urlConnection.setRequestMethod("GET");
				urlConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
				urlConnection.disconnect();
				return generateString(urlConnection.getInputStream());
			} catch (IOException | NullPointerException e) {
				e.printStackTrace();
				// Failures never reach the caller as exceptions. They come back as text starting
				// with "Error: ".
				return "Error: " + e.getMessage();
			}
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}
	}

	/**
	 * Opens a connection to the url specified and uploads post data.
	 * 
	 * @param location
	 *            location May be a full URL or an URL pattern without the host name,
	 *            as returned by ReadData.getServer()
	 * @return Content from server.
	 */
	public static String postData(String location, String postData) {
		HttpURLConnection urlConnection = null;
		try {
			try {
				URL url = getFullUrl(location);
				urlConnection = (HttpURLConnection)url.openConnection();
				urlConnection.setConnectTimeout(10000);
				urlConnection.setRequestMethod("POST");
				urlConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);
				// The body is sent as given, so it must already be form-url-encoded to match the
				// Content-Type.
				byte[] writeData = postData.getBytes();
				OutputStream os = urlConnection.getOutputStream();
				os.write(writeData, 0, writeData.length);
				os.close();
				return generateString(urlConnection.getInputStream());
			} catch (IOException | NullPointerException e) {
				e.printStackTrace();
				return "Error: " + e.getMessage();
			}
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}
	}

	/**
	 * Opens a connection to the url specified and uploads a file.
	 * 
	 * @param location
	 *            location May be a full URL or an URL pattern without the host name,
	 *            as returned by ReadData.getServer()
	 * @return Content from server.
	 */
	public static String postFile(String location, String fileName, String mimeType) {
		HttpURLConnection urlConnection = null;
		FileInputStream fsIn = null;
		try {
			try {
				// Fixed multipart boundary; the file content must not contain "--*****".
				String boundary = "*****";
				URL url = getFullUrl(location);
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestProperty("connection", "Keep-Alive");
				urlConnection.setRequestMethod("POST");
				urlConnection.setUseCaches(false);
				urlConnection.setRequestProperty("Content-Type","multipart/form-data; boundary=" + boundary);
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);
				// fileName names a file in the app's private storage; it is both opened below and
				// sent as the part's filename.
				String item="Content-Disposition: form-data; name=\"uploadedfile\"; "
						+ "filename=\""+ fileName + "\"\r\n"
						+ "Content-Type: " + mimeType + "\r\n\r\n";
				DataOutputStream os = new DataOutputStream(urlConnection.getOutputStream());
				os.writeBytes("--" + boundary+"\r\n");
				os.writeBytes(item);			
				fsIn = getContext().openFileInput(fileName);
				// Reads in chunks of at most 1 MiB, sized from available().
				int bufferSize = Math.min(fsIn.available(), 1024*1024);
				byte[] buffer = new byte[bufferSize];
				int bytesRead = fsIn.read(buffer, 0, bufferSize);
				while (bytesRead > 0) {
					os.write(buffer, 0, bytesRead);
					bufferSize = Math.min(fsIn.available(), 1024*1024);
					bytesRead = fsIn.read(buffer, 0, bufferSize);
				}
				fsIn.close();
				// The closing boundary carries a trailing "--" and ends the multipart body.
				os.writeBytes("\r\n--"+boundary+"--\r\n");
				os.flush();
				os.close();

				return generateString(urlConnection.getInputStream());

			} catch (IOException | NullPointerException e) {
				e.printStackTrace();
				return "Error: " + e.getMessage();
			}
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
			if (fsIn != null)
				try { fsIn.close(); } catch (IOException e) { }
		}
	}

}
