package oracle.repos.services.connection;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.repos.services.ReposServiceException;
import oracle.repos.services.version.VersionService;

/**
 * Wraps one open JDBC connection to the repository. An activity is a unit of work: the changes
 * made between openActivity and closeActivity are committed together, and abortActivity rolls
 * them back.
 */
public class RepositoryConnection
{
   private static final String sqlGetUID = "select repos_uuid from sdd_repository";

   private final Connection m_conn;
   private VersionService m_versionService = null;

   public RepositoryConnection(Connection conn)
   {
      m_conn = conn;
   }

   public Connection getConnection()
   {
      return m_conn;
   }

   /**
    * Returns the repository's UUID.
    * @throws ReposServiceException if the repository can't be read
    */
   public String getUID() throws ReposServiceException
   {
      Statement stmt = null;
      ResultSet rset = null;
      try
      {
         try
         {
            stmt = m_conn.createStatement();
            rset = stmt.executeQuery(sqlGetUID);
            return rset.next() ? rset.getString(1) : null;
         }
         finally
         {
            if (rset != null)
               rset.close();
            if (stmt != null)
               stmt.close();
         }
      }
      catch (SQLException sx)
      {
         throw new ReposServiceException(this, sx);
      }
   }

   /**
    * Starts a unit of work: changes stay uncommitted until the activity is closed.
    */
   public void openActivity() throws ReposServiceException
   {
      try
      {
         m_conn.setAutoCommit(false);
      }
      catch (SQLException sx)
      {
         throw new ReposServiceException(this, sx);
      }
   }

   /**
    * Commits the unit of work.
    */
   public void closeActivity() throws ReposServiceException
   {
      try
      {
         m_conn.commit();
         m_conn.setAutoCommit(true);
      }
      catch (SQLException sx)
      {
         throw new ReposServiceException(this, sx);
      }
   }

   /**
    * Rolls the unit of work back.
    */
   public void abortActivity() throws ReposServiceException
   {
      try
      {
         m_conn.rollback();
         m_conn.setAutoCommit(true);
      }
      catch (SQLException sx)
      {
         throw new ReposServiceException(this, sx);
      }
   }

   public VersionService getVersionService()
   {
      if (m_versionService == null)
         m_versionService = new VersionService(this);
      return m_versionService;
   }
}
