package oracle.repos.services.file;

import oracle.repos.services.GID;
import oracle.repos.services.RID;
import oracle.repos.tools.cws.persist.settings.CWSettings;

/**
 * Wrapper class for jrnfs native mapping functions.
 */
public class ReposFolderMapping {

   /**
    * Every native method below depends on this library. If it cannot be loaded, class
    * initialization fails with UnsatisfiedLinkError, and later uses of the class fail with
    * NoClassDefFoundError.
    */
   static
   {
      System.loadLibrary("jrnfs");
   }

   /**
    * Pass the Oracle Home from the CW settings to jrnfs, if one is set.
    * 
    * @see oracle.repos.services.file.ReposFolderMapping#setMappingOracleHome
    */
   private static void setNativeOraHome()
   {
      // A new CWSettings is built on every call rather than kept in a field.
      CWSettings s = new CWSettings();
      // When no Oracle Home is set, nothing is sent, so jrnfs is not told to clear a value it
      // received earlier.
      if (s.getOracleHome() != null)
         ReposFolderMapping.setMappingOracleHome(s.getOracleHome());
   }

   /**
    * Set the Oracle Home variable in jrnfs.
    * 
    * @see oracle.repos.services.file.ReposFolderMapping#setNativeOraHome
    */
   private static native void setMappingOracleHome(String strOraHome);

   /**
    * Get the mapping details of the specified folder.
    * 
    * @param gidFolderIRID - The IRI of the mapped folder.
    * @param strReposUUID - The UUID of the mapped repository.
    * @param gidWorkareaID - The IRI of the mapped repository workarea.
    * @return FileServiceNfo - Folder information for the mapped folder.
    * 
    * @see oracle.repos.services.file.ReposFolderMapping#getMappingImpl
    */
   public static FileServiceNfo getMapping(GID gidFolderIRID, String strReposUUID,
                                           GID gidWorkareaID)
   {
      if (gidFolderIRID == null || strReposUUID == null || gidWorkareaID == null)
         return null;
      // The Oracle Home is pushed to jrnfs before each native call, and every public method
      // repeats this step.
      setNativeOraHome();
      // The folder IRID is passed untrimmed, while the UUID and workarea id are trimmed.
      String arrRC[] = getMappingImpl(gidFolderIRID.toString(), strReposUUID.trim(),
                                      gidWorkareaID.toString().trim());
      FileServiceNfo folderNfo = null;
      // A null native result means no mapping, and the method then returns null. Null arguments
      // give the same result, so a caller cannot tell the two cases apart.
      if (arrRC != null)
      {
         folderNfo = new FileServiceNfo();
         // The native array is read as 0 = id for the RID, 1 = folder name, 2 = OS path, 3 =
         // status. An array shorter than four elements throws ArrayIndexOutOfBoundsException here.
         folderNfo.rid = new RID(arrRC[0], "0");
         folderNfo.strName = arrRC[1];
         folderNfo.strOSPath = arrRC[2];
         folderNfo.strStatus = arrRC[3];
      }
       
      return folderNfo;
   }

   /**
    * Returns null when no mapping exists. Otherwise it returns the array laid out as read in
    * getMapping.
    */
   private static native String[] getMappingImpl(String strFIRid, String strPUuid,
                                                 String strPWid);

   /**
    * Get the RID of the folder that should be used to create new repository elements.
    * 
    * @param gidFolderIRID - The IRI of the mapped folder.
    * @param strReposUUID - The UUID of the mapped repository.
    * @param gidWorkareaID - The IRI of the mapped repository workarea.
    * @return RID - The mapped folder RID otherwise null.
    * 
    * @see oracle.repos.services.file.ReposFolderMapping#getMappingImpl
    */
   public static RID getUploadMapping(GID gidFolderIRID, String strReposUUID,
                                      GID gidWorkareaID)
   {
      if (gidFolderIRID == null || strReposUUID == null || gidWorkareaID == null)
         return null;
      setNativeOraHome();
      // This does a full native lookup and keeps only element 0. A caller that needs several
      // fields should call getMapping once instead.
      String arrRC[] = getMappingImpl(gidFolderIRID.toString(), strReposUUID.trim(),
                                      gidWorkareaID.toString().trim());
      if (arrRC != null)
         return new RID(arrRC[0], "0");
      else return null;
   }

   /**
    * Get the Folder name used in the filesystem for the specified mapped folder.
    * 
    * @param gidFolderIRID - The IRI of the mapped folder.
    * @param strReposUUID - The UUID of the mapped repository.
    * @param gidWorkareaID - The IRI of the mapped repository workarea.
    * @return String - The mapped folder name or null.
    * 
    * @see oracle.repos.services.file.ReposFolderMapping#getMappingImpl
    */
   public static String getFolderName(GID gidFolderIRID, String strReposUUID,
                                                   GID gidWorkareaID)
   {
      if (gidFolderIRID == null || strReposUUID == null || gidWorkareaID == null)
         return null;
      setNativeOraHome();
      // This does a full native lookup and keeps only element 1, the folder name.
      String arrRC[] = getMappingImpl(gidFolderIRID.toString(), strReposUUID.trim(),
                                      gidWorkareaID.toString().trim());
      if (arrRC != null)
         return arrRC[1];
      else return null;
   }

