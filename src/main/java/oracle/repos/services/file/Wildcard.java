package oracle.repos.services.file;

/**
 * Wildcard matching utility ('*'/'%' and '?').
 */
public class Wildcard 
{
    private static final char anyStr1 = '*';
    private static final char anyStr2 = '%';
    private static final char anySingleChar = '?';

    /**
     * Determines whether the specified strTarget argument matches the specified strPattern
     * argument, (allows *, % and ? as wildcard characters).
     * 
     * @param strPattern - The pattern to match the string against.
     * @param strTarget - The string to check against the pattern.
     * @return true if the two strings match, otherwise false.
     */
    public static boolean match(String strPattern, String strTarget)
    {
        // A null pattern or target throws NullPointerException here.
        char[] pattern = strPattern.toCharArray();
        char[] target = strTarget.toCharArray();
        return match(pattern, target);
    }

    /**
     * Determines whether the specified target array argument matches the specified
     * pattern array argument. Note this method supports the wildcard tokens
     * '*' and '%' (match any sequence of characters) and '?' (match a single character).
     * 
     * @param pattern - The pattern to match the target string against.
     * @param target - The string to check against the pattern.
     * @return true if the two arrays match, otherwise false.
     */
    public static boolean match(char[] pattern, char[] target)
    {
        int ti = 0;
        int pi = 0;
        // Match as many char's as possible before special chars
        while (true)
        {
            // The pattern is used up, so this is a match only if the target is also fully
            // consumed.
            if (pi >= pattern.length)
                return target.length == ti;
            if (pattern[pi] == anySingleChar)
            {
                if (ti == target.length)
                    return false;
                pi++;
                ti++;
                continue;
            }
            if (pattern[pi] == anyStr1 || pattern[pi] == anyStr2)
                break;
            if (ti == target.length || target[ti] != pattern[pi])
                return false;
            pi++;
            ti++;
        }
        // We have hit a * or %, skip the run of wildcards
        while (pi < pattern.length && (pattern[pi] == anyStr1 || 
               pattern[pi] == anyStr2 || pattern[pi] == anySingleChar))
        {
            // A '?' inside a run of wildcards still consumes one target char, so "*?" needs at
            // least one char.
            if (pattern[pi] == anySingleChar)
            {
                if (ti == target.length)
                    return false;
                ti++;
            }
            pi++;
        }    
        // A trailing wildcard run matches any remainder, including an empty one.
        if (pi == pattern.length)
            return true;
        // wildcard * or %: try every position where the next pattern char matches
        while (ti < target.length)
        {
            // After the skip loop, pattern[pi] is always a literal. Each target position holding
            // that literal is tried, and the rest is matched recursively. For example, "*b"
            // against "abab" fails at index 1 and succeeds at index 3.
            if (target[ti] == pattern[pi] &&
                match(new String(pattern, pi+1, pattern.length-(pi+1)),
                      new String(target, ti+1, target.length-(ti+1))))
                return true;
            ti++;
        }
        return false;
    }    
}
