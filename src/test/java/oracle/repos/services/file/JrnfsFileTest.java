/*
 * Calls the static OS helpers of FileService directly on temporary files. It covers the repository
 * CRC, time and chunk conversions, and opening and writing files by handle with line-end
 * conversion. It also covers permissions, timestamps, symbolic links and the temporary folder.
 * Failures arrive as FileServiceException whose CWException message has a CDR key and the path,
 * and OSFileError gives the last OS error text. The permission and link checks rely on a POSIX
 * file system.
 */
package oracle.repos.services.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.Set;
import java.util.zip.CRC32;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The OS file helpers of jrnfs behind FileService, and its time and chunk helpers. */
public class JrnfsFileTest
{
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   private static byte[] bytes(String s)
   {
      return s.getBytes(StandardCharsets.ISO_8859_1);
   }

   @Test
   public void crcChainsOverChunksAndLeavesCarriageReturnsOut()
   {
      byte[] data = bytes("first line\r\nsecond line\r\nthird\n");
      // ReposCRC takes the running CRC and the first len bytes; feeding 7-byte slices in order
      // gives the same value as one call over the whole buffer, so a CRC can be built chunk by
      // chunk.
      long whole = FileService.ReposCRC(0, data, data.length);
      long chained = 0;
      for (int off = 0; off < data.length; off += 7)
      {
         byte[] chunk = Arrays.copyOfRange(data, off, Math.min(data.length, off + 7));
         chained = FileService.ReposCRC(chained, chunk, chunk.length);
      }
      assertEquals(whole, chained);

      byte[] lf = bytes("first line\nsecond line\nthird\n");
      CRC32 crc32 = new CRC32();
      crc32.update(lf);
      // The value equals a plain CRC32 of the text with every "\r" removed, so CRLF and LF copies
      // of a file get the same CRC.
      assertEquals(crc32.getValue(), whole);
      // Only len bytes of the buffer count.
      assertEquals(FileService.ReposCRC(0, lf, 5), FileService.ReposCRC(0, bytes("first"), 5));
   }

   @Test
   public void timeAndChunkHelpers()
   {
      // Repository times are whole seconds: 1234567 ms becomes 1234 with the 567 ms dropped, and
      // 1234 s becomes 1234000 ms.
      assertEquals(1234, FileService.javaTimeToRepos(1234567));
      assertEquals(1234000, FileService.reposTimeToJava(1234));
      assertEquals(20480, FileService.getMaxChunkSize());
   }

   /** Writes the chunks through OSFileOpen/Write/Close and returns what the file holds. */
   private String write(int txtFmt, String... chunks) throws Exception
   {
      File f = tmp.newFile();
      // OSFileOpen returns an int handle that OSFileWrite and OSFileClose take.
      int h = FileService.OSFileOpen(this, f.getPath());
      int last = 0;
      for (String chunk : chunks)
      {
         // Two filler bytes go in front of each chunk and are skipped with offset 2, which checks
         // that the offset is honoured.
         byte[] b = bytes("xx" + chunk);
         // OSFileWrite returns the last byte it wrote, and that byte is passed to the next call so
         // that a line end split across chunks is handled as a whole.
         last = FileService.OSFileWrite(this, h, b, 2, b.length - 2, txtFmt, last);
      }
      FileService.OSFileClose(this, h);
      return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
   }

   @Test
   public void writesConvertLineEndsAcrossChunks() throws Exception
   {
      // Format 0 writes the bytes unchanged. Format 1 turns each lone "\n" into "\r\n" but leaves
      // a "\n" alone when the "\r" ended the previous chunk. Format 2 turns "\r\n" into "\n", also
      // across chunks, and keeps a final lone "\r".
      assertEquals("a\r\nb\nc\r", write(0, "a\r\nb\n", "c\r"));
      assertEquals("a\r\nb\r\nc\r\n", write(1, "a\nb\r", "\nc\n"));
      assertEquals("a\nb\nc\r", write(2, "a\r\nb\r", "\nc\r"));
      // A last byte of 0 is still a successful write.
      assertEquals("\0\n", write(2, "\0", "\n"));
   }

   @Test
   public void openingAFileInAMissingFolderFailsWithTheReason()
   {
      String path = new File(tmp.getRoot(), "missing/a.txt").getPath();
      try
      {
         // Opening fails with key 3009, followed by the path and the OS reason.
         FileService.OSFileOpen(this, path);
         fail("opened " + path);
      }
      catch (FileServiceException fsx)
      {
         assertEquals("CDR-3009: " + path + ", No such file or directory",
                      fsx.getCWException().getMessage());
      }
   }

   @Test
   public void permissionsAndTimestamp() throws Exception
   {
      File f = tmp.newFile();
      // setReadOnly clears the write bit for owner, group and others; setReadWrite gives the owner
      // write access again.
      assertTrue(FileService.setReadOnly(f.getPath()));
      Set<PosixFilePermission> perms = Files.getPosixFilePermissions(f.toPath());
      assertFalse(perms.contains(PosixFilePermission.OWNER_WRITE));
      assertFalse(perms.contains(PosixFilePermission.GROUP_WRITE));
      assertFalse(perms.contains(PosixFilePermission.OTHERS_WRITE));

      assertTrue(FileService.setReadWrite(f.getPath()));
      assertTrue(Files.getPosixFilePermissions(f.toPath())
                    .contains(PosixFilePermission.OWNER_WRITE));

      // On a missing path setReadOnly returns false instead of throwing, and OSFileError then
      // gives the OS reason.
      assertFalse(FileService.setReadOnly(f.getPath() + ".missing"));
      assertEquals("No such file or directory", FileService.OSFileError());

      // Unlike repository times, milliseconds are kept here: the modification time reads back as
      // 1700000000123.
      FileService.setTimestamp(f.getPath(), 1700000000123L);
      assertEquals(1700000000123L, f.lastModified());
   }

   @Test
   public void symbolicLinksAndTheTempFolder() throws Exception
   {
      File target = tmp.newFile();
      File link = new File(tmp.getRoot(), "link");
      Files.createSymbolicLink(link.toPath(), target.toPath());
      // A link counts as symbolic, while its target and a folder do not; a missing path throws
      // with key 3033.
      assertTrue(FileService.IsSymbolicLink(this, link.getPath()));
      assertFalse(FileService.IsSymbolicLink(this, target.getPath()));
      assertFalse(FileService.IsSymbolicLink(this, tmp.getRoot().getPath()));
      try
      {
         FileService.IsSymbolicLink(this, link.getPath() + ".missing");
         fail("examined a missing path");
      }
      catch (FileServiceException fsx)
      {
         assertTrue(fsx.getCWException().getMessage().startsWith("CDR-3033: "));
      }

      String env = System.getenv("TMPDIR");
      // GetTempDir gives TMPDIR when it is set and not empty, and "/tmp" otherwise.
      assertEquals((env == null || env.isEmpty()) ? "/tmp" : env, FileService.GetTempDir());
   }
}
