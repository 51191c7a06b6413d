/*
 * Reads and writes pot labels through PotLabelEntityService. It lists a pot's labels by index,
 * saves an edited label list back onto a pot, switches the enable flag of labels picked from
 * selected rows, and deletes labels by id. Selected rows hold the label as a reference under the
 * label field, and that reference is resolved to its id before querying.
 */
package kd.opmc.pbs.business.domain.pot.service;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.pot.entityservice.PotLabelEntityService;

public class PotLabelDomainService {

    private static final PotLabelEntityService LABEL_ENTITY_SERVICE = PotLabelEntityService.getInstance();

    public static final String SELECT_PROPERTIES = "pot, isedit, name, description, index";


    public static PotLabelDomainService getInstance(){
        return ServiceFactory.getService(PotLabelDomainService.class);
    }

    public DynamicObject[] queryLabels(long potId){

        // Results are ordered by index, so labels come back in their stored sequence.
        return LABEL_ENTITY_SERVICE.query(SELECT_PROPERTIES,new QFilter[]{new QFilter("pot",QCP.equals,potId)},"index");
    }

    public void deleteLabelById(List<Long> deleteIds){
        LABEL_ENTITY_SERVICE.delete(deleteIds.toArray(new Long[0]));
    }

    public void saveLabels(DynamicObjectCollection labelDatas, Long potId) {
        // Each row is keyed by the id of its label reference, so every row needs a label, and two
        // rows with the same label id make toMap throw.
        Map<Long, DynamicObject> labelDataMap = labelDatas.stream().collect(Collectors.toMap(labelData -> labelData.getDynamicObject("label").getLong("id"), Function.identity()));
        Set<Long> labelIds = labelDataMap.keySet();
        // Only labels that already exist are updated here; ids with no matching record are not
        // created.
        DynamicObject[] labels = LABEL_ENTITY_SERVICE.query(SELECT_PROPERTIES, new QFilter[]{new QFilter("id", QCP.in, labelIds)});
        for (DynamicObject label : labels) {
            long memberId = label.getLong("id");
            DynamicObject labelData = labelDataMap.get(memberId);
            label.set("pot", potId);
            label.set("isedit", Boolean.FALSE);
            label.set("name", labelData.get("name"));
            label.set("description", labelData.get("description"));
            label.set("index", labelData.get("index"));
        }
        LABEL_ENTITY_SERVICE.save(labels);
        // This runs after the save and removes the pot's labels that are absent from the list. For
        // example, with rows for labels 5 and 7 and stored pot labels 5, 7 and 9, label 9 is
        // deleted.
        QFilter deleteFilter = new QFilter("id", QCP.not_in, labelIds).and("pot", QCP.equals, potId);
        LABEL_ENTITY_SERVICE.deleteByFilter(new QFilter[]{deleteFilter});
    }


    public boolean disable(List<DynamicObject> selectDys) {
        DynamicObject[] labelDys = getLabelsForEntry(selectDys);
        for(DynamicObject labelDy : labelDys) {
            labelDy.set("enable", "0");
        }
        LABEL_ENTITY_SERVICE.save(labelDys);
        // Returns true when at least one label record was found and saved.
        return labelDys.length > 0;
    }

    private DynamicObject[] getLabelsForEntry(List<DynamicObject> selectDys) {
        // Rows with an empty label reference are skipped, and only the enable field is loaded
        // because disable and enable change nothing else.
        List<Long> labelIds = selectDys.stream().filter(select -> !ObjectUtils.isEmpty(select.getDynamicObject("label")) )
                .map(dy -> dy.getDynamicObject("label").getLong("id")).collect(Collectors.toList());
        QFilter idFilter = new QFilter("id", QCP.in, labelIds);
        return LABEL_ENTITY_SERVICE.query("enable", new QFilter[]{idFilter});
    }

    public boolean enable(List<DynamicObject> selectedEntry) {
        DynamicObject[] labelDys = getLabelsForEntry(selectedEntry);
        for(DynamicObject labelDy : labelDys) {
            labelDy.set("enable", "1");
        }
        LABEL_ENTITY_SERVICE.save(labelDys);
        return labelDys.length > 0;
    }

    public void deleteEditLabelById(List<Long> labelIds){
        // Only ids whose records still have isedit true are removed; other ids in the list are
        // kept.
        QFilter deleteFilter = new QFilter("id", QCP.in, labelIds).and("isedit", QCP.equals, Boolean.TRUE);
        LABEL_ENTITY_SERVICE.deleteByFilter(new QFilter[]{deleteFilter});
    }
}
