// Stand-in for the Niagara framework's javax.baja.agent.AgentList: holds only what cloudLink calls.
package javax.baja.agent;

import java.util.ArrayList;
import java.util.List;

/** The ids of an object's views ("module:Type"), the preferred first. */
public class AgentList
{
  /** Moves the agent of that id, if listed, to the end. */
  public void toBottom(String id)
  {
    if (ids.remove(id)) ids.add(id);
  }

  private final List<String> ids = new ArrayList<>();
}
