package oracle.repos.services.file;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oracle.repos.services.GID;
import oracle.repos.services.RBlob;
import oracle.repos.services.RID;
import oracle.repos.services.connection.RepositoryConnection;
import oracle.repos.tools.cws.helpers.CWPlatform;

/**
 * This is a front end over FileServiceImpl. It keeps its own lazily prepared statements on one
 * repository connection, and close() must be called to release them. Each public operation resets
 * the implementation's filter and flags, so one instance runs one operation at a time.
 */
public class FileService
{
    /**
     * Each flag is a distinct power of two so that any set can be OR-ed into one int.
     * FS_SET_DIR_PERM is 2^24, so a new flag takes the next unused bit; bit 31 would make the
     * value negative.
     */
    public static final int FS_RECURSE              = 1;
    public static final int FS_VERSION_PARENT       = 2;
    public static final int FS_ADD_NEW_FILES        = 4;
    public static final int FS_OVERWRITE            = 8;
    public static final int FS_WIN_TXT_FORMAT       = 16;
    public static final int FS_UNX_TXT_FORMAT       = 32;
    public static final int FS_SYNC_DEL_OS          = 64;
    public static final int FS_OS_LOCK              = 128;
    public static final int FS_OS_MKDIRS            = 256;
    public static final int FS_NO_TXT_FORMAT        = 512;
    public static final int FS_SYNC_NO_UL           = 1024;
    public static final int FS_SYNC_NO_DL           = 2048;
    public static final int FS_SYNC_FOR_CI          = 4096;
    public static final int FS_SYNC_FOR_CO          = 8192;
    public static final int FS_SYNC_UL_ON_ERR       = 16384;
    public static final int FS_SYNC_DL_ON_ERR       = 32768;
    public static final int FS_SYNC_VER_FOR_UL      = 65536;
    public static final int FS_SYNC_FOR_UNDOCO      = 131072;
    public static final int FS_NO_RTN_INFO          = 262144;
    public static final int FS_UPDATE               = 524288;
    /* File IDs passed to synchronize are looked up as IVIDs instead of IRIDs. */
    public static final int FS_SYNC_IVID            = 1048576;
    public static final int FS_SYNC_SKIP_UNMAP      = 2097152;
    public static final int FS_DL_ONLY              = 4194304;
    public static final int FS_SKIP_DL_ERRS         = 8388608;
    public static final int FS_SET_DIR_PERM         = 16777216;

    /**
     * These values are passed to setCaseSensitivity. A policy or folder kind of "Y" selects
     * FS_CASE_SENSITIVE, and anything else selects FS_CASE_INSENSITIVE.
     */
    static final int FS_CASE_SENSITIVE      = 0;
    static final int FS_CASE_INSENSITIVE    = 1;
    
    private FileServiceImpl         m_fs = null;
    private RepositoryConnection    m_reposConn = null;
    /**
     * This is 20 * 1024 = 20480 bytes, and getMaxChunkSize() returns it.
     */
    private static final int        MAX_LOB_CHUNK_SIZE = 20 * 1024;    //20K
    /**
     * The first two parameters are inputs, the root folder name and the escaped path. Parameters 3
     * to 7 are outputs read in getSyncDetails.
     */
    private static final String sqlGetSyncDetails =
            "begin " +
                "jr_folder.getSyncDetails2(?,?,?,?,?,?,?); " +
            "end;";
    private static final String sqlGetRootFolderDetails =
            "select f.irid, f.ivid, f.name, o.state " +
            " from sdd_folders f, sdd_object_versions o " +
            " where f.irid = ?" +
            " and o.irid = f.irid" +
            " and o.ivid = f.ivid";
    private static final String sqlGetCaseSensPolicy =
            "begin " +
                "? := jr_policy.get_policy('CASE_SENSITIVE_FILENAMES'); " +
            "end;";
    /**
     * This query is incomplete until sqlReposFileIRID or sqlReposFileIVID is appended. Its eleven
     * columns are read by position in getReposFileAndOwningFol. Only members with ownership_flag
     * 'Y' are joined, so folder_reference is the owning folder. The nvl makes the LOB length 0
     * when contents_blob is null.
     */
    private static final String sqlGetReposFile =
            "select f.irid,f.ivid,f.name,f.kind,f.os_timestamp,f.crc,f.file_size, " +
            "      o.state,f.contents_blob,nvl(dbms_lob.getlength(contents_blob),0), " +
            "       m.folder_reference " +
            "  from sdd_files f,sdd_folder_members m, sdd_object_versions o " + 
            " where f.irid = m.member_object " +
            "   and m.ownership_flag = 'Y' " +
            "   and o.irid = f.irid and o.ivid = f.ivid ";
    /**
     * Each predicate starts with blanks so that it can be appended to sqlGetReposFile. Its single
     * placeholder is bound at index 1.
     */
    private static final String sqlReposFileIRID =
            "   and f.irid = ?";
    private static final String sqlReposFileIVID =
            "   and f.ivid = ?";
    /**
     * The numbering here must match getSyncDetails(GID, FileServiceNfo). Parameters 1-3 receive
     * ivid, name and state, and 4 is the folder irid. Parameter 5 receives the path, 6 is the
     * folder irid again, 7 and 8 are numeric outputs and 9 is the separator. The method reads the
     * root folder from 7.
     */
    private static final String sqlGetCtxtFolAndRootFol =
            "begin " +
            "  select f.ivid, f.name, o.state into ?, ?, ? " +
            "    from sdd_folders f, sdd_object_versions o " +
            "   where o.irid = f.irid and o.ivid = f.ivid " +
            "     and f.irid = ?;  " +
            " ? := jr_name.get_path(?,?,?,'NAME',?); " +
            "end; ";
    private PrintWriter             m_out;
    private PreparedStatement       m_prepStmt = null;
    private PreparedStatement       m_prepStmtGetRepFile = null;
    private CallableStatement       m_callStmt = null;
    private CallableStatement       m_stmtCaseSens = null;
    private CallableStatement       m_callStmtGetCtxtAndRoot = null;
    /**
     * This records which predicate the cached m_prepStmtGetRepFile was built with. Its starting
     * value of true matches the IRID form.
     */
    private boolean                 m_bIRID = true;

    static { 
	// The native library is loaded when the class is initialised, before any native method here
	// can be called.
	CWPlatform.loadLibrary ("jrnfs");
    };

    public native static void setTimestamp(String strOSPath, long osTimeStamp);
    public native static boolean setReadOnly (String strOSPath);
    public native static boolean setReadWrite(String strOSPath);
    public native static boolean setStoredCommitFreq(int nCommitFreq);
    public native static int getStoredCommitFreq();

    public void setCommitFreq(int nCommitFreq)
    {
        m_fs.setCommitFreq(nCommitFreq);
    }
    public int getCommitFreq()
    {
        return m_fs.getCommitFreq();
    }
    
    /**
     * The default writer flushes automatically to standard output.
     */
    public FileService(RepositoryConnection conn) throws FileServiceException
    {
            this(conn, new PrintWriter(System.out,true));
    }

    public FileService(RepositoryConnection conn, PrintWriter out) throws FileServiceException
    {
            m_reposConn = conn;
            // A null writer falls back to autoflushing standard output.
            if (out == null) m_out = new PrintWriter(System.out,true);
            else m_out = out;
            m_fs = new FileServiceImpl(conn, m_out);
            try
            {
                    m_fs.setUUID(conn.getUID());
            }
            catch (Exception x)
            {
                    throw new FileServiceException(this, x);
            }
    }

    /**
     * m_fs is closed first, and each statement field is then set to null so a second close does
     * not close it again. The first SQLException ends the sequence and is wrapped.
     */
    public void close() throws FileServiceException
    {
    	try{
            m_fs.close();
            if (m_prepStmt != null)
            {
                m_prepStmt.close();
                m_prepStmt = null;
            }
            if (m_callStmt != null)
            {
                m_callStmt.close();
                m_callStmt = null;
            }
            if (m_stmtCaseSens != null)
            {
                m_stmtCaseSens.close();
                m_stmtCaseSens = null;
            }
            if (m_prepStmtGetRepFile != null)
            {
                m_prepStmtGetRepFile.close();
                m_prepStmtGetRepFile = null;
            }
            if (m_callStmtGetCtxtAndRoot != null)
            {
                m_callStmtGetCtxtAndRoot.close();
                m_callStmtGetCtxtAndRoot = null;
            }
    	}
    	catch (SQLException sx) {throw new FileServiceException(this, sx);}
    }

