// Stand-in for the Niagara host: a module's texts by key, read from lexicon/en/<module>.lexicon on the class path.
package javax.baja.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class Lexicon
{
  /** The lexicon of the module a class belongs to: this host's own classes, or the one module it loads. */
  public static Lexicon make(Class<?> cls)
  {
    String pkg = cls.getPackage().getName();
    return make(pkg.startsWith("javax.baja") || pkg.startsWith("com.tridium") ? "mqttClientDriver" : "emalyticsSparkplugB");
  }

  public static Lexicon make(String module)
  {
    return LEXICONS.computeIfAbsent(module, Lexicon::new);
  }

  private Lexicon(String module)
  {
    this.module = module;
    try (InputStream in = Lexicon.class.getResourceAsStream("/lexicon/en/" + module + ".lexicon"))
    {
      if (in != null) texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
    }
    catch (IOException e)
    {
      throw new IllegalStateException("Cannot read lexicon " + module, e);
    }
  }

  /** The text of a key, or null where the lexicon lacks it. */
  public String get(String key) { return texts.getProperty(key); }

  public String getText(String key, Object[] args)
  {
    String text = get(key);
    return text == null ? key : MessageFormat.format(text, args);
  }

  @Override
  public String toString() { return module; }

  private final String module;
  private final Properties texts = new Properties();
  private static final Map<String, Lexicon> LEXICONS = new ConcurrentHashMap<>();
}
