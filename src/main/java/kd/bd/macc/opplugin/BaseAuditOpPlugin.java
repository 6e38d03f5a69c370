/*
 * After an "audit" operation's transaction ends, puts the current user id into auditor and
 * auditor_id and the server time into auditdate on every entity, then saves the array.
 * onPreparePropertys makes sure both audit fields are loaded.
 */
package kd.bd.macc.opplugin;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BaseAuditOpPlugin extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("auditor");
		fieldKeys.add("auditdate");
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		// The key match is exact and case-sensitive; any other operation leaves the entities
		// unchanged and unsaved.
		if ("audit".equals(e.getOperationKey())) {
			for (DynamicObject data : dataEntities) {
				data.set("auditor", RequestContext.get().getUserId());
				data.set("auditor_id", RequestContext.get().getUserId());
				data.set("auditdate", TimeServiceHelper.now());
			}
			// The stamped values are persisted by this separate save, one call for the whole
			// array.
			SaveServiceHelper.save(dataEntities);
		}
	}

}