    /**
     * Synchronize a repository folder and a file system folder.
     * This function will upload all local files that are newer to the repository
     * and download any repository files that are newer than the local file
     * The repository version is never updated, only new revisions are created in the repository.
     * @param strOSPath The path of the local file system folder
     * @param strReposPath The repository path of the folder.  
     * Repository paths start with the folder name and contain the full path
     * delimited by the file separator
     * @param strNameFilter A filter for which files to synchronize.  If this
     * is null all files are synchronized.  Case sensitivity for this
     * filter matches the case sensitivity setting of the repository.
     * @param bRecurse If true all subfolders are also synchronized,
     * If false only the specific folder is downloaded.
     * @param bVersionParentFol If true new versions of the parent folders are created
     * as appropriate.
     * @param bAddNewFiles If true new OS files found during the synchronization will
     * be uploaded to the repository.
     * @return Vector This method will return a Vector of FileServiceNfo 
     * objects that describe the operations performed by this method.
     */
    public Vector synchronize(String strOSPath, String strReposPath, 
            String strNameFilter, boolean bRecurse, 
            boolean bVersionParentFol, boolean bAddNewFiles) throws FileServiceException
    {
        // Only these three bits can be set, and all other flags stay off.
        int flags = 0;
        if (bRecurse) flags |= FS_RECURSE;
        if (bVersionParentFol) flags |= FS_VERSION_PARENT;
        if (bAddNewFiles) flags |= FS_ADD_NEW_FILES;
        return synchronize(strOSPath, strReposPath, strNameFilter, flags);
    }

    /**
     * Synchronize a repository folder and a file system folder.
     * This function will upload all local files that are newer to the repository
     * and download any repository files that are newer than the local file
     * The repository version is never updated, only new revisions are created in the repository.
     * @param strOSPath The path of the local file system folder
     * @param strReposPath The repository path of the folder.  
     * Repository paths start with the folder name and contain the full path
     * delimited by the file separator
     * @param strNameFilter A filter for which files to synchronize.  If this
     * is null all files are synchronized.  Case sensitivity for this
     * filter matches the case sensitivity setting of the repository.
     * @param flags A set of flags that define the downloadin/uploading process.
     * Valid values are:
     *  <li>FS_RECURSE</li>
     *  <li>FS_VERSION_PARENT</li>
     *  <li>FS_ADD_NEW_FILES</li>
     *  <li>FS_OVERWRITE</li>
     *  <li>FS_WIN_TXT_FORMAT</li>
     *  <li>FS_UNX_TXT_FORMAT</li>
     *  <li>FS_SYNC_DEL_OS</li>
     *  <li>FS_OS_LOCK</li>
     *  <li>FS_OS_MKDIRS</li>
     *  <li>FS_SET_DIR_PERM</li>
     *  <li>FS_NO_TXT_FORMAT</li>
     *  <li>FS_SYNC_NO_UL</li>
     *  <li>FS_SYNC_NO_DL</li>
     *  <li>FS_SYNC_FOR_CI</li>
     *  <li>FS_SYNC_FOR_CO</li>
     *  <li>FS_SYNC_UL_ON_ERR</li>
     *  <li>FS_SYNC_DL_ON_ERR</li>
     *  <li>FS_SYNC_VER_FOR_UL</li>
     *  <li>FS_SYNC_FOR_UNDOCO</li>
     *  <li>FS_NO_RTN_INFO</li>
     *  <li>FS_UPDATE</li>
     *  <li>FS_SYNC_IVID</li>
     *  <li>FS_SYNC_SKIP_UNMAP</li>
     *  <li>FS_DL_ONLY</li>
     *  <li>FS_SKIP_DL_ERRS</li>
     * @return Vector This method will return a Vector of FileServiceNfo 
     * objects that describe the operations performed by this method.
     */
    public Vector synchronize(String strOSPath, String strReposPath, 
            String strNameFilter, int flags) throws FileServiceException
    {
        FileServiceNfo ctxtFolder = null;

        try
        {
            m_out.println(m_fs.m_resPicker.formatString(
                m_fs.m_resPicker.getString("find_repos_path"), 
                new String[] {strReposPath}));
            // strKind is read before rid is tested, so the returned object must carry a kind even
            // for a path that does not exist yet.
            ctxtFolder = m_fs.getContextFolderID(strReposPath, null);
            if (ctxtFolder.strKind.equals("Y"))
                m_fs.setCaseSensitivity(FS_CASE_SENSITIVE);
            else
                m_fs.setCaseSensitivity(FS_CASE_INSENSITIVE);
            if (ctxtFolder.rid == null)
            {
                m_out.println("");
                // The activity opened here is closed after the sync, or aborted in the catch
                // below.
                m_fs.openReposActivity();
                m_out.print(m_fs.m_resPicker.formatString(
                    m_fs.m_resPicker.getString("creating"), new String[]{strReposPath}));
                ctxtFolder = Create.folder(strReposPath, null, m_reposConn);
                m_out.println(m_fs.m_resPicker.getString("done"));
            }
            ctxtFolder.strOSPath = strOSPath;
            ctxtFolder.strReposPath = strReposPath;
            int j = strReposPath.lastIndexOf(File.separatorChar);
            if (j > -1)
                ctxtFolder.strName = strReposPath.substring(j);
            else
                ctxtFolder.strName = strReposPath;
            m_fs.reset(strNameFilter);
            m_fs.setFlags(flags);
            m_fs.synchronize(ctxtFolder, null, null);
            m_fs.closeReposActivity(true);
        }
        catch (SQLException sx)
        {
            m_fs.abortReposActivity();
            // Error code 1422 is reported as message 3021 naming the path. Every other SQL error
            // is wrapped unchanged.
            if (sx.getErrorCode() == 1422)
            {
                m_out.println("");
                throw new FileServiceException(this, "3021", new String[]{strReposPath}, sx);
            }
            else
                throw new FileServiceException(this, sx);
        }   
        catch (Exception x)
        {
            m_fs.abortReposActivity();
            if (x instanceof FileServiceException)
                throw (FileServiceException)x;
            throw new FileServiceException(this, x);
        }
        // This vector holds what the implementation collected since the reset above.
        return m_fs.getRtnVec();
    }

    /**
     * Synchronize the repository with a local workarea.  Each folder added to
     * the workarea will be processed appropriately.
     * Folders in the workarea are mapped to folders in the repository with a GID reference.
     * Local files are kept up to date.  Newer files in the repository are downloaded
     * locally.  This method looks up the repository paths of the mapped folders and calls
     * the standard synchronize() method with the required flags.  If the mapped repository
     * folder has been trashed then the workarea folder will be removed from the mapping.  If
     * the current mapping is associated to a trashed folder it will be unmapped.
     * @param strUUID The UID of the workarea to synchronize.
     * @param gidWorkareaID The GID of the Workarea to synchronize.
     * @param strReposPath Optionally a repository path may be included to synchronize
     * only a specific folder.  This repository path must have an entry registered in the
     * workarea.  If a null value is specified all workarea entries will be synchronized.
     * @param strNameFilter A filter for which files to synchronize.  If this
     * is null all files are synchronized.  Case sensitivity for this
     * filter matches the case sensitivity setting of the repository.
     * @param bRecurse If true all subfolders are also synchronized,
     * If false only the specific folder is downloaded.
     * @param bVersionParentFol If true new versions of the parent folders are created
     * as appropriate.
     * @param bAddNewFiles If true new OS files found during the synchronization will
     * be uploaded to the repository.
     * @return Vector This method will return a Vector of FileServiceNfo 
     * objects that describe the operations performed by this method.
     */
    public Vector synchronize(String strUUID, GID gidWorkareaID, String strReposPath, 
            String strNameFilter, boolean bRecurse, boolean bVersionParentFol, 
            boolean bAddNewFiles) throws FileServiceException
    {
        int flags = 0;
        if (bRecurse) flags |= FS_RECURSE;
        if (bVersionParentFol) flags |= FS_VERSION_PARENT;
        if (bAddNewFiles) flags |= FS_ADD_NEW_FILES;
        return synchronize(strUUID, gidWorkareaID, strReposPath, strNameFilter, flags);
    }

