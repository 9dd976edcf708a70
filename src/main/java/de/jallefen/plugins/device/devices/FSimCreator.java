/*
 * Simulates a fleet of devices against one server: the constructor stores the connection settings
 * and loads trip data, start() allocates one slot per device and launches the SIM_CREATOR thread,
 * and run() fills the slots one by one with FSimBaseDevice instances while re-initialising those
 * in state 10. The devices receive this creator, so they can read trip positions through
 * getTripGPRMC. An optional FSimStateCanvas gets every slot's state on each pass. stop() ends the
 * thread before closing the sessions, and main builds and starts a simulator from command-line
 * flags.
 */
package de.jallefen.plugins.device.devices;

import de.jallefen.util.FFileUtils;

import java.text.SimpleDateFormat;
import java.util.Vector;

public class FSimCreator implements Runnable {
    private int                 mIDmax = 9999; // max devices
    private Thread              mThread;
    private String              mServer = "localhost"; // ms master
    private int                 mServerPort = 4444; // ms port of master
    private int                 mStartNo = 0; // start with this address
    private String              mConnectMode = "PLAIN";
    /**
     * Pause in milliseconds after each newly created device; the constructor overwrites this
     * default.
     */
    private long                mDelayCreation = 1000;
    private long                mDelayPing = 10000;
    private long                mDelayReCreation = 10000;
    private SimpleDateFormat    sDFtime = new SimpleDateFormat("hhmmss");
    private SimpleDateFormat    sDFdate = new SimpleDateFormat("ddMMyy");
    /**
     * One Vector of text lines per loaded trip file; the position in this list is the trip ID used
     * by getTripGPRMC.
     */
    private Vector<Vector>      mTrips = new Vector<Vector>();
    /**
     * Volatile because stop() clears it on the caller's thread while run() polls it on the
     * SIM_CREATOR thread.
     */
    private volatile boolean    mRunning = false;
    
    /**
     * One slot per device index 0..mIDmax-1; null until start(), and the slots are filled lazily
     * by run().
     */
    private FSimBaseDevice[]    mSessions;
    /**
     * Optional; when set, it must have been given an array of at least mIDmax entries, since run()
     * calls setState with every slot index.
     */
    private FSimStateCanvas     mStateCanvas;
    
    public FSimCreator(String pServer, int pServerPort, String pConnectMode, int pIDmax, int pStartNo, int pDelayCreation){
        mServer = pServer;
        mServerPort = pServerPort;
        mIDmax = pIDmax;
        mStartNo = pStartNo;
        mDelayCreation = pDelayCreation;
        mConnectMode = pConnectMode;
        // Trips are loaded here so they exist before run() creates any device that asks for
        // positions.
        loadTrips();
    }
    
    /**
     * Valid only after start(); returns null for slots run() has not reached yet, and an index
     * outside 0..mIDmax-1 throws.
     */
    public FSimBaseDevice getDevice(int pID) {
        return mSessions[pID];
    }
    
    public void setCanvas(FSimStateCanvas pStateCanvas) {
        mStateCanvas = pStateCanvas;
    }
    
    public int getMaxID() {
        return mIDmax;
    }
    
    public int getStatID(int pID) {
        int tStat = 0;
        return 0;
    }
    
    /** Starts the thread that creates the devices one after the other and keeps their states. */
    public void start() {
        try{
            // Sized here rather than in the constructor, so each start() begins with empty slots.
            mSessions = new FSimBaseDevice[mIDmax];
            mRunning = true;
            mThread = new Thread(this,"SIM_CREATOR");
            mThread.start();
        }catch(Exception tE){
            tE.printStackTrace();
        }
      }
      
      public void stop() {
          try{
              // The flag is cleared before the interrupt, so the loop conditions still end the
              // thread when the interrupt lands in the creation sleep, where run() only prints it.
              mRunning = false;
              mThread.interrupt();
              // Waits for run() to finish so that no new session appears while the loop below
              // closes them.
              mThread.join();
              for(int i=0; i< mIDmax; i++){
                  if( mSessions[i] != null ) {
                      try {
                        mSessions[i].close();
                        mSessions[i] = null;
                      }catch(Exception tE1){
                          tE1.printStackTrace();
                          // The slot is cleared even when close() fails, so one failing device
                          // does not keep the remaining ones from being closed.
                          mSessions[i] = null;
                      }
                  }
                  Thread.yield();
              }
          }catch(Exception tE){
              tE.printStackTrace();
              mThread = null;
              System.gc();
          }
      }
      
