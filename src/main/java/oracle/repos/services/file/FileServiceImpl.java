package oracle.repos.services.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.Deflater;

import oracle.jdbc.driver.OracleCallableStatement;
import oracle.jdbc.driver.OracleResultSet;
import oracle.repos.services.GID;
import oracle.repos.services.RBlob;
import oracle.repos.services.RID;
import oracle.repos.services.ReposServiceException;
import oracle.repos.services.connection.RepositoryConnection;
import oracle.repos.services.file.rvi.RviChildEntry;
import oracle.repos.services.file.rvi.RviFile;
import oracle.repos.services.version.VersionService;
import oracle.repos.tools.cws.international.CWResourcePicker;

/**
 * The implementation class for the FileService.
 * Handles connecting to and fetching data from the repository.
 */

class FileServiceImpl
{
    /**
     * Statements are prepared lazily on first use and kept for the life of this object, and
     * close() releases them.
     */
    CallableStatement m_stmtUpdFileInfo = null;
    CallableStatement m_stmtGetCtxtID = null;
    OracleCallableStatement m_stmtUpldToRID1 = null;
    OracleCallableStatement m_stmtUpldToRID2 = null;
    OracleCallableStatement m_stmtGetEmptyLob = null;
    OracleCallableStatement m_stmtWRITELOB = null;
    PreparedStatement m_stmtGetDlStream = null;
    PreparedStatement m_stmtGetReposFiles = null;
    PreparedStatement m_stmtGetReposFolders = null;
    CWResourcePicker m_resPicker = null;

    private Connection m_conn = null;
    private RepositoryConnection m_reposConn = null;
    private PrintWriter m_out = null;
    private boolean m_bOpenActivity = false;
    private boolean m_bShowActivityTxt = false;
    /**
     * This starts case sensitive. setCaseSensitivity changes it and drops the cached file query so
     * the query is prepared again with the matching where clause.
     */
    private boolean m_bCaseSens = true;
    private Deflater m_deflater = null;
    /**
     * This counts openReposActivity calls since the last commit or abort; closeReposActivity
     * commits only when it has reached m_nCommitFreq.
     */
    private int m_nActivityCount = 0;
    private int m_nCommitFreq = 0;
    private int m_nTxtFmt = 0;
    private int m_flags = 0;
    private String m_strNamePattern = null;
    private String m_strUUID = null;
    private Vector m_vecRtn = null;
    private long m_nSyncInFolder = 0;
    /**
     * The file, folder and byte counters and the start time accumulate across folders and
     * recursion until reset().
     */
    private long m_nFileCount = 0;
    private long m_nFolderCount = 0;
    private long m_nBytes = 0;
    private long m_nStartTime = 0;

    private static final int SYNC_NOT_REQ = 0;
    private static final int SYNC_TO_REPOS = 1;
    private static final int SYNC_TO_OS = 2;
    private static final int SYNC_BOTH_FILES_CHANGED = 3;
    private static final int DO_SYNC = 4;
    /**
     * These formats are passed to FileService.OSFileWrite. FS_WIN_TXT_FORMAT selects WIN_TXT_FMT
     * and FS_UNX_TXT_FORMAT selects UNX_TXT_FMT, and FS_UNX_TXT_FORMAT wins when both are set.
     */
    private static final int NO_TXT_FMT = 0;
    private static final int WIN_TXT_FMT = 1;
    private static final int UNX_TXT_FMT = 2;

    /**
     * IRID, IVID and name are bound as inputs; the kind comes back at 4 and the empty BLOB locator
     * at 5.
     */
    private static final String sqlGetEmptyLob =
        "begin jr_file.get_empty_lob_loc(?,?,?,?,?); end;";

    /**
     * Select query to get folders in the context folder.
     */
    private static final String sqlSelectFolders =
        "select f.irid, f.ivid, f.name, o.state"
        + " from sdd_folders f, sdd_folder_members m, sdd_object_versions o"
        + " where f.irid = m.member_object and"
        + "   m.folder_reference = ? and"
        + "   o.irid = f.irid and o.ivid = f.ivid";

    private static final String sqlWriteLob =
        "begin dbms_lob.write(?,?,?,?); end;";
    /**
     * Query to get context folder refs
     */
    private static final String sqlGetCtxtFolderRef =
        "begin       jr_folder.getContextFolderID2(?,?,?,?,?,?); end;";
    private static final String sqlTrimLOB =
        "begin dbms_lob.trim(?,?); end;";
    /**
     * IRID and IVID are bound; kind, status and a BLOB locator come back at 3 to 5.
     */
    private static final String sqlPrepareForStreamUpload =
        "begin jr_file.prepare_for_stream_upload(?,?,?,?,?); end;";
    /**
     * The parameters are timestamp, CRC and size, then the IRID and IVID of the version to update.
     */
    private static final String sqlUpdateDataIntegrityInfo =
        "begin update sdd_files"
        + "   set os_timestamp = ?, crc = ?, file_size = ?"
        + "   where irid = ? and ivid = ?; end;";
    /**
     * getReposFileHashtable reads these columns by position 1 to 11, and nvl makes the LOB length
     * 0 when contents_blob is null. One of the two name clauses below is appended and bound as
     * parameter 2.
     */
    private static final String sqlSelectFilesForUpload =
        "select f.irid,f.ivid,f.name,f.kind,f.os_timestamp,f.crc,f.file_size,"
        + "       o.state,f.contents_blob,nvl(dbms_lob.getlength(contents_blob),0),"
        +" m.ownership_flag"
        + "   from sdd_files f,sdd_folder_members m, sdd_object_versions o"
        + "   where f.irid = m.member_object"
        + "    and m.folder_reference = ?"
        + "    and o.irid = f.irid and o.ivid = f.ivid ";

    private static final String sqlSelectCaseSens =
        "   and f.name like ? ";

    /**
     * Both sides are upper-cased, so the pattern matches regardless of case.
     */
    private static final String sqlSelectCaseInSens =
        "   and upper(f.name) like upper(?) ";

    /**
     * SQL statement to get LOB for download (from a non-versioned file)
     */
    private static final String sqlGetLOB =
        "select kind, contents_blob,file_size, crc, os_timestamp,"
        + " nvl(dbms_lob.getlength(contents_blob),0)"
        + "   from i$sdd_files where irid = ? and ivid = ?";

    /**
     * Constructor.
     *
     * Grabs the Connection and sets up the resource picker and deflater.
     *
     * @param   conn   A RepositoryConnection object.
     * @param   out    A PrintWriter for output messages.
     */
    FileServiceImpl(RepositoryConnection conn, PrintWriter out)
    {
        m_conn = conn.getConnection();
        m_reposConn = conn;
        m_out = out;
        // The stored commit frequency is used as it is, while setCommitFreq maps values of zero or
        // less to 10.
        m_nCommitFreq = FileService.getStoredCommitFreq();
        m_resPicker = new CWResourcePicker(FileServiceImpl.class);
        // One deflater per instance is shared by all compressed uploads and reset before each one.
        if(m_deflater == null)
        {
            m_deflater = new Deflater();
        }
    }

    /**
     * Resets the dynamic state of this session so that it can be used
     * again: the name pattern, the return vector, the counters, the flags
     * and the start time.
     *
     * @param   strNamePattern   A name pattern to filter by, may be null.
     * @see #setCommitFreq
     */
    void reset(String strNamePattern)
    {
        // Use a default name pattern if not specified.
        if(strNamePattern != null)
        {
            m_strNamePattern = strNamePattern;
        }
        else
        {
            // A null pattern becomes *, which getReposFileHashtable turns into the SQL wildcard %.
            m_strNamePattern = "*";
        }

        // Only the per-run state is reset; the activity count, the open activity and
        // m_nSyncInFolder are left unchanged.
        m_vecRtn = new Vector();
        m_nFileCount = 0L;
        m_nFolderCount = 0L;
        m_nBytes = 0L;
        m_flags = 0;
        m_nStartTime = System.currentTimeMillis();
    }

    /**
     * Sets the repository UUID that is recorded in and checked against
     * the RVI files.
     *
     * @param   uid   The UUID string.
     */
    void setUUID(String uid)
    {
        m_strUUID = uid;
    }

    /**
     * Sets the name pattern to filter files by.
     *
     * @param   strNamePattern   A name pattern to filter by.
     * @see #reset(String)
     */
    void setNamePattern(String strNamePattern)
    {
        m_strNamePattern = strNamePattern;
    }

    /**
     * Sets the flags to apply to the next method to be called, such as
     * download or upload
     *
     * @param flags    The user-specified flags.
     */
    void setFlags(int flags)
    {
        m_flags = flags;
    }

    /**
     * Sets the case-sensitivity policy.
     *
     * This method will ensure that the proper SQL statement is used
     * when pulling data from the repository.
     *
     * @param   policy   The policy to apply.
     * 
     * @throws FileServiceException
     */
    void setCaseSensitivity(int policy) throws FileServiceException
    {
        boolean bCaseSens = true;

        // FS_CASE_SENSITIVE means case sensitive, and any other value, negative ones included,
        // turns case sensitivity off.
        if(policy != FileService.FS_CASE_SENSITIVE)
        {
            bCaseSens = false;
        }

        // Set the member variable.
        if(m_bCaseSens != bCaseSens)
        {
            m_bCaseSens = bCaseSens;

            // Close the previous statement so that it is prepared
            // again with the matching SQL.
            if(m_stmtGetReposFiles != null)
            {
                try
                {
                    m_stmtGetReposFiles.close();
                }
                catch(SQLException sx)
                {
                    throw new FileServiceException(this, sx);
                }

                m_stmtGetReposFiles = null;
            }
        }
    }

    /**
     * Tests for the specified flag.
     *
     * @param flag    The flag to test for.
     * @return    boolean    true if the flag is set.
     */
    boolean Flg(int flag)
    {
        // This is true only when every bit of flag is set: Flg(3) needs both 1 and 2, and Flg(0)
        // is always true.
        return((flag & m_flags) == flag);
    }

    /**
     * Sets the specified flag.
     *
     * @param flag    The flag to set.
     */
    void setFlg(int flag)
    {
        m_flags |= flag;
    }

    /**
     * Removes the specified flag.
     *
     * @param flag    The flag to remove.
     */
    void rmFlg(int flag)
    {
        m_flags &= ~flag;
    }

    /**
     * Returns a vector of files or folders completed from the last call
     * to synchronize, either uploadByName or downloadByName.
     *
     * This only returns files or folders accurately if the SUPPRESS flag
     * is NOT set.
     *
     * @return   A vector of files or folders.
     */
    Vector getRtnVec()
    {
        // The same vector is returned, not a copy. A later reset() replaces the field but does not
        // clear the vector already handed out.
        return m_vecRtn;
    }

    /**
     * Performs a synconization of a folder on the FS with it's
     * corresponding folder in the repository. For this method,
     * the repository folder is assumed to exist.
     * Sync recurses into subfolders if the recursive flag is set.
     *
     * @param ctxtFolder  The Reposiory folder to sync to.
     * @param htReposFiles  Hashtable of files in the Repository folder the Key
     * is the file name and the Value is a FileServiceNfo object.
     * @param arrFileList   Array of names of files in the directory.
     *
     * @throws FileServiceException
     */
     void synchronize(FileServiceNfo ctxtFolder,
                          Hashtable htReposFiles,
                          String[] arrFileList)
                          throws FileServiceException
     {
         File ctxtDir = null;
         // The filter applies the name pattern to the OS listing; its second argument is true when
         // matching ignores case.
         ReposFilenameFilter filter = new ReposFilenameFilter(m_strNamePattern,
                                                              !m_bCaseSens);
         RviFile rvi = null;
         // Each OS folder keeps its RVI data in a file named .rvi, which syncFiles and
         // uploadNewFile skip.
         String strRviPath = ctxtFolder.strOSPath + File.separatorChar + ".rvi";

         // This count is zeroed per folder and incremented by downloadStream and the upload
         // methods. It is printed below before any recursive call resets it.
         m_nSyncInFolder = 0;

         m_out.println("");
         m_out.println(m_resPicker.formatString(m_resPicker.getString("syncing"),
             new String[]{ctxtFolder.strReposPath + File.separatorChar + m_strNamePattern,
             ctxtFolder.strOSPath}));

         m_nFolderCount++;

         try
         {
             // A caller may pass the repository files and OS names it already fetched; recursive
             // calls pass null, so both are read here.
             if(htReposFiles == null)
             {
                 htReposFiles =  getReposFileHashtable(
                     ctxtFolder, m_strNamePattern);
             }
             ctxtDir = getOSDir(ctxtFolder.strOSPath);
             if (arrFileList == null)
             {
                 // list returns null if the directory cannot be read, and the branches below test
                 // arrFileList for null.
                 arrFileList = ctxtDir.list(filter);
             }

             // get a reference to the RviFile object
             rvi = new RviFile(strRviPath);
         }
         catch (FileNotFoundException fnfx)
         {
             // This is reached when the .rvi file is missing. RviFile is constructed last, so the
             // hashtable, directory and file list are already filled, and rvi stays null so a new
             // one is built below.
             m_out.println(m_resPicker.getString("no_rvi"));
         }
         catch(FileServiceException cwx)
         {
             // This is already the service's own exception type, so it is rethrown unchanged
             // rather than wrapped a second time.
             throw cwx;
         }
         catch (Exception x)
         {
             throw new FileServiceException(this, x);
         }

         /**
         * if this is the first time the folder is being sync'd, a
         * RVI file will not be present and a new one will be created.
         * Otherwise, information will be read into the RVI object.
         */

         if (rvi == null)
         {
             // A new RVI is stamped with the repository UUID and the folder's IRID and IVID, which
             // are exactly what the mismatch test below compares on the next run.
             rvi = new RviFile();
             rvi.setFilename(strRviPath);
             rvi.setReposUUID(m_strUUID);
             rvi.setIRID(ctxtFolder.rid.getIRID());
             rvi.setIVID(ctxtFolder.rid.getIVID());
             rvi.setName(ctxtFolder.strName);

             // Both sides have files, so they are compared one by one. htReposFiles is never null
             // here because it was either passed in or built above.
             if (arrFileList != null && arrFileList.length > 0 &&
                                             htReposFiles.size() > 0)
             {
                 syncFiles(arrFileList, htReposFiles, rvi, ctxtFolder);
             }

             else if (htReposFiles.size() > 0)
             {
                 // in this case, the sub-folder is empty but the corresponding
                 // folder in the repository has files
                 downloadFileList(ctxtFolder, htReposFiles, rvi);
             }

             // in this case, the sub-folder has files,
             // but the corresponding repository folder has none
             else if (arrFileList != null)
             {
                 // The repository folder is empty, so every listed OS file goes to uploadNewFile,
                 // which only creates files when FS_ADD_NEW_FILES is set and FS_SYNC_NO_UL is
                 // clear.
                 for(int idx = 0; idx < arrFileList.length; idx++)
                 {
                     uploadNewFile(ctxtFolder, arrFileList[idx], rvi);
                 }
             }
         }

         // an RVI file was found
         // test if the RVI info matches the context
         // in case it does not, the contents of the RVI file will be overwritten
         else
         {
             // An existing .rvi belongs to this folder only if its UUID and IRID match. Otherwise
             // its entries are discarded and it is restamped, so stale IDs are never compared with
             // this folder's files.
             String strRviUUID = rvi.getReposUUID();
             GID gidRviIRID = rvi.getIRID();

             // m_strUUID must have been set with setUUID before an existing .rvi is checked,
             // because equals is called on it.
             if ((strRviUUID == null) || !m_strUUID.equals(strRviUUID) ||
                 (gidRviIRID == null) || !ctxtFolder.rid.getIRID().equals(gidRviIRID))
             {
                 m_out.println(m_resPicker.getString("warn_invalid_rvi"));
                 rvi.removeAllEntries();
                 rvi.setReposUUID(m_strUUID);
                 rvi.setIRID(ctxtFolder.rid.getIRID());
                 rvi.setIVID(ctxtFolder.rid.getIVID());
             }

             // syncFiles runs here even when one side is empty. It accepts a null file list and
             // then downloads whatever repository files remain.
             syncFiles(arrFileList, htReposFiles, rvi, ctxtFolder);
         }

         // print status messages to the console
         m_out.println(m_resPicker.formatString(
                          m_resPicker.getString("files_syncd"),
                          new String[]{Long.toString(m_nSyncInFolder)}));

         m_out.println("");
         m_out.println(m_resPicker.formatString(
                        m_resPicker.getString("files_syncd_from"),
                          new String[]{
                              Long.toString(m_nFileCount),
                              Long.toString(m_nFolderCount),
                          }));

         m_out.println(m_resPicker.formatString(
                          m_resPicker.getString("bytes_syncd"),
                          new String[]{
                              getByteOutputString(m_nBytes),
                              getTimeOutputString(System.currentTimeMillis() -
                                                  m_nStartTime) }));

         // FS_RECURSE selects recursion. The unfiltered listing is passed because the name pattern
         // applies to files only; syncFolders keeps only directories.
         if(Flg(FileService.FS_RECURSE))
         {
            /**
            * since RECURSIVE is specified, sync the sub-folders
            */
            String[] arrFolderList = ctxtDir.list();
            syncFolders(ctxtFolder, arrFolderList, rvi);
         }

         /**
         * recursive sync NOT specified
         * in this case, RVI information for the subfolder
         * will only be updated from the repository - no add/delete of
         * child folders will be performed
         */
        else
        {
           // Without recursion no subfolder is created or visited; only the subfolders' RVI
           // entries are refreshed from the repository.
           updateFolderRVIs(ctxtFolder, rvi);
        }

        // save the rvi file to the disk
        try
        {
           // The RVI is saved after the subfolder pass because syncFolders and updateFolderRVIs
           // add entries to this same object.
           rvi.save();
        }
        catch(Exception x)
        {
           throw new FileServiceException(this,"3000",new String[]{rvi.getName()},x);
        }

        // set file permissions on the folder
        setFilePermissions(ctxtDir, ctxtFolder);
     }
    // of synchronize()

