/*
 * Checks the folder-mapping store and the stored commit frequency against a temporary oracle.home.
 * Each test points the system property at a fresh folder before anything else, and the @Before
 * step makes one read so every test starts from an empty store. Mappings are keyed by folder GID
 * within a repository UUID and a workarea GID. The tests store entries under several keys and
 * check that each remove call clears only its own scope. The property is cleared after each test
 * so the next one sets it afresh.
 */
package oracle.repos.services.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import oracle.repos.services.GID;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The mapping store and the stored commit frequency, both kept by jrnfs in its data folder. */
public class ReposFolderMappingTest
{
   /**
    * TemporaryFolder gives each test a fresh root that JUnit deletes afterwards, so mappings
    * written by one test cannot reach the next.
    */
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /**
    * A fixed repository UUID and two workarea ids; OTHER_WA and the other UUIDs used below show
    * that one scope's keys are untouched by calls on another.
    */
   private static final String UUID = "repos-uuid";
   private static final GID WA = new GID("500");
   private static final GID OTHER_WA = new GID("501");

   @Before
   public void useATemporaryDataFolder()
   {
      // Must come before any ReposFolderMapping call. A fresh root means this first read finds no
      // mappings, and it returns null rather than an empty array.
      System.setProperty("oracle.home", tmp.getRoot().getPath());
      // Each public method hands oracle.home to jrnfs before it looks at the store.
      assertNull(ReposFolderMapping.getAllFolderMappings(UUID, WA));
   }

   @After
   public void clearOracleHome()
   {
      // Removes the property so the next test's @Before sets its own folder rather than inheriting
      // this one.
      System.clearProperty("oracle.home");
   }

   @Test
   public void mappingsAreStoredReplacedAndReadBack()
   {
      GID src = new GID("11"), doc = new GID("12"), lib = new GID("13");
      // The int-flag overload; the same GID is stored again further down with a new path and flag
      // 0x30, and the read-back checks see /wa/src2 and status U from that second call.
      assertTrue(ReposFolderMapping.setMapping(src, " /wa/src ", UUID, WA, "proj/src", 0x10));
      // The boolean overload with a name; this entry reads back with an empty status string.
      assertTrue(ReposFolderMapping.setMapping(doc, "/wa/doc", UUID, WA, "proj/doc", false));
      // The overload without a folder name, so getFolderName returns an empty string for lib, not
      // null.
      assertTrue(ReposFolderMapping.setMapping(lib, "/wa/lib", UUID, WA, true));
      assertTrue(ReposFolderMapping.setMapping(src, "/wa/src2", UUID, WA, "proj/src", 0x30));
      // The same folder GID under another workarea is a separate key and leaves the WA entry
      // alone.
      assertTrue(ReposFolderMapping.setMapping(src, "/other", UUID, OTHER_WA, "x", 0));

      // getMapping returns the whole record: rid, repository name, OS path and status.
      FileServiceNfo nfo = ReposFolderMapping.getMapping(src, UUID, WA);
      assertEquals(src, nfo.rid.getIRID());
      assertEquals("proj/src", nfo.strName);
      assertEquals("/wa/src2", nfo.strOSPath);
      assertEquals("U", nfo.strStatus);
      assertEquals("", ReposFolderMapping.getMapping(doc, UUID, WA).strStatus);
      // getUploadMapping returns the rid, compared here by its IRID, while getDownloadMapping
      // returns the OS path string.
      assertEquals(lib, ReposFolderMapping.getUploadMapping(lib, UUID, WA).getIRID());
      assertEquals("", ReposFolderMapping.getFolderName(lib, UUID, WA));
      assertEquals("/wa/doc", ReposFolderMapping.getDownloadMapping(doc, UUID, WA));
      // An unknown folder and an unknown repository UUID both give null rather than throwing.
      assertNull(ReposFolderMapping.getMapping(new GID("99"), UUID, WA));
      assertNull(ReposFolderMapping.getMapping(src, "other-uuid", WA));

      // In the order first stored; the replaced mapping keeps its place.
      assertArrayEquals(new GID[]{src, doc, lib},
                        ReposFolderMapping.getAllFolderMappings(UUID, WA));
   }

