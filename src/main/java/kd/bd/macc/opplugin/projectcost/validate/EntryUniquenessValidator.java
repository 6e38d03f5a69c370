/*
 * Flags entry rows of a carry-over cost rule that repeat an earlier row's target within the same
 * bill. buildUniqueKey turns each row into a string made from its carry type and the ids it
 * targets. validate keeps the keys seen so far in a per-bill set and reports every later row whose
 * key is already there.
 */
package kd.bd.macc.opplugin.projectcost.validate;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 分录唯一性校验器
 * 
 * 功能说明：
 * 1. 校验分录唯一性,同一个分录字段内,要求结转WBS、结转资产、结转科目不允许出现相同的分录
 * 2. 防止重复分录，确保分录数据的唯一性
 * 
 */
public class EntryUniquenessValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 遍历所有数据实体
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            // The seen set is created anew for each bill, so equal rows in two different bills are
            // not compared.
            DynamicObject bill = dataEntity.getDataEntity();
            // 获取分录集合
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
            
            // 用于存储已处理的分录键值，格式为：类型:targetproject.id:targetwbs.id 或 类型:asset.id 或 类型:accountview.id
            Set<String> seenKeys = new HashSet<>();
            
            // 遍历分录集合，逐行校验唯一性
            for (int i = 0; i < entries.size(); i++) {
                // The first row with a key is kept and each later one is reported. If rows 1 and 3
                // both give WBS:1001:2001, only row 3 gets a message.
                DynamicObject entry = entries.get(i);
                
                // 根据不同的结转类型构建不同的唯一键：
                // WBS模式：结转类型(WBS) + 结转项目ID + 结转WBS ID
                // 资产模式：结转类型(ASSETCATEGORY) + 结转资产ID
                // 科目模式：结转类型(ACCOUNTVIEW) + 结转科目ID
                String key = buildUniqueKey(entry);
                
                // 跳过无效分录（无法构建唯一键时）
                if (key == null) {
                    // Rows with no carry type, or an unknown one, take no part in the check.
                    continue;
                }
                
                // 检查是否重复
                if (seenKeys.contains(key)) {
                    // 重复分录，添加错误消息
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("费用结转规则第%s行与其他行重复。", "EntryUniquenessValidator_0", "bd-macc-opplugin"), i + 1));
                } else {
                    // 记录已处理的键
                    seenKeys.add(key);
                }
            }
        }
    }

    /**
     * 构建分录唯一键
     * 根据不同的结转类型构建不同的唯一键
     * 
     * @param entry 分录对象
     * @return 唯一键字符串，格式：类型:id1:id2...
     */
    private String buildUniqueKey(DynamicObject entry) {
        // 获取结转类型：WBS(结转WBS)、ASSETCATEGORY(结转资产)、ACCOUNTVIEW(结转科目)
        String carryType = entry.getString("carrytype");
        
        if (carryType == null) {
            return null;
        }
        
        switch (carryType) {
            // The type prefix keeps the kinds apart: asset 5 gives ASSETCATEGORY:5 and account 5
            // gives ACCOUNTVIEW:5, so they never collide.
            case "WBS":
                // 结转WBS模式：唯一键 = 结转类型 + 结转项目ID + 结转WBS ID
                return "WBS:" + entry.getLong("targetproject.id") + ":" + entry.getLong("targetwbs.id");
                
            case "ASSETCATEGORY":
                // 结转资产模式：唯一键 = 结转类型 + 结转资产ID
                return "ASSETCATEGORY:" + entry.getLong("asset.id");
                
            case "ACCOUNTVIEW":
                // 结转科目模式：唯一键 = 结转类型 + 结转科目ID
                return "ACCOUNTVIEW:" + entry.getLong("accountview.id");
                
            // Returning null makes validate skip the row.
            default:
                // 无效的结转类型，不返回唯一键
                return null;
        }
    }
}
