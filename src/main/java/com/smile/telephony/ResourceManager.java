package com.smile.telephony;

import com.smile.telephony.sip.SipDevice;

import java.util.Vector;

/**
 * The ports of the application and their drivers. Port types register their ports with
 * addPort: SipDevice.createPorts adds the SIP channels, the phone layer adds its lines. A
 * ResourceManager makes sure the SIP channels exist and gives the drivers of all ports.
 */
public class ResourceManager {

    private static final Vector drivers = new Vector();

    private String name;

    public ResourceManager(String name) {
        this.name = name;
        SipDevice.createPorts(SipDevice.DEFAULT_PORTS);
    }

    public String getName() {
        return name;
    }

    /**
     * Register a port; it gets a driver
     *
     * @return the driver of the port
     */
    public static CTIPort addPort(Port port) {
        synchronized (drivers) {
            if (port.driver != null && drivers.contains(port.driver)) {
                return port.driver;
            }
            CTIPort driver = new CTIPort(port);
            drivers.addElement(driver);
            return driver;
        }
    }

    public static void removePort(Port port) {
        synchronized (drivers) {
            drivers.removeElement(port.driver);
        }
    }

    /**
     * @return the drivers of all ports in the order they were added, or null when there are none
     */
    public CTIPort[] getPortDrivers() {
        synchronized (drivers) {
            if (drivers.isEmpty()) {
                return null;
            }
            CTIPort[] array = new CTIPort[drivers.size()];
            drivers.copyInto(array);
            return array;
        }
    }

    /**
     * @return the driver of the port with the name, or null
     */
    public CTIPort getPortByName(String name) {
        return findPort(name);
    }

    static CTIPort findPort(String name) {
        if (name == null) {
            return null;
        }
        synchronized (drivers) {
            for (int i = 0; i < drivers.size(); i++) {
                CTIPort d = (CTIPort) drivers.elementAt(i);
                if (name.equals(d.getPortName())) {
                    return d;
                }
            }
        }
        return null;
    }

    /**
     * Reserve a free network port for an outgoing call
     *
     * @return its driver, or null when all are busy
     */
    static CTIPort reserveExternalPort(CTIPort requester) {
        synchronized (drivers) {
            for (int i = 0; i < drivers.size(); i++) {
                CTIPort d = (CTIPort) drivers.elementAt(i);
                if (d != requester && d.getPort().isExternal() && d.reserve()) {
                    return d;
                }
            }
        }
        return null;
    }

    /**
     * Wake the ports that wait for calls, so that they look for a new one
     */
    public void notifyWaitingPorts() {
        wakeAll();
    }

    static void wakeAll() {
        Object[] array;
        synchronized (drivers) {
            array = drivers.toArray();
        }
        for (int i = 0; i < array.length; i++) {
            ((CTIPort) array[i]).wakeUp();
        }
    }
}
