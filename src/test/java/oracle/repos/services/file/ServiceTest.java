/*
 * Tests a FileService on the repository that RepositoryTestCase sets up: console output when no
 * writer is given, refresh lists of checked-in files, path lookups through getSyncDetails, upload
 * CRCs, the commit frequency, and what remains after an upload fails part way. Two tests force a
 * failure by uploading two names that differ only in case, which the service reports as an SQL-1
 * error. They then inspect the repository to see what was committed and what was rolled back.
 */
package oracle.repos.services.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Vector;

import oracle.repos.services.GID;
import org.junit.Test;

/** The service's lifecycle and its helpers. */
public class ServiceTest extends RepositoryTestCase
{
   @Test
   public void aServiceWithoutAWriterPrintsToTheConsoleAndClosesTwice() throws Exception
   {
      // System.out is swapped for a buffer because the one-argument constructor prints there; the
      // finally block restores it even when an assertion fails.
      PrintStream stdout = System.out;
      ByteArrayOutputStream console = new ByteArrayOutputStream();
      System.setOut(new PrintStream(console, true));
      try
      {
         FileService fs = new FileService(m_conn);
         File src = folder();
         write(src, "a.txt", "alpha\n");
         // The boolean overload; one new file gives a result of size one.
         assertEquals(1, fs.uploadByName(src.getPath(), null, "proj", null, null,
                                         true, false, false).size());
         // Closed twice to show that a second close does not throw.
         fs.close();
         fs.close();
      }
      finally
      {
         System.setOut(stdout);
      }
      assertTrue(console.toString().contains("Creating proj"));
   }

   @Test
   public void theRefreshListHoldsTheCheckedInFiles() throws Exception
   {
      Vector files = upload("proj", "a.txt", "a\n", "b.txt", "b\n", "sub/c.txt", "c\n");
      // Checks in a.txt and sub/c.txt but not b.txt, so only those two can appear in the lists
      // below.
      m_repo.checkIn(id(irid(files, "a.txt")));
      m_repo.checkIn(id(irid(files, "c.txt")));

      // The last argument chooses recursion: true reaches sub/c.txt for a count of 2, and false
      // lists only the top-level a.txt.
      Vector all = m_fs.getCORefreshList(null, null, "proj", null, true);
      assertEquals(2, all.size());
      assertEquals("I", named(all, "c.txt").strStatus);
      Vector top = m_fs.getCORefreshList(null, null, "proj", null, false);
      assertEquals(1, top.size());
      assertEquals(irid(files, "a.txt"), named(top, "a.txt").rid.getIRID());
      try
      {
         // An unknown repository path throws, with the path in the wrapped CWException message.
         m_fs.getCORefreshList(null, null, "nowhere", null, true);
         fail("listed an unknown path");
      }
      catch (FileServiceException fsx)
      {
         assertEquals("CDR-14005: nowhere", fsx.getCWException().getMessage());
      }
   }

   @Test
   public void syncDetailsOfANestedPath() throws Exception
   {
      upload("proj", "sub/deeper/d.txt", "d\n");
      String path = "proj" + File.separator + "sub" + File.separator + "deeper";
      FileServiceNfo nfo = new FileServiceNfo();

      // Returns the IRID of the root folder named by the second argument, and fills nfo for the
      // full nested path.
      GID root = m_fs.getSyncDetails(path, "proj", nfo);

      assertEquals(Create.folder("proj", null, m_conn).rid.getIRID(), root);
      assertEquals(path, nfo.strReposPath);
      // strName holds the last path piece, including its leading separator.
      assertEquals(File.separator + "deeper", nfo.strName);
      assertEquals("N", nfo.strStatus);
      assertEquals("N", nfo.strKind);
      FileServiceNfo none = new FileServiceNfo();
      // A missing leaf still yields the root's IRID but leaves rid null; an unknown root gives
      // null.
      assertEquals(root, m_fs.getSyncDetails("proj" + File.separator + "nowhere", "proj", none));
      assertNull(none.rid);
      assertNull(m_fs.getSyncDetails("nowhere", "nowhere", none));
   }

