package oracle.repos.services.version;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Types;

import oracle.repos.services.GID;
import oracle.repos.services.RID;
import oracle.repos.services.ReposServiceException;
import oracle.repos.services.connection.RepositoryConnection;

/**
 * Version control operations on repository objects.
 */
public class VersionService
{
   /**
    * Parameters: 1 the new IVID (out), 2 IRID, 3 IVID of the checked-in version, 4 notes.
    */
   private static final String sqlCheckOut =
         "begin ? := jr_version.check_out(?,?,?); end;";

   private final RepositoryConnection m_reposConn;

   public VersionService(RepositoryConnection conn)
   {
      m_reposConn = conn;
   }

   /**
    * Checks a checked-in version out, making a new checked-out version of the object.
    * @param rid RID the checked-in version
    * @param bArg1 boolean not used by this client
    * @param strNotes String notes recorded with the check-out
    * @param strArg3 String not used by this client
    * @param bArg4 boolean not used by this client
    * @return GID the IVID of the new checked-out version
    * @throws ReposServiceException if the version can't be checked out
    */
   public GID checkOut(RID rid, boolean bArg1, String strNotes, String strArg3, boolean bArg4)
      throws ReposServiceException
   {
      CallableStatement stmt = null;
      try
      {
         try
         {
            stmt = m_reposConn.getConnection().prepareCall(sqlCheckOut);
            stmt.registerOutParameter(1, Types.NUMERIC);
            rid.getIRID().setParameter(stmt, 2);
            rid.getIVID().setParameter(stmt, 3);
            stmt.setString(4, strNotes);
            stmt.execute();
            return GID.fromCallableStatement(stmt, 1);
         }
         finally
         {
            if (stmt != null)
               stmt.close();
         }
      }
      catch (SQLException sx)
      {
         throw new ReposServiceException(this, sx);
      }
   }
}
