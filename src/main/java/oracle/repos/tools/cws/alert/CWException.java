package oracle.repos.tools.cws.alert;

/**
 * A checked exception carrying alert data. Its message is the utility code, the key and the
 * message parameters, for example "CDR-3012: /tmp/x".
 */
public class CWException extends Exception
{
   private final CWAlertData m_data;

   public CWException(CWAlertData data)
   {
      m_data = data;
   }

   public String getMessage()
   {
      StringBuffer msg = new StringBuffer()
         .append(m_data.getUtilityCode()).append('-').append(m_data.getKey());
      String[] params = m_data.getMsgParams();
      if (params != null && params.length > 0)
      {
         msg.append(": ");
         for (int i = 0; i < params.length; i++)
         {
            if (i > 0)
               msg.append(", ");
            msg.append(params[i]);
         }
      }
      return msg.toString();
   }
}
