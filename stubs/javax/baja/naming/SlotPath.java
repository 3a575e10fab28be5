// Stand-in for the Niagara host: a slot path, and the escaping of slot names.
package javax.baja.naming;

public class SlotPath
{
  public SlotPath(String path) { this.path = path; }

  /** Letters, digits (not leading) and '_' stay; any other char becomes $xx, or $uxxxx above 0xff. */
  public static String escape(String s)
  {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || c == '_' || (c >= '0' && c <= '9' && i > 0)) b.append(c);
      else if (c <= 0xff) b.append('$').append(String.format("%02x", (int) c));
      else b.append("$u").append(String.format("%04x", (int) c));
    }
    return b.toString();
  }

  public static String unescape(String s)
  {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (c == '$' && i + 6 <= s.length() && s.charAt(i + 1) == 'u')
      {
        b.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
        i += 5;
      }
      else if (c == '$' && i + 3 <= s.length() && isHex(s.substring(i + 1, i + 3)))
      {
        b.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
        i += 2;
      }
      else b.append(c);
    }
    return b.toString();
  }

  private static boolean isHex(String s)
  {
    return s.chars().allMatch(c -> Character.digit(c, 16) >= 0);
  }

  @Override
  public String toString() { return "slot:" + path; }

  private final String path;
}
