/*
 * Holds one device's end-to-end key material (identity, signature, signed pre-key and one-time
 * keys) with its account, timestamp and description, and can be read from JSON. Callers borrow
 * instances through getInstance and hand them back through returnInstance, which clears them
 * first.
 */
package com.elvalio.common.dto;

import com.elvalio.common.util.ObjectPool;
import com.elvalio.common.util.SerializerAndDeserializer;

import java.util.List;

import lombok.Data;

@Data
public class E2EDeviceDTO implements BaseDTO{
    private static final ObjectPool<E2EDeviceDTO> e2eDeviceDTOPool = new ObjectPool<>(E2EDeviceDTO.class, 5000);

    public static E2EDeviceDTO getInstance(){
        return e2eDeviceDTOPool.getInstance();
    }

    public static void returnInstance(E2EDeviceDTO o){
        // A null argument is ignored, so nothing null enters the pool.
        if(o != null){
            // Clearing before pooling keeps one device's keys from leaking to the next borrower; a
            // returned instance must not be used afterwards.
            o.reset();
            e2eDeviceDTOPool.returnInstance(o);
        }
    }

    private void reset(){
        deviceID = null;
        accountID = null;
        deviceIMEI = null;
        identityKey = null;
        signatureKey = null;
        signPreKey = null;
        timeStamp = 0;
        description = null;
        otpKeys = null;
    }

    public static int getCurrentPoolSize(){
        return e2eDeviceDTOPool.getCurrentPoolSize();
    }

    private String deviceID;
    private String accountID;
    private String deviceIMEI;
    private String identityKey;
    private String signatureKey;
    private String signPreKey;
    private long timeStamp;
    private String description;
    private List<String> otpKeys;

    public static E2EDeviceDTO fromJson(String jsonString) throws Exception {
        return SerializerAndDeserializer.JacksonInstance.deserialize(jsonString, E2EDeviceDTO.class);
    }
}
