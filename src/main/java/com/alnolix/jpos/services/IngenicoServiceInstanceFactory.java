package com.alnolix.jpos.services;

import java.io.File;
import java.lang.reflect.Constructor;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

import org.apache.log4j.Logger;

/**
 * This class creates the service instance named by the 'serviceClass'
 * property of a <code>JposEntry</code>, after checking the entry's
 * configuration properties.
 */
public final class IngenicoServiceInstanceFactory implements JposServiceInstanceFactory {
    static Class ingenicoServiceInstanceFactoryClass;

    private static Logger s_Logger = Logger
            .getLogger(ingenicoServiceInstanceFactoryClass == null ? (ingenicoServiceInstanceFactoryClass = classForName("com.alnolix.jpos.services.IngenicoServiceInstanceFactory"))
                    : ingenicoServiceInstanceFactoryClass);

    /**
     * Creates the JavaPOS service instance for the specified entry.
     *
     * @param logicalName the logical device name
     * @param entry       JPOS Entry object
     * @return the service instance
     * @exception JposException - any error that may occur
     */

    public JposServiceInstance createInstance(String logicalName, JposEntry entry)
            throws JposException {
        String strClass = null;
        JposServiceInstance service = null;

        // Check if serviceCLass exists.
        if (!entry.hasPropertyWithName("serviceClass")) {
            throw new JposException(JposConst.JPOS_E_NOSERVICE,
                    "The JposEntry does not contain the 'serviceClass' property");
        }

        // See if ConfigPath exists and is a directory */
        if (entry.hasPropertyWithName("ConfigPath")) {
            File f = new File((String) entry.getPropertyValue("ConfigPath"));
            if (!f.isDirectory()) {
                s_Logger.fatal("ConfigPath directory does not exist.");
                throw new JposException(JposConst.JPOS_E_FAILURE,
                        "ConfigPath directory does not exist.");
            }
        }

        // Check deviceBus property for a valid COM port.
        if (entry.hasPropertyWithName("deviceBus")) {
            // This is a substring test, so any deviceBus value containing "RS232" counts as serial
            // and needs portName.
            if (((String) entry.getPropertyValue("deviceBus")).lastIndexOf("RS232") != -1) {
                if (entry.hasPropertyWithName("portName")) {
                    String portName = (String) entry.getPropertyValue("portName");

                    int ret = -1;
                    // See if xml file has valid COM port
                    try {
                        ret = ConfigurationCheck.isCommPort(portName);
                    } catch (Exception e) {
                        throw new JposException(JposConst.JPOS_E_FAILURE,
                                "Could not determine if comm port exists");
                    }

                    // 2 means serial ports exist but none has this name. Any other value,
                    // including -1 for no ports at all, also stops creation.
                    switch (ret) {
                        case 1:
                            // portName exists!
                            break;
                        case 2:
                            s_Logger
                                    .fatal("Comm port specified by portName property does not exist");
                            throw new JposException(JposConst.JPOS_E_FAILURE,
                                    "Comm port specified by portName does not exist");
                        default:
                            s_Logger
                                    .fatal("Comm port specified by portName property does not exist");
                            throw new JposException(JposConst.JPOS_E_FAILURE,
                                    "No system comm ports exist");
                    }
                } else {
                    throw new JposException(JposConst.JPOS_E_FAILURE,
                            "No portName property specified");
                }
            } else {
                // Ethernet without HID needs port and ipaddress
                if (((String) entry.getPropertyValue("deviceBus"))
                        .lastIndexOf("HID") == -1
                        && ((String) entry.getPropertyValue("deviceBus")).lastIndexOf(
                        "Ethernet") != -1) {
                    // check for port and ipaddress
                    if (!entry.hasPropertyWithName("port")
                            || !entry.hasPropertyWithName("ipaddress")) {
                        s_Logger
                                .fatal("No port or ipaddress property in config file");
                        throw new JposException(JposConst.JPOS_E_FAILURE,
                                "No port/ipaddress specified");
                    }
                }
            }

            if (entry.hasPropertyWithName("timeOut")) {
                // The declared property type is compared by class name, so a timeOut given as a
                // String is rejected even if it holds digits.
                if (entry.getPropertyType("timeOut").getName().equalsIgnoreCase(
                        "java.lang.Integer")) {
                    // good type!
                } else {
                    throw new JposException(JposConst.JPOS_E_FAILURE,
                            "Property timeOut has invalid type");
                }
            }

            try {
                strClass = (String) entry.getPropertyValue("serviceClass");
            } catch (Exception ex) {
                s_Logger.fatal(ex.getMessage(), ex);
                throw new JposException(JposConst.JPOS_E_FAILURE, (String) entry
                        .getPropertyValue("serviceClass")
                        + " does not exist: ", ex);
            }

            try {
                Class control = Class.forName(strClass);
                // The parameter types come from the public constructor that takes two
                // parameters. newInstance always passes two arguments
                // (logicalName and entry).
                Constructor[] ctor = control.getConstructors();
                Class[] params = new Class[0];
                for (int i = 0; i < ctor.length; i++) {
                    if (ctor[i].getParameterTypes().length == 2) {
                        params = ctor[i].getParameterTypes();
                        break;
                    }
                }
                Constructor ctorsvc = control.getConstructor(params);
                service = (JposServiceInstance) ctorsvc.newInstance(new Object[]{
                        logicalName, entry});

                s_Logger.debug("Returning service instance.");
                if (params.length != 2)
                    throw new JposException(JposConst.JPOS_E_NOSERVICE,
                            "Could not find service object with proper parameter length");

            } catch (JposException ex_j) {
                s_Logger.fatal(ex_j.getMessage(), ex_j);
                throw new JposException(JposConst.JPOS_E_NOSERVICE, "Caught JposException: "
                        + "Could not create the service instance! ", ex_j);

            } catch (Exception ex) {
                s_Logger.fatal(ex.getMessage(), ex);
                throw new JposException(JposConst.JPOS_E_NOSERVICE,
                        "Could not create the service instance! ", ex);
            }
        }
        // No deviceBus property exception 
        else {
            // A missing deviceBus is the only case that reaches this branch. All the serial,
            // Ethernet and timeOut checks depend on it.
            s_Logger.fatal("deviceBus property does not exist in configuration file");
            throw new JposException(JposConst.JPOS_E_FAILURE, "No deviceBus property specified");
        }

        return service;
    }

    /**
     * Class.forName works the same as in Java2 but does not throw a
     * ClassNotFoundException.
     *
     * @param className The name of the class to load
     * @return The loaded Class
     */

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
