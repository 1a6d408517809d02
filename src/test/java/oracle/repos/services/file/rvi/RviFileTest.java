/*
 * Tests RviFile, which holds a folder's name, repository UUID, IRID and IVID plus child entries
 * for subfolders and files. save writes them to its filename, and the path constructor reads them
 * back. The helpers build entries and a saved file with one folder entry and one file entry. The
 * tests round-trip every field, replace and remove entries, keep unusual names, report the line
 * where malformed input fails, and run RviFile's main in a second JVM, which copies a file to a
 * sibling ending in .cpy.
 */
package oracle.repos.services.file.rvi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import oracle.repos.services.GID;
import oracle.repos.services.RID;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RviFileTest
{
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /**
    * Builds a folder or file entry from string IDs with a fixed timestamp, so the read-back can
    * compare the exact text.
    */
   private static RviChildEntry entry(boolean isFile, String name, String irid, String ivid,
                                     long crc, String status)
   {
      RviChildEntry e = new RviChildEntry(isFile);
      e.setName(name);
      e.setRID(new RID(irid, ivid));
      e.setCRC(crc);
      e.setTimeStamp("2026-12-17 10:00:00.0");
      e.setStatus(status);
      return e;
   }

   /**
    * Saves a file named .rvi with the folder entry src (status O) and the file entry a.txt, whose
    * CRC 4010250491 is above the int maximum 2147483647, so the read-back checks that the full
    * long survives.
    */
   private File written() throws Exception
   {
      File f = new File(tmp.getRoot(), ".rvi");
      RviFile rvi = new RviFile();
      rvi.setFilename(f.getPath());
      rvi.setName("proj");
      rvi.setReposUUID("uuid-1");
      rvi.setIRID(new GID("11"));
      rvi.setIVID(new GID("12"));
      rvi.addEntry(entry(false, "src", "21", "22", 0, "O"));
      rvi.addEntry(entry(true, "a.txt", "31", "32", 4010250491L, "I"));
      rvi.save();
      return f;
   }

   @Test
   public void entriesEditedAndWrittenBackAreReadAgain() throws Exception
   {
      RviFile rvi = new RviFile(written().getPath());
      assertEquals("proj", rvi.getName());
      assertEquals("uuid-1", rvi.getReposUUID());
      assertEquals(new GID("11"), rvi.getIRID());
      assertEquals(new GID("12"), rvi.getIVID());
      // Folder entries are looked up through the name-keyed table, file entries through findEntry.
      RviChildEntry dir = (RviChildEntry)rvi.getDirEntriesHashtable().get("src");
      assertFalse(dir.isFileEntry());
      assertEquals("O", dir.getStatus());
      RviChildEntry file = rvi.findEntry("a.txt");
      assertTrue(file.isFileEntry());
      assertEquals(4010250491L, file.getCRC());
      assertEquals(new GID("31"), file.getIRID());
      assertEquals(new GID("32"), file.getIVID());
      assertEquals("2026-12-17 10:00:00.0", file.getTimeStamp());

      rvi.removeEntry("src");
      // b.txt gets the version ID "0", which the later assertion shows is read back as null.
      rvi.addEntry(entry(true, "b.txt", "41", "0", 7, "N"));
      rvi.save();

      RviFile again = new RviFile(rvi.getFilename());
      // Removing src leaves no folder entries, while a.txt and the added b.txt make two file
      // entries.
      assertEquals(0, again.getDirEntries().size());
      Vector files = again.getFileEntries();
      assertEquals(2, files.size());
      RviChildEntry b = again.findEntry("b.txt");
      assertEquals(7, b.getCRC());
      // A version id of 0 is no id: it is written empty and read back as null.
      assertNull(b.getIVID());
      again.removeAllEntries();
      assertEquals(0, again.getAllEntries().size());
   }

   @Test
   public void addEntryReplacesByNameAndRefusesANamelessOne()
   {
      RviFile rvi = new RviFile();
      rvi.addEntry(entry(true, "a.txt", "1", "2", 1, "I"));
      rvi.addEntry(entry(true, "b.txt", "3", "4", 2, "I"));
      // A second entry with the name a.txt is accepted and replaces the first rather than adding a
      // third.
      assertTrue(rvi.addEntry(entry(true, "a.txt", "1", "5", 3, "O")));
      // A name made only of blanks counts as no name, so addEntry returns false and nothing is
      // added.
      assertFalse(rvi.addEntry(entry(true, "  ", "6", "7", 4, "O")));

      Vector all = rvi.getAllEntries();
      assertEquals(2, all.size());
      // The replacement moves to the end, in save order.
      assertEquals("b.txt", ((RviChildEntry)all.get(0)).getName());
      // CRC 3 shows that the replacing entry, not the first a.txt, is the one kept.
      assertEquals(3, rvi.findEntry("a.txt").getCRC());
      // Removing a name that is not present returns false.
      assertFalse(rvi.removeEntry("c.txt"));
   }

   @Test
   public void namesKeepHashesAndBlanksAndAnEntryPrintsWithoutMargin() throws Exception
   {
      RviFile rvi = new RviFile();
      rvi.setFilename(new File(tmp.getRoot(), ".rvi").getPath());
      // A # and a run of two blanks inside names must survive the save and the read unchanged.
      rvi.addEntry(entry(true, "h#1.txt", "1", "2", 1, "I"));
      rvi.addEntry(entry(true, "two  sp.txt", "3", "4", 2, "I"));
      rvi.save();

      RviFile again = new RviFile(rvi.getFilename());
      assertEquals(1, again.findEntry("h#1.txt").getCRC());
      assertEquals(2, again.findEntry("two  sp.txt").getCRC());
      // In a file, entries are indented, as the malformed inputs below show; toString starts
      // straight at the ReposName tag.
      assertTrue(again.findEntry("h#1.txt").toString().startsWith("<ReposName=h#1.txt>"));
   }

   /**
    * Writes the text to a new temporary file and expects reading it to throw a message with that
    * prefix; the message is also passed as the assertion text, so a failure shows it.
    */
   private void assertMalformed(String text, String expected) throws Exception
   {
      File f = tmp.newFile();
      Files.writeString(f.toPath(), text);
      try
      {
         new RviFile(f.getPath());
         fail("read a malformed file");
      }
      catch (Exception x)
      {
         assertTrue(x.getMessage(), x.getMessage().startsWith(expected));
      }
   }

   @Test
   public void aMalformedFileIsRefusedWithItsLine() throws Exception
   {
      assertMalformed("<\n  <ReposName=x>\n  <Bogus=1>\n>\n", "Unexpected tag found at line 3,");
      assertMalformed("<\n  <ReposFolderIRID=abc>\n>\n", "Invalid number format found at line 2,");
      assertMalformed("<\n  <ReposFiles:\n    <\n      <ReposCRC=1x>\n", "Invalid number format found at line 4,");
   }

   @Test
   public void mainCopiesAFileFromTheCommandLine() throws Exception
   {
      File f = written();
      // Starts the same java binary with the test's class path, sends its output to the test's
      // console, and expects exit code 0 and a .cpy copy identical to the saved file.
      Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                                     System.getProperty("java.class.path"),
                                     RviFile.class.getName(), f.getPath())
         .inheritIO().start();
      assertEquals(0, p.waitFor());
      File copy = new File(f.getPath() + ".cpy");
      assertEquals(Files.readString(f.toPath()), Files.readString(copy.toPath()));
   }
}
