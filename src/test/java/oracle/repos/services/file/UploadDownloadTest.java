/*
 * Tests uploadByName and downloadByName: which files are skipped or replaced under the overwrite,
 * update and add flags, check-in rules, compression by file kind, recursion, case-blind folder
 * matching, line-ending conversion, name filters and error reporting. Each test builds an OS
 * folder and uploads it, then usually downloads into a fresh folder and compares content, so data
 * passes through both directions. Calls take either flag bits or an overload with booleans.
 */
package oracle.repos.services.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.Vector;

import org.junit.Test;

/** uploadByName and downloadByName. */
public class UploadDownloadTest extends RepositoryTestCase
{
   private static final int RECURSE = FileService.FS_RECURSE;

   @Test
   public void newFilesAreUploadedAndASecondUploadWithoutOverwriteSkipsThem() throws Exception
   {
      File src = folder();
      write(src, "a.txt", "alpha\n");
      write(src, "b.txt", "beta\n");

      // With every boolean off both new files still go up, each with status N, the OS folder path
      // and the repository path.
      Vector result = m_fs.uploadByName(src.getPath(), null, "proj", null, null,
                                        false, false, false);
      assertEquals(2, result.size());
      assertEquals("N", named(result, "a.txt").strStatus);
      assertEquals(src.getPath(), named(result, "a.txt").strOSPath);
      assertEquals("proj", named(result, "a.txt").strReposPath);

      write(src, "a.txt", "alpha 2\n");
      // Without overwrite the changed a.txt is skipped, and the repository keeps alpha.
      assertEquals(0, m_fs.uploadByName(src.getPath(), null, "proj", null, null,
                                        false, false, false).size());
      assertEquals("alpha\n", read(download("proj"), "a.txt"));

      // With the last boolean set both files are sent again, changed or not.
      assertEquals(2, m_fs.uploadByName(src.getPath(), null, "proj", null, null,
                                        false, false, true).size());
      assertEquals("alpha 2\n", read(download("proj"), "a.txt"));
   }

   @Test
   public void updateSkipsFilesWithEqualCRCs() throws Exception
   {
      File src = folder();
      write(src, "a.txt", "alpha\n");
      write(src, "b.txt", "beta\n");
      // The *.txt filter adds both files as new.
      m_fs.uploadByName(src.getPath(), "*.txt", "proj", null, null, FileService.FS_ADD_NEW_FILES);
      write(src, "b.txt", "beta 2\n");

      // FS_UPDATE sends only b.txt, whose CRC changed; a.txt's CRC matches, so it is skipped.
      Vector result = m_fs.uploadByName(src.getPath(), null, "proj", null, null,
                                        FileService.FS_UPDATE);

      assertEquals(1, result.size());
      assertEquals("beta 2\n", read(download("proj"), "b.txt"));
   }

   @Test
   public void aCheckedInFileIsUploadedOnlyWhenCheckedOutFirst() throws Exception
   {
      Vector first = upload("proj", "a.txt", "alpha\n");
      m_repo.checkIn(id(irid(first, "a.txt")));
      File src = folder();
      write(src, "a.txt", "alpha 2\n");

      // Overwrite alone refuses a checked-in file and prints the reason.
      assertEquals(0, m_fs.uploadByName(src.getPath(), null, "proj", null, null,
                                        FileService.FS_OVERWRITE).size());
      assertTrue(m_out.toString().contains("repository file is checked in, cannot upload"));

      // Adding FS_SYNC_VER_FOR_UL lets it through: same IRID, a new IVID and status O.
      Vector result = m_fs.uploadByName(src.getPath(), null, "proj", null, null,
                                        FileService.FS_OVERWRITE | FileService.FS_SYNC_VER_FOR_UL);
      FileServiceNfo nfo = named(result, "a.txt");
      assertEquals("O", nfo.strStatus);
      assertEquals(irid(first, "a.txt"), nfo.rid.getIRID());
      assertNotEquals(named(first, "a.txt").rid.getIVID(), nfo.rid.getIVID());
      assertEquals("alpha 2\n", read(download("proj"), "a.txt"));
   }

