/*
 * Builds repository folders and files through Create against the repository set up by
 * RepositoryTestCase, then finds them again with getSyncDetails to check that the ids match.
 * Nested paths are split on File.separator, and segments that already exist are reused. A file
 * needs a parent folder id and a name that is unique in that folder regardless of case.
 */
package oracle.repos.services.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.sql.SQLException;

import oracle.repos.services.GID;

import org.junit.Test;

/** Create.folder, Create.file and what their FileServiceNfo tells. */
public class CreateTest extends RepositoryTestCase
{
   private static final String SEP = File.separator;

   @Test
   public void aNestedPathIsMadeSegmentBySegment() throws Exception
   {
      // Three segments are made; the returned info describes only the last one, the new folder
      // "c".
      FileServiceNfo leaf = Create.folder("a" + SEP + "b" + SEP + "c", null, m_conn);
      assertEquals("c", leaf.strName);
      assertEquals("N", leaf.strStatus);
      assertTrue(leaf.flg(FileServiceNfo.FSNFO_IS_FOL));

      FileServiceNfo found = new FileServiceNfo();
      // getSyncDetails resolves the path below the root "a" and fills found, which must carry the
      // same IRID as the folder just made.
      m_fs.getSyncDetails("a" + SEP + "b" + SEP + "c", "a", found);
      assertEquals(leaf.rid.getIRID(), found.rid.getIRID());
   }

   @Test
   public void aPathThatPartlyExistsReusesItsFolders() throws Exception
   {
      // A leading separator gives the same folders as a relative path, as the later lookups from
      // "a" show.
      FileServiceNfo b = Create.folder(SEP + "a" + SEP + "b", null, m_conn);
      FileServiceNfo d = Create.folder("a" + SEP + "b" + SEP + "d", null, m_conn);
      // A trailing separator is ignored, and because a/b exists its IRID comes back rather than
      // that of a new folder.
      FileServiceNfo again = Create.folder("a" + SEP + "b" + SEP, null, m_conn);

      assertEquals(b.rid.getIRID(), again.rid.getIRID());
      FileServiceNfo found = new FileServiceNfo();
      GID root = m_fs.getSyncDetails("a" + SEP + "b" + SEP + "d", "a", found);
      assertEquals(d.rid.getIRID(), found.rid.getIRID());
      // The GID returned by getSyncDetails is the IRID of folder "a", the root passed to the
      // lookup.
      assertEquals(root, Create.folder("a", null, m_conn).rid.getIRID());
   }

   @Test
   public void aFileIsMadeInAFolderOnce() throws Exception
   {
      FileServiceNfo folder = Create.folder("proj", null, m_conn);
      FileServiceNfo file = Create.file("a.txt", folder.rid.getIRID(), m_conn.getConnection());
      assertEquals("a.txt", file.strName);
      assertEquals("C", file.strKind);
      assertEquals("N", file.strStatus);
      assertFalse(file.flg(FileServiceNfo.FSNFO_IS_FOL));
      // A new file has kind "C", status "N" and neither the folder flag nor the file flag set.
      assertFalse(file.flg(FileServiceNfo.FSNFO_IS_FILE));
      // Without a parent folder no file is made and null comes back.
      assertNull(Create.file("b.txt", null, m_conn.getConnection()));

      try
      {
         // Names clash regardless of case, so "A.TXT" collides with "a.txt" and the repository
         // raises an SQLException with error code 1.
         Create.file("A.TXT", folder.rid.getIRID(), m_conn.getConnection());
         throw new AssertionError("made a second file of the same name");
      }
      catch (SQLException sx)
      {
         assertEquals(1, sx.getErrorCode());
      }
   }

   @Test
   public void displayValuesPrintsTheInformation() throws Exception
   {
      FileServiceNfo folder = Create.folder("proj", null, m_conn);
      PrintStream stdout = System.out;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // displayValues prints to System.out, so the stream is swapped for the call and restored in
      // finally even if the call throws.
      System.setOut(new PrintStream(out, true));
      try
      {
         folder.displayValues();
      }
      finally
      {
         System.setOut(stdout);
      }
      assertTrue(out.toString().contains("NFO: name         = proj"));
      assertTrue(out.toString().contains("NFO: rid          = " + folder.rid));
   }
}
