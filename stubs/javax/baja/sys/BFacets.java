// Stand-in for the Niagara host: named values that describe a slot or a point (units, precision, ranges, texts).
package javax.baja.sys;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.data.BIDataValue;
import javax.baja.naming.SlotPath;
import javax.baja.units.BUnit;

public final class BFacets extends BSimple implements BIDataValue
{
  public static final String MIN = "min";
  public static final String MAX = "max";
  public static final String PRECISION = "precision";
  public static final String UNITS = "units";
  public static final String RANGE = "range";
  public static final String TRUE_TEXT = "trueText";
  public static final String FALSE_TEXT = "falseText";
  public static final String SHOW_MILLISECONDS = "showMilliseconds";
  public static final String SHOW_SECONDS = "showSeconds";

  public static final BFacets NULL = new BFacets(new LinkedHashMap<>());

  private BFacets(Map<String, BIDataValue> map) { this.map = map; }

  public static BFacets make(String key, BObject value)
  {
    Map<String, BIDataValue> map = new LinkedHashMap<>();
    map.put(key, (BIDataValue) value);
    return new BFacets(map);
  }

  public static BFacets make(String key1, BObject value1, String key2, BObject value2)
  {
    return make(make(key1, value1), make(key2, value2));
  }

  public static BFacets make(String key, int value) { return make(key, BInteger.make(value)); }

  public static BFacets make(BFacets a, BFacets b)
  {
    Map<String, BIDataValue> map = new LinkedHashMap<>();
    if (a != null) map.putAll(a.map);
    if (b != null) map.putAll(b.map);
    return new BFacets(map);
  }

  public static BFacets makeBoolean(String trueText, String falseText)
  {
    return make(TRUE_TEXT, BString.make(trueText), FALSE_TEXT, BString.make(falseText));
  }

  public static BFacets makeEnum(BEnumRange range) { return make(RANGE, range); }

  public static BFacets makeNumeric(BUnit unit, int precision, double min, double max)
  {
    BFacets f = make(make(UNITS, unit, PRECISION, BInteger.make(precision)), make(MIN, BDouble.make(min), MAX, BDouble.make(max)));
    return f;
  }

  public BIDataValue get(String key) { return map.get(key); }

  public BObject getFacet(String key) { return (BObject) map.get(key); }

  /** Each facet as key=code:value, joined by '|'. */
  @Override
  public String encodeToString() throws IOException
  {
    StringBuilder s = new StringBuilder();
    for (Map.Entry<String, BIDataValue> e : map.entrySet())
    {
      if (s.length() > 0) s.append('|');
      s.append(SlotPath.escape(e.getKey())).append('=').append(encodeValue(e.getValue()));
    }
    return s.toString();
  }

  private static String encodeValue(BIDataValue v)
  {
    if (v instanceof BBoolean) return "b:" + v;
    if (v instanceof BInteger) return "i:" + v;
    if (v instanceof BDouble) return "d:" + v;
    if (v instanceof BRelTime) return "r:" + ((BRelTime) v).getMillis();
    if (v instanceof BAbsTime) return "a:" + ((BAbsTime) v).getMillis();
    if (v instanceof BUnit) return "u:" + SlotPath.escape(((BUnit) v).getUnitName());
    if (v instanceof BEnumRange) return "e:" + ((BEnumRange) v).encodeToString();
    return "s:" + SlotPath.escape(v.toString());
  }

  public static BFacets make(String encoded) throws IOException
  {
    Map<String, BIDataValue> map = new LinkedHashMap<>();
    if (encoded == null || encoded.isEmpty()) return NULL;
    try
    {
      for (String part : encoded.split("\\|"))
      {
        int eq = part.indexOf('=');
        String key = SlotPath.unescape(part.substring(0, eq));
        String code = part.substring(eq + 1, eq + 2);
        String value = part.substring(eq + 3);
        map.put(key, decodeValue(code, value));
      }
    }
    catch (RuntimeException e)
    {
      throw new IOException("Invalid facets: " + encoded, e);
    }
    return new BFacets(map);
  }

  private static BIDataValue decodeValue(String code, String value)
  {
    switch (code)
    {
      case "b": return BBoolean.make(Boolean.parseBoolean(value));
      case "i": return BInteger.make(Integer.parseInt(value));
      case "d": return BDouble.make(Double.parseDouble(value));
      case "r": return BRelTime.make(Long.parseLong(value));
      case "a": return BAbsTime.make(Long.parseLong(value));
      case "u": return BUnit.getUnit(SlotPath.unescape(value));
      case "e": return BEnumRange.decode(value);
      case "s": return BString.make(SlotPath.unescape(value));
      default: throw new IllegalArgumentException("Unknown facet code " + code);
    }
  }

  @Override
  public boolean equals(Object o) { return o instanceof BFacets && ((BFacets) o).map.equals(map); }

  @Override
  public int hashCode() { return map.hashCode(); }

  @Override
  public String toString()
  {
    try
    {
      return encodeToString();
    }
    catch (IOException e)
    {
      return map.toString();
    }
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFacets.class);

  private final Map<String, BIDataValue> map;
}