   @Test
   public void mappingsAreRemovedOneWorkareaOrRepositoryAtATime()
   {
      GID src = new GID("11"), doc = new GID("12");
      // Four entries in three scopes: two folders in (UUID, WA), one in (UUID, OTHER_WA) and one
      // in (uuid-2, WA).
      ReposFolderMapping.setMapping(src, "/wa/src", UUID, WA, "proj/src", 0);
      ReposFolderMapping.setMapping(doc, "/wa/doc", UUID, WA, "proj/doc", 0);
      ReposFolderMapping.setMapping(src, "/wb/src", UUID, OTHER_WA, "proj/src", 0);
      ReposFolderMapping.setMapping(src, "/r2/src", "uuid-2", WA, "proj/src", 0);

      // Removal reports whether the key was there: true the first time, false once it is gone.
      assertTrue(ReposFolderMapping.removeMappingKey(src, UUID, WA));
      assertFalse(ReposFolderMapping.removeMappingKey(src, UUID, WA));
      assertArrayEquals(new GID[]{doc}, ReposFolderMapping.getAllFolderMappings(UUID, WA));

      // Clears every folder of one workarea; the emptied listing is null again, while OTHER_WA
      // keeps its single entry.
      assertTrue(ReposFolderMapping.removeAllMappingKeys(UUID, WA));
      assertNull(ReposFolderMapping.getAllFolderMappings(UUID, WA));
      assertEquals(1, ReposFolderMapping.getAllFolderMappings(UUID, OTHER_WA).length);

      ReposFolderMapping.setMapping(doc, "/wa/doc", UUID, WA, "proj/doc", 0);
      // The padded UUID still matches, so the padding does not stop the workarea from being found
      // and removed.
      assertTrue(ReposFolderMapping.removeWorkareaMapping(" " + UUID + " ", WA));
      assertNull(ReposFolderMapping.getAllFolderMappings(UUID, WA));

      ReposFolderMapping.setMapping(doc, "/wa/doc", UUID, WA, "proj/doc", 0);
      // This variant takes the workarea as the string form of the GID.
      assertTrue(ReposFolderMapping.removeAllMappingKeysImpl(UUID, WA.toString()));
      assertNull(ReposFolderMapping.getAllFolderMappings(UUID, WA));

      // Drops every workarea under one UUID, yet the mapping under uuid-2 is still readable
      // afterwards.
      assertTrue(ReposFolderMapping.removeAllWorkareaMappings(UUID));
      assertNull(ReposFolderMapping.getAllFolderMappings(UUID, OTHER_WA));
      assertEquals("/r2/src", ReposFolderMapping.getDownloadMapping(src, "uuid-2", WA));
   }

   @Test
   public void theCommitFrequencyIsStoredWithTheMappingsAndTenByDefault() throws Exception
   {
      // With nothing stored yet, the frequency defaults to 10.
      assertEquals(10, FileService.getStoredCommitFreq());
      assertTrue(FileService.setStoredCommitFreq(25));
      assertEquals(25, FileService.getStoredCommitFreq());

      // A new Oracle home is followed whatever order the calls come in.
      System.setProperty("oracle.home", tmp.newFolder().getPath());
      // Written before any mapping call and read after one, so neither call order leaves the value
      // in the old home, where 25 is stored.
      assertTrue(FileService.setStoredCommitFreq(6));
      ReposFolderMapping.getAllFolderMappings(UUID, WA);
      assertEquals(6, FileService.getStoredCommitFreq());
   }

   @Test
   public void nothingIsSavedWithoutADataFolder()
   {
      // A home folder that does not exist: both writes return false instead of creating it or
      // throwing.
      System.setProperty("oracle.home", tmp.getRoot().getPath() + "/missing");
      assertFalse(ReposFolderMapping.setMapping(new GID("11"), "/wa", UUID, WA, "proj", 0));
      assertFalse(FileService.setStoredCommitFreq(25));
   }
}
