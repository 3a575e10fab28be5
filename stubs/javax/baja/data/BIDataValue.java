// Stand-in for the Niagara host: a value that may be a tag or facet value.
package javax.baja.data;

import javax.baja.sys.BInterface;

public interface BIDataValue extends BInterface
{
}
