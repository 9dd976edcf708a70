package de.jallefen.module.deviceserver.device.info;

import com.google.common.base.Strings;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.resources.resource.types.EResourceState;
import de.jallefen.module.deviceserver.resources.resource.types.EResourceVariant;
import de.jallefen.util.FBase64Coder;

import java.util.Properties;

public class FDeviceSoftwareDecoder
{
    private FLogger mLogger = null;

    public FDeviceSoftwareDecoder()
    {
        mLogger = FLoggerFactory.getLogger(this.getClass());
    }

    public final Properties decodeSoftware(String pSoftware)
    {
        Properties tVersionProperties = new Properties();

        if ((pSoftware != null) && (pSoftware.length() != 0))
        {
            int tStart = pSoftware.indexOf("(");
            int tEnd = pSoftware.indexOf(")");
            String tClearText = "";
            String tEncodedText = "";

            if ((tStart < 0) && (tEnd < 0))
                tClearText = pSoftware;
            else if ((tStart >= 0) && (tEnd > tStart))
            {
                tClearText = pSoftware.substring(0, tStart).trim();
                tEncodedText = pSoftware.substring(tStart + 1, tEnd).trim();
            }
            else
                tClearText = pSoftware;

            // cleartext
            if (Strings.isNullOrEmpty(tClearText) == false)
                decodeVersion(tClearText, tVersionProperties);

            // encoded text
            if (FBase64Coder.isBase64(tEncodedText) == true)
            {
                byte[] tDecoded = FBase64Coder.decode(tEncodedText);
                
                if ((tDecoded != null) && (tDecoded.length > 0))
                {
                    byte[] tClearBytes = tClearText.getBytes();

                    // decoded text starts like the cleartext: decode it as a full version
                    if((tClearBytes.length > 0) && (tDecoded[0] == tClearBytes[0]))
                        decodeVersion(new String(tDecoded), tVersionProperties);
                    // otherwise the first decoded byte is taken as build number
                    else
                        tVersionProperties.setProperty("build", String.valueOf(tDecoded[0]));
                }
            }
        }

        return tVersionProperties;
    }

    private final boolean decodeVersion(String pSoftware, Properties pVersionProperties)
    {
        boolean tSuccess = true;

        String tSoftware = pSoftware.replace('\u0000', '_');

        String[] tParts = tSoftware.split("_");

        // product code and version
        if (tParts.length >= 2)
        {
            // version number
            String[] tVersion = tParts[1].split("\\.");

            // major number
            if (tVersion.length >= 1)
            {
                String tVersionPart = tVersion[0];

                try
                {
                    pVersionProperties.setProperty("major", String.valueOf(Integer.parseInt(tVersionPart)));
                }
                catch (NumberFormatException tException)
                {
                    mLogger.error("Invalid major number [{}]. Skipped.", tVersionPart);
                    tSuccess = false;
                }
            }

            // minor number
            if (tVersion.length >= 2)
            {
                String tVersionPart = tVersion[1];

                try
                {
                    pVersionProperties.setProperty("minor", String.valueOf(Integer.parseInt(tVersionPart)));
                }
                catch (NumberFormatException tException)
                {
                    mLogger.error("Invalid minor number [{}]. Skipped.", tVersionPart);
                    tSuccess = false;
                }
            }

            // micro number
            if (tVersion.length >= 3)
            {
                String tVersionPart = tVersion[2];

                try
                {
                    pVersionProperties.setProperty("micro", String.valueOf(Integer.parseInt(tVersionPart)));
                }
                catch (NumberFormatException tException)
                {
                    mLogger.error("Invalid micro number [{}]. Skipped.", tVersionPart);
                    tSuccess = false;
                }
            }

            // build number
            if (tVersion.length >= 4)
            {
                String tVersionPart = tVersion[3];

                try
                {
                    pVersionProperties.setProperty("build", String.valueOf(Long.parseLong(tVersionPart)));
                }
                catch (NumberFormatException tException)
                {
                    mLogger.error("Invalid build number [{}]. Skipped.", tVersionPart);
                    tSuccess = false;
                }
            }
        }

        // status and status number
        if (tParts.length >= 3)
        {
            String tPart = tParts[2];

            EResourceState tState = EResourceState.getSoftwareState(tPart);

            if (tState != EResourceState.UNKNOWN)
            {
                pVersionProperties.setProperty("state", tState.name());

                // status number
                if (tParts[2].length() > tState.name().length())
                {
                    String tNoPart = tParts[2].substring(tState.name().length()).trim();

                    try
                    {
                        pVersionProperties.setProperty("stateno", String.valueOf(Integer.parseInt(tNoPart)));
                    }
                    catch (NumberFormatException tException)
                    {
                        mLogger.error("Invalid resource state number [{}]. Skipped.", tNoPart);
                        tSuccess = false;
                    }
                }
            }
            else
            {
                mLogger.error("Invalid resource state [{}]. Skipped.", tPart);
                tSuccess = false;
            }
        }

        // variant or build number
        if (tParts.length >= 4)
        {
            String tPart = tParts[3];

            EResourceVariant tVariant = EResourceVariant.getResourceVariant(tPart);

            if (tVariant != EResourceVariant.UNKNOWN)
                pVersionProperties.setProperty("variant", tVariant.name());
            else
            {
                try
                {
                    long tBuild = Long.parseLong(tPart);

                    pVersionProperties.setProperty("build", String.valueOf(tBuild));
                }
                catch (NumberFormatException tException)
                {
                    mLogger.debug("undefined part (4) found: {}", tPart);
                }
            }
        }

        // build number
        if (tParts.length >= 5)
        {
            String tPart = tParts[4];

            try
            {
                long tBuild = Long.parseLong(tPart);

                pVersionProperties.setProperty("build", String.valueOf(tBuild));
            }
            catch (NumberFormatException tException)
            {
                mLogger.debug("undefined part (5) found: {}", tPart);
            }
        }

        return tSuccess;
    }

    public static void main(String[] args)
    {
        FDeviceSoftwareDecoder tDecoder = new FDeviceSoftwareDecoder();

        System.out.println(tDecoder.decodeSoftware("avl_2.7.0 (YXZsXzIuNy4wAHJjNV9FeHRXbGlzdA==)"));
        System.out.println(tDecoder.decodeSoftware("mambo2_2.6.3 (bWFtYm8yXzIuNi4zAGJldGEzX3BlcnNvbmFsXzIwMTAwNTMxMTAyNzI2)"));
        System.out.println(tDecoder.decodeSoftware("avl_2.8.0 (YXZsXzIuOC4wLjI=)"));
        System.out.println(tDecoder.decodeSoftware("avl_2.10.0 (YXZsXzIuMTAuMA==)"));
        System.out.println(tDecoder.decodeSoftware("avl_2.10.1 (DQhTVEVQUElJSQABAQ==)"));
        System.out.println(tDecoder.decodeSoftware("avl_2.12.0 (YxNGT1gtRU4gcmV2OjIxLU5VQ0hhAhEA)"));
        System.out.println(tDecoder.decodeSoftware("T4Y-APP_1.0.0_RC1"));
    }
}