    /**
     * Synchronize the repository with a local workarea.  Each folder added to
     * the workarea will be processed appropriately.
     * Folders in the workarea are mapped to folders in the repository with a GID reference.
     * Local files are kept up to date.  Newer files in the repository are downloaded
     * locally.  This method looks up the repository paths of the mapped folders and calls
     * the standard synchronize() method with the required flags.  If the mapped repository
     * folder has been trashed then the workarea folder will be removed from the mapping.  If
     * the current mapping is associated to a trashed folder it will be unmapped.
     * @param strUUID The UID of the workarea to synchronize.
     * @param gidWorkareaID The GID of the Workarea to synchronize.
     * @param strReposPath Optionally a repository path may be included to synchronize
     * only a specific folder.  This repository path must have an entry registered in the
     * workarea.  If a null value is specified all workarea entries will be synchronized.
     * @param strNameFilter A filter for which files to synchronize.  If this
     * is null all files are synchronized.  Case sensitivity for this
     * filter matches the case sensitivity setting of the repository.
     * @param flags A set of flags that define the downloadin/uploading process.
     * Valid values are:
     *  <li>FS_RECURSE</li>
     *  <li>FS_VERSION_PARENT</li>
     *  <li>FS_ADD_NEW_FILES</li>
     *  <li>FS_OVERWRITE</li>
     *  <li>FS_WIN_TXT_FORMAT</li>
     *  <li>FS_UNX_TXT_FORMAT</li>
     *  <li>FS_SYNC_DEL_OS</li>
     *  <li>FS_OS_LOCK</li>
     *  <li>FS_OS_MKDIRS</li>
     *  <li>FS_SET_DIR_PERM</li>
     *  <li>FS_NO_TXT_FORMAT</li>
     *  <li>FS_SYNC_NO_UL</li>
     *  <li>FS_SYNC_NO_DL</li>
     *  <li>FS_SYNC_FOR_CI</li>
     *  <li>FS_SYNC_FOR_CO</li>
     *  <li>FS_SYNC_UL_ON_ERR</li>
     *  <li>FS_SYNC_DL_ON_ERR</li>
     *  <li>FS_SYNC_VER_FOR_UL</li>
     *  <li>FS_SYNC_FOR_UNDOCO</li>
     *  <li>FS_NO_RTN_INFO</li>
     *  <li>FS_UPDATE</li>
     *  <li>FS_SYNC_IVID</li>
     *  <li>FS_SYNC_SKIP_UNMAP</li>
     *  <li>FS_DL_ONLY</li>
     *  <li>FS_SKIP_DL_ERRS</li>
     * @return Vector This method will return a Vector of FileServiceNfo 
     * objects that describe the operations performed by this method.
     */
    public Vector synchronize(String strUUID, GID gidWorkareaID, String strReposPath, 
            String strNameFilter, int flags) throws FileServiceException
    {
        GID gidMappedFolder     = null;
        GID[] arrMappedFolders  = null;

        FileServiceNfo folderNfo = null;
        FileServiceNfo mappingNfo = null;
        int txtFmtFlg = 0;

        // The filter and flags are set once for all mappings, and only the text-format bits change
        // per mapping.
        m_fs.reset(strNameFilter);
        m_fs.setFlags(flags);

        //If the repository path was not specified we want to process
        //all entries in the workarea
        if ((strReposPath == null) || (strReposPath.equals("")))
        {
            // A null result means the workarea has no mappings, and the empty result vector is
            // returned.
            arrMappedFolders = ReposFolderMapping.getAllFolderMappings(
                    strUUID, gidWorkareaID);

            //A null indicates no mappings
            if (arrMappedFolders == null)
                return m_fs.getRtnVec();

            // One policy lookup sets the case sensitivity for every mapping in the loop.
            if (getCaseSensPolicy().equals("Y"))
                m_fs.setCaseSensitivity(FS_CASE_SENSITIVE);
            else
                m_fs.setCaseSensitivity(FS_CASE_INSENSITIVE);

            //Sync each mapping
            for(int i = 0; i < arrMappedFolders.length; i++)
            {
                try
                {
                    mappingNfo = ReposFolderMapping.getMapping(arrMappedFolders[i], 
                        strUUID, gidWorkareaID);
                    // A nonzero result means the caller gave no text-format flag. Each mapping
                    // starts from the caller's flags, so no format bit is left from an earlier
                    // mapping in this loop.
                    txtFmtFlg = txtFmtStrToFlag(mappingNfo, flags);
                    m_fs.setFlags(flags | txtFmtFlg);

                    m_out.print(m_fs.m_resPicker.formatString(
                        m_fs.m_resPicker.getString("fetch_mapping"), 
                        new String[] {mappingNfo.strName}));
                    // A null result means the mapped folder row no longer exists, and the mapping
                    // is then removed.
                    folderNfo = getRootFolderDetails(mappingNfo.rid.getIRID());
                    m_out.println(m_fs.m_resPicker.getString("done"));
                }
                catch (SQLException sx)
                    { throw new FileServiceException(this, sx); }
     
                // A mapping to a folder that no longer exists is removed, and the loop continues
                // with the next mapping.
                if (folderNfo == null)
                {
                    m_out.print(m_fs.m_resPicker.getString("removing_mapping"));
                    ReposFolderMapping.removeMappingKey(
                        arrMappedFolders[i], strUUID, gidWorkareaID);
                    m_out.println(m_fs.m_resPicker.getString("done"));
                }            
                else
                {
                    // The mapping's strName holds the repository path of the mapped folder.
                    folderNfo.strOSPath = mappingNfo.strOSPath;
                    folderNfo.strReposPath = mappingNfo.strName;

                    //Now sync the folder and it's contents if required
                    try
                        { m_fs.synchronize(folderNfo, null, null); }
                    catch (Exception x)
                    {
                        // Any failure aborts the activity and ends the loop. FileServiceException
                        // is rethrown as it is and other exceptions are wrapped.
                        m_fs.abortReposActivity();
                        if (x instanceof FileServiceException)
                            throw (FileServiceException)x;
                        throw new FileServiceException(this, x);
                    }
                }
            }
        }
        //We have a single mapping to sync
        else
        {
            m_out.print(m_fs.m_resPicker.formatString(
                m_fs.m_resPicker.getString("fetch_mapping"), 
                new String[] {strReposPath}));

            String strRootFolder = "";
            String strFolderPath = "";

            try
            {
                // The path is split at its first separator, and the folder part keeps its leading
                // separator so it can be appended to the mapped OS path. For example,
                // "proj/src/java" gives the root "proj" and the folder path "/src/java". With no
                // separator the whole path is the root and the folder path stays empty.
                int idx = strReposPath.indexOf(File.separatorChar);
                if (idx > -1)
                {
                    strRootFolder = strReposPath.substring(0,idx);
                    strFolderPath = strReposPath.substring(idx);
                }
                else
                    strRootFolder = strReposPath;
                folderNfo = new FileServiceNfo();
                // folderNfo is filled only when the context folder is found. A null return means
                // no root folder was resolved.
                gidMappedFolder = getSyncDetails(strReposPath, strRootFolder, folderNfo);
            }
            catch (SQLException sx)
                { throw new FileServiceException(this, sx); }

            if (gidMappedFolder == null)
                throw new FileServiceException(this, "3014", new String[]{strRootFolder});

            mappingNfo = ReposFolderMapping.getMapping(gidMappedFolder, strUUID, gidWorkareaID);
            // txtFmtStrToFlag accepts a null mapping and returns 0 for it, so this runs safely
            // before the null check below.
            txtFmtFlg = txtFmtStrToFlag(mappingNfo, flags);
            m_fs.setFlg(txtFmtFlg);

            if (mappingNfo == null)
                throw new FileServiceException(this, "3003", new String[]{strRootFolder});

            folderNfo.strOSPath = mappingNfo.strOSPath + strFolderPath;

            m_out.println(m_fs.m_resPicker.getString("done"));

            // strKind is set only when getSyncDetails found the context folder. Otherwise the
            // repository-wide policy decides the case sensitivity.
            if (folderNfo.strKind != null)
            {
                if (folderNfo.strKind.equals("Y"))
                    m_fs.setCaseSensitivity(FS_CASE_SENSITIVE);
                else
                    m_fs.setCaseSensitivity(FS_CASE_INSENSITIVE);
            }
            else
            {
                if (getCaseSensPolicy().equals("Y"))
                    m_fs.setCaseSensitivity(FS_CASE_SENSITIVE);
                else
                    m_fs.setCaseSensitivity(FS_CASE_INSENSITIVE);
            }

            //Now sync the folder and it's contents if required
            try
                { m_fs.synchronize(folderNfo, null, null); }
            catch (Exception x)
            {
                m_fs.abortReposActivity();
                if (x instanceof FileServiceException)
                    throw (FileServiceException)x;
                throw new FileServiceException(this, x);
            }
        }

        // There is a single close for the whole run, reached only when no mapping failed.
        m_fs.closeReposActivity(true);
        return m_fs.getRtnVec();
    }

