package oracle.repos.services.file;

import java.io.File;
import java.io.RandomAccessFile;
import java.sql.DriverManager;

/**
 * This is used to generate a log file of what File Service is doing.
 */
public class Dbg
{
   /**
    * With the default of 1, messages of level 1 and above are printed.
    */
   static int debugLevel = 1;

   /**
    * This function turns on and off extra message routines.
    * @param level int If 0, this turns on debugging; otherwise this turns off debugging
    */
   public static void debugLevel(int level)
   {
      // Level 0 also routes JDBC driver logging to System.out, and any other level switches it
      // off.
      debugLevel = level;
      if (debugLevel == 0)
        DriverManager.setLogStream(System.out);
      else
        DriverManager.setLogStream(null);
   }

   /**
    * This is called within programs to send a message to System.out
    * @param level int gives a priority to the message passed to this routine.
    * @param text String text to be written to the screen.
    */
   public static void out(int level, String text)
   {
      // A lower debugLevel lets more messages through.
      if (level >= debugLevel)
      {
        System.out.println(text);
      }
   }
   public static void out(String text){
     out(1, text);
   }
   static File m_logFile = null;

   /**
    * This is invoked to set up the FileService.log file in the given directory
    * @param strPath String directory of the log file
    */
   public static void createLogFile(String strPath) {
    // addToLog depends on this having been called, since m_logFile starts as null.
    m_logFile = new File(strPath, "FileService.log");
   }

   /**
    * This is used to append a message to the FileService log file
    * @param strLog String log file message to be written.
    */
   public static void addToLog(String strLog) {
    try{
      RandomAccessFile rf = new RandomAccessFile(m_logFile,"rw");
      // The file is reopened for every entry and appended at its end. Entries are separated by "#"
      // rather than newlines, and writeBytes keeps only the low byte of each character.
      rf.seek(rf.length());
      rf.writeBytes(strLog);
      rf.writeBytes("#");
      rf.close();
    }catch(Exception x){
      x.printStackTrace();
    }
   }


}
