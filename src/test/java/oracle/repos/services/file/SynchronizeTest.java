/*
 * Tests synchronize, which matches an OS folder against a repository folder and records what it
 * matched in a .rvi file inside the OS folder. Most tests first sync to get a baseline .rvi. They
 * then change one side, by writing files or through m_repo for check-in, rename, delete and share,
 * and sync again. Finally they check the OS folder, a fresh download of the repository folder and
 * the .rvi. Flag bits choose how conflicts, new files, deletions, recursion and line endings are
 * handled, and some calls use an overload that takes booleans instead.
 */
package oracle.repos.services.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Vector;

import oracle.repos.services.GID;
import oracle.repos.services.file.rvi.RviFile;
import org.junit.Test;

public class SynchronizeTest extends RepositoryTestCase
{
   /**
    * Short name for the flag that lets new OS files be added to the repository.
    */
   private static final int ADD = FileService.FS_ADD_NEW_FILES;

   /** A new OS folder synchronized once with proj. */
   private File synced() throws Exception
   {
      File wa = folder();
      // Flag 0 downloads without adding new OS files, leaving a .rvi that later syncs compare
      // against.
      m_fs.synchronize(wa.getPath(), "proj", null, 0);
      return wa;
   }

   @Test
   public void theFirstSyncDownloadsTheRepositoryFilesAndWritesRvi() throws Exception
   {
      Vector uploaded = upload("proj", "a.txt", "alpha\n", "b.txt", "beta\n");
      File wa = folder();

      // The result holds one entry per file handled, two here.
      Vector result = m_fs.synchronize(wa.getPath(), "proj", null, 0);

      assertEquals(2, result.size());
      assertEquals("alpha\n", read(wa, "a.txt"));
      assertEquals("beta\n", read(wa, "b.txt"));
      // The .rvi records the repository path name, the repository UUID and an entry per file with
      // its IRID.
      RviFile rvi = new RviFile(new File(wa, ".rvi").getPath());
      assertEquals("proj", rvi.getName());
      assertEquals(m_conn.getUID(), rvi.getReposUUID());
      assertEquals(irid(uploaded, "a.txt"), rvi.findEntry("a.txt").getIRID());
      assertEquals(2, rvi.getFileEntries().size());
      // Progress goes to the writer given to the service, read here through m_out.
      assertTrue(m_out.toString().contains("Synchronizing proj" + File.separator + "* with "));
   }

   @Test
   public void aNewOSFileIsUploadedOnlyWithAddNewFiles() throws Exception
   {
      upload("proj", "a.txt", "alpha\n");
      File wa = synced();
      write(wa, "new.txt", "new\n");

      // With the last boolean false new.txt stays local; the next call, with it true, uploads it.
      m_fs.synchronize(wa.getPath(), "proj", null, false, false, false);
      assertFalse(new File(download("proj"), "new.txt").exists());

      Vector result = m_fs.synchronize(wa.getPath(), "proj", null, false, false, true);
      assertNotNull(named(result, "new.txt"));
      assertEquals("new\n", read(download("proj"), "new.txt"));
   }

   @Test
   public void aCheckedInFolderTakesNewFilesOnlyWhenVersioned() throws Exception
   {
      upload("proj", "a.txt", "alpha\n");
      File wa = synced();
      // Checked in after the baseline sync, so the folder now refuses new files.
      m_repo.checkIn(id(folderID("proj")));
      write(wa, "new.txt", "new\n");

      // Adding new files alone is not enough: the service reports the folder as checked in and
      // skips new.txt.
      m_fs.synchronize(wa.getPath(), "proj", null, false, false, true);
      assertTrue(m_out.toString().contains("repository folder proj is checked in"));
      assertFalse(new File(download("proj"), "new.txt").exists());

      // With the middle boolean also set, new.txt is uploaded and the folder comes back with
      // status O.
      m_fs.synchronize(wa.getPath(), "proj", null, false, true, true);
      assertEquals("new\n", read(download("proj"), "new.txt"));
      FileServiceNfo after = new FileServiceNfo();
      m_fs.getSyncDetails("proj", "proj", after);
      assertEquals("O", after.strStatus);
   }