   /**
    * Get the os path used as the download location for the specified mapped folder.
    * 
    * @param gidFolderIRID - The IRI of the mapped folder.
    * @param strReposUUID - The UUID of the mapped repository.
    * @param gidWorkareaID - The IRI of the mapped repository workarea.
    * @return String - The mapped folder path or null.
    * 
    * @see oracle.repos.services.file.ReposFolderMapping#getMappingImpl
    */
   public static String getDownloadMapping(GID gidFolderIRID, String strReposUUID,
                                           GID gidWorkareaID)
   {
      if (gidFolderIRID == null || strReposUUID == null || gidWorkareaID == null)
         return null;
      setNativeOraHome();
      // This does a full native lookup and keeps only element 2, the OS path.
      String arrRC[] = getMappingImpl(gidFolderIRID.toString(), strReposUUID.trim(),
                                      gidWorkareaID.toString().trim());
      if (arrRC != null)
         return arrRC[2];
      else return null;
   }

   /**
    * Add/Update a dir mapping for a folder with an empty folder name.
    *
    * @param gidFolderIRID - IRI of the folder to map.
    * @param strPath - The path of the folder to map.
    * @param strReposUUID - The UUID of the mapped repository.
    * @param gidWorkareaID - The IRI of the mapped repository workarea.
    * @param bForceDefault - passed on to the overload, which does not use it.
    * @return true if the mapping was saved ok, false otherwise.
    */
   public static boolean setMapping(GID gidFolderIRID, String strPath, String strReposUUID,
                                    GID gidWorkareaID, boolean bForceDefault)
   {
      if (gidFolderIRID == null || strPath == null || strReposUUID == null || gidWorkareaID == null)
         return false;
      // The empty folder name is not null, so the checks in the six-argument overload still pass.
      return setMapping(gidFolderIRID, strPath, strReposUUID,
                        gidWorkareaID, "", bForceDefault);
   }

   /**
    * Add/Update a dir mapping for a folder without any behaviour flags.
    *
    * @param gidFolderIRID - IRI of the folder to map.
    * @param strPath - The path of the folder to map.
    * @param strReposUUID - The UUID of the mapped repository.
    * @param gidWorkareaID - The IRI of the mapped repository workarea.
    * @param strFolderName - The name used in the filesystem for the mapped folder.
    * @param bForceDefault - not used.
    * @return true if the mapping was saved ok, false otherwise.
    */
   public static boolean setMapping(GID gidFolderIRID, String strPath, String strReposUUID,
                                    GID gidWorkareaID, String strFolderName,
                                    boolean bForceDefault)
   {
      // A text format of 0 stores no format. A null strFolderName is rejected by the int overload,
      // which returns false.
      return setMapping(gidFolderIRID, strPath, strReposUUID,
                        gidWorkareaID, strFolderName, 0);
   }

   /**
    * Add/Update a dir mapping for a folder. The text format stored with the mapping
    * is taken from iTxtFmt: FS_WIN_TXT_FORMAT selects "W", FS_UNX_TXT_FORMAT selects "U"
    * (FS_UNX_TXT_FORMAT wins if both are set), otherwise no format is stored.
    * 
    * @param gidFolderIRID - IRI of the folder to map.
    * @param strPath - The path of the folder to map.
    * @param strReposUUID - The UUID of the mapped repository.
    * @param gidWorkareaID - The IRI of the mapped repository workarea.
    * @param strFolderName - The name used in the filesystem for the mapped folder.
    * @param iTxtFmt - Behaviour flags.
    * @return true if the mapping was saved ok, false otherwise.
    * 
    * @see oracle.repos.services.file.ReposFolderMapping#setMappingImpl
    */
   public static boolean setMapping(GID gidFolderIRID, String strPath, String strReposUUID,
                                    GID gidWorkareaID, String strFolderName,
                                    int iTxtFmt)
   {
      if (gidFolderIRID == null || strPath == null || strReposUUID == null ||
          strFolderName == null || gidWorkareaID == null)
         return false;
      String strTxtFmt = "";
      // The order matters because FS_UNX_TXT_FORMAT is tested last and overrides
      // FS_WIN_TXT_FORMAT. For example, both give "U", FS_WIN_TXT_FORMAT alone gives "W", and
      // neither gives "".
      if ((iTxtFmt & FileService.FS_WIN_TXT_FORMAT) != 0)
           strTxtFmt = "W";
      if ((iTxtFmt & FileService.FS_UNX_TXT_FORMAT) != 0)
           strTxtFmt = "U";
      setNativeOraHome();
      // The path and folder name are trimmed before storing, so leading or trailing blanks never
      // reach jrnfs.
      return setMappingImpl(gidFolderIRID.toString(), strPath.trim(), strReposUUID.trim(),
                            gidWorkareaID.toString().trim(), strFolderName.trim(),
                            strTxtFmt);
   }

