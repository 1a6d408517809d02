/*
 * Exercises the version-level calls of FileService: uploading a stream or an OS file into an
 * existing version, downloading a version to a path with read-only, line-end and folder options,
 * and reading a version back through ReposFileInputStream. The helpers upload, named, folder,
 * write, read, download, id and m_repo come from RepositoryTestCase. The stream tests run once on
 * a plain file and once on a compressed one, chosen by extension. They check that read, skip and
 * available agree on the position and on where the stream ends.
 */
package oracle.repos.services.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;

import oracle.repos.services.RID;
import org.junit.Test;

/** Uploads into and downloads from a given file version, and streams of repository files. */
public class FileVersionTest extends RepositoryTestCase
{
   /**
    * A time in milliseconds with no fractional second, which getTimestamp is expected to give back
    * unchanged.
    */
   private static final long TIME = 1700000000000L;

   /**
    * Each line is "line i\n"; 5000 lines make 48890 bytes and 3000 lines make 28890 bytes, so both
    * span more than one 20480-byte chunk.
    */
   private static byte[] text(int lines)
   {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < lines; i++)
         sb.append("line ").append(i).append('\n');
      // ISO-8859-1 maps each character to one byte, so byte counts equal character counts.
      return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
   }

   private static byte[] readAll(ReposFileInputStream in) throws Exception
   {
      ByteArrayOutputStream all = new ByteArrayOutputStream();
      byte[] buf = new byte[1000];
      // Loops until read(byte[]) returns -1, which marks the end of the stream.
      for (int n = in.read(buf); n != -1; n = in.read(buf))
         all.write(buf, 0, n);
      return all.toByteArray();
   }

   @Test
   public void aStreamOrAFileIsUploadedIntoAVersionWithItsTimestamp() throws Exception
   {
      Vector files = upload("proj", "a.txt", "old\n", "b.log", "old\n");
      RID a = named(files, "a.txt").rid;
      RID b = named(files, "b.log").rid;
      byte[] big = text(5000);

      // Replaces the contents of version a with the stream and stamps it with TIME.
      m_fs.uploadToRID(new ByteArrayInputStream(big), a, TIME);
      ReposFileInputStream in = m_fs.getDownloadStream(a);
      assertEquals(TIME, in.getTimestamp().getTime());
      assertEquals(big.length, in.getFileSize());
      assertArrayEquals(big, readAll(in));
      in.close();

      File src = write(folder(), "b.log", new String(big, StandardCharsets.ISO_8859_1));
      m_fs.uploadToRID(src.getPath(), b, new Timestamp(TIME));
      in = m_fs.getDownloadStream(b);
      // b.log comes back compressed, so the stored LOB is shorter than the file, while the CRC
      // still equals the one getFileCRC computes from the source file.
      assertTrue(in.isCompressed());
      assertTrue(in.getLobLen() < in.getFileSize());
      assertEquals(m_fs.getFileCRC(src), in.getCRC());
      assertArrayEquals(big, readAll(in));
      in.close();
   }

   @Test
   public void aCheckedInVersionIsNotWritten() throws Exception
   {
      Vector files = upload("proj", "a.txt", "checked in\n");
      RID a = named(files, "a.txt").rid;
      // Once the version is checked in, uploadToRID must fail with key 3019 and leave the stored
      // text unchanged.
      m_repo.checkIn(id(a.getIRID()));
      try
      {
         m_fs.uploadToRID(new ByteArrayInputStream(new byte[]{1, 2}), a, 0);
         fail("wrote a checked-in version");
      }
      catch (FileServiceException fsx)
      {
         assertEquals("CDR-3019: ", fsx.getCWException().getMessage());
      }
      assertEquals("checked in\n", read(download("proj"), "a.txt"));
   }

   @Test
   public void aVersionIsDownloadedToAFileWithItsOptions() throws Exception
   {
      RID a = named(upload("proj", "a.txt", "alpha\n"), "a.txt").rid;
      File dir = folder();
      File f = write(dir, "a.txt", "mine\n");

      // With both flags false the existing local file keeps its text; with both true it is
      // overwritten and left read-only.
      m_fs.downloadFromRID(f.getPath(), a, false, false);
      assertEquals("mine\n", read(dir, "a.txt"));

      m_fs.downloadFromRID(f.getPath(), a, true, true);
      assertEquals("alpha\n", read(dir, "a.txt"));
      assertTrue(isReadOnly(f));

      File deep = new File(dir, "x/y/a.txt");
      // Without FS_OS_MKDIRS the missing folders x/y are not made and false comes back; with it
      // they are made, and FS_WIN_TXT_FORMAT writes "\n" as "\r\n".
      assertFalse(m_fs.downloadFromRID(deep.getPath(), a, 0));
      assertFalse(deep.getParentFile().exists());
      assertTrue(m_fs.downloadFromRID(deep.getPath(), a,
                                      FileService.FS_OS_MKDIRS | FileService.FS_WIN_TXT_FORMAT));
      assertEquals("alpha\r\n", read(dir, "x/y/a.txt"));
   }

   @Test
   public void streamsReadSkipAndTellWhatIsLeft() throws Exception
   {
      byte[] data = text(3000);
      Vector files = upload("proj", "plain.txt", new String(data, StandardCharsets.ISO_8859_1),
                            "packed.csv", new String(data, StandardCharsets.ISO_8859_1));
      for (String name : new String[]{"plain.txt", "packed.csv"})
      {
         FileServiceNfo nfo = named(files, name);
         ReposFileInputStream in = m_fs.getDownloadStream(nfo.rid);
         // Only the .csv file is expected to be compressed; the name serves as the assertion
         // message.
         assertEquals(name, name.endsWith(".csv"), in.isCompressed());
         assertEquals(nfo.crc, in.getCRC());
         assertEquals(data.length, in.getFileSize());
         // Before any read, available reports a full chunk because the 28890-byte file is larger
         // than one chunk.
         assertEquals(FileService.getMaxChunkSize(), in.available());

         assertEquals(data[0], in.read());
         // Positions traced: read takes byte 0, skip(10) passes bytes 1 to 10, read gives byte 11,
         // skip(5) passes bytes 12 to 16, so the buffer holds bytes 17 to 116.
         assertEquals(10, in.skip(10));
         assertEquals(data[11], in.read());
         assertEquals(5, in.skip(5));
         byte[] buf = new byte[100];
         assertEquals(100, in.read(buf));
         assertArrayEquals(Arrays.copyOfRange(data, 17, 117), buf);
         byte[] rest = readAll(in);
         assertArrayEquals(name, Arrays.copyOfRange(data, 117, data.length), rest);
         assertEquals(-1, in.read());
         in.close();
      }
   }

   /** The same random bytes uploaded as a plain and as a compressed file, over two chunks. */
   private Vector twoKinds(byte[] data) throws Exception
   {
      // A fixed seed makes the bytes the same on every run, and the caller's array is filled in
      // place so the caller can compare what comes back.
      new Random(3).nextBytes(data);
      File src = folder();
      Files.write(new File(src, "plain.bin").toPath(), data);
      Files.write(new File(src, "packed.bmp").toPath(), data);
      return m_fs.uploadByName(src.getPath(), null, "proj", null, null,
                               FileService.FS_ADD_NEW_FILES);
   }

   @Test
   public void streamsEndAfterTheLastByteHoweverTheyAreRead() throws Exception
   {
      // 50000 bytes span three chunks: 20480, 20480 and 9040.
      byte[] data = new byte[50000];
      Vector files = twoKinds(data);
      for (String name : new String[]{"plain.bin", "packed.bmp"})
      {
         RID rid = named(files, name).rid;
         ReposFileInputStream in = m_fs.getDownloadStream(rid);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         for (int b = in.read(); b != -1; b = in.read())
            bytes.write(b);
         assertArrayEquals(name, data, bytes.toByteArray());
         in.close();

         in = m_fs.getDownloadStream(rid);
         // A buffer 10 bytes larger than the data receives exactly the 50000 bytes; afterwards
         // skip returns 0 and read returns -1.
         assertEquals(name, data.length, in.read(new byte[data.length + 10]));
         assertEquals(name, 0, in.skip(5));
         assertEquals(name, -1, in.read());
         in.close();

         in = m_fs.getDownloadStream(rid);
         assertEquals(name, 10, in.read(new byte[10]));
         // skip is capped at what is left: after 10 bytes are read, 49990 remain.
         assertEquals(name, data.length - 10, in.skip(data.length));
         assertEquals(name, -1, in.read());
         in.close();

         // The chunk reader that downloads use gives only the bytes left at the end.
         in = m_fs.getDownloadStream(rid);
         // read(int) returns an array of at most that many bytes, here the last 10, and null once
         // nothing is left.
         in.read(new byte[data.length - 10]);
         assertArrayEquals(name, Arrays.copyOfRange(data, data.length - 10, data.length),
                           in.read(100));
         assertNull(name, in.read(100));
         in.close();
      }
   }

   @Test
   public void availableTellsTheBytesLeftUpToAChunk() throws Exception
   {
      // chunk is 20480. After the first chunk is read, 39520 bytes remain, still more than a
      // chunk; reading 39420 more leaves 100.
      int chunk = FileService.getMaxChunkSize();
      byte[] data = new byte[60000];
      Vector files = twoKinds(data);
      for (String name : new String[]{"plain.bin", "packed.bmp"})
      {
         ReposFileInputStream in = m_fs.getDownloadStream(named(files, name).rid);
         assertEquals(name, chunk, in.available());
         in.read(new byte[chunk]);
         assertEquals(name, chunk, in.available());
         in.read(new byte[data.length - chunk - 100]);
         assertEquals(name, 100, in.available());
         in.skip(100);
         assertEquals(name, 0, in.available());
         in.close();
      }

      ReposFileInputStream small = m_fs.getDownloadStream(named(upload("few", "s.txt", "abc"),
                                                                 "s.txt").rid);
      // For a 3-byte file, available reports only the bytes left, which is 2 after one read.
      small.read();
      assertEquals(2, small.available());
      small.close();
   }
}
