package oracle.repos.tools.cws.helpers;

/**
 * Platform helpers.
 */
public class CWPlatform
{
   /**
    * Loads the named native library from java.library.path.
    */
   public static void loadLibrary(String strLibName)
   {
      System.loadLibrary(strLibName);
   }
}
