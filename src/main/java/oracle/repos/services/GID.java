package oracle.repos.services;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A repository object id, stored in the database as a NUMBER. Id 0 stands for no object.
 */
public class GID
{
   private final long m_id;

   /**
    * Parses a decimal id.
    * @param strID String the decimal digits of the id
    * @throws NumberFormatException if the text is not a decimal number
    */
   public GID(String strID)
   {
      m_id = Long.parseLong(strID);
   }

   private GID(BigDecimal id)
   {
      m_id = id.longValueExact();
   }

   /**
    * Reads an id from an OUT parameter.
    * @return GID the id, or null for SQL NULL
    */
   public static GID fromCallableStatement(CallableStatement stmt, int idx)
      throws SQLException
   {
      BigDecimal id = stmt.getBigDecimal(idx);
      return (id == null) ? null : new GID(id);
   }

   /**
    * Reads an id from a column of the current row.
    * @return GID the id, or null for SQL NULL
    */
   public static GID fromResultSet(ResultSet rset, int idx)
      throws SQLException
   {
      BigDecimal id = rset.getBigDecimal(idx);
      return (id == null) ? null : new GID(id);
   }

   /**
    * Binds this id as a NUMERIC parameter.
    */
   public void setParameter(PreparedStatement stmt, int idx)
      throws SQLException
   {
      stmt.setBigDecimal(idx, BigDecimal.valueOf(m_id));
   }

   /**
    * True for id 0, which stands for no object.
    */
   public boolean isNull()
   {
      return m_id == 0;
   }

   public boolean equals(Object obj)
   {
      return (obj instanceof GID) && ((GID)obj).m_id == m_id;
   }

   public int hashCode()
   {
      return (int)(m_id ^ (m_id >>> 32));
   }

   public String toString()
   {
      return Long.toString(m_id);
   }
}