    /**
     * The repository folders needed to have their RVI info updated
     * even though recursive sync is not in effect.
     *
     * @param ctxtFolder    The repository folder for which RVI information
     *                      is to be updated.
     * @param rvi           The RVI object of that ctxtFolder.
     */
    private void updateFolderRVIs(FileServiceNfo ctxtFolder, RviFile rvi)
    throws FileServiceException
    {
     /**
     * Create a hashtable containing all the repository
     * subfolders under the context folder
     */

        Hashtable htReposFolderList = getReposFolderHashtable(ctxtFolder);

        // getReposFolderHashtable always returns a table, possibly an empty one.
        if(htReposFolderList != null)
        {
            Enumeration enumeration = htReposFolderList.elements();
            while (enumeration.hasMoreElements())
            {
                FileServiceNfo folderNfo = (FileServiceNfo) enumeration.nextElement();
                // false marks a folder entry; file entries are created with true.
                RviChildEntry rviEntry = new RviChildEntry(false);
                updateRviEntry(folderNfo, rviEntry);
                rvi.addEntry(rviEntry);
            }
        }
    }

    /**
     * Add/delete folders in the sub-folder to match the
     * repository folder that corresponds to the sub-folder
     *
     * @param ctxtFolder  The Reposiory folder corresponding to the
     *                    sub-folder to be sync'd
     * @param arrFolderList Array of names of sub-folders
     * @param rvi    The RviFile object of the parent folder of the
     *               sub-folders
     * @throws FileServiceException
     *
     */
     private void syncFolders(FileServiceNfo ctxtFolder, String[] arrFolderList,
                                                  RviFile rvi)
                                                  throws FileServiceException
     {
         File osDir = null;
         FileServiceNfo folderNfo = null;
         RviChildEntry rviEntry = null;

        /**
        * Create a hashtable containing all the repository
        * subfolders under the context folder
        */

        Hashtable htReposFolderList = getReposFolderHashtable(ctxtFolder);

        // get a list of all folders in the context folder and sync them
        for(int i = 0; i < arrFolderList.length; i++)
        {
          if(arrFolderList[i] != null)
          {
            // Entries of the listing can be files, so only directories that are not symbolic links
            // are synchronized.
            osDir = new File(ctxtFolder.strOSPath, arrFolderList[i]);
            // only look at directories within the folder
            if(osDir.isDirectory())
            {
                // only regular directories are accepted
                if(isSymbolicLnk(osDir))
                {
                  m_out.println("");
                  m_out.println(m_resPicker.formatString(
                      m_resPicker.getString("warn_sym_lnk_fol"),
                      new String[]{ctxtFolder.strOSPath}));
                  continue;
                }
                else
                {

                    // getFromHashtable removes the matched folder, so the loop after the listing
                    // sees only repository folders with no directory of that name.
                    folderNfo = getFromHashtable(htReposFolderList,
                                                                  arrFolderList[i]);

                    /* if the folder in the os tree exists in the repos tree then
                     * the RVI sub-folder entry  will have to be checked
                     * the folder should exist in the rvi entry if the RVI tree
                     * is accurate and the names in the repository match, else
                     * it will have to be added to it; also,
                     * the ctxtNfo payload will be populated with the corresponding
                     * FileServiceNfo from the repository
                     */

                   if(folderNfo != null)
                   {
                      //the folder exists in the repository
                      // A folder found under another case of its name keeps the name it has on disk.
                      folderNfo.strOSPath = osDir.getPath();
                      rviEntry = rvi.findEntry(arrFolderList[i]);

                      // A folder matched by name but missing from the RVI gets a fresh entry
                      // filled from the repository, and only a fresh entry is added.
                      if (rviEntry == null)
                      {
                          rviEntry = new RviChildEntry(false);
                          updateRviEntry(folderNfo, rviEntry);
                          rvi.addEntry(rviEntry);
                      }
                      else
                      {
                          updateRviEntry(folderNfo, rviEntry);
                      }
                   }
                   else
                   {
                      /* the folder was not found in the repository
                       * this could be because a folder in the FS has been renamed
                       * or deleted from the repository (or repository
                       * information has not been updated by synchronizing
                       * the repository parent folder); look up the
                       * corresponding rvi entry, if present
                       */

                      Hashtable htDirEntries = rvi.getDirEntriesHashtable();

                      // There is no repository folder of this name. An RVI entry under the name
                      // means the directory was synchronized before, so its IRID is looked up to
                      // detect a rename in the repository.
                      rviEntry = (RviChildEntry) htDirEntries.get(arrFolderList[i]);

                      if (rviEntry != null)
                      {
                          // test if the RVID for the entry matches one in the
                          // repository
                          // in case it does not, that represents the fact that
                          // the folder corresponding to this RVID may have been
                          // deleted in the repository
                         Enumeration enumeration = htReposFolderList.elements();
                         while (enumeration.hasMoreElements())
                         {
                              folderNfo = (FileServiceNfo) enumeration.nextElement();
                              // The IRID is compared so that a folder renamed in the repository is
                              // still found.
                              if (rviEntry.getIRID().equals(folderNfo.rid.getIRID()))
                              {
                                     break;
                              }
                              // no match
                              folderNfo = null;
                         }

                         // No repository folder carries that IRID any more, so the directory is
                         // reported, left alone and not synchronized.
                         if (folderNfo == null)
                         {
                             // the folder in the OS tree does not exist in
                             // the repository tree
                             m_out.println("");
                             m_out.println(m_resPicker.formatString(
                                 m_resPicker.getString("warn_missing_fol2"),
                                 new String[]{arrFolderList[i]}));
                             continue;
                         }

                         else if (FileService.setReadWrite(osDir.getAbsolutePath()))
                         {
                             // The directory is made writable first and then renamed to the
                             // repository name; if the rename fails the folder is skipped for this
                             // run.
                             m_out.println("");
                             m_out.println(m_resPicker.formatString(
                                 m_resPicker.getString("rename_fol"),
                                 new String[]{arrFolderList[i],
                                              folderNfo.strName}));
                                 if(!osDir.renameTo(new File(ctxtFolder.strOSPath, folderNfo.strName)))
                                 {
                                     m_out.println(" " + m_resPicker.getString("rename_fol_err1"));
                                     continue;
                                 }

                           // folder has been renamed, update the rvi information; it is no longer
                           // left over for the loop after the listing
                           htReposFolderList.remove(folderNfo.strName);
                           updateRviEntry(folderNfo, rviEntry);
                         }
                      }

                     //rvi does not have any entry for the folder, add one
                     else
                     {
                        //Create a repository folder
                        if (folderIsCheckedOut(ctxtFolder, arrFolderList[i]) == false)
                        {
                            // the parent folder wasn't checked out and
                            // needed to be, create() wasn't attempted
                            continue;
                        }
                        else
                        {
                            // The directory has neither a repository folder nor an RVI entry, so
                            // it is new. The activity is opened only after folderIsCheckedOut has
                            // allowed the parent, and a repository folder is created.
                            openReposActivity();
                            m_out.println("");
                            m_out.print(m_resPicker.formatString(
                                m_resPicker.getString("create_fol"),
                                new String[]{arrFolderList[i]}));

                            try
                            {
                               folderNfo = Create.folder(arrFolderList[i], ctxtFolder.rid.getIRID(), m_conn);
                            }
                            catch(SQLException sx)
                            {
                               throw new FileServiceException(this, sx);
                            }
                            // A null result from Create.folder is reported and the directory is
                            // skipped.
                            if(folderNfo == null)
                            {
                               m_out.println(" " + m_resPicker.getString("create_fol_failed"));
                               continue;
                            }


                            m_out.println(" " + m_resPicker.getString("done"));

                            // The new nfo has no OS paths yet; they are filled here so the
                            // recursive synchronize works on this directory.
                            folderNfo.OSTimestamp = new Timestamp(osDir.lastModified());
                            folderNfo.strOSPath = osDir.getAbsolutePath();
                            folderNfo.strReposPath = ctxtFolder.strReposPath + File.separatorChar +
                               folderNfo.strName;
                            rviEntry = new RviChildEntry(false);
                            updateRviEntry(folderNfo, rviEntry);
                            rvi.addEntry(rviEntry);
                            closeReposActivity(false);
                        }
                     }
                  }
                  // check the individual attributes of the folder and update
                  // the RVI entry if required
                  synchronize(folderNfo, null, null);
               }
           }
         }
        }
          // the file system folders have been scanned through
          // any non-processed repository folders are the ones that are not in
          // the file system
          Enumeration enumeration = htReposFolderList.elements();
          // Repository folders left in the table have no directory of the same name. Each gets an
          // RVI entry and is synchronized, which creates the directory through getOSDir.
          while (enumeration.hasMoreElements())
          {
              folderNfo = (FileServiceNfo) enumeration.nextElement();

            // Windows file names are not case sensitive by default, so a folder whose name differs
            // only in case from an existing directory may not have matched by name above. exists()
            // still finds it, so it is reported instead of being synchronized a second time.
            if (System.getProperty("os.name").toUpperCase().indexOf("WIN") !=-1)
            {
               File osFolder = new File (folderNfo.strOSPath);
               if(osFolder.exists())
               {
                  m_out.println();
                  m_out.print(folderNfo.strName + ": ");
                  m_out.println(m_resPicker.getString("warn_already_sync"));
                  m_out.println();
                  continue;
               }
            }
             // add an RVI entry for the corresponding folder in the FS tree
            rviEntry = new RviChildEntry(false);
            updateRviEntry(folderNfo, rviEntry);
            rvi.addEntry(rviEntry);
            synchronize(folderNfo, null, null);
         }
     }

     /**
      * sync any unprocessed repository files i.e. the ones not in the
      * the file system
      *
      * @param ctxtNfo  The folder that is being sync'd
      * @param htReposFiles  A hashtable of files which are remaining
      *                      on the repository side i.e. they are
      *                      not on the file system

      * @param rvi    The RviFile object of the parent folder
      * @throws FileServiceException
     **/

      private void downloadFileList(FileServiceNfo ctxtNfo,
                                         Hashtable htReposFiles,
                                         RviFile rvi)
                                         throws FileServiceException
      {
         // Every entry still in htReposFiles is downloaded, relying on getFromHashtable having
         // removed the files already handled.
         Enumeration enumeration = htReposFiles.elements();
         while(enumeration.hasMoreElements())
         {
            FileServiceNfo fileNfo = (FileServiceNfo) enumeration.nextElement();
            File osFile = new File(ctxtNfo.strOSPath, fileNfo.strName);
            // An existing symbolic link is never overwritten.
            if(osFile.exists() && isSymbolicLnk(osFile))
            {
                m_out.println("  " + m_resPicker.formatString(
                   m_resPicker.getString("warn_sym_lnk_file"), new String[]{fileNfo.strName}));
                continue;
            }

            // On Windows an existing OS file of this name is reported as already synchronized and
            // is not overwritten.
            if(osFile.exists() && System.getProperty("os.name").toUpperCase().indexOf("WIN") !=-1)
            {
               m_out.println("  " + fileNfo.strName + "...");
               m_out.println("    " + m_resPicker.getString("warn_already_sync"));
               continue;
            }

            // download the file and add a corresponding RVI entry
            downloadFile(fileNfo, osFile);
            if (rvi != null)
            {
               RviChildEntry rviEntry = new RviChildEntry(true);
               updateRviEntry(fileNfo, rviEntry);
               rvi.addEntry(rviEntry);
            }
         }
      }


     /**
      * upload a new file from the OS and create a corresponding
      * repository file and RVI entry
      *
      * @param ctxtNfo  The folder to which the new file is to be uploaded.
      * @param strNewFile  Name of the new file
      * @param rvi    The RviFile object of ctxtNfo
      * @return boolean  True if the file was uploaded, false otherwise
      *
      * @throws FileServiceException
      */
      private boolean uploadNewFile(FileServiceNfo ctxtNfo, String strNewFile,
                                    RviFile rvi)
                                    throws FileServiceException
      {
         // if FORCE_SYNC_TO_REPOS is set and DO_NOT_UPLOAD is not
         if(Flg(FileService.FS_ADD_NEW_FILES) && !Flg(FileService.FS_SYNC_NO_UL))
         {
            // The RVI bookkeeping file is never uploaded.
            if (strNewFile.equals(".rvi"))
            {
            return false;
            }

            File osFile = new File(ctxtNfo.strOSPath, strNewFile);
            try
            {
               // for a new file, if the file is NOT a normal file, don't create it
               if (! osFile.isFile())
               {
                 // Directories and names that no longer exist end here with false.
                 return false;
               }
               // only regular files are accepted
               if(isSymbolicLnk(osFile))
               {
                  m_out.println("  " + m_resPicker.formatString(
                     m_resPicker.getString("warn_sym_lnk_file"), new String[]{strNewFile}));
                  return false;
               }
               // The activity is opened before folderIsCheckedOut, so a check-out of the parent
               // folder happens inside it.
               openReposActivity();

               if (folderIsCheckedOut(ctxtNfo, strNewFile) == false)
               {
                  // the parent folder is checked in and could not be checked out
                  return false;
               }

               m_out.print("  " + m_resPicker.formatString(
                  m_resPicker.getString("creating"), new String[]{strNewFile}));
               FileServiceNfo fileNfo = null;
               try
               {
                  fileNfo = Create.file(strNewFile, ctxtNfo.rid.getIRID(), m_conn);
               }
               catch(SQLException sx)
               {
                  throw new FileServiceException(this, sx);
               }
               // The size and timestamp of the new repository file are taken from the OS file
               // before the upload.
               fileNfo.fileSize = osFile.length();
               fileNfo.OSTimestamp = new Timestamp(osFile.lastModified());
               // Like the files of getReposFileHashtable, it takes the folder's paths.
               fileNfo.strOSPath = ctxtNfo.strOSPath;
               fileNfo.strReposPath = ctxtNfo.strReposPath;
               // uploadStream closes this stream in its finally block.
               FileInputStream stream = new FileInputStream(osFile);
               m_out.print(m_resPicker.formatString(
                  m_resPicker.getString("uploading1"),
                        new String[]{getByteOutputString(fileNfo.fileSize)}));
               // true skips getEmptyLob; if nfo.blob is null when data arrives, uploadStream
               // fetches an empty LOB itself.
               uploadStream(stream, fileNfo, true);
               m_out.println(m_resPicker.getString("done"));
               if (rvi != null)
               {
               // Permissions and the RVI entry are set only on the synchronize path, where an RVI
               // is passed; uploadByName passes null.
               setFilePermissions(osFile, fileNfo);
               RviChildEntry rviEntry = new RviChildEntry(true);
               updateRviEntry(fileNfo, rviEntry);
               rvi.addEntry(rviEntry);
               }

               closeReposActivity(false);
               // FS_NO_RTN_INFO suppresses the return vector, here and in every other method that
               // adds to it.
               if(!Flg(FileService.FS_NO_RTN_INFO)) m_vecRtn.addElement(fileNfo);
               return true;
            }
            catch(FileNotFoundException fnfx)
            {
               throw new FileServiceException(this,"3012",
                  new String[]{osFile.getAbsolutePath()},fnfx);
            }
         }
         return false;
      }

