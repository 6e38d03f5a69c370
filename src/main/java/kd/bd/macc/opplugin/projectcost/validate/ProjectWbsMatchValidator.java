/*
 * Checks that each bill's sender WBS belongs to the sender project, and that each WBS-type
 * carry-over entry's target WBS belongs to that entry's target project. It works in two passes.
 * The first pass gathers every WBS id from the bill headers and the WBS-type entries. One batched
 * bd_wbs query then resolves each id to its owning project and its code. The second pass compares
 * the ids and adds one error per mismatch to the bill that holds it.
 */
package kd.bd.macc.opplugin.projectcost.validate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProjectWbsMatchValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        // Keyed by WBS id, and each key starts with the placeholder project 0. The query
        // overwrites it with the real owner, so an id with no bd_wbs row keeps 0 and only matches
        // a project id of 0.
        Map<Long, Long> wbsProjectIdMap = new HashMap<>(dataEntities.length);
        Map<Long, String> wbsNumberMap = new HashMap<>(dataEntities.length);
        Map<Long, String> projectNumberMap = new HashMap<>(dataEntities.length);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // 收集所有项目、WBS关联集合
            wbsProjectIdMap.put(bill.getLong("wbs.id"), 0L);

            DynamicObjectCollection collection = bill.getDynamicObjectCollection("entryentity");
            // 收集分录中WBS方式的结转WBS
            for (DynamicObject entry : collection) {
                String carryType = entry.getString("carrytype");
                // Only entries with carry type "WBS" name a target WBS. Entries of other carry
                // types are neither collected nor checked.
                if ("WBS".equals(carryType)) {
                    wbsProjectIdMap.put(entry.getLong("targetwbs.id"), 0L);
                }
            }
        }
        // 查询映射
        DynamicObjectCollection wbsCollection = QueryServiceHelper.query("bd_wbs",
                "id, project, number, project.number projectnumber", new QFilter("id", "in", wbsProjectIdMap.keySet())
                        .toArray());
        for (DynamicObject wbs : wbsCollection) {
            wbsProjectIdMap.put(wbs.getLong("id"), wbs.getLong("project"));
            // The WBS code is used only to fill the error text, so a missing code just shows as
            // null there.
            wbsNumberMap.put(wbs.getLong("id"), wbs.getString("number"));
            projectNumberMap.put(wbs.getLong("project"), wbs.getString("projectnumber"));
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // 校验发送方信息和WBS是否一致，不一致则报错
            long wbs = bill.getLong("wbs.id");
            long project = bill.getLong("project.id");
            // A header without a WBS (id 0) skips this check. Otherwise the bill's project id must
            // equal the owner found by the query. For example, WBS 501 owned by project 7, on a
            // bill with project 9, gives an error.
            if (wbs != 0 && project != wbsProjectIdMap.get(wbs)) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "发送方基本信息WBS“%1$s”不属于项目“%2$s”。", "ProjectWbsMatchValidator_0", "bd-macc-opplugin"),
                        wbsNumberMap.get(wbs), bill.getString("project.number")));
            }

            // 校验费用结转规则分录的WBS是否属于结转项目
            DynamicObjectCollection collection = bill.getDynamicObjectCollection("entryentity");

            // With no entries, only the header check above applies to this bill.
            if (collection == null || collection.isEmpty()) {
                continue;
            }
            for (int i = 0;i < collection.size();i++ ) {
                DynamicObject entry = collection.get(i);
                String carryType = entry.getString("carrytype");
                if ("WBS".equals(carryType)) {
                    wbs = entry.getLong("targetwbs.id");
                    project = entry.getLong("targetproject.id");
                    // Each mismatching row adds its own error, so one bill can collect several.
                    // Rows are reported 1-based (i + 1), so the first entry shows as row 1.
                    if (wbs != 0 && project != wbsProjectIdMap.get(wbs)) {
                        // 获取WBS与项目是否一致，不一致则报错
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                                "费用结转规则第%1$s行WBS“%2$s”不属于项目“%3$s”。",
                                "ProjectWbsMatchValidator_1", "bd-macc-opplugin"), i + 1,
                                wbsNumberMap.get(wbs), entry.getString("targetproject.number")));
                    }
                }
            }
        }


    }

}
