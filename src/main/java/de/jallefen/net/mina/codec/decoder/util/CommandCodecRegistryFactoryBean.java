/*
 * Spring factory bean that builds a CodecRegistry from a list of CodecMapping entries. setDecoders
 * receives the list and checks each element's type. createInstance then registers each mapping's
 * decoder under its pattern, in list order, and accepts only decoders that implement
 * ICommandDecoder. With no list set, the default empty array yields an empty registry.
 */
package de.jallefen.net.mina.codec.decoder.util;

import de.jallefen.net.mina.codec.decoder.command.ICommandDecoder;

import java.util.List;

import org.springframework.beans.factory.config.AbstractFactoryBean;
import org.springframework.util.Assert;

public class CommandCodecRegistryFactoryBean extends AbstractFactoryBean<CodecRegistry> {

    /**
     * Starts empty so that createInstance works even when setDecoders is never called.
     */
    private CodecMapping[] mCodecMappings = new CodecMapping[0];
    
    
    /**
     * @see org.springframework.beans.factory.config.AbstractFactoryBean#createInstance()
     */
    @Override
    protected CodecRegistry createInstance() throws Exception {         
        
        CodecRegistry tRegistry = new CodecRegistry();
        
        for (int i = 0; i < mCodecMappings.length; i++) {
            String tPattern = mCodecMappings[i].getPattern();
            // A single mapping with the wrong decoder type aborts creation of the whole registry,
            // and mappings before it are discarded with the unfinished registry.
            if (!(mCodecMappings[i].getDecoder() instanceof ICommandDecoder)) {
                throw new Exception("Decoder must be of type ICommandDecoder!");
            }            
            tRegistry.register(tPattern, mCodecMappings[i].getDecoder());
        }
        
        return tRegistry;
    }


    /**
     * @see org.springframework.beans.factory.config.AbstractFactoryBean#getObjectType()
     */
    @Override
    public Class<CodecRegistry> getObjectType() {
        return CodecRegistry.class;
    }
    
    /**
     * Accepts a raw List so that a Spring list of beans can be injected. The list is copied into
     * an array, so later changes to the list do not affect the mappings.
     */
    public void setDecoders(List<?> pCodecMappings) {
        
        Assert.notNull(pCodecMappings, "Property 'codecmappings' may not be null");
               
        CodecMapping[] tCodecMappings = new CodecMapping[pCodecMappings.size()];
        
        for (int i = 0; i < tCodecMappings.length; i++) {
            
            Object tItem = pCodecMappings.get(i);
            
            // The error gives the element's class and index. Example: a String at index 2 gives
            // "Found object of type java.lang.String at position 2."
            if (!(tItem instanceof CodecMapping)) {
                throw new IllegalArgumentException(
                    "List may only contain CodecMapping objects. " +
                    "Found object of type " + tItem.getClass().getName() + " at position " + i + ".");
            }
            
            tCodecMappings[i] = (CodecMapping) tItem;
        }
        
        // The field is replaced only after every element passes the check, so a rejected list
        // leaves the earlier mappings in place.
        mCodecMappings = tCodecMappings;
    }
}
