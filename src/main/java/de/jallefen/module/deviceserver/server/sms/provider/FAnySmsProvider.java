/*
 * Builds GET request URLs for one SMS gateway and reads its reply, where success is a line
 * "err:0". The base address comes from a system property or defaults to the scheme plus the fixed
 * host path. Each parameter is appended as an "&key=value" pair, URL-encoded by the base class.
 * The gateway parameter starts at "15" and can be changed with setGateway before a request is
 * built.
 */
package de.jallefen.module.deviceserver.server.sms.provider;

public class FAnySmsProvider
    extends
        FSmsProvider
{
    /** Setting (system property): the gateway address up to the "?" (default: the scheme and {@link #BASEURL}) */
    public static final String BASEURL_SETTING   = "deviceserver.sms.anysms.url";
    private static final String BASEURL          = "www.any-sms.biz/gateway/send_sms.php?";
    
    private static final String PARAM_USER       = "id";
    private static final String PARAM_PASSWORD   = "pass";
    private static final String PARAM_GATEWAY    = "gateway";
    private static final String PARAM_NUMBER     = "nummer";
    private static final String PARAM_TEXT       = "text";
    
    private static final String DEFAULT_GATEWAY  = "15";
        
    
    protected FAnySmsProvider(String pUser, String pPassword)
    {
        super(pUser, pPassword);
        setGateway(DEFAULT_GATEWAY);
    }

    @Override
    public String createSmsRequest(String pPhoneNumber, String pText)
    {
        StringBuilder tSmsRequest = new StringBuilder();
        
        // The base ends with "?" and each toUrl pair starts with "&", so the query begins
        // "?&id=..."; an overriding property must also end at the "?".
        tSmsRequest.append(System.getProperty(BASEURL_SETTING, getScheme() + BASEURL));
        
        tSmsRequest.append(toUrl(PARAM_USER, getUser()));
        tSmsRequest.append(toUrl(PARAM_PASSWORD, getPassword()));
        tSmsRequest.append(toUrl(PARAM_GATEWAY, getGateway()));
        tSmsRequest.append(toUrl(PARAM_NUMBER, pPhoneNumber));
        tSmsRequest.append(toUrl(PARAM_TEXT, pText));
        // Sent on every request with the fixed value "1", whatever the settings.
        tSmsRequest.append(toUrl("id_status" , "1"));
                
        return tSmsRequest.toString();
    }

    @Override
    public boolean checkSuccess(String pResponse)
    {
        int tErrorCode;
        String[] tResponse = pResponse.split("\\n");
        
        // -99 marks "no err: line found" and falls through to the default branch, so the result is
        // false.
        tErrorCode = -99;
        
        // A reply made only of line breaks, e.g. "\n", splits to an empty array because trailing
        // empty strings are dropped.
        if (tResponse.length < 1)
            return false;
        
        try
        {
            for (String tResponseLine : tResponse)
            {
                // The first "err:" line decides: "err:0" gives 0 and true, "err:12" gives false,
                // and "err:x" fails parsing and returns false.
                if (tResponseLine.startsWith("err:"))
                {
                    tErrorCode = Integer.parseInt(tResponseLine.substring(4));
                    break;
                }
            }
        }
        catch (NumberFormatException tException)
        {
            return false;
        }
        
        switch (tErrorCode)
        {
            case  0 : return true;
            default : return false;
        }
    }
}