    /**
     * This returns FS_WIN_TXT_FORMAT for a mapping status of "W" and FS_UNX_TXT_FORMAT for "U". It
     * returns 0 for any other status, for a null mapping or status, and whenever the caller
     * already set FS_NO_TXT_FORMAT, FS_UNX_TXT_FORMAT or FS_WIN_TXT_FORMAT, so an explicit caller
     * choice always wins.
     */
    private int txtFmtStrToFlag(FileServiceNfo mapping, int flags)
    {
        int flag = 0;

        if (((flags & FS_NO_TXT_FORMAT) == 0) &&
            ((flags & FS_UNX_TXT_FORMAT) == 0) &&
            ((flags & FS_WIN_TXT_FORMAT) == 0))
        {
            if (mapping != null)
            {
                if (mapping.strStatus != null)
                {
                    if (mapping.strStatus.equals("W"))
                    {
                        flag = FS_WIN_TXT_FORMAT;
                    }
                    if (mapping.strStatus.equals("U"))
                    {
                        flag = FS_UNX_TXT_FORMAT;
                    }
                }
            }
        }

        return flag;
    }

    /**
     * Synchronize mapped components of a local workarea with newer files from the repository
     * in a selective fashion.  This method faults in the necessary context folder information
     * and folder mapping information to sync just a subset of files in the repository.  It
     * is mostly used by windows shell extensions.
     * @param strUUID The workarea UUID for the workarea to process.
     * @param gidWorkareaID The gid of the workarea to process.
     * @param enumFileIDs An enumeration of file version IDs to check/sync
     * @param flags A set of flags that define the downloadin/uploading process.
     * Valid values are:
     *  <li>FS_SYNC_FOR_CI</li>
     *  <li>FS_SYNC_FOR_CO</li>
     * @return Vector This method will return a Vector of FileServiceNfo 
     * objects that describe the operations performed by this method.
     */
    public Vector synchronize(String strUUID, GID gidWorkareaID, Enumeration enumFileIDs, int flags) 
        throws FileServiceException
    {
        //Keep stats of what happens on the files to sync.
        FileServiceNfo fileNfo      = null;
        FileServiceNfo ctxtNfo      = null;
        FileServiceNfo mapNfo       = null;

        //Vectors associated with folders
        String[] arrOSFiles         = null;
        Hashtable htReposFiles      = null;

        //To store all files to operate on.  After we run all of the checks we
        //hand them off to the file service to do the work.  The hash holds
        //one vector per owning folder.  It makes for easier reusable code
        Hashtable htVectors         = new Hashtable();
        Vector vecReposFiles        = null;

        GID gidFileID               = null;
        GID gidOwningFol            = null;
        GID gidRootFol              = null;


        m_fs.reset("");
        m_fs.setFlags(flags);

        try
        {
            //Check all of the files and obtain their owning folders
            while(enumFileIDs.hasMoreElements())
            {
                gidFileID = (GID)enumFileIDs.nextElement();
                if (gidFileID == null)
                    continue;

                fileNfo = new FileServiceNfo();
                // IDs are looked up as IRIDs unless FS_SYNC_IVID is set.
                gidOwningFol = getReposFileAndOwningFol(gidFileID, fileNfo, 
                    (flags & FS_SYNC_IVID) != FS_SYNC_IVID);

                // A file with no owning-folder row ends the whole run with message 3035.
                if (gidOwningFol == null)
                    throw new FileServiceException(this, "3035", 
                        new String[]{gidFileID.toString()});

                //If the folder vector does not exist create it and cache the
                //context folder information
                vecReposFiles = (Vector)htVectors.get(gidOwningFol);
                // Only the first file of each owning folder pays for the context, root and mapping
                // lookups. Later files reuse the cached entry, so files share a vector only when
                // their folder GIDs are equal and hash alike.
                if (vecReposFiles == null)
                {
                    ctxtNfo = new FileServiceNfo();
                    gidRootFol = getSyncDetails(gidOwningFol, ctxtNfo);
                    if (gidRootFol == null)
                        throw new FileServiceException(this, "3017", 
                            new String[]{""});

                    //Check to see if this workarea has a mapping to the root
                    mapNfo = ReposFolderMapping.getMapping(gidRootFol, strUUID, gidWorkareaID);
                    if (mapNfo == null)
                    {
                        // With FS_SYNC_SKIP_UNMAP the file is skipped and no vector is stored. A
                        // later file of the same folder repeats the lookups and is skipped as
                        // well.
                        if ((flags & FS_SYNC_SKIP_UNMAP) == FS_SYNC_SKIP_UNMAP)
                        {
                            continue;
                        }
                        else
                            throw new FileServiceException(this, "3030", new String[]{fileNfo.strName});
                    }

                    //Set up the mapped folder information.  We may be getting
                    //files from a nested folder not directly mapped.  Simply
                    //reference this from the mapped folder path
                    if (gidRootFol.equals(gidOwningFol))
                        ctxtNfo.strOSPath = mapNfo.strOSPath;
                    else
                    {
                        // The folder is nested below the mapped root. Its repository path starts
                        // with the root name, so the part from the first separator on is appended
                        // to the mapped OS path. For example, "proj/src/util" with a mapping of
                        // "/home/u/wa" gives "/home/u/wa/src/util".
                        int idx = ctxtNfo.strReposPath.indexOf(File.separatorChar);
                        ctxtNfo.strOSPath = mapNfo.strOSPath + 
                            ctxtNfo.strReposPath.substring(idx);
                    }

                    vecReposFiles = new Vector();
                    // Element 0 of each folder's vector is the context folder, and the files
                    // follow it. It must stay first, because later files of the same folder read
                    // it back from slot 0 and it is removed before the files are handed over.
                    vecReposFiles.addElement(ctxtNfo);
                    htVectors.put(gidOwningFol, vecReposFiles);
                }
                else
                    ctxtNfo = (FileServiceNfo)vecReposFiles.elementAt(0);

                //We now have the repository file and it's owning folder.
                //Adjust the OS path to point to nested folders
                fileNfo.strReposPath = ctxtNfo.strReposPath;
                // The file's OS path is its folder's OS path, as getReposFileHashtable sets it for
                // the files that FileServiceImpl joins with their names.
                fileNfo.strOSPath = ctxtNfo.strOSPath;
                vecReposFiles.addElement(fileNfo);
            }

            //Iterate through all the referenced folder vectors and fire
            //off the file service for syncing
            Enumeration eh = htVectors.elements();
            while(eh.hasMoreElements())
            {
                vecReposFiles = (Vector)eh.nextElement();
                    
                //Get rid of the context folder placeholder in the first slot
                ctxtNfo = (FileServiceNfo)vecReposFiles.elementAt(0);
                // The placeholder is removed so that only file entries remain for the table and
                // array built below.
                vecReposFiles.removeElementAt(0);

                //Tease out the files into simple reusable structures
                htReposFiles = new Hashtable(vecReposFiles.size());
                // The array has one slot per file in the same order as the vector. A slot stays
                // null when that file does not exist on disk.
                arrOSFiles = new String[vecReposFiles.size()];
                int i = 0;
                for(Enumeration ev = vecReposFiles.elements(); ev.hasMoreElements(); )
                {
                    fileNfo = (FileServiceNfo)ev.nextElement();
                    // Files are keyed by name. An ID given twice puts the same name in the table
                    // once but in the array twice.
                    htReposFiles.put(fileNfo.strName, fileNfo);

                    File osFile = new File(ctxtNfo.strOSPath, fileNfo.strName);
                    if (osFile.exists())
                        arrOSFiles[i] = fileNfo.strName;
                    i++;
                }

                // Folders are handed over in Hashtable order, which is unspecified.
                m_fs.synchronize(ctxtNfo, htReposFiles, arrOSFiles);
            }
        }
        catch (Exception x)
        {
            m_fs.abortReposActivity();
            if (x instanceof FileServiceException)
                throw (FileServiceException)x;
            throw new FileServiceException(this, x);
        }

        // The whole batch closes as one activity. Any exception above aborts it for every folder.
        m_fs.closeReposActivity(true);
        return m_fs.getRtnVec();
    }

