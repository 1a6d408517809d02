/*
 * Checks that in Wildcard.match a star or percent sign stands for any run of characters, even an
 * empty one, and a question mark for exactly one, over the whole name and with case kept, and that
 * ReposFilenameFilter ignores its pattern's outer blanks and ignores case only when asked.
 */
package oracle.repos.services.file;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WildcardTest
{
   @Test
   public void wildcardsMatchRunsAndSingleCharacters()
   {
      assertTrue(Wildcard.match("*.java", "FileService.java"));
      assertTrue(Wildcard.match("%.java", ".java"));
      assertTrue(Wildcard.match("a?c", "abc"));
      assertFalse(Wildcard.match("a?c", "ac"));
      // The star must be able to give up its first match: taking just "a" leaves "ab" unmatched,
      // so only "aba" before the last b succeeds.
      assertTrue(Wildcard.match("*b", "abab"));
      assertFalse(Wildcard.match("*b", "abba "));
      assertTrue(Wildcard.match("a*", "a"));
      // A star that matches nothing still leaves the question mark needing one character, which
      // the empty name lacks.
      assertFalse(Wildcard.match("*?", ""));
      assertFalse(Wildcard.match("abc", "abcd"));
      assertFalse(Wildcard.match("abc", "ABC"));
   }

   @Test
   public void theFilterIgnoresCaseOnlyWhenAsked()
   {
      ReposFilenameFilter filter = new ReposFilenameFilter(" *.TXT ");
      assertTrue(filter.accept(null, "a.TXT"));
      assertFalse(filter.accept(null, "a.txt"));

      filter.setCaseInSensitive(true);
      assertTrue(filter.accept(null, "a.txt"));
      assertFalse(filter.accept(null, "a.text"));
      // With case ignored, "?" takes the M and "e.*" matches "E.md".
      assertTrue(new ReposFilenameFilter("read?e.*", true).accept(null, "README.md"));
   }
}
