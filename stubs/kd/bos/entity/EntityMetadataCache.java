/* Stand-in for the platform's EntityMetadataCache (the platform is not here): types carry only the entity name. */
package kd.bos.entity;

import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class EntityMetadataCache {
    public static DynamicObjectType getSubDataEntityType(String entity, Collection<String> properties) {
        // The property list is ignored in this stub; the platform's sub type holds only the listed
        // properties.
        return new DynamicObjectType(entity);
    }
}
