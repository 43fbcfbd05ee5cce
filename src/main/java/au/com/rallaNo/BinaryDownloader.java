/*
 * Fetches a URL with one HTTP GET and streams the response body into a local file. It returns true
 * only when the server answers 200 and the body has been copied. A new client is created on each
 * call and closed in the outer finally block, so calls share no connection state.
 */
package au.com.rallaNo;

import android.net.http.AndroidHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class BinaryDownloader {

    private static final boolean DEBUG = false;

    static private final String TAG = "BinaryDownloader";

    /**
     * Returns false on a non-200 status, a missing entity or any exception. Exceptions abort the
     * request instead of propagating, including those thrown while closing streams in the inner
     * finally.
     */
    public static boolean downloadBinaryToFile(String url, String destinationFileName ) {
    	
        // Create HTTP Client
        HttpClient httpClient = AndroidHttpClient.newInstance("iData");
        HttpGet getRequest = new HttpGet(url);                

    	try {
    		HttpResponse getResponse = httpClient.execute(getRequest);
    		final int statusCode = getResponse.getStatusLine().getStatusCode();

    		if (statusCode != HttpStatus.SC_OK) { 
    			return false;
    		}

    		HttpEntity getResponseEntity = getResponse.getEntity(); 
    		if (getResponseEntity != null) {
    			InputStream binaryContent = null;
    			FileOutputStream outputStream = null;
    			try {
    				binaryContent = getResponseEntity.getContent();
    				outputStream = new FileOutputStream(new File(destinationFileName));

    		        int nRead;
    		        byte[] data = new byte[4096];
    		        // Copies the body in 4096-byte chunks and stops once read returns zero or
    		        // less, which includes -1 at end of stream.
    		        while ((nRead = binaryContent.read(data)) > 0) {
    		          outputStream.write(data, 0, nRead);
    		        }

    				outputStream.close();
    				return true;

				}
    			finally {
    				if (outputStream != null) {
    					outputStream.close();
    				}
    				if (binaryContent != null) {
    					binaryContent.close();
    				}
       				// Releases the entity's content even when the copy failed, so the response is
       				// fully consumed before the client closes.
       				getResponseEntity.consumeContent();
    			}
    		}

    	} catch (IOException e) {
    		getRequest.abort();
    	} catch (IllegalStateException e) {
    		getRequest.abort();
    	} catch (Exception e) {
    		getRequest.abort();
    	} finally {
            if ((httpClient instanceof AndroidHttpClient)) {
                ((AndroidHttpClient) httpClient).close();
            }
    	}

        return false;
    }
}
