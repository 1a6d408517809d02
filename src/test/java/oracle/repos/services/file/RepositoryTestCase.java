package oracle.repos.services.file;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.sql.DriverManager;
import java.util.Vector;

import oracle.repos.services.GID;
import oracle.repos.services.connection.RepositoryConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import reposstub.StubRepository;

/**
 * A FileService on a new stand-in repository for each test, with temporary OS folders. What the
 * service prints goes to m_out.
 */
public abstract class RepositoryTestCase
{
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   private static int s_repositories = 0;

   protected StubRepository m_repo;
   protected RepositoryConnection m_conn;
   protected FileService m_fs;
   protected final StringWriter m_out = new StringWriter();

   @Before
   public void openService() throws Exception
   {
      String name = getClass().getSimpleName() + (++s_repositories);
      m_conn = new RepositoryConnection(DriverManager.getConnection("jdbc:reposstub:" + name));
      m_repo = StubRepository.named(name);
      m_fs = new FileService(m_conn, new PrintWriter(m_out, true));
   }

   @After
   public void closeService() throws Exception
   {
      m_fs.close();
   }

   /** A new empty OS folder. */
   protected File folder() throws Exception
   {
      return tmp.newFolder();
   }

   protected static File write(File dir, String name, String text) throws Exception
   {
      File f = new File(dir, name);
      f.getParentFile().mkdirs();
      Files.writeString(f.toPath(), text, StandardCharsets.ISO_8859_1);
      return f;
   }

   protected static String read(File dir, String name) throws Exception
   {
      return Files.readString(new File(dir, name).toPath(), StandardCharsets.ISO_8859_1);
   }

   protected static boolean isReadOnly(File f) throws Exception
   {
      return !Files.getPosixFilePermissions(f.toPath()).contains(PosixFilePermission.OWNER_WRITE);
   }

   protected static long id(GID gid)
   {
      return Long.parseLong(gid.toString());
   }

   /** Uploads the files into the repository folder, made if new, and returns what was uploaded. */
   protected Vector upload(String reposPath, String... namesAndTexts) throws Exception
   {
      File src = folder();
      for (int i = 0; i < namesAndTexts.length; i += 2)
         write(src, namesAndTexts[i], namesAndTexts[i + 1]);
      return m_fs.uploadByName(src.getPath(), null, reposPath, null, null,
                               FileService.FS_ADD_NEW_FILES | FileService.FS_OVERWRITE |
                               FileService.FS_RECURSE);
   }

   /** Downloads the repository folder into a new OS folder. */
   protected File download(String reposPath) throws Exception
   {
      File dest = folder();
      m_fs.downloadByName(dest.getPath(), null, reposPath, null, null, FileService.FS_RECURSE);
      return dest;
   }

   /** The repository file of that name in the folder, as the service lists it. */
   protected static FileServiceNfo named(Vector nfos, String name)
   {
      for (Object o : nfos)
      {
         if (name.equals(((FileServiceNfo)o).strName))
            return (FileServiceNfo)o;
      }
      return null;
   }

   /** The IRID of a repository folder, looked up by its path. */
   protected GID folderID(String path) throws Exception
   {
      FileServiceNfo nfo = new FileServiceNfo();
      m_fs.getSyncDetails(path, path.split(File.separator)[0], nfo);
      return nfo.rid.getIRID();
   }

   /** The IRID of a repository file, looked up through an upload's result. */
   protected static GID irid(Vector uploaded, String name)
   {
      FileServiceNfo nfo = named(uploaded, name);
      assertTrue(name + " not uploaded", nfo != null);
      return nfo.rid.getIRID();
   }
}
