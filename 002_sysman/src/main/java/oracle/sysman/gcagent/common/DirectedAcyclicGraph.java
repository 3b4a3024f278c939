/*
 * A directed graph without cycles whose edges carry a label: an edge (label, from, to) says that
 * from depends on to, so to is a parent of from. Two vertices may be joined by edges of several
 * labels. Sinks (vertices without outgoing edges) depend on nothing. Vertices keep the order in
 * which they were added.
 */
package oracle.sysman.gcagent.common;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import oracle.sysman.emSDK.agent.TargetID;

public class DirectedAcyclicGraph<V, E>
{
  private static class Edge<V, E>
  {
    private final E label;

    private final V to;

    Edge(E label, V to)
    {
      this.label = label;
      this.to = to;
    }

    @Override
    public boolean equals(Object obj)
    {
      if (!(obj instanceof Edge))
        return false;
      Edge<?, ?> other = (Edge<?, ?>) obj;
      return Objects.equals(label, other.label) && Objects.equals(to, other.to);
    }

    @Override
    public int hashCode()
    {
      return Objects.hash(label, to);
    }
  }

  /** The outgoing edges of each vertex. */
  private final Map<V, Set<Edge<V, E>>> out = new LinkedHashMap<V, Set<Edge<V, E>>>();

  public synchronized void addVertex(V vertex)
  {
    if (!out.containsKey(vertex))
      out.put(vertex, new LinkedHashSet<Edge<V, E>>());
  }

  /**
   * Removes the vertex and every edge from or to it.
   */
  public synchronized void removeVertex(V vertex)
  {
    out.remove(vertex);
    for (Set<Edge<V, E>> edges : out.values())
      edges.removeIf(edge -> Objects.equals(edge.to, vertex));
  }

  public synchronized boolean containVertex(V vertex)
  {
    return out.containsKey(vertex);
  }

  /**
   * Adds the edge, adding its vertices as needed; an edge that would close a cycle is refused.
   */
  public synchronized void addEdge(E label, V from, V to) throws GraphException
  {
    if (Objects.equals(from, to) || reaches(to, from))
      throw new GraphException("edge " + label + " from " + from + " to " + to + " would close a cycle");
    addVertex(from);
    addVertex(to);
    out.get(from).add(new Edge<V, E>(label, to));
  }

  /**
   * @throws IllegalArgumentException when there is no such edge
   */
  public synchronized void removeEdge(E label, V from, V to)
  {
    Set<Edge<V, E>> edges = out.get(from);
    if (edges == null || !edges.remove(new Edge<V, E>(label, to)))
      throw new IllegalArgumentException("no edge " + label + " from " + from + " to " + to);
  }

  public synchronized boolean containEdge(E label, V from, V to)
  {
    Set<Edge<V, E>> edges = out.get(from);
    return edges != null && edges.contains(new Edge<V, E>(label, to));
  }

  private boolean reaches(V start, V target)
  {
    Set<V> seen = new LinkedHashSet<V>();
    List<V> todo = new ArrayList<V>();
    todo.add(start);
    while (!todo.isEmpty())
    {
      V v = todo.remove(todo.size() - 1);
      if (Objects.equals(v, target))
        return true;
      if (seen.add(v) && out.containsKey(v))
      {
        for (Edge<V, E> edge : out.get(v))
          todo.add(edge.to);
      }
    }
    return false;
  }

  public synchronized Collection<V> getVertexes()
  {
    return new ArrayList<V>(out.keySet());
  }

  /**
   * The vertices without outgoing edges, in the order they were added.
   */
  public synchronized List<V> getSinks()
  {
    List<V> sinks = new ArrayList<V>();
    for (Map.Entry<V, Set<Edge<V, E>>> entry : out.entrySet())
    {
      if (entry.getValue().isEmpty())
        sinks.add(entry.getKey());
    }
    return sinks;
  }

  public synchronized int getSize()
  {
    return out.size();
  }

  /**
   * Copies the vertex, its parents, their parents and so on, with the edges between them, into
   * the other graph.
   */
  public void copyParentsToGraph(DirectedAcyclicGraph<V, E> other, V vertex)
  {
    copySelectParentsToGraph(other, vertex, null);
  }

  /**
   * Like copyParentsToGraph, but follows only parents that are targets of one of the given types
   * (all parents when types is null).
   */
  public synchronized void copySelectParentsToGraph(DirectedAcyclicGraph<V, E> other, V vertex, Set<String> types)
  {
    if (!out.containsKey(vertex))
      return;
    other.addVertex(vertex);
    for (Edge<V, E> edge : out.get(vertex))
    {
      if (types != null && !(edge.to instanceof TargetID && types.contains(((TargetID) edge.to).getTypeName())))
        continue;
      boolean known = other.containVertex(edge.to);
      try
      {
        if (!other.containEdge(edge.label, vertex, edge.to))
          other.addEdge(edge.label, vertex, edge.to);
      }
      catch (GraphException e)
      {
        // both graphs are acyclic and the other holds a part of this one: no cycle can form
        throw new IllegalStateException(e);
      }
      if (!known)
        copySelectParentsToGraph(other, edge.to, types);
    }
  }

  /**
   * The graph as XML: a root element of the given name with one Vertex element a vertex, holding
   * one Edge element a outgoing edge.
   */
  public synchronized String toXML(String rootName) throws IOException
  {
    StringWriter writer = new StringWriter();
    writer.write("<" + rootName + ">\n");
    for (Map.Entry<V, Set<Edge<V, E>>> entry : out.entrySet())
    {
      writer.write("  <Vertex id=\"" + escape(entry.getKey()) + "\">\n");
      for (Edge<V, E> edge : entry.getValue())
        writer.write("    <Edge name=\"" + escape(edge.label) + "\" to=\"" + escape(edge.to) + "\"/>\n");
      writer.write("  </Vertex>\n");
    }
    writer.write("</" + rootName + ">\n");
    return writer.toString();
  }

  private static String escape(Object value)
  {
    return StringUtils.xmlEncode(String.valueOf(value));
  }

  @Override
  public String toString()
  {
    try
    {
      return toXML("Graph");
    }
    catch (IOException e)
    {
      return "Graph:ERROR=" + e.getMessage();
    }
  }
}
