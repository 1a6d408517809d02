package oracle.repos.services.file;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import oracle.jdbc.driver.OracleCallableStatement;
import oracle.repos.services.GID;
import oracle.repos.services.RBlob;
import oracle.repos.services.RID;
import oracle.repos.services.connection.RepositoryConnection;

/**
 * Static helpers that create repository folders and files through PL/SQL calls. The connection is
 * held in a static field, so the private helpers use whichever connection the most recent public
 * call stored.
 */
public class Create
{

   private static final String sqlCreateFolder =
         "begin jr_folder.register_folder(?,?,?,?,?); end;";
   private static final String sqlNewFile =
         "begin jr_file.new_file(?,?,?,?,?,?,null); end;";

   private static Connection m_conn = null;

   private static String strStatus;
   private static String strFileSep = System.getProperty("file.separator");

   public static FileServiceNfo folder(String strFolderPath,
                                       GID folderRef,
                                       RepositoryConnection conn)
         throws SQLException
   {
      return folder(strFolderPath, folderRef, conn.getConnection());
   }

   /**
    * This creates a folder in the repository
    * @param strFolderPath String  directory path of the folder
    * @param gidFolderReference GID  GUID class instance of parent folder
    * @param conn Connection  JDBC connection to repository
    * @throws SQLException
    * @return FileServiceNfo a JAVA class instance of the folder that was created.
    */
   public static FileServiceNfo folder(String strFolderPath,
                                       GID gidFolderReference,
                                       Connection conn)
      throws SQLException
   {
      int i=0, iFileSep = 0;
      String strFolderName = "";
      GID gidFolderRef;

      FileServiceNfo nfo = null;

      // Must be stored before SQLCreateFolder runs, because the helper reads only m_conn.
      m_conn = conn;

      i = 0;
      iFileSep = strFolderPath.indexOf(strFileSep, i);

      // A single leading separator is dropped so "/a/b" is handled as "a/b" and does not create a
      // folder with an empty name first.
      if(iFileSep == 0){
        strFolderPath = strFolderPath.substring(1,strFolderPath.length());
        i = 0;
        iFileSep = strFolderPath.indexOf(strFileSep, i);
      }

      if (iFileSep != -1)
      {
         gidFolderRef = gidFolderReference;
         strFolderName = "x";
         // Each segment is created under the one before it. For "a/b/c", "a" goes under
         // gidFolderReference, "b" under "a", and "c" is created after the loop under "b".
         while (iFileSep != -1)
         {
            strFolderName = strFolderPath.substring(0, iFileSep);
            strFolderPath = strFolderPath.substring(iFileSep + 1);
            nfo = SQLCreateFolder(strFolderName, gidFolderRef);
            // Folders already created for earlier segments stay in the repository when a later
            // segment fails.
            if (nfo == null) return (null);
            i = 0;
            // The next segment's parent is the IRID of the folder just created.
            gidFolderRef = nfo.rid.getIRID();
            iFileSep = strFolderPath.indexOf(strFileSep, i);
         }

         // A trailing separator leaves an empty remainder. For "a/b/", nfo stays the result for
         // "b".
         if(!strFolderPath.equals(""))
         {
            nfo = SQLCreateFolder(strFolderPath, gidFolderRef);
         }
      }
      else //non-nested folder in repository specified for file names. Omit the sep
      {
         nfo = SQLCreateFolder(strFolderPath, gidFolderReference);
      }
      // A folder the procedure gave no IRID for is not made, as in the loop above.
      if (nfo == null) return (null);
      // Only the last segment is left in strFolderPath at this point, so "a/b/c" stores "c" and
      // "a/b/" stores "".
      nfo.strReposPath = strFolderPath;
      return (nfo);
   }

   public static FileServiceNfo file(String strFileName,
                                       GID gidFolderReference,
                                       Connection conn)
      throws SQLException
   {

      FileServiceNfo nfo = null;

      // Without a parent folder nothing is sent to the database.
      if(gidFolderReference == null) return(null);

      m_conn = conn;

      nfo = SQLCreateFile(strFileName, gidFolderReference);
      // SQLCreateFile returns null when the procedure gave no IRID.
      if (nfo == null) return (null);
      // The name is set here because SQLCreateFile does not fill it in.
      nfo.strName=strFileName;
      return (nfo);
   }

