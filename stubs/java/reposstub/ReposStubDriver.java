/*
 * Stand-in for the repository database's JDBC driver, which can't be had here. URL:
 * jdbc:reposstub:<name>; connections with the same name share one StubRepository in this JVM.
 * Connections, statements, result sets and BLOB locators are proxies that implement only what
 * the client calls; statements answer through StubSql.
 */
package reposstub;

import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import oracle.jdbc.driver.OracleCallableStatement;
import oracle.jdbc.driver.OracleResultSet;

public final class ReposStubDriver implements Driver
{
   private static final String PREFIX = "jdbc:reposstub:";

   static
   {
      try
      {
         DriverManager.registerDriver(new ReposStubDriver());
      }
      catch (SQLException sx)
      {
         throw new ExceptionInInitializerError(sx);
      }
   }

   public Connection connect(String url, Properties info)
   {
      if (!acceptsURL(url))
         return null;
      Session s = new Session(StubRepository.named(url.substring(PREFIX.length())));
      return proxy(Connection.class, s);
   }

   public boolean acceptsURL(String url)
   {
      return url != null && url.startsWith(PREFIX);
   }

   public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
   {
      return new DriverPropertyInfo[0];
   }

   public int getMajorVersion()
   {
      return 1;
   }

   public int getMinorVersion()
   {
      return 0;
   }

   public boolean jdbcCompliant()
   {
      return false;
   }

   public Logger getParentLogger() throws SQLFeatureNotSupportedException
   {
      throw new SQLFeatureNotSupportedException();
   }

   private static <T> T proxy(Class<T> type, InvocationHandler h)
   {
      return type.cast(Proxy.newProxyInstance(ReposStubDriver.class.getClassLoader(),
                                              new Class<?>[]{type}, h));
   }

   /** Answers the methods of Object; anything else that is not implemented is refused. */
   private abstract static class Handler implements InvocationHandler
   {
      public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
      {
         switch (m.getName())
         {
         case "equals":
            return proxy == args[0];
         case "hashCode":
            return System.identityHashCode(proxy);
         case "toString":
            return getClass().getSimpleName() + "@" + System.identityHashCode(proxy);
         default:
            Object r = call(m.getName(), args);
            // Members not answered here throw UnsupportedOperationException, where JDBC reports a
            // missing feature with SQLFeatureNotSupportedException; Connection.close, for one, is
            // not answered by Session and so throws.
            if (r == this)
               throw new UnsupportedOperationException("stand-in: " + m);
            return r;
         }
      }

      /** Returns this handler itself for a method it does not implement. */
      abstract Object call(String name, Object[] args) throws Exception;
   }

   /** A connection: its transaction is an undo journal, kept while auto-commit is off. */
   static final class Session extends Handler implements StubRepository.Journal
   {
      final StubRepository m_repo;
      private boolean m_autoCommit = true;
      private final Deque<Runnable> m_undo = new ArrayDeque<>();

      Session(StubRepository repo)
      {
         m_repo = repo;
      }

      public void record(Runnable undo)
      {
         if (!m_autoCommit)
            m_undo.push(undo);
      }

      Object call(String name, Object[] args)
      {
         switch (name)
         {
         case "createStatement":
            return proxy(OracleCallableStatement.class, new Statement(this, null));
         case "prepareCall":
         case "prepareStatement":
            return proxy(OracleCallableStatement.class, new Statement(this, (String)args[0]));
         case "setAutoCommit":
            if ((Boolean)args[0] && !m_autoCommit)
               m_undo.clear();
            m_autoCommit = (Boolean)args[0];
            return null;
         // Commit and rollback are accepted in auto-commit mode here, where JDBC throws
         // SQLException; in that mode the journal stays empty, so rollback undoes nothing.
         case "commit":
            m_undo.clear();
            return null;
         case "rollback":
            synchronized (m_repo)
            {
               while (!m_undo.isEmpty())
                  m_undo.pop().run();
            }
            return null;
         default:
            return this;
         }
      }
   }

   /** Converts a stored value for a getter. */
   private abstract static class Values extends Handler
   {
      abstract Object value(int idx) throws SQLException;

