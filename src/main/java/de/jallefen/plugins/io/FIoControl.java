package de.jallefen.plugins.io;

import de.jallefen.com.FLink;
import de.jallefen.com.FParserSeparator;
import de.jallefen.object.gps.EGprsState;
import de.jallefen.object.gps.EGsmState;
import de.jallefen.object.gps.FGpsGpgsm;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.plugins.FSingleViewControl;
import de.jallefen.util.FGpsUtil;
import de.jallefen.util.FUtil;
import de.jallefen.view.FViewManager;
import de.jallefen.view.widgets.FView;

import java.io.IOException;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.swt.graphics.Rectangle;

public class FIoControl extends FSingleViewControl{
	
	// input about 8  digital inputs
	private byte mInputs;
	// input about 8 digital outputs
	private byte mOutputs;
	// input about Analog input 1
	private double mAnalogIn1;
	// input about Analog input 2
	private double mAnalogIn2;
	// input about Analog input 3
	private double mAnalogIn3;
	// input about Analog input 4
	private double mAnalogIn4;
	// input about External power supply
	private double mExternalPower;
	// input about Battery voltage
	private double mBatteryVoltage1;
	
	private FIoPlugin mPlugin;
	
	private FGpsGpgsm mGsmInfo;
	
	private EGprsState mGprsState;
	
	
	public FIoControl(FPlugin pOwner, FNode pNode) {
		super(pOwner, pNode);
		
		this.initialize();
		
		mPlugin = (FIoPlugin)pOwner;
		
		this.setView(new FIoView(this, pNode));
		FView tView = getView();
		// The caption uses the counter before it is incremented. The first view takes the
		// counter's current value.
		tView.setCaption(tView.getCaption() + " " + mPlugin.getViewCounter());
		
		Rectangle tBounds = this.getView().getBounds();
		mPlugin.setViewCounter(mPlugin.getViewCounter()+1);
		
		if(pNode == null){
			FViewManager.getManager().addView(tView);
		}
		else {
			// With a node, the view is added at the bounds it already has. Without one, the
			// manager chooses the placement.
			FViewManager.getManager().addView(getView(), tBounds.x, tBounds.y);
		}
	}

	private void initialize(){
		mGprsState = EGprsState.UNKNOWN;
		//create holder object for gpgsm data
		mGsmInfo = new FGpsGpgsm();
		
		
		// This must come after mGsmInfo is created, because resetValues writes into it.
		this.resetValues();
		
		//add a link to the data channel and let it handle every incoming string from the device
		this.addDownlink(new FLink(new FParserSeparator() {
			// Only the first matching branch runs, so a line containing $GPIOP or $GPGSM is never
			// checked for state text. Those two tags are matched in any case and anywhere in the
			// line.
			public void useString(String pString) {
				if (pString.toUpperCase().contains("$GPIOP")) {
					FIoControl.this.parseIoData(pString);
				
				}else if (pString.toUpperCase().contains("$GPGSM")) {
					FGpsGpgsm.parse(mGsmInfo, FUtil.getDelimitString(pString, ",", "*"));
					((FIoView)getView()).updateValues(mGsmInfo);
				
				}else if(pString.toLowerCase().indexOf("gprs disabled") != -1) {
					((FIoView)getView()).setGPRS("disabled");
				}else if(pString.toLowerCase().indexOf("gprs disconnected") != -1 ||
							pString.toLowerCase().indexOf("gsm.gprs.edisconnected") != -1) {
					((FIoView)getView()).setGPRS("disconnected");
				}else if(pString.toLowerCase().indexOf("gprs connected") != -1 ||
							pString.toLowerCase().indexOf("gsm.gprs.econnected") != -1) {
					((FIoView)getView()).setGPRS("connected");
				}else if(pString.toLowerCase().indexOf("gsm.gprs.econnecting") != -1) {
					((FIoView)getView()).setGPRS("connecting");
				}else if(pString.toLowerCase().indexOf("gsm.gprs.edisconnecting") != -1) {
					((FIoView)getView()).setGPRS("disconnecting");
				}else if(pString.toLowerCase().indexOf("tcp.client.econnecting") != -1) {
					((FIoView)getView()).setTCPstate("connecting");
				}else if(pString.toLowerCase().indexOf("tcp.client.econnected") != -1 ||
							pString.toLowerCase().indexOf("tcp state:connected") != -1) {
					((FIoView)getView()).setTCPstate("connected");
				} else if(pString.toLowerCase().indexOf("tcp.client.edisconnecting") != -1){
					((FIoView)getView()).setTCPstate("disconnecting");
				}else if(pString.toLowerCase().indexOf("tcp.client.edisconnected") != -1 ||
							pString.toLowerCase().indexOf("tcp state:disconnected") != -1) {
					((FIoView)getView()).setTCPstate("disconnected");
				}else if(pString.toLowerCase().indexOf("restart gsm") != -1 ||
							pString.toLowerCase().indexOf("fboot") != -1){
					((FIoView)getView()).setTCPstate("disconnected");
					((FIoView)getView()).setGPRS("disconnected");
				}
			}
		}));
		
	}
	
	
	public void toggleOutput(int pChannel, boolean pSelection){
		
		//get this resource's link(s) to the device
		List<FLink> tLinks = this.getDownlinks();
		//take the first link list
		FLink tLink = tLinks.get(0);
		if(tLink != null){
			StringBuffer tData = new StringBuffer();
			
			tData.append("$PFAL,IO");
			// Channels are offset by 4 on the device, so pChannel 1 sends
			// "$PFAL,IO5.set=high\r\n".
			tData.append(pChannel + 4);
			tData.append(".set=");
			//appending high if the line is marked as selected in the listener, low otherwise
			tData.append((pSelection) ? "high\r\n" : "low\r\n");
			
			try {
				//send out the prepared sentence over this link
				tLink.send(tData.toString().getBytes());
			}
			catch (IOException e) {
				this.getLogger().error("Exception occured while sending PFal command to device.", e);
			}
		}
	}
	
