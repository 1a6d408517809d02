import java.sql.DriverManager;
import java.util.Vector;

import oracle.repos.services.connection.RepositoryConnection;
import oracle.repos.services.file.FileService;
import oracle.repos.services.file.FileServiceNfo;

/**
 * Uploads the folder SRC into the repository path REPOS_PATH, downloads it into DEST and
 * synchronizes DEST with it, printing what each call returned. The repository is the JDBC URL
 * in the system property repos.url, by default the in-memory stand-in.
 */
public class FileServiceExample
{
   public static void main(String[] args) throws Exception
   {
      if (args.length != 3)
      {
         System.err.println("usage: FileServiceExample SRC REPOS_PATH DEST");
         System.exit(2);
      }
      String strURL = System.getProperty("repos.url", "jdbc:reposstub:example");
      RepositoryConnection reposConn =
         new RepositoryConnection(DriverManager.getConnection(strURL));
      FileService fs = new FileService(reposConn);

      show("uploadByName", fs.uploadByName(args[0], null, args[1], null, null,
                                           true, false, false));
      show("downloadByName", fs.downloadByName(args[2], null, args[1], null, null,
                                               FileService.FS_RECURSE));
      show("synchronize", fs.synchronize(args[2], args[1], null, FileService.FS_RECURSE));
      fs.close();
   }

   private static void show(String strCall, Vector vecResults)
   {
      System.out.println();
      System.out.println("== " + strCall + " returned " + vecResults.size() + " item(s)");
      for (Object obNfo : vecResults)
      {
         ((FileServiceNfo)obNfo).displayValues();
         System.out.println();
      }
   }
}
