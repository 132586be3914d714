// Stand-in for the Niagara framework's javax.baja.sys.Topic: holds only what cloudLink calls.
package javax.baja.sys;

public class Topic extends Slot
{
  Topic(int flags, Type eventType, BFacets facets, boolean frozen)
  {
    super(flags, facets, frozen);
    this.eventType = eventType;
  }

  public Type getEventType() { return eventType; }
  @Override public boolean isTopic() { return true; }

  final Type eventType;
}
