// Stand-in for the Niagara host: root of every host object type.
package javax.baja.sys;

public interface BIObject
{
  Type getType();
}