	/**
	 * This method handles which dataportion represents which inputvalue. 
	 * It tokenizes the incoming string, stores the values and passes them to the view 
	 */
	protected void parseIoData(String pSentence){
		
		// Fields that are absent or fail to parse keep the zero set here. This also clears the GSM
		// holder and the GPRS state on every IO sentence.
		this.resetValues();
		
		String tIO = FGpsUtil.extract_gps_data(pSentence);
		
		// Commas are padded so an empty field still yields a token: "a,,b" becomes "a , , b",
		// giving "a ", " ", " b". Without the padding StringTokenizer would skip the empty field
		// and every later value would move one slot.
		StringTokenizer tTokenizer = new StringTokenizer(FUtil.replace(tIO, ",", " , "), ",", false);
		
		boolean tExtended = false;
		
		
		//check if string is an extended one
		int tCount = tTokenizer.countTokens();
		// The count includes the skipped first token, so the basic form has 6 tokens: header,
		// inputs, outputs, analog 1, analog 2 and battery. Any more is read as extended, which
		// adds analog 3, analog 4 and external power before the battery.
		if (tCount > 6){
			tExtended = true;
		}
		
		//skip the first token
		if(tTokenizer.hasMoreTokens()){
			tTokenizer.nextToken().trim();
		}
		
		//input 1
		if(tTokenizer.hasMoreTokens()){
			String tData = tTokenizer.nextToken();
			tData = tData.trim();
			// Each character shifts one bit in from the right, and any character other than '0'
			// counts as 1. For example, "10100000" gives 0xA0, which is -96 as a signed byte. With
			// fewer than 8 characters, the first one does not reach bit 7. Characters beyond the
			// eighth are ignored.
			for(int i = 0; i < 8 && i < tData.length(); i++){
				mInputs = (byte)(mInputs<<1);
				//if current bit (starting with msb) is 0 then add zero else add 1
				mInputs |= (tData.charAt(i) == '0') ? 0 : 1;
			}
		}
		
		//output 1
		if(tTokenizer.hasMoreTokens()){
			String tData = tTokenizer.nextToken();
			tData = tData.trim();
			for(int i = 0; i < 8 && i < tData.length(); i++){
				mOutputs = (byte)(mOutputs<<1);
				//if current bit (starting with msb) is 0 then add zero else add 1
				mOutputs |= (tData.charAt(i) == '0') ? 0 : 1;
			}
		}
		
		//analog input 1
		if(tTokenizer.hasMoreTokens()){
			String tData = tTokenizer.nextToken();
			tData = tData.trim();
			try{
				mAnalogIn1 = Double.parseDouble(tData);
			}
			catch (NumberFormatException e) {
				// On failure the field keeps the zero from resetValues.
				this.getLogger().error("Error while parsing numeric value for analog input 1: {}", e.getCause());
			}
		}
		
		//analog input 2
		if(tTokenizer.hasMoreTokens()){
			String tData = tTokenizer.nextToken();
			tData = tData.trim();
			try{
				mAnalogIn2 = Double.parseDouble(tData);
			}
			catch (NumberFormatException e) {
				this.getLogger().error("Error while parsing numeric value for analog input 2: {}", e.getCause());
			}
		}
		
		//if the string is in extended mode: analog input 3, analog input 4 and external power are included 
		if(tExtended){
			parseExt(tTokenizer);
		}
		
		//battery voltage 1
		if(tTokenizer.hasMoreTokens()){
			String tData = tTokenizer.nextToken();
			tData = tData.trim();
			try{
				mBatteryVoltage1 = Double.parseDouble(tData);
			}
			catch (NumberFormatException e) {
				this.getLogger().error("Error while parsing numeric value for battery voltage: {}", e.getCause());
			}
		}
		
		//get current view
		FIoView tView = (FIoView)this.getView();
		//pass values to the view
		tView.setInputs(mInputs);
		tView.setOutputs(mOutputs);
		// Analog 3 and 4 and external power stay 0 unless the sentence was extended.
		tView.setAnalogInputs(mAnalogIn1, mAnalogIn2, mAnalogIn3, mAnalogIn4);
		tView.setAnalogPower(mExternalPower, mBatteryVoltage1);
		
	}
	