      public void loadTrips() {
          // The only trip loaded; it becomes trip ID 0.
          Vector<String> tVec = FFileUtils.readFile(FFileUtils.createFile("data/simulator/trip/jena_langewiesen_jena.trip.rmc"));
          mTrips.add(tVec);
      }
      
      public String getTripGPRMC(int pTripID, int pTripPosID) {
          return (String) mTrips.get(pTripID).get(pTripPosID % mTrips.get(pTripID).size()).toString();
      }
      
      public void run() {
          while (mRunning){
              // Each pass widens the window by one slot, since pass t visits slots 0..t. Usually
              // only slot t is still empty, so devices appear one per pass, each followed by the
              // mDelayCreation pause, while all earlier devices are rechecked.
              for(int t=0; t< mIDmax && mRunning; t++){
                  try{
                    //loop through all id s
                    for(int i=0; i<(t+1) && mRunning; i++){
                        if (mSessions[i] != null ){
                            if(mStateCanvas!=null){
                                mStateCanvas.setState(i, mSessions[i].getState());
                            }
                            
                            // A device reporting state 10 is re-initialised in place rather than
                            // replaced.
                            if ( mSessions[i].getState() == 10 ){
                                // yield, devices not yield by himself ...
                                Thread.yield();
                                mSessions[i].init();
                            }
                        }else{
                            // create session
                            mSessions[i] = new FSimBaseDevice(this, mServer, mServerPort, mConnectMode, i+mStartNo);
                            Thread.yield();
                            Thread.sleep( mDelayCreation );
                        }
                    }
                    if(mStateCanvas!=null){
                        mStateCanvas.setUpdate();
                    }
                    Thread.yield();
                  }catch(Exception tE){
                      tE.printStackTrace();
                  }
              }
              try{
                  // After a full sweep over all mIDmax slots the thread pauses one second and then
                  // rescans everything; an interrupt here ends run() directly.
                  Thread.sleep(1000);
              }catch(InterruptedException tE){
                  return;
              }
          }
      }

      public static void main(String pArgs[]){
          
        // define basis
        String tServer = "localhost";
        int tPort = 4444;
        int tIDmax = 1000;
        int tStartNo = 0;
        int tDelayCreation = 500;
        String tConnectMode = "PLAIN";
        
        // Each argument starting with "-" takes the next argument as its value, unless that one
        // also starts with "-"; i++ consumes the value. A flag with no value is ignored, and an
        // unknown flag silently consumes its value.
        for(int i = 0; i < pArgs.length; i++){
            
            if(pArgs[i] != null && pArgs[i].startsWith("-")){
                String tParaName = pArgs[i];
                if( i + 1 < pArgs.length && pArgs[i+1] != null && !pArgs[i+1].startsWith("-") ){
                    String tParameter = pArgs[i+1];
                    i++;
                    if (tParaName.equals("-server")) {
                        tServer = tParameter.toString().trim().toLowerCase();
                    }else if (tParaName.equals("-port")) {
                        // parseInt throws NumberFormatException for a non-numeric value, which
                        // ends main before the simulator starts.
                        tPort = Integer.parseInt(tParameter);
                    }else if (tParaName.equals("-devices")) {
                        tIDmax = Integer.parseInt(tParameter);
                    }else if (tParaName.equals("-delay")) {
                        tDelayCreation = Integer.parseInt(tParameter);
                    }else if (tParaName.equals("-start")) {
                        tStartNo = Integer.parseInt(tParameter);
                    }else if (tParaName.equals("-mode")) {
                        tConnectMode = tParameter.toString().trim().toUpperCase();
                    }
                }
            }else{
                // An argument that no flag consumed, such as "foo" in "-port 5000 foo", only
                // prints this hint and is otherwise ignored.
                if(pArgs[i] != null) {
                  String tParameter = null;
                  System.out.println("wrong Parameter (no flag found): " + pArgs[i]);
                  System.out.println("set Parameter like >java TestProg -server 127.0.0.1 -port 4444 -devices 10000");
                } 
            }
        }
        

        
        System.out.println("try start Device Simulator with  "+tIDmax+" devices on Server: " + tServer + " on Port: " + tPort);
        // No canvas is set here, so run() skips the state display; the non-daemon simulator thread
        // keeps the JVM running after main returns.
        FSimCreator tSimulator = new FSimCreator(tServer, tPort, tConnectMode, tIDmax, tStartNo, tDelayCreation );
        tSimulator.start();
    }
}
