/*
 * Stamps or clears the audit, enable and disable fields on each entity before the operation's
 * transaction runs, chosen by the operation key. onPreparePropertys asks for all nine candidate
 * fields so they are loaded, and beforeExecuteOperationTransaction then writes the current user
 * and one timestamp shared by the whole batch. Entity metadata is looked up once from the first
 * entity's type and used for every entity in the call. Where a standard field is missing, the
 * alternative names audittime, canceler and canceltime are used instead.
 */
package kd.bd.macc.opplugin;

import java.util.Date;
import java.util.List;

import kd.bd.macc.common.utils.CadEmptyUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 描述:<br>
 * 审核\反审核\启用\禁用时处理审核人、审核日期、启用人、启用日期、禁用人、禁用日期等字段值
 *
 */
public class AuditUnauditEnableDisableOp extends AbstractOperationServicePlugIn
{
    
    /** AUDIT */
    public static final String OPERATION_AUDIT = "audit";
    
    /** UNAUDIT */
    public static final String OPERATION_UNAUDIT = "unaudit";
    
    /** ENABLE */
    public static final String OPERATION_ENABLE = "enable";
    
    /** DISABLE */
    public static final String OPERATION_DISABLE = "disable";
    
    /**
     * Property keys written by this plugin; the alternative names audittime, canceler and
     * canceltime appear as literals and are used only where these keys don't exist on the entity.
     */
    public static final String PROP_AUDITOR =  "auditor";
    public static final String PROP_AUDITDATE = "auditdate";
    public static final String PROP_ENABLEUSER = "enableuser";
    public static final String PROP_ENABLEDATE = "enabledate";
    public static final String PROP_DISABLEUSER = "disableuser";
    public static final String PROP_DISABLEDATE = "disabledate";
    
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs event) {
		super.beforeExecuteOperationTransaction(event);
		String opKey = event.getOperationKey();
		DynamicObject[] dataDOs = event.getDataEntities();
		RequestContext rc = RequestContext.get();
		// The user is loaded once per call with only masterid, number and name, and that one
		// object is assigned to every entity's user fields.
		DynamicObject userDO = BusinessDataServiceHelper.loadSingle(rc.getCurrUserId(),
				"bos_user", "masterid, number, name");
		// A single Date for the batch, so every entity in the call gets the identical timestamp.
		Date curDate = new Date();
		MainEntityType entityType = null;
		// A null or empty array returns before any write; otherwise the first entity's type name
		// drives the metadata lookup for all entities.
		if (!CadEmptyUtils.isEmpty(dataDOs)) {
			String entityName = dataDOs[0].getDynamicObjectType().getName();
			entityType = EntityMetadataCache.getDataEntityType(entityName);
		} else {
			return;
		}
		// Without metadata the findProperty checks below cannot run, so nothing is changed.
		if (entityType == null) {
			return;
		}
		for (DynamicObject dataDO : dataDOs) {
			// Keys are compared ignoring case, so "Audit" matches; any key other than the four
			// constants leaves the entity untouched.
			if (opKey.equalsIgnoreCase(OPERATION_AUDIT)) {
				// Unlike the date, auditor is written without a metadata check.
				dataDO.set(PROP_AUDITOR, userDO);
				// auditdate is preferred; audittime is written only when auditdate is absent,
				// never both.
				if (entityType.findProperty(PROP_AUDITDATE) != null) {
					dataDO.set(PROP_AUDITDATE, curDate);
				} else if (entityType.findProperty("audittime") != null) {
					dataDO.set("audittime", curDate);
				}
			} else if (opKey.equalsIgnoreCase(OPERATION_UNAUDIT)) {
				// Unaudit clears the same fields that audit fills, picked in the same fallback
				// order.
				dataDO.set(PROP_AUDITOR, null);
				if (entityType.findProperty(PROP_AUDITDATE) != null) {
					dataDO.set(PROP_AUDITDATE, null);
				} else if (entityType.findProperty("audittime") != null) {
					dataDO.set("audittime", null);
				}
			} else if (opKey.equalsIgnoreCase(OPERATION_ENABLE)) {
				// Enable records who enabled and when, then clears any earlier disable stamp,
				// using canceler and canceltime when disableuser and disabledate are absent.
				if (entityType.findProperty(PROP_ENABLEUSER) != null) {
					dataDO.set(PROP_ENABLEUSER, userDO);
				}
				if (entityType.findProperty(PROP_ENABLEDATE) != null) {
					dataDO.set(PROP_ENABLEDATE, curDate);
				}
				if (entityType.findProperty(PROP_DISABLEUSER) != null) {
					dataDO.set(PROP_DISABLEUSER, null);
				} else if (entityType.findProperty("canceler") != null) {
					dataDO.set("canceler", null);
				}
				if (entityType.findProperty(PROP_DISABLEDATE) != null) {
					dataDO.set(PROP_DISABLEDATE, null);
				} else if (entityType.findProperty("canceltime") != null) {
					dataDO.set("canceltime", null);
				}
			} else if (opKey.equalsIgnoreCase(OPERATION_DISABLE)) {
				// Disable is the reverse of enable: the enable pair is cleared and the disable
				// pair, or its canceler/canceltime fallback, is filled.
				if (entityType.findProperty(PROP_ENABLEUSER) != null) {
					dataDO.set(PROP_ENABLEUSER, null);
				}
				if (entityType.findProperty(PROP_ENABLEDATE) != null) {
					dataDO.set(PROP_ENABLEDATE, null);
				}
				if (entityType.findProperty(PROP_DISABLEUSER) != null) {
					dataDO.set(PROP_DISABLEUSER, userDO);
				} else if (entityType.findProperty("canceler") != null) {
					dataDO.set("canceler", userDO);
				}
				if (entityType.findProperty(PROP_DISABLEDATE) != null) {
					dataDO.set(PROP_DISABLEDATE, curDate);
				} else if (entityType.findProperty("canceltime") != null) {
					dataDO.set("canceltime", curDate);
				}
			}
		}
    }
    
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs event)
    {
        // Standard and fallback keys are all requested, so whichever of them the entity has are
        // loaded before beforeExecuteOperationTransaction reads or writes them.
        List fieldKeysList = event.getFieldKeys();
        fieldKeysList.add(PROP_AUDITOR);
        fieldKeysList.add(PROP_AUDITDATE);
        fieldKeysList.add(PROP_ENABLEUSER);
        fieldKeysList.add(PROP_ENABLEDATE);
        fieldKeysList.add(PROP_DISABLEUSER);
        fieldKeysList.add(PROP_DISABLEDATE);
        fieldKeysList.add("audittime");
        fieldKeysList.add("canceler");
        fieldKeysList.add("canceltime");
        event.setFieldKeys(fieldKeysList);
    }
    
}
