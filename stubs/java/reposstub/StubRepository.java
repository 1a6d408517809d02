/*
 * Stand-in for the repository database, which can't be had here: an in-memory repository of
 * folders and files with versions, reached through the JDBC driver ReposStubDriver
 * (jdbc:reposstub:<name>). StubSql answers the statements the client sends from this state.
 * The public methods are what a host would do outside the client: check in, set the file name
 * policy, rename, delete and share. They take effect at once, outside any transaction.
 */
package reposstub;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class StubRepository
{
   private static final Map<String, StubRepository> s_repositories = new HashMap<>();

   /**
    * Kinds by file name extension: C text, X compressed text, Y compressed binary. Every other
    * extension, and a name without one, is B (binary).
    */
   private static final String[][] KINDS = {
      {"C", "txt", "java", "c", "h", "sql", "xml", "html", "properties", "md"},
      {"X", "log", "csv"},
      {"Y", "bmp", "tar"}};

   final String m_uuid = UUID.randomUUID().toString();
   /** The policy CASE_SENSITIVE_FILENAMES, null while unset. */
   String m_caseSensitive = null;
   private long m_nextId = 1;
   /** Folders and files by IRID, in the order they were made. */
   final Map<Long, Obj> m_objects = new LinkedHashMap<>();
   /** Folder membership rows. */
   final List<Member> m_members = new ArrayList<>();

   /** A folder or file; its latest version is the visible one. */
   static final class Obj
   {
      final long irid;
      final boolean folder;
      final List<Version> versions = new ArrayList<>();

      Obj(long irid, boolean folder)
      {
         this.irid = irid;
         this.folder = folder;
      }

      Version visible()
      {
         return versions.get(versions.size() - 1);
      }
   }

   /** One version: state N (new), O (checked out) or I (checked in). */
   static final class Version
   {
      final Obj obj;
      final long ivid;
      String state;
      String name;
      String kind;
      byte[] contents = new byte[0];
      Timestamp osTimestamp;
      long crc;
      long fileSize;

      Version(Obj obj, long ivid, String state, String name)
      {
         this.obj = obj;
         this.ivid = ivid;
         this.state = state;
         this.name = name;
      }

      /** Copies every field but the object and the IVID from another version. */
      void copyFrom(Version v)
      {
         state = v.state;
         name = v.name;
         kind = v.kind;
         contents = v.contents;
         osTimestamp = v.osTimestamp;
         crc = v.crc;
         fileSize = v.fileSize;
      }
   }

   /** A membership row; flag is Y for the owning folder, N for a shared member. */
   static final class Member
   {
      final long folder;
      final long member;
      final String flag;

      Member(long folder, long member, String flag)
      {
         this.folder = folder;
         this.member = member;
         this.flag = flag;
      }
   }

   /** Where a change records how to undo it; changes outside a transaction record nothing. */
   interface Journal
   {
      void record(Runnable undo);
   }

   private StubRepository()
   {
   }

   /** The repository of that name, made on first use and shared in this JVM. */
   public static synchronized StubRepository named(String name)
   {
      return s_repositories.computeIfAbsent(name, n -> new StubRepository());
   }

   /** Checks the object's visible version in. */
   public synchronized void checkIn(long irid)
   {
      object(irid).visible().state = "I";
   }

   /** Sets the policy CASE_SENSITIVE_FILENAMES ("Y" for case-sensitive names, null to unset). */
   public synchronized void setCaseSensitivePolicy(String value)
   {
      m_caseSensitive = value;
   }

   /** Renames the object's visible version. */
   public synchronized void rename(long irid, String name)
   {
      object(irid).visible().name = name;
   }

   /** Deletes the object, what it owns and their membership rows. */
   public synchronized void delete(long irid)
   {
      for (Member m : new ArrayList<>(m_members))
      {
         if (m.folder == irid && m.flag.equals("Y"))
            delete(m.member);
      }
      m_members.removeIf(m -> m.folder == irid || m.member == irid);
      m_objects.remove(irid);
   }

   /** Adds an existing file to another folder as a shared member. */
   public synchronized void share(long fileIrid, long folderIrid)
   {
      object(fileIrid);
      object(folderIrid);
      m_members.add(new Member(folderIrid, fileIrid, "N"));
   }

   private Obj object(long irid)
   {
      Obj obj = m_objects.get(irid);
      if (obj == null)
         throw new IllegalArgumentException("no object " + irid);
      return obj;
   }

   static String kindOf(String name)
   {
      String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
      if (ext.equals(name.toLowerCase()))
         return "B";
      for (String[] row : KINDS)
      {
         for (int i = 1; i < row.length; i++)
         {
            if (row[i].equals(ext))
               return row[0];
         }
      }
      return "B";
   }

   boolean sameName(String a, String b)
   {
      return "Y".equals(m_caseSensitive) ? a.equals(b) : a.equalsIgnoreCase(b);
   }

   /** Makes a folder or file with one version in state N, owned by the folder if one is given. */
   Version create(Journal j, boolean folder, String name, Long owner)
   {
      Obj obj = new Obj(m_nextId++, folder);
      Version v = new Version(obj, m_nextId++, "N", name);
      obj.versions.add(v);
      m_objects.put(obj.irid, obj);
      j.record(() -> m_objects.remove(obj.irid));
      if (owner != null)
      {
         Member m = new Member(owner, obj.irid, "Y");
         m_members.add(m);
         j.record(() -> m_members.remove(m));
      }
      return v;
   }

   /** Makes a new visible version in state O, a copy of the given one. */
   Version checkOut(Journal j, Version from)
   {
      Version v = new Version(from.obj, m_nextId++, "O", from.name);
      v.copyFrom(from);
      v.state = "O";
      from.obj.versions.add(v);
      j.record(() -> from.obj.versions.remove(v));
      return v;
   }

   /** Records the version's fields so that the journal can put them back. */
   void touch(Journal j, Version v)
   {
      Version old = new Version(v.obj, v.ivid, v.state, v.name);
      old.copyFrom(v);
      j.record(() -> v.copyFrom(old));
   }

   /** The version of that object with that IVID, or null. */
   Version version(long irid, long ivid)
   {
      Obj obj = m_objects.get(irid);
      if (obj != null)
      {
         for (Version v : obj.versions)
         {
            if (v.ivid == ivid)
               return v;
         }
      }
      return null;
   }

   /** The objects that are members of the folder, owned or shared. */
   List<Obj> membersOf(long folder)
   {
      List<Obj> list = new ArrayList<>();
      for (Member m : m_members)
      {
         if (m.folder == folder && m_objects.containsKey(m.member))
            list.add(m_objects.get(m.member));
      }
      return list;
   }

   /** The membership row of the object's owning folder, or null. */
   Member owner(long irid)
   {
      for (Member m : m_members)
      {
         if (m.member == irid && m.flag.equals("Y"))
            return m;
      }
      return null;
   }

   /** The folders that no folder owns. */
   List<Obj> topFolders()
   {
      List<Obj> list = new ArrayList<>();
      for (Obj obj : m_objects.values())
      {
         if (obj.folder && owner(obj.irid) == null)
            list.add(obj);
      }
      return list;
   }
}
