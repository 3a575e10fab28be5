// Stand-in for the Niagara host: the set of event ids a subscriber asks for.
package javax.baja.sys;

public final class BComponentEventMask
{
  public static BComponentEventMask make(int mask) { return new BComponentEventMask(mask); }

  private BComponentEventMask(int mask) { this.mask = mask; }

  final int mask;
}
