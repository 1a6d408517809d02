/*
 * Stand-in for the repository database's SQL and PL/SQL: answers each statement that the client
 * sends, recognised by its text, from the state of a StubRepository. Errors carry the database's
 * vendor codes: 1403 no data found, 1422 more than one row, 1 a duplicate name, 20000 any other
 * misuse.
 */
package reposstub;

import java.io.File;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import reposstub.StubRepository.Journal;
import reposstub.StubRepository.Member;
import reposstub.StubRepository.Obj;
import reposstub.StubRepository.Version;

final class StubSql
{
   /** The parameters of one execution. */
   interface Call
   {
      Object in(int idx);

      void out(int idx, Object value);

      /** A locator bound to the version's contents. */
      Blob blob(Version v);
   }

   private final StubRepository m_repo;
   private final Journal m_journal;
   private final Call m_call;

   private StubSql(StubRepository repo, Journal journal, Call call)
   {
      m_repo = repo;
      m_journal = journal;
      m_call = call;
   }

   /**
    * Runs one statement.
    * @return List the rows of a query, null for a PL/SQL block
    */
   static List<Object[]> execute(StubRepository repo, Journal journal, String sql, Call call)
      throws SQLException
   {
      StubSql s = new StubSql(repo, journal, call);
      String text = sql.replaceAll("\\s+", " ").toLowerCase();

      if (text.contains("jr_folder.register_folder"))
         s.registerFolder();
      else if (text.contains("jr_file.new_file"))
         s.newFile();
      else if (text.contains("jr_folder.getsyncdetails2"))
         s.getSyncDetails();
      else if (text.contains("jr_policy.get_policy('case_sensitive_filenames')"))
         call.out(1, repo.m_caseSensitive);
      else if (text.contains("jr_name.get_path"))
         s.getPath();
      else if (text.contains("jr_file.get_empty_lob_loc"))
         s.getEmptyLob();
      else if (text.contains("jr_folder.getcontextfolderid2"))
         s.getContextFolderID();
      else if (text.contains("jr_file.prepare_for_stream_upload"))
         s.prepareForStreamUpload();
      else if (text.contains("update sdd_files set os_timestamp = ?, crc = ?, file_size = ?"))
         s.updateDataIntegrityInfo();
      else if (text.contains("dbms_lob.read"))
         s.readLob();
      else if (text.contains("jr_version.check_out"))
         s.checkOut();
      else if (text.contains("from sdd_repository"))
         return Collections.singletonList(new Object[]{repo.m_uuid});
      else if (text.contains("from i$sdd_files"))
         return s.lob();
      else if (text.contains("m.ownership_flag = 'y'"))
         return s.fileAndOwner(text.contains("f.irid = ?"));
      else if (text.contains("from sdd_files") && text.contains("m.folder_reference = ?"))
         return s.filesLike(text.contains("upper(f.name) like upper(?)"));
      else if (text.contains("from sdd_folders f, sdd_folder_members m"))
         return s.subfolders();
      else if (text.contains("from sdd_folders f, sdd_object_versions o"))
         return s.folderVersions();
      else
         throw error(20000, "statement not known to the stand-in: " + sql);
      return null;
   }

   static SQLException error(int code, String msg)
   {
      return new SQLException(msg, "HY000", code);
   }

   private String str(int idx)
   {
      return (String)m_call.in(idx);
   }

   /** A NUMBER parameter, null for SQL NULL. */
   private Long num(int idx)
   {
      Object v = m_call.in(idx);
      return (v == null) ? null : ((Number)v).longValue();
   }

   private String caseKind()
   {
      return "Y".equals(m_repo.m_caseSensitive) ? "Y" : "N";
   }

   private Obj folder(Long irid) throws SQLException
   {
      Obj obj = (irid == null) ? null : m_repo.m_objects.get(irid);
      if (obj == null || !obj.folder)
         throw error(20000, "no folder " + irid);
      return obj;
   }

   private Version version(int iridIdx, int ividIdx) throws SQLException
   {
      Version v = m_repo.version(num(iridIdx), num(ividIdx));
      if (v == null)
         throw error(1403, "no data found");
      return v;
   }

   /** The one folder of that name among the candidates, or null; 1422 when more match. */
   private Obj folderNamed(List<Obj> candidates, String name) throws SQLException
   {
      Obj found = null;
      for (Obj obj : candidates)
      {
         if (obj.folder && m_repo.sameName(obj.visible().name, name))
         {
            if (found != null)
               throw error(1422, "exact fetch returns more than requested number of rows");
            found = obj;
         }
      }
      return found;
   }

   /** Follows the names down from the folder; null when one is missing. */
   private Obj resolve(Obj from, List<String> names) throws SQLException
   {
      Obj obj = from;
      for (int i = 0; i < names.size() && obj != null; i++)
         obj = folderNamed(m_repo.membersOf(obj.irid), names.get(i));
      return obj;
   }

