// Stand-in for the Niagara host: the host's own slot record behind Property and Action.
package javax.baja.sys;

final class SlotImpl implements Property, Action
{
  SlotImpl(boolean action, int flags, BValue defaultValue, BFacets facets)
  {
    this.action = action;
    this.flags = flags;
    this.defaultValue = defaultValue;
    this.facets = facets == null ? BFacets.NULL : facets;
  }

  @Override
  public String getName() { return name; }

  @Override
  public boolean isEquivalentToDefaultValue(BValue value)
  {
    return defaultValue == null ? value == null : defaultValue.equals(value);
  }

  @Override
  public BValue getParameterDefault() { return action ? defaultValue : null; }

  @Override
  public String toString() { return name; }

  String name;
  final boolean action;
  final int flags;
  final BValue defaultValue;
  final BFacets facets;
  boolean dynamic;
}
