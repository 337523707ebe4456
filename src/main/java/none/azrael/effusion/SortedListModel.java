/*
 * Stores the elements in a Vector held in ascending natural order, so a JList using this model
 * shows them sorted. `add` finds each element's slot by binary search and ignores an element
 * already present. Both `add` and `removeElement` fire an interval event for the one index that
 * changed.
 */
package none.azrael.effusion;

import java.util.Collections;
import java.util.Vector;

import javax.swing.AbstractListModel;

/** List model that keeps the nicknames of a channel sorted, each one once. */
public class SortedListModel extends AbstractListModel
{
    private Vector data = new Vector();

    public int getSize()
    {
        return data.size();
    }

    public Object getElementAt(int index)
    {
        return data.get(index);
    }

    public void add(Object element)
    {
        int index = Collections.binarySearch(data, element);
        if (index < 0)
        {
            // `binarySearch` returns -(insertion point) - 1 for an absent element, so a result of
            // -3 becomes slot 2 and the element goes in before the one now at index 2.
            index = -index - 1;
            data.insertElementAt(element, index);
            fireIntervalAdded(this, index, index);
        }
    }

    public void removeElement(Object element)
    {
        int index = data.indexOf(element);
        if (index != -1)
        {
            data.removeElementAt(index);
            fireIntervalRemoved(this, index, index);
        }
    }

    public boolean contains(Object element)
    {
        return data.contains(element);
    }

    public Object[] getAll()
    {
        return data.toArray(new String[data.size()]);
    }
}
