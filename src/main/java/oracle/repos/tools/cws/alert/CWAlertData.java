package oracle.repos.tools.cws.alert;

/**
 * The data of an alert: the object that raised it, its message key, the code of the utility the
 * key belongs to, and the parameters of the message.
 */
public class CWAlertData
{
   private Object m_objectRef = null;
   private String m_key = null;
   private String m_utilityCode = null;
   private String[] m_msgParams = null;

   public void setObjectRef(Object obRef)
   {
      m_objectRef = obRef;
   }

   public void setKey(String strKey)
   {
      m_key = strKey;
   }

   public String getKey()
   {
      return m_key;
   }

   public void setUtilityCode(String strUtilityCode)
   {
      m_utilityCode = strUtilityCode;
   }

   public String getUtilityCode()
   {
      return m_utilityCode;
   }

   public void setMsgParams(String[] strMsgParams)
   {
      m_msgParams = strMsgParams;
   }

   public String[] getMsgParams()
   {
      return m_msgParams;
   }
}
