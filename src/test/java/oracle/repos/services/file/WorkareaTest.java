/*
 * Tests FileService.synchronize on workarea 900, which maps the repository folders proj and docs
 * to wa/proj and wa/docs under the temporary root and leaves a third folder, other, unmapped.
 * Before each test the files are uploaded and both mappings are set. The tests then synchronize
 * the whole workarea, one path below a mapping, a list of file IDs or a single ID. They check
 * which files are written, their line endings, and the CDR-3003, CDR-3030 and CDR-3035 errors.
 */
package oracle.repos.services.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import oracle.repos.services.GID;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Synchronizing a workarea through its folder mappings, whole, by path and by file ID. */
public class WorkareaTest extends RepositoryTestCase
{
   /**
    * Workarea ID that every mapping and sync call below uses; 901 serves as a workarea with no
    * mappings.
    */
   private static final GID WA = new GID("900");
   /**
    * Paths handed to synchronize are joined with the platform separator, not a slash.
    */
   private static final String SEP = File.separator;

   private String m_uuid;
   private Vector m_proj;
   private Vector m_docs;
   private File m_projDir;
   private File m_docsDir;

   @Before
   public void mapProjAndDocs() throws Exception
   {
      System.setProperty("oracle.home", folder().getPath());
      m_uuid = m_conn.getUID();
      // a.txt is stored with a CRLF ending, so a sync that keeps the stored bytes leaves "a\r\n"
      // on disk.
      m_proj = upload("proj", "a.txt", "a\r\n", "src/s.txt", "s\n", "src/t.txt", "t\n");
      m_docs = upload("docs", "d.txt", "d\n");
      upload("other", "o.txt", "o\n");
      m_projDir = new File(tmp.getRoot(), "wa/proj");
      m_docsDir = new File(tmp.getRoot(), "wa/docs");
      // docs comes first, so its format must not carry over to proj.
      ReposFolderMapping.setMapping(folderID("docs"), m_docsDir.getPath(), m_uuid, WA, "docs",
                                    0x10);
      ReposFolderMapping.setMapping(folderID("proj"), m_projDir.getPath(), m_uuid, WA, "proj", 0);
   }

   @After
   public void clearOracleHome()
   {
      // Cleared so that the oracle.home set for this test does not reach later tests.
      System.clearProperty("oracle.home");
   }

   @Test
   public void everyMappedFolderIsSynchronized() throws Exception
   {
      Vector result = m_fs.synchronize(m_uuid, WA, null, null, true, false, false);

      // Four results: the three proj files a.txt, src/s.txt and src/t.txt plus docs' d.txt;
      // other.txt is not counted because its folder is unmapped.
      assertEquals(4, result.size());
      assertEquals("a\r\n", read(m_projDir, "a.txt"));
      assertEquals("s\n", read(m_projDir, "src/s.txt"));
      // The docs mapping asks for the Windows text format.
      assertEquals("d\r\n", read(m_docsDir, "d.txt"));
      assertFalse(new File(tmp.getRoot(), "wa/other").exists());
   }

   @Test
   public void onePathBelowAMappedFolderIsSynchronized() throws Exception
   {
      // Only the two files under proj/src come back, and the Windows format turns "s\n" into
      // "s\r\n"; a.txt sits above the path and is not written.
      Vector result = m_fs.synchronize(m_uuid, WA, "proj" + SEP + "src", null,
                                       FileService.FS_WIN_TXT_FORMAT);

      assertEquals(2, result.size());
      assertEquals("s\r\n", read(m_projDir, "src/s.txt"));
      assertFalse(new File(m_projDir, "a.txt").exists());

      // The caller's format wins over the mapping's.
      m_fs.synchronize(m_uuid, WA, "docs", null, FileService.FS_UNX_TXT_FORMAT);
      assertEquals("d\n", read(m_docsDir, "d.txt"));
      try
      {
         // A path that no mapping covers is refused with CDR-3003 naming that path.
         m_fs.synchronize(m_uuid, WA, "other", null, 0);
         fail("synchronized an unmapped folder");
      }
      catch (FileServiceException fsx)
      {
         assertEquals("CDR-3003: other", fsx.getCWException().getMessage());
      }
   }

