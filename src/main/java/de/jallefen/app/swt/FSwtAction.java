/*
 * A JFace action that uses its name, or its caption when the name is null or empty, as id and
 * definition id, and on run passes itself to the shared action manager.
 */
package de.jallefen.app.swt;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;

public class FSwtAction extends Action {
	
	private final String mName;
	private int mStyle;

	public FSwtAction(String pName, String pCaption) {
		super(pCaption);
		
		mName = (pName == null || pName.equals("")) ? pName = pCaption : pName;
		
		mStyle = IAction.AS_UNSPECIFIED;
		
		setId(mName);
		setActionDefinitionId(mName);
	}

	public synchronized final String getName() {
		return mName;
	}
	
	public void setStyle(int pStyle) {
		// check allowed styles
		mStyle = (pStyle == IAction.AS_CHECK_BOX
				|| pStyle == IAction.AS_DROP_DOWN_MENU
				|| pStyle == IAction.AS_PUSH_BUTTON 
				|| pStyle == IAction.AS_RADIO_BUTTON)
			? pStyle : IAction.AS_UNSPECIFIED;
	}
	
	@Override
	public int getStyle() {
		return mStyle;
	}
	
	public void run() {
		FSwtActionManager.getManager().fireActionPerformed(this);
	}
}
