/*
 * Abstract base that gives a domain service a full set of create, query, load, save, update,
 * delete and count calls by forwarding each one to the HRBaseServiceHelper that a subclass
 * supplies. A subclass implements only getServiceHelper. Overloads without an entityName leave the
 * choice of entity to that helper, while those that take one name it explicitly. getServiceHelper
 * is called afresh inside every method and nothing is cached or held here, so whatever helper the
 * subclass returns at that moment does the work.
 */
package kd.opmc.pbs.business.domain;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public abstract class OpmcEntityService {
    /**
     * Called on every forwarded call; a null result makes that call throw NullPointerException
     * before anything reaches the helper.
     */
    protected abstract HRBaseServiceHelper getServiceHelper();

    /**
     * Builds a blank entry row for entryEntity. This one-argument form leaves the parent entity to
     * the helper, and the two-argument form below names it.
     */
    public DynamicObject generateEmptyEntryDynamicObject(String entryEntity){
        return getServiceHelper().generateEmptyEntryDynamicObject(entryEntity);
    }

    public DynamicObject generateEmptyEntryDynamicObject(String entityName, String entryEntity){
        return getServiceHelper().generateEmptyEntryDynamicObject(entityName,entryEntity);
    }

    /**
     * Builds an empty entry collection for entryEntity tied to the given parent object.
     */
    public DynamicObjectCollection generateEmptyEntryCollection(DynamicObject entityObj, String entryEntity) {
        return getServiceHelper().generateEmptyEntryCollection(entityObj,entryEntity);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return getServiceHelper().generateEmptyDynamicObject();
    }

    public DynamicObject generateEmptyDynamicObject(String entityName) {
        return getServiceHelper().generateEmptyDynamicObject(entityName);
    }

    /**
     * Builds an object from a primary key, limited to the comma-free or listed properties in
     * selectProperties as the helper interprets them.
     */
    public DynamicObject generateDynamicObject(Object pk, String selectProperties){
        return getServiceHelper().generateDynamicObject(pk,selectProperties);
    }

    /**
     * Same as the pk form, but it starts from an existing object instead of a key.
     */
    public DynamicObject generateDynamicObject(DynamicObject dobj, String selectProperties){
        return getServiceHelper().generateDynamicObject(dobj,selectProperties);
    }

    public DynamicObject generateDynamicObject(String entityName, DynamicObject dobj, String selectProperties){
        return getServiceHelper().generateDynamicObject(entityName,dobj,selectProperties);
    }

    public DynamicObject generateDynamicObject(String entityName, Object pk, String selectProperties){
        return getServiceHelper().generateDynamicObject(entityName,pk,selectProperties);
    }
    /**
     * updateOne and update return the helper's results. updateDatas and updateDataOne below return
     * nothing, so callers that need keys back must use the first two.
     */
    public Object updateOne(DynamicObject dobj){
        return getServiceHelper().updateOne(dobj);
    }

    public Object[] update(DynamicObject[] dobjs){
        return getServiceHelper().update(dobjs);
    }

    public void updateDatas(DynamicObject[] dobjs){
        getServiceHelper().updateDatas(dobjs);
    }

    public void updateDataOne(DynamicObject dobj){
        getServiceHelper().updateDataOne(dobj);
    }

    /**
     * The queryOne family narrows progressively: a bare pk, then a property list, then a single
     * filter, a filter array, and finally a filter array with an order string.
     */
    public DynamicObject queryOne(Object pk){
        return getServiceHelper().queryOne(pk);
    }

    public DynamicObject queryOne(String selectProperties, Object pk){
        return getServiceHelper().queryOne(selectProperties,pk);
    }

    public DynamicObject queryOne(String selectProperties, QFilter filter){
        return getServiceHelper().queryOne(selectProperties,filter);
    }

    public DynamicObject queryOne(QFilter[] filters){
        return getServiceHelper().queryOne(filters);
    }

    public DynamicObject queryOne(String selectProperties, QFilter[] filters){
        return getServiceHelper().queryOne(selectProperties,filters);
    }

    public DynamicObject queryOne(String selectProperties, QFilter[] filters, String order){
        return getServiceHelper().queryOne(selectProperties,filters,order);
    }

    /**
     * The queryOriginal methods go to the helper's separate queryOriginal calls, so any difference
     * from queryOne comes from the helper and not from this class.
     */
    public DynamicObject queryOriginalOne(String selectProperties, Object pk){
        return getServiceHelper().queryOriginalOne(selectProperties,pk);
    }

    public DynamicObject queryOriginalOne(String selectProperties, QFilter filter){
        return getServiceHelper().queryOriginalOne(selectProperties,filter);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters){
        return getServiceHelper().queryOriginalOne(selectFields,filters);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters, String orderBys){
        return getServiceHelper().queryOriginalOne(selectFields,filters,orderBys);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters){
        return getServiceHelper().queryOriginalCollection(selectFields,filters);
    }
    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return getServiceHelper().queryOriginalArray(selectFields,filters);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters, String orderBys) {
        return getServiceHelper().queryOriginalArray(selectFields,filters,orderBys);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBys) {
        return getServiceHelper().queryOriginalCollection(selectFields,filters,orderBys);
    }

    public DynamicObject[] query(QFilter[] filters) {
        return getServiceHelper().query(filters);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return getServiceHelper().query(selectProperties,filters);
    }

    /**
     * The only method here that reshapes its arguments: it wraps the single filter in a
     * one-element array and calls the array form. A null filter becomes an array holding null.
     */
    public DynamicObject[] query(String selectProperties, QFilter filter) {
        return getServiceHelper().query(selectProperties,new QFilter[]{filter});
    }

    public DynamicObject[] query(QFilter[] filters, String orderBys) {
        return getServiceHelper().query(filters,orderBys);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBys) {
        return getServiceHelper().query(selectProperties,filters,orderBys);
    }


    /**
     * top is passed through untouched, so zero or negative values reach the helper exactly as
     * given.
     */
    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderby, int top) {
        return getServiceHelper().query(selectProperties,filters,orderby,top);
    }


    /**
     * start, limit and isLimitCount go through as given; no paging arithmetic is done here.
     */
    public DataSet queryMultiEntityDataSet(String selectFields, QFilter[] filters, String orderBys, boolean isLimitCount, int start, int limit) {
        return getServiceHelper().queryMultiEntityDataSet(selectFields,filters,orderBys,isLimitCount, start, limit);
    }
    /**
     * The algoKey is handed to the helper with the fields, so each DataSet query carries the
     * caller's key.
     */
    public DataSet queryDataSet(String algoKey, String selectFields) {
        return getServiceHelper().queryDataSet(algoKey,selectFields);
    }
    public DataSet queryDataSet(String algoKey, String selectFields, String orderBys) {
        return getServiceHelper().queryDataSet(algoKey,selectFields,orderBys);
    }
    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters) {
        return getServiceHelper().queryDataSet(algoKey,selectFields,filters);
    }
    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters, String orderBys) {
        return getServiceHelper().queryDataSet(algoKey,selectFields,filters,orderBys);
    }

    /**
     * The three isExists forms take a pk, one filter or a filter array respectively.
     */
    public boolean isExists(Object pk){
        return getServiceHelper().isExists(pk);
    }

    public boolean isExists(QFilter filter){
        return getServiceHelper().isExists(filter);
    }

    public boolean isExists(QFilter[] filters) {
        return getServiceHelper().isExists(filters);
    }

    /**
     * deleteOne and delete report nothing back, while deleteByFilter returns the helper's int
     * result.
     */
    public void deleteOne(Object pk){
        getServiceHelper().deleteOne(pk);
    }

    public void delete(Object[] pks) {
        getServiceHelper().delete(pks);
    }

    public int deleteByFilter(QFilter[] filters) {
        return getServiceHelper().deleteByFilter(filters);
    }

    /**
     * The return types differ: saveOne gives one Object, save(array) gives DynamicObject[], and
     * save(collection) gives Object[].
     */
    public Object saveOne(DynamicObject dobj){
        return getServiceHelper().saveOne(dobj);
    }

    public DynamicObject[] save(DynamicObject[] dobjs){
        return getServiceHelper().save(dobjs);
    }

    public Object[] save(DynamicObjectCollection dobjColl) {
        return getServiceHelper().save(dobjColl);
    }

    /**
     * count always names its entity explicitly and does not rely on the helper's default.
     */
    public int count(String entityName, QFilter[] filters) {
        return getServiceHelper().count(entityName,filters);
    }

    /**
     * The load methods come in pairs, with and without an entityName, each taking either filters
     * or primary keys.
     */
    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters){
        return getServiceHelper().loadDynamicObjectArray(filters);
    }

    public DynamicObject[] loadDynamicObjectArray(String entityName, QFilter[] filters){
        return getServiceHelper().loadDynamicObjectArray(entityName,filters);
    }

    public DynamicObject loadDynamicObject(QFilter filter){
        return getServiceHelper().loadDynamicObject(filter);
    }

    public DynamicObject loadDynamicObject(QFilter[] filters){
        return getServiceHelper().loadDynamicObject(filters);
    }

    /**
     * loadSingle fetches one object by key. The entityName overload below loads from the named
     * entity instead.
     */
    public DynamicObject loadSingle(Object pk){
        return getServiceHelper().loadSingle(pk);
    }

    public DynamicObject loadSingle(String entityName,Object pk){
        return getServiceHelper().loadSingle(entityName,pk);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pkArray) {
        return getServiceHelper().loadDynamicObjectArray(pkArray);
    }

    public DynamicObject[] loadDynamicObjectArray(String entityName, Object[] pkArray) {
        return getServiceHelper().loadDynamicObjectArray(entityName,pkArray);
    }
}
