package collection;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * LinkedList, which pretends to be a map and supports modifications during iterations. It is NOT
 * thread safe.
 *
 * @param <K> Key type
 * @param <V> Value type
 */
public
class SafeIterableMap<K, V>
        implements Iterable<Map.Entry<K, V>>
{
   /**
    * head and tail are both null when empty. Otherwise head.prev and tail.next are null.
    */
   Node<K, V> head;

   private Node<K, V> tail;
   /**
    * Iterators are held weakly so abandoned ones drop out. Every live one is told about each
    * removal.
    */
   private WeakHashMap<SupportRemove<K, V>, Boolean> iterators = new WeakHashMap<>();
   private int size = 0;

   public
   Iterator<Map.Entry<K, V>> descendingIterator()
   {
      DescendingIterator<K, V> iterator = new DescendingIterator<>(tail, head);
      iterators.put(iterator, false);
      return iterator;
   }

   public
   Map.Entry<K, V> eldest()
   {
      return head;
   }

   /**
    * Linear scan from head. Returns null when no key matches.
    */
   protected
   Node<K, V> find(K k)
   {
      Node<K, V> node = head;
      while (node != null)
      {
         if (node.key.equals(k))
         {
            break;
         }
         node = node.next;
      }
      return node;
   }

   public
   HeadFirstIterator headFirstIterator()
   {
      HeadFirstIterator iterator = new HeadFirstIterator();
      iterators.put(iterator, false);
      return iterator;
   }

   public
   Map.Entry<K, V> newest()
   {
      return tail;
   }

   /**
    * No duplicate check here; putIfAbsent does that before calling.
    */
   protected
   Node<K, V> append(K key, V v)
   {
      Node<K, V> newNode = new Node<>(key, v);
      size++;
      if (tail == null)
      {
         head = newNode;
         tail = newNode;
         return head;
      }

      tail.next = newNode;
      newNode.prev = tail;
      tail = newNode;
      return newNode;
   }

   /**
    * If the specified key is not already associated with a value, associates it with the given
    * value. If the specified key is already associated with a value, returns that value and doesn't
    * change the stored value.
    *
    * @param key key with which the specified value is to be associated
    * @param v   the value to be associated with the specified key
    * @return the previous value associated with the specified key, or null if there was no mapping
    * for the key.
    */
   public
   V putIfAbsent(K key, V v)
   {
      // An existing mapping is left untouched and its value returned.
      Node<K, V> entry = find(key);
      if (entry != null)
      {
         return entry.value;
      }
      append(key, v);
      return null;
   }

   /**
    * Removes an entry from this map.
    *
    * @param key key with which the specified value is associated
    * @return the previous value associated with the specified key, or null if there was no mapping
    * for the key.
    */
   public
   V remove(K key)
   {
      Node<K, V> toRemove = find(key);
      if (toRemove == null)
      {
         return null;
      }
      size--;
      // Iterators are notified before unlinking, so they can still follow the removed node's
      // prev/next to step past it.
      if (!iterators.isEmpty())
      {
         for (SupportRemove<K, V> iter : iterators.keySet())
         {
            iter.onNodeRemoved(toRemove);
         }
      }

      Node<K, V> prev = toRemove.prev;
      Node<K, V> next = toRemove.next;
      if (prev != null)
      {
         prev.next = next;
      }
      else
      {
         head = next;
      }

      if (next != null)
      {
         next.prev = prev;
      }
      else
      {
         tail = prev;
      }

      // Clearing the removed node's links stops it from reaching back into the list.
      toRemove.next = null;
      toRemove.prev = null;
      return toRemove.value;
   }

   @Override
   public
   boolean equals(Object obj)
   {
      if (obj == this) return true;
      if (!(obj instanceof SafeIterableMap)) return false;
      SafeIterableMap other = (SafeIterableMap) obj;
      // Equality depends on order: the same entries inserted in a different order give unequal
      // maps.
      if (size() != other.size()) return false;
      Iterator<Map.Entry<K, V>> iterator1 = iterator();
      Iterator iterator2 = other.iterator();
      while (iterator1.hasNext() && iterator2.hasNext())
      {
         Map.Entry<K, V> next1 = iterator1.next();
         Object next2 = iterator2.next();
         if ((next1 == null && next2 != null) || (next1 != null && !next1.equals(next2)))
         {
            return false;
         }
      }
      return !(iterator1.hasNext() || iterator2.hasNext());
   }

   @Override
   public
   int hashCode()
   {
      // Summing entry hashes does not depend on order, so equal maps get equal hashes.
      int x = 0;
      for (Map.Entry<K, V> entry : this)
      {
         x += entry.hashCode();
      }
      return x;
   }

   @Override
   public
   Iterator<Map.Entry<K, V>> iterator()
   {
      AscendingIterator<K, V> iterator = new AscendingIterator<>(head, tail);
      iterators.put(iterator, false);
      return iterator;
   }

   /**
    * Return the size of the iterable.
    *
    * <p>This is the number of iterations you can perform by calling next() repeatedly starting from
    * beginning.
    *
    * @return the size of the iterable.
    */
   public
   int size()
   {
      return size;
   }

   @Override
   public
   String toString()
   {
      StringBuilder builder = new StringBuilder();
      builder.append("[");
      Iterator<Map.Entry<K, V>> iterator = iterator();
      while (iterator.hasNext())
      {
         builder.append(iterator.next().toString());
         if (iterator.hasNext())
         {
            builder.append(", ");
         }
      }
      builder.append("]");
      return builder.toString();
   }

  static
   class Node<K, V>
           implements Map.Entry<K, V>
   {
      final K key;
      final V value;
      Node<K, V> next;
      Node<K, V> prev;

      Node(K key, V value)
      {
         this.key = key;
         this.value = value;
      }

      @Override
      public
      boolean equals(Object obj)
      {
        if (obj == this) return true;
        if (!(obj instanceof SafeIterableMap.Node)) return false;
        Node<K, V> entry = (Node<K, V>) obj;
        return key.equals(entry.key) && value.equals(entry.value);
      }

      @Override
           public
      K getKey()
      {
         return key;
      }

      @Override
           public
      V getValue()
      {
         return value;
      }

      @Override
      public
      int hashCode()
      {
         return key.hashCode() ^ value.hashCode();
      }

      @Override
      public
      V setValue(V v)
      {
         throw new UnsupportedOperationException("An entry modification is not supported");
      }

      @Override
      public
      String toString()
      {
         return key + "=" + value;
      }
   }

  /**
   * Walks from start to the end node fixed at creation. An ascending iterator therefore skips
   * entries appended after it was made.
   */
  private abstract static
  class ListIteratorBase<K, V>
           implements Iterator<Map.Entry<K, V>>, SupportRemove<K, V>
  {
     Node<K, V> end;
     Node<K, V> cursor;

     ListIteratorBase(Node<K, V> start, Node<K, V> expectedEnd)
     {
        this.end = expectedEnd;
        this.cursor = start;
     }

     private
     Node<K, V> nextNode()
     {
        // A null end means the list was empty or its last reachable node was removed.
        if (cursor == end || end == null)
        {
           return null;
        }
        return advance(cursor);
     }

     @Override
     public
     void onNodeRemoved(Node<K, V> node)
     {
        // Removing the node that is both cursor and end leaves nothing to visit, so iteration
        // ends.
        if (end == node && node == cursor)
        {
           cursor = null;
           end = null;
        }
        // end steps back toward start. Ascending over A,B,C with end C, removing C makes B the
        // end.
        if (end == node)
        {
           end = moveEnd(end);
        }
        // The cursor moves past the removed node while that node's links are still intact.
        if (cursor == node)
        {
           cursor = nextNode();
        }
     }

     @Override
     public
     boolean hasNext()
     {
        return cursor != null;
     }

     @Override
     public
     Map.Entry<K, V> next()
     {
        Node<K, V> result = cursor;
        cursor = nextNode();
        return result;
     }

     abstract Node<K, V> moveEnd(Node<K, V> e);

     abstract Node<K, V> advance(Node<K, V> n);
  }

   interface SupportRemove<K, V>
   {
      void onNodeRemoved(Node<K, V> entry);
   }

   static
   class AscendingIterator<K, V>
           extends ListIteratorBase<K, V>
   {

      AscendingIterator(Node<K, V> start, Node<K, V> expectedEnd)
      {
         super(start, expectedEnd);
      }

      @Override
      Node<K, V> advance(Node<K, V> n)
      {
         return n.next;
      }

      @Override
      Node<K, V> moveEnd(Node<K, V> e)
      {
         return e.prev;
      }

   }

  private static
  class DescendingIterator<K, V>
           extends ListIteratorBase<K, V>
   {
      DescendingIterator(Node<K, V> start, Node<K, V> expectedEnd)
      {
         super(start, expectedEnd);
      }

      @Override
      Node<K, V> advance(Node<K, V> n)
      {
         return n.prev;
      }

      @Override
      Node<K, V> moveEnd(Node<K, V> e)
      {
         return e.next;
      }
   }

   // Starts at the head and also visits entries appended while iterating.
   private
   class HeadFirstIterator
           implements Iterator<Map.Entry<K, V>>, SupportRemove<K, V>
   {
      private boolean atStart = true;
      private Node<K, V> current;

      HeadFirstIterator()
      {
      }

      @Override
      public
      void onNodeRemoved(Node<K, V> node)
      {
         // Stepping back to the predecessor lets next() follow the link left after unlinking. With
         // no predecessor, it restarts from head.
         if (node == current)
         {
            current = current.prev;
            atStart = current == null;
         }
      }

      @Override
      public
      boolean hasNext()
      {
         if (atStart)
         {
            return head != null;
         }

         // current.next is read live, so nodes appended during iteration are visited.
         return current != null && current.next != null;
      }

      @Override
      public
      Map.Entry<K, V> next()
      {
         if (atStart)
         {
            atStart = false;
            current = head;
         }
         else
         {
            current = current != null ? current.next : null;
         }
         return current;
      }
   }
}
