/* Stand-in for the platform's HRBaseServiceHelper (the platform is not here); written from how this module calls it. */
package kd.hr.hbp.business.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.DataRowSet;
import standin.DataStore;

public class HRBaseServiceHelper {
    private final String entity;

    public HRBaseServiceHelper(String entityName) {
        this.entity = entityName;
    }

    private static QFilter[] byId(Object pk) {
        return new QFilter[]{new QFilter("id", "in", pk)};
    }

    private static QFilter[] one(QFilter filter) {
        return filter == null ? null : new QFilter[]{filter};
    }

    private static DynamicObject first(List<DynamicObject> rows) {
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static DynamicObject[] array(List<DynamicObject> rows) {
        return rows.toArray(new DynamicObject[0]);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return generateEmptyDynamicObject(entity);
    }

    public DynamicObject generateEmptyDynamicObject(String entityName) {
        return new DynamicObject(new DynamicObjectType(entityName));
    }

    public DynamicObject generateEmptyEntryDynamicObject(String entryEntity) {
        return new DynamicObject(new DynamicObjectType(entryEntity));
    }

    public DynamicObject generateEmptyEntryDynamicObject(String entityName, String entryEntity) {
        return generateEmptyEntryDynamicObject(entryEntity);
    }

    public DynamicObjectCollection generateEmptyEntryCollection(DynamicObject entityObj, String entryEntity) {
        DynamicObjectCollection rows = new DynamicObjectCollection(entryEntity);
        entityObj.set(entryEntity, rows);
        return rows;
    }

    public DynamicObject generateDynamicObject(Object pk, String selectProperties) {
        return generateDynamicObject(entity, pk, selectProperties);
    }

    public DynamicObject generateDynamicObject(String entityName, Object pk, String selectProperties) {
        DynamicObject row = first(DataStore.query(entityName, selectProperties, byId(pk), null, 1));
        return row != null ? row : new DynamicObject(new DynamicObjectType(entityName), pk);
    }

    public DynamicObject generateDynamicObject(DynamicObject dobj, String selectProperties) {
        return generateDynamicObject(entity, dobj, selectProperties);
    }

    public DynamicObject generateDynamicObject(String entityName, DynamicObject dobj, String selectProperties) {
        DynamicObject row = new DynamicObject(new DynamicObjectType(entityName), dobj.getPkValue());
        for (String name : selectProperties.split(",")) {
            if (!name.trim().isEmpty()) {
                row.set(name.trim(), dobj.get(name.trim()));
            }
        }
        return row;
    }

    public DynamicObject[] save(DynamicObject[] dobjs) {
        // The platform's helper saves through its ORM to the database; this stub writes to this
        // program's DataStore instead, as do all reads in this class.
        return DataStore.save(entity, dobjs);
    }

    public Object[] save(DynamicObjectCollection dobjColl) {
        return save(dobjColl.toArray(new DynamicObject[0]));
    }

    public Object saveOne(DynamicObject dobj) {
        return save(new DynamicObject[]{dobj})[0];
    }

    public Object[] update(DynamicObject[] dobjs) {
        return save(dobjs);
    }

    public Object updateOne(DynamicObject dobj) {
        return saveOne(dobj);
    }

    public void updateDatas(DynamicObject[] dobjs) {
        save(dobjs);
    }

    public void updateDataOne(DynamicObject dobj) {
        saveOne(dobj);
    }

    public void deleteOne(Object pk) {
        DataStore.delete(entity, byId(pk));
    }

    public void delete(Object[] pks) {
        DataStore.delete(entity, byId(pks));
    }

    public int deleteByFilter(QFilter[] filters) {
        return DataStore.delete(entity, filters);
    }

    public int count(String entityName, QFilter[] filters) {
        return DataStore.load(entityName, filters).size();
    }

    public boolean isExists(Object pk) {
        return isExists(byId(pk));
    }

    public boolean isExists(QFilter filter) {
        return isExists(one(filter));
    }

    public boolean isExists(QFilter[] filters) {
        return !DataStore.query(entity, "id", filters, null, 1).isEmpty();
    }

    public DynamicObject loadSingle(Object pk) {
        return loadSingle(entity, pk);
    }

    public DynamicObject loadSingle(String entityName, Object pk) {
        return first(DataStore.load(entityName, byId(pk)));
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return loadDynamicObject(one(filter));
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        return first(DataStore.load(entity, filters));
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter filter) {
        return loadDynamicObjectArray(one(filter));
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return loadDynamicObjectArray(entity, filters);
    }

    public DynamicObject[] loadDynamicObjectArray(String entityName, QFilter[] filters) {
        return array(DataStore.load(entityName, filters));
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pkArray) {
        return loadDynamicObjectArray(entity, pkArray);
    }

    public DynamicObject[] loadDynamicObjectArray(String entityName, Object[] pkArray) {
        return loadDynamicObjectArray(entityName, byId(pkArray));
    }

    public DynamicObject[] query(QFilter[] filters) {
        return query(null, filters, null);
    }

    public DynamicObject[] query(QFilter[] filters, String orderBys) {
        return query(null, filters, orderBys);
    }

    public DynamicObject[] query(String selectProperties, QFilter filter) {
        return query(selectProperties, one(filter), null);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return query(selectProperties, filters, null);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBys) {
        return query(selectProperties, filters, orderBys, 0);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBy, int top) {
        return array(DataStore.query(entity, selectProperties, filters, orderBy, top));
    }

    public DynamicObject queryOne(Object pk) {
        return loadSingle(pk);
    }

    public DynamicObject queryOne(String selectProperties, Object pk) {
        return queryOne(selectProperties, byId(pk), null);
    }

    public DynamicObject queryOne(String selectProperties, QFilter filter) {
        return queryOne(selectProperties, one(filter), null);
    }

    public DynamicObject queryOne(QFilter[] filters) {
        return queryOne(null, filters, null);
    }

    public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
        return queryOne(selectProperties, filters, null);
    }

