/*
 * Bridges a byte-stream port to an HTTP REST endpoint: each buffer passed to consume is decoded as
 * one command line and posted as a one-element JSON array to the device's pfal resource. The JSON
 * answer is sent back up the link as framed text. openPort checks and copies the four settings
 * values, then runs the inherited create and connect steps. start copies them again and builds the
 * HttpClient, so it must run before consume. Each consume call starts its own thread, and these
 * threads share the client and the running byte counters reported to listeners.
 */
package de.jallefen.plugins.port.net.api;

import de.jallefen.logging.FLoggerFactory;
import de.jallefen.plugins.port.EPortTypes;
import de.jallefen.plugins.port.IPortListener;
import de.jallefen.plugins.port.net.FNetPort;
import de.jallefen.plugins.port.net.FNetPortException;

import java.net.SocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import org.apache.mina.core.buffer.IoBuffer;
import org.json.JSONArray;
import org.json.JSONObject;

public class FD2SphereClientPort extends FNetPort {

	
	/**
	 * Created in start and shared by every request thread that consume starts.
	 */
	HttpClient mClient;

	/**
	 * Cumulative totals that this class never resets; listeners get the running sum, not the size
	 * of the latest request.
	 */
	long mSentDataCount = 0;
	long mReceivedDataCount = 0;

	private String mURL;
	private String mUsername;
	private String mPassword;
	private String mDevice;

	@Override
	public boolean openPort() throws Exception {

		FLoggerFactory.getLogger(getClass()).debug("Port openPort()");

		FD2SpherePortSettings tSettings = (FD2SpherePortSettings) getSettings();

		// Address, user, password and device must each be non-null and non-empty, and the first
		// failing check throws before any field is assigned.
		if (tSettings.getAddress() == null || tSettings.getAddress().isEmpty())
			throw new FNetPortException("Server address can't be empty");

		if (tSettings.getUser() == null || tSettings.getUser().isEmpty())
			throw new FNetPortException("User can't be empty");

		if (tSettings.getPass() == null || tSettings.getPass().isEmpty())
			throw new FNetPortException("Pass can't be empty");

		if (tSettings.getDevice() == null || tSettings.getDevice().isEmpty())
			throw new FNetPortException("Device can't be empty");

		mUsername = tSettings.getUser();
		mPassword = tSettings.getPass();
		mURL = tSettings.getAddress();
		mDevice = tSettings.getDevice();
		
		String tName = "D2Sphere @ " + mURL;
		if (!tName.toLowerCase().startsWith(getProtocolType()))
			tName = getProtocolType() + tName;

		portCreate(tName);
		// A failed connect is logged, then stop() and portDisconnect() run, and the failure is
		// returned as false instead of being rethrown.
		try {
			portConnect();
		}
		catch (Exception e1) {
			FLoggerFactory.getLogger(getClass()).error("Exception occured: {e1}", e1);
			stop();
			portDisconnect();
			return false;
		}

		return portIsConnected();

	}

	@Override
	synchronized public void start() throws Exception {

		FLoggerFactory.getLogger(getClass()).debug("Port start()");

		// start reads the settings again, so values edited in the pane after openPort are used by
		// later requests.
		FD2SpherePortSettings tSettings = (FD2SpherePortSettings) getSettings();
		mUsername = tSettings.getUser();
		mPassword = tSettings.getPass();
		mURL = tSettings.getAddress();
		mDevice = tSettings.getDevice();
		// the credentials go with each request (Basic), so wrong ones come back as status 401
		mClient =  HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();


	}

	/**
	 * Only logs; it neither releases mClient nor waits for running request threads.
	 */
	@Override
	synchronized public void stop() throws Exception {

		FLoggerFactory.getLogger(getClass()).debug("Port stop()");

	}

	/**
	 * There is no socket endpoint here because requests go to the URL from the settings, and
	 * setAddress ignores its argument.
	 */
	@Override
	public SocketAddress getAddress() {

		return null;
	}

	@Override
	public void setAddress(SocketAddress pAddress) {

	}

	

	@Override
	public String getProtocolType() {

		return "D2Sphere";
	}

	
	
	
	
