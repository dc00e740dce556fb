package com.veltebex.vphone.inter;

import com.veltebex.vphone.entity.VideoDeviceEntity;

import java.util.HashMap;
import java.util.Map;

/**
 * The video door stations the module has been connected with, keyed by the time of the connection.
 */
public class DeviceManager {
    private static final DeviceManager instance = new DeviceManager();
    private final Map<Long, VideoDeviceEntity> devices = new HashMap<>();

    public static DeviceManager getInstance() {
        return instance;
    }

    public synchronized void addDevice(long connTime, VideoDeviceEntity device) {
        devices.put(connTime, device);
    }

    /**
     * null when no station was connected at that time.
     */
    public synchronized VideoDeviceEntity getDevice(long connTime) {
        return devices.get(connTime);
    }
}
