package oracle.repos.services;

import java.sql.SQLException;

import oracle.repos.tools.cws.alert.CWAlertData;
import oracle.repos.tools.cws.alert.CWException;

/**
 * A failure of a repository call. The alert data carries the SQL error code as its key and the
 * SQL error message as its parameter.
 */
public class ReposServiceException extends CWException
{
   public ReposServiceException(Object obRef, SQLException sx)
   {
      super(alertData(obRef, sx));
      initCause(sx);
   }

   private static CWAlertData alertData(Object obRef, SQLException sx)
   {
      CWAlertData data = new CWAlertData();
      data.setObjectRef(obRef);
      data.setUtilityCode("SQL");
      data.setKey(Integer.toString(sx.getErrorCode()));
      data.setMsgParams(new String[]{sx.getMessage()});
      return data;
   }
}
