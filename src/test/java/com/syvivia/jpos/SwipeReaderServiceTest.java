package com.syvivia.jpos;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import jpos.JposConst;
import jpos.JposException;
import jpos.MSR;
import jpos.MSRConst;
import jpos.config.JposEntry;
import jpos.config.simple.SimpleEntry;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.loader.JposServiceLoader;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The serial swipe reader service through jpos.MSR, over a socat pty pair: the test writes the reader's
 * line into one end, the service reads the other end.
 */
class SwipeReaderServiceTest
{
   static final String LOGICAL_NAME = "SwipeReaderServiceTest";
   static final String TRACK1 = "%B4266841088889999^DOE JR/JOHN Q.MR^0809101100001100000000046000000?";
   static final String TRACK2 = ";4266841088889999=080910110000046?";

   @TempDir
   static Path dir;
   static Process socat;
   static Path readerEnd;
   static String oldPorts;
   static MSR msr;
   static final BlockingQueue<JposEvent> events = new LinkedBlockingQueue<>();

   @BeforeAll
   static void openOverPty() throws Exception
   {
      assumeTrue(Stream.of(System.getenv("PATH").split(File.pathSeparator))
         .anyMatch(d -> Files.isExecutable(Path.of(d, "socat"))), "socat is not installed");
      // gnu.io locks a port by its base name, so the name is unique per run.
      Path port = dir.resolve("ttyMSR" + ProcessHandle.current().pid());
      readerEnd = dir.resolve("ttyMSRreader");
      socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + readerEnd)
         .redirectErrorStream(true).start();
      for (int i = 0; i < 100 && !(Files.exists(port) && Files.exists(readerEnd)); i++)
         Thread.sleep(50);

      oldPorts = System.setProperty("gnu.io.rxtx.SerialPorts", port.toString());
      JposEntry entry = new SimpleEntry();
      entry.addProperty("logicalName", LOGICAL_NAME);
      entry.addProperty("serviceInstanceFactoryClass", CommonServiceInstanceFactory.class.getName());
      entry.addProperty("serviceClass", SwipeReaderService.class.getName());
      entry.addProperty("SerialPort.name", port.toString());
      JposServiceLoader.getManager().getEntryRegistry().addJposEntry(entry);

      msr = new MSR();
      msr.addDataListener(events::add);
      msr.addErrorListener(events::add);
      msr.open(LOGICAL_NAME);
      msr.claim(1000);
      msr.setDeviceEnabled(true);
      msr.setDataEventEnabled(true);
   }

   @AfterAll
   static void closeAll() throws Exception
   {
      if (msr != null)
      {
         msr.release();
         msr.close();
         JposServiceLoader.getManager().getEntryRegistry().removeJposEntry(LOGICAL_NAME);
      }
      if (oldPorts == null)
         System.clearProperty("gnu.io.rxtx.SerialPorts");
      else
         System.setProperty("gnu.io.rxtx.SerialPorts", oldPorts);
      if (socat != null) {
         socat.destroy();
         socat.waitFor(); // socat removes its links as it ends: before the temp folder is cleaned up
      }
   }

   @BeforeEach
   void clearEvents()
   {
      events.clear();
   }

   static JposEvent swipe(String line) throws Exception
   {
      msr.setDataEventEnabled(true); // a delivered DataEvent turns it off
      try (FileOutputStream out = new FileOutputStream(readerEnd.toFile()))
      {
         out.write((line + "\r").getBytes(StandardCharsets.US_ASCII));
      }
      JposEvent event = events.poll(10, TimeUnit.SECONDS);
      if (event == null)
         throw new IOException("no event for " + line);
      return event;
   }

   @Test
   void swipeGivesDataEventWithParsedCard() throws Exception
   {
      DataEvent event = assertInstanceOf(DataEvent.class, swipe(TRACK1 + TRACK2));

      // without sentinels the tracks lose their start and end characters
      assertEquals((TRACK2.length() - 2) << 8 | (TRACK1.length() - 2), event.getStatus());
      assertEquals(TRACK1.substring(1, TRACK1.length() - 1), new String(msr.getTrack1Data()));
      assertEquals(TRACK2.substring(1, TRACK2.length() - 1), new String(msr.getTrack2Data()));
      assertEquals(0, msr.getTrack3Data().length);
      assertEquals("4266841088889999", msr.getAccountNumber());
      assertEquals("0809", msr.getExpirationDate());
      assertEquals("101", msr.getServiceCode());
      assertEquals("JOHN", msr.getFirstName());
      assertEquals("Q", msr.getMiddleInitial());
      assertEquals("DOE", msr.getSurname());
      assertEquals("JR", msr.getSuffix());
      assertEquals("MR", msr.getTitle());
      assertEquals("100001100000000046000000", new String(msr.getTrack1DiscretionaryData()));
      assertEquals("10000046", new String(msr.getTrack2DiscretionaryData()));
   }

   @Test
   void garbledLineGivesErrorEvent() throws Exception
   {
      ErrorEvent event = assertInstanceOf(ErrorEvent.class, swipe("garbage"));

      assertEquals(JposConst.JPOS_E_FAILURE, event.getErrorCode());
      assertEquals(JposConst.JPOS_EL_INPUT, event.getErrorLocus());
   }

   @Test
   void tracksToReadLeavesOtherTracksEmpty() throws Exception
   {
      msr.setTracksToRead(MSRConst.MSR_TR_2);
      try
      {
         assertInstanceOf(DataEvent.class, swipe(TRACK1 + TRACK2));

         assertEquals(MSRConst.MSR_TR_2, msr.getTracksToRead());
         assertArrayEquals(new byte[0], msr.getTrack1Data());
         assertEquals("", msr.getSurname());
         assertEquals("4266841088889999", msr.getAccountNumber());
         assertEquals("0809", msr.getExpirationDate());
      }
      finally
      {
         msr.setTracksToRead(MSRConst.MSR_TR_1_2_3);
      }
   }

   @Test
   void closedServiceReportsClosed() throws Exception
   {
      // the port is listed only while no one holds it
      msr.release();
      try
      {
         SwipeReaderService service = new SwipeReaderService();
         service.open(LOGICAL_NAME, null);
         service.close();

         JposException e = assertThrows(JposException.class, service::getClaimed);
         assertEquals(JposConst.JPOS_E_CLOSED, e.getErrorCode());
      }
      finally
      {
         msr.claim(1000);
         msr.setDeviceEnabled(true);
      }
   }

   @Test
   void openWithoutEntryTakesDefaultPort()
   {
      // no entry: the bundle has no SerialPort.* settings, so the default port COM1 is looked for
      JposException e = assertThrows(JposException.class,
         () -> new SwipeReaderService().open("no such entry", null));
      assertEquals(JposConst.JPOS_E_FAILURE, e.getErrorCode());
      assertEquals("No serial port named COM1", e.getMessage());
   }
}
