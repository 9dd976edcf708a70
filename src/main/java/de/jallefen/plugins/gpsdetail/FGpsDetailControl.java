/*
 * Receives NMEA text lines through a downlink and parses the RMC, GSA, GSV and GGA sentences into
 * data objects and twelve-slot arrays. Only an RMC sentence refreshes the view, so GSA, GSV and
 * GGA data gathered since the last RMC are shown together when the next RMC arrives. The
 * satellite, elevation, azimuth and SNR arrays share one index, filled from GSV sentences. The GSA
 * array separately lists the satellite IDs in use, which satIsInUse checks.
 */
package de.jallefen.plugins.gpsdetail;

import de.jallefen.com.FLink;
import de.jallefen.com.FParserSeparator;
import de.jallefen.object.gps.FGpsGpgga;
import de.jallefen.object.gps.FGpsGpgsa;
import de.jallefen.object.gps.FGpsGpgsv;
import de.jallefen.object.gps.FGpsGprmc;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.plugins.FSingleViewControl;
import de.jallefen.util.FUtil;
import de.jallefen.view.FViewManager;
import de.jallefen.view.widgets.FView;

import org.eclipse.swt.graphics.Rectangle;

public class FGpsDetailControl
    extends FSingleViewControl
{
    /**
     * Each array has twelve slots, four per GSV message, so at most three GSV messages are stored.
     */
    private final int mSNRVector[] = new int[ 12 ];

    private final int mSatVector[] = new int[ 12 ];

    private final int mElvVector[] = new int[ 12 ];

    private final int mAziVector[] = new int[ 12 ];

    private final int mGsaVector[] = new int[ 12 ];

    private FGpsGpgsv mGPSInfo;

    private FGpsGpgsa mGpsGsa;

    private FGpsGprmc mGpsRmc;

    private FGpsGpgga mGpsGga;

    private final FGPSDetailPlugin mPlugin;

    public FGpsDetailControl( FPlugin pPlugin, FNode pNode )
    {
        super( pPlugin, pNode );
        initialize();
        this.mPlugin = (FGPSDetailPlugin) pPlugin;

        setView( new FGpsDetailView1( this, pNode ) );

        FView tView = this.getView();
        // The caption takes the current counter before it is advanced; for example, the first
        // control gets " 1" appended and leaves the counter at 2.
        tView.setCaption( tView.getCaption() + " "
            + this.mPlugin.getViewCounter() );

        Rectangle tBounds = this.getView().getBounds();
        this.mPlugin.setViewCounter( this.mPlugin.getViewCounter() + 1 );

        // A null node means a fresh view placed by the view manager; a saved node means the bounds
        // of the restored view fix its position.
        if( pNode == null )
            FViewManager.getManager().addView( tView );
        else
            FViewManager.getManager().addView( this.getView(), tBounds.x,
               tBounds.y );

    }

    private void initialize()
    {
        this.mGPSInfo = new FGpsGpgsv();
        this.mGpsGsa = new FGpsGpgsa();
        this.mGpsRmc = new FGpsGprmc();
        this.mGpsGga = new FGpsGpgga();
        this.addDownlink( new FLink( new FParserSeparator()
        {

            @Override
            public void useString( String pString )
            {
                // Casting to FGpsDetailView1 relies on the constructor having set that view type.
                if( pString.toUpperCase().startsWith( "$GPRMC" ) )
                {
                    // $GPRMC: Recommended minimum specific GPS/Transit data
                    FGpsDetailControl.this.parseRmc( pString );
                    ( (FGpsDetailView1) FGpsDetailControl.this.getView() ).updateDetails(
                       FGpsDetailControl.this.getGpsRmc(),
                       FGpsDetailControl.this.getGpsGga(),
                       FGpsDetailControl.this.getGpsGsa() );
                    ( (FGpsDetailView1) FGpsDetailControl.this.getView() ).updateCanvas();
                    ( (FGpsDetailView1) FGpsDetailControl.this.getView() ).updateGlobCanvas();
                }
                else if( pString.toUpperCase().startsWith( "$GPGSA" ) )
                { // Active satellites
                    FGpsDetailControl.this.parseGsa( pString );
                }
                else if( pString.toUpperCase().startsWith( "$GPGSV" ) )
                { // Satellites in view
                    FGpsDetailControl.this.parseGsv( pString );
                }
                else if( pString.toUpperCase().startsWith( "$GPGGA" ) )
                { 
                    FGpsDetailControl.this.parseGga( pString );
                }
            }
        } ) );
    }

    /**
     * Zeroes the slots from pMsgCount*4 upward, so satellites left over from an earlier, longer
     * cycle disappear. For example, a count of 2 clears slots 8 to 11, a count of 3 or more clears
     * nothing, and zero or a negative count clears all. The GSA slots at those indices are zeroed
     * too.
     */
    private void clearData( int pMsgCount )
    {
        for( int i = Math.max( 0, pMsgCount * 4 ); i < 12; i++ )
        {
            this.mSatVector[ i ] = 0;
            this.mElvVector[ i ] = 0;
            this.mAziVector[ i ] = 0;
            this.mSNRVector[ i ] = 0;
            this.mGsaVector[ i ] = 0;
        }
    }

    protected void parseGsv( String pSentence )
    {
        FGpsGpgsv.parse( this.mGPSInfo,
           FUtil.getDelimitString( pSentence, ",", "*" ) );

        /*
         * eliminate old Satellite data
         */
        if( this.mGPSInfo.mMsgNo == 1 )
        {
            // Clearing happens on the first message of a cycle, before that message writes its own
            // slots.
            this.clearData( this.mGPSInfo.mMsgCnt );
        }
        // Message numbers outside 1 to 3 return early, which keeps the index below within the
        // twelve slots.
        if( this.mGPSInfo.mMsgNo < 1
            || this.mGPSInfo.mMsgNo > this.mSatVector.length / 4 )
        {
            return;
        }
        for( int i = 0; i < 4; i++ )
        {
            // Message n fills slots 4(n-1) to 4(n-1)+3; for example, message 2 writes slots 4 to
            // 7.
            this.mSatVector[ 4 * ( this.mGPSInfo.mMsgNo - 1 ) + i ] = this.mGPSInfo.mSatID[ i ];
            this.mElvVector[ 4 * ( this.mGPSInfo.mMsgNo - 1 ) + i ] = this.mGPSInfo.mElevation[ i ];
            this.mAziVector[ 4 * ( this.mGPSInfo.mMsgNo - 1 ) + i ] = this.mGPSInfo.mAzimuth[ i ];
            this.mSNRVector[ 4 * ( this.mGPSInfo.mMsgNo - 1 ) + i ] = this.mGPSInfo.mSNR[ i ];
        }
    }

    protected void parseGsa( String pSentence )
    {
        FGpsGpgsa.parse( this.mGpsGsa,
           FUtil.getDelimitString( pSentence, ",", "*" ) );
        // mSatID must hold at least twelve entries, or arraycopy throws.
        System.arraycopy( this.mGpsGsa.mSatID, 0, this.mGsaVector, 0, 12 );
    }

    protected void parseRmc( String pSentence )
    {
        FGpsGprmc.parse( this.mGpsRmc,
           FUtil.getDelimitString( pSentence, ",", "*" ) );
    }
    
    
    protected void parseGga( String pSentence )
    {
        FGpsGpgga.parse( this.mGpsGga,
           FUtil.getDelimitString( pSentence, ",", "*" ) );
    }
    

    public final synchronized FGpsGpgsv getGPSInfo()
    {
        return this.mGPSInfo;
    }

    public final synchronized void setGPSInfo( FGpsGpgsv pInfo )
    {
        this.mGPSInfo = pInfo;
    }

    public final synchronized FGpsGpgsa getGpsGsa()
    {
        return this.mGpsGsa;
    }

    public final synchronized void setGpsGsa( FGpsGpgsa pGpsGsa )
    {
        this.mGpsGsa = pGpsGsa;
    }

    public final synchronized FGpsGprmc getGpsRmc()
    {
        return this.mGpsRmc;
    }

    public final synchronized void setGpsRmc( FGpsGprmc pGpsRmc )
    {
        this.mGpsRmc = pGpsRmc;
    }

    public final synchronized FGpsGpgga getGpsGga()
    {
		return mGpsGga;
	}

	public final synchronized void setGpsGga( FGpsGpgga pGpsGga )
	{
		this.mGpsGga = pGpsGga;
	}

	/**
	 * Returns true only for a positive ID found in the GSA slots, so empty zero slots never count
	 * as in use.
	 */
	public boolean satIsInUse( int pSat )
    {
        if( this.mGsaVector != null )
        {
            for( int i = 0; i < 12; i++ )
            {
                if( pSat > 0 && this.mGsaVector[ i ] == pSat )
                    return true;
            }
        }
        return false;
    }

    /**
     * These getters return the live arrays, so callers see later updates, and any writes they make
     * change this control's state.
     */
    public final synchronized int[] getSNRVector()
    {
        return this.mSNRVector;
    }

    public final synchronized int[] getSatVector()
    {
        return this.mSatVector;
    }

    public final synchronized int[] getElvVector()
    {
        return this.mElvVector;
    }

    public final synchronized int[] getAziVector()
    {
        return this.mAziVector;
    }

    public final synchronized int[] getGsaVector()
    {
        return this.mGsaVector;
    }

    /**
     * Replaces all four data objects with fresh ones and zeroes every slot of the five arrays.
     */
    void resetValues()
    {
        this.mGPSInfo = new FGpsGpgsv();
        this.mGpsGsa = new FGpsGpgsa();
        this.mGpsRmc = new FGpsGprmc();
        this.mGpsGga = new FGpsGpgga();
        for( int i = 0; i < this.mSatVector.length; i++ )
        {
            this.mSNRVector[ i ] = 0;
            this.mElvVector[ i ] = 0;
            this.mAziVector[ i ] = 0;
            this.mGsaVector[ i ] = 0;
            this.mSatVector[ i ] = 0;
        }
    }

}
