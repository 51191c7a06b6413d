/* Stand-in for the platform's DynamicObjectCollection (the platform is not here); written from how this module calls it. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final String entryName;

    public DynamicObjectCollection() {
        this(null);
    }

    /** Stand-in extra: a collection of the rows of entry {@code entryName}. */
    public DynamicObjectCollection(String entryName) {
        this.entryName = entryName;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(new DynamicObjectType(entryName));
        add(row);
        return row;
    }

    /** Stand-in extra: the entry name the rows belong to (null when unknown). */
    public String getEntryName() {
        return entryName;
    }
}