     /**
      * upload and existing file from the os to the repository and
      * update the corresponding entry

      * @param osFile  The os file to be uploaded.
      * @param fileNfo  The new version of the repository file to which
      *                the osFile is to be uploaded
      * @param rviEntry    The rvi entry corresponding to osFile to update
      * @return boolean   True if the file was actually uploaded,
      *                   false otherwise.
      * @throws FileServiceException
      */
      private boolean uploadExistingFile(File osFile, FileServiceNfo fileNfo,
                                          RviChildEntry rviEntry)
                                          throws FileServiceException
      {
         // if DO_NOT_UPLOAD is set, do not proceed with the file upload
         if(Flg(FileService.FS_SYNC_NO_UL))
         {
            // bResult false marks the file as skipped; the repository version is left unchanged.
            fileNfo.bResult = false;
            return false;
         }

         // if the file is shared, it can't be uploaded
         if(fileNfo.flg(FileServiceNfo.FSNFO_IS_SHARE))
         {
            // getReposFileHashtable sets FSNFO_IS_SHARE when ownership_flag is N, and such files
            // are never uploaded.
            m_out.println("  " + m_resPicker.formatString(
               m_resPicker.getString("warn_shared_file2"), new String[]{fileNfo.strName}));
            return false;
         }
         // A checked-in file is uploaded only when FS_SYNC_VER_FOR_UL allows it to be checked out
         // first; otherwise it is reported and skipped.
         if(fileNfo.strStatus.equals("I") && !Flg(FileService.FS_SYNC_VER_FOR_UL))
         {
            m_out.println("  " + fileNfo.strName + " (" + getByteOutputString(osFile.length()) +
               ")... ");
            m_out.println("    " + m_resPicker.getString("warn_file_ci"));
            return false;
         }
         if(fileNfo.strStatus.equals("I"))
         {

            // Use the version service to check out the object.
            VersionService vs = m_reposConn.getVersionService();
            GID newIvid = null;

            try
            {
               m_out.println(m_resPicker.formatString(
                  m_resPicker.getString("co_file"),
                        new String[]{fileNfo.strName}));
               // A failed check-out ends the operation with an exception, whereas
               // folderIsCheckedOut turns the same failure into false.
               newIvid = vs.checkOut(fileNfo.rid, false,
                  m_resPicker.getString("co_notes"),"", false);
            }
            catch(Exception x)
            {
               throw new FileServiceException(this, x);
            }

            // Point the file nfo at the checked-out version.
            fileNfo.rid = new RID(fileNfo.rid.getIRID(), newIvid);
            // Later writes bind IRID and IVID from rid, so they go to the checked-out version.
            // Status O stops a second check-out.
            fileNfo.strStatus = "O";
         }

         try
         {
            openReposActivity();
            // build message and upload file
               m_out.print("  " + m_resPicker.formatString(
                  m_resPicker.getString("uploading2"),
                  new String[]{fileNfo.strName, getByteOutputString(osFile.length())}));

            // uploadStream closes this stream in its finally block.
            FileInputStream stream = new FileInputStream(osFile);

            // Zero makes uploadStream recompute the CRC from the bytes it writes. This replaces
            // any CRC the caller stored, such as the OS CRC set by compareCRCs or uploadByName.
            fileNfo.crc = 0;
            fileNfo.OSTimestamp = new Timestamp(osFile.lastModified());
            // false makes uploadStream fetch an empty LOB for this version through getEmptyLob
            // before writing.
            uploadStream(stream, fileNfo, false);
            m_out.println(m_resPicker.getString("done"));

            // update the RVI Entry so that it corresponds
            // to the file now on the disk
            if (rviEntry != null)
            {
               // rviEntry is null when called from uploadByName, which keeps no RVI.
               updateRviEntry(fileNfo, rviEntry);
            }
            closeReposActivity(false);
            if(!Flg(FileService.FS_NO_RTN_INFO)) m_vecRtn.addElement(fileNfo);
            return true;
         }
         catch(FileNotFoundException fnfx)
         {
            throw new FileServiceException(this,"3012",
               new String[]{osFile.getAbsolutePath()},fnfx);
         }
      }

     /**
      * iterate through the corresponding os files of all repository files
      * in the given folder and check to see whether each of them is
      * modified or not
      * @param arrFileList   The list of files of the os folder
      * @param htReposFiles The list of the corresponding repository files
      * @param rvi    The RVI object of the corresponding folder
      * @param ctxtNfo The folder being sync'd
      *
      * @return boolean  false if a file could not be synchronized, true otherwise
      * @throws FileServiceException
      */

     private boolean syncFiles(String[] arrFileList, Hashtable htReposFiles,
           RviFile rvi, FileServiceNfo ctxtNfo)
           throws FileServiceException
      {
         FileServiceNfo reposFileNfo = null;
         RviChildEntry rviEntry = null;
         File osFile = null;
         // A null file list goes straight to downloading every repository file still in the table.
         if (arrFileList != null)
         {
            for(int idx = 0; idx < arrFileList.length; ++idx)
            {
               // skip invalid file names, skip the rvi file
               if(arrFileList[idx] == null || arrFileList[idx].equals(".rvi"))
               {
                  // Names nulled by syncRenamedFile are skipped here, as is the .rvi file.
                  continue;
               }
               osFile = new File(ctxtNfo.strOSPath, arrFileList[idx]);

               // ensure we have a valid file
               if(!osFile.isFile())
               {
                  continue;
               }
               // only regular files are accepted
               if(isSymbolicLnk(osFile))
               {
                   m_out.println("  " + m_resPicker.formatString(
                      m_resPicker.getString("warn_sym_lnk_file"), new String[]{arrFileList[idx]}));
                    continue;
               }

               // get the corresponding repository file nfo and rvi entry
               reposFileNfo = getFromHashtable(htReposFiles,
                                                     arrFileList[idx]);
               // When a repository file matched, the RVI is searched by its repository name,
               // because under case-insensitive matching that name can differ in case from the OS
               // name.
               if (reposFileNfo != null)
               {
                  rviEntry = rvi.findEntry(reposFileNfo.strName);
               }
               else
               {
                  rviEntry = rvi.findEntry(arrFileList[idx]);
               }

               // rvi entry exists
               if (rviEntry != null)
               {
                  if (reposFileNfo != null)
                  {
                     // test if the IRIDs match
                     // if the filenames in the repository were changed, they would not
                     if (rviEntry.getIRID().equals(reposFileNfo.rid.getIRID()))
                     {
                        // The IRID is the same as at the last sync, so a content comparison alone
                        // decides the direction.
                        if (smartSync(reposFileNfo, osFile, rviEntry) == false)
                        {
                           // A false result stops the loop and leaves the remaining OS files and
                           // the repository-only files unprocessed for this folder.
                           return false;
                        }
                     }
                     else
                     {
                        // this 'else' will be taken if a repository file was renamed
                        // or if repository file was deleted and replaced with
                        // another by using 'co' and a copy from the os
                        // In the case of 'repository delete
                        // then copy' we really don't have a means to differentiate
                        // between it and repository rename'
                            syncRenamedFile(htReposFiles, osFile, rvi, rviEntry, true,
                                         ctxtNfo, arrFileList);
                    }
                  }
                  else if (reposFileNfo == null)
                  {
                     // the file in the OS no longer
                     // exists in the repository (causes for this are either
                     // the repository file has been renamed or deleted and the
                     // repository information has not yet been updated) in any
                     // case, if the repository does have a file corresponding to
                     // this RVI entry, it will be processed in an alternate scan
                     syncRenamedFile(htReposFiles, osFile, rvi, rviEntry, false,
                                         ctxtNfo, arrFileList);
                  }
               }

               // if the RVI does not have the filename
               // the RVI has to be created or this is a new file
               else
               {
                  // There is no RVI entry to compare IDs with. If the repository has a file of
                  // that name, the OS file counts as synchronized only when size and CRC match;
                  // otherwise it is handled as changed on both sides.
                  rviEntry = new RviChildEntry(true);
                   if (reposFileNfo != null)
                   {
                       // without an RVI entry the IDs cannot be compared,
                       // so only record the file if its contents match
                       // the repository file
                          if (doUpdateRvi(osFile,reposFileNfo) == true)
                       {
                                m_out.println("  " + m_resPicker.formatString(
                                   m_resPicker.getString("file_not_mod"),
                                   new String[]{reposFileNfo.strName}));
                        updateRviEntry(reposFileNfo, rviEntry);
                                rvi.addEntry(rviEntry);
                        }
                     else
                     {
                        syncBothChanged(reposFileNfo, osFile, rviEntry);
                        // Only an entry that syncBothChanged filled through updateRviEntry is
                        // added. Its upload branch can return without filling the entry.
                        if (!rviEntry.getName().equals(""))
                        {
                           rvi.addEntry(rviEntry);
                        }
                     }
                  }
                   else
                   {
                          // this is a new file
                    uploadNewFile(ctxtNfo, arrFileList[idx], rvi);
                   }
               }
            }
         }
         // dowload any unprocessed repository files
         downloadFileList(ctxtNfo, htReposFiles, rvi);
         return true;
      }

     /**
      * A file which was synced from the repository in an earlier call to
      * this method was renamed in the repository
      *
      * @param htReposFiles    A list of the files unprocessed on the
      *                        repository side.
      * @param osFile          The OS file which was corresponding to
      *                        the repository file which was reached in htReposFiles
      * @param rvi            The rvi object of the repository file
      *                        as given in the earlier repository
      * @param rviEntry      The rvi entry of the repository file
      * @param reposNameExists True if a repository file corresponding to osFile exists
      * @param ctxtNfo  The context folder being smart sync'd
      * @param arrOSFileList list of OS files
      * @throws FileServiceException
      */

      private void syncRenamedFile(Hashtable htReposFiles,
                                   File osFile,
                                   RviFile rvi,
                                   RviChildEntry rviEntry,
                                   boolean reposNameExists,
                                   FileServiceNfo ctxtNfo,
                                   String[] arrOSFileList)
                                   throws FileServiceException
      {
         // The remaining repository files are searched for the RVI entry's IRID, which stays the
         // same when a file is renamed in the repository.
         FileServiceNfo reposFileNfo = null;
         Enumeration enumKeys = htReposFiles.elements();
         while(enumKeys.hasMoreElements())
         {
            reposFileNfo = (FileServiceNfo) enumKeys.nextElement();
            if (rviEntry.getIRID().equals(reposFileNfo.rid.getIRID()))
            {
               // The file is removed first so downloadFileList does not also fetch it under its
               // new name. The table is changed during the enumeration, but every branch below
               // returns right after.
               htReposFiles.remove(reposFileNfo.strName);
             m_out.println("  " + m_resPicker.formatString(
                m_resPicker.getString("warn_rename_file"),
                new String[]{rviEntry.getName(), reposFileNfo.strName}));
               // This is the rename target: the OS file takes the repository's current name in the
               // repository file's OS path.
               File file = new File(reposFileNfo.strOSPath, reposFileNfo.strName);

               if (file.exists() == true)
               {
                  m_out.println("    " + m_resPicker.getString("err_rename_file2"));

                  // A file of the new name already exists on disk. Its slot in the OS list is
                  // nulled so syncFiles skips it later in the loop, and neither file is changed.
                  for (int i=0; i < arrOSFileList.length; i++)
                  {
                     if ((arrOSFileList[i]!= null) && (arrOSFileList[i].equals(reposFileNfo.strName)))
                     {
                        arrOSFileList[i] = null;
                              break;
                    }
                  }

                  if (reposNameExists)
                  {
                   // the rvi entry has already been processed
                   // so it too should be deleted from the hash table
                   htReposFiles.remove(rviEntry.getName());
                  }
                  return;
               }

               // rename the os file to the new repository name
               else if(FileService.setReadWrite(osFile.getAbsolutePath())
                     && osFile.renameTo(file))
               {
                  // update the rvi entry and upload and changes; the OS file now has the new name
                     if (smartSync(reposFileNfo, file, rviEntry) == false)
                        return;
                     else return;
               }
               else
               {
                  // The rename failed, so the file is reported and left as it is.
                  m_out.println("  " + m_resPicker.formatString(
                     m_resPicker.getString("err_rename_file1"),
                     new String[]{reposFileNfo.strName}));
                  htReposFiles.remove(rviEntry.getName());
                  return;
               }
            }
         }

         // the file in the OS no longer
         // exists in the repository (causes for this are either
         // the repository file has been renamed or deleted and the
         // repository information has not yet been updated); upload it
         // as a new file, or delete the OS file and its rvi entry
         if (reposNameExists == false)
         {
               // No repository file carries the IRID. If the OS name is also absent from the
               // repository, the file is offered for upload as a new file, which needs
               // FS_ADD_NEW_FILES set and FS_SYNC_NO_UL clear. If another file holds the name, the
               // OS copy goes to deleteOSFile.
               uploadNewFile(ctxtNfo, rviEntry.getName(), rvi);
         }
         else
         {
            deleteOSFile(osFile, rvi);
         }

         return;
      }

     /**
      * delete the corresponding os file, and remove the corresponding rvi entry
      *
      * @param file  The os file to be deleted.
      * @param rvi   The RviFile object for the folder to which this OS file corresponds
      * @return      True if the delete is successful, false otherwise
      */

      private boolean deleteOSFile(File file, RviFile rvi)
      {
         boolean bRC = true;
         m_out.println("  " + file.getName());

         if(Flg(FileService.FS_SYNC_DEL_OS))
         {
            // The OS file is deleted only when FS_SYNC_DEL_OS is set; otherwise it is only
            // reported.
            m_out.println("    " + m_resPicker.getString("warn_missing_file1"));
            if(!file.delete())
            {
               m_out.println("  " + m_resPicker.getString("err_missing_file"));
               bRC = false;
            }
         }
         else  // skip to next file
        {
            m_out.println("    " + m_resPicker.getString("warn_missing_file2"));
        }

         // if the file was deleted from the os, that it can be deleted from rvi
         if ((rvi != null) && bRC)
         {
            // bRC is still true when FS_SYNC_DEL_OS is clear, so the RVI entry is also dropped in
            // that case. It is kept only when a delete fails.
            rvi.removeEntry(file.getName());
         }

         return bRC;
      }

