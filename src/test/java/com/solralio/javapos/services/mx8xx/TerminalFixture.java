package com.solralio.javapos.services.mx8xx;

import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.solralio.javapos.services.ServiceInstanceFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;
import jpos.config.simple.SimpleEntry;
import jpos.loader.JposServiceLoader;

import sim.Mx8xxTerminal;

/**
 * A socat pty pair with the MX8xx stand-in on one end, and registry entries for the services on
 * the other end. The test is skipped where socat is missing.
 */
public class TerminalFixture implements AutoCloseable {

    final String port;
    final Mx8xxTerminal terminal;
    private final Process socat;
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private static int count = 0;

    public TerminalFixture() throws Exception {
        assumeTrue(new File("/usr/bin/socat").canExecute() || new File("/bin/socat").canExecute(), "socat is needed");
        // short names: the serial library's native code keeps port names in small buffers
        port = "/tmp/mx8xx-" + ProcessHandle.current().pid() + "-" + ++count;
        String term = port + "t";
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + term)
                .redirectErrorStream(true).start();
        for (int i = 0; i < 50 && !(new File(port).exists() && new File(term).exists()); i++) {
            Thread.sleep(100);
        }
        System.setProperty("gnu.io.rxtx.SerialPorts", port);
        terminal = new Mx8xxTerminal(term, new PrintStream(log, true));
        Thread reader = new Thread(terminal, "Mx8xxTerminal");
        reader.setDaemon(true);
        reader.start();
    }

    /** Registers an entry for the service class on this pty; props are name, value pairs. */
    public String register(String logicalName, Class<?> serviceClass, String... props) {
        JposEntryRegistry registry = JposServiceLoader.getManager().getEntryRegistry();
        JposEntry entry = new SimpleEntry(logicalName, JposServiceLoader.getManager().getRegPopulator());
        entry.addProperty(JposEntry.LOGICAL_NAME_PROP_NAME, logicalName);
        entry.addProperty(JposEntry.SI_FACTORY_CLASS_PROP_NAME, ServiceInstanceFactory.class.getName());
        entry.addProperty(JposEntry.SERVICE_CLASS_PROP_NAME, serviceClass.getName());
        entry.addProperty("portName", port);
        for (int i = 0; i < props.length; i += 2) {
            entry.addProperty(props[i], props[i + 1]);
        }
        registry.addJposEntry(logicalName, entry);
        return logicalName;
    }

    /** Waits until the stand-in has printed text, and returns what it printed. */
    public String await(String text) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (log.toString().contains(text)) {
                return log.toString();
            }
            Thread.sleep(50);
        }
        fail("The stand-in did not print " + text + ":\n" + log);
        return null;
    }

    /** What the stand-in printed so far. */
    public String log() {
        return log.toString();
    }

    /** A user's action on the terminal. */
    public void user(String line) throws IOException {
        terminal.action(line);
    }

    @Override
    public void close() throws Exception {
        socat.destroy();
        socat.waitFor();
    }
}
