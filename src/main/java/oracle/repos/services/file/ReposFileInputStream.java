/*
 * Streams a file's contents out of a repository BLOB by running dbms_lob.read through one prepared
 * statement, fetching at most FileService.getMaxChunkSize() bytes per call. The constructor
 * prepares the statement and binds the BLOB, and when the kind is "Z", "X" or "Y" every read is
 * routed through an Inflater in readCompressed. Uncompressed reads keep the last fetched chunk in
 * m_bytesBuf, with m_nBufOffset marking where the caller stopped and m_offset counting bytes
 * already fetched from the LOB. read(byte[],int,int), read(int) and skip all use up that buffer
 * before fetching again, so they can be mixed.
 */
package oracle.repos.services.file;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import oracle.jdbc.driver.OracleCallableStatement;
import oracle.repos.services.RBlob;

public class ReposFileInputStream extends InputStream
{
   /**
    * Parameter 1 is the BLOB, 2 is the amount wanted going in and the count actually read coming
    * out, 3 is the one-based start offset, and 4 receives the bytes.
    */
   private final static String sREADLOB = "begin dbms_lob.read(?,?,?,?); end;";
   private byte[] m_bytesBuf = null;
   private int m_nBufOffset = 0;
   private Connection m_conn = null;
   private RBlob m_contentsBlob = null;
   private long    m_fileSize = 0;
   private long    m_lobLen = 0;
   private OracleCallableStatement m_stmtREADLOB = null;
   /**
    * m_offset is zero-based, which is why every fetch passes m_offset+1. m_crc is only stored and
    * handed back by getCRC.
    */
   private long     m_offset = 0,    /* offset within the blob for next blob chunk to read */
                    m_crc = 0;
   private Timestamp m_timestamp = null;

   private boolean m_bCompressed = false;
   private Inflater m_inflater = null;
   private CRC32 m_decompressedCRC = null;

   /**
    * Turning compression on when no inflater exists creates the inflater and its CRC. Otherwise an
    * existing inflater is ended to free its native memory.
    */
   private void setCompression(boolean bCompressed)
   {
      m_bCompressed = bCompressed;
      if (m_bCompressed && m_inflater == null)
      {
         m_inflater = new Inflater();
         m_decompressedCRC = new CRC32();
      }
      else if (m_inflater != null)
      {
         m_inflater.end();
         m_inflater = null;
      }
   }

   public int getMaxChunkSize()
   {
      return FileService.getMaxChunkSize();
   }

   public long getCRC()
   {
      return m_crc;
   }

   public Timestamp getTimestamp()
   {
      return m_timestamp;
   }

   public long getFileSize()
   {
      return m_fileSize;
   }

   public long getLobLen()
   {
      return m_lobLen;
   }

   /**
    * With lobLen 0 the constructor returns before preparing anything and m_bCompressed stays
    * false. read then reports the end at once, and close does nothing.
    */
   ReposFileInputStream(Connection conn, RBlob contentsBlob,
                        long fileSize, long lobLen, long crc,
                        Timestamp os_timestamp, String strKind)
      throws FileServiceException
   {
      m_crc = crc;
      m_timestamp = os_timestamp;
      m_fileSize = fileSize;
      m_lobLen = lobLen;

      if (m_lobLen == 0)
         return;

      try
      {
         m_stmtREADLOB = (OracleCallableStatement)conn.prepareCall(sREADLOB);
         // Registered once; each fetch sets parameter 2 to the amount wanted and reads back the
         // count the procedure actually returned.
         m_stmtREADLOB.registerOutParameter(2, Types.DOUBLE);

         // These three kinds mark deflated contents. strKind must be non-null here.
         if (strKind.equals("Z") || strKind.equals("X") || strKind.equals("Y"))
         {
            setCompression(true);
            m_inflater.reset();
            m_decompressedCRC.reset();
            contentsBlob.setParameter(m_stmtREADLOB, 1);
            m_stmtREADLOB.registerOutParameter(4, Types.LONGVARBINARY);
         }
         else
         {
            setCompression(false);
            contentsBlob.setParameter(m_stmtREADLOB, 1);
            m_stmtREADLOB.registerOutParameter(4, Types.LONGVARBINARY);
         }
      }
      catch (Exception ex)
      {
         // A SQLException is wrapped as a ReposServiceException inside the thrown exception.
         throw new FileServiceException(this, ex);
      }
   }

