/*
 * Abstract base for the carry-over cost rule operations. It adds the rule's header and entry field
 * keys to the operation's field list. The audit, save and submit subclasses inherit this and
 * register their own validators.
 */
package kd.bd.macc.opplugin.projectcost;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 费用结转规则操作插件
 * 
 * 功能说明：
 * 1. 在准备操作之前添加需要的字段列表
 * 2. 包括字段：单据头字段、分录字段
 * 
 * 
 */
public abstract class CarryOverCostRuleOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        
        // 将所需的字段名添加到字段列表中
        List<String> fieldKeys = e.getFieldKeys();
        // The validators read carrymode from the header. From each row of entryentity they read
        // carrytype, targetproject, targetwbs, asset, accountview, carryrate and carryvalue, so
        // those keys must stay in this list.
        fieldKeys.add("billno");           // 单号
        fieldKeys.add("org");              // 组织字段
        fieldKeys.add("costaccount");      // 成本账户字段
        fieldKeys.add("carrymode");        // 结转方式字段
        fieldKeys.add("project");          // 工程项目
        fieldKeys.add("wbs");              // WBS
        fieldKeys.add("carrytype");        // 结转类型
        fieldKeys.add("targetproject");    // 结转项目
        fieldKeys.add("targetwbs");        // 结转WBS
        fieldKeys.add("accountview");      // 科目
        fieldKeys.add("assetcategory");    // 资产类别
        fieldKeys.add("asset");            // 资产
        fieldKeys.add("carryrate");        // 结转比例
        fieldKeys.add("carryvalue");       // 结转权重
        fieldKeys.add("entryentity");      // 分录实体
    }
}
