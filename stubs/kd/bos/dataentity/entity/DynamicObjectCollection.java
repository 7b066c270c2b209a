// Stand-in for the host platform's entry-row list: rows added to it get its owner as their parent.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final DynamicObjectType rowType;
    private Object owner;

    public DynamicObjectCollection() {
        this(null, null);
    }

    public DynamicObjectCollection(DynamicObjectType rowType, Object owner) {
        this.rowType = rowType;
        this.owner = owner;
    }

    /** Makes a new empty row, adds it and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType == null ? new DynamicObjectType("entry") : rowType);
        add(row);
        return row;
    }

    /** Takes the owner that the collection was set on, as the parent of all its rows. */
    void adopt(DynamicObject newOwner) {
        owner = newOwner;
        forEach(row -> row.setParent(newOwner));
    }

    @Override
    public boolean add(DynamicObject row) {
        add(size(), row);
        return true;
    }

    @Override
    public void add(int index, DynamicObject row) {
        if (owner != null) {
            row.setParent(owner);
        }
        super.add(index, row);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        rows.forEach(this::add);
        return !rows.isEmpty();
    }
}
