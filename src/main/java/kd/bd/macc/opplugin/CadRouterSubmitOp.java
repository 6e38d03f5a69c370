/*
 * Sets up route submission in three parts: it attaches three validators, lists the header and
 * entry fields the operation loads, and stamps a sync time after the transaction. The listed keys
 * decide which properties the data entities carry. That is how CadRouterSubmitValidate can read
 * material, auxproperty, entryentity.processseq and processentry.parent, and how
 * endOperationTransaction can read synctime. In endOperationTransaction, each entity whose
 * synctime is null receives the current time, and the whole array is then written back with one
 * update call.
 */
package kd.bd.macc.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @className:CadRouterSubmitOp.java
 *
 * @description: 工艺路线提交
 */
public class CadRouterSubmitOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Each validator reports against the same entities. CadRouterSubmitValidate acts only for
        // the save and submit operate keys, so it adds no errors for any other key.
        e.addValidator(new CadRouterOpValidate());
        e.addValidator(new CadRouterSubmitValidate());
        e.addValidator(new CadBomAndRouterManuorgValidate());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        //主表字段
        e.getFieldKeys().add("createorg");
        e.getFieldKeys().add("manuorg");
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("auditor");
        e.getFieldKeys().add("audittime");
        e.getFieldKeys().add("synctime");
        e.getFieldKeys().add("canceler");
        e.getFieldKeys().add("canceltime");
        //基本信息分录字段
        e.getFieldKeys().add("createorg");
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("name");
        e.getFieldKeys().add("processtype");
        e.getFieldKeys().add("ismainprocess");
        e.getFieldKeys().add("bomversion");
        e.getFieldKeys().add("material");
        e.getFieldKeys().add("auxproperty");
        e.getFieldKeys().add("materialgroup");
        e.getFieldKeys().add("unit");
        e.getFieldKeys().add("group");
        e.getFieldKeys().add("version");
        e.getFieldKeys().add("routeversion");
        e.getFieldKeys().add("routereplace");
        //工艺信息分录字段
        e.getFieldKeys().add("entryentity.processseq");
        e.getFieldKeys().add("entryentity.processseqname");
        //工序关系子分录
        e.getFieldKeys().add("relentryentity");
        e.getFieldKeys().add("relentryentity.seqrelationseq");
        e.getFieldKeys().add("relentryentity.seqrelationparseq");
        e.getFieldKeys().add("relentryentity.transferprocessno");
        e.getFieldKeys().add("relentryentity.parallelration");
        e.getFieldKeys().add("relentryentity.turnoutprocessno");
        //主工序信息分录字段
        e.getFieldKeys().add("processentry");
        e.getFieldKeys().add("processentry.seq");
        e.getFieldKeys().add("processentry.parent");
        e.getFieldKeys().add("processentry.operationno");
        e.getFieldKeys().add("processentry.machiningtype");
        e.getFieldKeys().add("processentry.purchaseorg");
        e.getFieldKeys().add("processentry.productionorg");
        e.getFieldKeys().add("processentry.workcenter");
        e.getFieldKeys().add("processentry.productionworkshop");
        e.getFieldKeys().add("processentry.operation");
        e.getFieldKeys().add("processentry.oprctrlstrategy");
        e.getFieldKeys().add("processentry.upperratio");
        e.getFieldKeys().add("processentry.floorratio");
        e.getFieldKeys().add("processentry.basebatchqty");
        e.getFieldKeys().add("processentry.headqty");
        e.getFieldKeys().add("processentry.headunit");
        e.getFieldKeys().add("processentry.operationqty");
        e.getFieldKeys().add("processentry.operationunit");
        e.getFieldKeys().add("processentry.issplit");
        e.getFieldKeys().add("processentry.splitqty");
        e.getFieldKeys().add("processentry.minworktime");
        e.getFieldKeys().add("processentry.isprocessoverlap");
        e.getFieldKeys().add("processentry.minoverlaptime");
        e.getFieldKeys().add("processentry.overlapqty");
        e.getFieldKeys().add("processentry.settlementunit");
        e.getFieldKeys().add("processentry.settlementcoefficient");
        e.getFieldKeys().add("processentry.supplier");
        e.getFieldKeys().add("processentry.entrymaterial");
        e.getFieldKeys().add("processentry.storagepoint");
        //主工序資源分錄
        e.getFieldKeys().add("subentryentity");
        e.getFieldKeys().add("subentryentity.resource");
        //工序要素分录字段
        e.getFieldKeys().add("actentryentity");
        e.getFieldKeys().add("actentryentity.processstage");
        e.getFieldKeys().add("actentryentity.standardformula");
        e.getFieldKeys().add("actentryentity.standardformula1");
        e.getFieldKeys().add("actentryentity.baseqty");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Every entity in the array is visited and later updated, even one whose synctime is
        // already set.
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // Example: on a first submit synctime is null and gets TimeServiceHelper.now(). On a
            // later submit the stored time, loaded through the synctime key above, is found
            // non-null and is left as it is.
            if (dataEntity.get("synctime") == null) {
                dataEntity.set("synctime", TimeServiceHelper.now());
            }
        }
        //写入同步时间，如果已存在，则保留原有值，仅新增时间值。
        SaveServiceHelper.update(dataEntities);
    }
}
