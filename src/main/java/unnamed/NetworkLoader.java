/*
 * Queues HTTP requests in ascending priority order and fetches them on a background worker thread.
 * Each fetch uses either HttpConnection or a raw HTTP/1.0 request written to a proxy socket, as
 * chosen by useSocket. enqueue inserts under queueLock and starts a worker only when workerCount
 * is below one. run repeatedly takes the first entry not in progress, fetches it through
 * fetchWithRedirects, fetchWithRetry and fetchData, hands the result to the request's listener,
 * then removes it. getInstance must run before any request, because takeNext and
 * fetchWithRedirects use the static instance and userAgent is built there. Responses are read
 * whole into memory, gunzipped when flagged, and decoded further when typed application/binary.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;

public final class NetworkLoader implements Runnable {

	private static NetworkLoader instance;

	public static String baseUrl;
	public static String urlSuffix;
	public static String proxyAddress;
	public static String userAgent;
	public static final Object queueLock = new Object();
	/**
	 * Holds both waiting and in-progress requests. Every access in this class except isQueued
	 * takes queueLock, and isQueued is only called while enqueue holds it.
	 */
	private static Vector requestQueue = new Vector(1, 1);
	public static boolean paused = false;
	/**
	 * Set true once a response is accepted in either mode; nothing in this class resets it.
	 */
	public static boolean responded;
	public static boolean useSocket = false;
	public static boolean loading = false;
	/**
	 * Raised at the start of run and lowered in takeNext once the queue has nothing left to take.
	 */
	private int workerCount = 0;
	/**
	 * While this is non-null, neither fetch mode writes a POST body; only the headers go out.
	 */
	public ResponseListener connectionHandler;				

	public static NetworkLoader getInstance() {
		if (instance == null) {
			// userAgent is built once, on the first call, from the platform properties; later
			// calls reuse it.
			instance = new NetworkLoader();
			// platform 2 is Motorola
			userAgent = (KeyCodes.platform == 2 ? "MOTOROLA " : "") + System.getProperty("microedition.platform") + " Profiles/" + System.getProperty("microedition.profiles") + " Configurations/" + System.getProperty("microedition.configuration");
		}
		return instance;
	}
	
	private byte[] fetchData(String url, HttpRequest request) throws Exception {
		return useSocket ? fetchSocket(url, request) : fetchHttp(url,request); 
	}

	private byte[] fetchHttp(String url, HttpRequest request) throws Exception {
		HttpConnection conn = null;
		InputStream in = null;
		OutputStream out = null;

		try { 
    		// A null body becomes empty, and any other method with an empty body is sent as a GET,
    		// so a POST with data "" reaches the server as a plain GET of url.
    		if (request.data == null) request.data = "";
    		if (request.data.length() <= 0 && !request.method.equals("GET")) request.method = "GET";

    		// open a connection
    		if (request.method.equals("GET")){
    			if (request.data.length() > 0) {
    				// For GET the data is appended to url with no separator, so it must already
    				// start with any "?" and be encoded, for example by urlEncode.
    				conn = (HttpConnection) Connector.open(url + request.data);
    			} else {
    				conn = (HttpConnection) Connector.open(url);
    			}
    		} else {
    			conn = (HttpConnection) Connector.open(url);
    			// Every method other than GET is sent as POST.
    			conn.setRequestMethod(HttpConnection.POST);
    		}

    		// set headers
    		conn.setRequestProperty("Content-Type", request.requestContentType);
    		conn.setRequestProperty("nh-user-agent", userAgent);
    		// The standard User-Agent header is set only on platform 2; nh-user-agent is sent on
    		// every platform.
    		if(KeyCodes.platform == 2) conn.setRequestProperty("User-Agent", userAgent);
    		if (request.acceptGzip) conn.setRequestProperty("Accept-Encoding", "gzip");

    		// if post, write the body to the output stream
    		if (!request.method.equals(HttpConnection.GET)){
    			out = conn.openOutputStream();

    			if (connectionHandler == null){
    				// The body goes out as UTF-8 bytes.
    				byte[] bytes = request.data.getBytes("UTF-8");
    				for (int i = 0;i < bytes.length;i++) {
    					out.write(bytes[i]);
    				}
    			}
    		}

    		// ask the server for a response
    		request.responseCode = conn.getResponseCode();

    		// read headers
    		request.contentType = conn.getHeaderField("Content-Type");
    		request.contentEncoding = conn.getHeaderField("Content-Encoding");
    		request.location = conn.getHeaderField("Location");
    		request.packingMask = conn.getHeaderField("Packing-Mask");

    		// check returned status; a redirect goes back to fetchWithRedirects, which follows it
    		if (request.responseCode != HttpConnection.HTTP_OK && !isRedirect(request.responseCode)) {
    			// The response headers are already stored in request when this throws, so a caller
    			// can still inspect them.
    			throw new IOException("HTTP Invalid Response Code: "+request.responseCode);
    		}

    		// open an input stream and read body
    		in = conn.openInputStream();		  
    		responded = true;

    		byte[] buf = readBody(in);

    		if ("gzip".equals(request.contentEncoding)) {
    			buf = GzipUtil.decompress(buf);
    		}

    		return buf;

    	} catch (Exception e) {
    		throw e;
    	} finally {
    		// Runs on success and on failure, after the body has been fully read.
    		closeQuietly(conn, in, out);
    	}
    }
	
	public final byte[] fetchSocket(String url, HttpRequest request) throws Exception {
    	byte[] buf = null;
    	SocketConnection conn = null;
    	InputStream in = null;
    	OutputStream out = null;

    	try {

    		int index = url.indexOf(":");
    		String host = url.substring(index+3, url.indexOf("/",index+3));
    		StringBuffer headers = new StringBuffer();

    		//proxy
    		conn = (SocketConnection) Connector.open(proxyAddress, Connector.READ_WRITE);

    		//turn off delay and keep-alive
    		conn.setSocketOption(SocketConnection.DELAY, 0);
    		conn.setSocketOption(SocketConnection.KEEPALIVE, 0);
    		out = conn.openOutputStream();
    		in  = conn.openInputStream();

    		headers.append("Host: " + host + "\r\n");
    		headers.append("Accept: */*\r\n");
    		// A POST body is sent as its request's type, as in HTTP mode.
    		headers.append((request.method.equals("GET")) ? "Content-Type: application/x-www-form-urlencoded\r\n" : "Content-Type: " + request.requestContentType + "\r\n");
    		headers.append("User-Agent: " + userAgent + "\r\n");
    		headers.append("nh-user-agent: " + userAgent + "\r\n");

    		if (request.acceptGzip)
    			headers.append("Accept-Encoding: gzip\r\n");

    		// With Connection: close the server ends the stream after the body, which is how
    		// readBody knows it has reached the end.
    		headers.append("Connection: close\r\n");
    		String payload = request.method + " " + url + " HTTP/1.0\r\n" + headers.toString();

    		if (request.method.equals(HttpConnection.POST)){
    			if (connectionHandler == null){
    				// Content-Length counts the data in the platform default encoding, the same
    				// encoding used to write it two lines later.
    				payload += "Content-Length: "+ request.data.getBytes().length+"\r\n\r\n";
    				out.write(payload.getBytes());
    				out.flush();
    				out.write(request.data.getBytes());
    			}
    		} else {
    			// In socket mode a GET uses url as given, because request.data is not added to it.
    			payload += "\r\n\r\n";
    			out.write(payload.getBytes());
    		}
    		out.flush();

    		//Read Headers
    		Hashtable headerTable = new Hashtable();
    		// readStatusCode consumes the status line, so readHeaders starts at the first header
    		// line.
    		request.responseCode = readStatusCode(in);
    		// A redirect is read like a 200 and followed by fetchWithRedirects. A "TestConnectivity"
    		// request reads its body whatever the status is.
    		if (request.responseCode == HttpConnection.HTTP_OK || isRedirect(request.responseCode) || "TestConnectivity".equals(request.data)) {
    			responded = true;
    			readHeaders(in, headerTable);
    			request.contentType = (String) headerTable.get("Content-Type");
    			request.contentEncoding = (String) headerTable.get("Content-Encoding");
    			request.location = (String) headerTable.get("Location");
    			request.packingMask = (String) headerTable.get("Packing-Mask");

    			buf = readBody(in);

    			if ("gzip".equals(request.contentEncoding)) {
    				buf = GzipUtil.decompress(buf);
    			}

    			return buf;
    		} else {
    			// The headers are consumed before the failure is raised.
    			readHeaders(in, headerTable);
    			throw new IOException("Socket - Invalid Status");
    		}
    	} catch (Exception e) {
    		throw e;
    	} finally {
    		closeQuietly(conn, in, out);
    	}
    }
	
	/**
	 * Reads one byte at a time, keeping the last two chars in line and the last four in subBuf.
	 * Each CRLF ends one header, which is split at its first colon; "Content-Type: text/html\r\n"
	 * gives key "Content-Type" and value "text/html". Keys keep their case, so later lookups must
	 * match it exactly. End of stream or any exception turns into the parse-error IOException.
	 */
	private static InputStream readHeaders(InputStream in, Hashtable headers) throws Exception {
		byte buf[] = new byte[1];
		StringBuffer subBuf, line, rawHeaders;
		subBuf = new StringBuffer();
		line   = new StringBuffer();
		rawHeaders = new StringBuffer();

		try {
			while (in.read(buf) != -1) {
				rawHeaders.append((char)buf[0]);

				// remove first char from line and replace with latest char
				if (line.length() < 2) {
					line.append((char)buf[0]);
				} else {
					line.deleteCharAt(0);
					line.append((char)buf[0]);
				}

				// keep the last four chars in subBuf
				if (subBuf.length() < 4) {
					subBuf.append((char)buf[0]); 
				} else {
					subBuf.deleteCharAt(0);
					subBuf.append((char)buf[0]); 
				}

				// This check comes before the per-line parse, so the blank line's lone CRLF, which
				// has no colon, is never split. On return the stream sits at the first body byte.
				if (subBuf.toString().equals("\r\n\r\n")) {
					return in;
				}
				
				// If no header lines follow the status, the first CRLF seen here has no colon, so
				// substring throws and the method ends in the parse error.
				if (line.toString().equals("\r\n")) {
					String head = rawHeaders.toString();
					String key = head.substring(0,head.indexOf(":")).trim();
					String val = head.substring(head.indexOf(":")+1,head.length()-2).trim();
					headers.put(key, val);
					rawHeaders = new StringBuffer();
				}
			}
		} catch (Exception e) {}		
		throw new IOException("Socket - Parse Error");
	}

	/**
	 * Collects bytes into statusLine until a CRLF ends a line that contains "HTTP", then looks for
	 * a known code anywhere in that line.
	 */
	private static int readStatusCode(InputStream in) {
		  byte buf[] = new byte[1];
		  StringBuffer line, statusLine;
		  line = new StringBuffer();
		  statusLine = new StringBuffer();

		  try {
			  while (in.read(buf) != -1) {
				  statusLine.append((char)buf[0]); 

				  if (line.length() < 2) {
					  line.append((char)buf[0]);
				  } else {
					  line.deleteCharAt(0);
					  line.append((char)buf[0]);
				  }

				  if (
						  line.toString().equals("\r\n")
						  &&
						  statusLine.toString().indexOf("HTTP") != -1
						  ) {

					  // The match is by substring, so "HTTP/1.1 200 OK" gives 200. A status such
					  // as 404 matches nothing, and reading goes on through later lines.
					  if(statusLine.toString().indexOf("200") != -1 ) return HttpConnection.HTTP_OK;
					  else if(statusLine.toString().indexOf("300") != -1 ) return HttpConnection.HTTP_MULT_CHOICE;
					  else if(statusLine.toString().indexOf("301") != -1 ) return HttpConnection.HTTP_MOVED_PERM;
					  else if(statusLine.toString().indexOf("302") != -1 ) return HttpConnection.HTTP_MOVED_TEMP;
					  else if(statusLine.toString().indexOf("303") != -1 ) return HttpConnection.HTTP_SEE_OTHER;
					  else if(statusLine.toString().indexOf("307") != -1 ) return HttpConnection.HTTP_TEMP_REDIRECT;
				  }
				  // Each line is looked at alone, so digits in a later header are not taken for
				  // the status.
				  if (line.toString().equals("\r\n")) statusLine = new StringBuffer();
			  }		  
		  } catch (Exception e) {}
		  // Returned when the stream ends or a read fails before a line matches. The value is
		  // neither 200 nor a redirect, so fetchSocket treats it as a failure.
		  return 410;
	}

	/**
	 * Static and synchronized, so only one body is read at a time across all workers.
	 */
	private static synchronized byte[] readBody(InputStream in) throws Exception {
		MemoryManager.reserve(10 * 15 * 1024);
		
		int readSize = 1024;
		int totalRead = 0;
		byte rawBuf[] = new byte[10 * readSize];
		byte tmpBuf[] = new byte[readSize];
		byte buf[] = null;
		int readCount = 0;
		
		try { 
			do {
				readCount = in.read(tmpBuf, 0, readSize);

				if (readCount != -1) {
					// When a chunk would overflow, the buffer grows to exactly the bytes needed.
					// For example, with 10240 bytes held, a further 1024-byte read grows it to
					// 11264, and every later chunk grows it again.
					if (totalRead + readCount > rawBuf.length) {
						buf = rawBuf;
						rawBuf = new byte[totalRead + readCount];
						System.arraycopy(buf, 0, rawBuf, 0, buf.length);
					}
					System.arraycopy(tmpBuf, 0, rawBuf, totalRead, readCount);
					totalRead += readCount;
				}
			} while (readCount != -1);
		} catch (Exception e) {
			throw e;
		}
		
		// The result is trimmed to totalRead; an empty stream gives a zero-length array.
		buf = new byte[totalRead];
		System.arraycopy(rawBuf, 0, buf, 0, totalRead);
		
		return buf;
	}

    private static void closeQuietly(Connection conn, InputStream in, OutputStream out) {
    	// The connection is closed before the streams. An exception from one close skips the
    	// closes after it and is swallowed.
    	try {
    		if (conn != null) {
    			conn.close();
    		}
    		if (in != null) {
    			in.close();
    		}
    		if (out != null) {
    			out.close();
    		}
    	} catch (Exception e) {}
    }
	
	/**
	 * A request whose url matches a queued one, or a POST whose data matches, is not added; only
	 * the queued entry's message is updated. The queue stays in ascending priority. With
	 * priorities [1,4], a new 3 lands at index 1, giving [1,3,4]. When nothing qualifies it lands
	 * at index 0.
	 */
	public final void enqueue(HttpRequest request) {
		synchronized (queueLock) {
			if (isQueued(request)) {
				return;
			}
			
			int position = -1;
			for (int i = 0; i < requestQueue.size(); i++) {
				HttpRequest nextRequest = (HttpRequest) requestQueue.elementAt(i);
				// In-progress entries never serve as anchors, so position ends at the last waiting
				// entry whose priority is at most the new one's.
				if (request.priority >= nextRequest.priority && (!nextRequest.inProgress)) {
					position = i;
				}
			}
			
			position++;
			
			if (position > requestQueue.size() - 1) {
				position = requestQueue.size();
			}
			
			if (position < 0) {
				position = 0;
			}
			
			requestQueue.insertElementAt(request, position);
			
			// Only one worker is started while workerCount is below one; the running worker drains
			// everything queued after it.
			if (workerCount < 1) {
				new Thread(this).start();
			}
		}
	}
	
	private static boolean isQueued(HttpRequest request) {
		for (int i = 0; i < requestQueue.size(); i++) {
			HttpRequest nextRequest = (HttpRequest) requestQueue.elementAt(i);
			// method is compared with ==, so the POST check holds only when it is the same String
			// instance as the literal. Matches include in-progress entries.
			if (request.url.equals(nextRequest.url) || (request.method == "POST" && request.data != null && request.data.equals(nextRequest.data))) {
				nextRequest.message = request.message;
				return true;
			}
		}
		return false;
	}
	
	private static void removeRequest(HttpRequest request) {
		synchronized (queueLock) {
			requestQueue.removeElement(request);
		}
	}
	
	public static void cancelPending() {
		synchronized (queueLock) {
			for (int i = 0; i < requestQueue.size(); i++) {
				HttpRequest nextRequest = (HttpRequest) requestQueue.elementAt(i);
				if (!nextRequest.inProgress && !nextRequest.persistent) {
					requestQueue.removeElement(nextRequest);
					// Stepping back after a removal keeps the element that shifted into slot i
					// from being skipped.
					i--;
				}
			}
		}
	}
	
	public static void resetMessages() {
		synchronized (queueLock) {
			for (int i = 0; i < requestQueue.size(); i++) {
				HttpRequest nextRequest = (HttpRequest) requestQueue.elementAt(i);
				// Clears the message of every entry, including in-progress ones.
				nextRequest.message = "";
			}
		}
	}
	
	private static HttpRequest takeNext() {
		synchronized (queueLock) {
			HttpRequest nextRequest = null;
			int position = -1;
			
			for (int i = 0; i < requestQueue.size(); i++) {
				// Takes the earliest waiting entry, so under enqueue's ordering lower priority
				// values are served first.
				if (!((HttpRequest) requestQueue.elementAt(i)).inProgress) {
					position = i;
					break;
				}
			}
			
			if (position >= 0) {
				nextRequest = (HttpRequest) requestQueue.elementAt(position);
				// The entry is marked under the lock so no other worker takes it. It stays queued
				// until removeRequest, so isQueued still merges duplicates into it.
				nextRequest.inProgress = true;
			} else {
				// The worker counts itself out under the lock, so a request enqueued now starts a new one.
				instance.workerCount--;
			}
			
			return nextRequest;
		}
	}
	
	public final void run() {
		workerCount++;

		HttpRequest request;
		while ((request = takeNext()) != null) {
			try {
				// The response is stored before the listener runs, and the entry leaves the queue
				// only after onResponse returns.
				request.response = fetchWithRedirects(request);

				// Call our connection listener with the data we just received from the server
				if (request.listener != null) request.listener.onResponse(request);

				removeRequest(request);
			} catch (Exception e) {
				// A request whose fetch or listener throws leaves the queue too, so its url can be
				// queued again.
				removeRequest(request);
			}
		}
	}

	// The codes that fetchWithRedirects follows.
	private static boolean isRedirect(int code) {
		return code == HttpConnection.HTTP_MULT_CHOICE || code == HttpConnection.HTTP_MOVED_PERM
				|| code == HttpConnection.HTTP_MOVED_TEMP || code == HttpConnection.HTTP_SEE_OTHER
				|| code == HttpConnection.HTTP_TEMP_REDIRECT;
	}

	public final byte[] fetchWithRedirects(HttpRequest request) throws Exception {

		byte[] buf = null;

		try { 

			// On platform 3, fetches from different workers are serialized on the instance.
			if (KeyCodes.platform == 3) {
				synchronized (instance) {
					buf = fetchWithRetry(request);
				}
			} else {
				buf = fetchWithRetry(request);
			}

			if ( request.responseCode == HttpConnection.HTTP_MULT_CHOICE
					|| request.responseCode == HttpConnection.HTTP_MOVED_PERM
					|| request.responseCode == HttpConnection.HTTP_MOVED_TEMP 
					|| request.responseCode == HttpConnection.HTTP_SEE_OTHER
					|| request.responseCode == HttpConnection.HTTP_TEMP_REDIRECT) 
			{
				// The listener hears of a failure at the new location too.
				request = new HttpRequest(request.type, request.location, request.method, null, 0, request.listener, false);
				buf = fetchWithRedirects(request);
			}
		} catch (Exception e) {

			throw e;	
		}

		return buf;
	}

	private byte[] fetchWithRetry(HttpRequest request) throws Exception{

		if (request == null) {
			return null;	
		}

		byte[] buf = null;  

		try { 
			String url = baseUrl + request.url;
			if (request.url.startsWith("http")){
				url = request.url.startsWith("http://") ? escapeColonInPath(request.url) : request.url;
			} 

			if (request.appendSuffix && urlSuffix != null) {
				url += urlSuffix;
			}

			int count = 0;

			while (true) {
				// Gzip is requested for every type except 0 and 5; the flag is set again on each
				// pass.
				if(request.type != 0 && request.type!=5){
					request.acceptGzip = true;
				}

				try {

					buf = fetchData(url, request);
					
					if ("application/binary".equals(request.contentType)) {
						synchronized (requestQueue) {
							// The Packing-Mask header is parsed as an int. If it is missing,
							// parseInt throws and the fetch is treated as failed.
							buf = PackedDataDecoder.decode( Integer.parseInt(request.packingMask), buf, 0, buf.length ); 
						}
					}

					//SUCCESS
					request.completed = true;
					return buf;

				} catch (Exception e) {

					// retry once when a wml page came back
					if ( request.contentType != null && request.contentType.indexOf("wml") != -1 ) {

						if ( ++count > 1 ) { 
							throw e;
						}

						if ( count > 1 ) {
							return buf;
						}

					} else {
						throw e;	
					}
				}
			}
		} catch (Exception e) {
			// With a listener, the error is reported to onError and swallowed. run then still
			// calls onResponse with whatever buf holds: null if fetchData threw, or the undecoded
			// body if decoding threw.
			if (request.listener != null) {
				request.listener.onError(e, request);
			} else {
				throw e;	
			}
		}

		return buf;
	} 

	private static String escapeColonInPath(String url){  

		try {

			int firstSlash = url.indexOf("/", url.indexOf("http://")+8);
			if (firstSlash < 0) return url; // no path, so no colon to escape
			int k =0;

			while (k < url.length() && (k=url.indexOf(':',k))>=0){  
      
				if(k < firstSlash){
					k++;
					continue;
				}

				String end = url.substring(k+1);
				String start = url.substring(0,k);
				// "%3A" contains no colon, so the next search from k+1 never finds the inserted
				// text.
				url = start +"%3A"+end;
				k++;
			}
		} catch (Exception e) {}

		return url;
	}

	public static String urlEncode(String decoded) {

		try {

			if(decoded == null) return decoded;

			StringBuffer url = new StringBuffer("");
			char c; 

			for (int i = 0; i < decoded.length(); ++i) {

				c = decoded.charAt(i); 

				// Only ASCII letters and digits pass through unchanged; everything else is
				// escaped, including "-", "." and space, which becomes "%20".
				if ( ( c >= '0' && c <= '9' ) || 
						( c >= 'A' && c <= 'Z' ) ||
						( c >= 'a' && c <= 'z' ) ) url.append(c);
				else if (c > 0x007F) {
					// Other chars go as the escaped bytes of their UTF-8 form.
					byte[] bytes = String.valueOf(c).getBytes("UTF-8");
					// Hex digits come out in lowercase, so "é" becomes "%c3%a9". Multibyte UTF-8
					// bytes are always 0x80 or more, so each gives two digits.
					for (int j = 0; j < bytes.length; j++) url.append("%" + Integer.toHexString(bytes[j] & 0xFF));
				} else if (c > 0x000F) url.append("%" + Integer.toHexString(c));
				else url.append("%0" + Integer.toHexString(c));
			}
			return url.toString();

		} catch (Exception e) {	}

		// Reached when the input is null or encoding throws, so the caller gets null in either
		// case.
		return null;
	}
}