    /**
     * Synchronize mapped components of a local workarea with newer files from the repository
     * in a selective fashion.  This method faults in the necessary context folder information
     * and folder mapping information to sync just a subset of files in the repository.  It
     * is mostly used by windows shell extensions.
     * @param strUUID The workarea UUID for the workarea to process.
     * @param gidWorkareaID The gid of the workarea to process.
     * @param gidFileID The ID of the file to check/sync
     * @param flags A set of flags that define the downloadin/uploading process.
     * Valid values are:
     *  <li>FS_SYNC_FOR_CI</li>
     *  <li>FS_SYNC_FOR_CO</li>
     * @return Vector This method will return a Vector of FileServiceNfo 
     * objects that describe the operations performed by this method.  
     */
    public Vector synchronize(String strUUID, GID gidWorkareaID, GID gidFileID, int flags) 
        throws FileServiceException
    {
        //Keep stats of what happens on the files to sync.
        FileServiceNfo fileNfo      = null;
        FileServiceNfo ctxtNfo      = null;
        FileServiceNfo mapNfo       = null;

        //Vectors associated with folders
        String[] arrOSFiles         = null;
        Hashtable htReposFiles      = null;


        m_fs.reset("");
        m_fs.setFlags(flags);

        try
        {
            //Check the file and obtain the owning folder
            fileNfo = new FileServiceNfo();
            GID gidOwningFol = getReposFileAndOwningFol(gidFileID, fileNfo, 
                (flags & FS_SYNC_IVID) != FS_SYNC_IVID);

            if (gidOwningFol == null)
                throw new FileServiceException(this, "3035", 
                    new String[]{gidFileID.toString()});

            ctxtNfo = new FileServiceNfo();
            GID gidRootFol= getSyncDetails(gidOwningFol, ctxtNfo);
            if (gidRootFol == null)
                throw new FileServiceException(this, "3017", 
                    new String[]{""});

            //Check to see if this workarea has a mapping to the root
            mapNfo = ReposFolderMapping.getMapping(gidRootFol, strUUID, gidWorkareaID);
            if (mapNfo == null)
            {
                if ((flags & FS_SYNC_SKIP_UNMAP) == FS_SYNC_SKIP_UNMAP)
                {
                    // An unmapped file with FS_SYNC_SKIP_UNMAP returns the vector without calling
                    // closeReposActivity.
                    return m_fs.getRtnVec();
                }
                else
                    throw new FileServiceException(this, "3030", new String[]{fileNfo.strName});
            }

            //Set up the mapped folder information.  We may be getting
            //files from a nested folder not directly mapped.  Simply
            //reference this from the mapped folder path
            if (gidRootFol.equals(gidOwningFol))
                ctxtNfo.strOSPath = mapNfo.strOSPath;
            else
            {
                int idx = ctxtNfo.strReposPath.indexOf(File.separatorChar);
                ctxtNfo.strOSPath = mapNfo.strOSPath + 
                    ctxtNfo.strReposPath.substring(idx);
            }

            // arrOSFiles stays null when the local file is absent.
            File osFile = new File(ctxtNfo.strOSPath, fileNfo.strName);
            if (osFile.exists())
            {
                arrOSFiles = new String[1];
                arrOSFiles[0] = fileNfo.strName;
            }

            //We now have the repository file and it's owning folder.
            //Adjust the OS path to point to nested folders
            fileNfo.strReposPath = ctxtNfo.strReposPath;
            fileNfo.strOSPath = ctxtNfo.strOSPath;

            htReposFiles = new Hashtable();
            htReposFiles.put(fileNfo.strName, fileNfo);
            m_fs.synchronize(ctxtNfo, htReposFiles, arrOSFiles);
        }
        catch (Exception x)
        {
            m_fs.abortReposActivity();
            if (x instanceof FileServiceException)
                throw (FileServiceException)x;
            throw new FileServiceException(this, x);
        }

        m_fs.closeReposActivity(true);
        return m_fs.getRtnVec();
    }

    /**
     * Upload a file/files from the file system to a repository folder or a file
     * @param strOSPath The path of the local file system
     * @param strNameFilter A filter for which files to download.  If this
     * is null all files are down loaded.  Case sensitivity for this
     * filter matches the case sensitivity setting of the repository.
     * @param strReposPath The repository path to use.  This would be the path
     * for a repository folder.  Repository paths start with the folder name
     * and contain the full path delimited by the file separator
     * @param strNameTarget The repository file name.  This will be only non NULL 
     * if the uploaded source intended to be named other than what is on the 
     * local machine.
     * @param ctxtFolderID The RID of the context folder where the repository
     * file path starts if one was found during the repository path verification
     * check.  If null the repository path will be searched for matching the
     * full repository path.
     * @param bRecurse If true all subdirectories are also downloaded
     * @param bVersionParentFol If true new versions of the parent folders are created
     * as appropriate.
     * @return Vector This method will return a Vector of FileServiceNfo 
     * objects that describe the operations performed by this method.
     */
    public Vector uploadByName(String strOSPath, String strNameFilter,
        String strReposPath, String strNameTarget, RID ctxtFolderID,
        boolean bRecurse, boolean bVersionParentFol, boolean bOverwrite) 
        throws FileServiceException
    {            
        // Uploads always include FS_ADD_NEW_FILES, so new local files are added.
        int flags = FS_ADD_NEW_FILES;
        if (bRecurse) flags |= FS_RECURSE;
        if (bVersionParentFol) flags |= FS_VERSION_PARENT;
        if (bOverwrite) flags |= FS_OVERWRITE;

        return uploadByName(strOSPath, strNameFilter, strReposPath, 
            strNameTarget, ctxtFolderID, flags);
    }

    /**
     * Upload a file/files from the file system to a repository folder or a file
     * @param strOSPath The path of the local file system
     * @param strNameFilter A filter for which files to download.  If this
     * is null all files are down loaded.  Case sensitivity for this
     * filter matches the case sensitivity setting of the repository.
     * @param strReposPath The repository path to use.  This would be the path
     * for a repository folder.  Repository paths start with the folder name
     * and contain the full path delimited by the file separator
     * @param strNameTarget The repository file name.  This will be only non NULL 
     * if the uploaded source intended to be named other than what is on the 
     * local machine.
     * @param ctxtFolderID The RID of the context folder where the repository
     * file path starts if one was found during the repository path verification
     * check.  If null the repository path will be searched for matching the
     * full repository path.
     * @param flags A set of flags that define the downloadin/uploading process.
     * Valid values are:
     *  <li>FS_RECURSE</li>
     *  <li>FS_VERSION_PARENT</li>
     *  <li>FS_ADD_NEW_FILES</li>
     *  <li>FS_OVERWRITE</li>
     *  <li>FS_WIN_TXT_FORMAT</li>
     *  <li>FS_UNX_TXT_FORMAT</li>
     *  <li>FS_SYNC_DEL_OS</li>
     *  <li>FS_OS_LOCK</li>
     *  <li>FS_OS_MKDIRS</li>
     *  <li>FS_SET_DIR_PERM</li>
     *  <li>FS_NO_TXT_FORMAT</li>
     *  <li>FS_SYNC_NO_UL</li>
     *  <li>FS_SYNC_NO_DL</li>
     *  <li>FS_SYNC_FOR_CI</li>
     *  <li>FS_SYNC_FOR_CO</li>
     *  <li>FS_SYNC_UL_ON_ERR</li>
     *  <li>FS_SYNC_DL_ON_ERR</li>
     *  <li>FS_SYNC_VER_FOR_UL</li>
     *  <li>FS_SYNC_FOR_UNDOCO</li>
     *  <li>FS_NO_RTN_INFO</li>
     *  <li>FS_UPDATE</li>
     *  <li>FS_SYNC_IVID</li>
     *  <li>FS_SYNC_SKIP_UNMAP</li>
     *  <li>FS_DL_ONLY</li>
     *  <li>FS_SKIP_DL_ERRS</li>
     * @return Vector This method will return a Vector of FileServiceNfo 
     * objects that describe the operations performed by this method.  
     */
    public Vector uploadByName(String strOSPath, String strNameFilter,
        String strReposPath, String strNameTarget, RID ctxtFolderID,
        int flags) throws FileServiceException
    {
        return upload(strOSPath, strNameFilter, strReposPath, strNameTarget,
                ctxtFolderID, flags);
    }

    /**
     * Download a file/files from the repository folder or a file to the file 
     * system  
     * @param strOSPath The path of the local file system
     * @param strNameFilter A filter for which files to download.  If this
     * is null all files are down loaded.  Case sensitivity for this
     * filter matches the case sensitivity setting of the repository.
     * @param strReposPath The repository path to use.  This would be the path
     * for a repository folder.  Repository paths start with the folder name
     * and contain the full path delimited by the file separator
     * @param strNameTarget This would only used if the downloaded file is 
     * intended to be named differently in the local filesystem
     * @param ctxtFolderID The RID of the context folder where the repository
     * search for files starts if one was found during the repository path 
     * verification check.  If null the repository path will be searched for 
     * matching the full repository path.
     * @param bRecurse If true all subdirectories are also downloaded
     * @param bOverwrite If true any existing files are overwritten
     * @return Vector This method will return a Vector of FileServiceNfo 
     * objects that describe the operations performed by this method.  
     */
    public Vector downloadByName(String strOSPath, String strNameFilter,
        String strReposPath, String strNameTarget, RID ctxtFolderID,
        boolean bRecurse, boolean bOverwrite) throws FileServiceException
    {
        int flags = 0;
        if (bRecurse) flags |= FS_RECURSE;
        if (bOverwrite) flags |= FS_OVERWRITE;
        // This overload always adds FS_DL_ONLY.
        flags |= FS_DL_ONLY;
        return downloadByName(strOSPath, strNameFilter, strReposPath,
                    strNameTarget, ctxtFolderID, flags);
    }

