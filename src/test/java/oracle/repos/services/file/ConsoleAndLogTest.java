/*
 * Checks the console and log helpers FSOut and Dbg by swapping System.out for an in-memory buffer
 * before each test and restoring it afterwards. FSOut's writer and Dbg's level are static, so the
 * teardown also stops the writer and sets the level back to 1; without that, one test's setup
 * would carry into the next.
 */
package oracle.repos.services.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.sql.DriverManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConsoleAndLogTest
{
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /**
    * Kept so that restoreConsole can put the real stream back.
    */
   private final PrintStream m_stdout = System.out;
   private final ByteArrayOutputStream m_console = new ByteArrayOutputStream();

   @Before
   public void captureConsole()
   {
      // Autoflush is on, so everything printed is already in m_console when the assertions read
      // it.
      System.setOut(new PrintStream(m_console, true));
   }

   @After
   public void restoreConsole()
   {
      System.setOut(m_stdout);
      FSOut.stopUsingWriter();
      Dbg.debugLevel(1);
   }

   private static String lines(String... lines)
   {
      // Joins with the platform separator because println ends each line that way; a trailing ""
      // argument adds the final separator.
      return String.join(System.lineSeparator(), lines);
   }

   @Test
   public void fsOutCopiesTheConsoleToTheWriterUntilStopped() throws Exception
   {
      StringWriter log = new StringWriter();
      BufferedWriter writer = new BufferedWriter(log);
      FSOut.useWriter(writer);
      FSOut.println("first");
      FSOut.print("second");
      FSOut.stopUsingWriter();
      FSOut.println(" only on the console");
      writer.flush();

      // Only what was printed while the writer was in use reaches it, and "second" was printed
      // without a line end, so the log ends right after it.
      assertEquals(lines("first", "second"), log.toString());
      assertEquals(lines("first", "second only on the console", ""), m_console.toString());
   }

   @Test
   public void dbgPrintsFromItsLevelUpAndRoutesDriverLogging()
   {
      // At the level the teardown leaves, a level-0 message is dropped while the one-argument form
      // prints; at level 2 that form is dropped too.
      Dbg.out(0, "hidden");
      Dbg.out("shown");
      Dbg.debugLevel(0);
      Dbg.out(0, "now shown");
      // Lowering the level to 0 also installs a JDBC driver log writer, and raising it to 2
      // removes it again.
      assertNotNull(DriverManager.getLogWriter());
      Dbg.debugLevel(2);
      Dbg.out("hidden again");
      assertNull(DriverManager.getLogWriter());

      assertEquals(lines("shown", "now shown", ""), m_console.toString());
   }

   @Test
   public void dbgAppendsEntriesToFileServiceLog() throws Exception
   {
      Dbg.createLogFile(tmp.getRoot().getPath());
      Dbg.addToLog("one");
      Dbg.addToLog("two");
      File log = new File(tmp.getRoot(), "FileService.log");
      // Each entry is appended to FileService.log in the folder given to createLogFile, followed
      // by '#'.
      assertEquals("one#two#", Files.readString(log.toPath()));
   }
}