   @Test
   public void compressedKindsComeBackByteForByte() throws Exception
   {
      File src = folder();
      StringBuilder log = new StringBuilder();
      // 20000 CRLF lines make a large compressible text; the seeded random bytes will not
      // compress.
      for (int i = 0; i < 20000; i++)
         log.append("line ").append(i).append("\r\n");
      write(src, "big.log", log.toString());
      byte[] random = new byte[50000];
      new Random(7).nextBytes(random);
      Files.write(new File(src, "noise.bmp").toPath(), random);
      write(src, "small.csv", "a,b\n");

      Vector result = m_fs.uploadByName(src.getPath(), null, "proj", null, null,
                                        FileService.FS_ADD_NEW_FILES);
      // The test expects kind X for the .log and Y for the .bmp, and a stored LOB shorter than the
      // log file.
      assertEquals("X", named(result, "big.log").strKind);
      assertEquals("Y", named(result, "noise.bmp").strKind);
      assertTrue(named(result, "big.log").nLobLen < named(result, "big.log").fileSize);

      File pulled = download("proj");
      // Downloads must restore the exact bytes, CRLF endings included.
      assertEquals(log.toString(), read(pulled, "big.log"));
      assertArrayEquals(random, Files.readAllBytes(new File(pulled, "noise.bmp").toPath()));
      assertEquals("a,b\n", read(pulled, "small.csv"));
   }

   @Test(timeout = 10000)
   public void aCompressedFileStoredJustPastAChunkBoundaryIsDownloaded() throws Exception
   {
      File src = folder();
      // 40940 random bytes give a stored LOB one byte past two chunks, as the assertion checks;
      // the timeout fails the test if that download does not finish.
      byte[] random = new byte[40940];
      new Random(5).nextBytes(random);
      Files.write(new File(src, "e.bmp").toPath(), random);

      Vector result = m_fs.uploadByName(src.getPath(), null, "proj", null, null,
                                        FileService.FS_ADD_NEW_FILES);
      assertEquals(2 * FileService.getMaxChunkSize() + 1, named(result, "e.bmp").nLobLen);

      File pulled = download("proj");
      assertArrayEquals(random, Files.readAllBytes(new File(pulled, "e.bmp").toPath()));
   }

   @Test
   public void recursionMakesTheRepositoryFoldersAndDownloadsThem() throws Exception
   {
      File src = folder();
      write(src, "top.txt", "top\n");
      write(src, "sub/deeper/d.txt", "deep\n");

      // Recursion puts the folder sub and the nested d.txt into the result along with the files.
      Vector result = m_fs.uploadByName(src.getPath(), null, "proj", null, null,
                                        true, false, false);
      assertNotNull(named(result, "sub"));
      assertNotNull(named(result, "d.txt"));

      File flat = folder();
      // Without recursion only top-level files come down, and no sub folder is made.
      m_fs.downloadByName(flat.getPath(), null, "proj", null, null, false, false);
      assertFalse(new File(flat, "sub").exists());

      File pulled = download("proj");
      assertEquals("top\n", read(pulled, "top.txt"));
      assertEquals("deep\n", read(pulled, "sub/deeper/d.txt"));
   }

   @Test
   public void aSubfolderIsMatchedWhateverTheCaseOfItsName() throws Exception
   {
      upload("up", "sub/x.txt", "old\n");
      File src = folder();
      write(src, "SUB/x.txt", "new\n");

      // The OS folder SUB matches the repository folder sub, so the result reports sub with SUB's
      // OS path and x.txt is overwritten.
      Vector result = m_fs.uploadByName(src.getPath(), null, "up", null, null,
                                        RECURSE | FileService.FS_OVERWRITE);

      assertEquals(new File(src, "SUB").getPath(), named(result, "sub").strOSPath);
      assertEquals("new\n", read(download("up"), "sub/x.txt"));
   }