     /**
      * Returns the status on which file operations are to be performed
      * on the corresponding os and repository files
      *
      * @param reposFileNfo     The FileServiceNfo object for the repository file
      * @param osFile            The File object of the os file
      * @param rviEntry          The RviChildEntry object for the file
      *
      * @return                  SYNC_TO_REPOS        Sync to repository
                                 SYNC_TO_OS           Sync to OS
                                 SYNC_BOTH_FILES_CHANGED The OS and Repo files have been modified
                                 SYNC_NOT_REQ         Files are in sync
         *
         * @throws FileServiceException
      */

      private int compareCRCs(FileServiceNfo reposFileNfo, File osFile, RviChildEntry rviEntry)
                throws FileServiceException
    {

        // if the OS file doesn't exist, we need to sync to OS
        if(!osFile.exists() && !Flg(FileService.FS_SYNC_FOR_CI))
        {
            // The order of these tests matters, because the first rule that applies wins.
            // FS_SYNC_FOR_CI turns off this download-on-missing rule and the read-only rule below.
            // FS_SYNC_FOR_CO turns off both upload rules.
            return SYNC_TO_OS;
        }

        // if the repository file doesn't exist, then we sync to repos
        if(reposFileNfo == null && !Flg(FileService.FS_SYNC_FOR_CO))
        {
            // When FS_SYNC_FOR_CO is set this return is skipped and reposFileNfo is read below, so
            // it must not be null then.
            return SYNC_TO_REPOS;
        }

        //get the crc of the OS file
        long osCRC = getCRC(osFile);

        //if the crcs are the same, the files are in sync
        if(osCRC == reposFileNfo.crc)
        {
            // Equal CRCs mean no transfer, whatever the RVI entry records.
            return SYNC_NOT_REQ;
        }

        // if the FORCE_SYNC_BOTH flag has been specified, return corresponding
        //value
        if(Flg(FileService.FS_SYNC_FOR_UNDOCO))
        {
            // FS_SYNC_FOR_UNDOCO treats any difference as a change on both sides, ahead of every
            // RVI comparison.
            return SYNC_BOTH_FILES_CHANGED;
        }

        // if the file is shared, then we can only download it
        if(reposFileNfo.flg(FileServiceNfo.FSNFO_IS_SHARE))
        {
            m_out.println("  " + m_resPicker.formatString(
               m_resPicker.getString("warn_shared_file1"), new String[]{reposFileNfo.strName}));
            // A file carrying FSNFO_IS_SHARE can only be downloaded, even when only the OS copy
            // changed.
            return SYNC_TO_OS;
        }

        // the repository file has not changed since the last sync,
        // so the OS file has; upload it
        if(reposFileNfo.crc == rviEntry.getCRC() && !Flg(FileService.FS_SYNC_FOR_CO))
        {
            // Example: RVI CRC 100, repository CRC 100 and OS CRC 200. The repository copy is
            // unchanged since the last sync, so the OS copy is uploaded and reposFileNfo.crc
            // becomes 200. uploadExistingFile later zeroes it and recomputes it while writing.
            reposFileNfo.crc = osCRC;
            return SYNC_TO_REPOS;
        }

        // the OS file has not changed since the last sync and is
        // read-only, download the file from the repository
        if(osCRC == rviEntry.getCRC() && !Flg(FileService.FS_SYNC_FOR_CI) && !osFile.canWrite())
        {
            // Example: RVI CRC 100, repository CRC 300 and OS CRC 100. The OS copy is unchanged
            // and is downloaded only if it is read-only. A writable OS file falls through to
            // SYNC_BOTH_FILES_CHANGED.
            return SYNC_TO_OS;
        }

        //everything above failed, both files must have changed
        return SYNC_BOTH_FILES_CHANGED;
    }


     /**
      * compare the files for modifications and synchronize them
      *
      * @param reposFileNfo   The FileServiceNfo object of the repository file
      * @param osFile         The os file object to be compared for modifications
      * @param rviEntry       The rvi entry of the file to be compared
      *
      * @return     true if the file is synch'd otherwise false
      * @throws FileServiceException
      */
      private boolean smartSync(FileServiceNfo reposFileNfo,
                                 File osFile,
                                 RviChildEntry rviEntry)
                                 throws FileServiceException
      {
         //check to see what sync needs to be done (if any)
         switch(compareCRCs(reposFileNfo, osFile, rviEntry))
         {
            //no sync required
            case SYNC_NOT_REQ:
               // Files that are already equal still get their RVI entry refreshed and their
               // permissions set, and they count as returned files.
               updateRviEntry(reposFileNfo, rviEntry);
               m_out.println(m_resPicker.formatString("  " + m_resPicker.getString("file_not_mod"),
                  new String[] {reposFileNfo.strName}));
                 setFilePermissions(osFile, reposFileNfo);
               if(!Flg(FileService.FS_NO_RTN_INFO))
                   m_vecRtn.addElement(reposFileNfo);
               break;
            //upload the file to the repository
            case SYNC_TO_REPOS:
               // uploadExistingFile updates the RVI entry only when it actually uploads; a skipped
               // upload leaves the entry as it was.
               uploadExistingFile(osFile, reposFileNfo, rviEntry);
               setFilePermissions(osFile, reposFileNfo);
               break;
            //download the file to the OS
            case SYNC_TO_OS:
               downloadFile(reposFileNfo, osFile);
               // updateRviEntry runs even when downloadFile returned without writing, as it does
               // under FS_SYNC_NO_DL or after a tolerated error under FS_SKIP_DL_ERRS.
               updateRviEntry(reposFileNfo, rviEntry);
               break;
            //both files have changed
            case SYNC_BOTH_FILES_CHANGED:
               syncBothChanged(reposFileNfo, osFile, rviEntry);
         }
      return true;
    }

     /**
      *  this is called when both the repository file and the OS file
      *  have been modified since their previous sync
      *
      * @param reposFileNfo    The FileServiceNfo object of the repository file
      * @param osFile          The File object corresponding to the os file
      * @param rviEntry        The RviChildEntry object for the file.
      * @throws FileServiceException
      */
      private void syncBothChanged(FileServiceNfo reposFileNfo,
                                    File osFile,
                                    RviChildEntry rviEntry)
                                    throws FileServiceException
      {
         //If unresolved sync behavior: OVERWRITE_OS, overwrite
         //os and update rvi, otherwise, rename and download
            if(Flg(FileService.FS_SYNC_DL_ON_ERR))
         {
               // FS_SYNC_DL_ON_ERR is tested first, so it wins over FS_SYNC_UL_ON_ERR when both are
               // set, and the OS copy is overwritten.
               m_out.println("    " + m_resPicker.getString("warn_unres_sync"));
            downloadFile(reposFileNfo, osFile);
            updateRviEntry(reposFileNfo, rviEntry);
            }

            //Unresolved sync behavior: OVERWRITE_REPOS, upload existing file
            //as a version
            else if(Flg(FileService.FS_SYNC_UL_ON_ERR))
            {
               // With FS_SYNC_UL_ON_ERR the OS copy is uploaded as the new content; a checked-in
               // file needs FS_SYNC_VER_FOR_UL to be checked out first.
               m_out.println("    " + m_resPicker.getString("warn_unres_sync"));
               uploadExistingFile(osFile, reposFileNfo, rviEntry);
                 setFilePermissions(osFile, reposFileNfo);
            }
            else
            {
            // notify user that both files have changed
               m_out.println("  " + reposFileNfo.strName);
               m_out.println("    " + m_resPicker.getString("warn_both_changed"));
               // rename the OS file to some KEEP*  name
               if(!renameFileToKEEP(osFile))
               {
                  // If the KEEP rename fails nothing is downloaded, so the user's copy is never
                  // overwritten.
                  throw new FileServiceException(this, "3002",
                      new String[]{osFile.getName()});
               }
               m_out.println("    " + m_resPicker.formatString(
                  m_resPicker.getString("warn_renamed_keep"), new String[]{osFile.getName()}));

               // download the repository file under
               // the original name
               File oldFile = new File(reposFileNfo.strOSPath, reposFileNfo.strName);
               // The OS file now has its KEEP name, so the repository copy is written to the
               // repository name in the repository file's OS path.
               downloadFile(reposFileNfo, oldFile);
               updateRviEntry(reposFileNfo, rviEntry);
            }
      }


      /**
       * rename a modified file  to <OSfileNane>.KEEP
       *
       * @param osFile    The OS file to be renamed
       *
       * @return    Returns true if the renaming was successfull otherwise false
       *
       */

      private boolean renameFileToKEEP(File osFile)
    {
        // Example: for x.txt the names tried are x.txt.KEEP, then x.txt.KEEP1, x.txt.KEEP2 and so
        // on until one does not exist.
        String strNewName = osFile.getName() + ".KEEP";

        File newNameFile = new File(osFile.getParent(), strNewName);

        //if this file already exists, we need a new name
            //continuously add one until a non-existant filename
            //is found
            int inc = 1;
            while(newNameFile.exists())
            {
             strNewName = osFile.getName() + ".KEEP" + inc;
            newNameFile = new File(osFile.getParent(), strNewName);
                inc++;
      }

        // renameTo reports failure by returning false rather than throwing.
        return osFile.renameTo(newNameFile);
      }



      /**
       * set the OS file read-only if the repository file is checked in,
       * read-write otherwise
       *
       * @param osFile    The OS file
       * @param fileNfo  The mirror repository file
       *
       */

      private void setFilePermissions(File osFile, FileServiceNfo fileNfo)
      {
        //not if the file is a folder and SET_READONLY_ON_FOLDER isn't true
        if(osFile.isDirectory() && !Flg(FileService.FS_SET_DIR_PERM))
        {
           return;
        }

        //set file permissions
            if(fileNfo.strStatus.equals("I"))
            {
          // Checked-in copies become read-only and any other status becomes read-write. A failure
          // only prints a warning.
          if(!FileService.setReadOnly(osFile.getAbsolutePath()))
               {
             m_out.println("  " + m_resPicker.getString("warn_set_ro_fail"));
               }
            }
            //if the file is checked out,
         //make sure we can write to the file
            else if (!FileService.setReadWrite(osFile.getAbsolutePath()))
            {
          m_out.println("  " + m_resPicker.getString("warn_set_rw_fail"));
          }
      }

     /**
      * update the rviEntry to mirror the attributes of the corresponding
      * file

      * @param fileNfo     The FileServiceNfo object of the file to be mirrored
      * @param rviEntry    The rvi entry to be mirrored
      */
      private void updateRviEntry(FileServiceNfo fileNfo,
                                  RviChildEntry rviEntry)
                                  {
         // update the RVI entry so that it corresponds to the file now on the disk
         rviEntry.setRID(fileNfo.rid);
         // The CRC and status recorded here are what compareCRCs later reads back through rviEntry
         // as the state at the last sync.
         rviEntry.setName(fileNfo.strName);
         rviEntry.setCRC(fileNfo.crc);
         if (fileNfo.OSTimestamp != null)
         {
            rviEntry.setTimeStamp(fileNfo.OSTimestamp.toString());
         }
         else
         {
            // A missing timestamp is stored as an empty string.
            rviEntry.setTimeStamp("");
         }
         //the RVI file records a file as CI'd if
            //the user is ignoring file status
         if(Flg(FileService.FS_SYNC_FOR_CI))
         {
            rviEntry.setStatus("I");
         }
         else
         {
            rviEntry.setStatus(fileNfo.strStatus);
         }
      }


      /**
      *    decide whether the RVI needs to be updated with
      *    information to be put in it
      *
      * @param osFile The OS file for which the RVI is to be updated
      * @param reposFileNfo The FileServiceNfo for the corresponding
      *        repository file
      *
      * @return     true if the RVI needs to be updated otherwise false
      *
      * @throws FileServiceException
      */

     private boolean doUpdateRvi(File osFile, FileServiceNfo reposFileNfo)
     throws FileServiceException
      {
         // for a binary or compressed file, the sizes must match first
         if(((reposFileNfo.strKind).equals("B")) ||
            ((reposFileNfo.strKind).equals("X")))
         {
           // For kinds B and X the lengths must also match. For X, fileSize holds the uncompressed
           // length set by uploadAndCompressFile, so it is comparable with the OS length.
           if (osFile.length() != reposFileNfo.fileSize)
            {
               return false;
            }
         }
         // All other kinds are compared by CRC alone.
         if (getCRC(osFile)!= reposFileNfo.crc)
         {
             return false;
         }
         return true;
      }

     /**
      * Obtain the CRC of the os file
      *
      * @param osFile  The OS file whose CRC is to be obtained
      * @return The CRC of the file
      *
      * @throws FileServiceException
      */

       long getCRC(File osFile)
       throws FileServiceException
      {
        FileInputStream  stream = null;
      long crc = 0;

      try
      {
             // instantiate the stream and read in a chunk of data
         stream = new FileInputStream(osFile);
         byte[] chunk = null;

         // check to see if the file size is greater than the
         // max chunk size
         if(osFile.length() > FileService.getMaxChunkSize())
         {
            // The buffer is the smaller of the file length and the maximum chunk size. The int
            // cast below only happens when the length is at most that size.
            chunk = new byte[FileService.getMaxChunkSize()];
         }
         else
         {
            chunk = new byte[(int)osFile.length()];
         }
         int numBytesRead = stream.read(chunk, 0, chunk.length);

         // An empty file gives a zero-length buffer, read returns 0 and the CRC stays 0, the same
         // value uploadStream takes as not yet computed.
         while(numBytesRead > 0)
         {
            // update the file crc
            crc = FileService.ReposCRC(crc, chunk, numBytesRead);
            numBytesRead = stream.read(chunk, 0, chunk.length);

         }
      }
      catch(Exception x)
      {
         throw new FileServiceException(this,"3018",
             new String[]{osFile.getName(),x.getMessage()},x);
      }

      finally
      {
        try
        {
            if(stream != null)
          {
              stream.close();
          }
        }
        catch(Exception x)
        {
          throw new FileServiceException(this, x);
        }
      }
        return crc;
      }

   /**
    * Update the CRC, timestamp, and file size after uploading a file.
    *
    * @param nfo   The file nfo for the file.
    * @throws FileServiceException
    */
   private void updateDataIntegrityInfo(FileServiceNfo nfo) throws FileServiceException
   {
      if(nfo.OSTimestamp == null)
      {
         // A missing OS timestamp is replaced by the current time, so os_timestamp always receives
         // a value.
         nfo.OSTimestamp = new Timestamp(System.currentTimeMillis());
      }

      try
      {
         // The statement is prepared once and reused for every file until close().
         if(m_stmtUpdFileInfo == null)
         {
          m_stmtUpdFileInfo = m_conn.prepareCall(sqlUpdateDataIntegrityInfo);
         }

         m_stmtUpdFileInfo.setTimestamp(1, nfo.OSTimestamp);
         m_stmtUpdFileInfo.setLong(2, nfo.crc);
         m_stmtUpdFileInfo.setLong(3, nfo.fileSize);
         nfo.rid.getIRID().setParameter(m_stmtUpdFileInfo, 4);
         nfo.rid.getIVID().setParameter(m_stmtUpdFileInfo, 5);
         m_stmtUpdFileInfo.execute();
      }
      catch(Exception sx)
      {
         throw new FileServiceException(this, sx);
      }
   }

