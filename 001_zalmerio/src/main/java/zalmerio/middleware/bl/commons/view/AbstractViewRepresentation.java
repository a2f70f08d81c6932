/*
 * Base for view builders that turn a model object into a view driven by a ModelConfiguration,
 * which is looked up lazily by key and kept in a field once found. Field descriptors
 * (ObjectFieldInfo) are built from headers or name maps, renamed through the configuration, then
 * bound to getter methods found by reflection on a sample object, and values are later read
 * through those methods. Item, table and double-click actions are read from the configuration,
 * filtered by the user's security and by visibility, and cached on first use. Callers must set
 * modelConfKey (or modelConfig) and userData before asking for actions.
 */
package zalmerio.middleware.bl.commons.view;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.middleware.bl.commons.UserData;
import zalmerio.middleware.bl.commons.configuration.Action;
import zalmerio.middleware.bl.commons.configuration.ActionGroup;
import zalmerio.middleware.bl.commons.configuration.CellPrefs;
import zalmerio.middleware.bl.commons.configuration.Header;
import zalmerio.middleware.bl.commons.configuration.ModelConfiguration;
import zalmerio.middleware.bl.commons.configuration.ModelConfigurationManager;
import zalmerio.middleware.bl.commons.util.BEUtil;
import zalmerio.middleware.bl.commons.view.common.ActionSupport;
import zalmerio.middleware.bl.commons.view.common.ObjectFieldInfo;
import zalmerio.middleware.bl.commons.view.common.SupportedActionTypeHandler;
import zalmerio.middleware.bl.commons.view.common.SupportedActionTypesRequest;
import zalmerio.middleware.bl.commons.view.common.ViewType;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;
import zalmerio.middleware.bl.manager.administration.Users.pojo.PermissionRole;

/**
 * Abstract class for building views using ModelConfiguration.
 **/
public abstract class AbstractViewRepresentation implements ViewRepresentation {

	/**
	 * Logger is created per instance from the runtime class, so subclasses log under their own
	 * name.
	 */
	protected Logger log = Logger.getLogger(getClass());
	/**
	 * The action getters call userData.getUserContext() with no null check whenever a
	 * configuration is found, so this must be set before them.
	 */
	protected UserData userData = null;
	/**
	 * Once non-null, getModelConfiguration returns this value without any further lookup, whether
	 * it was set directly or loaded by key.
	 */
	@Getter
	@Setter
	protected ModelConfiguration modelConfig = null;
	/**
	 * These three caches are filled by the config-based getters; null means not yet computed, so
	 * setting one to null forces a reload on the next call.
	 */
	protected List<Action> itemActions;
	protected Action[] tableActions;
	protected Action[] doubleClickActions;
	@Getter
	protected SupportedActionTypeHandler actionTypeHandler;

	/**
	 * Base resource key; getModelConfiguration first tries it with the view type appended, then
	 * alone.
	 */
	protected String modelConfKey = null;
	
