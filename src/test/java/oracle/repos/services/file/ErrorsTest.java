/*
 * Checks how FileServiceException wraps failures. A key with parameters becomes a CWException
 * whose message reads "CDR-key: params". An SQLException becomes a ReposServiceException with
 * utility code SQL, and any other exception becomes key 3017 with its message as the parameter.
 * The last test checks that the package's resource bundle formats its messages.
 */
package oracle.repos.services.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.sql.SQLException;

import oracle.repos.services.ReposServiceException;
import oracle.repos.tools.cws.international.CWResourcePicker;
import org.junit.Test;

public class ErrorsTest
{
   @Test
   public void anErrorCarriesItsKeyAndParameters()
   {
      FileServiceException fsx = new FileServiceException(this, "3009",
         new String[]{"/tmp/x", "Permission denied"});
      assertEquals("CDR-3009: /tmp/x, Permission denied", fsx.getCWException().getMessage());
      // The exception's own message comes from the cause, so it is null without one and "disk
      // full" with one.
      assertNull(fsx.getMessage());

      IOException cause = new IOException("disk full");
      fsx = new FileServiceException(this, "3001", new String[]{"a.txt"}, cause);
      assertEquals("disk full", fsx.getMessage());
      assertEquals("CDR-3001: a.txt", fsx.getCWException().getMessage());
   }

   @Test
   public void anSQLErrorIsWrappedAsARepositoryErrorAndOthersAs3017()
   {
      SQLException sx = new SQLException("no data found", "HY000", 1403);
      FileServiceException fsx = new FileServiceException(this, sx);
      assertTrue(fsx.getCWException() instanceof ReposServiceException);
      assertEquals("SQL-1403: no data found", fsx.getCWException().getMessage());
      // Only a non-SQL cause is kept for getException; the SQL error lives in the wrapped
      // ReposServiceException.
      assertNull(fsx.getException());

      IOException io = new IOException("disk full");
      fsx = new FileServiceException(this, io);
      assertEquals("CDR-3017: disk full", fsx.getCWException().getMessage());
      assertSame(io, fsx.getException());
   }

   @Test
   public void messagesComeFromTheResourceBundleFormatted()
   {
      // The bundle is looked up as oracle.repos.services.file.res.Resource, from the package of
      // the class passed in.
      CWResourcePicker picker = new CWResourcePicker(FileServiceImpl.class);
      assertEquals("3 file(s) uploaded to proj",
         picker.formatString(picker.getString("files_ul_to"), new String[]{"3", "proj"}));
      assertEquals("Compression:42%",
         picker.formatString(picker.getString("compression"), new String[]{"42"}));
   }
}
