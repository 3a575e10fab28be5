// Stand-in for the Niagara host: the tags of a component.
package javax.baja.tag;

import java.util.Collection;
import java.util.Optional;

import javax.baja.data.BIDataValue;

public interface Tags extends Iterable<Tag>
{
  Optional<BIDataValue> get(Id id);

  boolean contains(Id id);

  boolean merge(Collection<Tag> tags);
}
