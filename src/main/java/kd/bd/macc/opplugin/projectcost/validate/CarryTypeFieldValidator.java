/*
 * Checks each entry row of a carry-over cost rule for the reference its carry type needs. WBS
 * needs a target project, plus a target WBS when that project has WBS records; ASSETCATEGORY needs
 * an asset; ACCOUNTVIEW needs an account. validate first calls collectProjectIdsWithoutWbs once
 * for the whole batch, which queries bd_wbs for every WBS-type target project. It then walks the
 * bills and uses that set to decide whether an empty target WBS is allowed. Each bill yields at
 * most one message, for its first failing row.
 */
package kd.bd.macc.opplugin.projectcost.validate;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 结转类型必填字段校验器
 * 
 * 功能说明：
 * 1. 校验结转类型必填字段，根据结转类型校验必填字段并支持多语言
 * 2. 按结转类型分组校验：结转WBS、结转资产、结转科目
 * 3. 当结转类型为WBS时，结转项目必填；结转项目存在WBS时，结转WBS必填
 * 4. 当结转类型为固定资产时，结转资产编码必填
 * 5. 当结转类型为科目时，结转科目必填
 * 
 */
public class CarryTypeFieldValidator extends AbstractValidator {

    /**
     * Builds the project set once, before any bill is checked, so the whole batch costs one bd_wbs
     * query. The set holds only the target project ids of WBS rows that no bd_wbs record points
     * to.
     */
    @Override
    public void validate() {
        // 预查询：收集没有WBS的结转项目ID，避免在循环中进行SQL查询导致性能问题
        Set<Long> projectIdSet = collectProjectIdsWithoutWbs();
        
        // This label lets the checks below abandon the current bill and move on to the next one.
        bills:
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
            
            // 遍历分录集合，逐行校验
            for (int i = 0; i < entries.size(); i++) {
                DynamicObject entry = entries.get(i);
                // 获取结转类型：WBS(结转WBS)、ASSETCATEGORY(结转资产编码)、ACCOUNTVIEW(结转科目)
                String carryType = entry.getString("carrytype");
                
                // 校验结转类型必填
                if (carryType == null || carryType.isEmpty()) {
                    // Null and empty strings both fail here. Row numbers in messages are 1-based.
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("费用结转规则第%s行结转类型不能为空。", "CarryTypeFieldValidator_0", "bd-macc-opplugin"), i + 1));
                    // After a bill's first error its further rows are not checked, and the next
                    // bill is. The other continues below behave the same way.
                    continue bills;
                }

                // 根据结转类型校验相应的必填字段
                switch (carryType) {
                    // Only these three exact values are checked. Any other carrytype string
                    // matches no case, and the row passes.
                    case "WBS":
                        // 结转WBS模式：校验结转项目和结转WBS字段
                        DynamicObject targetProject = entry.getDynamicObject("targetproject");
                        DynamicObject targetWbs = entry.getDynamicObject("targetwbs");
                        
                        // 校验结转项目必填
                        if (targetProject == null || targetProject.getLong("id") == 0) {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("费用结转规则第%s行结转类型为WBS时，结转项目不能为空。", "CarryTypeFieldValidator_1", "bd-macc-opplugin"), i + 1));
                            continue bills;
                        }
                        // 校验结转WBS：如果结转WBS为空，需要判断结转项目是否有WBS
                        if (targetWbs == null || targetWbs.getLong("id") == 0) {
                            // 如果结转项目存在WBS，则不允许结转WBS为空
                            if (!projectIdSet.contains(targetProject.getLong("id"))) {
                                // This line is reached only with a non-empty targetProject,
                                // because the earlier check leaves the bill otherwise. Example:
                                // project 1001 has no bd_wbs rows and stays in the set, so an
                                // empty target WBS passes. Project 1002 has a bd_wbs row, so it
                                // was removed from the set and fails here.
                                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("费用结转规则第%s行结转类型为WBS时，结转WBS不能为空。", "CarryTypeFieldValidator_2", "bd-macc-opplugin"), i + 1));
                                continue bills;
                            }
                        }
                        break;

                    // For this type the row must name an asset; the assetcategory field is not
                    // read.
                    case "ASSETCATEGORY":
                        // 结转资产模式：校验结转资产编码字段
                        DynamicObject asset = entry.getDynamicObject("asset");
                        if (asset == null || asset.getLong("id") == 0) {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("费用结转规则第%s行结转类型为固定资产时，结转资产编码不能为空。", "CarryTypeFieldValidator_3", "bd-macc-opplugin"), i + 1));
                            continue bills;
                        }
                        break;

                    // A null reference, or one whose id is 0, counts as empty, as in the other
                    // cases.
                    case "ACCOUNTVIEW":
                        // 结转科目模式：校验结转科目字段
                        DynamicObject accountView = entry.getDynamicObject("accountview");
                        
                        // 校验结转科目必填
                        if (accountView == null || accountView.getLong("id") == 0) {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("费用结转规则第%s行结转类型为科目时，结转科目不能为空。", "CarryTypeFieldValidator_4", "bd-macc-opplugin"), i + 1));
                            continue bills;
                        }
                        break;
                }
            }
        }
    }
    
    /**
     * 收集所有没有WBS的结转项目ID
     * 批量查询所有结转项目的WBS信息，避免在循环中进行SQL查询
     * 
     * @return Set 包含所有没有WBS的项目ID
     */
    private Set<Long> collectProjectIdsWithoutWbs() {
        // 第一步：收集所有结转类型为WBS的结转项目ID
        Set<Long> allProjectIds = new HashSet<>();
        // Uses the same selection as validate: only rows whose carrytype is exactly WBS and whose
        // target project has a non-zero id.
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            DynamicObjectCollection entries = dynamicObject.getDynamicObjectCollection("entryentity");
            
            for (DynamicObject entry : entries) {
                String carryType = entry.getString("carrytype");
                if ("WBS".equals(carryType)) {
                    DynamicObject targetProject = entry.getDynamicObject("targetproject");
                    if (targetProject != null && targetProject.getLong("id") != 0) {
                        allProjectIds.add(targetProject.getLong("id"));
                    }
                }
            }
        }
        
        // If no WBS row has a target project, validate never reaches its contains call, so an
        // empty set is returned without a query.
        if (allProjectIds.isEmpty()) {
            return new HashSet<>();
        }
        
        // 第二步：批量查询这些项目的WBS信息，找出有WBS的项目
        Set<Long> projectIdsWithWbs = new HashSet<>();
        QFilter projectFilter = new QFilter("project", "in", allProjectIds);
        // Each bd_wbs record yields its project id. Several WBS for one project collapse into a
        // single set entry.
        DynamicObjectCollection wbsRecords = QueryServiceHelper.query(
            "bd_wbs",
            "project",
            projectFilter.toArray()
        );
        
        // 提取有WBS的项目ID
        for (DynamicObject wbsRecord : wbsRecords) {
            projectIdsWithWbs.add(wbsRecord.getLong("project"));
        }
        
        // 第三步：返回没有WBS的项目ID集合（待查询的项目ID集合 - 已有WBS的项目ID集合）
        allProjectIds.removeAll(projectIdsWithWbs);
        // The collected set itself is trimmed and returned; for example, {1001, 1002} minus {1002}
        // leaves {1001}.
        return allProjectIds;
    }
}
