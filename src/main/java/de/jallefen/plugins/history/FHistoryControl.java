/*
 * Downloads a device's stored history over a link and turns the binary records into output files.
 * Either decode writes each record as an NMEA GPRMC line, plus optional user-message and GPIOP
 * lines, to the download file and sends the GPRMC line on the uplink, or createKML appends the
 * positions as a ground-clamped line to a KML tree and writes that tree to the same file. Download
 * and clear jobs run on one shared worker thread, and only one runs at a time. downloadHistory
 * resets the shared history buffer and transmission before its job starts, and both decode paths
 * replace the transmission after each use.
 */
package de.jallefen.plugins.history;

import de.jallefen.com.FLink;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.transmission.data.gps.FGpsToNmea;
import de.jallefen.module.deviceserver.transmission.extended.FHistoryTransmission;
import de.jallefen.module.deviceserver.transmission.extended.FHistoryTransmissionPart;
import de.jallefen.net.mina.codec.decoder.binary.BinaryHistoryDecoder;
import de.jallefen.net.mina.codec.decoder.util.HistoryRecord;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FCommandHandlerModule;
import de.jallefen.plugins.FPlugin;
import de.jallefen.plugins.FSingleViewControl;
import de.jallefen.project.workbench.util.FWorkerThread;
import de.jallefen.project.workbench.util.transmissions.FWorkbenchHistoryTransmission;
import de.jallefen.view.FViewManager;
import de.jallefen.view.widgets.FView;
import de.micromata.opengis.kml.v_2_2_0.AltitudeMode;
import de.micromata.opengis.kml.v_2_2_0.Coordinate;
import de.micromata.opengis.kml.v_2_2_0.Document;
import de.micromata.opengis.kml.v_2_2_0.Kml;
import de.micromata.opengis.kml.v_2_2_0.LineString;
import de.micromata.opengis.kml.v_2_2_0.MultiGeometry;
import de.micromata.opengis.kml.v_2_2_0.Placemark;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Rectangle;

public class FHistoryControl extends FSingleViewControl {

    private final FLogger mLogger = FLoggerFactory.getLogger(this.getClass());
    
    private Writer mWriter;
    private BufferedWriter mOutWriter;
    private BinaryHistoryDecoder mDecoder;
    private FCommandHandlerModule mConfigModule;
    private String mTimespan;
    private FWorkerThread mWorkingThread;
    private HistoryRecord mHistoryBuffer;
    private FHistoryTransmission mHistoryTransmission;
    private FHistoryPlugin mPlugin;
    private File mDownloadFile = null;
    /**
     * Built once in initKml as kml, then document, then placemark, then multigeometry; every
     * createKML call adds another LineString to the same multigeometry, so each written file holds
     * all lines built so far by this control.
     */
    private Kml kml = new Kml();
    final Document document = new Document();
    final Placemark placemark = new Placemark();
    final MultiGeometry multigeometry = new MultiGeometry();
    
    public FHistoryControl(FPlugin pPlugin, FNode pNode) {
        super(pPlugin, pNode);
        // Runs before initKml, so resetValues finds no thread and no writer and only sets the
        // timespan to "all".
        this.initialize();
        initKml();
        this.mPlugin = (FHistoryPlugin)pPlugin;
        this.setView(new FHistoryView(this, pNode));
        FView tView = this.getView();
        // The caption gets the plugin's running counter: with counter 3 the caption ends in " 3",
        // and the counter then becomes 4 for the next view.
        tView.setCaption(tView.getCaption() + " " + this.mPlugin.getViewCounter());
        // Bounds are read before the view is added and are only used when a node is given, to
        // place the view at their x and y.
        Rectangle tBounds = this.getView().getBounds();
        this.mPlugin.setViewCounter(this.mPlugin.getViewCounter() + 1);
        if(pNode == null)
            FViewManager.getManager().addView(tView);
        else
            FViewManager.getManager().addView(this.getView(), tBounds.x, tBounds.y);
    }
    
