/*
 * Turns bytes arriving on a downlink into gyro, acceleration and temperature readings for an
 * FGsensorView, and answers certain binary records. Chunks that start with 0xF0 are logged by
 * record type and event code, and are acknowledged through sendData. Chunks that start with 0xF1
 * are only logged. All other bytes are collected as text and cut into CRLF-terminated lines, which
 * useString parses. The reading fields and the two timestamp fields are shared across calls, so
 * each parsed line builds on the state left by earlier ones.
 */
package de.jallefen.plugins.gsensor;

import de.jallefen.com.FByteBufferParser;
import de.jallefen.com.FLink;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.plugins.FSingleViewControl;
import de.jallefen.util.FUtil;
import de.jallefen.view.FViewManager;
import de.jallefen.view.widgets.FView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.mina.core.buffer.IoBuffer;
import org.eclipse.swt.graphics.Rectangle;

public class FGsensorControl extends FSingleViewControl 
{
	// buffer for received text data
	StringBuffer mStringBuffer = new StringBuffer(); 
	
	/**
	 * Cast of the constructor's plugin, which also holds the counter that numbers the view
	 * captions.
	 */
	private final FGsensorPlugin mPlugin;
	
	// current sensor information
	private int tX = 0;
	private int tY = 0;
	private int tZ = 0;

	// average sensor AG-information
	private int tX_avg = 0;
	private int tY_avg = 0;
	private int tZ_avg = 0;
	// min sensor AG-information
	private int tX_min = 0;
	private int tY_min = 0;
	private int tZ_min = 0;
	// max sensor AG-information
	private int tX_max = 0;
	private int tY_max = 0;
	private int tZ_max = 0;

	// current milliseconds
	private long tMillis = 0L;
	/**
	 * Starts at construction time and grows by 1 with each 'A' line; 'G' lines reuse the current
	 * value, so a gyro reading gets the same timestamp as the accel line before it.
	 */
	private long mTimeMilliSecond;

	/**
	 * Passed unchanged to the view with every 'A' line and every 'G' line respectively.
	 */
	private final double mSCALEaccelExtSens = 1366.120218579235d;
	private final double mSCALEgyroExtSens = 14.285714285714285d;
	
	private final boolean mUseGP3DP = true;
	private final String mSeparator = "\r\n";
	/**
	 * Equals 2; it keeps the CRLF inside each line handed to useString and moves the scan past it.
	 */
	private final int mSeparatorLength = mSeparator.length();
	
	private FLink mDownLink;
	
	/**
	 * Opens a new gyrometer view.
	 * @param pPlugin    the control's plugin
	 * @param pNode      the view node of the saved outline
	 */
	public FGsensorControl(FPlugin pPlugin, FNode pNode) {
		super(pPlugin, pNode);
		// Runs right after the superclass constructor, so the downlink is registered before the
		// view exists.
		initialize();
		
		// Throws ClassCastException when the plugin is not an FGsensorPlugin.
		mPlugin = (FGsensorPlugin)pPlugin;
		setView(new FGsensorView(this, pNode));
		FView tView = getView();
		// Appends the plugin's counter to the caption; the counter starts at 1 and is raised at
		// the line after next, so the first view gets " 1" and the second " 2".
		tView.setCaption(tView.getCaption() +  " " + mPlugin.getViewCounter());
		// Only used when a saved node is restoring the view, to put it back at its stored x and y.
		Rectangle tBounds = getView().getBounds();
		mPlugin.setViewCounter(mPlugin.getViewCounter() + 1);
		
		
		// A null node means a brand-new view, so the manager chooses its position.
		if(pNode == null) FViewManager.getManager().addView(tView);
		else FViewManager.getManager().addView(getView(), tBounds.x, tBounds.y);
		
		mTimeMilliSecond = System.currentTimeMillis();
	}
	
	/**
	 * Splits on any character of pDelimiter and drops empty tokens, because StringTokenizer skips
	 * consecutive delimiters; each token is trimmed, so "1, 2,,3\r\n" gives ["1","2","3"].
	 */
	public static final Vector<String> parseStringToVectorNewNoDelim(String pString, String pDelimiter) {
		
		Vector<String> tRetVector = new Vector<String>();
		StringTokenizer tTokenizer = new StringTokenizer(pString, pDelimiter, false);
		
		while (tTokenizer.hasMoreTokens()) {
			tRetVector.add(tTokenizer.nextToken().trim());
		}
		
		return tRetVector;
	}
	