   /** The non-empty segments of a path separated by the machine's file separator. */
   private static List<String> segments(String path)
   {
      List<String> list = new ArrayList<>();
      for (String seg : path.split(Pattern.quote(File.separator)))
      {
         if (!seg.isEmpty())
            list.add(seg);
      }
      return list;
   }

   /** Sets irid, ivid and status OUT parameters from a folder, or NULLs. */
   private void outFolder(int idx, Obj obj)
   {
      m_call.out(idx, (obj == null) ? null : obj.irid);
      m_call.out(idx + 1, (obj == null) ? null : obj.visible().ivid);
      m_call.out(idx + 2, (obj == null) ? null : obj.visible().state);
   }

   /** jr_folder.register_folder(name, irid OUT, ivid OUT, parent, status OUT) */
   private void registerFolder() throws SQLException
   {
      String name = str(1);
      Long parent = num(4);
      List<Obj> candidates = (parent == null) ? m_repo.topFolders()
                                              : m_repo.membersOf(folder(parent).irid);
      Obj obj = folderNamed(candidates, name);
      if (obj == null)
      {
         for (Obj other : candidates)
         {
            if (m_repo.sameName(other.visible().name, name))
               throw error(1, "unique constraint violated: " + name);
         }
         obj = m_repo.create(m_journal, true, name, parent).obj;
      }
      m_call.out(2, obj.irid);
      m_call.out(3, obj.visible().ivid);
      m_call.out(5, obj.visible().state);
   }

   /** jr_file.new_file(name, folder, irid OUT, ivid OUT, kind OUT, blob OUT, null) */
   private void newFile() throws SQLException
   {
      String name = str(1);
      Obj parent = folder(num(2));
      for (Obj member : m_repo.membersOf(parent.irid))
      {
         if (m_repo.sameName(member.visible().name, name))
            throw error(1, "unique constraint violated: " + name);
      }
      Version v = m_repo.create(m_journal, false, name, parent.irid);
      v.kind = StubRepository.kindOf(name);
      m_call.out(3, v.obj.irid);
      m_call.out(4, v.ivid);
      m_call.out(5, v.kind);
      m_call.out(6, m_call.blob(v));
   }

   /** jr_folder.getSyncDetails2(root name, path, root OUT, irid OUT, ivid OUT, status OUT, kind OUT) */
   private void getSyncDetails() throws SQLException
   {
      Obj root = folderNamed(m_repo.topFolders(), str(1));
      if (root == null)
         throw error(1403, "no data found");
      List<String> names = segments(str(2).replace("^.", "."));
      Obj obj = names.isEmpty() ? null : resolve(root, names.subList(1, names.size()));
      m_call.out(3, root.irid);
      outFolder(4, obj);
      m_call.out(7, caseKind());
   }

   /**
    * select ivid, name, state of a folder into 1-3 (folder 4); its path from the top, joined by
    * separator 9, into 5 (folder 6), with the top folder's irid and ivid into 7 and 8.
    */
   private void getPath() throws SQLException
   {
      Obj obj = m_repo.m_objects.get(num(4));
      if (obj == null || !obj.folder)
         throw error(1403, "no data found");
      m_call.out(1, obj.visible().ivid);
      m_call.out(2, obj.visible().name);
      m_call.out(3, obj.visible().state);

      List<String> names = new ArrayList<>();
      Obj top = m_repo.m_objects.get(num(6));
      names.add(top.visible().name);
      for (Member m = m_repo.owner(top.irid); m != null; m = m_repo.owner(top.irid))
      {
         top = m_repo.m_objects.get(m.folder);
         names.add(0, top.visible().name);
      }
      m_call.out(5, String.join(str(9), names));
      m_call.out(7, top.irid);
      m_call.out(8, top.visible().ivid);
   }

   /** jr_file.get_empty_lob_loc(irid, ivid, name, kind OUT, blob OUT) */
   private void getEmptyLob() throws SQLException
   {
      Version v = version(1, 2);
      m_repo.touch(m_journal, v);
      v.contents = new byte[0];
      m_call.out(4, v.kind);
      m_call.out(5, m_call.blob(v));
   }

   /** jr_folder.getContextFolderID2(root or NULL, path, irid OUT, ivid OUT, status OUT, kind OUT) */
   private void getContextFolderID() throws SQLException
   {
      Long root = num(1);
      List<String> names = segments(str(2));
      Obj obj;
      if (root != null)
         obj = resolve(m_repo.m_objects.get(root), names);
      else if (names.isEmpty())
         obj = null;
      else
         obj = resolve(folderNamed(m_repo.topFolders(), names.get(0)),
                       names.subList(1, names.size()));
      outFolder(3, obj);
      m_call.out(6, caseKind());
   }