   @Test
   public void aMappingToADeletedFolderIsRemoved() throws Exception
   {
      GID docs = folderID("docs");
      m_repo.delete(id(docs));

      // The sync drops the mapping whose folder no longer exists and keeps the proj one, so one
      // mapping remains and d.txt is never written.
      m_fs.synchronize(m_uuid, WA, null, null, 0);

      assertNull(ReposFolderMapping.getMapping(docs, m_uuid, WA));
      assertEquals(1, ReposFolderMapping.getAllFolderMappings(m_uuid, WA).length);
      assertFalse(new File(m_docsDir, "d.txt").exists());
      assertEquals("a\r\n", read(m_projDir, "a.txt"));
   }

   @Test
   public void aWorkareaWithoutMappingsGivesNothing() throws Exception
   {
      // A workarea with no mappings yields an empty result, not an error.
      assertEquals(0, m_fs.synchronize(m_uuid, new GID("901"), null, null, 0).size());
   }

   @Test
   public void chosenFilesAreSynchronizedByID() throws Exception
   {
      Vector ids = new Vector(Arrays.asList(irid(m_proj, "a.txt"), irid(m_proj, "s.txt"),
                                            irid(m_docs, "d.txt")));
      // Three IDs give three results; t.txt was not asked for and stays absent. With flags 0,
      // d.txt stays "d\n" here, unlike the whole-workarea sync, where the docs mapping gave
      // "d\r\n".
      Vector result = m_fs.synchronize(m_uuid, WA, ids.elements(), 0);

      assertEquals(3, result.size());
      assertEquals("a\r\n", read(m_projDir, "a.txt"));
      assertEquals("s\n", read(m_projDir, "src/s.txt"));
      assertFalse(new File(m_projDir, "src/t.txt").exists());
      assertEquals("d\n", read(m_docsDir, "d.txt"));

      GID ivid = named(m_proj, "t.txt").rid.getIVID();
      // FS_SYNC_IVID makes the single GID be read as a version ID rather than an object ID.
      result = m_fs.synchronize(m_uuid, WA, ivid, FileService.FS_SYNC_IVID);
      assertEquals(1, result.size());
      assertEquals("t\n", read(m_projDir, "src/t.txt"));
   }

   @Test
   public void aFileChangedOnBothSidesIsKeptAndDownloadedByID() throws Exception
   {
      // The first sync gives a local copy; both sides then change before a.txt is fetched again by
      // ID.
      m_fs.synchronize(m_uuid, WA, null, null, 0);
      write(m_projDir, "a.txt", "os edit\n");
      upload("proj", "a.txt", "repository edit\n");

      m_fs.synchronize(m_uuid, WA, irid(m_proj, "a.txt"), 0);

      // The local edit survives under the name with .KEEP added, and a.txt receives the
      // repository's version.
      assertEquals("os edit\n", read(m_projDir, "a.txt.KEEP"));
      assertEquals("repository edit\n", read(m_projDir, "a.txt"));
   }

   @Test
   public void unmappedAndUnknownFilesAreRefusedOrSkipped() throws Exception
   {
      GID other = irid(upload("other", "p.txt", "p\n"), "p.txt");
      // With FS_SYNC_SKIP_UNMAP, a file outside every mapping is left out silently; without that
      // flag, the same ID raises CDR-3030 with the file name.
      assertEquals(0, m_fs.synchronize(m_uuid, WA, other, FileService.FS_SYNC_SKIP_UNMAP).size());
      try
      {
         m_fs.synchronize(m_uuid, WA, other, 0);
         fail("synchronized an unmapped file");
      }
      catch (FileServiceException fsx)
      {
         assertEquals("CDR-3030: p.txt", fsx.getCWException().getMessage());
      }
      try
      {
         // An ID that names no repository object raises CDR-3035 with the ID.
         m_fs.synchronize(m_uuid, WA, new GID("12345"), 0);
         fail("synchronized an unknown file");
      }
      catch (FileServiceException fsx)
      {
         assertEquals("CDR-3035: 12345", fsx.getCWException().getMessage());
      }
   }
}