    /**
     * Download a file/files from the repository folder or a file to the file 
     * system  
     * @param strOSPath The path of the local file system
     * @param strNameFilter A filter for which files to download.  If this
     * is null all files are down loaded.  Case sensitivity for this
     * filter matches the case sensitivity setting of the repository.
     * @param strReposPath The repository path to use.  This would be the path
     * for a repository folder.  Repository paths start with the folder name
     * and contain the full path delimited by the file separator
     * @param strNameTarget This would only used if the downloaded file is 
     * intended to be named differently in the local filesystem
     * @param ctxtFolderID The RID of the context folder where the repository
     * search for files starts if one was found during the repository path 
     * verification check.  If null the repository path will be searched for 
     * matching the full repository path.
     * @param flags A set of flags that define the downloadin/uploading process.
     * Valid values are:
     *  <li>FS_RECURSE</li>
     *  <li>FS_VERSION_PARENT</li>
     *  <li>FS_ADD_NEW_FILES</li>
     *  <li>FS_OVERWRITE</li>
     *  <li>FS_WIN_TXT_FORMAT</li>
     *  <li>FS_UNX_TXT_FORMAT</li>
     *  <li>FS_SYNC_DEL_OS</li>
     *  <li>FS_OS_LOCK</li>
     *  <li>FS_OS_MKDIRS</li>
     *  <li>FS_SET_DIR_PERM</li>
     *  <li>FS_NO_TXT_FORMAT</li>
     *  <li>FS_SYNC_NO_UL</li>
     *  <li>FS_SYNC_NO_DL</li>
     *  <li>FS_SYNC_FOR_CI</li>
     *  <li>FS_SYNC_FOR_CO</li>
     *  <li>FS_SYNC_UL_ON_ERR</li>
     *  <li>FS_SYNC_DL_ON_ERR</li>
     *  <li>FS_SYNC_VER_FOR_UL</li>
     *  <li>FS_SYNC_FOR_UNDOCO</li>
     *  <li>FS_NO_RTN_INFO</li>
     *  <li>FS_UPDATE</li>
     *  <li>FS_SYNC_IVID</li>
     *  <li>FS_SYNC_SKIP_UNMAP</li>
     *  <li>FS_DL_ONLY</li>
     *  <li>FS_SKIP_DL_ERRS</li>
     * @return Vector This method will return a Vector of FileServiceNfo 
     * objects that describe the operations performed by this method.  
     */
    public Vector downloadByName(String strOSPath, String strNameFilter,
        String strReposPath, String strNameTarget, RID ctxtFolderID,
        int flags) throws FileServiceException
    {
        return download(strOSPath, strNameFilter, strReposPath, strNameTarget,
                    ctxtFolderID, flags);
    }

    /**
     * Upload an open stream to a repository file.  A new version of the
     * repository file is created.
     * @param uploadStream The stream to upload as a new version of the
     * repository file
     * @param rid The RID of the repository file
     * @param osTimestamp The time and date of the new version has been
     * modified.  If this value is 0 the time and date of the repository
     * file are assumed to be now.
     */
    public void uploadToRID(InputStream uploadStream, RID rid, long osTimestamp) 
            throws FileServiceException
    {
        Timestamp d = null;
        // Only a positive time is converted. A value of 0 or below passes null, which means now.
        if (osTimestamp > 0)
            d = new Timestamp(osTimestamp);
        m_fs.uploadToRID(uploadStream, rid, d);
    }

    /**
     * Upload an open stream to a repository file.  A new version of the
     * repository file is created.
     * @param uploadStream The stream to upload as a new version of the
     * repository file
     * @param rid The RID of the repository file
     * @param osTimestamp The time and date of the new version has been
     * modified.  If this value is null the time and date of the repository
     * file are assumed to be now.
     */
    public void uploadToRID(InputStream uploadStream, RID rid, Timestamp osTimestamp) 
            throws FileServiceException
    {
        m_fs.uploadToRID(uploadStream, rid, osTimestamp);
    }

    /**
     * Upload a local file to a repository file.  A new version of the
     * repository file is created.
     * @param inFilename The name of the local file to upload
     * @param rid The RID of the repository file
     * @param osTimestamp The time and date of the new version has been
     * modified.  If this value is null the time and date of the repository
     * file are assumed to be now.
     */
    public void uploadToRID(String inFilename, RID rid, Timestamp osTimestamp) 
            throws FileServiceException
    {
        m_fs.uploadToRID(inFilename, rid, osTimestamp);
    }

    /**
     * Download the contents of a repository file into a local file.
     * @param strOSFile The local file name where the contents of the 
     * repository file are downloaded.
     * @param rid The RID of the repository file to download
     * @param bLock If true the local file will set read-only.  If false
     * the local file wil be set read-write.
     * @param bOverwrite If true the local file may be overwritten
     */
    public void downloadFromRID(String strOSFile, RID rid, boolean bLock, boolean bOverwrite)
        throws FileServiceException
    {
        int flags = 0;
        if (bLock) flags |= FS_OS_LOCK;
        if (bOverwrite) flags |= FS_OVERWRITE;
        downloadFromRID(strOSFile, rid, flags);
    }

    /**
     * Download the contents of a repository file into a local file.
     * @param strOSFile The local file name where the contents of the 
     * repository file are downloaded.
     * @param rid The RID of the repository file to download
     * @param flags A set of flags that define the downloadin/uploading process.
     * Valid values are:
     *  <li>FS_RECURSE</li>
     *  <li>FS_VERSION_PARENT</li>
     *  <li>FS_ADD_NEW_FILES</li>
     *  <li>FS_OVERWRITE</li>
     *  <li>FS_WIN_TXT_FORMAT</li>
     *  <li>FS_UNX_TXT_FORMAT</li>
     *  <li>FS_SYNC_DEL_OS</li>
     *  <li>FS_OS_LOCK</li>
     *  <li>FS_OS_MKDIRS</li>
     *  <li>FS_SET_DIR_PERM</li>
     *  <li>FS_NO_TXT_FORMAT</li>
     *  <li>FS_SYNC_NO_UL</li>
     *  <li>FS_SYNC_NO_DL</li>
     *  <li>FS_SYNC_FOR_CI</li>
     *  <li>FS_SYNC_FOR_CO</li>
     *  <li>FS_SYNC_UL_ON_ERR</li>
     *  <li>FS_SYNC_DL_ON_ERR</li>
     *  <li>FS_SYNC_VER_FOR_UL</li>
     *  <li>FS_SYNC_FOR_UNDOCO</li>
     *  <li>FS_NO_RTN_INFO</li>
     *  <li>FS_UPDATE</li>
     *  <li>FS_SYNC_IVID</li>
     *  <li>FS_SYNC_SKIP_UNMAP</li>
     *  <li>FS_DL_ONLY</li>
     *  <li>FS_SKIP_DL_ERRS</li>
     * @return boolean Returns true if the file was downloaded.  False otherwise
     */
    public boolean downloadFromRID(String strOSFile, RID rid, int flags)
            throws FileServiceException
    {
        m_fs.setFlags(flags);
        return m_fs.downloadFromRID(strOSFile, rid, flags);
    }

    /**
     * Return an open input stream to read a repository file.  You
     * are required to close the stream.
     * @param rid The RID of the repository file to download
     */
    public ReposFileInputStream getDownloadStream(RID rid) throws FileServiceException
    {
        return m_fs.getDownloadStream(rid);
    }

    /**
     * Return the maximum size in bytes of any chunk downloaded from
     * the repository.
     */
    public static int getMaxChunkSize()
    {
        // This is the upper bound on the size of one chunk read from a repository LOB.
        return MAX_LOB_CHUNK_SIZE;
    }

    /**
     * Convert time in milliseconds since Jan 1st 1970 to the repository
     * time stamp format
     *
     * @param javaTimestamp Java timestamp. Milliseconds since start of EPOCH
     * @return long Repository timestamp suitable for save in INT column
     */
    public static long javaTimeToRepos(long javaTimestamp)
    {
        // Integer division drops the milliseconds and truncates toward zero. For example, 1234567
        // becomes 1234 and -1500 becomes -1, so a round trip gives back 1234000.
        return (javaTimestamp / 1000);
    }

    /**
     * Convert a Repository Time stamp value to a java time.
     * @param reposTimestamp A repository timestamp value in seconds since Jan 1st 1970 
     * @return long Java timestamp value in milliseconds since Jan 1st 1970 
     */
    public static long reposTimeToJava(long reposTimestamp)
    {
        // This overflows for values above Long.MAX_VALUE / 1000, about 9.22e15 seconds.
        return (reposTimestamp * 1000);
    }