	private void parseExt(StringTokenizer pTokenizer){
		//analog input 3
		if(pTokenizer.hasMoreTokens()){
			String tData = pTokenizer.nextToken();
			tData = tData.trim();
			try{
				mAnalogIn3 = Double.parseDouble(tData);
			}
			catch (NumberFormatException e) {
				this.getLogger().error("Error while parsing numeric value for analog input 3: {}", e.getCause());
			}
		}
		//analog input 4
		if(pTokenizer.hasMoreTokens()){
			String tData = pTokenizer.nextToken();
			tData = tData.trim();
			try{
				mAnalogIn4 = Double.parseDouble(tData);
			}
			catch (NumberFormatException e) {
				this.getLogger().error("Error while parsing numeric value for analog input 4: {}", e.getCause());
			}
		}
		//external power
		if(pTokenizer.hasMoreTokens()){
			String tData = pTokenizer.nextToken();
			tData = tData.trim();
			try{
				mExternalPower = Double.parseDouble(tData);
			}
			catch (NumberFormatException e) {
				this.getLogger().error("Error while parsing numeric value for external power: {}", e.getCause());
			}
		}
	}
	
	public void requestState(){
		StringBuffer tData;
		//get this resource's link(s) to the device
		List<FLink> tLinks = this.getDownlinks();
		//take the first link list
		FLink tLink = tLinks.get(0);
		if(tLink != null){
		
			tData = new StringBuffer();
			
			
			tData.append("$PFAL,");
			// One command queries three states, separated by ';'. Replies containing the texts
			// matched in the downlink parser update the GPRS and TCP fields of the view.
			tData.append("GSM.GPRS.State;TCP.Client.State;MSG.Info.Protocol,");
			tData.append("ff,\"\"\r\n");
			
			try {
				//send out the prepared sentence over this link
				tLink.send(tData.toString().getBytes());
			}
			catch (IOException e) {
				this.getLogger().error("Exception occured while sending PFAL command to device.", e);
			}
		}	
	}
	
	public void resetValues(){
		mAnalogIn1 = 0;
		mAnalogIn2 = 0;
		mExternalPower = 0;
		mAnalogIn3 = 0;
		mAnalogIn4 = 0;
		mBatteryVoltage1 = 0;
		mInputs = 0;
		mOutputs = 0;
		mGsmInfo.mSignalQuality = 0;
		mGsmInfo.mOperator = "";
		mGsmInfo.mGsmState 	= EGsmState.UNKNOWN;
		mGprsState = EGprsState.UNKNOWN;
	}
}