   @Test
   public void anUnchangedFileIsLeftAloneAndAnOSEditIsUploaded() throws Exception
   {
      upload("proj", "a.txt", "alpha\n", "b.txt", "beta\n");
      File wa = synced();
      write(wa, "a.txt", "alpha 2\n");
      // Clears the captured output so the checks see only this sync's messages.
      m_out.getBuffer().setLength(0);

      // a.txt differs from what the .rvi recorded, so it is uploaded; b.txt matches and is
      // reported as not modified.
      m_fs.synchronize(wa.getPath(), "proj", null, 0);

      assertTrue(m_out.toString().contains("b.txt -- not modified"));
      File pulled = download("proj");
      assertEquals("alpha 2\n", read(pulled, "a.txt"));
      assertEquals("beta\n", read(pulled, "b.txt"));
      // The next sync finds both unchanged.
      m_out.getBuffer().setLength(0);
      // The upload refreshed the .rvi record, so a.txt now also reads as not modified.
      m_fs.synchronize(wa.getPath(), "proj", null, 0);
      assertTrue(m_out.toString().contains("a.txt -- not modified"));
   }

   /** Changes a.txt in the OS folder and in the repository. */
   private File bothChanged() throws Exception
   {
      upload("proj", "a.txt", "alpha\n");
      File wa = synced();
      // The OS edit and the repository upload both come after the baseline, so the next sync sees
      // a change on each side.
      write(wa, "a.txt", "os edit\n");
      upload("proj", "a.txt", "repository edit\n");
      return wa;
   }

   @Test
   public void whenBothCopiesChangedTheOSCopyIsKeptAsKEEP() throws Exception
   {
      File wa = bothChanged();
      // By default the repository copy wins on disk and the OS copy is kept under the name with
      // .KEEP appended.
      m_fs.synchronize(wa.getPath(), "proj", null, 0);
      assertEquals("os edit\n", read(wa, "a.txt.KEEP"));
      assertEquals("repository edit\n", read(wa, "a.txt"));

      wa = bothChanged();
      // FS_SYNC_DL_ON_ERR takes the repository copy and leaves no .KEEP file.
      m_fs.synchronize(wa.getPath(), "proj", null, FileService.FS_SYNC_DL_ON_ERR);
      assertFalse(new File(wa, "a.txt.KEEP").exists());
      assertEquals("repository edit\n", read(wa, "a.txt"));

      wa = bothChanged();
      // FS_SYNC_UL_ON_ERR uploads the OS copy instead, again without a .KEEP file.
      m_fs.synchronize(wa.getPath(), "proj", null, FileService.FS_SYNC_UL_ON_ERR);
      assertFalse(new File(wa, "a.txt.KEEP").exists());
      assertEquals("os edit\n", read(download("proj"), "a.txt"));
   }

   @Test
   public void aFileRenamedInTheRepositoryIsRenamedOnDisk() throws Exception
   {
      Vector uploaded = upload("proj", "a.txt", "alpha\n");
      File wa = synced();
      // The rename keeps the IRID. The sync renames the file on disk with its content, and the
      // .rvi entry moves to the new name with the same IRID.
      m_repo.rename(id(irid(uploaded, "a.txt")), "c.txt");

      m_fs.synchronize(wa.getPath(), "proj", null, 0);

      assertEquals("alpha\n", read(wa, "c.txt"));
      assertFalse(new File(wa, "a.txt").exists());
      RviFile rvi = new RviFile(new File(wa, ".rvi").getPath());
      assertNull(rvi.findEntry("a.txt"));
      assertEquals(irid(uploaded, "a.txt"), rvi.findEntry("c.txt").getIRID());
   }

   @Test
   public void aFileDeletedFromTheRepositoryIsUploadedAgainOnlyWithAddNewFiles() throws Exception
   {
      Vector uploaded = upload("proj", "a.txt", "alpha\n", "b.txt", "beta\n");
      File wa = synced();
      m_repo.delete(id(irid(uploaded, "a.txt")));

      // Without ADD the OS copy stays on disk but is not uploaded again.
      m_fs.synchronize(wa.getPath(), "proj", null, 0);
      assertEquals("alpha\n", read(wa, "a.txt"));
      assertFalse(new File(download("proj"), "a.txt").exists());

      Vector result = m_fs.synchronize(wa.getPath(), "proj", null, ADD);
      // With ADD it goes back as a new repository file with a different IRID.
      assertNotEquals(irid(uploaded, "a.txt"), irid(result, "a.txt"));
      assertEquals("alpha\n", read(download("proj"), "a.txt"));
   }

