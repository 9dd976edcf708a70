/*
 * Builds a Simplex message from an XML document whose root is "stumessages", compared without
 * regard to case. It reads the root's messageID attribute and fills one unit transmission per
 * "stuMessage" child, each obtained from a Spring object factory and initialised from that
 * element.
 */
package de.jallefen.module.deviceserver.server.simplex;

import de.jallefen.spring.beans.BeanFactorySingleton;
import de.jallefen.xml.FXmlIterator;
import de.jallefen.xml.IXmlDocument;
import de.jallefen.xml.IXmlElement;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.ObjectFactory;

public class FSimplexTransmission {

	/**
	 * Fetched once, when the class is first loaded, from the application's bean factory singleton;
	 * every unit transmission comes from it.
	 */
	@SuppressWarnings("unchecked")
	private static ObjectFactory<FSimplexUnitTransmission> mSimplexFactory = (ObjectFactory<FSimplexUnitTransmission>)
				BeanFactorySingleton.getInstance().getBean("simplexUnitTransmissionFactory");
	
	private 			String								mMessageId = null;

	private				List<FSimplexUnitTransmission>		mUnitMessages = new ArrayList<FSimplexUnitTransmission>();

	public static FSimplexTransmission createMessage(IXmlDocument pDocument) {
		IXmlElement tRoot = pDocument.getRoot();
		
		// Any other root returns null, which callers treat as an incompatible message.
		if (!tRoot.getName().equalsIgnoreCase("stumessages")) return null;
		
		FSimplexTransmission	tMessage = new FSimplexTransmission();
		// Null if the root has no messageID attribute.
		tMessage.mMessageId = tRoot.getAttribute("messageID");
		
		FXmlIterator	tIterator = tRoot.getChildElements("stuMessage");
		FSimplexUnitTransmission	tUnitMessage;
		
		while (tIterator.hasNext()) {
			tUnitMessage = mSimplexFactory.getObject(); 
			try {
				tUnitMessage.initialize(tIterator.next());
			} catch (FSimplexException tException) {
				return tMessage;
			}
			tMessage.mUnitMessages.add(tUnitMessage);
		}
		return tMessage;
	}

	public final String getMessageId() {
		return mMessageId;
	}

	public final List<FSimplexUnitTransmission> getUnitTransmissions() {
		// Returns the internal list itself, so changes by a caller alter this message.
		return mUnitMessages;
	}
}
