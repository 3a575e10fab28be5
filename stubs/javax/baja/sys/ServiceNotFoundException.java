// Stand-in for the Niagara host: thrown when a station has no service of a type.
package javax.baja.sys;

public class ServiceNotFoundException extends RuntimeException
{
  public ServiceNotFoundException(String type)
  {
    super(type);
  }
}
