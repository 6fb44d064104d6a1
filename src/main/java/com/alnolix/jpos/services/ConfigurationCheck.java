/*
 * Looks up a port name among the ports the javax.comm library reports: 1 when a serial port has
 * that name, 2 when ports exist but none matches, -1 when the library lists none.
 */
package com.alnolix.jpos.services;

import java.util.Enumeration;
import java.util.Vector;

import javax.comm.CommPortIdentifier;

class ConfigurationCheck {
    /**
     * Return codes:
     * 1 = valid comport
     * 2 = invalid comport
     * -1 = no comm ports found
     *
     * @param port  string representing com number format COMx
     * @return integer return code
     */
    public static int isCommPort (String port) {

        int returnValue;

        Enumeration      portList;
        Vector           ports = new Vector();
        CommPortIdentifier portId;

        String portName = port;

        portList = CommPortIdentifier.getPortIdentifiers();
        while (portList.hasMoreElements()) {
            portId = (CommPortIdentifier) portList.nextElement();
            ports.add(portId);
        }

        // Every port type counts toward emptiness, so a system with only parallel ports returns 2,
        // not -1.
        if (ports.isEmpty()){
            returnValue =  -1;
        }
        else {
            returnValue = 2;

            Enumeration pList = ports.elements();
            while (pList.hasMoreElements()) {
                portId = (CommPortIdentifier) pList.nextElement();
                if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL){
                    // The match is exact and case-sensitive, so "com1" does not match "COM1".
                    if (portId.getName().equals(portName)) {
                        returnValue = 1;
                        break;
                    }
                }
            }
        }

        return returnValue;
    }
}
