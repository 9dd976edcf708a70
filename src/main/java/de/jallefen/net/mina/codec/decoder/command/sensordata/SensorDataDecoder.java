/*
 * Moves sensor readings out of a command header into the session's sensor transmission. Every
 * sensor known to the registry is looked up by its parameter id. Non-empty values are attached as
 * sensor data, and then the inherited post-header handling runs.
 */
package de.jallefen.net.mina.codec.decoder.command.sensordata;

import com.google.common.base.Strings;

import de.jallefen.FException;
import de.jallefen.module.deviceserver.device.sensordata.SensorRegistry;
import de.jallefen.module.deviceserver.transmission.sensordata.SensorDataTransmission;
import de.jallefen.net.mina.codec.decoder.command.FAbstractCommandDecoder;
import de.jallefen.net.mina.common.SessionConfig;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.springframework.beans.factory.annotation.Autowired;

public class SensorDataDecoder extends FAbstractCommandDecoder<SensorDataTransmission> {
    
    /**
     * Injected by Spring, so the decoder must be created as a Spring bean; otherwise this stays
     * null and the loop below throws a NullPointerException.
     */
    @Autowired
    private SensorRegistry sensorRegistry;
    
    @Override
    protected boolean afterDecodeHeader(IoSession pSession, byte[] pIn, ProtocolDecoderOutput pOut) throws FException {
        SessionConfig tConfig = (SessionConfig) pSession.getAttribute("CONFIG");
        SensorDataTransmission transmission = getTransmission(tConfig);
        
        sensorRegistry.getSensors().forEach(sensor -> {
            // Sensors whose id is absent from the header yield a null or empty value and are
            // skipped; the transmission itself is not null-checked here.
            final String sensorValue = transmission.getAndRemoveValue(sensor.getParamId());    
            if (!Strings.isNullOrEmpty(sensorValue)) {
                transmission.addSensorData(sensor, sensorValue);
            }
        });
        
        return super.afterDecodeHeader(pSession, pIn, pOut);
    }
    
}
