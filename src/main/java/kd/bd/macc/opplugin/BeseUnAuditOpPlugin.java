/*
 * After an "unaudit" operation's transaction ends, clears auditor, auditor_id and auditdate on
 * every entity and saves the array; the exact, case-sensitive key match means any other operation
 * passes through unchanged.
 */
package kd.bd.macc.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BeseUnAuditOpPlugin extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("auditor");
		fieldKeys.add("auditdate");
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		if ("unaudit".equals(e.getOperationKey())) {
			for (DynamicObject data : dataEntities) {
				data.set("auditor", null);
				data.set("auditor_id", null);
				data.set("auditdate", null);
			}
			// One save for the whole batch, made even when the array holds no entities.
			SaveServiceHelper.save(dataEntities);
		}
	}

}
