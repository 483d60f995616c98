/*
 * Fetches a URL's body as text and turns it into a JsonReply. getContents swallows every failure
 * and returns "". getJsonReply maps that blank result, or any Gson failure, to a JsonReply with
 * status "error", so callers check status instead of catching exceptions.
 */
package se.landevik.utils;

import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import se.landevik.classes.JsonReply;

public class HttpUtils {
	
	public static final String TAG = "HttpUtils";
	
	public static JsonReply getJsonReply(String url) {
		Log.i(TAG, "Asking for: " + url);
		// Blank here can mean a bad URL, a network failure or an empty body; these cases are not
		// told apart.
		String result = getContents(url);
		
		// If an empty or blank text is returned from the server
		if(result.trim().equals("")) {
			Log.e(TAG, "Unable to retrive data");
			return new JsonReply("error", "Unable to retrive data");
		}
		
		Gson gson = new Gson();
		JsonReply reply;
		try {
			// Gson returns null for blank input, but result is never blank here.
			reply = gson.fromJson(result, JsonReply.class);			
		} catch(Exception e) {
			Log.e(TAG, "Error parsing json data");
			return new JsonReply("error", "Unable to parse response");
		}
		
		Log.i(TAG, "Return status: \"" + reply.status + "\"");
		
		return reply;
		
	}
	
	public static String getContents(String url) {
		String result = "";
		Log.d(TAG, "Opening connection to " + url);
		URLConnection conn;
		try
		{
			conn = new URL(url).openConnection();
			// No timeout or request header is set here, so the read waits as long as the
			// connection allows.
			InputStream in = conn.getInputStream();
			result = convertStreamToString(in);
		}
		catch (MalformedURLException e)
		{
			Log.v(TAG, "MALFORMED URL EXCEPTION");
		}
		catch (IOException e)
		{
			Log.e(TAG, e.getMessage(), e);
		}
		catch (Exception e)
		{
			Log.e(TAG, e.getMessage(), e);

		}
		// result stays "" after every caught exception, and getJsonReply reports that as unable to
		// retrieve data.
		Log.d(TAG, "Got in response " + result);
		return result;
	}
	
	/**
	 * Reads the stream as UTF-8 and ends every line with "\n", including the last one. Gives "" if
	 * the read fails part way.
	 */
	private static String convertStreamToString(InputStream is) throws UnsupportedEncodingException {
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8")); 
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    try {
	        while ((line = reader.readLine()) != null) {
	            // readLine strips line endings, so "\r\n" in the response comes back as "\n".
	            sb.append(line + "\n");
	        }
	    } catch (IOException e) { 
	        e.printStackTrace();
	        sb.setLength(0);
	    } finally { 
	        try {
	            is.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	    return sb.toString();
	}
}
