/*
 * Builds GET request URLs for a second SMS gateway in the same way as the other provider, with its
 * own parameter names and the default gateway "2". Success is read from a numeric code on the
 * first reply line: 100 and 101 count as success, and every other code or unparseable text counts
 * as failure.
 */
package de.jallefen.module.deviceserver.server.sms.provider;

public class FSmsKaufenProvider
    extends
        FSmsProvider
{
    /** Setting (system property): the gateway address up to the "?" (default: the scheme and {@link #BASEURL}) */
    public static final String BASEURL_SETTING   = "deviceserver.sms.smskaufen.url";
    private static final String BASEURL          = "www.smskaufen.com/sms/gateway/sms.php?";
    
    private static final String PARAM_USER       = "id";
    private static final String PARAM_PASSWORD   = "pw";
    private static final String PARAM_GATEWAY    = "type";
    private static final String PARAM_NUMBER     = "empfaenger";
    private static final String PARAM_TEXT       = "text";
    
    private static final String DEFAULT_GATEWAY  = "2";
        
    
    protected FSmsKaufenProvider(String pUser, String pPassword)
    {
        super(pUser, pPassword);
        setGateway(DEFAULT_GATEWAY);
    }

    @Override
    public String createSmsRequest(String pPhoneNumber, String pText)
    {
        StringBuilder tSmsRequest = new StringBuilder();
        
        // As in the other provider, the query starts "?&id=..." because every pair carries its own
        // leading ampersand.
        tSmsRequest.append(System.getProperty(BASEURL_SETTING, getScheme() + BASEURL));
        
        tSmsRequest.append(toUrl(PARAM_USER, getUser()));
        tSmsRequest.append(toUrl(PARAM_PASSWORD, getPassword()));
        tSmsRequest.append(toUrl(PARAM_GATEWAY, getGateway()));
        tSmsRequest.append(toUrl(PARAM_NUMBER, pPhoneNumber));
        tSmsRequest.append(toUrl(PARAM_TEXT, pText));

        return tSmsRequest.toString();
    }

    @Override
    public boolean checkSuccess(String pResponse)
    {
        int tResponseCode;
        String[] tResponse = pResponse.split("\\n");
        
        // This start value is never used in the switch, because either parsing overwrites it or
        // the method returns early.
        tResponseCode = 0;
        
        if (tResponse.length < 1)
            return false;
        
        try
        {
            // Only the first line is parsed: "100" or "101\nok" give true, while "" from an empty
            // reply or "100 " with a trailing space throw and give false.
            tResponseCode = Integer.parseInt(tResponse[0]);
        }
        catch (NumberFormatException tException)
        {
            return false;
        }
        
        switch (tResponseCode)
        {
            case 100 : return true;
            case 101 : return true;
                
            default : return false;
        }
    }
}
