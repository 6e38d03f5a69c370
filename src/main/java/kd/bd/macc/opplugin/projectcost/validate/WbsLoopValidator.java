/*
 * Detects circular carry-over chains between projects and WBS. Nodes are keys of the form "W_id"
 * for a WBS, or "P_id" for a project where a side has no WBS. Each WBS-type entry adds an edge
 * from its bill's sender node to the entry's target node. Edges come from the bills being
 * validated, and also, through one query, from stored bd_carryovercostrule rows that share those
 * cost accounts, have a status other than "A" and have WBS-type entries. A depth-first search from
 * each bill's sender node then reports the first cycle it finds. nodeNumberMap is filled while
 * keys are resolved and supplies the codes printed in the message.
 */
package kd.bd.macc.opplugin.projectcost.validate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class WbsLoopValidator extends AbstractValidator {

    private static final String WBS_PREFIX = "W";
    private static final String PROJECT_PREFIX = "P";

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.dataEntities;

        // 收集涉及的成本科目
        Map<Long, Set<Long>> costAccountWbsMap = new HashMap<>(dataEntities.length);

        // 构建：发送方 -> 结转方 的关系图（仅WBS方式）
        // <W_wbsId/P_projectId, Set<W_wbsId/P_projectId>>
        Map<String, Set<String>> relationMap = new HashMap<>();
        // <结点key, 编码>
        Map<String, String> nodeNumberMap = new HashMap<>();

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();

            long costAccountId = bill.getLong("costaccount.id");
            // A bill without a cost account adds no edges. The checking pass below still searches
            // from its sender node.
            if (costAccountId == 0) { // 成本科目分组
                continue;
            }
            costAccountWbsMap.computeIfAbsent(costAccountId, k -> new HashSet<>(16));

            // The sender key prefers the WBS over the project, so a bill with both yields only its
            // W_ key.
            String sourceKey = resolveSourceKey(bill, nodeNumberMap);
            if (sourceKey == null) {
                continue;
            }

            // 获取结转规则分录
            DynamicObjectCollection collection = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : collection) {
                String carryType = entry.getString("carrytype");
                // 仅WBS方式的才参与环路分析
                if (!"WBS".equals(carryType)) {
                    continue;
                }
                String targetKey = resolveTargetKey(entry, nodeNumberMap);
                if (targetKey == null) {
                    continue;
                }
                // 发送方关系集合
                relationMap.computeIfAbsent(sourceKey, k -> new HashSet<>()).add(targetKey);
            }
        }

        // If no bill has a cost account, the method returns before any search, so no loop error is
        // added to any bill.
        if (costAccountWbsMap.isEmpty()) {
            return;
        }

        // 查询数据库中已存在的结转规则，加入同一个关系图
        QFilter filter = new QFilter("costaccount", "in", costAccountWbsMap.keySet()).and("billstatus", "!=", "A").and(
                "entryentity.carrytype", "=", "WBS");

        // The entry fields are selected under aliases, so each returned row holds one entry's
        // values next to its header. Stored edges join the same graph, so a loop can run through
        // both new bills and earlier rules.
        DynamicObjectCollection ruleCollection = QueryServiceHelper.query("bd_carryovercostrule",
                "id, costaccount, wbs, wbs.number wbsnumber, project, project.number projectnumber, entryentity.carrytype carrytype, entryentity.targetwbs targetwbs, entryentity.targetwbs.number targetwbsnumber, entryentity.targetproject targetproject, entryentity.targetproject.number targetprojectnumber",
                filter.toArray());
        for (DynamicObject bill : ruleCollection) {
            String carryType = bill.getString("carrytype");
            // The query filter matches rules that have a WBS-type entry. This row check drops rows
            // for the other entries of such rules.
            if (!"WBS".equals(carryType)) {
                continue;
            }
            String sourceKey = resolveDbSourceKey(bill, nodeNumberMap);
            if (sourceKey == null) {
                continue;
            }
            String targetKey = resolveDbTargetKey(bill, nodeNumberMap);
            if (targetKey == null) {
                continue;
            }
            relationMap.computeIfAbsent(sourceKey, k -> new HashSet<>()).add(targetKey);
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // 从发送方开始DFS检测环
            String sourceKey = resolveSourceKey(bill, null);
            if (sourceKey == null) {
                continue;
            }
            // Fresh sets for each bill, so each search covers everything reachable from that
            // bill's own sender.
            Set<String> visited = new HashSet<>();
            Set<String> path = new HashSet<>();
            List<String> pathList = new ArrayList<>();
            // Example: a bill sends W_1 to W_2, and stored rules send W_2 to W_3 and W_3 to W_1.
            // The search reaches W_1 again with path [W_1, W_2, W_3], and the message lists the
            // codes of W_1 -> W_2 -> W_3 -> W_1.
            if (hasLoop(sourceKey, relationMap, visited, path, pathList)) {
                StringBuilder loopPath = new StringBuilder();
                for (int i = 0;i < pathList.size();i++) {
                    if (i > 0) {
                        loopPath.append(" -> ");
                    }
                    // When no code was recorded for a node, the raw key is shown instead.
                    loopPath.append(nodeNumberMap.getOrDefault(pathList.get(i), pathList.get(i)));
                }
                this.addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("项目/WBS存在循环引用：%s。",
                                "WbsLoopValidator_0", "bd-macc-opplugin"), loopPath.toString()));
            }
        }
    }

    /**
     * The prefix keeps WBS and project ids apart even when they are numerically equal. For
     * example, ("W", 42) gives "W_42" and ("P", 42) gives "P_42".
     */
    private String buildNodeKey(String type, long id) {
        return type + "_" + id;
    }

    /**
     * The map may be null, for lookups that should not record codes.
     */
    private String resolveSourceKey(DynamicObject bill, Map<String, String> nodeNumberMap) {
        long sourceWbsId = bill.getLong("wbs.id");
        if (sourceWbsId != 0) {
            String key = buildNodeKey(WBS_PREFIX, sourceWbsId);
            if (nodeNumberMap != null) {
                nodeNumberMap.put(key, bill.getString("wbs.number"));
            }
            return key;
        }
        long sourceProjectId = bill.getLong("project.id");
        if (sourceProjectId != 0) {
            String key = buildNodeKey(PROJECT_PREFIX, sourceProjectId);
            if (nodeNumberMap != null) {
                nodeNumberMap.put(key, bill.getString("project.number"));
            }
            return key;
        }
        return null;
    }

    /**
     * Same WBS-before-project order as the sender side, but the map here must be non-null.
     */
    private String resolveTargetKey(DynamicObject entry, Map<String, String> nodeNumberMap) {
        long targetWbsId = entry.getLong("targetwbs.id");
        if (targetWbsId != 0) {
            String key = buildNodeKey(WBS_PREFIX, targetWbsId);
            nodeNumberMap.put(key, entry.getString("targetwbs.number"));
            return key;
        }
        long targetProjectId = entry.getLong("targetproject.id");
        if (targetProjectId != 0) {
            String key = buildNodeKey(PROJECT_PREFIX, targetProjectId);
            nodeNumberMap.put(key, entry.getString("targetproject.number"));
            return key;
        }
        return null;
    }

    /**
     * Reads the aliased query columns, where wbs and project are plain ids rather than ".id"
     * paths.
     */
    private String resolveDbSourceKey(DynamicObject bill, Map<String, String> nodeNumberMap) {
        long sourceWbsId = bill.getLong("wbs");
        if (sourceWbsId != 0) {
            String key = buildNodeKey(WBS_PREFIX, sourceWbsId);
            nodeNumberMap.put(key, bill.getString("wbsnumber"));
            return key;
        }
        long sourceProjectId = bill.getLong("project");
        if (sourceProjectId != 0) {
            String key = buildNodeKey(PROJECT_PREFIX, sourceProjectId);
            nodeNumberMap.put(key, bill.getString("projectnumber"));
            return key;
        }
        return null;
    }

    private String resolveDbTargetKey(DynamicObject bill, Map<String, String> nodeNumberMap) {
        long targetWbsId = bill.getLong("targetwbs");
        if (targetWbsId != 0) {
            String key = buildNodeKey(WBS_PREFIX, targetWbsId);
            nodeNumberMap.put(key, bill.getString("targetwbsnumber"));
            return key;
        }
        long targetProjectId = bill.getLong("targetproject");
        if (targetProjectId != 0) {
            String key = buildNodeKey(PROJECT_PREFIX, targetProjectId);
            nodeNumberMap.put(key, bill.getString("targetprojectnumber"));
            return key;
        }
        return null;
    }

    // 递归DFS检测环(visited用于记录遍历过的结点，path为遍历中的路径，pathList为结果路径)
    private boolean hasLoop(String currentKey, Map<String, Set<String>> relationMap, Set<String> visited,
            Set<String> path, List<String> pathList) {
        // 如果当前key已经在路径中，说明存在环
        if (path.contains(currentKey)) {
            // 环不一定从起点开始，pathList只保留从重复结点开始的部分
            int loopStart = pathList.indexOf(currentKey);
            // The copy is needed because subList is a view backed by pathList. Clearing pathList
            // first would empty it. The result starts at the repeated node and ends with it again.
            List<String> loop = new ArrayList<>(pathList.subList(loopStart, pathList.size()));
            loop.add(currentKey);
            pathList.clear();
            pathList.addAll(loop);
            return true;
        }
        // 如果当前结点已经遍历过了，不需要再进入当前结点递归遍历
        if (visited.contains(currentKey)) {
            // A node fully explored earlier without finding a cycle cannot lead to one now,
            // because a node still on the path is caught by the check above first.
            return false;
        }
        visited.add(currentKey);
        path.add(currentKey);
        pathList.add(currentKey);

        Set<String> nextKeys = relationMap.getOrDefault(currentKey, Collections.emptySet());
        for (String nextKey : nextKeys) {
            // Returns at the first cycle found, leaving pathList holding that trimmed loop. path
            // is not unwound on this route.
            if (hasLoop(nextKey, relationMap, visited, path, pathList)) {
                return true;
            }
        }

        // 回溯：离开后移除结点
        path.remove(currentKey);
        // Removing the last element keeps pathList in step with path while backtracking.
        pathList.remove(pathList.size() - 1);
        return false;
    }
}
