/*
 * Registers three validators for BOM operations and, before the transaction, stamps audit data and
 * fills key columns. onPreparePropertys lists the header, co-product, component, quantity and
 * setup entry fields to load. beforeExecuteOperationTransaction stamps sync time, audit date and
 * auditor on each BOM with status "C" and no audit date. For each BOM with an empty keycol it
 * builds key columns through CalcKeyHelper from material master id, auxiliary property id and
 * configured code for the header and each copentry and entry row, caching results across the
 * batch.
 */
package kd.bd.macc.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bd.macc.common.helper.CalcKeyHelper;
import kd.bd.macc.common.utils.CadEmptyUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

public class CadBomOpPlugin extends AbstractOperationServicePlugIn {
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// Added in this order: BOM checks, submit checks, then the creating/manufacturing org
		// check from CadBomAndRouterManuorgValidate.
		e.addValidator(new CadBomOpValidate());
		e.addValidator(new CadBomSubmitValidate());
		//BOM与工艺生产组织校验
		e.addValidator(new CadBomAndRouterManuorgValidate());
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Header fields; the prefixed keys that follow belong to the copentry, entry, qtyentry and
		// setupentry rows.
		e.getFieldKeys().add("id");
		e.getFieldKeys().add("org");
		e.getFieldKeys().add("createorg");
		e.getFieldKeys().add("manuorg");
		e.getFieldKeys().add("number");
		e.getFieldKeys().add("status");
		e.getFieldKeys().add("auditdate");
		e.getFieldKeys().add("auditor");
		e.getFieldKeys().add("synctime");
		e.getFieldKeys().add("enable");
		e.getFieldKeys().add("type");
		e.getFieldKeys().add("group");
		e.getFieldKeys().add("ctrlstrategy");
		e.getFieldKeys().add("iscoproduct");
		e.getFieldKeys().add("yieldrate");
		e.getFieldKeys().add("material");
		e.getFieldKeys().add("version");
		e.getFieldKeys().add("replaceno");
		e.getFieldKeys().add("auxproperty");
		e.getFieldKeys().add("synctime");
		e.getFieldKeys().add("configuredcode");
		e.getFieldKeys().add("keycol");
		
		// Co-product row fields, including copentrykeycol, written below.
		e.getFieldKeys().add("copentrytype");
		e.getFieldKeys().add("copentrymaterial");
		e.getFieldKeys().add("copentryunit");
		e.getFieldKeys().add("copentryqty");
		e.getFieldKeys().add("copentryoperation");
		e.getFieldKeys().add("copentryvaliddate");
		e.getFieldKeys().add("copentryinvaliddate");
		e.getFieldKeys().add("copentryversion");
		e.getFieldKeys().add("copentryauxproperty");
		e.getFieldKeys().add("copentrykeycol");
		
		// Component row fields; entryconfiguredcode is read only on rows that have that property.
		e.getFieldKeys().add("entrytype");
		e.getFieldKeys().add("entrymaterial");
		e.getFieldKeys().add("entryunit");
		e.getFieldKeys().add("entryversion");
		e.getFieldKeys().add("entryqtytype");
		e.getFieldKeys().add("entryconfiguredcode");
		e.getFieldKeys().add("entryqtynumerator");
		e.getFieldKeys().add("entryqtydenominator");//分母
		e.getFieldKeys().add("entryfixscrap");//固定损耗
		e.getFieldKeys().add("entryscraprate");//变动损耗率
		e.getFieldKeys().add("entryvaliddate");
		e.getFieldKeys().add("entryinvaliddate");
		e.getFieldKeys().add("entryauxproperty");
		e.getFieldKeys().add("entryqty");
		e.getFieldKeys().add("entrykeycol");
		
		// Quantity and setup row fields are loaded here but not read or written by this class.
		e.getFieldKeys().add("qtyentrybatchstartqty");
		e.getFieldKeys().add("qtyentrybatchendqty");
		e.getFieldKeys().add("qtyentryqtynumerator");//用量
		e.getFieldKeys().add("qtyentryqtydenominator");//分母
		e.getFieldKeys().add("qtyentryfixscrap");
		e.getFieldKeys().add("qtyentryscraprate");
		e.getFieldKeys().add("qtyentryisstepfix");
	
