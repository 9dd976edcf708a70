/*
 * Command transmission that carries a device's version report as plain strings, covering hardware,
 * software, production, BIOS, modem, SIM identifiers and VIN, plus a list of hardware module
 * options. Every string starts as null, and the values are stored exactly as set, with no parsing
 * or validation. This class declares no mapping or JSON annotations of its own.
 */
package de.jallefen.module.deviceserver.transmission.extended;

import de.jallefen.module.deviceserver.device.types.EModuleOption;
import de.jallefen.module.deviceserver.transmission.FCommandTransmission;

import java.util.ArrayList;
import java.util.List;

/**
* The FMsgVersionCompleteExtTransmission
* extends the class {@link FCommandTransmission}.
* <p>
* Represents one communication from device
* to server.
* <p>
* This implementation is build specific to handle
* VERSION Transmissions.
*/
public class FMsgVersionCompleteExtTransmission
	extends FCommandTransmission
{
	// @formatter:off
	// >>>> Attributes (private) ----------------------
	// @formatter:on

	private String mHardware = null;

	private String mHardwareRev = null;

	/**
	 * Starts as an empty mutable list, so addHardwareOption works without setup. After
	 * setHardwareOptions(null), addHardwareOption would throw NullPointerException.
	 */
	private List<EModuleOption> mHardwareOptions = new ArrayList<EModuleOption>();

	private String mSoftware = null;

	private String mSoftwareId = null;

	private String mProductionId = null;

	private String mProductionCode = null;

	private String mBios = null;

	private String mGsmString = null;

	private String mGpsString = null;

	private String imsi = null;

	private String iccid = null;

	private String vin = null;

	// @formatter:off
	// >>>> Constructor -------------------------------
	// @formatter:on

	/**
	 * Creates an empty <code>FMsgVersionCompleteExtTransmission</code> object.
	 */
	protected FMsgVersionCompleteExtTransmission()
	{
		super();
	}

	// @formatter:off
	// >>>> Methods (public) --------------------------
	// @formatter:on

	public void addHardwareOption(EModuleOption pOption)
	{
		// Null options are dropped silently. Duplicates are kept, and with the default ArrayList
		// the insertion order is preserved.
		if (pOption != null) {
			mHardwareOptions.add(pOption);
		}
	}

	public final String getHardware()
	{
		return mHardware;
	}

	public final void setHardware(String pHardware)
	{
		mHardware = pHardware;
	}

	public final String getHardwareRev()
	{
		return mHardwareRev;
	}

	public final void setHardwareRev(String pHardwareRev)
	{
		mHardwareRev = pHardwareRev;
	}

	/**
	 * Returns the live list, not a copy, so changes made by the caller show up in this object.
	 */
	public final List<EModuleOption> getHardwareOptions()
	{
		return mHardwareOptions;
	}

	/**
	 * Replaces the list reference. Later addHardwareOption calls add to the list passed in here,
	 * so that list must be mutable.
	 */
	public final void setHardwareOptions(List<EModuleOption> pHardwareOptions)
	{
		mHardwareOptions = pHardwareOptions;
	}

	public final String getSoftware()
	{
		return mSoftware;
	}

	public final void setSoftware(String pSoftware)
	{
		mSoftware = pSoftware;
	}

	public final String getSoftwareId()
	{
		return mSoftwareId;
	}

	public final void setSoftwareId(String pSoftwareId)
	{
		mSoftwareId = pSoftwareId;
	}

	/**
	 * Unlike most accessors here, the production id pair and the IMSI, ICCID and VIN accessors are
	 * not final, so subclasses may override them.
	 */
	public String getProductionId()
	{
		return mProductionId;
	}

	public void setProductionId(String pProductionId)
	{
		mProductionId = pProductionId;
	}

	public final String getProductionCode()
	{
		return mProductionCode;
	}

	public final void setProductionCode(String pProductionCode)
	{
		mProductionCode = pProductionCode;
	}

	public final String getBios()
	{
		return mBios;
	}

	public final void setBios(String pBios)
	{
		mBios = pBios;
	}

	public final String getGsmString()
	{
		return mGsmString;
	}

	public final void setGsmString(String pGsmString)
	{
		mGsmString = pGsmString;
	}

	public final String getGpsString()
	{
		return mGpsString;
	}

	public final void setGpsString(String pGpsString)
	{
		mGpsString = pGpsString;
	}

    public String getImsi()
    {
        return imsi;
    }

    public void setImsi(String imsi)
    {
        this.imsi = imsi;
    }

    public String getIccid()
    {
        return iccid;
    }

    public void setIccid(String iccid)
    {
        this.iccid = iccid;
    }

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

}
