/*
 * Base for SMS providers: it holds credentials, a gateway value and a secure flag that selects the
 * http or https scheme, and it URL-encodes query pairs. getInstance maps an enum constant to a
 * subclass, and each subclass sets its default gateway in its constructor. Subclasses build the
 * request URL and judge the reply text.
 */
package de.jallefen.module.deviceserver.server.sms.provider;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public abstract class FSmsProvider
{
    private String      mUser = null;
    private String      mPassword = null;
    private String      mGateway = null;
    private boolean     mSecure = false;

    public static FSmsProvider getInstance(ESmsProvider pProvider, String pUser, String pPassword)
    {
        switch (pProvider)
        {
            case ANYSMS : return new FAnySmsProvider(pUser, pPassword);
            case SMSKAUFEN : return new FSmsKaufenProvider(pUser, pPassword);

            // Both current constants return above; a null pProvider makes the switch throw
            // NullPointerException before this branch is reached.
            default : return null;
        }
    }
    
    protected FSmsProvider(String pUser, String pPassword)
    {
        mUser = pUser;
        mPassword = pPassword;
    }
    
    public abstract String createSmsRequest(String pPhoneNumber, String pText);
    public abstract boolean checkSuccess(String pResponse);
    
    protected String getScheme()
    {
        if (isSecure() == true)
            return "https://";
        else
            return "http://";
    }
    
    protected String toUrl(String pKey, String pValue)
    {
        String tValue;
        
        tValue = pValue;
        
        try
        {
            // Encodes with UTF-8 form rules, so "Hallo, das" becomes "Hallo%2C+das" (comma as %2C,
            // space as "+").
            tValue = URLEncoder.encode(tValue, "UTF-8");
        }
        catch (UnsupportedEncodingException tException)
        {
            // The Java platform requires UTF-8 support, so this fallback to the unencoded value is
            // not reached in practice.
            tException.printStackTrace();
            tValue = pValue;
        }
        
        // Every pair starts with "&", which lets subclasses append pairs directly after a base
        // address ending in "?".
        return "&" + pKey +  "=" + tValue;
    }

    protected final String getUser()
    {
        return mUser;
    }

    protected final String getPassword()
    {
        return mPassword;
    }
    
    public final String getGateway()
    {
        return mGateway;
    }
    
    public final void setGateway(String pGateway)
    {
        mGateway = pGateway;
    }
    
    public final boolean isSecure()
    {
        return mSecure;
    }
    
    public final void setSecure(boolean pSecure)
    {
        mSecure = pSecure;
    }
}
