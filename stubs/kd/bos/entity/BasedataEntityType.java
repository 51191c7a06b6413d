/* Stand-in for the platform's BasedataEntityType (the platform is not here); written from how this module calls it. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BasedataEntityType extends DynamicObjectType {
    public BasedataEntityType(String name) {
        super(name);
    }
}