   /** jr_file.prepare_for_stream_upload(irid, ivid, kind OUT, status OUT, blob OUT) */
   private void prepareForStreamUpload() throws SQLException
   {
      Version v = version(1, 2);
      if (!v.state.equals("I"))
      {
         m_repo.touch(m_journal, v);
         v.contents = new byte[0];
      }
      m_call.out(3, v.kind);
      m_call.out(4, v.state);
      m_call.out(5, m_call.blob(v));
   }

   /** update sdd_files set os_timestamp, crc, file_size where irid and ivid */
   private void updateDataIntegrityInfo()
   {
      Version v = m_repo.version(num(4), num(5));
      if (v != null)
      {
         m_repo.touch(m_journal, v);
         v.osTimestamp = (Timestamp)m_call.in(1);
         v.crc = num(2);
         v.fileSize = num(3);
      }
   }

   /** dbms_lob.read(locator, amount IN OUT, offset, buffer OUT) */
   private void readLob() throws SQLException
   {
      byte[] contents = ReposStubDriver.versionOf(m_call.in(1)).contents;
      long amount = num(2);
      long offset = num(3);
      if (offset < 1 || offset > contents.length)
         throw error(1403, "no data found");
      int from = (int)offset - 1;
      int to = (int)Math.min(contents.length, from + amount);
      m_call.out(2, (long)(to - from));
      m_call.out(4, Arrays.copyOfRange(contents, from, to));
   }

   /** new ivid OUT := jr_version.check_out(irid, ivid, notes) */
   private void checkOut() throws SQLException
   {
      Version v = version(2, 3);
      if (!v.state.equals("I"))
         throw error(20000, "version " + v.ivid + " is not checked in");
      m_call.out(1, m_repo.checkOut(m_journal, v).ivid);
   }

   /** A row of a file version's columns as the client's file queries read them. */
   private Object[] fileRow(Version v, Object last)
   {
      return new Object[]{v.obj.irid, v.ivid, v.name, v.kind, v.osTimestamp, v.crc, v.fileSize,
                          v.state, m_call.blob(v), (long)v.contents.length, last};
   }

   /** kind, blob, file_size, crc, os_timestamp, length of any version */
   private List<Object[]> lob()
   {
      List<Object[]> rows = new ArrayList<>();
      Version v = m_repo.version(num(1), num(2));
      if (v != null && !v.obj.folder)
      {
         rows.add(new Object[]{v.kind, m_call.blob(v), v.fileSize, v.crc, v.osTimestamp,
                               (long)v.contents.length});
      }
      return rows;
   }

   /** The file's visible version, or the version with that IVID, with its owning folder. */
   private List<Object[]> fileAndOwner(boolean byIRID)
   {
      long id = num(1);
      List<Object[]> rows = new ArrayList<>();
      for (Obj obj : m_repo.m_objects.values())
      {
         Member owner = m_repo.owner(obj.irid);
         if (obj.folder || owner == null)
            continue;
         for (Version v : obj.versions)
         {
            if (byIRID ? (obj.irid == id && v == obj.visible()) : v.ivid == id)
               rows.add(fileRow(v, owner.folder));
         }
      }
      return rows;
   }

   /** The files of the folder, owned or shared, whose name is LIKE the pattern. */
   private List<Object[]> filesLike(boolean ignoreCase)
   {
      long folder = num(1);
      String pattern = str(2);
      StringBuilder regex = new StringBuilder();
      for (char c : (ignoreCase ? pattern.toUpperCase() : pattern).toCharArray())
      {
         if (c == '%')
            regex.append(".*");
         else if (c == '_')
            regex.append('.');
         else
            regex.append(Pattern.quote(String.valueOf(c)));
      }
      Pattern like = Pattern.compile(regex.toString(), Pattern.DOTALL);

      List<Object[]> rows = new ArrayList<>();
      for (Member m : m_repo.m_members)
      {
         Obj obj = m_repo.m_objects.get(m.member);
         if (m.folder != folder || obj == null || obj.folder)
            continue;
         String name = obj.visible().name;
         if (like.matcher(ignoreCase ? name.toUpperCase() : name).matches())
            rows.add(fileRow(obj.visible(), m.flag));
      }
      return rows;
   }

   /** irid, ivid, name, state of the folders the folder holds */
   private List<Object[]> subfolders()
   {
      List<Object[]> rows = new ArrayList<>();
      for (Obj obj : m_repo.membersOf(num(1)))
      {
         if (obj.folder)
            rows.add(new Object[]{obj.irid, obj.visible().ivid, obj.visible().name,
                                  obj.visible().state});
      }
      return rows;
   }

   /** The folder's visible version, joined to its own version row: irid, ivid, name, state. */
   private List<Object[]> folderVersions()
   {
      List<Object[]> rows = new ArrayList<>();
      Obj obj = m_repo.m_objects.get(num(1));
      if (obj != null && obj.folder)
      {
         Version v = obj.visible();
         rows.add(new Object[]{obj.irid, v.ivid, v.name, v.state});
      }
      return rows;
   }
}
