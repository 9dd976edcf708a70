/*
 * Pairs a pattern string with a decoder for use as a Spring bean. It can be built through the
 * two-argument constructor or through the no-arg constructor plus setName and setDecoder, and
 * afterPropertiesSet checks that both values were set on the setter path.
 */
package de.jallefen.net.mina.codec.decoder.util;

import de.jallefen.net.mina.codec.decoder.IDecoder;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

public class CodecMapping implements InitializingBean {

    private String mPattern = null;
    private IDecoder mDecoder = null;
    
    
    /**
     * Creates a new CodecMapping-object.
     */
    public CodecMapping() {
    }
    
    
    /**
     * Creates a new CodecMapping-object.
     */
    public CodecMapping(String pPattern, IDecoder pDecoder) {
        
        // Spring's Assert.notNull throws IllegalArgumentException with the given message.
        Assert.notNull(pPattern, "Argument 'pattern' may not be null");
        Assert.notNull(pDecoder, "Argument 'decoder' may not be null");     
        
        mPattern = pPattern;
        mDecoder = pDecoder;
    }

    
    public IDecoder getDecoder() {
        return mDecoder;
    }

    
    public String getPattern() {
        return mPattern;
    }


    public void setDecoder(IDecoder pDecoder) {
        
        Assert.notNull(pDecoder, "Argument 'decoder' may not be null");      
        
        mDecoder = pDecoder;
    }


    /**
     * In bean configuration the pattern is set through a property named "name", not "pattern".
     */
    public void setName(String pPattern) {
        
        Assert.notNull(pPattern, "Argument 'pattern' may not be null");
        
        mPattern = pPattern;
    }


    /**
     * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        // These checks catch a bean built with the no-arg constructor whose name or decoder
        // property was never set.
        Assert.notNull(mPattern, "Argument 'pattern' may not be null");
        Assert.notNull(mDecoder, "Argument 'decoder' may not be null");
    }

    
}
