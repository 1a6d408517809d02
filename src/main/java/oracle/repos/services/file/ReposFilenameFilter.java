/*
 * Accepts file names that match a wildcard pattern, checked by Wildcard.match, with the pattern
 * trimmed on construction. In case-insensitive mode an upper-cased copy of the pattern is compared
 * with the upper-cased name.
 */
package oracle.repos.services.file;

import java.io.File;
import java.io.FilenameFilter;

/**
 * File name filter that matches names against a wildcard pattern,
 * optionally ignoring case.
 */
public class ReposFilenameFilter implements FilenameFilter
{
   private String m_strFilter = "";
   private String m_strCaseInSensFilter = null;
   private boolean m_bCaseInsens = false;

   ReposFilenameFilter(String strFilter)
   {
      m_strFilter = strFilter.trim();
   }
   ReposFilenameFilter(String strFilter, boolean bCaseInsensitive)
   {
      m_strFilter = strFilter.trim();
      setCaseInSensitive(bCaseInsensitive);
   }

   /**
    * The upper-cased copy is rebuilt on each call and set to null when case-insensitivity is off.
    */
   public void setCaseInSensitive(boolean bCaseInsens) {
      m_bCaseInsens = bCaseInsens;
      if (m_bCaseInsens)
         m_strCaseInSensFilter = m_strFilter.toUpperCase();
      else
         m_strCaseInSensFilter = null;
   }

   public boolean accept(File dir, String name)
   {
      if (m_bCaseInsens)
         return Wildcard.match(m_strCaseInSensFilter, name.toUpperCase());
      return Wildcard.match(m_strFilter, name);
   }

   /**
    * Returns the pattern actually used for matching, which is upper-cased when case-insensitive.
    */
   String getFilterPattern() {
    if (m_bCaseInsens)
     return m_strCaseInSensFilter;
    return m_strFilter;
   }
}