   /**
    * Returns the number of bytes left to read, capped at the maximum chunk size.
    * @return bytes available
    */
  public int available()
   {
      // Bytes fetched into the buffer and not yet read are still left to read.
      long nBuffered = 0;
      if (m_bytesBuf != null)
         nBuffered = m_bytesBuf.length - m_nBufOffset;
      // When compressed, the bytes left are the file size minus the bytes inflated so far:
      // fileSize 1000 with 900 inflated gives 100. Uncompressed, bytes still waiting in the buffer
      // are added back.
      if (m_bCompressed)
      {
         if ( (m_fileSize - m_inflater.getTotalOut()) <= FileService.getMaxChunkSize())
            return (int)(m_fileSize - m_inflater.getTotalOut());
      }
      else if ( (m_fileSize - m_offset + nBuffered) < FileService.getMaxChunkSize())
         return (int)(m_fileSize - m_offset + nBuffered);
      return FileService.getMaxChunkSize();
   }

   public boolean isCompressed()
   {
      return m_bCompressed;
   }

   /**
    * Closes the statement and ends the inflater, so no read may follow.
    */
   public void close()
      throws FileServiceException
   {
      if (m_lobLen == 0)
         return;
      try
      {
         if (m_stmtREADLOB != null)
            m_stmtREADLOB.close();
         // The inflater's native memory is released with the stream.
         if (m_inflater != null)
            m_inflater.end();
      }
      catch (Exception ex)
      {
         throw new FileServiceException(this, ex);
      }
   }

   public synchronized void mark(int readlimit)
   {
   }

   public boolean markSupported()
   {
      return false;
   }

   public int read()
      throws FileServiceException
   {
      // Masking keeps a 0xFF byte from being returned as -1, which means end of stream.
      byte[] b = new byte[1];

      if (read(b, 0, 1) == -1)
         return -1;
      return b[0] & 0xFF;
   }

   public int read(byte[] b)
      throws FileServiceException
   {
      return read(b, 0, b.length);
   }