	private void initialize() {
		
		// The parser drains everything remaining in each buffer it gets and always returns true.
		mDownLink = new FLink(new FByteBufferParser() {
			
			@Override
			public boolean useBuffer(IoBuffer pBuffer) {
				
				byte[] tByte = new byte[pBuffer.remaining()];
				pBuffer.get(tByte);
				
				long tBufferLength = tByte.length;
				
				// An empty chunk, or an 0xF0 chunk too short to hold indexes 9 to 13, is dropped
				// before any of those indexes are read.
				if (tBufferLength == 0 || (tByte[0] == (byte)0xF0 && tBufferLength < 14)) {
					return true;
				}
							
				/* check Byte data */
				if(tByte[0] == (byte)0xF0) {

					{
						byte[] tFrameSequenzNumberByte = new byte[3];
						tFrameSequenzNumberByte[0] = tByte[9];
						tFrameSequenzNumberByte[1] = tByte[10];
						tFrameSequenzNumberByte[2] = tByte[11];
						
						ByteBuffer tSequenceBuffer = ByteBuffer.wrap(tFrameSequenzNumberByte);
						tSequenceBuffer.order(ByteOrder.BIG_ENDIAN);
						
						System.out.println("correct Byte data found FOX-EN-ITB : " + tBufferLength + " bytes");
						System.out.println("> : " + bytesToHex(tByte));
						// Bytes 9 to 11 form the sequence id, printed as 6 hex digits.
						System.out.println("> SEQ ID hex : " + bytesToHex(tByte, 9, 3));
						System.out.println("> Record type : " + bytesToHex(tByte, 12, 1));
						
						// Byte 12 selects the record type; only type 0x11 reads byte 13 to pick an
						// event label.
						if(tByte[12] == 0x01) {
							System.out.println("> TripData : ");
						} else if(tByte[12] == 0x11) {
							
							if(tByte[13] == (byte)0xE0) {
								System.out.println("> EventData : EVENT_SignOn");
							} else if(tByte[13] == (byte)0xE1) {
								System.out.println("> EventData : EVENT_SignOffSleep");
							} else if(tByte[13] == (byte)0xE2) {
								System.out.println("> EventData : EVENT_IgnOn");
							} else if(tByte[13] == (byte)0xE3) {
								System.out.println("> EventData : EVENT_IgnOff");
							} else if(tByte[13] == (byte)0xE4) {
								System.out.println("> EventData : EVENT_JourneyStart");
							} else if(tByte[13] == (byte)0xE5) {
								System.out.println("> EventData : EVENT_JourneyEnd");
							} else if(tByte[13] == (byte)0xC1) {
								System.out.println("> EventData : EVENT_ExcessiveDecelleration");
							} else if(tByte[13] == (byte)0xCC) {
								System.out.println("> EventData : EVENT_Crash");
							} else if(tByte[13] == (byte)0xCD) {
								System.out.println("> EventData : EVENT_CrashGPSData");
							} else if(tByte[13] == (byte)0xCE) {
								System.out.println("> EventData : EVENT_CrashEventGraph");
							} else if(tByte[13] == (byte)0xCF) {
								System.out.println("> EventData : EVENT_CrashFinalizedGraph");
							} else if(tByte[13] == (byte)0xD2) {
								System.out.println("> EventData : EVENT_PrimarySupplyLoss");
							} else if(tByte[13] == (byte)0xD4) {
								System.out.println("> EventData : EVENT_PrimarySupplyLow");
							} else {
								System.out.println("> EventData : unkown");
							}
						} else if(tByte[12] == 0x21) {
							System.out.println("> CrashData : ");
						} else if(tByte[12] == 0x31) {
							System.out.println("> PFAL cmd : ");
						} else {
							System.out.println("> unknown data : ");
						}
						
						// acknowledge the record with its sequence id
						String tACK = "A:" + bytesToHex(tByte, 9, 3);
						// Builds the reply with the default charset, e.g. sequence bytes 00 01 2A
						// give "A:00012A", which is 8 bytes.
						ByteBuffer tAckBuffer = ByteBuffer.wrap(tACK.getBytes());
						tAckBuffer.order(ByteOrder.BIG_ENDIAN);
						
						byte[] tACKByte = new byte[tAckBuffer.remaining()];
						tAckBuffer.get(tACKByte);
						
						System.out.println("> : ACK length : " + tACKByte.length);
						System.out.println("> : ACK data : " + bytesToHex(tACKByte));
						
						// Every 0xF0 record that passes the length check is acknowledged, whatever
						// its type.
						sendData(tACKByte);
					}
					
				} else if(tByte[0] == (byte)0xF1) {
					System.out.println("correct Byte data found FOX-ITB : " + tByte);
					
				} else {
					try {
						// A chunk may end in the middle of a line, so text builds up here until a
						// separator arrives.
						mStringBuffer.append(new String(tByte,Charset.defaultCharset()) );
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// hand over every complete line, keep the rest
					synchronized (mStringBuffer) {
						// Example: the buffer "ab\r\ncd\r\nef" hands over "ab\r\n" and "cd\r\n",
						// and then keeps "ef" for the next chunk.
						int tPos = mStringBuffer.indexOf(mSeparator);
						int tStart = 0;
						while (tPos >= 0) {
							String tLine = mStringBuffer.substring(tStart, tPos + mSeparatorLength);
							FGsensorControl.this.useString(tLine);
							tStart = tPos + mSeparatorLength;
							tPos = mStringBuffer.indexOf(mSeparator, tStart);
						}
						// Removes only the lines already handed over, so a partial tail stays at
						// the front.
						mStringBuffer.delete(0, tStart);
					}
				}

				return true;
			}

		});
		addDownlink(mDownLink);
	}

	/**
	 * Send failures are printed rather than thrown, so the receive path carries on.
	 */
	public void sendData(byte[] pBytes) {

		try {
			// write to downlink 
			mDownLink.send(pBytes);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Each line still ends with CRLF, so a 17-character 'G' or 'A' line holds three 4-digit hex
	 * fields at 1 to 4, 6 to 9 and 11 to 14, followed by CRLF. Parse errors are caught and
	 * printed.
	 */
	public void useString(String str) 
	{
		synchronized (str) {
		
		try 
		{
			int tStringLength = str.length();
			if (str.charAt(0) == 'G' && tStringLength == 17) 
			{
				tX = Integer.parseInt(str.substring(1, 5),16);
				// Reads the 16-bit value as two's complement, e.g. "FFFE" is 65534, which becomes
				// -2.
				if (tX >= 0x8000) tX = tX - 65536;

				tY = Integer.parseInt(str.substring(6, 10),16);
				if (tY >= 0x8000) tY = tY - 65536;

				tZ = Integer.parseInt(str.substring(11, 15),16);
				if (tZ >= 0x8000) tZ = tZ - 65536;

				((FGsensorView) getView()).setScaleGyro(mSCALEgyroExtSens);
				((FGsensorView) getView()).updateGyroValues(mTimeMilliSecond, tX, tY, tZ);

			} else if (str.charAt(0) == 'A' && tStringLength == 17) {
			
				tX = Integer.parseInt(str.substring(1, 5),16);
				if (tX >= 0x8000) tX = tX - 65536;

				tY = Integer.parseInt(str.substring(6, 10),16);
				if (tY >= 0x8000) tY = tY - 65536;

				tZ = Integer.parseInt(str.substring(11, 15),16);
				if (tZ >= 0x8000) tZ = tZ - 65536;

				// Moves the shared timestamp forward by 1 for each accel sample, whatever the real
				// arrival time.
				mTimeMilliSecond += 1L;
				
				((FGsensorView) getView()).setScaleAccel(mSCALEaccelExtSens);
				((FGsensorView) getView()).updateAccelValues(mTimeMilliSecond, tX, tY, tZ);
				
			} else 
			if (str.charAt(0) == 'T' && tStringLength == 5) {
			
				// temperature: 'T' followed by two hex digits
				int tTemp = Integer.parseInt(str.substring(1, 3),16);
				// Values above 0x80 lose 0x80, e.g. "85" is 133 and becomes 5; 0x80 itself stays
				// 128.
				if (tTemp > 0x80) tTemp = tTemp - 0x80;
				
				((FGsensorView) getView()).updateTempValues(System.currentTimeMillis(), tTemp);
			} else 
			// check for starting "$"
			if (str.charAt(0) == '$') 
			{
				// Needs "GP3DP" at index 16; the data runs from index 22 to the end, and the
				// tokenizer trims the CRLF off the last field.
				if(str.startsWith("$DBG") && str.startsWith("GP3DP", 16)) 
				{
					String tData = str.substring(22, tStringLength);
					Vector<String> tVec = parseStringToVectorNewNoDelim(tData,",");

					// Nine comma-separated values are expected, in the order average, minimum,
					// maximum, each as x, y, z; fewer values throw, and the exception is caught
					// below.
					tX_avg = Integer.parseInt(tVec.elementAt(0));
					tY_avg = Integer.parseInt(tVec.elementAt(1));
					tZ_avg = Integer.parseInt(tVec.elementAt(2));

					tX_min = Integer.parseInt(tVec.elementAt(3));
					tY_min = Integer.parseInt(tVec.elementAt(4));
					tZ_min = Integer.parseInt(tVec.elementAt(5));

					tX_max = Integer.parseInt(tVec.elementAt(6));
					tY_max = Integer.parseInt(tVec.elementAt(7));
					tZ_max = Integer.parseInt(tVec.elementAt(8));

					// Gives each record a synthetic time 100 ms after the one before.
					tMillis += 100L;

					((FGsensorView) getView()).updateAccelValues(tMillis, tX_avg, tY_avg, tZ_avg, tX_min, tY_min, tZ_min, tX_max, tY_max, tZ_max);
				} else if( str.startsWith("$GP3DP") ) 
				{ 
					// "$GP3DP" case
					String tData = str.substring(7, tStringLength - 5);
					// The substring skips the first 7 characters and drops the last 5, which
					// include the CRLF.
					Vector<String> tVec = FUtil.parseStringToVector(tData,",");

					tX_avg = Integer.parseInt(tVec.elementAt(0));
					tY_avg = Integer.parseInt(tVec.elementAt(1));
					tZ_avg = Integer.parseInt(tVec.elementAt(2));

					tX_min = Integer.parseInt(tVec.elementAt(3));
					tY_min = Integer.parseInt(tVec.elementAt(4));
					tZ_min = Integer.parseInt(tVec.elementAt(5));

					tX_max = Integer.parseInt(tVec.elementAt(6));
					tY_max = Integer.parseInt(tVec.elementAt(7));
					tZ_max = Integer.parseInt(tVec.elementAt(8));

					// Uses wall-clock time here, unlike the +100 steps of the $DBG branch that
					// share this field.
					tMillis = System.currentTimeMillis();

					((FGsensorView) getView()).setScale(1000,1000,1,0.01);
					((FGsensorView) getView()).updateAccelValues(tMillis, tX_avg, tY_avg, tZ_avg, tX_min, tY_min, tZ_min, tX_max, tY_max, tZ_max);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		}
	}


	public void resetValues() {
		//TODO: reset values
	}
	
	/**
	 * Each byte becomes two uppercase hex digits, with & 0xFF stopping sign extension, e.g. {0x0A,
	 * (byte)0xFF} gives "0AFF".
	 */
	public String bytesToHex(byte[] bytes) {
		
	    char[] hexArray = new char[]{
	                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
	                'A', 'B', 'C', 'D', 'E', 'F'
	        };
	    
	    char[] hexChars = new char[bytes.length * 2];
	    for ( int j = 0; j < bytes.length; j++ ) {
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars).trim();
	}
	
	public String bytesToHex(byte[] pBytes, int off, int len) {
		// Copies bytes off to off+len-1; Arrays.copyOfRange pads with zeros past the array end and
		// throws when off is beyond the length.
		return bytesToHex(Arrays.copyOfRange(pBytes, off, off + len));
	}
}
