/*
 * Per-plugin record sorted by confOrder, with ties broken by order. A confOrder of -1 sorts after
 * all others, and 0 sorts after every value except -1.
 */
package de.jallefen.plugins;

import de.jallefen.object.tree.FNode;

public class FPluginInfo implements Comparable<FPluginInfo>{
		FNode configTree;
		FNode actionTree;
		FPlugin    plugin;
		String name;
		String displayName;
		int confOrder;
		int order;
		
		/* (non-Javadoc)
		 * @see java.lang.Comparable#compareTo(java.lang.Object)
		 */
		@Override
		public int compareTo(FPluginInfo o) {
			// Example: confOrders 3, 0, -1 and 1 sort as 1, 3, 0, -1.
			if (this.confOrder!=o.confOrder) {
				if (this.confOrder==-1)
					return(1);
				if (o.confOrder==-1)
					return(-1);
				if (this.confOrder==0)
					return(1);
				if (o.confOrder==0)
					return(-1);
				return(this.confOrder-o.confOrder);
			}
			return(this.order-o.order);
		}
	}