   public int read(byte[] b, int offset, int len)
      throws FileServiceException
   {
      if (m_bCompressed)
      {
         return readCompressed(b, offset, len);
      }

      // This is the end only once the whole LOB has been fetched and the buffer drained.
      if (m_offset >= m_lobLen && (m_bytesBuf == null || m_nBufOffset >= m_bytesBuf.length))
         return -1;

      int nBytes = 0, nBytesRead = 0;

      if (m_bytesBuf != null)
      {
         // A request the buffer can cover is served without a fetch: 100 buffered, offset 40, len
         // 30 copies 30 and moves the offset to 70.
         if (len <= m_bytesBuf.length - m_nBufOffset)
         {
            System.arraycopy(m_bytesBuf, m_nBufOffset, b, offset, len);
            m_nBufOffset += len;
            return len;
         }

         // Otherwise the rest of the buffer is drained first and counted in nBytes, then fresh
         // chunks are fetched.
         System.arraycopy(m_bytesBuf, m_nBufOffset, b, offset, m_bytesBuf.length-m_nBufOffset);

         offset += m_bytesBuf.length-m_nBufOffset;
         len -= m_bytesBuf.length-m_nBufOffset;
         nBytes = m_bytesBuf.length-m_nBufOffset;

         m_nBufOffset = 0;
         m_bytesBuf = null;
      }

      while (len > 0)
      {
         if (m_offset >= m_lobLen)
            break;
         // Each fetch asks for the smaller of the chunk size and the bytes left in the LOB.
         if (m_lobLen - m_offset > FileService.getMaxChunkSize())
            nBytesRead = FileService.getMaxChunkSize();
         else
            nBytesRead = (int)(m_lobLen - m_offset);

         try
         {
            m_stmtREADLOB.setLong(2, nBytesRead);
            m_stmtREADLOB.setLong(3, m_offset+1);
            m_stmtREADLOB.execute();
            nBytesRead = m_stmtREADLOB.getInt(2);
            m_bytesBuf = m_stmtREADLOB.getBytes(4);
            m_offset += nBytesRead;
         }
         catch (SQLException sx)
         {
            throw new FileServiceException(this, sx);
         }

         // m_nBufOffset is 0 at this point, since a fresh chunk has just replaced the buffer.
         if (len > nBytesRead)
         {
            System.arraycopy(m_bytesBuf, m_nBufOffset, b, offset, nBytesRead);
            m_bytesBuf = null;  // the whole chunk went to the caller
            offset += nBytesRead;
            len -= nBytesRead;
            nBytes += nBytesRead;
         }
         else if (len > 0)
         {
            System.arraycopy(m_bytesBuf, m_nBufOffset, b, offset, len);
            nBytes += len;
            m_nBufOffset = len; // remember where in the m_byteBuf our last read left off
            len = 0;            // so that on the next call we'll start from there
         }                      // in the buffer and not re-retrieve the chunk!
      }
      // Can be less than len when the LOB ends: with 50 bytes left and len 80, one fetch copies
      // 50, the loop breaks, and 50 is returned.
      return nBytes;
   }

/**
 * Returns a new array of up to len bytes, capped at the chunk size, or null at the end. Buffered
 * bytes are returned alone without a fetch: 30 left in the buffer with len 100 gives a 30-byte
 * array.
 */
byte[] read(int len)
      throws FileServiceException
   {
      byte[] bytes=null;

      if (len > FileService.getMaxChunkSize())
         len = FileService.getMaxChunkSize();

      if (m_bCompressed)
      {
         bytes = new byte[len];
         // The returned array holds only the bytes inflated, which at the end of the file may be
         // fewer than len.
         int nInflated = readCompressed(bytes, 0, len);
         if (nInflated > -1)
            return Arrays.copyOf(bytes, nInflated);
         else
            return null;
      }

      if (m_bytesBuf != null)
      {
         if (m_bytesBuf.length - m_nBufOffset > len)
            bytes = new byte[len];
         else
            bytes = new byte[m_bytesBuf.length - m_nBufOffset];
         System.arraycopy(m_bytesBuf, m_nBufOffset, bytes, 0, bytes.length);
         m_nBufOffset += bytes.length;
         if (m_nBufOffset >= m_bytesBuf.length)
         {
            m_nBufOffset = 0;
            m_bytesBuf = null;
         }
         return bytes;
      }

      if (m_offset >= m_lobLen)
         return null;

      int nBytesRead = 0;

      // The fetched array is returned as it is, with no copy into the internal buffer.
      if (m_lobLen - m_offset > len)
         nBytesRead = len;
      else
         nBytesRead = (int)(m_lobLen - m_offset);

      try
      {
         m_stmtREADLOB.setLong(2, nBytesRead);
         m_stmtREADLOB.setLong(3, m_offset+1);
         m_stmtREADLOB.execute();
         nBytesRead = m_stmtREADLOB.getInt(2);
         bytes = m_stmtREADLOB.getBytes(4);
         m_offset += nBytesRead;
         return bytes;
      }
      catch (SQLException sx)
      {
         throw new FileServiceException(this, sx);
      }
   }

