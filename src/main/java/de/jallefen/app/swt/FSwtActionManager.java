/*
 * Keeps one shared tree of action definitions and builds an FSwtAction for each child of an
 * "actions" node, storing it back on that node under the "action" property, where getAction, the
 * enable methods and the menu code find it. It also dispatches action runs to callbacks registered
 * by key. Callbacks are object and public method pairs found by reflection and kept in one list
 * per key, and the map and each list are locked while being read or changed.
 */
package de.jallefen.app.swt;

import de.jallefen.app.FApp;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.object.tree.FNode;
import de.jallefen.util.FImageRegistry;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.IAction;

public class FSwtActionManager {
	
	/**
	 * Pairs a target with a method taking one FSwtAction; equality on both lets addCallback skip
	 * duplicates and lets removeCallback find the entry.
	 */
	private class Callback {
		private final Object mObject;
		private final Method mMethod;
	
		public Callback(Object pObject, Method pMethod) {
			mObject = pObject;
			mMethod = pMethod;
		}
		
		public boolean equals(Object pObj) {
			if (!(pObj instanceof Callback tCb))
				return super.equals(pObj);
			
			return mObject.equals(tCb.mObject) && mMethod.equals(tCb.mMethod);
		}
		
		protected synchronized final Object getObject() { return mObject; }
		protected synchronized final Method getMethod() { return mMethod; }
	}

	private FLogger mLogger = FLoggerFactory.getLogger(getClass());
	
	protected static FSwtActionManager sActionManager;
	public static final String MENU_ITEM = "MENU_ITEM";
	public static final String TOOL_ICON_MOUSEOVER = "TOOL_ICON_MOUSEOVER";
	
	private final Map<String, List<Callback>> mCallbacks;
	private final FNode mNode = new FNode();

	protected FSwtActionManager() {
		mCallbacks = new HashMap<String, List<Callback>>();
	}

	/**
	 * Creates the single instance lazily on the first call; later calls return the same object.
	 */
	public static FSwtActionManager getManager() {
		if (sActionManager == null)
			sActionManager = new FSwtActionManager();
		
		return sActionManager;
	}

	public void tryToUnloadActions(FNode pActions) {
		unloadNode(mNode, pActions);
	}
	
	/**
	 * Walks pInfo and pToChange in step by child name, recursing first and then removing a
	 * matching child that has no children left. Example: unloading actions/a from a tree holding
	 * actions/a and actions/b removes a, and keeps actions because b remains.
	 */
	public void unloadNode(FNode pToChange, FNode pInfo) {
		for (FNode tNode : pInfo.getAllNodes()) {
			FNode tToRemove = pToChange.getNode(tNode.getName());
			
			if (tToRemove != null) {
				unloadNode(tToRemove, tNode);
			
				if (tToRemove.countNodes() == 0)
					pToChange.removeNode(tToRemove.getName());
			}
		}
	}
	
	/**
	 * Builds the actions inside the given node first, then imports that node into the shared tree.
	 */
	public void loadActions(FNode pActions) {
		doLoadActions(pActions);
		mNode.importNode(pActions, false);
	}
	
	public boolean loadActions(String pPath) {
		if (mNode.load(pPath, false)) {
			doLoadActions(mNode);
			return true;
		}
		
		return false;
	}
	
	/**
	 * A null argument falls back to the shared tree. Each child of "actions" becomes an action
	 * named after the child, with caption, tooltip, description, style and up to two images read
	 * from its properties.
	 */
	private void doLoadActions(FNode pActions) {
		FNode tActions = (pActions != null)
			? pActions.node("actions")
			: mNode.node("actions");
	
		for (FNode tNode : tActions.getAllNodes()) {
			try {
				FSwtAction tAction = new FSwtAction(
						tNode.getName(),
						tNode.property("caption")
					);
				
				tAction.setToolTipText(tNode.property("short_text"));
				tAction.setDescription(tNode.property("long_text"));
				tAction.setAccelerator(0);
				
				// Style names are compared in lower case; any other value leaves the style at
				// AS_UNSPECIFIED.
				String tStyle = tNode.property("style").toLowerCase();
				if (tStyle.equals("check"))
					tAction.setStyle(IAction.AS_CHECK_BOX);
				else if (tStyle.equals("push"))
					tAction.setStyle(IAction.AS_PUSH_BUTTON);
				else if (tStyle.equals("radio"))
					tAction.setStyle(IAction.AS_RADIO_BUTTON);
				else if (tStyle.equals("dropdown"))
					tAction.setStyle(IAction.AS_DROP_DOWN_MENU);
				
				FImageRegistry tRegistry = FImageRegistry.getInstance();
				String tDataPath = FApp.App.getPath("data") + "images/";
				
				String tIconPath1 = tNode.property("tool_icon");
				String tIconPath2 = tNode.property("tool_icon_mouseover");
	
				// Images are registered under the node name plus "#toolicon1" or "#toolicon2", the
				// keys FSwtToolItem later reads back.
				if (!tIconPath1.equals("")) {
					tRegistry.addImage(tNode.getName() + "#toolicon1", tDataPath + tIconPath1);
					tAction.setImageDescriptor(tRegistry.getImageDescriptor(tNode.getName() + "#toolicon1"));
				}
				
				if (!tIconPath2.equals("")) {
					tRegistry.addImage(tNode.getName() + "#toolicon2", tDataPath + tIconPath2);
					tAction.setHoverImageDescriptor(tRegistry.getImageDescriptor(tNode.getName() + "#toolicon2"));
				}
				
				// Any exception while building one action leaves that node without an "action"
				// property, and the loop moves on to the next child.
				tNode.putProperty("action", tAction);
			} catch (Exception e) {}
		}
	}