   /**
    * This creates a file in the repository
    * @param strName String
    * @param gidFolderReference GID
    * @throws SQLException
    * @return FileServiceNfo
    */
   private static FileServiceNfo SQLCreateFile(String strName,
                                               GID gidFolderReference)
      throws SQLException
   {
      OracleCallableStatement stmt = null;
      GID gidNewIRID = null, gidNewIVID = null;
      FileServiceNfo nfo = new FileServiceNfo();

      try
      {
         // Parameters: 1 name, 2 parent folder, 3 new IRID, 4 new IVID, 5 kind, 6 content BLOB.
         stmt = (OracleCallableStatement) m_conn.prepareCall(sqlNewFile);

         stmt.setString(1, strName);

         // This runs after prepareCall, so the finally block still closes the statement on this
         // early return.
         if(gidFolderReference == null){
          nfo.bResult = false;
          return nfo;
         }

         gidFolderReference.setParameter(stmt, 2);

         stmt.registerOutParameter(3, Types.NUMERIC);
         stmt.registerOutParameter(4, Types.NUMERIC);
         stmt.registerOutParameter(5, Types.VARCHAR);
         stmt.registerOutParameter(6, Types.BLOB);

         stmt.execute();

         nfo.strKind = stmt.getString(5);

         gidNewIRID = GID.fromCallableStatement(stmt, 3);

         // A missing IRID yields null rather than an object with bResult false.
         if (gidNewIRID == null)
         {
            return null;
         }
         else
         {
            gidNewIVID = GID.fromCallableStatement(stmt, 4);
         }
         // A newly created file always starts with status "N".
         nfo.strStatus = "N";
         nfo.blob = RBlob.getBLOB(stmt, 6);
         nfo.bResult = true;
      }
      finally {
         if (stmt != null)
            stmt.close();
      }

      // The IDs were read before the statement closed, so building the RID here is independent of
      // the statement.
      nfo.rid = new RID(gidNewIRID, gidNewIVID);
      return nfo;
   }

   /**
    * This is used internally- will create a folder in the repository
    * @param strName String name of the folder maybe namepath.
    * @param gidFolderReference GID  GUID class instance of parent folder
    * @throws SQLException
    * @return FileServiceNfo a JAVA class instance of the folder that was created.
    */
   private static FileServiceNfo SQLCreateFolder(String strName,
                                                 GID gidFolderReference)
      throws SQLException
   {
      CallableStatement stmt = null;
      GID gidNewIRID = null, gidNewIVID = null;

      FileServiceNfo nfo = new FileServiceNfo();

      try
      {
         // Parameters: 1 name, 2 new IRID, 3 new IVID, 4 parent folder, 5 status.
         stmt = m_conn.prepareCall(sqlCreateFolder);

         stmt.setString(1, strName);

         if (gidFolderReference == null){
          // A null parent is passed to the procedure as SQL NULL.
          stmt.setNull(4, Types.NUMERIC);
         }else{
          gidFolderReference.setParameter(stmt, 4);
         }

         stmt.registerOutParameter(2, Types.NUMERIC);
         stmt.registerOutParameter(3, Types.NUMERIC);
         stmt.registerOutParameter(5, Types.VARCHAR);

         stmt.execute();
         gidNewIRID = GID.fromCallableStatement(stmt, 2);

         if (gidNewIRID == null)
         {
            return null;
         }
         else
         {
            gidNewIVID = GID.fromCallableStatement(stmt, 3);
         }

         nfo.strStatus = stmt.getString(5);
         nfo.strName=strName;
         nfo.bResult = true;
         // This flag is what marks the result as a folder; files never get it here.
         nfo.setFlg(FileServiceNfo.FSNFO_IS_FOL);
      }
      finally {
         if (stmt != null)
            stmt.close();
      }

      nfo.rid = new RID(gidNewIRID, gidNewIVID);
      return nfo;
   }
}