      Object get(String name, Object[] args) throws SQLException
      {
         Object v = value((Integer)args[0]);
         switch (name)
         {
         case "getString":
            return (v == null) ? null : v.toString();
         case "getLong":
            return (v == null) ? 0L : ((Number)v).longValue();
         case "getInt":
            return (v == null) ? 0 : ((Number)v).intValue();
         case "getBigDecimal":
            return (v == null) ? null : new BigDecimal(v.toString());
         default:
            // getTimestamp, getBlob, getBytes
            return v;
         }
      }
   }

   /** A statement: parameters in, OUT values after execute. */
   static final class Statement extends Values implements StubSql.Call
   {
      private final Session m_session;
      private String m_sql;
      private final Map<Integer, Object> m_in = new HashMap<>();
      private final Map<Integer, Object> m_out = new HashMap<>();

      Statement(Session session, String sql)
      {
         m_session = session;
         m_sql = sql;
      }

      public Object in(int idx)
      {
         return m_in.get(idx);
      }

      public void out(int idx, Object value)
      {
         m_out.put(idx, value);
      }

      public Blob blob(StubRepository.Version v)
      {
         return proxy(Blob.class, new Locator(m_session, v));
      }

      Object value(int idx)
      {
         return m_out.get(idx);
      }

      Object call(String name, Object[] args) throws SQLException
      {
         if (name.startsWith("set"))
         {
            m_in.put((Integer)args[0], name.equals("setNull") ? null : args[1]);
            return null;
         }
         if (name.startsWith("get"))
            return get(name, args);
         switch (name)
         {
         case "registerOutParameter":
         case "close":
            // Closing is ignored here, so a closed statement can still be executed, where JDBC
            // throws SQLException for a closed statement.
            return null;
         case "execute":
            // This always returns false, even for a query, where JDBC returns true when the first
            // result is a result set.
            run();
            return false;
         case "executeQuery":
            if (args != null)
               m_sql = (String)args[0];
            return proxy(OracleResultSet.class, new Rows(run()));
         default:
            return this;
         }
      }

      private List<Object[]> run() throws SQLException
      {
         m_out.clear();
         synchronized (m_session.m_repo)
         {
            return StubSql.execute(m_session.m_repo, m_session, m_sql, this);
         }
      }
   }

   /** The rows of a query. */
   static final class Rows extends Values
   {
      private final List<Object[]> m_rows;
      private int m_row = -1;

      Rows(List<Object[]> rows)
      {
         m_rows = rows;
      }

      Object value(int idx)
      {
         return m_rows.get(m_row)[idx - 1];
      }

      Object call(String name, Object[] args) throws SQLException
      {
         if (name.startsWith("get"))
            return get(name, args);
         switch (name)
         {
         case "next":
            return ++m_row < m_rows.size();
         case "close":
            return null;
         default:
            return this;
         }
      }
   }

   /** A BLOB locator bound to one file version's contents. */
   static final class Locator extends Handler
   {
      private final Session m_session;
      final StubRepository.Version m_version;

      Locator(Session session, StubRepository.Version version)
      {
         m_session = session;
         m_version = version;
      }

      Object call(String name, Object[] args)
      {
         switch (name)
         {
         case "setBinaryStream":
            synchronized (m_session.m_repo)
            {
               m_session.m_repo.touch(m_session, m_version);
            }
            return stream((Long)args[0] - 1);
         default:
            return this;
         }
      }

      /** Writes the contents from the given offset on, over what was there. */
      private OutputStream stream(long start)
      {
         return new OutputStream()
         {
            private int m_pos = (int)start;

            public void write(int b)
            {
               write(new byte[]{(byte)b}, 0, 1);
            }

            public void write(byte[] b, int off, int len)
            {
               synchronized (m_session.m_repo)
               {
                  byte[] next = Arrays.copyOf(m_version.contents,
                                              Math.max(m_version.contents.length, m_pos + len));
                  System.arraycopy(b, off, next, m_pos, len);
                  m_version.contents = next;
                  m_pos += len;
               }
            }
         };
      }
   }

   /** The version that a locator made by this driver is bound to. */
   static StubRepository.Version versionOf(Object blob)
   {
      return ((Locator)Proxy.getInvocationHandler(blob)).m_version;
   }
}