	@Override
	public void consume(IoBuffer pBytes)  {
		FLoggerFactory.getLogger(getClass()).debug("consume()" + pBytes.getHexDump());
		
		// Reads the bytes from position to limit. The array path leaves the buffer position
		// unchanged, while the direct-buffer path advances it through get. Both paths decode with
		// the platform default charset.
		int tPos = pBytes.position();
		int tLim = pBytes.limit();
		int tCnt = tLim - tPos;
		String tReq;		
		if (pBytes.hasArray()) {
			tReq = new String(pBytes.array(), pBytes.arrayOffset() + tPos, tCnt);
		}
		else {
			byte[] tBytes = new byte[tLim - tPos];
			pBytes.get(tBytes);
			tReq = new String(tBytes);
		}

		// Removes at most one trailing LF and then one CR, so "Cmd\r\n" becomes "Cmd".
		if (tReq.endsWith("\n")) {
			tReq = tReq.substring(0, tReq.length() - 1);
		}
		if (tReq.endsWith("\r")) {
			tReq = tReq.substring(0, tReq.length() - 1);
		}
		
		//strip a trailing checksum (*XX)
		if(tReq.length() >= 3 && tReq.charAt(tReq.length() - 3) == '*') {
			// Example: "Cmd*1F" becomes "Cmd"; this checks only the character three from the end,
			// not whether the last two are hex.
			tReq = tReq.substring(0, tReq.length() - 3);
		}
		
		//extraction of $PFAL:ID,
		String tID="";
		// Example: for "$PFAL:ID42,Cmd" the colon is at index 5, so the ID runs from index 8 up to
		// the comma at 10, giving "42", and the request becomes "Cmd". Without a comma, indexOf
		// returns -1 and substring throws out of consume.
		if(tReq.startsWith("$PFAL:ID")){
			tID = tReq.substring(tReq.indexOf(":") + 3,tReq.indexOf(","));
			tReq = tReq.substring(tReq.indexOf(",") + 1);
		}

		final String ttReq = tReq;
		final String ttID = tID;
		
		// Every consumed buffer gets its own thread, so replies can reach the uplink in a
		// different order than their commands arrived.
		Thread tTh = new Thread() {
			@Override
			public void run() {
		

				HttpRequest request = HttpRequest.newBuilder()
						  .uri(URI.create(mURL.replaceAll("/+$", "")+"/rest/ds/v1/devices/"+mDevice+"/pfal?retries=0&timeout=60000"))
						  .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((mUsername + ":" + mPassword).getBytes(StandardCharsets.UTF_8)))
						  .POST(HttpRequest.BodyPublishers.ofString(new JSONArray().put(ttReq).toString()))
						  .header("Accept", "application/json")
						  .header("Content-Type", "application/json")
						     .build();
				try {
					// The sent count is an estimate (request string, header map string and command
					// length), added before the send happens.
					mSentDataCount += request.toString().length() + request.headers().toString().length() + ttReq.length();
					for (IPortListener tListener : mListeners)
						tListener.dataSent(mSentDataCount);
				
					// Blocks this worker thread until the response arrives or the client fails.
					HttpResponse<String> response  = mClient.send(request, HttpResponse.BodyHandlers.ofString());
					
					System.out.println(" Device : "+mDevice+" CMD : "+ttReq);
					System.out.println("status : "+response.statusCode());
					System.out.println(response.body());
					
					// The body length in characters is counted whatever the status.
					mReceivedDataCount += response.body().length(); 
					for (IPortListener tListener : mListeners)
						tListener.dataReceived(mReceivedDataCount);
					// On 200 the body is taken as a one-element array, and cutting its first and
					// last character leaves the object. For example, [{"response":"OK\n"}] becomes
					// {"response":"OK\n"}.
					if(response.statusCode() == 200) {
						
						//If response is correct
						JSONObject jo = new JSONObject(response.body().substring(1, response.body().length() - 1));
						jo.get("response");
						String tResp = jo.get("response").toString();
						tResp = tResp.replace("\n","\r\n");
						// Example: command "Cmd", response "OK" and ID "42" give
						// "$<Cmd>\r\n$OK$SUCCESS\r\n$<end:42>\r\n"; with no ID, the last line is
						// "$<end>\r\n".
						String tSent = "$<"+ttReq + ">\r\n";						
						tSent += "$"+tResp+"$SUCCESS\r\n";
						if(!ttID.equals("")){
							tSent += "$<end:"+ttID+">\r\n";
						}
						else {
							tSent += "$<end>\r\n";
						}
						// The framed reply is encoded as ISO-8859-1, while the error lines below
						// use the platform default charset.
						getUpLink().send(tSent.getBytes( StandardCharsets.ISO_8859_1));
					}
					else {
						getUpLink().send(("REST ERROR STATUS : "+response.statusCode()+"\r\n").getBytes());
					}
			}
				catch (Exception e1) {
					// Failures in sending, JSON parsing or the uplink are logged and reported
					// upstream as "REST ERROR : <url> <exception>". If that report fails too, it
					// is only logged.
					FLoggerFactory.getLogger(getClass()).error("Exception occured: {e1}", e1);
					try {
						getUpLink().send(("REST ERROR : " + mURL + " " + e1 + "\r\n").getBytes());
					}
					catch (Exception e2) {
						FLoggerFactory.getLogger(getClass()).error("Exception occured: {e2}", e2);
					}
				}

		
			}
		};
		tTh.start();
	
	}

	@Override
	public EPortTypes getPortType() {

		return EPortTypes.API_D2SPHERE;
	}

}