    /**
     * Return the repository CRC algorithm value for a file on the OS.
     * @param osFile The java file to CRC.
     * @return long The CRC value for the file.
     */
    public long getFileCRC(File osFile) throws FileServiceException
    {
        return m_fs.getCRC(osFile);
    }

    public Vector getCORefreshList(String strOSPath, String strNameFilter, 
        String strReposPath, RID ctxtFolderID, boolean bRecurse)
        throws FileServiceException
    {            
        FileServiceNfo ctxtFolder = null;

        if (getCaseSensPolicy().equals("Y"))
            m_fs.setCaseSensitivity(FS_CASE_SENSITIVE);
        else
            m_fs.setCaseSensitivity(FS_CASE_INSENSITIVE);

        m_out.println(m_fs.m_resPicker.formatString(
                m_fs.m_resPicker.getString("fetch_id"), new String[] {strReposPath}));
        // A missing path raises message 14005 below, and no folder is created.
        ctxtFolder = m_fs.getContextFolderID(strReposPath, null);
        if (ctxtFolder.rid == null) throw new FileServiceException(
                                 this, "14005", new String[]{strReposPath});

        // The context folder's kind overrides the policy setting made at the start of this method.
        if (ctxtFolder.strKind.equals("Y"))
            m_fs.setCaseSensitivity(FS_CASE_SENSITIVE);
        else
            m_fs.setCaseSensitivity(FS_CASE_INSENSITIVE);

        ctxtFolder.strOSPath = strOSPath;
        ctxtFolder.strReposPath = strReposPath;
        // The name keeps the separator, so "proj/src" gives "/src". A path without a separator is
        // used whole.
        int j = strReposPath.lastIndexOf(File.separatorChar);
        if (j > -1)
            ctxtFolder.strName = strReposPath.substring(j);
        else
            ctxtFolder.strName = strReposPath;
        m_fs.reset(strNameFilter);
        m_fs.setFlags(bRecurse ? FS_RECURSE : 0);
        m_fs.getOSRefreshList(ctxtFolder);
        return m_fs.getRtnVec();
    }

    private Vector upload(String strOSPath, String strNameFilter,
        String strReposPath, String strNameTarget, RID ctxtFolderID,
        int flags) throws FileServiceException
    {
        FileServiceNfo ctxtFolder = null;

        try
        {
            // A missing folder is created under a newly opened activity. That activity is closed
            // after the upload, or aborted on failure.
            ctxtFolder = m_fs.getContextFolderID(strReposPath, null);
            if (ctxtFolder.strKind.equals("Y"))
                m_fs.setCaseSensitivity(FS_CASE_SENSITIVE);
            else
                m_fs.setCaseSensitivity(FS_CASE_INSENSITIVE);
            if (ctxtFolder.rid == null)
            {
                m_out.println("");
                m_fs.openReposActivity();
                m_out.print("  " + m_fs.m_resPicker.formatString(
                        m_fs.m_resPicker.getString("creating"), 
                        new String[]{strReposPath}));
                ctxtFolder = Create.folder(strReposPath, null, m_reposConn);
                m_out.println(m_fs.m_resPicker.getString("done"));
            }
        }
        catch (SQLException sx)
        {
            m_fs.abortReposActivity();
            if (sx.getErrorCode() == 1422)
            {
                m_out.println("");
                throw new FileServiceException(this, "3021", new String[]{strReposPath}, sx);
            }
            else
                throw new FileServiceException(this, sx);
        }
        ctxtFolder.setFlg(FileServiceNfo.FSNFO_IS_FOL);
        ctxtFolder.strOSPath = strOSPath;
        ctxtFolder.strReposPath = strReposPath;

        try
        {
            m_fs.reset(strNameFilter);
            m_fs.setFlags(flags);
            m_fs.uploadByName(ctxtFolder);
            // The upload is committed as one activity, and any exception aborts it.
            m_fs.closeReposActivity(true);
        }
        catch (Exception x)
        {
            m_fs.abortReposActivity();
            if (x instanceof FileServiceException)
                throw (FileServiceException)x;
            throw new FileServiceException(this, x);
        }
        return m_fs.getRtnVec();
    }

    private Vector download(String strOSPath, String strNameFilter,
            String strReposPath, String strNameTarget, RID ctxtFolderID,
            int flags) throws FileServiceException
    {
        FileServiceNfo ctxtFolder = null;

        // Downloads never create folders, so an unknown path raises message 14005.
        ctxtFolder = m_fs.getContextFolderID(strReposPath, null);
        if (ctxtFolder.rid == null) throw new FileServiceException(
                        this, "14005", new String[]{strReposPath});

        if (ctxtFolder.strKind.equals("Y"))
            m_fs.setCaseSensitivity(FS_CASE_SENSITIVE);
        else
            m_fs.setCaseSensitivity(FS_CASE_INSENSITIVE);

        ctxtFolder.strOSPath = strOSPath;
        ctxtFolder.strReposPath = strReposPath;
        int j = strReposPath.lastIndexOf(File.separatorChar);
        if (j > -1)
            ctxtFolder.strName = strReposPath.substring(j);
        else
            ctxtFolder.strName = strReposPath;
        m_fs.reset(strNameFilter);
        m_fs.setFlags(flags);
        m_fs.downloadByName(ctxtFolder);
        return m_fs.getRtnVec();
    }


    public GID getSyncDetails(String strReposPath, String strRootFolder,
        FileServiceNfo ctxtFolder) throws SQLException
    {
        //Repository return values
        GID gidCtxtFolderIRID       = null;
        GID gidCtxtFolderIVID       = null;
        GID gidRootFolderIRID       = null;

        try
        {
            //Folder names are bound as parameters rather than put into the SQL text
            if (m_callStmt == null)
                m_callStmt = m_reposConn.getConnection().prepareCall(sqlGetSyncDetails);
            // A new callable is prepared on every call, because the finally block always closes it
            // and sets the field back to null.
            m_callStmt.setString(1, strRootFolder);
            // escapeDots is applied only to the full path and never to the root folder name.
            m_callStmt.setString(2, FileServiceImpl.escapeDots(strReposPath));
            m_callStmt.registerOutParameter(3, Types.NUMERIC);
            m_callStmt.registerOutParameter(4, Types.NUMERIC);
            m_callStmt.registerOutParameter(5, Types.NUMERIC);
            m_callStmt.registerOutParameter(6, Types.VARCHAR);
            m_callStmt.registerOutParameter(7, Types.VARCHAR);

            m_callStmt.execute();

            gidRootFolderIRID = GID.fromCallableStatement(m_callStmt, 3);
            gidCtxtFolderIRID = GID.fromCallableStatement(m_callStmt, 4);
            gidCtxtFolderIVID = GID.fromCallableStatement(m_callStmt, 5);
            // The context fields are written only when a holder is supplied and the context folder
            // was found. Otherwise the holder is left as it was.
            if (ctxtFolder != null)
            {
                if (gidCtxtFolderIRID != null)
                {
                    ctxtFolder.strReposPath = strReposPath;
                    ctxtFolder.rid = new RID(gidCtxtFolderIRID, gidCtxtFolderIVID);
                    ctxtFolder.strStatus = m_callStmt.getString(6);
                    ctxtFolder.strKind = m_callStmt.getString(7);
                    int idx = strReposPath.lastIndexOf(File.separatorChar);
                    if (idx > -1)
                        ctxtFolder.strName = strReposPath.substring(idx);
                    else
                        ctxtFolder.strName = strReposPath;
                }
            }
        }
        catch (SQLException sx)
        {
            // On error code 1403 the method returns null instead of throwing. Every other SQL
            // error propagates.
            if (sx.getErrorCode() == 1403)
                ctxtFolder = null;
            else
                throw sx;
        }
        finally
        {
            if (m_callStmt != null)
            {
                m_callStmt.close();
                m_callStmt = null;
            }
        }

        return gidRootFolderIRID;
    }

    private FileServiceNfo getRootFolderDetails(GID gidFolderID) throws SQLException
    {
        FileServiceNfo folderNfo = null;

        try
        {
            if (m_prepStmt == null)
                m_prepStmt = m_reposConn.getConnection().prepareStatement(sqlGetRootFolderDetails);

            gidFolderID.setParameter(m_prepStmt, 1);
            ResultSet rset = m_prepStmt.executeQuery();
            // The join is on irid and ivid, so the state is that of the folder's own version. The
            // method returns null when no row matches.
            while (rset.next())
            {
                folderNfo = new FileServiceNfo();
                folderNfo.bResult = true;
                //irid, ivid
                folderNfo.rid = new RID(GID.fromResultSet(rset, 1),
                                        GID.fromResultSet(rset, 2));
                //name
                folderNfo.strName = rset.getString(3);
                folderNfo.strStatus = rset.getString(4);
            }
            rset.close();
        }
        catch (SQLException sx)
        {
            if (sx.getErrorCode() == 1403)
                folderNfo = null;
            else
                throw sx;
        }

        return folderNfo;
    }