   /**
    * Overloaded method. See uploadToRID().
    *
    * @param strOSPath   The OS path to be uploaded.
    * @param rid         RID of file to upload to
    * @param OSTimestamp The time the file was last modified.
    * @throws FileServiceException
    */
   void uploadToRID(String strOSPath, RID rid, Timestamp OSTimestamp) throws FileServiceException
   {
      FileInputStream stream = null;
      
      try
      {
          File OSFile = new File(strOSPath);
          
          // The path must exist and must not be a symbolic link; both cases are errors here, not
          // skips.
          if(!OSFile.exists())
          {
              throw new FileServiceException(this, "3012",
                  new String[]{strOSPath});
          }
          
          if(isSymbolicLnk(OSFile))
          {
              throw new FileServiceException(this, "3031", 
                  new String[]{strOSPath});
          }
         
         // uploadStream also closes this stream, and closing a FileInputStream a second time in
         // finally has no further effect.
         stream = new FileInputStream(OSFile);
         uploadToRID(stream, rid, OSTimestamp);
         
      }
      catch (FileNotFoundException fnfx)
      {
         throw new FileServiceException(this,"3012", new String[]{strOSPath}, fnfx);
      }
      finally
      {
          try
          {
              if(stream != null)
              {
                  stream.close();
              }
          }
          catch(Exception x)
          {
              throw new FileServiceException(this, "3001",
                                 new String[]{strOSPath, x.getMessage()}, x);
          }
      }
   }

   /**
    * Uploads to the specified RID with the input stream (which can be chained).
    * Does not do any version control on the RID.
    *
    * @param stream      The input stream to be written.
    * @param rid         RID of file to upload to
    * @param osTimestamp The time the file was last modified.
    * @throws FileServiceException
    */
   void uploadToRID(InputStream stream, RID rid, Timestamp osTimestamp) throws FileServiceException
   {
      FileServiceNfo nfo = null;

      try
      {
         if(m_stmtUpldToRID2 == null)
         {
            m_stmtUpldToRID2 =
               (OracleCallableStatement)m_conn.prepareCall(sqlPrepareForStreamUpload);
         }

         // prepare_for_stream_upload returns the kind and status of this version and a BLOB
         // locator to write to.
         rid.getIRID().setParameter(m_stmtUpldToRID2, 1);
         rid.getIVID().setParameter(m_stmtUpldToRID2, 2);
         m_stmtUpldToRID2.registerOutParameter(3, Types.VARCHAR);
         m_stmtUpldToRID2.registerOutParameter(4, Types.VARCHAR);
         m_stmtUpldToRID2.registerOutParameter(5, Types.BLOB);
         m_stmtUpldToRID2.execute();

         nfo = new FileServiceNfo();
         nfo.strKind = m_stmtUpldToRID2.getString(3);
         nfo.strStatus = m_stmtUpldToRID2.getString(4);
         nfo.OSTimestamp = osTimestamp; 
         nfo.blob = RBlob.getBLOB(m_stmtUpldToRID2, 5);
         nfo.rid = rid;
         
      }
      catch(SQLException sx)
      {
         throw new FileServiceException(this, sx);
      }

      //in case someone did an upload ignoring state
      if (nfo.strStatus.equals("I"))
      {
        // A checked-in version is never written. uploadStream is not reached in that case, so the
        // caller still owns the stream and must close it.
        throw new FileServiceException(this,"3019", new String[]{""});
      }

      // true means the locator returned by the procedure is written directly, without a
      // getEmptyLob call.
      uploadStream(stream, nfo, true);
   }

   /**
    * Downloads a file to the OS for download which does not need to be
    * repository managed and versioned.
    *
    * @param strOSFile  The OS path to be download to
    * @param rid        RID of file to download
    * @param flags      Input flags for downloading the file
    *
    * @return true if the file was downloaded, false if it was skipped
    * @throws FileServiceException
    */
   boolean downloadFromRID(String strOSFile, RID rid, int flags) throws FileServiceException
   {
      File osFile = new File(strOSFile);

      // Validate the OS path by creating an internal
      // download directory structure
      if(!osFile.exists())
      {
         // A path with no parent directory is rejected with 3010.
         String strPath = osFile.getParent();
         if(strPath == null)
         {
            // Hmm... just throw it
            throw new FileServiceException(this, "3010", new String[]{strOSFile, ""});
         }
         else
         {
            File osDir = new File(strPath);

            if(!osDir.exists())
            {
               // the parent directories are only created if the flag allows it
               if(Flg(FileService.FS_OS_MKDIRS) == false)
               {
                  // Missing parent directories are created only when FS_OS_MKDIRS is set; otherwise
                  // the download is skipped and false is returned.
                  return false;
               }

               // Create the directory
               if(!osDir.mkdirs())
               {
                  throw new FileServiceException(this, "3010", 
                     new String[]{osDir.getAbsolutePath(), ""});
               }
            }
         }
      }

      // If the file exists, overwrite it only if
      // the proper flag is set
      else
      {
         // An existing file is overwritten only when FS_OVERWRITE is set.
         if(Flg(FileService.FS_OVERWRITE) == false)
         {
            return false;
         }
         
         // only regular files are accepted
         if(isSymbolicLnk(osFile))
         {
            throw new FileServiceException(this, "3031", new String[]{strOSFile});
         }

         // make sure we can write it
         if(!FileService.setReadWrite(strOSFile))
         {
            String strErr = FileService.OSFileError();

            if(strErr == null)
            {
               strErr = "";
            }
            throw new FileServiceException(this, "3016", new String[]{strErr});
         }
      }


      // getDownloadStream returns null when the RID matches no row, which is reported as 3035.
      ReposFileInputStream stream = getDownloadStream(rid);
      if (stream == null)
         throw new FileServiceException(this, "3035", new String[]{rid.getIVID().toString()});
      FileServiceNfo reposFileNfo = new FileServiceNfo();
      reposFileNfo.crc = stream.getCRC();
      reposFileNfo.OSTimestamp = stream.getTimestamp();
      reposFileNfo.fileSize = stream.getFileSize();
      reposFileNfo.nLobLen = stream.getLobLen();

      try
      {
         // Unlike downloadFile, the text format here is applied whatever the file kind.
         int nTxtFmt = NO_TXT_FMT;

         // Are we providing a text format?
         if(Flg(FileService.FS_WIN_TXT_FORMAT))
         {
            nTxtFmt = WIN_TXT_FMT;
         }
         if(Flg(FileService.FS_UNX_TXT_FORMAT))
         {
            nTxtFmt = UNX_TXT_FMT;
         }

         downloadStream(stream, osFile, nTxtFmt);
      }
      finally
      {
         // The stream is closed even when the write fails.
         stream.close();
      }

      if(Flg(FileService.FS_OS_LOCK))
      {
         // FS_OS_LOCK makes the downloaded file read-only, and failing to do so is an error.
         if(FileService.setReadOnly(strOSFile) == false)
         {
            String strErr = FileService.OSFileError();

            if(strErr == null)
            {
               strErr = "";
            }

            throw new FileServiceException(this, "3011", 
               new String[]{osFile.getAbsolutePath(), strErr});
         }
      }

      return true;
   }

   /**
    * Builds a downloadable InputStream object. Calling code
    * must close the stream when done.
    *
    * @param rid  The file's RID.
    * @return A downloadable InputStream object.
    * @throws FileServiceException
    */
   ReposFileInputStream getDownloadStream(RID rid) throws FileServiceException
   {
    ReposFileInputStream stream = null;

      try
      {
         if(m_stmtGetDlStream == null)
         {
            m_stmtGetDlStream = m_conn.prepareStatement(sqlGetLOB);
         }

         rid.getIRID().setParameter(m_stmtGetDlStream, 1);
         rid.getIVID().setParameter(m_stmtGetDlStream, 2);
         // If several rows match, the last one builds the stream; if none does, null is returned.
         OracleResultSet rset = (OracleResultSet)m_stmtGetDlStream.executeQuery();

         // Build the input stream
         while(rset.next())
         {
            // The arguments are blob, file size, LOB length, CRC, timestamp and kind, the same
            // order downloadFile uses.
            stream = new ReposFileInputStream(m_conn, 
               RBlob.getBLOB(rset, 2), rset.getLong(3), rset.getLong(6), 
               rset.getLong(4), rset.getTimestamp(5), rset.getString(1));
         }

         rset.close();
      }
      catch(SQLException sx)
      {
         throw new FileServiceException(this, sx);
      }

    return stream;
   }

   /**
    * Uploads the files of a folder.  Also updates the
    * file and folder counts for stat purposes.
    *
    * This routine does NOT close the Activity or UOW.  That must be done
    * elsewhere.
    *
    * If a file exists in the repository and on the FS:
    *
    * 1. Then print a message and skip it if neither the OVERWRITE nor
    *    the SYNCHRONIZATION flag is set.
    *
    * 2. If SYNCHRONIZATION is set, compare the CRCs and skip the file
    *    if they are the same.
    *
    * Otherwise, if the file exists on the FS but not in the repository,
    * then attempt to upload the file as a new file.
    *
    * FORCE_SYNC_TO_REPOS is required to upload a new file to the repository
    * from the file system.
    *
    * If the RECURSIVE flag is set, subdirectories are uploaded as well.
    *
    * @param   ctxtFolder   A file nfo object representing our context folder.
    * @throws  FileServiceException
    */
   void uploadByName(FileServiceNfo ctxtFolder) throws FileServiceException
   {
      File ctxtDir = new File(ctxtFolder.strOSPath);
      File osFile = null;
      FileServiceNfo reposFileNfo = null;
      int iCount = 0;
      ReposFilenameFilter filter =
          new ReposFilenameFilter(m_strNamePattern, !m_bCaseSens);
      String[] arrFileList = null;
      Hashtable htReposFiles = null;

      m_out.println("");

      // Get the os directory.
      if(!ctxtDir.exists() || !ctxtDir.isDirectory())
      {
         // The OS folder must exist and be a directory; unlike downloadByName, this method does
         // not create it.
         throw new FileServiceException(this, "3012",
            new String[]{ctxtFolder.strOSPath});
      }

      // only regular directories are accepted
      else if(isSymbolicLnk(ctxtDir))
      {
          throw new FileServiceException(this, "3032", 
              new String[]{ctxtFolder.strOSPath});
      }

      try
      {
         // Print banner and increment the folder count
         m_out.print(ctxtFolder.strOSPath + " --> " + ctxtFolder.strReposPath);

         m_nFolderCount++;

         m_out.println("");

         // Build array of OS files
         m_out.print("  " + m_resPicker.getString("fetch_os_info"));
         
         // arrFileList is used below without a null test, so the directory must be readable.
         arrFileList = ctxtDir.list(filter);
         m_out.println(m_resPicker.getString("done"));

         // Build storage structures to store the list of files
         // that are in the repository already.  This  information
         // is used below to ensue we're overwriting existing files
         // if necessary, or adding new ones.
         m_out.print("  " + m_resPicker.getString("fetch_repos_info"));
         htReposFiles = getReposFileHashtable(ctxtFolder, m_strNamePattern);
         m_out.println(m_resPicker.getString("done"));

         // Ensure capacity in the return vector (if needed)
         if(!Flg(FileService.FS_NO_RTN_INFO))
         {
            if(Flg(FileService.FS_ADD_NEW_FILES))
            {
               // With FS_ADD_NEW_FILES new files may be created as well, so room is reserved per OS
               // file; otherwise only existing repository files can be returned.
               m_vecRtn.ensureCapacity(m_vecRtn.size() + arrFileList.length);
            }
            else
            {
               m_vecRtn.ensureCapacity(m_vecRtn.size() + htReposFiles.size());
            }
         }

         // Now iterate through the file list to upload the files
         for(int i = 0; i < arrFileList.length; i++)
         {
            osFile = new File(ctxtDir, arrFileList[i]);

            // Ensure we have a file, otherwise skip to next item in list
            if(!osFile.isFile())
            {
               continue;
            }

            // only regular files are accepted
            if(isSymbolicLnk(osFile))
            {
                m_out.println("  " + m_resPicker.formatString(
                   m_resPicker.getString("warn_sym_lnk_file"), new String[]{arrFileList[i]}));
                continue;
            }
            
            // Check if the file already exists in the repository.  If so, does the
            // client want you to overwrite it.
            reposFileNfo = getFromHashtable(htReposFiles, arrFileList[i]);

            if(reposFileNfo != null)
            {
               // File exists in the repository and neither OVERWRITE
               // nor SYNCHRONIZATION is set; write a message.
               if(!(Flg(FileService.FS_OVERWRITE) || Flg(FileService.FS_UPDATE)))
               {
                  m_out.println("  " + arrFileList[i] + "...");
                  // Under case-insensitive matching the names can differ in case; the repository
                  // name is then shown in parentheses.
                  if(arrFileList[i].equals(reposFileNfo.strName))
                  {
                     m_out.println("    " + m_resPicker.getString("warn_file_in_repos"));
                  }
                  else
                  {
                     m_out.print("    " + m_resPicker.getString("warn_file_in_repos"));
               m_out.println(" (" + reposFileNfo.strName + ")");                  
                  }
                  m_out.println("    " + m_resPicker.getString("warn_ow_not_spec"));
                  continue;  // skip to next item in list
               }

               // If SYNCHRONIZATION is on, then first compare the
               // CRCs, to save clients from accidentally replacing
               // files with other files with the same name.

               if(Flg(FileService.FS_UPDATE))
               {
                  long crc = getCRC(osFile);

                  // With FS_UPDATE an unchanged CRC skips the upload.
                  if(reposFileNfo.crc == crc)
                  {
                     m_out.println(m_resPicker.formatString(
                        "  " + m_resPicker.getString("file_not_mod"),
                        new String[] {reposFileNfo.strName}));
                     continue; // skip to next item in list
                  }

                  // The CRCs are different.... go ahead and write it.
                  // Note that the repos file nfo can be reused here.
                  reposFileNfo.crc = crc;
               }

               // null is passed because no RVI is kept in this mode.
               if(uploadExistingFile(osFile, reposFileNfo, null))
               {
                  iCount++;
               }
            }

            // Otherwise then attempt to create the file.
            else if(uploadNewFile(ctxtFolder, arrFileList[i], null))
            {
               // uploadNewFile creates the file only when FS_ADD_NEW_FILES is set and FS_SYNC_NO_UL
               // is clear.
               iCount++;
            }
         }

         // Print final messages.
         if(iCount == 0)
         {
            m_out.println(m_resPicker.formatString(m_resPicker.getString("no_files_for_ul"),
               new String[]{m_strNamePattern}));
         }
         else
         {
            m_out.println(m_resPicker.formatString(m_resPicker.getString("files_ul_to"),
               new String[]{Integer.toString(iCount), ctxtFolder.strReposPath}));
         }
      }
      catch(SecurityException sx)
      {
         throw new FileServiceException(this, sx);
      }

      m_out.println("");
      // The totals printed are cumulative since reset(), so they include earlier folders and
      // recursion.
      m_out.println(m_resPicker.formatString(m_resPicker.getString("files_ul_from"),
         new String[]{Long.toString(m_nFileCount), Long.toString(m_nFolderCount)}));
      m_out.println(m_resPicker.formatString(m_resPicker.getString("bytes_ul"),
         new String[]{ getByteOutputString(m_nBytes),
            getTimeOutputString(System.currentTimeMillis() - m_nStartTime) }));

      // If the recursive flag was set, then iterate through the
      // directories in the context folder and recurse into upload.
      if(Flg(FileService.FS_RECURSE))
      {
         Hashtable htReposFolders = null;
         File osDir = null;

         // Create a hashtable containing all the repository
         // subfolders from the context folder, if any.  These
         // will be used later if FORCE_SYNC_TO_REPOS is set
         // to check for existing folders.
         m_out.println("");
         m_out.print("  " + m_resPicker.getString("fetch_repos_fols"));

         htReposFolders = getReposFolderHashtable(ctxtFolder);
         m_out.println(m_resPicker.getString("done"));
         // This listing is unfiltered because the name pattern applies to files, not folders.
         arrFileList = ctxtDir.list();

         for(int i = 0; i < arrFileList.length; i++)
         {
            // Anything that is not a regular file is treated as a folder candidate, including a
            // name that disappeared after the listing.
            osDir = new File(ctxtDir, arrFileList[i]);

            // only look at directories, not files
            if(!osDir.isFile())
            {
               // only regular directories are accepted
               if(isSymbolicLnk(osDir))
               {
                   m_out.println("");
                   m_out.println(m_resPicker.formatString(
                       m_resPicker.getString("warn_sym_lnk_fol"),
                       new String[]{arrFileList[i]}));
                   continue;
               }
               
               // Repository folders are matched by name, and a missing one is created only when
               // FS_ADD_NEW_FILES is set.
               FileServiceNfo folderNfo = getFromHashtable(
                  htReposFolders, arrFileList[i]);

               // If the folder doesn't exist and we are syncing...
               if(folderNfo == null && Flg(FileService.FS_ADD_NEW_FILES))
               {
                  openReposActivity();
                  try
                  {
                     // Create a folder
                     m_out.println("");
                     m_out.print("  " + m_resPicker.formatString(
                        m_resPicker.getString("create_fol"), new String[]{arrFileList[i]}));
                     // Folder creation runs inside its own open and close of the activity.
                     folderNfo = Create.folder(arrFileList[i], ctxtFolder.rid.getIRID(), m_conn);

                     m_out.println(m_resPicker.getString("done"));
                     // set up folderNfo strOSPath and strReposPath for user
                     folderNfo.strOSPath = ctxtFolder.strOSPath + File.separatorChar +
                        folderNfo.strName;
                     folderNfo.strReposPath = ctxtFolder.strReposPath + File.separatorChar +
                        folderNfo.strName;
                  }
                  catch(Exception sx)
                  {
                     throw new FileServiceException(this, sx);
                  }
                  closeReposActivity(false);
               }

               if(folderNfo != null)
               {
                  if(!Flg(FileService.FS_NO_RTN_INFO))
                  {
                     // The folder nfo is returned whether it was found or created.
                     m_vecRtn.addElement(folderNfo);
                  }

                  // A folder found under another case of its name keeps the name it has on disk.
                  folderNfo.strOSPath = osDir.getPath();
                  // Upload the folder.
                  uploadByName(folderNfo);
               }
            }
         }
      }
   }