   @Test
   public void aFileReplacedInTheRepositoryIsDeletedOnDiskOnlyWithDelOS() throws Exception
   {
      Vector uploaded = upload("proj", "a.txt", "alpha\n");
      // Two OS folders synced from the same state, so each flag can be tried on its own copy.
      File kept = synced();
      File deleted = synced();
      m_repo.delete(id(irid(uploaded, "a.txt")));
      // The replacement has the old name but a new IRID, so it no longer matches the .rvi entry.
      upload("proj", "a.txt", "another a\n");

      // Flag 0 leaves the OS copy with its old text.
      m_fs.synchronize(kept.getPath(), "proj", null, 0);
      assertEquals("alpha\n", read(kept, "a.txt"));

      // FS_SYNC_DEL_OS deletes the OS file whose repository entry is gone.
      m_fs.synchronize(deleted.getPath(), "proj", null, FileService.FS_SYNC_DEL_OS);
      assertFalse(new File(deleted, "a.txt").exists());
   }

   @Test
   public void recursionMakesFoldersOnBothSides() throws Exception
   {
      upload("proj", "remote/r.txt", "remote\n");
      File wa = synced();
      write(wa, "local/l.txt", "local\n");

      // Recursion with ADD brings remote down and sends local up; the .rvi then lists both
      // folders.
      m_fs.synchronize(wa.getPath(), "proj", null, FileService.FS_RECURSE | ADD);

      assertEquals("remote\n", read(wa, "remote/r.txt"));
      File pulled = download("proj");
      assertEquals("local\n", read(pulled, "local/l.txt"));
      RviFile rvi = new RviFile(new File(wa, ".rvi").getPath());
      assertEquals(2, rvi.getDirEntries().size());
   }

   @Test
   public void aFolderRenamedInTheRepositoryIsRenamedOnDisk() throws Exception
   {
      upload("proj", "sub/x.txt", "x\n");
      File wa = folder();
      m_fs.synchronize(wa.getPath(), "proj", null, FileService.FS_RECURSE);
      // Renames the subfolder in the repository; the next recursive sync renames it on disk and
      // leaves no sub on either side.
      m_repo.rename(id(folderID("proj" + File.separator + "sub")), "renamed");

      Vector result = m_fs.synchronize(wa.getPath(), "proj", null, FileService.FS_RECURSE);

      // Only x.txt, now under the renamed folder, counts in the result.
      assertEquals(1, result.size());
      assertEquals("x\n", read(wa, "renamed/x.txt"));
      assertFalse(new File(wa, "sub").exists());
      assertFalse(new File(download("proj"), "sub").exists());
   }

   @Test
   public void aSharedFileIsDownloadedButNeverUploaded() throws Exception
   {
      GID shared = irid(upload("lib", "shared.txt", "library\n"), "shared.txt");
      upload("proj", "a.txt", "alpha\n");
      // Shares a file from lib into proj, so the synced folder gets lib's text.
      m_repo.share(id(shared), id(folderID("proj")));
      File wa = synced();
      assertEquals("library\n", read(wa, "shared.txt"));

      write(wa, "shared.txt", "local edit\n");
      // A local edit of the shared file is overwritten by a download, not uploaded.
      m_fs.synchronize(wa.getPath(), "proj", null, 0);
      assertTrue(m_out.toString().contains("shared.txt is a shared file and will be downloaded"));
      assertEquals("library\n", read(wa, "shared.txt"));

      write(wa, "shared.txt", "local edit\n");
      // An explicit upload is refused too, and lib keeps its text.
      m_fs.uploadByName(wa.getPath(), "shared.txt", "proj", null, null, FileService.FS_OVERWRITE);
      assertTrue(m_out.toString().contains("shared.txt is a shared file. Upload not allowed"));
      assertEquals("library\n", read(download("lib"), "shared.txt"));
   }

   @Test
   public void aCheckedInFileComesDownReadOnly() throws Exception
   {
      Vector uploaded = upload("proj", "a.txt", "alpha\n", "b.txt", "beta\n");
      // Checked in before the first sync, so a.txt is written without owner write permission while
      // b.txt stays writable.
      m_repo.checkIn(id(irid(uploaded, "a.txt")));
      File wa = synced();
      assertTrue(isReadOnly(new File(wa, "a.txt")));
      assertFalse(isReadOnly(new File(wa, "b.txt")));
   }