		e.getFieldKeys().add("setupentrysetuplocation");
		e.getFieldKeys().add("setupentryqty");
		
	}
	
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		// Maps "material@aux@config" text to its computed keycol and is shared by headers and rows
		// of every BOM in the call, so each distinct triple reaches CalcKeyHelper only once.
		Map<String, String> matKeyColMap = new HashMap<>(16);
		for(DynamicObject dataEntity : dataEntities) {
			// Only status "C" with an empty audit date is stamped, so an already-audited BOM keeps
			// its first audit date and auditor.
			if ("C".equals(dataEntity.getString("status")) && dataEntity.get("auditdate") == null) {
				dataEntity.set("synctime", new Date());
				dataEntity.set("auditdate", new Date());
				// The auditor is set through its auditor_id column from the current request
				// context.
				dataEntity.set("auditor_id", RequestContext.getOrCreate().getCurrUserId());							
			}
			String keycol = dataEntity.getString("keycol");
			// The whole key block, row keys included, runs only when the header keycol is empty; a
			// BOM that already has one keeps its row keys as they are.
			if(CadEmptyUtils.isEmpty(keycol) ) {
				Long materialId = 0L;
				// The field may hold a loaded object or a raw value; for an object its masterid is
				// used rather than its own id.
				if(dataEntity.get("material") instanceof DynamicObject) {
					materialId = dataEntity.getLong("material.masterid"); 
				}else {
					materialId = dataEntity.getLong("material");
				}
				Long auxptyId = 0L;
				// Aux property and configured code take the object's id when loaded.
				if(dataEntity.get("auxproperty") instanceof DynamicObject) {
					auxptyId = dataEntity.getLong("auxproperty.id"); 
				}else {
					auxptyId = dataEntity.getLong("auxproperty");
				}
				Long configuredcode = 0L;
				if(dataEntity.get("configuredcode") instanceof DynamicObject) {
					configuredcode = dataEntity.getLong("configuredcode.id"); 
				}else {
					configuredcode = dataEntity.getLong("configuredcode");
				}
				// E.g. material 1001, aux 5 and configured code 0 give "1001@5@0"; two BOMs with
				// that triple share one computed keycol.
				String key = materialId + "@" + auxptyId+"@"+configuredcode ;
				if(matKeyColMap.containsKey(key)) {
					dataEntity.set("keycol", matKeyColMap.get(key));
				}else {
					Map<String, Object> keycolMap= new HashMap<>(16);
					keycolMap.put("material", materialId);
					keycolMap.put("auxproperty", auxptyId);
					keycolMap.put("configuredcode", configuredcode);
					// A new key is computed, written and cached so later matches reuse it.
					String keyCol = CalcKeyHelper.getCalcKey(keycolMap, new ArrayList<>(), true).getKeycol();
					dataEntity.set("keycol", keyCol);
					matKeyColMap.put(key, keyCol);
				}
				
				// Co-product rows take material and aux from the row but keep the header's
				// configuredcode.
				DynamicObjectCollection copentry = dataEntity.getDynamicObjectCollection("copentry");			
				for(DynamicObject dynamicObject : copentry) {
					materialId = 0L;
					if(dynamicObject.get("copentrymaterial") instanceof DynamicObject) {
						materialId = dynamicObject.getLong("copentrymaterial.masterid"); 
					}else {
						materialId = dynamicObject.getLong("copentrymaterial");
					}
					auxptyId = 0L;
					if(dynamicObject.get("copentryauxproperty") instanceof DynamicObject) {
						auxptyId = dynamicObject.getLong("copentryauxproperty.id"); 
					}else {
						auxptyId = dynamicObject.getLong("copentryauxproperty");
					}
					// A co-product matching the header's triple gets the header's keycol straight
					// from the cache.
					key = materialId + "@" + auxptyId+"@"+configuredcode;
					if(matKeyColMap.containsKey(key)) {
						dynamicObject.set("copentrykeycol", matKeyColMap.get(key));
					}else {
						Map<String, Object> keycolMap= new HashMap<>(16);
						keycolMap.put("material", materialId);
						keycolMap.put("auxproperty", auxptyId);
						keycolMap.put("configuredcode", configuredcode);
						String keyCol = CalcKeyHelper.getCalcKey(keycolMap, new ArrayList<>(), true).getKeycol();
						dynamicObject.set("copentrykeycol", keyCol);
						matKeyColMap.put(key, keyCol);
					}
				}
				
				DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("entry");			
				for(DynamicObject dynamicObject : entry) {
					materialId = 0L;
					if(dynamicObject.get("entrymaterial") instanceof DynamicObject) {
						materialId = dynamicObject.getLong("entrymaterial.masterid"); 
					}else {
						materialId = dynamicObject.getLong("entrymaterial");
					}
					auxptyId = 0L;
					if(dynamicObject.get("entryauxproperty") instanceof DynamicObject) {
						auxptyId = dynamicObject.getLong("entryauxproperty.id"); 
					}else {
						auxptyId = dynamicObject.getLong("entryauxproperty");
					}
					
					// Unlike co-product rows, configured code is reset to 0 and taken from the row
					// only if it has entryconfiguredcode; e.g. header config 7 with a row lacking
					// the property gives material 2002, aux 3 the key "2002@3@0".
					configuredcode = 0L;
					if(dynamicObject.containsProperty("entryconfiguredcode")) {
						if(dynamicObject.get("entryconfiguredcode") instanceof DynamicObject) {
							configuredcode = dynamicObject.getLong("entryconfiguredcode.id"); 
						}else {
							configuredcode = dynamicObject.getLong("entryconfiguredcode");
						}
					}
					key = materialId + "@" + auxptyId+"@"+configuredcode;
					if(matKeyColMap.containsKey(key)) {
						dynamicObject.set("entrykeycol", matKeyColMap.get(key));
					}else {
						Map<String, Object> keycolMap= new HashMap<>(16);
						keycolMap.put("material", materialId);
						keycolMap.put("auxproperty", auxptyId);
						keycolMap.put("configuredcode", configuredcode);
						String keyCol = CalcKeyHelper.getCalcKey(keycolMap, new ArrayList<>(), true).getKeycol();
						dynamicObject.set("entrykeycol", keyCol);
						matKeyColMap.put(key, keyCol);
					}
				}
			}
		}
	}

	
	private void setAuditTime(DynamicObject dataEntity) {
	}

}