    public DynamicObject queryOne(String selectProperties, QFilter[] filters, String order) {
        return first(DataStore.query(entity, selectProperties, filters, order, 1));
    }

    public DynamicObject queryOriginalOne(String selectProperties, Object pk) {
        return queryOne(selectProperties, pk);
    }

    public DynamicObject queryOriginalOne(String selectProperties, QFilter filter) {
        return queryOne(selectProperties, filter);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        return queryOne(selectFields, filters, null);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters, String orderBys) {
        return queryOne(selectFields, filters, orderBys);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters, String orderBys) {
        return query(selectFields, filters, orderBys);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters, null);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBys) {
        DynamicObjectCollection rows = new DynamicObjectCollection(entity);
        rows.addAll(DataStore.query(entity, selectFields, filters, orderBys, 0));
        return rows;
    }

    public DataSet queryDataSet(String algoKey, String selectFields) {
        return queryDataSet(algoKey, selectFields, null, null);
    }

    public DataSet queryDataSet(String algoKey, String selectFields, String orderBys) {
        return queryDataSet(algoKey, selectFields, null, orderBys);
    }

    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, selectFields, filters, null);
    }

    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters, String orderBys) {
        return new DataRowSet(DataStore.queryMaps(entity, selectFields, filters, orderBys, 0));
    }

    public DataSet queryMultiEntityDataSet(String selectFields, QFilter[] filters, String orderBys,
            boolean isLimitCount, int start, int limit) {
        List<java.util.Map<String, Object>> rows = DataStore.queryMaps(entity, selectFields, filters, orderBys, 0);
        int from = Math.min(Math.max(start, 0), rows.size());
        int to = isLimitCount && limit >= 0 ? Math.min(rows.size(), from + limit) : rows.size();
        return new DataRowSet(new java.util.ArrayList<java.util.Map<String, Object>>(rows.subList(from, to)));
    }
}