   /**
    * Gets a folder or file Nfo from a hashtable.
    *
    * This method first attempts to access the file based on the actual OS
    * name.  If that fails and the user has not specified case sensitivity,
    * then we will look for a match by iterated through the whole hashtable.
    *
    * @param   htReposFiles   The hashtable of files.
    * @param   filename       The key to look up.
    * @return    FileServiceNfo containing repository folder
    */
   FileServiceNfo getFromHashtable(Hashtable htReposFiles, String filename)
   {
      // The match is removed from the table, so each repository entry is used at most once. What
      // is left afterwards are entries with no OS counterpart, and downloadFileList and the
      // leftover-folder loop in syncFolders depend on that.
      FileServiceNfo reposFileNfo = (FileServiceNfo)htReposFiles.remove(filename);
        //if the filename @ reposFileNfo was null, and is case-insensitive,
      //then we need to look for a matching file by iterating through
      //the reposFiles hashtable.  This file must be removed from the
      //hashtable after it is found so we don't try to process it twice.
      if(reposFileNfo == null && !m_bCaseSens)
      {
         Enumeration enumeration = htReposFiles.elements();
         while(enumeration.hasMoreElements())
         {
            reposFileNfo = (FileServiceNfo) enumeration.nextElement();
            // The case-insensitive fallback compares upper-cased names, so README.TXT matches
            // readme.txt. The entry is removed during the enumeration, but break follows at once,
            // so the enumeration is never advanced after the change.
            if(reposFileNfo.strName.toUpperCase().equals(filename.toUpperCase()))
            {
               htReposFiles.remove(reposFileNfo.strName);
               break;
            }
            reposFileNfo = null;
         }
      }

      return reposFileNfo;
   }

   /**
    * Retrieves the context folder ID.
    *
    * @param strReposPath  The repository path to get the folder id from.
    * @param rootFolderRef The root folder ref (may be null).
    * @return  FileServiceNfo containing the context/repository folder.
    *
    * @throws FileServiceException
    */
   FileServiceNfo getContextFolderID(String strReposPath,
      GID rootFolderRef) throws FileServiceException
    {
        FileServiceNfo ctxtFolder = null;
        GID gidContextFolderIRID = null;
        GID gidContextFolderIVID = null;
        try
        {
           if(m_stmtGetCtxtID == null)
           {
            m_stmtGetCtxtID = m_reposConn.getConnection()
                    .prepareCall(sqlGetCtxtFolderRef);
           }

           // Outputs 3 and 4 are the IRID and IVID, 5 the status and 6 the kind.
           m_stmtGetCtxtID.registerOutParameter(3, Types.NUMERIC);
           m_stmtGetCtxtID.registerOutParameter(4, Types.NUMERIC);
           m_stmtGetCtxtID.registerOutParameter(5, Types.VARCHAR);
           m_stmtGetCtxtID.registerOutParameter(6, Types.VARCHAR);

           if(rootFolderRef != null)
           {
              rootFolderRef.setParameter(m_stmtGetCtxtID, 1);

              // With a root folder the path must start with the separator; for example a/b becomes
              // /a/b where the separator is /.
              if(strReposPath.indexOf(File.separator) != 0)
              {
                 strReposPath = File.separator + strReposPath;
              }
           }
           else
           {
              // Without a root folder the path is passed unchanged.
              m_stmtGetCtxtID.setNull(1, Types.NUMERIC);
           }

           m_stmtGetCtxtID.setString(2, strReposPath);
           m_stmtGetCtxtID.execute();
           gidContextFolderIRID = GID.fromCallableStatement(m_stmtGetCtxtID, 3);
           gidContextFolderIVID = GID.fromCallableStatement(m_stmtGetCtxtID, 4);
           ctxtFolder = new FileServiceNfo();
           ctxtFolder.strKind = m_stmtGetCtxtID.getString(6);

           // A path that does not resolve leaves rid null and strStatus unset, so callers must
           // test rid before using the folder.
           if(gidContextFolderIRID != null && gidContextFolderIVID != null)
           {
              ctxtFolder.rid = new RID(gidContextFolderIRID, gidContextFolderIVID);
              ctxtFolder.strStatus = m_stmtGetCtxtID.getString(5);
           }
           else
           {
              ctxtFolder.rid = null;
           }
        }
        catch(SQLException sx)
        {
           throw new FileServiceException(this, sx);
        }

        return ctxtFolder;
    }

    /**
     * Escapes the dots in a file name.
     *
     * @param str   The repository file name.
     * @return The name with escaped dots.
     */
    static String escapeDots(String str)
    {
        // A '^' is inserted before each dot and the dot itself is kept, since the next substring
        // starts at the dot: a.b.c becomes a^.b^.c. Twice the length covers a name made only of
        // dots, where .... becomes the 8 characters ^.^.^.^. and a name without dots is returned
        // unchanged.
        StringBuffer strRtn = new StringBuffer(str.length() * 2);
        int idxDotPos = str.indexOf(".");
        int idxSubStrStart = 0;

        while(idxDotPos > -1)
        {
            strRtn.append(str.substring(idxSubStrStart, idxDotPos));
            strRtn.append('^');
            idxSubStrStart = idxDotPos;
            idxDotPos = str.indexOf(".", idxSubStrStart + 1);
        }

        // Copy the last part of the string back in
        strRtn.append(str.substring(idxSubStrStart));

        return strRtn.toString();
    }

   /**
    * Iterates through the objects in the context folder and proceeds to download
    * them all according to the parameters passed in during construction.
    * It first downloads all the files in the context folder with the appropriate
    * downloadFile method and then loops through any folders contained in the
    * context folder and recursively calls itself passing in those folders.
    *
    * This method does NOT close the UOW or Activity.  That must be handled externally.
    *
    * @param ctxtFolder   A file nfo object representing our context folder.
    *
    * @throws   FileServiceException
    */
   void downloadByName(FileServiceNfo ctxtFolder) throws FileServiceException
   {
      File osDir = null;
      int iCount = 0;

      m_out.println("");
      m_out.println(ctxtFolder.strReposPath + " --> " + ctxtFolder.strOSPath);

      // Increment folder count
      m_nFolderCount++;

      // Fetch the repository files
      m_out.print("  " + m_resPicker.getString("fetch_repos_info"));
      Hashtable htReposFiles = getReposFileHashtable(ctxtFolder, m_strNamePattern);
      m_out.println(m_resPicker.getString("done"));

      if(!Flg(FileService.FS_NO_RTN_INFO))
      {
         m_vecRtn.ensureCapacity(m_vecRtn.size() + htReposFiles.size());
      }

      // Create the folder on disk if we've found something to download
      if(htReposFiles.size() > 0)
      {
         // The OS folder is created only when there is something to download; otherwise osDir
         // stays null and the loop below does not run.
         osDir = getOSDir(ctxtFolder.strOSPath);
      }

      Enumeration e = htReposFiles.elements();

      while(e.hasMoreElements())
      {
         FileServiceNfo reposFileNfo = (FileServiceNfo)e.nextElement();
         File osFile = new File(osDir, reposFileNfo.strName);
         if(osFile.exists())
         {
            // If the file is on the OS and OVERWRITE is not enabled,
            // then skip the file and warn the user.
            if(!Flg(FileService.FS_OVERWRITE) && !Flg(FileService.FS_UPDATE))
            {
                  // Existing files are overwritten only when FS_OVERWRITE or FS_UPDATE is set.
                  m_out.println("  " + reposFileNfo.strName + "...");
                  m_out.println("    " + m_resPicker.getString("warn_file_in_os"));
                  m_out.println("    " + m_resPicker.getString("warn_ow_not_spec"));
                  continue;
            }
            
            // skip symbolic links
            else if(isSymbolicLnk(osFile))
            {
                m_out.println("  " + m_resPicker.formatString(
                   m_resPicker.getString("warn_sym_lnk_file"), new String[]{reposFileNfo.strName}));
                continue;
            }
            // If we're synchronizing, then compare the CRCs and skip files
            // that haven't changed.
            else if(Flg(FileService.FS_UPDATE))
            {
               // With FS_UPDATE an equal CRC skips the download.
               if(reposFileNfo.crc == getCRC(osFile))
               {
                  m_out.println(m_resPicker.formatString(
                     "  " + m_resPicker.getString("file_not_mod"),
                     new String[] {reposFileNfo.strName}));
                  continue;
               }
            }
         }

         // Download the file
         downloadFile(reposFileNfo, osFile);
         iCount++;
      }

      // Print summary messages.
      if(iCount == 0)
      {
         m_out.println(m_resPicker.formatString(m_resPicker.getString("no_files_for_dl"),
            new String[]{m_strNamePattern, ctxtFolder.strReposPath}));
      }
      else
      {
         m_out.println(m_resPicker.formatString(m_resPicker.getString("files_dl_to"),
            new String[]{Integer.toString(iCount), ctxtFolder.strOSPath}));
      }

      m_out.println("");
      m_out.println(m_resPicker.formatString(m_resPicker.getString("files_dl_from"),
         new String[]{Long.toString(m_nFileCount), Long.toString(m_nFolderCount)}));

      m_out.println(m_resPicker.formatString(m_resPicker.getString("bytes_dl"),
         new String[]{ getByteOutputString(m_nBytes),
                       getTimeOutputString(System.currentTimeMillis() - m_nStartTime) }));

      // Loop through any folders contained in this folder
      // and recursively call itself if the recursive flag is set
      if(Flg(FileService.FS_RECURSE))
      {
         Hashtable htReposFolders = getReposFolderHashtable(ctxtFolder);

         Enumeration enumeration = htReposFolders.elements();

         while(enumeration.hasMoreElements())
         {
           FileServiceNfo folderNfo = (FileServiceNfo) enumeration.nextElement();
           // Subfolders are downloaded before the read-only step below, while this folder is still
           // writable.
           downloadByName(folderNfo);
         }
      }

      //set user-specific flags (set_readonly)
      if((m_flags & FileService.FS_DL_ONLY) == 0 &&
         ctxtFolder.strStatus != null &&
         ctxtFolder.strStatus.equals("I") &&
         Flg(FileService.FS_SET_DIR_PERM))
      {
         // A checked-in folder is made read-only only when FS_SET_DIR_PERM is set and FS_DL_ONLY
         // is clear.
         FileService.setReadOnly(ctxtFolder.strOSPath);
      }
    }

   /**
    * Returns a folder from the file system.  The folder will be created
    * if necessary.
    *
    * @param strOSPath The path of the folder to be created
    * @return Returns a directory
    * @throws FileServiceException
    */
   private File getOSDir(String strOSPath) throws FileServiceException
   {
      File osDir = new File(strOSPath);
      if(!osDir.exists())
      {
         // Create the directory
         if(!osDir.mkdirs())
         {
            // mkdirs also creates any missing parent directories.
            throw new FileServiceException(this, "3010", new String[]{strOSPath, ""});
         }
      }

      else if(!osDir.isDirectory())
      {
         throw new FileServiceException(this, "3012", new String[]{strOSPath});
      }
      
      else if(isSymbolicLnk(osDir))
      {
        throw new FileServiceException(this, "3032", new String[]{strOSPath});
      }

      // Though it exists it might be read-only,
      // we require it to be writeable.
      else if(!FileService.setReadWrite(strOSPath))
      {
         // An existing directory is made writable because files are written into it next.
         throw new FileServiceException(this, "3016", new String[]{strOSPath});
      }

      return osDir;
   }

   /**
    * Gets a list of files that are checked in.
    *
    * This can be used with the SUPPRESS flag to obtain a return list
    * of files that are checked in.  Subfolders will be entered if the
    * RECURSIVE flag is specified.
    *
    * @param   ctxtFolder  Context folder whose checked-in files
    *                      will be added to the return vector
    *
    * @throws FileServiceException
    */
   void getOSRefreshList(FileServiceNfo ctxtFolder)
   throws FileServiceException
   {
      m_out.println(m_resPicker.formatString(
         m_resPicker.getString("fetch_co_list"),
            new String[]{ctxtFolder.strReposPath}));

      Hashtable htReposFiles = getReposFileHashtable(ctxtFolder, m_strNamePattern);

      // Ensure capacity in the return vector if we're not
      // suppressing and we're making note of all RIDs/IVIDs.
      if(!Flg(FileService.FS_NO_RTN_INFO))
      {
         m_vecRtn.ensureCapacity(m_vecRtn.size() + htReposFiles.size() + 1);
      }

      FileServiceNfo fileNfo;

      Enumeration enumFiles = htReposFiles.elements();

      while(enumFiles.hasMoreElements())
      {
         fileNfo = (FileServiceNfo)enumFiles.nextElement();
         // Only checked-in files are listed; subfolders follow only when FS_RECURSE is set.
         if(fileNfo.strStatus.equals("I"))
         {
            if(!Flg(FileService.FS_NO_RTN_INFO))
            {
               m_vecRtn.addElement(fileNfo);
            }
         }
      }

      if(Flg(FileService.FS_RECURSE))
      {
         Hashtable htReposFolders = getReposFolderHashtable(ctxtFolder);

         Enumeration enumFolders = htReposFolders.elements();
         while(enumFolders.hasMoreElements())
         {
            FileServiceNfo folderNfo = (FileServiceNfo) enumFolders.nextElement();
            getOSRefreshList(folderNfo);
         }
      }
   }