   @Test
   public void aNewRepositoryPathIsCreated() throws Exception
   {
      File wa = folder();
      write(wa, "a.txt", "alpha\n");
      String path = "top" + File.separator + "new";

      // Neither top nor top/new exists yet; sync with ADD creates both and uploads a.txt.
      m_fs.synchronize(wa.getPath(), path, null, ADD);

      assertEquals("alpha\n", read(download(path), "a.txt"));
      assertTrue(m_out.toString().contains("Synchronizing " + path + File.separator + "* with "));
   }

   @Test
   public void aFailedSyncLeavesNoNewRepositoryFolder() throws Exception
   {
      File plain = write(folder(), "plain.txt", "not a folder\n");
      try
      {
         // The OS path is a file, not a folder, so sync throws; the download below shows that
         // fresh was not left behind in the repository.
         m_fs.synchronize(plain.getPath(), "fresh", null, ADD);
         fail("synchronized a plain file");
      }
      catch (FileServiceException fsx)
      {
         assertEquals("CDR-3012: " + plain.getPath(), fsx.getCWException().getMessage());
      }
      try
      {
         download("fresh");
         fail("the new folder was kept");
      }
      catch (FileServiceException fsx)
      {
         assertEquals("CDR-14005: fresh", fsx.getCWException().getMessage());
      }
   }

   @Test
   public void aFolderRenamedInTheRepositoryToAnotherCaseIsRecordedOnce() throws Exception
   {
      File wa = folder();
      write(wa, "SUB/x.txt", "x\n");
      m_fs.synchronize(wa.getPath(), "proj", null, FileService.FS_RECURSE | ADD);
      // Renames SUB to sub, a change of case only.
      m_repo.rename(id(folderID("proj" + File.separator + "SUB")), "sub");

      m_fs.synchronize(wa.getPath(), "proj", null, FileService.FS_RECURSE);

      String rvi = read(wa, ".rvi");
      // Equal first and last positions mean the sub entry is not written twice into the .rvi text.
      assertEquals(rvi, rvi.indexOf("<ReposName=sub>"), rvi.lastIndexOf("<ReposName=sub>"));
   }

   @Test
   public void aSubfolderMatchedUnderAnotherCaseIsSynchronizedInPlace() throws Exception
   {
      upload("top", "docs/a.txt", "alpha\n");
      File wa = folder();
      write(wa, "DOCS/b.txt", "beta\n");

      // The repository folder docs is matched to DOCS on disk despite the case difference. Its
      // file lands in DOCS and no docs folder is made, while DOCS's own file goes up into docs.
      m_fs.synchronize(wa.getPath(), "top", null, FileService.FS_RECURSE | ADD);

      assertFalse(new File(wa, "docs").exists());
      assertEquals("alpha\n", read(wa, "DOCS/a.txt"));
      assertEquals("beta\n", read(wa, "DOCS/b.txt"));
      // The folder matched by name gets an entry in the parent's .rvi.
      assertNotNull(new RviFile(new File(wa, ".rvi").getPath()).findEntry("docs"));
      File pulled = download("top" + File.separator + "docs");
      assertEquals("beta\n", read(pulled, "b.txt"));
      assertEquals("alpha\n", read(pulled, "a.txt"));
   }

   @Test
   public void aConvertedTextFileKeepsTheRepositoryCRC() throws Exception
   {
      upload("proj", "dos.txt", "one\r\ntwo\r\n", "unix.txt", "one\ntwo\n");
      File wa = folder();

      // Unix format turns the CRLF endings of dos.txt into LF on disk.
      m_fs.synchronize(wa.getPath(), "proj", null, FileService.FS_UNX_TXT_FORMAT);
      assertEquals("one\ntwo\n", read(wa, "dos.txt"));
      m_out.getBuffer().setLength(0);
      // Syncing with Windows format finds dos.txt unchanged, because its CRC ignores the
      // conversion, and the repository keeps its CRLF text.
      m_fs.synchronize(wa.getPath(), "proj", null, FileService.FS_WIN_TXT_FORMAT);

      assertTrue(m_out.toString().contains("dos.txt -- not modified"));
      assertEquals("one\r\ntwo\r\n", read(download("proj"), "dos.txt"));
   }
}
