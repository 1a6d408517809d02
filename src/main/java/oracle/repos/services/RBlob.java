package oracle.repos.services;

import java.io.OutputStream;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A handle on a repository BLOB locator.
 */
public class RBlob
{
   private final Blob m_blob;

   private RBlob(Blob blob)
   {
      m_blob = blob;
   }

   private static RBlob wrap(Blob blob)
   {
      return (blob == null) ? null : new RBlob(blob);
   }

   /**
    * Reads a locator from an OUT parameter.
    * @return RBlob the locator, or null for SQL NULL
    */
   public static RBlob getBLOB(CallableStatement stmt, int idx) throws SQLException
   {
      return wrap(stmt.getBlob(idx));
   }

   /**
    * Reads a locator from a column of the current row.
    * @return RBlob the locator, or null for SQL NULL
    */
   public static RBlob getBLOB(ResultSet rset, int idx) throws SQLException
   {
      return wrap(rset.getBlob(idx));
   }

   /**
    * Same as getBLOB(ResultSet, int).
    */
   public static RBlob getParameter(ResultSet rset, int idx) throws SQLException
   {
      return getBLOB(rset, idx);
   }

   /**
    * Binds the locator as a parameter.
    */
   public void setParameter(PreparedStatement stmt, int idx) throws SQLException
   {
      stmt.setBlob(idx, m_blob);
   }

   /**
    * Returns a stream that writes the BLOB from its first byte.
    * @throws ReposServiceException if the locator refuses
    */
   public OutputStream getBinaryOutputStream() throws ReposServiceException
   {
      try
      {
         return m_blob.setBinaryStream(1);
      }
      catch (SQLException sx)
      {
         throw new ReposServiceException(this, sx);
      }
   }
}
