package oracle.repos.tools.cws.persist.settings;

/**
 * The settings of the tools.
 */
public class CWSettings
{
   /**
    * Returns the Oracle Home: the system property oracle.home, else the ORACLE_HOME environment
    * variable, else null.
    */
   public String getOracleHome()
   {
      String strHome = System.getProperty("oracle.home");
      if (strHome == null)
         strHome = System.getenv("ORACLE_HOME");
      return strHome;
   }
}