    /**
     * For creating the KML document
     */
    private void initKml(){
    	mDecoder = new BinaryHistoryDecoder();
    	System.setProperty("com.sun.xml.bind.v2.runtime.JAXBContextImpl.fastBoot", "true"); // jaxb-impl 2.2 cannot inject its optimized accessors on Java 17
        mConfigModule = new FCommandHandlerModule();
    	kml.setFeature(document);
    	//set document attributes
    	document.setOpen(true);
    	//set placemark attributes
    	document.getFeature().add(placemark);
    	placemark.setVisibility(false);
    	//add the Geometry to the placemark
    	placemark.setGeometry(multigeometry);
    }
    
    private void initialize() {
        this.resetValues();
        // Exactly one uplink and one downlink are created; all later code uses index 0 of each.
        this.addUplink(new FLink());
        this.addDownlink(new FLink());
    }

    protected void decode(byte[] pByte) {
        try {
            // Fills mHistoryTransmission with the decoded parts; mHistoryBuffer is kept across
            // calls.
            this.mDecoder.decode(pByte, this.mHistoryBuffer, this.mHistoryTransmission, 0);

            for(FHistoryTransmissionPart tHistoryTransmissionPart : this.mHistoryTransmission.getTransmissionParts()) {
                String tMessage = "";
                // Only this GPRMC sentence goes out on the uplink; user messages and GPIO lines
                // are written to the file only.
                tMessage = FGpsToNmea.toNmeaGprmc(tHistoryTransmissionPart.getGps()) + "\r\n";
                writeToFile(tMessage);
                if(tHistoryTransmissionPart.getUserMessage() != null && !tHistoryTransmissionPart.getUserMessage().isEmpty()){
                	writeToFile(tHistoryTransmissionPart.getUserMessage() + "\r\n");
                }
                if(tHistoryTransmissionPart.getInOut() != null){
                	// For digital in 5 and digital out 2 this writes "GPIOP,5,2" followed by CRLF.
                	writeToFile("GPIOP," + tHistoryTransmissionPart.getInOut().getDigitalIn() + "," + tHistoryTransmissionPart.getInOut().getDigitalOut() + "\r\n");
                }
                ((FLink)this.getUplinks().get(0)).send(tMessage.getBytes());
            }
            // A fresh transmission keeps these parts from being written again on the next call; if
            // decoding throws, this is skipped and the old parts remain.
            this.mHistoryTransmission = new FWorkbenchHistoryTransmission();
        } catch (Exception e) {
            // Errors are printed, not rethrown, and lines already appended to the file stay there.
            e.printStackTrace();
        } 
    }
    
    /**
     * Build KML file
     * @param pByte
     */
    public void createKML(byte[] pByte){
    	final LineString linestring = new LineString();
    	// The line is attached before decoding, so a failed decode still leaves an empty line in
    	// the tree.
    	multigeometry.getGeometry().add(linestring);
    	List<Coordinate> coord1 = new ArrayList<Coordinate>();
        linestring.setCoordinates(coord1);
        linestring.setExtrude(true);
        linestring.setTessellate(true);
        linestring.setAltitudeMode(AltitudeMode.CLAMP_TO_GROUND);
    	
    	try {
            this.mDecoder.decode(pByte, this.mHistoryBuffer, this.mHistoryTransmission, 0);
            for(FHistoryTransmissionPart tHistoryTransmissionPart : this.mHistoryTransmission.getTransmissionParts()) {
            	// KML coordinates are ordered longitude, latitude, altitude.
            	Coordinate tCo = new Coordinate(tHistoryTransmissionPart.getGps().getLongitudeDegree(), tHistoryTransmissionPart.getGps().getLatitudeDegree(), tHistoryTransmissionPart.getGps().getAltitude());
            	coord1.add(tCo);
            }
            // The transmission is emptied before the whole tree is marshalled to the download
            // file.
            this.mHistoryTransmission = new FWorkbenchHistoryTransmission(); // empty buffer
            // save the KML file
            kml.marshal(this.getDownloadFile());
    	} catch (Exception e) {
            e.printStackTrace();
           }

    }
    
    
    
