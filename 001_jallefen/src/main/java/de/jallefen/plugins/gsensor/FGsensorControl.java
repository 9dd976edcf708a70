/*
 * Receives raw byte chunks from a downlink and handles them three ways, chosen by the first byte.
 * A chunk starting with 0xF0 is logged field by field and answered with a text acknowledgement
 * that echoes bytes 9 to 11. A chunk starting with 0xF1 is only logged. Any other chunk is decoded
 * as UTF-8 and added to a shared buffer, which is split into CRLF-terminated lines. Each line goes
 * to useString, which parses gyro, acceleration, temperature or aggregated GP3DP records into the
 * fields and pushes them to the view. The constructor calls initialize before it creates the view
 * and registers it with the view manager.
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
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.mina.core.buffer.IoBuffer;
import org.eclipse.swt.graphics.Rectangle;

public class FGsensorControl extends FSingleViewControl {

	private FGsensorPlugin mPlugin;
	
	/** BASIC BINARY INTERFACE */
	private int tX = 0;
	private int tY = 0;
	private int tZ = 0;
	
	/** GP3DP BINARY INTERFACE */
	private int tX_avg = 0;
	private int tY_avg = 0;
	private int tZ_avg = 0;
	private int tX_min = 0;
	private int tY_min = 0;
	private int tZ_min = 0;
	private int tX_max = 0;
	private int tY_max = 0;
	private int tZ_max = 0;
	
	/**
	 * Time axis for GP3DP aggregates: a $DBG line advances it by 100 from its last value, and a
	 * $GP3DP line replaces it with the wall clock.
	 */
	private long tMillis = 0;
	
	/**
	 * Reciprocal of 0.000732, about 1366.1, passed to the view before each A sample. The gyro
	 * value below is 1 / 0.07, about 14.29, passed before each G sample.
	 */
	private double mSCALEaccelExtSens = 1.0 / 0.000732;
	private double mSCALEgyroExtSens = 1.0 / 0.07;
	
	/**
	 * Starts at the construction time and rises by one for each A line only, so a G line reuses
	 * the timestamp of the latest A line.
	 */
	private long mTimeMilliSecond;
	
	/**
	 * Gates only $GP3DP lines; $DBG GP3DP lines are parsed whatever this holds.
	 */
	private boolean mUseGP3DP = true; // switch on GP3DP connection vs. basic binary connection

	/**
	 * Holds text across calls until a full CRLF-terminated line is present; complete lines are
	 * removed and any partial tail stays for the next chunk.
	 */
	StringBuffer mStringBuffer = new StringBuffer();
	private String mSeparator = new String("\r\n");
	private int mSeparatorLength = mSeparator.length();
	
	private FLink mDownLink;
	
	/**
	 * initialize runs before mPlugin and the view are set, so the downlink exists first. The
	 * caption gets the plugin's current counter, and the counter is then incremented so the next
	 * view gets a different number.
	 */
	public FGsensorControl(FPlugin pPlugin, FNode pNode) {
		
		super(pPlugin, pNode);
		
		initialize();
		
		mPlugin = (FGsensorPlugin)pPlugin;
		setView(new FGsensorView(this, pNode));
	    FView tView = getView();
	    tView.setCaption(tView.getCaption() + " " + mPlugin.getViewCounter());
	    Rectangle tBounds = getView().getBounds();
	    mPlugin.setViewCounter(mPlugin.getViewCounter() + 1);
	    // A null node opens the view at the default place; otherwise the view is added at the x
	    // and y of the bounds read just after setView.
	    if(pNode == null) {
	      // no bounds - open default
	      FViewManager.getManager().addView(tView);
	    } else {
	      FViewManager.getManager().addView(getView(), tBounds.x, tBounds.y);
	    }
	    
	    mTimeMilliSecond = System.currentTimeMillis();
	}
	
	  private void initialize() {

	    // useBuffer returns true on every path, and each chunk is read out of the IoBuffer in full
	    // before any check.
	    mDownLink = new FLink(new FByteBufferParser() {
	      @Override
	      public boolean useBuffer(IoBuffer pBuffer) {
	    	byte[] tByte = new byte[pBuffer.remaining()];
	        pBuffer.get(tByte);
	        
	        /** check for correct FOX-EN-ITB BINARY data */
	        long tBufferLength = tByte.length;
	        
	        // An empty chunk, or a 0xF0 chunk shorter than 14 bytes, is dropped without reply,
	        // because the code below reads indexes up to 13.
	        if (tBufferLength == 0 || (tByte[0] == (byte) 0xF0 && tBufferLength < 14)) {
	        	return true;
	        }
	        
	        /** check if BINARY message */
	        if (tByte[0] ==(byte) 0xF0) {
	        	// Bytes 9 to 11 hold the sequence number that the acknowledgement echoes.
	        	byte[] tFrameSequenzNumberByte = new byte[3];
				tFrameSequenzNumberByte[0] = tByte[9];
				tFrameSequenzNumberByte[1] = tByte[10];
				tFrameSequenzNumberByte[2] = tByte[11];
	        	  
	        	ByteBuffer buffer1 = ByteBuffer.wrap(tFrameSequenzNumberByte);
				/** big endian */
				buffer1.order(ByteOrder.BIG_ENDIAN);
	        	  
				System.out.println("correct Byte data found FOX-EN-ITB : " + tBufferLength + " bytes");
				System.out.println("> : " + bytesToHex(tByte));
				System.out.println("> SEQ ID hex : "+ bytesToHex(tByte, 9, 3));
				System.out.println("> Record type : " + bytesToHex(tByte, 12, 1));
				// Byte 12 selects the record type, and byte 13 is read as an event code only when
				// the type is 0x11.
				if(tByte[12] == (byte) 0x01) {
					System.out.println("> TripData : ");
				}
				else if(tByte[12] == (byte) 0x11) {				
					/** Event data */
					if(tByte[13] == (byte) 0xE0) {
						System.out.println("> EventData : EVENT_SignOn");
					}
					else if(tByte[13] == (byte) 0xE1) {
						System.out.println("> EventData : EVENT_SignOffSleep");
					}
					else if(tByte[13] == (byte) 0xE2) {
						System.out.println("> EventData : EVENT_IgnOn");
					}
					else if(tByte[13] == (byte) 0xE3) {
						System.out.println("> EventData : EVENT_IgnOff");
					}
					else if(tByte[13] == (byte) 0xE4) {
						System.out.println("> EventData : EVENT_JourneyStart");
					}
					else if(tByte[13] == (byte) 0xE5) {
						System.out.println("> EventData : EVENT_JourneyEnd");
					}
					else if(tByte[13] == (byte) 0xC1) {
						System.out.println("> EventData : EVENT_ExcessiveDecelleration");
					}
					else if(tByte[13] == (byte) 0xCC) {
						System.out.println("> EventData : EVENT_Crash");
					}
					else if(tByte[13] == (byte) 0xCD) {
						System.out.println("> EventData : EVENT_CrashGPSData");
					}
					else if(tByte[13] == (byte) 0xCE) {
						System.out.println("> EventData : EVENT_CrashEventGraph");
					}
					else if(tByte[13] == (byte) 0xCF) {
						System.out.println("> EventData : EVENT_CrashFinalizedGraph");
					}
					else if(tByte[13] == (byte) 0xD2) {
						System.out.println("> EventData : EVENT_PrimarySupplyLoss");
					}
					else if(tByte[13] == (byte) 0xD4) {
						System.out.println("> EventData : EVENT_PrimarySupplyLow");
					}
					else {
						System.out.println("> EventData : unkown");
					}
				}
				else if(tByte[12] == (byte) 0x21) {
					System.out.println("> CrashData : ");
				}
				else if(tByte[12] == (byte) 0x31) {
					System.out.println("> PFAL cmd : ");
				}
				else {
					System.out.println("> unknown data : ");
				}
				
				/** send ACK only */
				ByteBuffer tAckBuffer = ByteBuffer.wrap(("A:" + bytesToHex(tByte, 9, 3)).getBytes());
				/** big endian */
				tAckBuffer.order(ByteOrder.BIG_ENDIAN);
				byte[] tACKByte = new byte[tAckBuffer.remaining()];
				tAckBuffer.get(tACKByte);
				
				System.out.println("> : ACK length : " + tACKByte.length);
				System.out.println("> : ACK data : " + bytesToHex(tACKByte));
				
				
				sendData(tACKByte);
	        }
	        
	        /** check for correct FOX-ITB BINARY data */
	        else if (tByte[0] ==(byte) 0xF1) {
	        	
	        	System.out.println("correct Byte data found FOX-ITB : " + tByte);
	        	
	        }
	        
	        /** parse string */
	        else {
	        
	        try {
	        	// If decoding throws, the trace is printed and the chunk is lost, but any lines
	        	// already buffered are still processed below.
	        	mStringBuffer.append(new String(tByte, "UTF-8"));
	        } catch (Exception tE) {
	          tE.printStackTrace();
	        }

	        synchronized(mStringBuffer) {
	          // Each complete line, CRLF included, goes to useString. Only after the loop is the
	          // consumed prefix deleted. Example: a buffer holding "T1F", CRLF, "G12" passes one
	          // line and keeps "G12".
	          int tPos = mStringBuffer.indexOf(mSeparator);
	          int tStart = 0;

	          while(tPos >= 0) {
	            String tLine = mStringBuffer.substring(tStart, tPos + mSeparatorLength);
	            useString(tLine);

	            if(mSeparator == null) {
	              break;
	            }

	            tStart = tPos + mSeparatorLength;
	            tPos = mStringBuffer.indexOf(mSeparator, tStart);
	          }
	          mStringBuffer.delete(0, tStart);
	          return true;
	        }
	        
	        }
	        return true;
	      }
	    });

	    addDownlink(mDownLink);
	  }

	  /**
	   * Send failures are printed and not passed on to the caller.
	   */
	  public void sendData(byte[] pBytes) {
	    try {
	      mDownLink.send(pBytes);
	    } catch (Exception tE) {
	      tE.printStackTrace();
	    }
	  }
	
	  /**
	   * PARSE GP3DP data
	   * @param pString
	   */
	  public void useString(String pString) {
		 
	    // Lines still carry their CRLF, so the lengths count it. A G or A line has 17 characters:
	    // the tag, three 4-digit hex fields each followed by one separator character, and a final
	    // CRLF. Any parse or index exception is caught and printed, and the view is then not
	    // updated.
	    synchronized(pString) {
	      try {
	    	  int tStringLength = pString.length();
	    
	    	  if(pString.charAt(0) == 'G' && tStringLength == 17) {

	    		  // Each 4-digit hex field is read as 16-bit two's complement; for example "FFFE"
	    		  // gives 65534, minus 65536 gives -2.
	    		  tX = Integer.parseInt(pString.substring(1, 5), 16);
	    		  if(tX >= 32768) {
	    			  tX -= 65536;
	    		  }

	    		  tY = Integer.parseInt(pString.substring(6, 10), 16);
	    		  if(tY >= 32768) {
	    			  tY -= 65536;
	    		  }

	    		  tZ = Integer.parseInt(pString.substring(11, 15), 16);
	    		  if(tZ >= 32768) {
	    			  tZ -= 65536;
	    		  }

	    		  ((FGsensorView)getView()).setScaleGyro(mSCALEgyroExtSens);
	    		  ((FGsensorView)getView()).updateGyroValues(mTimeMilliSecond, tX, tY, tZ);
	    	  }
	    	  else if(pString.charAt(0) == 'A' && tStringLength == 17) {

	    		  tX = Integer.parseInt(pString.substring(1, 5), 16);
	    		  if(tX >= 32768) {
	    			  tX -= 65536;
	    		  }

	    		  tY = Integer.parseInt(pString.substring(6, 10), 16);
	    		  if(tY >= 32768) {
	    			  tY -= 65536;
	    		  }

	    		  tZ = Integer.parseInt(pString.substring(11, 15), 16);
	    		  if(tZ >= 32768) {
	    			  tZ -= 65536;
	    		  }

	    		  // Only A lines advance the timestamp, which keeps G samples aligned with the
	    		  // preceding A sample.
	    		  mTimeMilliSecond++;
	    		  ((FGsensorView)getView()).setScaleAccel(mSCALEaccelExtSens);
	    		  ((FGsensorView)getView()).updateAccelValues(mTimeMilliSecond, tX, tY, tZ);
	    	  }
	    	  else if(pString.charAt(0) == 'T' && tStringLength == 5) {

	    		  // Two hex digits follow T. Values above 128 lose 128, so "85" (133) becomes 5,
	    		  // while 128 itself is kept.
	    		  int tTemp = Integer.parseInt(pString.substring(1, 3), 16);
	    		  if(tTemp > 128) {
	    			  tTemp -= 128;
	    		  }

	    		  ((FGsensorView)getView()).updateTempValues(System.currentTimeMillis(), tTemp);
	    	  }
	    	  else if(pString.charAt(0) == '$')  {

	    		  // Characters 16 to 20 must read GP3DP. The data runs from index 22 to the end,
	    		  // CRLF included; trimming the tokens strips that CRLF from the last one. Fewer
	    		  // than nine tokens throw and are caught.
	    		  if(pString.startsWith("$DBG") && pString.substring(16, 21).equals("GP3DP")) {

	    			  String tData = pString.substring(22, tStringLength);
	    			  Vector<String> tVec = parseStringToVectorNewNoDelim(tData, ",");

	    			  tX_avg = Integer.parseInt(tVec.elementAt(0));
	    			  tY_avg = Integer.parseInt(tVec.elementAt(1));
	    			  tZ_avg = Integer.parseInt(tVec.elementAt(2));
	    			  tX_min = Integer.parseInt(tVec.elementAt(3));
	    			  tY_min = Integer.parseInt(tVec.elementAt(4));
	    			  tZ_min = Integer.parseInt(tVec.elementAt(5));
	    			  tX_max = Integer.parseInt(tVec.elementAt(6));
	    			  tY_max = Integer.parseInt(tVec.elementAt(7));
	    			  tZ_max = Integer.parseInt(tVec.elementAt(8));

	    			  tMillis += 100;
	    			  ((FGsensorView)getView()).updateAccelValues(tMillis, tX_avg, tY_avg, tZ_avg, 
	    					  tX_min, tY_min, tZ_min, tX_max, tY_max, tZ_max);
	    		  }
	    		  else if(pString.startsWith("$GP3DP") && mUseGP3DP) {

	    			  // Skips the first 7 characters and drops the last 5, which are the CRLF and
	    			  // the three characters before it; nine comma-separated values are then
	    			  // expected.
	    			  String tData = pString.substring(7, tStringLength-5);
	    			  Vector<String> tVec = FUtil.parseStringToVector(tData, ",");

	    			  tX_avg = Integer.parseInt(tVec.elementAt(0));
	    			  tY_avg = Integer.parseInt(tVec.elementAt(1));
	    			  tZ_avg = Integer.parseInt(tVec.elementAt(2));
	    			  tX_min = Integer.parseInt(tVec.elementAt(3));
	    			  tY_min = Integer.parseInt(tVec.elementAt(4));
	    			  tZ_min = Integer.parseInt(tVec.elementAt(5));
	    			  tX_max = Integer.parseInt(tVec.elementAt(6));
	    			  tY_max = Integer.parseInt(tVec.elementAt(7));
	    			  tZ_max = Integer.parseInt(tVec.elementAt(8));

	    			  tMillis = System.currentTimeMillis();
	    			  ((FGsensorView)getView()).setScale(1000.0, 1000.0, 1, 0.01);
	    			  ((FGsensorView)getView()).updateAccelValues(tMillis, tX_avg, tY_avg, tZ_avg, 
	    					  tX_min, tY_min, tZ_min, tX_max, tY_max, tZ_max);
	    		  }
	    	  }
	      } catch (Exception tE) {
	        tE.printStackTrace();
	      }
	    }
	  }
	  
	  public void resetValues() {
		  
	  }

	  /**
	   * StringTokenizer skips empty fields, so "1,,2" gives two elements and shifts the positions
	   * after the gap. Each token is trimmed.
	   */
	  public static final Vector<String> parseStringToVectorNewNoDelim(String pString, String pDelimiter) {
			Vector<String> tRetVector = new Vector<String>();
			StringTokenizer tTokenizer = new StringTokenizer(pString, pDelimiter, false);
			while(tTokenizer.hasMoreTokens()) {
				tRetVector.add(tTokenizer.nextToken().toString().trim());
			}
			return tRetVector;
		}
	  
	  	/** HEX byte array conversion */
	    public String bytesToHex(byte[] bytes) {
	        char[] hexArray = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
	        char[] hexChars = new char[bytes.length * 2];
	        for ( int j = 0; j < bytes.length; j++ ) {
	            int v = bytes[j] & 0xFF;
	            hexChars[j * 2] = hexArray[v >>> 4];
	            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	        }
	        return new String(hexChars).trim();
	    }

	    public String bytesToHex(final byte[] pBytes, final int off, final int len) {
			// Copies len bytes starting at off; the callers use offsets 9 to 12 only after the
			// 14-byte length check.
			return bytesToHex(Arrays.copyOfRange(pBytes, off, off + len));
		}
}
