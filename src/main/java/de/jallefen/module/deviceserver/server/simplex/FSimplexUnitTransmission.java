package de.jallefen.module.deviceserver.server.simplex;

import de.jallefen.mapping.base.EFieldMode;
import de.jallefen.mapping.base.annotations.AMappable;
import de.jallefen.mapping.persistence.annotations.APersistable;
import de.jallefen.module.deviceserver.transmission.FTransmission;
import de.jallefen.xml.IXmlElement;

/**
 * One message of a simplex unit (an <code>stuMessage</code> of the Globalstar STU XML), stored as a transmission of the
 * device with its ESN: <code>&lt;esn&gt;0-99990&lt;/esn&gt;&lt;unixTime&gt;1034268516&lt;/unixTime&gt;&lt;gps&gt;N&lt;/gps&gt;
 * &lt;payload length="9" source="pc" encoding="hex"&gt;0xC0560D72DA4AB2445A&lt;/payload&gt;</code>. It is valid if its
 * payload is hex of the given length. Prototype bean <code>simplexUnitTransmission</code>.
 */
@AMappable(FieldMode = EFieldMode.ANNOTATED)
@APersistable(Table = FTransmission.TRANSMISSION_TABLE)
public class FSimplexUnitTransmission extends FTransmission {

	private String mEsn;

	/**
	 * Creates an empty unit transmission (by the <code>simplexUnitTransmissionFactory</code>).
	 */
	public FSimplexUnitTransmission() {
		super();
	}

	/**
	 * Reads the unit transmission from its <code>stuMessage</code> element.
	 *
	 * @param pElement the <code>stuMessage</code> element
	 * @throws FSimplexException if it has no ESN or no readable unix time
	 */
	public void initialize(IXmlElement pElement) throws FSimplexException {
		IXmlElement tEsn = pElement.getChildElements("esn").first();
		IXmlElement tTime = pElement.getChildElements("unixTime").first();
		if (tEsn == null || tEsn.getValue() == null || tEsn.getValue().trim().isEmpty() || tTime == null) {
			throw new FSimplexException("stuMessage without esn or unixTime");
		}
		mEsn = tEsn.getValue().trim();
		try {
			setTransmissionTimestamp(Long.parseLong(tTime.getValue().trim()) * 1000L);
		} catch (NumberFormatException tException) {
			throw new FSimplexException("stuMessage of [" + mEsn + "] with unixTime [" + tTime.getValue() + "]");
		}
		IXmlElement tPayload = pElement.getChildElements("payload").first();
		String tHex = tPayload == null || tPayload.getValue() == null ? "" : tPayload.getValue().trim().replaceFirst("^0[xX]", "");
		setValid(tHex.matches("([0-9a-fA-F]{2})+")
				&& (!tPayload.hasAttribute("length") || tPayload.getAttribute("length").trim().equals(String.valueOf(tHex.length() / 2))));
	}

	/**
	 * @return the ESN of the unit
	 */
	public String getEsn() {
		return mEsn;
	}
}