   /** 
    * Downloads a repository file to the OS file.
    *
    * Text file kinds get the requested line termination format.  The
    * OS file is made writable before the download and its permissions
    * are set from the repository status afterwards.
    *
    * @param reposFileNfo   The repository file to be downloaded.
    * @param osFile      The file component of the object
    *
    * @throws FileServiceException
    */
   private void downloadFile(FileServiceNfo reposFileNfo, File osFile)
   throws FileServiceException
   {
      // No download required if the user specifies this behavior
      if(Flg(FileService.FS_SYNC_NO_DL))
      {
         // FS_SYNC_NO_DL skips every download. bResult false marks the file as not written, and no
         // counters or permissions change.
         reposFileNfo.bResult = false;
         return;
      }

      int nTxtFmt = NO_TXT_FMT;

      // Applies to text file kinds
      if(reposFileNfo.strKind.equals("X") || reposFileNfo.strKind.equals("C"))
      {
         // Line termination conversion applies only to kinds X and C; for other kinds the warning
         // below is printed when a format was requested.
         if(Flg(FileService.FS_WIN_TXT_FORMAT))
         {
            nTxtFmt = WIN_TXT_FMT;
         }
         if(Flg(FileService.FS_UNX_TXT_FORMAT))
         {
            nTxtFmt = UNX_TXT_FMT;
         }
      }

      // Print message
      if(reposFileNfo.strKind.equals("X") ||
         reposFileNfo.strKind.equals("Y"))
      {
         m_out.print("  " + m_resPicker.formatString(
            m_resPicker.getString("downloading2"),
            new String[]{reposFileNfo.strName, getByteOutputString(reposFileNfo.fileSize)}));
      }
      else
      {
         m_out.print("  " + m_resPicker.formatString(
            m_resPicker.getString("downloading1"),
            new String[]{reposFileNfo.strName, getByteOutputString(reposFileNfo.fileSize)}));
      }

      // no download will take place if the file could not be set read-write
      if((osFile.exists()) && (!FileService.setReadWrite(osFile.getAbsolutePath())))
      {
         // An OS file that cannot be made writable is skipped with a warning under FS_SKIP_DL_ERRS
         // and is an error otherwise.
         if(Flg(FileService.FS_SKIP_DL_ERRS))
         {
            m_out.print("  " + m_resPicker.getString("warn_set_rw_err"));
            return;
         }
         else
         {
            throw new FileServiceException(this, "3016",
               new String[]{reposFileNfo.strName});
         }
      }
      else
      {
         // The stream is built from the nfo fields filled by getReposFileHashtable, so the nfo
         // must carry the blob, sizes, CRC and kind.
         ReposFileInputStream stream = new ReposFileInputStream(m_conn,
                                                                reposFileNfo.blob,
                                                                reposFileNfo.fileSize,
                                                                reposFileNfo.nLobLen,
                                                                reposFileNfo.crc,
                                                                reposFileNfo.OSTimestamp,
                                                                reposFileNfo.strKind);
         try
         {
            downloadStream(stream, osFile, nTxtFmt);
         }
         catch(FileServiceException fsx)
         {
            // Under FS_SKIP_DL_ERRS a failed write is printed, and the method returns before
            // counting the file or setting permissions.
            if(Flg(FileService.FS_SKIP_DL_ERRS))
            {
               m_out.println(" " + fsx.getCWException().getMessage());
               return;
            }
            else
            {
               throw fsx;
            }
         }
      }

      m_out.println(m_resPicker.getString("done"));

      // If line termination format is 'none', inform the user
      if(nTxtFmt == NO_TXT_FMT &&
         (Flg(FileService.FS_UNX_TXT_FORMAT) || Flg(FileService.FS_WIN_TXT_FORMAT)))
      {
         m_out.println("     " + m_resPicker.getString("warn_bin_file"));
      }

      // Add the nfo to the vector
      if(!Flg(FileService.FS_NO_RTN_INFO))
      {
         m_vecRtn.addElement(reposFileNfo);
      }

      // Permissions are set last, after the file has been written.
      setFilePermissions(osFile, reposFileNfo);
   }

   /**
    * Writes the contents of a repository stream to a file on disk.
    *
    * @param stream     The repos file input stream to read from
    * @param osFile       The abstract file to be used to write to disk
    * @param nTxtFmt  Text format (line feeds) for the downloaded file
    *
    * @return boolean    true if successful
    *
    * @throws FileServiceException
    */
   private boolean downloadStream(ReposFileInputStream stream,
      File osFile, int nTxtFmt)
      throws FileServiceException
   {
      // A handle of 0 means the file was never opened, so it is not closed.
      int hFile = 0;
      // nLastChar carries the last character written from one chunk
      // to the next for line break conversion
      int nLastChar = 0;

      try
      {
         // OS open for write
         hFile = FileService.OSFileOpen(this, osFile.getAbsolutePath());

         // write to the file
         byte[] chunk = stream.read(stream.available());
         // stream.read returns null at the end of the data, which ends the loop.
         while(chunk != null)
         {
            nLastChar = FileService.OSFileWrite(this, hFile, chunk, 0, chunk.length, nTxtFmt, nLastChar);
            chunk = stream.read(stream.available());
         }
      }
      finally
      {
         try
         {
            if(hFile != 0)
            {
               FileService.OSFileClose(this, hFile);
            }
         }
         catch(FileServiceException iox)
         {
            // The stream is closed on both paths; when closing the file fails, the stream is
            // closed before the exception is rethrown.
            stream.close();
            throw iox;
         }

         stream.close();
      }

      m_nFileCount++;
      m_nSyncInFolder++;
      // The bytes counted are the uncompressed file size, not the stored LOB length.
      m_nBytes += stream.getFileSize();

      return true;
   }

   /**
    * Gets an aproximate byte count in a nice formatted string
    *
    * @param nBytes  The number of bytes to be processed.
    * @return string useful for formatted output
    */
   private String getByteOutputString(long nBytes)
   {
      String strRtn = "";
      if(nBytes < 1000L)
      {
         // Units are decimal: 999 gives 999 bytes, 1500 gives 1.5 KB and 2500000 gives 2.5 MB.
         strRtn = nBytes + " bytes";
      }
      else if(nBytes < 1000000L)
      {
         float bytes = (new Long(nBytes)).floatValue() / 1000F;
          strRtn = Float.toString(bytes) + " KB";
      }
      else
      {
         float bytes = (new Long(nBytes)).floatValue() / 1000000F;
         strRtn = Float.toString(bytes) + " MB";
      }
      return strRtn;
   }

   /**
    * Gets an aproximate time string in a nice formatted string
    *
    * @param nTime   The number of milliseconds to be processed.
    * @return string useful for formatted output
    */
   private String getTimeOutputString(long nTime)
   {
      String strRtn = "";
      // Under a minute, fractional seconds are shown, so 1500 ms gives 1.5. Under an hour, minutes
      // and seconds are shown, so 90000 ms gives 1 and 30. Beyond that, hours, minutes and seconds
      // are shown, so 3725000 ms gives 1, 2 and 5.
      if(nTime < (1 * 60 * 1000L))
      {
         float time = (new Long(nTime)).floatValue() / 1000F;
          strRtn = time + " " + m_resPicker.getString("secs");
      }
      else if(nTime < (60 * 60 * 1000L))
      {
          long secs = (nTime / 1000L) % (60L);
         strRtn = (nTime / (1000L * 60L)) + " " + m_resPicker.getString("mins") + " " + secs + " " +
            m_resPicker.getString("secs");
      }
      else
      {
          nTime = nTime / 1000L;
          long hours = (nTime / (60L * 60L));
          long mins  = (nTime % (60L * 60L)) / (60L);
          long secs  = (nTime % (60L * 60L)) % (60L);
          strRtn = hours + " " + m_resPicker.getString("hours") + " " + mins + " " +
             m_resPicker.getString("mins") + " " + secs + " " + m_resPicker.getString("secs");
      }

      return strRtn;
   }

    /**
     * Opens an activity and Unit Of Work.
     *
     * @throws   FileServiceException
     */
    void openReposActivity() throws FileServiceException
    {
       try
       {
           // Only the first call opens an activity. Later calls only count, so repeated opens
           // share one activity until closeReposActivity commits it.
           if(m_nActivityCount == 0 && !m_bOpenActivity)
          {
              if(m_bShowActivityTxt)
              {
                  m_out.print("  " + m_resPicker.getString("open_activity"));
              }
             m_reposConn.openActivity();

              if(m_bShowActivityTxt)
              {
              m_out.println(m_resPicker.getString("done"));
              }
             m_bOpenActivity = true;
          }

          // The call is counted even when the activity was already open.
          m_nActivityCount++;
       }
       catch(ReposServiceException rse)
       {
          throw new FileServiceException(rse);
       }
    }


    /**
     * Commits and closes the activity and the UOW ends successfully.
     *
     * @param   bFinished   true if the service session is ending and the
     *                         activity must be forced to commit.
     * @throws FileServiceException
     */
    void closeReposActivity(boolean bFinished) throws FileServiceException
    {
        // We should only close the activity when the activity
        // count has reached the commit frequency or we're terminating
        // the service session.
        try
        {
            // The activity is committed when the count reaches m_nCommitFreq, or when bFinished
            // forces it. With the default of 10, the close that follows the tenth open commits,
            // or the next close when an open was not followed by a close.
            if((bFinished || (m_nActivityCount >= m_nCommitFreq)) &&
               m_bOpenActivity)
              {
            if(m_bShowActivityTxt)
                {
                m_out.println("");
                m_out.print("  " + m_resPicker.getString("close_activity"));
                }

                m_reposConn.closeActivity();

            if(m_bShowActivityTxt)
                {
                m_out.println(m_resPicker.getString("done"));
                m_out.println("");
                }

                m_bOpenActivity = false;
                // Zeroing the count starts the next batch.
                m_nActivityCount = 0;
            }
        }
        catch(ReposServiceException rse)
        {
           throw new FileServiceException(rse);
        }
    }

    /**
     * Aborts the open activity.
     *
     * @throws FileServiceException
     */
    void abortReposActivity() throws FileServiceException
    {
       try
       {
           if(m_bOpenActivity)
          {
              if(m_bShowActivityTxt)
              {
                  m_out.print("  " + m_resPicker.getString("abort_activity"));
              }

             // Only an open activity is aborted; with none open nothing happens.
             m_reposConn.abortActivity();

              if(m_bShowActivityTxt)
              {
              m_out.println(m_resPicker.getString("done"));
              }
             m_bOpenActivity = false;
             // As after a commit, the next openReposActivity opens a new activity.
             m_nActivityCount = 0;
          }
       }
       catch(ReposServiceException rse)
       {
          throw new FileServiceException(rse);
       }
    }

   /**
    * Returns a hashtable with the names of files that are in the
    * repository folder.
    *
    * @param ctxtFolderNfo    The context folder.
    * @param   strNamePattern   The name pattern to filter by
    * @return   Hashtable of files associated with the repository folder.
    * @throws FileServiceException
    */
   private Hashtable getReposFileHashtable(
      FileServiceNfo ctxtFolderNfo, String strNamePattern)
      throws FileServiceException
    {
        Hashtable htFiles = new Hashtable();
        FileServiceNfo fileNfo;
      // Shell wildcards become SQL ones: *.java becomes %.java and a?c becomes a_c. strNamePattern
      // must not be null.
      String strNameFilter = strNamePattern.trim().replace('*', '%').replace('?', '_');
      ReposFilenameFilter filter = new ReposFilenameFilter(strNamePattern, !m_bCaseSens);

      try
        {
           // The statement is prepared once with the clause matching the current case policy;
           // setCaseSensitivity drops it when the policy changes.
           if(m_stmtGetReposFiles == null)
           {
              if(m_bCaseSens)
              {
                 m_stmtGetReposFiles = m_conn.prepareStatement(
                    sqlSelectFilesForUpload + sqlSelectCaseSens);
              }
              else
              {
                 m_stmtGetReposFiles = m_conn.prepareStatement(
                    sqlSelectFilesForUpload + sqlSelectCaseInSens);
              }
           }

           ctxtFolderNfo.rid.getIRID().setParameter(m_stmtGetReposFiles, 1);
           m_stmtGetReposFiles.setString(2, strNameFilter);
           OracleResultSet rset = (OracleResultSet)m_stmtGetReposFiles.executeQuery();
           while(rset.next())
           {
              fileNfo = new FileServiceNfo();
              // bResult starts true, and the skip paths set it false.
              fileNfo.bResult = true;
              fileNfo.rid = new RID(GID.fromResultSet(rset, 1), GID.fromResultSet(rset, 2));
              fileNfo.strName = rset.getString(3);
              fileNfo.strKind = rset.getString(4);
              fileNfo.OSTimestamp = rset.getTimestamp(5);
              fileNfo.crc = rset.getLong(6);
              fileNfo.fileSize = rset.getLong(7);
              fileNfo.strStatus = rset.getString(8);
              fileNfo.blob = RBlob.getBLOB(rset, 9);
              // Files take the folder's OS and repository paths; their own name is not appended.
              fileNfo.strOSPath = ctxtFolderNfo.strOSPath;
              fileNfo.strReposPath = ctxtFolderNfo.strReposPath;
              fileNfo.nLobLen = rset.getLong(10);
                // A column 11 value of N sets FSNFO_IS_SHARE, which uploadExistingFile and
                // compareCRCs treat as a shared file.
                if(rset.getString(11).equals("N"))
                {
                    fileNfo.setFlg(FileServiceNfo.FSNFO_IS_SHARE);
             }
              // The table is keyed by exact repository name, and getFromHashtable does the
              // case-insensitive lookup. LIKE takes a literal _ as any one character, so a row is
              // kept only when the filter accepts its name, as on the OS side.
              if (filter.accept(null, fileNfo.strName))
                 htFiles.put(fileNfo.strName, fileNfo);
           }
           rset.close();
      }
      catch(Exception ex)
      {
         throw new FileServiceException(this, ex);
      }
      return htFiles;
    }

   /**
    * Returns an Hashtable with the names of the folders that are
    * in the repository folder.
    *
    * @param ctxtFolderNfo   the repository context folder.
    *
    * @return   Hashtable with repository folder names/objects
    * @throws FileServiceException
    *
    */
   private Hashtable getReposFolderHashtable(
      FileServiceNfo ctxtFolderNfo) throws FileServiceException
    {
        Hashtable htReposFolders = new Hashtable();
        try
        {
           if(m_stmtGetReposFolders == null)
           {
            m_stmtGetReposFolders = m_conn.prepareStatement(sqlSelectFolders);
           }

           ctxtFolderNfo.rid.getIRID().setParameter(m_stmtGetReposFolders, 1);
           OracleResultSet rset = (OracleResultSet)m_stmtGetReposFolders.executeQuery();

            while(rset.next())
            {
               FileServiceNfo folderNfo = new FileServiceNfo();
               folderNfo.rid = new RID(GID.fromResultSet(rset, 1), GID.fromResultSet(rset, 2));
               folderNfo.strName = rset.getString(3);
               folderNfo.strStatus = rset.getString(4);
               // Unlike files, folders get full paths with their own name appended.
               folderNfo.strOSPath = ctxtFolderNfo.strOSPath + File.separatorChar +
                  folderNfo.strName;
               folderNfo.strReposPath = ctxtFolderNfo.strReposPath + File.separatorChar +
                  folderNfo.strName;
                folderNfo.setFlg(FileServiceNfo.FSNFO_IS_FOL);

            //store the repository folder into a hashtable so
                //it can be uploaded (or loaded) into the RVI
            htReposFolders.put(folderNfo.strName, folderNfo);
            }
           rset.close();
        }
      catch(Exception ex)
      {
         throw new FileServiceException(this, ex);
      }

        return htReposFolders;
    }

