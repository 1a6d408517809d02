package oracle.repos.tools.cws.international;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Picks the messages of a package from its resource bundle, <code>&lt;package&gt;.res.Resource</code>.
 */
public class CWResourcePicker
{
   private final ResourceBundle m_bundle;

   /**
    * @param cls Class a class of the package whose messages are picked
    */
   public CWResourcePicker(Class cls)
   {
      m_bundle = ResourceBundle.getBundle(cls.getPackage().getName() + ".res.Resource");
   }

   public String getString(String strKey)
   {
      return m_bundle.getString(strKey);
   }

   /**
    * Replaces the markers {0}, {1}, ... of the pattern with the parameters.
    */
   public String formatString(String strPattern, String[] params)
   {
      return MessageFormat.format(strPattern, (Object[])params);
   }
}
