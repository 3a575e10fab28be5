// Stand-in for the Niagara host: slot flags.
package javax.baja.sys;

public final class Flags
{
  public static final int READONLY = 0x01;
  public static final int TRANSIENT = 0x02;
  public static final int HIDDEN = 0x04;
  public static final int ASYNC = 0x10;

  private Flags() {}
}
