package oracle.repos.services.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

/** The service's lifecycle and its helpers. */
public class ServiceTest extends RepositoryTestCase
{
   @Test
   public void aServiceWithoutAWriterPrintsToTheConsoleAndClosesTwice() throws Exception
   {
      PrintStream stdout = System.out;
      ByteArrayOutputStream console = new ByteArrayOutputStream();
      System.setOut(new PrintStream(console, true));
      try
      {
         FileService fs = new FileService(m_conn);
         File src = folder();
         write(src, "a.txt", "alpha\n");
         assertEquals(1, fs.uploadByName(src.getPath(), null, "proj", null, null,
                                         true, false, false).size());
         fs.close();
         fs.close();
      }
      finally
      {
         System.setOut(stdout);
      }
      assertTrue(console.toString().contains("Creating proj"));
   }
}
