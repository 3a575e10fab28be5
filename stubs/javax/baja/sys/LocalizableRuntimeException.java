// Stand-in for the Niagara host: an exception whose text comes from a module lexicon.
package javax.baja.sys;

import javax.baja.util.Lexicon;

public class LocalizableRuntimeException extends RuntimeException
{
  public LocalizableRuntimeException(String module, String key)
  {
    super(Lexicon.make(module).get(key));
  }
}