   @Test
   public void uploadingAMissingFolderFails() throws Exception
   {
      String missing = new File(tmp.getRoot(), "missing").getPath();
      try
      {
         // A missing source folder throws with its path in the message.
         m_fs.uploadByName(missing, null, "proj", null, null, true, false, false);
         fail("uploaded a missing folder");
      }
      catch (FileServiceException fsx)
      {
         assertEquals("CDR-3012: " + missing, fsx.getCWException().getMessage());
      }
   }

   @Test
   public void anExistingFileIsKeptWithoutOverwrite() throws Exception
   {
      upload("proj", "a.txt", "alpha\n");
      File dest = folder();
      write(dest, "a.txt", "mine\n");

      // Without overwrite the existing OS file is kept and nothing is downloaded; with overwrite,
      // below, it is replaced.
      assertEquals(0, m_fs.downloadByName(dest.getPath(), null, "proj", null, null,
                                          false, false).size());
      assertEquals("mine\n", read(dest, "a.txt"));

      m_fs.downloadByName(dest.getPath(), null, "proj", null, null, false, true);
      assertEquals("alpha\n", read(dest, "a.txt"));
   }

   @Test
   public void textFormatsConvertTextKindsAndLeaveBinaryAlone() throws Exception
   {
      // data.bin holds mixed line endings and is treated as binary.
      upload("proj", "dos.txt", "a\r\nb\r\n", "unix.txt", "a\nb\n", "data.bin", "a\nb\r\n");
      File win = folder();
      File unx = folder();

      m_fs.downloadByName(win.getPath(), null, "proj", null, null, FileService.FS_WIN_TXT_FORMAT);
      m_fs.downloadByName(unx.getPath(), null, "proj", null, null, FileService.FS_UNX_TXT_FORMAT);

      // Windows format gives CRLF in both text files and Unix format gives LF, while data.bin
      // comes back byte for byte either way, with a message that it is binary.
      assertEquals("a\r\nb\r\n", read(win, "unix.txt"));
      assertEquals("a\r\nb\r\n", read(win, "dos.txt"));
      assertEquals("a\nb\n", read(unx, "dos.txt"));
      assertEquals("a\nb\r\n", read(win, "data.bin"));
      assertEquals("a\nb\r\n", read(unx, "data.bin"));
      assertTrue(m_out.toString().contains("file is registered as binary"));
   }

   @Test
   public void aNameFilterTakesUnderscoreLiterally() throws Exception
   {
      upload("proj", "aXb.txt", "x\n", "a_b.txt", "underscore\n");
      File dest = folder();

      // The filter a_b.txt does not match aXb.txt, so _ is taken as a plain character, not a
      // wildcard.
      m_fs.downloadByName(dest.getPath(), "a_b.txt", "proj", null, null, 0);

      assertEquals("underscore\n", read(dest, "a_b.txt"));
      assertFalse(new File(dest, "aXb.txt").exists());
   }

   @Test
   public void aSkippedDownloadErrorIsPrintedWithItsText() throws Exception
   {
      upload("proj", "a.txt", "alpha\n");
      String longName = "n".repeat(300);
      // A file with a 300-character name made directly in proj; its download fails.
      Create.file(longName, folderID("proj"), m_conn.getConnection());
      File dest = folder();

      // FS_SKIP_DL_ERRS carries on past that failure: a.txt still arrives and the error is printed
      // with its code and absolute path.
      m_fs.downloadByName(dest.getPath(), null, "proj", null, null, FileService.FS_SKIP_DL_ERRS);

      assertEquals("alpha\n", read(dest, "a.txt"));
      assertTrue(m_out.toString(), m_out.toString().contains(
         "... CDR-3009: " + new File(dest, longName).getAbsolutePath() + ", "));
   }

   @Test
   public void downloadingAnUnknownPathFails() throws Exception
   {
      try
      {
         // An unknown repository path throws, with the path in the message.
         m_fs.downloadByName(folder().getPath(), null, "nowhere", null, null, true, false);
         fail("downloaded an unknown path");
      }
      catch (FileServiceException fsx)
      {
         assertEquals("CDR-14005: nowhere", fsx.getCWException().getMessage());
      }
   }
}