   private static native boolean setMappingImpl(String strFIRid, String strPath,
                                                String strPUuid, String strPWid,
                                                String strFolderName, String strTxtFmt);

   /**
    * Get a list of all of the mapped IRI's for the specified repository and workarea.
    * 
    * @param strReposUUID - The UUID of the mapped repository.
    * @param gidWorkareaID - The IRI of the mapped repository workarea.
    * @return GID[] - An array of the mapped iri's or null.
    * 
    * @see oracle.repos.services.file.ReposFolderMapping#getAllMappingKeysImpl
    */
   public static GID[] getAllFolderMappings(String strReposUUID, GID gidWorkareaID)
   {
      if (strReposUUID == null || gidWorkareaID == null)
         return null;
      setNativeOraHome();
      GID[] arrMappedFolderIRIDs = null;
      String[] arrMappedFolders = getAllMappingKeysImpl(strReposUUID.trim(),
                                                        gidWorkareaID.toString().trim());
      // A null result from native gives null. An empty array gives an empty GID array, not null.
      if (arrMappedFolders == null)
         return null;
      arrMappedFolderIRIDs = new GID[arrMappedFolders.length];
      for ( int i=0 ; i<arrMappedFolders.length ; i++ )
      {
         // Each key string is turned into a GID in the order jrnfs returned it.
         arrMappedFolderIRIDs[i] = new GID(arrMappedFolders[i]);
      }
      return arrMappedFolderIRIDs;
   }

   private static native String[] getAllMappingKeysImpl(String strPUuid, String strPWid);

   /**
    * Deletes a folder mapping.
    * 
    * @param gidFolderIRID - The IRI of the mapped folder.
    * @param strReposUUID - The UUID of the mapped repository.
    * @param gidWorkareaID - The IRI of the mapped repository workarea.
    * @return true if the mapping is removed ok, otherwise false.
    * 
    * @see oracle.repos.services.file.ReposFolderMapping#removeMappingKeyImpl
    */
   public static boolean removeMappingKey(GID gidFolderIRID, String strReposUUID,
                                          GID gidWorkareaID)
   {
      if (gidFolderIRID == null || strReposUUID == null || gidWorkareaID == null)
         return false;
      setNativeOraHome();
      return removeMappingKeyImpl(gidFolderIRID.toString(), strReposUUID.trim(),
                                  gidWorkareaID.toString().trim());
   }

   private static native boolean removeMappingKeyImpl(String strFIRid, String strPUuid,
                                                      String strPWid);

   /**
    * Deletes all of the folder mappings for the specified Repository workarea.
    * 
    * @param strReposUUID - The UUID of the mapped repository.
    * @param gidWorkareaID - The IRI of the mapped repository workarea.
    * @return true if all mappings are removed ok, otherwise false.
    * 
    * @see oracle.repos.services.file.ReposFolderMapping#removeAllMappingKeysImpl
    */
   public static boolean removeAllMappingKeys(String strReposUUID, GID gidWorkareaID)
   {
      if (strReposUUID == null || gidWorkareaID == null)
         return false;
      setNativeOraHome();
      return removeAllMappingKeysImpl(strReposUUID.trim(), gidWorkareaID.toString().trim());
   }

   /**
    * This method is public, so a direct call skips both the null checks and the Oracle Home step
    * done by removeAllMappingKeys.
    */
   public static native boolean removeAllMappingKeysImpl(String strPUuid, String strPWid);

   /**
    * Removes the mapping reference to the specified repository workarea.
    * 
    * @param strReposUUID - The UUID of the mapped repository.
    * @param gidWorkareaID - The IRI of the mapped repository workarea.
    * @return true if the reference is removed ok, otherwise false.
    * 
    * @see oracle.repos.services.file.ReposFolderMapping#removeWorkareaMappingImpl
    */
   public static boolean removeWorkareaMapping(String strReposUUID, GID gidWorkareaID)
   {
      if (strReposUUID == null || gidWorkareaID == null)
         return false;
      setNativeOraHome();
      return removeWorkareaMappingImpl(strReposUUID.trim(), gidWorkareaID.toString().trim());
   }

   private static native boolean removeWorkareaMappingImpl(String strPUuid, String strPWid);
 
   /**
    * Removes references to all workareas for the specified repository.
    * 
    * @param strReposUUID - The UUID of the mapped repository.
    * @return true if all the references are removed ok, otherwise false.
    * 
    * @see oracle.repos.services.file.ReposFolderMapping#removeAllWorkareaMappingsImpl
    */
   public static boolean removeAllWorkareaMappings(String strReposUUID)
   {
      if (strReposUUID == null)
         return false;
      setNativeOraHome();
      return removeAllWorkareaMappingsImpl(strReposUUID.trim());
   }

   private static native boolean removeAllWorkareaMappingsImpl(String strPUuid);
}