    private String getCaseSensPolicy() throws FileServiceException
    {
        String strCaseSens;

        //Need to look at the repository policy for file case sensitivity.
        try
        {
            if (m_stmtCaseSens == null)
                m_stmtCaseSens = m_reposConn.getConnection().prepareCall(sqlGetCaseSensPolicy);

            m_stmtCaseSens.registerOutParameter(1, Types.VARCHAR);
            m_stmtCaseSens.execute();
            // A null policy means it is not set and is treated as "N", which is case-insensitive.
            strCaseSens = m_stmtCaseSens.getString(1);

            //Null indicates not set, so a case insesitive filesystem
            if (strCaseSens == null)
                strCaseSens = "N";
        }
        catch (SQLException sx)
            { throw new FileServiceException(this, sx); }

        return strCaseSens;
    }

    //Private utilities for downloading repository files to the file system.
    private GID getReposFileAndOwningFol(GID gidFileID, FileServiceNfo fileNfo,
        boolean bIRID) throws SQLException
    {
        GID gidOwningFol = null;

        try
        {
            //Format the query SQL and bind the file IV or IE
            String sql = sqlGetReposFile;
            // The IRID or IVID predicate is part of the SQL text, so the cached statement is
            // discarded and prepared again whenever the lookup kind differs from the previous
            // call. Alternating kinds re-prepares on every call.
            if (m_bIRID != bIRID)
            {
                m_bIRID = bIRID;
                if (m_prepStmtGetRepFile != null)
                {
                    m_prepStmtGetRepFile.close();
                    m_prepStmtGetRepFile = null;
                }
            }
            // The statement is prepared once per lookup kind and reused, with the file ID rebound
            // on each call.
            if (m_prepStmtGetRepFile == null)
            {
                if (bIRID)
                    sql += (sqlReposFileIRID);
                else
                    sql += (sqlReposFileIVID);
                m_prepStmtGetRepFile = 
                    m_reposConn.getConnection().prepareStatement(sql);
            }
            // The single placeholder belongs to whichever predicate was appended above.
            gidFileID.setParameter(m_prepStmtGetRepFile, 1);

            //Now for the queryage
            ResultSet rset = m_prepStmtGetRepFile.executeQuery();
            // With several rows the last one wins. With none, fileNfo is left untouched and null
            // is returned.
            while (rset.next())
            {
                fileNfo.bResult = true;
                    //irid, ivid
                fileNfo.rid = new RID(GID.fromResultSet(rset, 1),
                                GID.fromResultSet(rset, 2));
                    //name
                fileNfo.strName = rset.getString(3);
                    //kind
                fileNfo.strKind = rset.getString(4);
                    //os_timestamp
                fileNfo.OSTimestamp = rset.getTimestamp(5);
                    //crc
                fileNfo.crc = rset.getLong(6);
                    //file_size
                fileNfo.fileSize = rset.getLong(7);
                    //state
                fileNfo.strStatus = rset.getString(8);
                //We keep the blob resident in the fileNfo as we may
                //need to retry later if the OS file for retry is
                //currently opened.
                fileNfo.blob = RBlob.getParameter(rset, 9);
                // This is 0 when the file has no contents blob, because of the nvl in the query.
                fileNfo.nLobLen = rset.getLong(10);
                gidOwningFol = GID.fromResultSet(rset, 11);
            }
            rset.close();
        }
        catch (SQLException sx)
        {
            // Error code 1403 is treated like an empty result and returns null. Every other SQL
            // error propagates.
            if (sx.getErrorCode() != 1403)
                throw sx;
        }
        return gidOwningFol;
    }

    private GID getSyncDetails(GID gidFolID, FileServiceNfo fileNfo)
         throws SQLException
    {
        GID gidRootFol = null;

        try
        {
            // This statement is prepared once and reused, and every parameter is set again before
            // each call.
            if (m_callStmtGetCtxtAndRoot == null)
                m_callStmtGetCtxtAndRoot = m_reposConn.getConnection().prepareCall(sqlGetCtxtFolAndRootFol);
            //Output parameters
            m_callStmtGetCtxtAndRoot.registerOutParameter(1, Types.NUMERIC);
            m_callStmtGetCtxtAndRoot.registerOutParameter(2, Types.VARCHAR);
            m_callStmtGetCtxtAndRoot.registerOutParameter(3, Types.VARCHAR);
            //Input parameters
            gidFolID.setParameter(m_callStmtGetCtxtAndRoot, 4);
            m_callStmtGetCtxtAndRoot.registerOutParameter(5, Types.VARCHAR);
            gidFolID.setParameter(m_callStmtGetCtxtAndRoot, 6);
            m_callStmtGetCtxtAndRoot.registerOutParameter(7, Types.NUMERIC);
            m_callStmtGetCtxtAndRoot.registerOutParameter(8, Types.NUMERIC);
            // The local File.separator is passed to jr_name.get_path, so the returned path uses
            // the same separator that the callers split on with File.separatorChar. Change one and
            // the other must follow.
            m_callStmtGetCtxtAndRoot.setString(9, File.separator);

            //Execute the statement now
            m_callStmtGetCtxtAndRoot.execute();

            //Collect the returned values
            fileNfo.rid = new RID(gidFolID, 
                    GID.fromCallableStatement(m_callStmtGetCtxtAndRoot, 1));
            fileNfo.strName = m_callStmtGetCtxtAndRoot.getString(2);
            fileNfo.strStatus = m_callStmtGetCtxtAndRoot.getString(3);
            fileNfo.strReposPath = m_callStmtGetCtxtAndRoot.getString(5);
            // A null root here makes the callers fail with message 3017.
            gidRootFol = GID.fromCallableStatement(m_callStmtGetCtxtAndRoot, 7);
        }
        catch (SQLException sx)
        {
            // On error code 1403 the method returns null, and fileNfo may be left unfilled.
            if (sx.getErrorCode() != 1403)
                throw sx;
        }

        return gidRootFol;
    }

    public static native long ReposCRC(long crc, byte[] buf, int len);

    /**
     * A handle of 0 means failure. The native error text, or an empty string, goes into message
     * 3009 together with the file name.
     */
    public static int OSFileOpen(Object obRef, String strFileName)
        throws FileServiceException
    {
        int hFile = OSFileOpenImp(strFileName);
        // Any nonzero handle is returned as it is for later OSFileWrite and OSFileClose calls.
        if (hFile == 0)
        {
            String strErr = OSFileError();
            if (strErr == null)
                strErr = "";
            throw new FileServiceException(obRef, "3009",
                new String[]{strFileName, strErr});
        }
        return hFile;
    }

    public static void OSFileClose(Object obRef, int hFile)
        throws FileServiceException
    {
        // A false result is reported as message 3028 with the native error text.
        if (!OSFileCloseImp(hFile))
        {
            String strErr = OSFileError();
            if (strErr == null)
                strErr = "";
            throw new FileServiceException(obRef, "3028",
                new String[]{strErr});
        }
    }

    public static int OSFileWrite(Object obRef, int hFile,
        byte[] b, int off, int len, int txtFmt, int nLastChar)
        throws FileServiceException
    {
        int nRC = OSFileWriteImp(hFile, b, off, len, txtFmt, nLastChar);
        // A result of 0 is treated as failure and reported as message 3007 with an empty first
        // argument. Any other value is returned to the caller.
        if (nRC == 0)
        {
            String strErr = OSFileError();
            if (strErr == null)
                strErr = "";
            throw new FileServiceException(obRef, "3007",
                new String[]{"", strErr});
        }
        return nRC;
    }

    public native static String OSFileError();
    /* Find the temp directory of the OS */
    public native static String GetTempDir();

    public static boolean IsSymbolicLink(Object obRef, String strOSPath)
        throws FileServiceException
    {
        int nRC = IsSymbolicLnk(strOSPath);
        // A result of -1 is an error, 0 means not a link, and any other value means a link.
        if (nRC == -1)
        {
            String strErr = OSFileError();
            if (strErr == null)
                strErr = "";
            throw new FileServiceException(obRef, "3033",
                new String[]{strOSPath, strErr});
        }
        else if (nRC == 0)
            return false;
        else
            return true;
    }

    public native static int IsSymbolicLnk(String strOSPath);

    private native static int OSFileOpenImp(String strFileName);
    private native static boolean OSFileCloseImp(int hFile);
    private native static int OSFileWriteImp(int hFile,
        byte[] b, int off, int len, int txtFmt, int nLastChar);
}
