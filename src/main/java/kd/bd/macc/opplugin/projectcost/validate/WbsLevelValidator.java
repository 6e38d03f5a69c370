/*
 * Compares the depth of the sender WBS with that of each target WBS in the same project. It first
 * collects the projects named in the bill headers and loads every bd_wbs row of those projects in
 * one query. From those rows it builds child-to-parent links in memory and computes each WBS's
 * depth below its root with memoised recursion (root = 0). For each WBS-type entry whose target
 * project equals the header project, it adds an error when the sender's depth is smaller than the
 * target's, that is, when the sender is nearer the root. Entries that point at another project are
 * never compared.
 */
package kd.bd.macc.opplugin.projectcost.validate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 项目费用结转规则 校验
 * 同项目内，发送方WBS的层级不能低于结转方WBS的层级
 */
public class WbsLevelValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        // 使用Map来收集所有相关的项目-WBS对
        Map<Long, Set<Long>> projectWbsMap = new HashMap<>(dataEntities.length);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            long projectId = bill.getLong("project.id");
            // A bill with no project contributes no project id, and the checking pass skips it as
            // well.
            if (projectId == 0) {
                continue;
            }
            // 记录项目下的所有关联WBS
            Set<Long> wbsSet = projectWbsMap.computeIfAbsent(projectId, k -> new HashSet<>());
            wbsSet.add(bill.getLong("wbs.id"));

            // 记录项目下的所有结转规则分录的目标WBS
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entries) {
                String carryType = entry.getString("carrytype");
                if ("WBS".equals(carryType)) {
                    long targetProjectId = entry.getLong("targetproject.id");
                    // 同项目内，收集目标WBS
                    if (targetProjectId == projectId) {
                        wbsSet.add(entry.getLong("targetwbs.id"));
                    }
                }
            }
        }

        // When no bill names a project, no query runs and no error is added.
        if (projectWbsMap.isEmpty()) {
            return;
        }

        // 查询这些项目下的所有WBS，在内存中构建父子关系
        DynamicObjectCollection wbsCollection = QueryServiceHelper.query("bd_wbs", "id, parent, project, number",
                new QFilter("project", "in", projectWbsMap.keySet()).toArray());

        Map<Long, Set<Long>> wbsParentMap = new HashMap<>(); // <父WBS, Set<子WBS>>
        Map<Long, Long> wbsToParentMap = new HashMap<>(); // <WBS, 父WBS>
        Map<Long, String> wbsNumberMap = new HashMap<>(); // <WBS, WBS编码>
        for (DynamicObject wbs : wbsCollection) {
            long id = wbs.getLong("id");
            // A root row carries parent 0. A parent id that is not among the loaded rows is itself
            // given level 0 by calculateLevel, so its child gets level 1.
            long parentId = wbs.getLong("parent");
            wbsToParentMap.put(id, parentId);
            wbsNumberMap.put(id, wbs.getString("number"));
            wbsParentMap.computeIfAbsent(parentId, k -> new HashSet<>()).add(id);
        }

        // 计算每个WBS的层级
        Map<Long, Integer> wbsLevelMap = new HashMap<>();
        // wbsLevelMap is shared across calls, so each id is computed only once. Each starting id
        // gets a fresh visiting set.
        for (Long wbsId : wbsToParentMap.keySet()) {
            calculateLevel(wbsId, wbsToParentMap, wbsLevelMap, new HashSet<>());
        }

        // 校验层级规则
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            long projectId = bill.getLong("project.id");
            long sourceWbsId = bill.getLong("wbs.id");
            if (projectId == 0 || sourceWbsId == 0) {
                continue;
            }

            // A sender WBS outside the loaded projects has no level, so none of its entries are
            // checked.
            Integer sourceLevel = wbsLevelMap.get(sourceWbsId);
            if (sourceLevel == null) {
                continue;
            }

            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
            // 校验分录中与发送方WBS属于同项目的结转方WBS
            for (int i = 0;i < entries.size();i++) {
                DynamicObject entry = entries.get(i);
                String carryType = entry.getString("carrytype");
                if ("WBS".equals(carryType)) {
                    long targetProjectId = entry.getLong("targetproject.id");
                    if (targetProjectId == projectId) {
                        long targetWbsId = entry.getLong("targetwbs.id");
                        Integer targetLevel = wbsLevelMap.get(targetWbsId);
                        // Example: root A has level 0, its child B level 1 and grandchild C level
                        // 2. Sender B with target C gives 1 < 2 and an error. Sender C with target
                        // B passes, and so do equal levels. A target with no computed level is
                        // skipped.
                        if (targetLevel != null && sourceLevel < targetLevel) {
                            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                                            "费用结转规则第%1$s行：发送方WBS“%2$s”的层级必须高于结转WBS“%3$s”的层级。",
                                            "WbsLevelValidator_0", "bd-macc-opplugin"), i + 1,
                                    wbsNumberMap.get(sourceWbsId), wbsNumberMap.get(targetWbsId)));
                        }
                    }
                }
            }
        }
    }

    // 递归计算WBS层级
    private int calculateLevel(Long wbsId, Map<Long, Long> wbsToParentMap, Map<Long, Integer> wbsLevelMap,
            Set<Long> visiting) {
        // Levels already computed, including those from earlier starting ids, return at once
        // without recursion.
        if (wbsLevelMap.containsKey(wbsId)) {
            return wbsLevelMap.get(wbsId);
        }
        // Reaching an id already on the current recursion chain means the parent links loop back.
        // Returning 0 ends the recursion, and the ids on that loop get levels counted upward from
        // the repeated id.
        if (visiting.contains(wbsId)) { // 简单的循环依赖检测
            return 0; // 视为根
        }
        visiting.add(wbsId);
        Long parentId = wbsToParentMap.get(wbsId);
        int level;
        // Parent 0, or no entry in the map, marks a root at level 0.
        if (parentId == null || parentId == 0) {
            level = 0;
        } else {
            level = calculateLevel(parentId, wbsToParentMap, wbsLevelMap, visiting) + 1;
        }
        // The level is cached before the id leaves the visiting set, so later calls reuse it.
        wbsLevelMap.put(wbsId, level);
        visiting.remove(wbsId);
        return level;
    }
}