   /**
    * Retrieves an empty LOB from the server.
    * This method will check for errors.
    *
    * @param nfo   The files nfo object reference.
    * @return       boolean    true if everything was hunky dory
    *
    * @throws FileServiceException
    */
   private boolean getEmptyLob(FileServiceNfo nfo)
   throws FileServiceException
   {
      try
      {
         if(m_stmtGetEmptyLob == null)
         {
            m_stmtGetEmptyLob = (OracleCallableStatement)m_conn.prepareCall(sqlGetEmptyLob);
         }

         nfo.rid.getIRID().setParameter(m_stmtGetEmptyLob, 1);
         nfo.rid.getIVID().setParameter(m_stmtGetEmptyLob, 2);
         m_stmtGetEmptyLob.setString(3, nfo.strName);
         m_stmtGetEmptyLob.registerOutParameter(4, Types.VARCHAR);
         m_stmtGetEmptyLob.registerOutParameter(5, Types.BLOB);
         m_stmtGetEmptyLob.execute();
         // The procedure also returns the file kind, which replaces nfo.strKind; uploadStream
         // picks the compressed path from it.
         nfo.strKind = m_stmtGetEmptyLob.getString(4);
         nfo.blob = RBlob.getBLOB(m_stmtGetEmptyLob, 5);
      }
      catch(SQLException sqx)
      {
         throw new FileServiceException(this, sqx);
      }

      return true;
   }

   /**
    * Uploads a file to the repository. Compressed kinds are handed
    * to uploadAndCompressFile.
    * This method will be called by another method
    * handling Activity opening and closing
    *
    * @param uploadStream   The input stream to be written to the DATA BLOB.
    * @param   nfo         The file nfo object with which to associate the file blob to.
    * @param bEmptyLob    True if nfo already holds an empty LOB to write to
    *
    * @throws FileServiceException
    */
   @SuppressWarnings("resource")
   private void uploadStream(InputStream uploadStream, FileServiceNfo nfo, boolean bEmptyLob)
   throws FileServiceException
   {
      int numBytesRead = 0;
      int lob_offset = 1;
      boolean bCalcCRC = false;
      OutputStream outBlob = null;

      try
      {
         // Retrieve an empty lob for writing if we're not
         // supposed to use the empty LOB in the param nfo.
         if(!bEmptyLob)
         {
            // This is fetched before the kind test because the procedure overwrites nfo.strKind,
            // and the kind decides whether the data is compressed.
            getEmptyLob(nfo);
         }

         // if the file is compressed, go to different function
         if((nfo.strKind.equals("X")) ||
            (nfo.strKind.equals("Y")))
         {
            // uploadAndCompressFile completes the whole upload, including the integrity update and
            // the counters, so nothing below runs for these kinds.
            uploadAndCompressFile(uploadStream, nfo, bEmptyLob);
            return;
         }

         if(nfo.crc == 0)
         {
            // A CRC of 0 means not yet known; it is then computed from the same bytes as they are
            // written to the LOB.
            bCalcCRC = true;
         }

         byte[] chunk = new byte[FileService.getMaxChunkSize()];
         numBytesRead = uploadStream.read(chunk, 0, chunk.length);

         // we only have data to process if numBytesRead > 0
         if(numBytesRead > 0)
         {
            // If the locator is still null when there is data to write, a fresh empty LOB is
            // fetched here.
            if(nfo.blob == null) // get an empty lob for writing
            {
               getEmptyLob(nfo);
               bEmptyLob = true;
            }

            // fill in the blob
            outBlob = nfo.blob.getBinaryOutputStream();

            while(numBytesRead > 0)
            {
               if(bCalcCRC)
               {
                  nfo.crc = FileService.ReposCRC(nfo.crc, chunk, numBytesRead);
               }

               outBlob.write(chunk, 0, numBytesRead);
               // lob_offset starts at 1, so lob_offset - 1 is the byte count. With 4096-byte
               // chunks, a 10000-byte file is read as 4096, 4096 and 1808, ending at 10001 for a
               // size of 10000.
               lob_offset += numBytesRead;
               numBytesRead = uploadStream.read(chunk, 0, chunk.length);
            }
            outBlob.flush();
         }
      }
      catch(IOException iox)
      {
            throw new FileServiceException(this, "3001",
                 new String[]{nfo.strName, iox.getMessage()}, iox);
      }
      catch(ReposServiceException rex)
      {
         throw new FileServiceException(this, rex);
      }
      finally
      {
         FileServiceException fsx = null;

         try
         {
            // The input stream is closed here on every path, so callers hand over ownership of the
            // stream they pass in.
            uploadStream.close();
         }
         catch(IOException iox)
         {
            fsx = new FileServiceException(this, "3001",
               new String[]{nfo.strName, iox.getMessage()}, iox);
         }

         try
         {
            if(outBlob != null)
            {
               outBlob.close();
            }
         }
         catch(IOException iox2)
         {
            fsx = new FileServiceException(this, iox2);
         }

         if(fsx != null)
         {
            throw fsx;
         }
      }

      // The locator is dropped after writing so that a later upload with this nfo fetches a fresh
      // one.
      nfo.blob = null;

      // Update the file size, length of stream, crc and os_timestamp info
      nfo.fileSize = (lob_offset - 1);
        // Without compression the file size and LOB length are equal. An empty input writes
        // nothing and records 0 for both.
        nfo.nLobLen = (lob_offset -1);
      updateDataIntegrityInfo(nfo);

      m_nFileCount++;
      m_nSyncInFolder++;
      m_nBytes += nfo.fileSize;
    }


   /**
    * Uploads and compresses a file to the repository.
    * Same as upload file, except that it zips the data in the file.
    * Kind can be 'compressed text' or 'compressed binary'.
    * The compressed data is written to the blob referenced by nfo.
    *
    * This method will be called by another method
    * handling Activity opening and closing
    *
    * @param repostream   The input stream to be uploaded.
       * @param   nfo         The file nfo object
       * @param bEmptyLob    True if nfo already holds an empty LOB to write to
    * @throws FileServiceException
    */
   private void uploadAndCompressFile(InputStream repostream, 
                                     FileServiceNfo nfo, 
                                     boolean bEmptyLob)
   throws FileServiceException
   {
      int numBytesRead = 0;
      int lob_offset = 1;
      int nStreamLen = 0;
      boolean bCalcCRC = false;
      OutputStream outBlob = null;

      if(nfo.crc == 0)
      {
         bCalcCRC = true;
      }

      if(nfo.blob == null)
      {
         // Only a missing locator triggers getEmptyLob here; uploadStream has already fetched one
         // when bEmptyLob was false.
         getEmptyLob(nfo);
      }

      // Compress the file.
      int nCompressed = 0;
      // numBytesRead is still 0 at this point, so nStreamLen starts at 0 and then sums every read.
      nStreamLen = numBytesRead;
      boolean bFlushedBuf = false;

      try
      {
         byte[] chunk = new byte[FileService.getMaxChunkSize()];
         byte[] compressed_chunk = new byte[FileService.getMaxChunkSize()];

         numBytesRead = repostream.read(chunk, 0, chunk.length);

         if(numBytesRead > 0)
         {
            // The deflater is shared by all uploads of this object and is reset so no state from
            // the previous file carries over.
            m_deflater.reset();

            // fill in the blob
            outBlob = nfo.blob.getBinaryOutputStream();

            // The loop runs until read returns -1; a read of 0 bytes still passes through the
            // deflater and the CRC.
            while(numBytesRead >= 0)
            {
               if(bCalcCRC)
               {
                  nfo.crc = FileService.ReposCRC(nfo.crc, chunk, numBytesRead);
               }

               // Keep track the number of bytes read from the OS
               nStreamLen += numBytesRead;

               // give it input
               m_deflater.setInput(chunk, 0, numBytesRead);

               // compress until needs input
               while(!m_deflater.needsInput())
               {
                  bFlushedBuf = false;
                  // Output collects in compressed_chunk and is written only when the buffer is
                  // full, so the LOB is written in whole buffers until the final partial one.
                  nCompressed += m_deflater.deflate(compressed_chunk, nCompressed, 
                                                      (compressed_chunk.length - nCompressed)); 

                  // if the compressed buffer is full, write
                  if(nCompressed == compressed_chunk.length)
                  {
                     outBlob.write(compressed_chunk, 0, nCompressed);
                     lob_offset += nCompressed;
                     nCompressed = 0;
                     bFlushedBuf = true;
                  }
               } // while(!m_deflater.needsInput())

               numBytesRead = repostream.read(chunk, 0, chunk.length);

            } // while (numBytesRead >= 0)

            // set the finish indicator
            m_deflater.finish();

            // flush everything
            while(!m_deflater.finished())
            {
               bFlushedBuf = false;
               nCompressed += m_deflater.deflate(compressed_chunk, nCompressed, 
                                                   (compressed_chunk.length - nCompressed));

               // if the compressed buffer is full, write
               if(nCompressed == compressed_chunk.length)
               {
                  outBlob.write(compressed_chunk, 0, nCompressed);
                  lob_offset += nCompressed;
                  nCompressed = 0;
                  bFlushedBuf = true;
               }
            }

            // if we haven't already written out the buffer, write it now
            if(!bFlushedBuf)
            {
               // This writes the last partial buffer. If the final deflate filled and flushed the
               // buffer, nothing is left and the write is skipped.
               outBlob.write(compressed_chunk, 0, nCompressed);
               lob_offset += nCompressed;
               bFlushedBuf = true;
            }

            // Print the compression ratio 
            if(nStreamLen > 0)
            {
                // Ratio example: 1000 bytes read and 250 bytes written give f = 25, and 75 is
                // printed.
                float f = (new Long(lob_offset - 1).floatValue() / 
                           new Long(nStreamLen).floatValue()) * 
                                                      100f;
                int zRatio = 100 - (new Float(f).intValue());

                m_out.print(" " + m_resPicker.formatString(
                   m_resPicker.getString("compression"),
                   new String[]{Integer.toString(zRatio)}) + " "); 
            }
          }
      } 
      catch (IOException iox)
      {
         throw new FileServiceException(this, "3001", 
                                             new String[]{nfo.strName, 
                                                             iox.getMessage()}, iox); 
      }
      catch (Exception ex)
      {
         throw new FileServiceException(this, "3005", 
                                             new String[]{"", ex.getMessage()}, ex); 
      }
      finally
      {
          FileServiceException fsx = null;
          
          try
          {
              repostream.close();
          }
          catch(IOException iox)
          {
              fsx = new FileServiceException(this, "3001", 
                                            new String[]{nfo.strName, 
                                                            iox.getMessage()}, iox);
          }

          try
          {
              if(outBlob != null)
              {
                  outBlob.close();
              }
          }
          catch(IOException iox2)
          {
              fsx = new FileServiceException(this, iox2);
          }
          
          if(fsx != null)
          {
              throw fsx;
          }
      }

      // fileSize is the uncompressed length read and nLobLen is the compressed length stored.
      // doUpdateRvi compares the former with the OS length, and downloadStream counts the former.
      nfo.fileSize = nStreamLen;
        nfo.nLobLen = (lob_offset -1);
      updateDataIntegrityInfo(nfo);

      m_nFileCount++;
      m_nSyncInFolder++;
      m_nBytes += nfo.fileSize;
   }

   /**
    * Determines whether or not the Repository folder is checked out.  If it
    * is checked in, it is checked out when allowed by the flags; otherwise
    * the new element cannot be created.
    *
    * @param nfo              The repository folder.
    * @param strNewElement    The file or folder being added.
    * @return    boolean   True if the file or folder can be created.
    */
   private boolean folderIsCheckedOut(FileServiceNfo nfo, String strNewElement)
   {
      // A checked-in parent may be checked out only when FS_VERSION_PARENT is set; without it the
      // new file or folder cannot be created.
      if(!Flg(FileService.FS_VERSION_PARENT) && nfo.strStatus.equals("I"))
      {
         // The folder is checked in and may not be checked out.
         m_out.println("  " + strNewElement + "...");
         m_out.println("    " + m_resPicker.formatString(
            m_resPicker.getString("err_ci_fol"), new String[]{nfo.strReposPath}));
         return false;
      }

      // Use the version service to check out the object.
      if(nfo.strStatus.equals("I"))
      {
         VersionService vs = m_reposConn.getVersionService();
         GID newIvid = null;

           try
           {
               m_out.println("  " + m_resPicker.formatString(
                  m_resPicker.getString("co_fol"), new String[]{nfo.strReposPath}));

            // A check-out failure is printed and becomes false, not an exception.
            newIvid = vs.checkOut(nfo.rid, false,
               m_resPicker.getString("co_fol_notes"),"", false);
           }
           catch(Exception x)
           {
            m_out.println(m_resPicker.getString("err_co_fol") + x);
               newIvid = null;
           }

         if(newIvid == null)
           {
            m_out.println("  " + strNewElement + "...");
               m_out.println("    " + m_resPicker.formatString(
                  m_resPicker.getString("err_ci_fol"), new String[]{nfo.strReposPath}));
               return false;
           }

         // Point the folder nfo at the checked-out version.
         nfo.strStatus = "O";
         // The nfo now points at the checked-out version, so the new element is created under it,
         // and status O prevents a second check-out.
         nfo.rid = new RID(nfo.rid.getIRID(), newIvid);
         nfo.bVersioned = true;

           // The OS folder is made writable to match the checked-out status; a failure only warns.
           if(!FileService.setReadWrite(nfo.strOSPath))
          {
            m_out.println(m_resPicker.getString("warn_set_rw_fail"));
            }
      }
      return true;
   }

    /**
     * Sets the commit frequency with which the APIs will work with.
     * @param    nCommitFreq    The commit frequency with which to commit or
     * abort activities and Units of Work.
     */
   void setCommitFreq(int nCommitFreq)
   {
      // Values above 0 are used as given and show the activity messages. Zero or less falls back
      // to 10 with the messages hidden.
      if(nCommitFreq > 0)
      {
         m_nCommitFreq = nCommitFreq;
         m_bShowActivityTxt = true;
      }
      else
      {
          m_nCommitFreq = 10;
          m_bShowActivityTxt = false;
      }
   }

    /**
     * Returns the commit frequency with which the APIs will work with.
     * @return    int the commit frequency
     */
    int getCommitFreq()
    {
        return m_nCommitFreq;
    }

   /**
    * Closes all resources that this session had
    * the potential of using.
    * @throws FileServiceException
    */
    void close() throws FileServiceException
    {
        try
        {
            // reset the session state
           reset(null);

            // Each statement is closed and nulled so that a later call prepares it afresh. An open
            // activity is not committed here; closeReposActivity(true) does that.
            if(m_stmtUpdFileInfo != null)
            {
             m_stmtUpdFileInfo.close();
             m_stmtUpdFileInfo = null;
            }
            if(m_stmtGetCtxtID != null)
            {
             m_stmtGetCtxtID.close();
             m_stmtGetCtxtID = null;
            }
            if(m_stmtUpldToRID1 != null)
            {
             m_stmtUpldToRID1.close();
             m_stmtUpldToRID1 = null;
            }
            if(m_stmtUpldToRID2 != null)
            {
             m_stmtUpldToRID2.close();
             m_stmtUpldToRID2 = null;
            }
            if(m_stmtGetEmptyLob != null)
            {
             m_stmtGetEmptyLob.close();
             m_stmtGetEmptyLob = null;
            }
            if(m_stmtWRITELOB != null)
            {
             m_stmtWRITELOB.close();
             m_stmtWRITELOB = null;
            }
            if(m_stmtGetDlStream != null)
            {
             m_stmtGetDlStream.close();
             m_stmtGetDlStream = null;
            }
            if(m_stmtGetReposFiles != null)
            {
             m_stmtGetReposFiles.close();
             m_stmtGetReposFiles = null;
            }
            if(m_stmtGetReposFolders != null)
            {
             m_stmtGetReposFolders.close();
             m_stmtGetReposFolders = null;
            }
        }
        catch(SQLException sx)
        {
            throw new FileServiceException(this, sx);
        }
    }
    
    /**
     * Returns whether or not the file is a symbolic link.
     * 
     * @param file   The file.
     * 
     * @return Returns whether or not the file is a symbolic link.
     * 
     * @throws FileServiceException
     */
    private boolean isSymbolicLnk(File file)
        throws FileServiceException
    {
        return FileService.IsSymbolicLink(this, 
           file.getAbsolutePath());
    }
}
