package de.jallefen.net.mina.codec.decoder.util;

import de.jallefen.net.mina.codec.decoder.command.ICommandDecoder;

import java.util.List;

import org.springframework.beans.factory.config.AbstractFactoryBean;
import org.springframework.util.Assert;

/**
 * CommandCodecRegistryFactoryBean implements a factory bean to inject CodecMapping's
 * within the Spring configuration context.
 */
public class CommandCodecRegistryFactoryBean extends AbstractFactoryBean<CodecRegistry> {

	private CodecMapping[] mCodecMappings;

	/**
	 * Create a new CommandCodecRegistryFactoryBean instance.
	 */
	public CommandCodecRegistryFactoryBean() {

		// Starts empty, so createInstance without setDecoders registers nothing and still returns
		// the registry.
		mCodecMappings = new CodecMapping[0];
	}

	// ***********************************************************************
	// * protected methods
	// ***********************************************************************

	/**
	 * Create a suitable bean instance.
	 * 
	 * @throws Exception
	 *             if a decoder is not an ICommandDecoder.
	 * @return the shared CodecRegistry instance.
	 */
	@Override
	protected CodecRegistry createInstance() throws Exception {

		// Registers into the single shared registry, so these mappings join any others registered
		// there. Registering a pattern again replaces its decoder.
		CodecRegistry tRegistry = CodecRegistryFactory.getInstance();

		// Add all the registered CodecMapping's to the registry.
		for (int i = 0; i < mCodecMappings.length; i++) {

			String tPattern = mCodecMappings[i].getPattern();

			// Mappings are registered one by one; if a later decoder has the wrong type, the
			// earlier ones stay registered.
			if (mCodecMappings[i].getDecoder() instanceof ICommandDecoder) {
				tRegistry.register(tPattern, mCodecMappings[i].getDecoder());
			} else {
				throw new Exception("Decoder must be of type ICommandDecoder!");
			}

		}

		return tRegistry;
	}

	/**
	 * @return the type of the registry to create.
	 */
	@Override
	public Class<CodecRegistry> getObjectType() {

		return CodecRegistry.class;
	}

	// ***********************************************************************
	// * public methods
	// ***********************************************************************

	public void setDecoders(List<?> pCodecMappings) {

		// Check for invalid data.
		Assert.notNull(pCodecMappings, "Property 'codecmappings' may not be null");

		// Check all objects contained in the supplied list for correct type.
		CodecMapping[] tCodecMappings = new CodecMapping[pCodecMappings.size()];

		// The whole list is checked before mCodecMappings is replaced, so a rejected list leaves
		// the previous mappings in place.
		for (int i = 0; i < tCodecMappings.length; i++) {

			Object o = pCodecMappings.get(i);

			if (!(o instanceof CodecMapping)) {

				// An invalid object type was found, so cancel the whole operation.
				throw new IllegalArgumentException("List may only contain CodecMapping objects. Found object of type "
						+ o.getClass().getName() + " at position " + i + ".");
			}

			tCodecMappings[i] = (CodecMapping) o;
		}

		mCodecMappings = tCodecMappings;
	}
}