    /**
     * Method to write the decoded Information into txt looking like NMEA
     * @param pMessage
     */
    private void writeToFile(String pMessage){
    	// The file is reopened in append mode for every message, so the output grows across calls;
    	// without a download file set, the failure is caught and only its message is printed.
    	try
		{
			// Create file 
			File tFile = new File(getDownloadFile().getPath());
			// Create file output stream
			FileWriter tFStream = new FileWriter(tFile, true);
			// Create buffered output stream
			BufferedWriter out = new BufferedWriter(tFStream);	
			out.write(pMessage);
			//Close the output stream
			out.close();
			tFStream.close();
		}
		catch (Exception e)
		{
			System.err.println( "Error: " + e.getMessage() );
		}
    }
    
    public synchronized void downloadHistory() {
        // A new job starts only if there is no thread or the last one has ended; clearHistory
        // checks the same field, so downloads and clears exclude each other.
        if(this.mWorkingThread == null || (this.mWorkingThread != null && (!this.mWorkingThread.isAlive()))) {
            // The buffer and transmission are reset here, before the thread starts, so decoding
            // begins from empty state.
            this.mHistoryBuffer = new HistoryRecord();
            this.mHistoryTransmission = new FWorkbenchHistoryTransmission();
            this.mWorkingThread = new FDownloadThread(this, (FLink)this.getDownlinks().get(0), this.mTimespan, this.mConfigModule);
            this.mWorkingThread.start();
            ((FHistoryView)this.getView()).cbDownloadStarted();
        } else {
            ((FHistoryView)this.getView()).cbDownloadError("Another job is already running.");
        }
    }

    public synchronized void clearHistory() {
        if(this.mWorkingThread == null || (this.mWorkingThread != null && (!this.mWorkingThread.isAlive()))) {
            this.mWorkingThread = new FClearThread(this, (FLink)this.getDownlinks().get(0), this.mConfigModule);
            this.mWorkingThread.start();
            ((FHistoryView)this.getView()).cbClearStarted();
        } else {
            ((FHistoryView)this.getView()).cbDownloadError("Another job is already running.");
        }
    }

    public synchronized void cancelDownload() {
        // Requires that a download or clear job was started before, since mWorkingThread is null
        // until then.
        if((!this.mWorkingThread.isInterrupted()) && (this.mWorkingThread.isAlive()))
        this.mWorkingThread.cancel();
    }
    
    public synchronized String getTimespan() {
        return this.mTimespan;
    }
    
    public synchronized void setTimespan(String pDate) {
        this.mTimespan = pDate;
    }
    
    public boolean isConnected() {
        // Connected means a downlink exists and its first link has at least one attached link.
        return ((this.getDownlinks().size() > 0) && (((FLink)this.getDownlinks().get(0)).getAttachedLinks().size() > 0));
    }

    public synchronized BufferedWriter getOutWriter() {
        return mOutWriter;
    }

    public synchronized void setOutWriter(BufferedWriter pOutWriter) {
        this.mOutWriter = pOutWriter;
    }
    
    public synchronized FCommandHandlerModule getConfigModule() {
        return this.mConfigModule;
    }
    
    public synchronized void setConfigModule(FCommandHandlerModule pConfigModule) {
        this.mConfigModule = pConfigModule;
    }
    
    public void resetValues() {
        if(this.mWorkingThread != null) {
            this.mWorkingThread.cancel();
        }
        if(this.mWriter != null) {
            try {
                this.mWriter.close();
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
        // "all" is the default timespan passed to the next download thread.
        this.mTimespan = "all";
    }

	/**
	 * Target of both writeToFile and the KML marshalling; it must be set before decoding starts.
	 */
	public File getDownloadFile() {
		return mDownloadFile;
	}

	public void setDownloadFile(File pDownloadFile) {
		this.mDownloadFile = pDownloadFile;
	}
	  
  public Kml getKml(){
	  return this.kml;
  }
}