   @Test
   public void theFileCRCIsTheOneStoredAtUpload() throws Exception
   {
      File src = folder();
      File f = write(src, "a.txt", "line\r\nline\n");
      Vector files = m_fs.uploadByName(src.getPath(), null, "proj", null, null,
                                       true, false, false);
      // The CRC stored at upload matches the one computed from the file. CRLF and LF forms of the
      // same text give equal CRCs, so line endings do not change it.
      assertEquals(named(files, "a.txt").crc, m_fs.getFileCRC(f));
      assertEquals(m_fs.getFileCRC(write(src, "b.txt", "line\nline\n")), m_fs.getFileCRC(f));
   }

   @Test
   public void theCommitFrequencyIsSetOrStored() throws Exception
   {
      m_fs.setCommitFreq(3);
      assertEquals(3, m_fs.getCommitFreq());
      // Zero is not kept as a frequency; the getter falls back to 10.
      m_fs.setCommitFreq(0);
      assertEquals(10, m_fs.getCommitFreq());

      System.setProperty("oracle.home", folder().getPath());
      try
      {
         // Hands oracle.home to jrnfs, which keeps the stored frequency there.
         ReposFolderMapping.getAllFolderMappings("uuid", new GID("1"));
         // Stored after the mapping call has passed on this temporary home. A new service built
         // with no writer then reads 7 as its frequency.
         assertTrue(FileService.setStoredCommitFreq(7));
         FileService fs = new FileService(m_conn, null);
         assertEquals(7, fs.getCommitFreq());
         fs.close();
      }
      finally
      {
         System.clearProperty("oracle.home");
      }
   }

   @Test
   public void aFileRefusedByACheckedInFolderDoesNotStopTheCommits() throws Exception
   {
      upload("proj", "sub/keep.txt", "k\n");
      // Checks in proj so that refused.txt meets a checked-in folder. A frequency of 1 keeps the
      // work done before the failure, which the download of sub checks: keep.txt plus one of the
      // two same-named files.
      m_repo.checkIn(id(folderID("proj")));
      m_fs.setCommitFreq(1);
      File src = folder();
      write(src, "refused.txt", "r\n");
      write(src, "sub/x.txt", "x\n");
      write(src, "sub/X.txt", "X\n");
      try
      {
         m_fs.uploadByName(src.getPath(), null, "proj", null, null,
                           FileService.FS_ADD_NEW_FILES | FileService.FS_RECURSE);
         fail("uploaded two files of the same name");
      }
      catch (FileServiceException fsx)
      {
         // The case clash between x.txt and X.txt surfaces as an SQL-1 error.
         assertTrue(fsx.getCWException().getMessage().startsWith("SQL-1: "));
      }
      // The first of x.txt and X.txt was committed before the second failed.
      assertEquals(2, download("proj" + File.separator + "sub").list().length);
   }

   @Test
   public void anUploadThatFailsPartWayLeavesNothingBehind() throws Exception
   {
      File src = folder();
      write(src, "a.txt", "a\n");
      write(src, "A.txt", "A\n");
      // Twice: an aborted activity must not keep the next one from being aborted too.
      for (int i = 0; i < 2; i++)
      {
         try
         {
            m_fs.uploadByName(src.getPath(), null, "proj" + File.separator + "new", null, null,
                              true, false, false);
            fail("uploaded two files of the same name");
         }
         catch (FileServiceException fsx)
         {
            assertTrue(fsx.getCWException().getMessage(),
                       fsx.getCWException().getMessage().startsWith("SQL-1: "));
         }
         // After each failure proj itself must not exist, so the folders made for the upload were
         // rolled back as well.
         assertNull("try " + i, m_fs.getSyncDetails("proj", "proj", new FileServiceNfo()));
      }
   }
}
