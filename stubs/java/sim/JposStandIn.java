package sim;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;
import jpos.services.EventCallbacks;

/**
 * Base of the stand-in JavaPOS device services for devices that can't be had here (MicrReader, the check reader;
 * ReceiptPrinter). A jpos.xml entry names {@code sim.JposStandIn$Factory} as its factory and the device class as
 * its serviceClass; the service handed to the control is a proxy of the device's JavaPOS service interface (version
 * 1.2), so a device holds only what it does: a call goes to the device's public method of the same name and
 * parameters, else a getX or setX reads or writes the property X, else it is refused (JPOS_E_ILLEGAL). Events are
 * queued and delivered, the device's properties set just before, while DataEventEnabled is true; each delivery
 * clears it, as the JavaPOS rules for input devices say.
 */
public abstract class JposStandIn implements InvocationHandler {

    /** The factory of the jpos.xml entries: makes the entry's serviceClass, a JposStandIn, and its proxy. */
    public static class Factory implements JposServiceInstanceFactory {
        public JposServiceInstance createInstance(String logicalName, JposEntry entry) throws JposException {
            try {
                JposStandIn device = (JposStandIn) Class.forName((String) entry.getPropertyValue("serviceClass"))
                        .getConstructor().newInstance();
                return (JposServiceInstance) Proxy.newProxyInstance(JposStandIn.class.getClassLoader(),
                        new Class<?>[] {device.serviceInterface(), JposServiceInstance.class}, device);
            } catch (Exception e) {
                throw new JposException(JposConst.JPOS_E_NOSERVICE, "Could not create the stand-in service", e);
            }
        }
    }

    protected final Map<String, Object> properties = new HashMap<>();
    private final Queue<Runnable> events = new ArrayDeque<>();
    protected EventCallbacks callbacks;

    protected JposStandIn(String description) {
        properties.put("DeviceServiceVersion", 1002000);
        properties.put("DeviceServiceDescription", description);
        properties.put("PhysicalDeviceDescription", description);
        properties.put("PhysicalDeviceName", getClass().getSimpleName());
        properties.put("State", JposConst.JPOS_S_CLOSED);
    }

    /** The JavaPOS service interface the device's proxy implements. */
    protected abstract Class<?> serviceInterface();

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        Object[] values = args == null ? new Object[0] : args;
        try {
            return getClass().getMethod(name, method.getParameterTypes()).invoke(this, values);
        } catch (NoSuchMethodException e) {
            // not the device's own: a property, or refused
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        if (name.startsWith("get") && values.length == 0) {
            Object value = properties.get(name.substring(3));
            Class<?> type = method.getReturnType();
            return value != null || !type.isPrimitive() ? value : type == boolean.class ? Boolean.FALSE : 0;
        }
        if (name.startsWith("set") && values.length == 1) {
            properties.put(name.substring(3), values[0]);
            return null;
        }
        throw new JposException(JposConst.JPOS_E_ILLEGAL, name + " is not supported by this stand-in");
    }

    public void open(String logicalName, EventCallbacks callbacks) throws JposException {
        this.callbacks = callbacks;
        properties.put("State", JposConst.JPOS_S_IDLE);
    }

    public void claim(int timeout) {
        properties.put("Claimed", true);
    }

    public void setDeviceEnabled(boolean enabled) throws JposException {
        if (!is("Claimed")) {
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "The device is not claimed");
        }
        properties.put("DeviceEnabled", enabled);
    }

    public void release() {
        properties.put("DeviceEnabled", false);
        properties.put("Claimed", false);
    }

    public void close() {
        release();
        events.clear();
        properties.put("State", JposConst.JPOS_S_CLOSED);
    }

    public void deleteInstance() {
    }

    public synchronized void setDataEventEnabled(boolean enabled) {
        properties.put("DataEventEnabled", enabled);
        deliver();
    }

    /** Refuses a device operation while the device is not enabled. */
    protected void checkEnabled() throws JposException {
        if (!is("DeviceEnabled")) {
            throw new JposException(JposConst.JPOS_E_DISABLED, "The device is not enabled");
        }
    }

    /** Queues an event; it runs (sets the properties, fires the event) when it is delivered. */
    protected synchronized void queue(Runnable event) {
        events.add(event);
        properties.put("DataCount", events.size());
        deliver();
    }

    private void deliver() {
        while (is("DataEventEnabled") && !events.isEmpty()) {
            properties.put("DataEventEnabled", false);
            properties.put("DataCount", events.size() - 1);
            events.remove().run();
        }
    }

    private boolean is(String property) {
        return Boolean.TRUE.equals(properties.get(property));
    }
}
