/*
 * Forwards a device transmission to an HTTP endpoint as JSON. Each forward call serialises the
 * transmission with Gson, puts the text into a URL-encoded form field named "data", and posts it
 * to the URL taken from the device proxy info. A fresh HTTP client is created and shut down per
 * call, and the response is never read. Errors are logged and swallowed, so callers never see a
 * failure.
 */
package de.jallefen.module.deviceserver.server.proxy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.device.info.proxy.IDeviceProxyInfo;
import de.jallefen.module.deviceserver.transmission.ITransmission;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * JSON implementation of the <code>ITransmissionProxy</code> interface.
 */
public class FJsonTransmissionProxy implements ITransmissionProxy {

    private FLogger mLogger = FLoggerFactory.getLogger(this.getClass());
    private IDeviceProxyInfo mDeviceProxyInfo;



    public FJsonTransmissionProxy(final IDeviceProxyInfo pDeviceProxyInfo) {
        mDeviceProxyInfo = pDeviceProxyInfo;
    }



    public void forward(final ITransmission pTransmission) {

        // Only fields marked with Gson's @Expose annotation end up in the JSON; pretty printing
        // adds line breaks and indentation to the field value.
        final Gson tGson = new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .setPrettyPrinting()
            .create();

        final List<BasicNameValuePair> tParams = new ArrayList<BasicNameValuePair>();
        tParams.add(new BasicNameValuePair("data", tGson.toJson(pTransmission)));
        
        UrlEncodedFormEntity tEntity = null;

        try {
            // The form body is encoded as UTF-8, e.g. data=%7B... for a JSON object.
            tEntity = new UrlEncodedFormEntity(tParams, "UTF-8");
            final HttpPost tPost = new HttpPost(mDeviceProxyInfo.getProxyUrl());
            tPost.setEntity(tEntity);

            DefaultHttpClient tClient = new DefaultHttpClient();
            tClient.execute(tPost);
            // Releases the client's connections after the single request so nothing stays open
            // between calls.
            tClient.getConnectionManager().shutdown();

        } catch (Exception tException) {
            // Any failure, from building the entity or URI to the HTTP execution, ends here and is
            // only logged.
            mLogger.error("failed to forward transmission", tException);
        }
    }
}
