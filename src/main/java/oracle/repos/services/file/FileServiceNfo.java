package oracle.repos.services.file;

import java.sql.Timestamp;

import oracle.repos.services.RBlob;
import oracle.repos.services.RID;

/**
 * <p>A class instance of this object is returned by most FileService class
 * functions that access files or folders in the repository. Each instance represents
 * the information about the file or folder. If the flag FSNFO_IS_FOL is not set
 * the object is a file and has a BLOB reference associated with
 * the file contents.</p>
 */
public class FileServiceNfo
{
   /**
    * FSNFO_IS_FILE is 0, so flg(FSNFO_IS_FILE) is always false. A file is recognised by
    * FSNFO_IS_FOL being absent.
    */
   public static final int FSNFO_IS_FILE    = 0;
   public static final int FSNFO_IS_FOL     = 1;
   public static final int FSNFO_IS_SHARE   = 2;

   public RID                   rid = null;
   public String             strName = null;
   public String          strOSPath = null;
   public String       strReposPath = null;
   public String          strStatus = null;
   public String            strKind = null;
   public Timestamp     OSTimestamp = null;
   public long            nLobLen = 0;
   public long           fileSize = 0;
   public long                crc = 0;
   public boolean          bResult = false; // success or failure
   public int              nFlags = 0; //info about folder or file that we are getting back

   /**
    * Tests whether any of the given flag bits are set.
    * @param flag int
    * @return boolean
    */
   public boolean flg(int flag) {return ((flag & nFlags) != 0);}
   /**
    * Bits are ORed in, so flags that are already set stay set.
    */
   public void setFlg(int flag) {nFlags |= flag;}
   /**
    * Only the given bits are cleared.
    */
   public void rmFlg(int flag) {nFlags &= ~flag;}

   /**
    * These fields are package-private and can be set only from within this package.
    */
   RBlob   blob = null;
   boolean bVersioned = false;

   /**
    * This is an ordinary method with a void return, not a constructor. Instances use the default
    * constructor.
    */
   public void FileServiceNfo()
   {
   }

   public void displayValues(){
    System.out.println("NFO: name         = "+strName);
    System.out.println("NFO: strOSPath    = "+strOSPath);
    System.out.println("NFO: strReposPath = "+strReposPath);
    System.out.println("NFO: strStatus    = "+strStatus);
    System.out.println("NFO: strKind      = "+strKind);
    // The timestamp line is skipped when there is no timestamp. A missing rid is printed as
    // "null".
    if(OSTimestamp != null) System.out.println("NFO: OSTimestamp  = "+OSTimestamp.toString());
    System.out.println("NFO: fileSize     = "+fileSize);
    System.out.println("NFO: crc          = "+crc);
    System.out.println("NFO: bResult      = "+bResult);
    if(rid != null){
      System.out.println("NFO: rid          = "+rid.toString());
    } else {
      System.out.println("NFO: rid          = null");
    }
    System.out.println("NFO: blob         = "+blob);
   }
}