	public FSwtAction getAction(String pID) {
		FNode tNode = mNode.getNode("actions");
		if (tNode != null)
			tNode = tNode.getNode(pID);

		// Null when the actions node or the named child is absent, or when the child holds no
		// action.
		return (tNode != null) ? (FSwtAction) tNode.getProperty("action") : null;
	}
	
	public void fireActionPerformed(FSwtAction pAction) {
		synchronized (mCallbacks) {
			// The lookup uses the lower-cased action name, so it matches keys registered in lower
			// case, such as "app_quit".
			List<Callback> tList = mCallbacks.get(pAction.getName().toLowerCase());
			if (tList != null) {
				synchronized (tList) {
					for (Callback tCallback : tList) {
						try {
							// Each callback gets the action as its only argument; a failing
							// callback is logged and the remaining ones still run.
							tCallback.getMethod().invoke(tCallback.getObject(), new Object[]{pAction});
						} catch (IllegalArgumentException e) {
							mLogger.error("Action callback used with wrong arguments.", e);
						} catch (IllegalAccessException e) {
							mLogger.error("Action callback access is ilegal.", e);
						} catch (InvocationTargetException e) {
							mLogger.error("Action callback used with wrong target.", e);
						}
					}
				}
			}
		}
	}
	
	public void disableActionsExcept(FSwtAction pAction) {
		if (pAction == null)
			return;
		
		FNode tNode = mNode.getNode("actions");
	
		for (FNode tActionNode : tNode.getAllNodes()) {
			FSwtAction tAction = (FSwtAction)tActionNode.getProperty("action");
			if (tAction != null && !pAction.equals(tAction))
				tAction.setEnabled(false);
		}
	}	
	
	public void enableActions() {
		FNode tNode = mNode.getNode("actions");
	
		// Turns every built action back on, undoing disableActionsExcept.
		for (FNode tActionNode : tNode.getAllNodes()) {
			FSwtAction tAction = (FSwtAction)tActionNode.getProperty("action");
			if (tAction != null)
				tAction.setEnabled(true);
		}
	}

	public void addCallback(String pKey, Object pObject, String pMethod) {
		if (mLogger.isDebugEnabled())
			mLogger.debug("add callback for class " + pObject.getClass().getName() + ": <" + pKey + ", " + pMethod + ">");
		
		try {
			// Resolves a public method named pMethod that takes one FSwtAction; if none exists,
			// the error is logged and nothing is registered.
			Callback tCallback = new Callback(pObject, 
					pObject.getClass().getMethod(pMethod, new Class[]{FSwtAction.class}));
			
			synchronized (mCallbacks) {
				List<Callback> tList = mCallbacks.get(pKey);
				if (tList == null) {
					tList = new ArrayList<Callback>();
					tList.add(tCallback);
					mCallbacks.put(pKey, tList);
				} else {
					synchronized (tList) {
						// A pair already on this key's list is not added a second time.
						if (!tList.contains(tCallback))
							tList.add(tCallback);
					}
				}
			}
		} catch (SecurityException e) {
			mLogger.error("Security exception occured while adding callback.", e);
		} catch (NoSuchMethodException e) {
			mLogger.error("Callback method doesn't exist.", e);
		}
	}

	public void removeCallback(Object pObject, String pMethod) {
		if (mLogger.isDebugEnabled())
			mLogger.debug("remove callback for class " + pObject.getClass().getName() + ": <" + pMethod + ">");
	
		try {
			Callback tCallback = new Callback(pObject, 
					pObject.getClass().getMethod(pMethod, new Class[]{FSwtAction.class}));
		
			synchronized (mCallbacks) {
				// Removes the pair under every key, and drops any key whose list becomes empty.
				for (Iterator<Map.Entry<String, List<Callback>>> tIterator = mCallbacks.entrySet().iterator(); tIterator.hasNext();) {
					Map.Entry<String, List<Callback>> tEntry = tIterator.next();
					List<Callback> tList = tEntry.getValue();
					synchronized (tList) {
						if (tList.contains(tCallback))
							tList.remove(tCallback);
						
						if (tList.isEmpty())
							tIterator.remove();
					}
				}
				
			}
		} catch (SecurityException e) {
			mLogger.error("Security exception occured while adding callback.", e);
		} catch (NoSuchMethodException e) {
			mLogger.error("Callback method doesn't exist.", e);
		}
	}
	
	public final synchronized FNode getNode() { return mNode; }
	
}
