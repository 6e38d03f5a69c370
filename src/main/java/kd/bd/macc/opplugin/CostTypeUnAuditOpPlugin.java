/*
 * Stops a cost type from being unaudited while other data still uses it. When the operation adds
 * its validators, one is registered that looks at each record in the batch. It builds a filter
 * matching a "costtype" field to the record's id and checks seven entity tables with
 * QueryServiceHelper.exists. Each table that has a match adds its own localized error message to
 * that record.
 */
package kd.bd.macc.opplugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本类型反审核插件:
 * 被引用不可反审核
 * */
public class CostTypeUnAuditOpPlugin extends AbstractOperationServicePlugIn {
    /**
     * Entity keys checked by the validator. Each one is queried with the same costtype filter, so
     * a new referencing table needs both a constant here and its own exists block below.
     */
    private static final String FORM_CAD_SUBELEMENT_MATERIAL = "cad_subelement_material";// 成本子要素与物料对应表
    private static final String FORM_CAD_OUTSOURCEPRICE = "cad_outsourceprice";// 产品委外标准价目表
    private static final String FORM_CAD_PURPRICES = "cad_purprices";// 产品采购标准价目表
    private static final String FORM_CAD_RESOURCERATE = "cad_resourcerate";//资源标准工时费率表
    private static final String FORM_CAD_BOMSETTING = "cad_bomsetting";
    private static final String FORM_CAD_ROUTERSETTING = "cad_routersetting";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Calling the base first keeps any validators it registers alongside the reference check.
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // The checks do not stop at the first match, so a cost type used by three tables
                // gets three separate messages.
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    Long costTypeId = (Long) dataEntity.getValue("id");
                    // One filter object is built per record and reused for all seven exists
                    // queries.
                    QFilter qfCostType = new QFilter("costtype", "=", costTypeId);
                    // Material cost info is checked first and is named by a literal key instead of
                    // a constant.
                    if (QueryServiceHelper.exists("cad_matcostinfo", new QFilter[]{qfCostType})) {//  物料成本信息
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("“物料成本信息”已引用该成本类型，不能反审核。", "CostTypeUnAuditOpPlugin_5", "bd-macc-opplugin"));
                    }
                    if (QueryServiceHelper.exists(FORM_CAD_SUBELEMENT_MATERIAL, new QFilter[]{qfCostType})) {// 成本子要素与物料对应表
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("“成本子要素与物料对应表”已引用该成本类型，不能反审核。", "CostTypeUnAuditOpPlugin_6", "bd-macc-opplugin"));
                    }
                    if (QueryServiceHelper.exists(FORM_CAD_OUTSOURCEPRICE, new QFilter[]{qfCostType})) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("“产品委外标准价目表”已引用该成本类型，不能反审核。", "CostTypeUnAuditOpPlugin_7", "bd-macc-opplugin"));
                    }
                    if (QueryServiceHelper.exists(FORM_CAD_PURPRICES, new QFilter[]{qfCostType})) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("“产品采购标准价目表”已引用该成本类型，不能反审核。", "CostTypeUnAuditOpPlugin_10", "bd-macc-opplugin"));
                    }
                    if (QueryServiceHelper.exists(FORM_CAD_RESOURCERATE, new QFilter[]{qfCostType})) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("“资源标准工时费率表”已引用该成本类型，不能反审核。", "CostTypeUnAuditOpPlugin_8", "bd-macc-opplugin"));
                    }
                    // The BOM and routing setting checks follow the same pattern, each with its
                    // own message resource key.
                    if (QueryServiceHelper.exists(FORM_CAD_BOMSETTING, new QFilter[]{qfCostType})) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("“成本BOM设置”已引用该成本类型，不能反审核。", "CostTypeUnAuditOpPlugin_11", "bd-macc-opplugin"));
                    }
                    if (QueryServiceHelper.exists(FORM_CAD_ROUTERSETTING, new QFilter[]{qfCostType})) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("“成本工艺路线设置”已引用该成本类型，不能反审核。", "CostTypeUnAuditOpPlugin_9", "bd-macc-opplugin"));
                    }
                }
            }
        });
    }
}
