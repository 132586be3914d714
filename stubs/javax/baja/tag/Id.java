// Stand-in for the Niagara framework's javax.baja.tag.Id: holds only what cloudLink calls.
package javax.baja.tag;

/** The name of a tag or relation: "dictionary:name", or a bare name outside any dictionary. */
public final class Id
{
  /** Parses "dictionary:name" or "name". */
  public static Id newId(String qname)
  {
    if (qname == null) throw new IllegalArgumentException("null id");
    int i = qname.indexOf(':');
    return i < 0 ? new Id("", qname) : new Id(qname.substring(0, i), qname.substring(i + 1));
  }

  public static Id newId(String dictionary, String name)
  {
    return new Id(dictionary == null ? "" : dictionary, name);
  }

  private Id(String dictionary, String name)
  {
    if (name == null || name.isEmpty() || name.indexOf(':') >= 0 || dictionary.indexOf(':') >= 0)
      throw new IllegalArgumentException("Invalid id: " + dictionary + ':' + name);
    this.dictionary = dictionary;
    this.name = name;
  }

  public String getName() { return name; }
  public String getQName() { return dictionary.isEmpty() ? name : dictionary + ':' + name; }

  @Override public boolean equals(Object o) { return o instanceof Id && ((Id) o).dictionary.equals(dictionary) && ((Id) o).name.equals(name); }
  @Override public int hashCode() { return getQName().hashCode(); }
  @Override public String toString() { return getQName(); }

  private final String dictionary;
  private final String name;
}
