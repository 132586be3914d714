package com.tridium.cloudLink.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;

/**
 * This class creates a view on multiple lists, and allows consumers of the class to treat the collection as a single list.<br>
 * <p>
 * <b>The consumer MUST ensure that addList() is NOT called during use of the cursor.</b>
 * The user should compile all lists before fetching the cursor.<br>
 */
public class MergedListsView<T> {

  /**
   * Sub-lists are held by reference and never copied, so later changes to them show through this
   * view and its sub-views.
   */
  public MergedListsView() {
    lists = new LinkedList<>();
    cursorContext = Context.NULL;
  }

  public MergedListsView(List<T> list) {
    lists = new LinkedList<>(Arrays.asList(list));
    this.cursorContext = Context.NULL;
  }

  /**
   * @param list the first sub-list of this view
   * @param cursorContext the context returned by the cursor
   */
  public MergedListsView(List<T> list, Context cursorContext) {
    lists = new LinkedList<>(Arrays.asList(list));
    this.cursorContext = cursorContext;
  }

  /**
   * Adds a sub-list into this view
   * @param list sub-list to be added
   */
  public void addList(List<T> list) {
    if (list != null) {
      lists.add(list);
    }
  }

  /**
   * @param cursorContext The context.
   */
  public void setCursorContext(Context cursorContext) {
    this.cursorContext = cursorContext;
  }

  /**
   * Returns a cursor to iterate over the merged view of the lists.
   * @return A cursor.
   */
  public Cursor<T> getCursor() {
    // There is only one cursor per view, and its state lives in this object's fields. Repeated
    // calls return the same cursor until close() clears it.
    if (cursor != null) {
      return cursor;
    }

    cursorListIndex = 0;

    cursor = new Cursor<T>() {
      @Override
      public Context getContext() {
        return cursorContext;
      }

      @Override
      public boolean next() {
        if (lists.isEmpty()) {
          return false;
        }

        // The first call opens the first sub-list. If that sub-list is empty, the method falls
        // through to the search below.
        if (cursorIterator == null) {
          cursorIterator = lists.get(cursorListIndex).listIterator();
          if (cursorIterator.hasNext()) {
            cursorItem = cursorIterator.next();
            return true;
          }
        }

        if (cursorIterator.hasNext()) {
          cursorItem = cursorIterator.next();
          return true;
        }

        // Empty sub-lists are skipped. Once every list is exhausted, cursorListIndex stays at
        // size(), so later calls keep returning false.
        while (++cursorListIndex < lists.size()) {
          cursorIterator = lists.get(cursorListIndex).listIterator();
          if (cursorIterator.hasNext()) {
            cursorItem = cursorIterator.next();
            return true;
          }
        }

        return false;
      }

      @Override
      public T get() {
        return cursorItem;
      }

      @Override
      public void close() {
        cursor = null;
        cursorIterator = null;
        cursorListIndex = -1;
        cursorItem = null;
      }
    };

    return cursor;
  }

  /**
   * @param i index
   * @return The item at the given index
   */
  public T get(int i) {
    // A negative or out-of-range index returns null rather than throwing.
    MergedIndex index = findMergedIndex(i);

    if (index == null) {
      return null;
    }

    return lists.get(index.globalIndex).get(index.localIndex);
  }

  /**
   * @return the size of all contained lists
   */
  public int size() {
    // The total is recomputed on every call by walking all sub-lists.
    int size = 0;

    for (List<T> list : lists) {
      size += list.size();
    }

    return size;
  }

  /**
   * @return the terminal sub Lists of this view
   */
  public List<List<T>> getLists() {
    return lists;
  }

  /**
   * @param start //inclusive
   * @param end   //exclusive
   * @return A new view over the range specified.
   */
  public MergedListsView<T> subView(int start, int end) {
    // Returns null when start > end or when either bound lies outside the view. Example: with
    // sub-lists [a,b],[c],[d,e], subView(1,4) holds [b],[c],[d].
    if (start > end) {
      return null;
    }

    if (start == end) {
      MergedListsView<T> mergedListsView = new MergedListsView<>();
      mergedListsView.setCursorContext(new BasicContext(cursorContext));
      return mergedListsView;
    }

    MergedIndex startIndex = findMergedIndex(start);
    MergedIndex endIndex = findMergedIndex(end - 1);

    if (startIndex == null || endIndex == null) {
      return null;
    }

    MergedListsView<T> subView = new MergedListsView<>();
    subView.setCursorContext(new BasicContext(cursorContext));

    if (startIndex.globalIndex == endIndex.globalIndex) {
      // subList returns views backed by the original lists, not copies.
      subView.addList(lists.get(startIndex.globalIndex).subList(startIndex.localIndex, endIndex.localIndex + 1));
      return subView;
    }

    List<T> startList = lists.get(startIndex.globalIndex);
    List<T> endList = lists.get(endIndex.globalIndex);

    subView.addList(startList.subList(startIndex.localIndex, startList.size()));
    for (int i = startIndex.globalIndex + 1; i < endIndex.globalIndex; i++) {
      subView.addList(lists.get(i));
    }

    subView.addList(endList.subList(0, endIndex.localIndex + 1));

    return subView;
  }

  /**
   * Finds the sublist and localIndex from the global index.
   *
   * @param i The global index.
   */
  private MergedIndex findMergedIndex(int i) {
    // Walks the sub-lists and subtracts each size. Example: with sizes 2,1,2, index 3 maps to
    // sub-list 2, local index 0. Empty sub-lists are passed over because any i >= 0 is at least
    // their size.
    if (i < 0 || lists.isEmpty()) {
      return null;
    }

    ListIterator<List<T>> it = lists.listIterator();

    List<T> list = it.next();

    while (i >= list.size() && it.hasNext()) {
      i -= list.size();
      list = it.next();
    }

    if (i < list.size()) {
      // previousIndex() is the position of the sub-list that it.next() returned last.
      return new MergedIndex(it.previousIndex(), i);
    }

    return null;
  }

  /**
   * Container holding indices at different levels.
   */
  private class MergedIndex
  {
    public MergedIndex(int globalIndex, int localIndex)
    {
      this.globalIndex = globalIndex;
      this.localIndex = localIndex;
    }
    /**
     * globalIndex is a position in lists, and localIndex is a position inside that sub-list.
     */
    public int globalIndex;
    public int localIndex;
  }

  private List<List<T>> lists;

  private Cursor<T> cursor = null;
  private Context cursorContext;
  private Iterator<T> cursorIterator = null;
  private int cursorListIndex = -1;
  private T cursorItem = null;
}
