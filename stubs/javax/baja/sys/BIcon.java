// Stand-in for the Niagara host: an icon reference.
package javax.baja.sys;

public final class BIcon extends BSimple
{
  public static BIcon std(String name) { return new BIcon(name); }

  public static BIcon make(BIcon base, BIcon overlay) { return new BIcon(base.name + "+" + overlay.name); }

  private BIcon(String name) { this.name = name; }

  @Override
  public String toString() { return name; }

  private final String name;
}