	/**
	 * Set user data
	 * @param userData - pojo which holds user info
	 */
	public void setUserData(UserData userData) {
		this.userData = userData;
	}
	/**
	 * Build ZalmerioView from Object.
	 * @param model Object to build view from. 
	 * @return ZalmerioView - view that holds all data from object. 
	 */	
	@Override
	public ZalmerioView buildViewFromModel(Object model) {
		// Delegates to the two-argument overload with null as the second argument.
		return buildViewFromModel(model, null);
	}
	/**
	 * @return Model Configuration key
	 */	
	public String getModelConfKey() {
		return modelConfKey;
	}
	/**
	 * Set model configuration key, it's used to retrive model configuration inside ModelConfigurationManager
	 * @param modelConfKey - model configuration key
	 */
	public void setModelConfKey(String modelConfKey) {
		this.modelConfKey = modelConfKey;
	}
	/**
	 * Capitalises the first letter and tries the "get" form before the "is" form, e.g. "active"
	 * looks up "getActive" and then "isActive". A null or empty name, or no match, gives null.
	 */
	protected Method getMethodFromMap(Map<String, Method> map,String name){
		if(name!=null && name.length()>0){
			name = Character.toUpperCase(name.charAt(0))+name.substring(1);
			Method method= map.get("get"+name);
			if (method==null){
				method= map.get("is"+name);
			}
			if (method!=null){
				return method;
			}
		}
		return null;
	}
	/**
	 * Exceptions from the reflective call are printed and swallowed, so a null result can mean
	 * either a null value or a failed call.
	 */
	protected Object getObjectForMethod(Object obj,Method method){
		try {
			return BEUtil.getObjectForMethod(obj, method);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Returns null without any call when the info, its bound method or the object is null.
	 */
	protected Object getObjectForMethod(Object obj,ObjectFieldInfo info){
		if(info!=null && info.getMethod()!=null && obj!=null  ){
			return getObjectForMethod(obj, info.getMethod());
		}
		return null;
	}
	/**
	 * Example: with key "Users" and a view type whose toString() is "Table", "UsersTable" is tried
	 * first and "Users" second. If neither resolves, modelConfig stays null and the lookup is
	 * repeated on the next call.
	 */
	protected ModelConfiguration getModelConfiguration() throws Exception{
		if(modelConfig==null && modelConfKey!=null && modelConfKey.length()>0){
			ModelConfigurationManager mgr = ModelConfigurationManager.getInstance();
			ViewType viewType	=getViewType();
			String confKey = modelConfKey;
			if(viewType!=null && confKey!=null && confKey.length()>0){
				confKey = confKey + viewType.toString();
			}
			ModelConfiguration modelConf = mgr.getModelConfigurationByResource(confKey);
			// The reference comparison is true only when the suffix was appended, since
			// concatenation makes a new string; this avoids looking up the same key twice.
			if(modelConf==null && confKey!=modelConfKey){
				modelConf = mgr.getModelConfigurationByResource(modelConfKey);
			}
			modelConfig = modelConf;
		}
		return modelConfig;
	}
	/**
	 * The configured name replaces the field name only when it is non-empty; otherwise the
	 * existing name is kept.
	 */
	protected void updateFieldName(ObjectFieldInfo info,ModelConfiguration config){
		if(info!=null && config!=null  ){
			String name =config.getFieldName(info.getFieldName());
			if(name!=null && name.length()>0){
				info.setFieldName(name);
			}
		}
	}
	protected void updateFieldsNames(ObjectFieldInfo[] arr,ModelConfiguration config){
		if(arr!=null && config!=null  ){
			for(ObjectFieldInfo info :arr){
				updateFieldName(info, config);
			}
		}
	}
	/**
	 * Each entry's value becomes the field name and its key becomes the info key; output order
	 * follows the map's iteration order, and a null map gives an empty array.
	 */
	protected ObjectFieldInfo[] getFieldsValues(Map<String,String> fieldsNames){
		ArrayList<ObjectFieldInfo> list = new ArrayList<ObjectFieldInfo>();
		if(fieldsNames!=null){
			for(Map.Entry<String, String> entry: fieldsNames.entrySet()){
				ObjectFieldInfo info = new ObjectFieldInfo(entry.getValue());
				info.setKey(entry.getKey());
				list.add(info);
			}
		}
		return list.toArray(new ObjectFieldInfo[list.size()]);
	}
	
	/**
	 * Null headers are skipped, so the result can be shorter than the input; a null array gives an
	 * empty array.
	 */
	protected ObjectFieldInfo[] getFieldsInfos(Header[] headers){
		ArrayList<ObjectFieldInfo> list = new ArrayList<ObjectFieldInfo>();
		if(headers!=null){
			for(Header header : headers){
				if(header!=null){
					list.add(getFiledInfo(header));
				}
			}
		}
		return list.toArray(new ObjectFieldInfo[list.size()]);
	}
	
	/**
	 * The header must be non-null; its cell prefs become child infos that updateFieldsInfos later
	 * binds to getters.
	 */
	protected ObjectFieldInfo getFiledInfo(Header header){
		ObjectFieldInfo info = new ObjectFieldInfo(header.getFieldName());
		List<CellPrefs> prefs = header.getCellPrefs();
		if(prefs!=null){
			List<ObjectFieldInfo> list=convertCellPrefs(prefs);
			if(list!=null)
			info.setUiprefs(list);
		}
		return info;
	}	
	/**
	 * Merges two ActionGroups: for each action of setOne, the action of setTwo with the same type is added.
	 * @param setOne - ActionGroup
	 * @param setTwo - ActionGroup
	 * @return merged ActionGroup, or one of the given groups
	 */
	protected ActionGroup mergeActionGroups(ActionGroup setOne,ActionGroup setTwo){
		ActionGroup merged = new ActionGroup();
		if(setOne!=null && setOne.getActions()!=null && setOne.getActions().length>0){
			if (setTwo!=null && setTwo.getActions()!=null && setTwo.getActions().length>0){
				Action actionOne, actionTwo, found;
				// The result starts with every action of setOne and matches are appended after it,
				// e.g. setOne [A,B] and setTwo [B',C'] give [A,B,B'], where B' shares B's type.
				List<Action> result = new ArrayList<Action>(Arrays.asList(setOne.getActions()));
				for(int t=0;t<setOne.getActions().length;t++){
					actionOne = setOne.getActions()[t];
					found=null;
					for(int i=0;i<setTwo.getActions().length;i++){
						actionTwo = setTwo.getActions()[i];
						// Only the first action of setTwo with the same type is taken for each
						// action of setOne.
						if(actionOne.getActionType().equals(actionTwo.getActionType())){
							found=actionTwo;
							break;
						}
					}
					if(found!=null)
						result.add(found);
				}
				merged.setActions(result.toArray(new Action[result.size()]));
				// Group details of the merged result come from setOne only.
				setOne.copyDetailsInto(merged);
				return merged;
			}
			// When setTwo has no actions, setOne itself is returned rather than a copy; when
			// setOne has none, setTwo is returned, which may be null.
			return setOne;
		}
		return setTwo;
	}
	
	/**
	 * Each pref's value becomes the default that getUiPrefsData uses when the pref's getter yields
	 * null.
	 */
	private List<ObjectFieldInfo> convertCellPrefs(List<CellPrefs> prefs){
		List<ObjectFieldInfo> result = new ArrayList<ObjectFieldInfo>();
		for(CellPrefs cellPref : prefs){
			ObjectFieldInfo ofi = new ObjectFieldInfo();
			ofi.setFieldName(cellPref.getFieldName());
			ofi.setKey(cellPref.getKey());
			ofi.setDefaultValue(cellPref.getValue());
			result.add(ofi);
		}
		return result;
	}
	
	
	/**
	 * Collects every field name and every ui-pref field name first, so reflection runs once for
	 * the whole array, then binds each info and pref to the method found for its name. Names with
	 * no matching method get a null method.
	 */
	protected void updateFieldsInfos(ObjectFieldInfo[] infos,Object obj){
		if(infos!=null && infos.length>0){
			List<String>  list = new ArrayList<String>();
			ObjectFieldInfo info;
			for(int t=0;t<infos.length;t++){
				info = infos[t];
				String name = info.getFieldName();
				list.add(name);
			  List<ObjectFieldInfo> uiPrefs = info.getUiprefs();
				if(uiPrefs!=null){
					for(ObjectFieldInfo uiPref :uiPrefs){
						list.add(uiPref.getFieldName());
					}
				}
			}
			Map<String, Method> map = BEUtil.getMethodsForFieldsNames(list,  obj, true);
			if(map!=null){
				for(int t=0;t<infos.length;t++){
					info = infos[t];
					String name = info.getFieldName();
					info.setMethod(map.get(name));
					List<ObjectFieldInfo> uiPrefs = info.getUiprefs();
					if(uiPrefs!=null){
						for(ObjectFieldInfo uiPref :uiPrefs){
							uiPref.setMethod(map.get(uiPref.getFieldName()));
						}
					}
				}
			}
		}
	}
	/**
	 * Set Methods for certain ObjectFieldInfo entries
	 * @param info - ObjectFieldInfo
	 * @param obj - object to inspect
	 */
	protected void updateFieldInfo(ObjectFieldInfo info,Object obj){
		if(info!=null){
			List<String>  list = new ArrayList<String>();
			String name = info.getFieldName();
			list.add(name);
			List<ObjectFieldInfo> uiPrefs = info.getUiprefs();
			if(uiPrefs!=null){
				for(ObjectFieldInfo uiPref :uiPrefs){
					list.add(uiPref.getFieldName());
				}
			}
			// One lookup covers the field and all its ui prefs; a null map leaves every method
			// unset.
			Map<String, Method> map = BEUtil.getMethodsForFieldsNames(list,  obj, true);
			if(map!=null){
				info.setMethod(map.get(name));
				uiPrefs = info.getUiprefs();
				if(uiPrefs!=null){
					for(ObjectFieldInfo uiPref :uiPrefs){
						uiPref.setMethod(map.get(uiPref.getFieldName()));
					}
				}
			}
		}
	}
	/**
	 * Get all type of action which accepts entry with type specified in SupportedActionTypesRequest
	 * @param supportedActionTypesRequest SupportedActionTypesRequest
	 * @return List<String> - supported action types
	 */
	protected List<String> getSupportedTypes(SupportedActionTypesRequest supportedActionTypesRequest)  throws Exception {
		if(supportedActionTypesRequest==null){
			log.error("Could not get supported actions types: request is null");
			return null;	
		}
		// A non-null answer from the handler replaces the configuration-based computation
		// entirely; null falls through to it.
		if (actionTypeHandler!=null){
			List<String> result =  actionTypeHandler.getItemActionResponses(supportedActionTypesRequest);
			if (result!=null){
				return result;
			}
		}
		List<String> result = new ArrayList<String>();
		HashSet<String> actionsSet = new HashSet<String>();
		ModelConfiguration conf = getModelConfiguration();
		PermissionRole[] rolesById = supportedActionTypesRequest.getPermissionRoles();
		String type = supportedActionTypesRequest.getDataModelType();
		String supportType;
		Action action;
		Action[] actionsArr;
		List<Action> actions= new ArrayList<Action>();
                // Candidates are item actions, table actions and double-click actions, in that
                // order, which also decides the order of the result.
                actions.addAll(getItemActions(conf));
		actionsArr = getTableActions(conf);
		if(actionsArr!=null){
			for (Action ac : actionsArr){
                                // Action groups among table actions are expanded one level only; a
                                // group nested inside a group is added as an action itself.
                                if (ac instanceof ActionGroup) {
                                    ActionGroup acg = (ActionGroup)ac;
                                    Action children[] = acg.getActions();
                                    if (children != null) {
                                        for (Action ca: children) {
                                            actions.add(ca);                                            
                                        }
                                    }
                                } else {
                                    actions.add(ac);
                                }
			}
		}
		actionsArr = getDoubleClickActions(conf);
		if(actionsArr!=null){
			actions.addAll(Arrays.asList(actionsArr));
		}
		if(actions!=null){
			Iterator<String> iterator;
			boolean doAdd;
			for(int i=0;i<actions.size();i++){
				action=actions.get(i);
				doAdd = true;
				PermissionRole[] actionRoles  = action.getRoles();
				// The role check applies only when both the action and the request give roles; the
				// action passes if any of its roles equals any request role. If either side is
				// null, the action passes.
				if(actionRoles!= null && rolesById!=null){
					PermissionRole role,roleById;
					doAdd = false;
					out:
					for (int t=0;t<actionRoles.length;t++){
						role = actionRoles[t];
						for (int j=0;j<rolesById.length;j++){
							roleById = rolesById[j];
							if(roleById.equals(role)){
								doAdd= true;
								break out;
							}
						}
					}
				}
				// The node-type filter applies only when the request has a non-empty type and the
				// action lists node types; matching ignores case, so "folder" matches "Folder".
				out:
				if(doAdd && type!=null && type.length()>0 && action.getNodeTypesInAction()!=null){
						doAdd = false;
						iterator=action.getNodeTypesInAction().iterator();
						while(iterator.hasNext()){
							supportType=iterator.next();
							if(type.equalsIgnoreCase(supportType)){
								doAdd = true;
								break out;
							}
						}
				}
				if (doAdd)
				{
					// When the request can build field info for the action's visibility field, the
					// action is kept only if that getter returns Boolean true; null or a
					// non-Boolean value hides it. If no field info is built, visibility is not
					// checked.
					String visibilityFieldName = action.getIsVisibleFieldName();
					if (visibilityFieldName != null && !visibilityFieldName.isEmpty())
					{
						ObjectFieldInfo visibilityFieldInfo = supportedActionTypesRequest.createObjectFieldInfoFromModel(action.getIsVisibleFieldName());
						if (visibilityFieldInfo != null)
						{
							doAdd = false;
							Object isVisibleObj = getObjectForMethod(supportedActionTypesRequest.getDataModelObject(), visibilityFieldInfo.getMethod());
							if(isVisibleObj != null && isVisibleObj instanceof Boolean ){
								doAdd = (Boolean) isVisibleObj;
							}
						}
					}
				}

				// Deduplicates by action type, keeping the first occurrence. Actions whose isAdd()
				// is true are never reported.
				if (doAdd && !actionsSet.contains(action.getActionType()) && !action.isAdd())
				{
					actionsSet.add(action.getActionType());
					result.add(action.getActionType());
				}
			}
		}
		return result;
	}
	/**
	 * Get the double click action type from the action type handler, if one is set.
	 * @param request SupportedActionTypesRequest
	 * @return String - double click action type, or null
	 */
	protected String getDoubleClickAction(SupportedActionTypesRequest request)  {
		// There is no configuration fallback here; without a handler the result is always null.
		if (actionTypeHandler!=null){
			return actionTypeHandler.getDoubleClickActionResponses(request);
		}
		return null;
	}		
	/**
	 * Update entity actions: table actions, double click actions and items actions.
	 * @param view - view view that implements ActionSupport
	 */
	protected void updateActions(ActionSupport view) throws Exception{
		// A null list leaves the view's existing value for that kind untouched instead of clearing
		// it.
		ModelConfiguration conf = getModelConfiguration();
		List<Action> actions = getItemActions(conf);
		if(actions!=null){
			view.setItemActionResponses(actions);
		}
		Action[] tableActions = getTableActions(conf);
		if(tableActions!=null){
			view.setTableActionResponses(tableActions);
		}
		Action[] doubleClickActions = getDoubleClickActions(conf);
		if(doubleClickActions!=null){
			view.setDoubleClickActionResponses(doubleClickActions);
		}
                
	}
	
	
	/**
	 * Recursive filter. A hidden group is dropped together with its children. A visible group has
	 * its children replaced in place by the filtered list, which mutates the shared group object,
	 * and is dropped if none remain.
	 */
	protected java.util.List<Action> updateActionsWithVisiblility(java.util.List<Action> actions) {
		java.util.List<Action> result = new java.util.ArrayList<Action>();
		if (actions == null) return result;
		
		boolean isVisible;
		for (Action action : actions) {
			isVisible = isActionVisible(action);
			if (isVisible) {
				if (action instanceof ActionGroup) {
					java.util.List<Action> filteredActions = updateActionsWithVisiblility(java.util.Arrays.asList(((ActionGroup)action).getActions()));
					if (filteredActions != null) {
						((ActionGroup)action).setActions(filteredActions.toArray(new Action[filteredActions.size()]));
					} 
					
					// filter out empty action groups
					if (((ActionGroup)action).getActions()==null || 
						((ActionGroup)action).getActions().length==0) 
						continue;
				}
				result.add(action);
			}
		}
		
		return result;
	}
	
	/**
	 * Only the "copyId" type, compared ignoring case, is gated by the property, which defaults to
	 * false; a null action or null type counts as visible.
	 */
	public boolean isActionVisible(Action action) {
		if (action==null||action.getActionType()==null)
			return true;
		
		if (action.getActionType().equalsIgnoreCase("copyId")) {
			return Configuration.getInstance().
								getPropertiesManager().
									getPropertyAsBoolean("ui.admin.folderAndLogs.showCopyIdMenuItem", false);
		} else {
			return true;
		}
	}
	/**
	 * Retrive double click actions from ModelConfiguration, filtered by the security of the user and by visibility.
	 * @param conf - ModelConfigurations
	 * @return Action[] double click actions.
	 */	
	private Action[] getDoubleClickActions(ModelConfiguration conf) throws Exception {
		// Security and visibility filtering run once, and the filtered array is cached. When no
		// configuration is found, null is returned without caching, so the next call tries again.
		if(doubleClickActions==null){
			if(conf==null){
				conf = getModelConfiguration();
			}
			List<Action> result = null;
			if(conf!=null){
				result = ModelConfigurationManager.getInstance().
										updateActionsWithSecurity(conf.getDoubleClickActions(),userData.getUserContext());
                result = updateActionsWithVisiblility(result);
			}
			
			if (result == null)
				return null;
			
			doubleClickActions = result.toArray(new Action[result.size()]);
		}
		return doubleClickActions;
	}
	/**
	 * Retrive item actions from ModelConfiguration, filtered by the security of the user and by visibility.
	 * @param conf - ModelConfigurations
	 * @return List<Action> - item actions.
	 */
	protected List<Action> getItemActions(ModelConfiguration conf)  throws Exception {
		// Same caching as the other action getters; itemActions stays null when no configuration
		// is found, so the lookup repeats on the next call.
		if(itemActions==null){
			if(conf==null)
				conf = getModelConfiguration();
			if(conf!=null){
				itemActions =ModelConfigurationManager.getInstance().
										updateActionsWithSecurity(conf.getItemactions(),userData.getUserContext());
				itemActions = updateActionsWithVisiblility(itemActions);
			}
		}
		return itemActions;
	}
	/**
	 * Retrive table actions from ModelConfiguration, filtered by the security of the user and by visibility.
	 * @param conf - ModelConfigurations
	 * @return Action[] table actions.
	 */
	protected Action[] getTableActions(ModelConfiguration conf) throws Exception {
		// Group actions stay as groups here; only getSupportedTypes flattens them.
		if(tableActions==null){
			if(conf==null)
				conf = getModelConfiguration();
			List<Action> result = null;
			if(conf!=null){
				result = ModelConfigurationManager.getInstance().
										updateActionsWithSecurity(conf.getTableactions(),userData.getUserContext());
                result = updateActionsWithVisiblility(result);
			}
			
			if (result == null)
				return null;
			
			tableActions = result.toArray(new Action[result.size()]);
		}
		return tableActions;
	}	
	
	/**
	 * Maps each ui pref key to the value read through the pref's bound method, falling back to its
	 * default when that read gives null. Returns null when the info has no prefs. Equal keys
	 * overwrite, so the last pref wins.
	 */
	protected Map<String,Object> getUiPrefsData(ObjectFieldInfo info , Object data){
		List<ObjectFieldInfo> uiPrefs = info.getUiprefs();
		if(uiPrefs!=null){
			Map<String, Object> cellPrefs = new HashMap<String, Object>();
			Object value;
			for(ObjectFieldInfo uiPref :uiPrefs){
				value =getObjectForMethod(data, uiPref.getMethod());
				if(value==null){
					value=uiPref.getDefaultValue();
				}
				cellPrefs.put(uiPref.getKey(), value);
			}
			return cellPrefs;
		}
		return null;
	}	
	/**
	 * These no-argument accessors return the caches as they are, without loading configuration, so
	 * they may return null before the config-based getters have run.
	 */
	public List<Action> getItemActions() {
		return itemActions;
	}
	public void setItemActions(List<Action> itemActions) {
		this.itemActions = itemActions;
	}
	public Action[] getTableActions() {
		return tableActions;
	}
	public void setTableActions(Action[] tableActions) {
		this.tableActions = tableActions;
	}
	public Action[] getDoubleClickActions() {
		return doubleClickActions;
	}
	public void setDoubleClickActions(Action[] doubleClickActions) {
		this.doubleClickActions = doubleClickActions;
	}
	public void setActionTypeHandler(SupportedActionTypeHandler actionTypeHandler){
		this.actionTypeHandler = actionTypeHandler;
	}
    
    
}