   /**
    * Note - expect b to have room for len bytes from offset.
    */
   public int readCompressed(byte[] b, int offset, int len)
      throws FileServiceException
   {
      // Inflates until len bytes are produced or the deflate stream finishes, fetching the next
      // chunk whenever the inflater runs out of input. offset and nBytesRequired move together, so
      // each inflate writes after the previous one.
      int nBytesDecompressed = 0,
          nBytesRequired = len,
          numBytesRead = 0;

      try
      {
         // -1 signals the end: an empty file, input past the LOB, a finished deflate stream, or all
         // of the file's bytes given out (the end of the deflate stream may lie in a later chunk).
         if (m_fileSize == 0 || m_offset > m_lobLen || m_inflater.finished() ||
             m_inflater.getBytesWritten() >= m_fileSize)
            return -1;

         while (!m_inflater.finished() && nBytesDecompressed < len)
         {
            if (m_inflater.needsInput())
            {
               if (m_lobLen - m_offset > FileService.getMaxChunkSize())
                  numBytesRead=FileService.getMaxChunkSize();
               else
                  numBytesRead = (int)(m_lobLen - m_offset);

               try
               {
                  m_stmtREADLOB.setLong(2, numBytesRead);
                  m_stmtREADLOB.setLong(3, m_offset+1);
                  m_stmtREADLOB.execute();
                  numBytesRead = m_stmtREADLOB.getInt(2);
                  m_bytesBuf = m_stmtREADLOB.getBytes(4);
                  m_offset += numBytesRead;
               }
               catch (SQLException sx)
               {
                  throw new FileServiceException(this, sx);
               }
               // The inflater reads from m_bytesBuf directly, so the buffer is only replaced once
               // needsInput reports it fully consumed.
               m_inflater.setInput(m_bytesBuf, 0, numBytesRead);
            }
            // Streams needing a preset dictionary are not handled and raise alert 3004.
            if (m_inflater.needsDictionary())
            {
               throw new FileServiceException(this, "3004", new String[]
                                              {"", "Inflator needs dictionary"});
            }

            int nInflated = m_inflater.inflate(b, offset, nBytesRequired);
            nBytesDecompressed += nInflated;
            nBytesRequired -= nInflated;
            offset += nInflated;
         }
         return nBytesDecompressed;
      }
      catch (DataFormatException dfx)
      {
         // A DataFormatException means the stored bytes are not valid deflate data.
         dfx.printStackTrace();
         throw new FileServiceException(this, "3004", new String[]{"", dfx.getMessage()}, dfx);
      }
   }

   public synchronized void reset()
   {
   }

   /**
    * When compressed, n bytes are inflated into a scratch array and discarded, so n must fit in an
    * int. 0 is returned at the end.
    */
   public long skip(long n)
      throws FileServiceException
   {
      if (m_bCompressed)
      {
         byte[] b = new byte[(int)n]; //cast long to int
         int num = readCompressed(b, 0, b.length);
         if (num == -1)
            return 0;
         return num;
      }

      // read serves the fetched bytes left in the buffer first, so they are skipped first.
      long nBuffered = 0;
      if (m_bytesBuf != null)
      {
         // With 100 buffered, m_nBufOffset 60 and n 50, this skips 40 from the buffer, drops it,
         // and leaves 10 to skip in the LOB.
         nBuffered = Math.min(n, m_bytesBuf.length - m_nBufOffset);
         m_nBufOffset += (int)nBuffered;
         n -= nBuffered;
         if (n == 0 || m_offset >= m_lobLen)
            return nBuffered;
         m_bytesBuf = null;
         m_nBufOffset = 0;
      }

      // Inside the LOB, skipping only moves the offset, with no fetch: lobLen 100, offset 20 and n
      // 30 leave the offset at 50.
      if (m_offset + n < m_lobLen)
      {
         m_offset += n;
         return nBuffered + n;
      }
      else
      {
         // Skipping past the end skips what is left. With lobLen 100, offset 90 and n 20, this
         // returns 10 and leaves the offset at 100.
         long rtn = m_lobLen - m_offset;
         m_offset = m_lobLen;
         return nBuffered + rtn;
      }
   }
}
