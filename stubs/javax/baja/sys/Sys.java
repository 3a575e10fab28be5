// Stand-in for the Niagara host: the host's registry of types, the running station and its services.
package javax.baja.sys;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Sys
{
  private Sys() {}

  public static Type loadType(Class<?> cls)
  {
    return TYPES.computeIfAbsent(cls, Type::new);
  }

  public static BStation getStation()
  {
    return station;
  }

  public static String getHostId()
  {
    return System.getProperty("niagara.hostId", "Qnx-Standin-0000");
  }

  /** The first service of the running station that is of the given type. */
  public static BComponent getService(Type type)
  {
    BComponent found = station == null ? null : find(station, type.getTypeClass());
    if (found == null) throw new ServiceNotFoundException(type.toString());
    return found;
  }

  private static BComponent find(BComponent base, Class<?> cls)
  {
    for (BComponent kid : base.getChildren(BComponent.class))
    {
      if (cls.isInstance(kid)) return kid;
      BComponent deeper = find(kid, cls);
      if (deeper != null) return deeper;
    }
    return null;
  }

  static volatile BStation station;
  private static final Map<Class<?>, Type> TYPES = new ConcurrentHashMap<>();
}
