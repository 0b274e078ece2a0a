package app.diagram.view;

import app.layout.model2.SortableObject;

/**
 * superclass for carrying turnout information with an item
 * 
 */
public abstract class SortableElement implements Prioritized{
	private boolean flagged;

	/**
	 * compares turnouts by name; null sorts first
	 */
	protected final int compareTurnouts(final SortableObject a, final SortableObject b) {
		// same or both null are equal
		final int result;
		// Identity also covers both being null; names must not be null.
		if(a==b){
			result=0;
		} else if(a==null) {
			result=-1;
		} else if(b==null) {
			result=1;
		} else{
			final String aName=a.getName();
    		final String bName=b.getName();
    		result=aName.compareTo(bName);
		}
		
		return result;
	}

	/**
	 * compares details
	 * @return 0 if matching
	 */
	protected int compareDetails(final Prioritized o) {
		// Default treats same-class items with equal turnouts as equal.
		return 0;
	}
	
	@Override
	public final int compareTo(final Prioritized o){
		int result;
		if(this==o){
			result=0;
		} else {
    		// Order is turnout name, then class name, then subclass details.
    		result=compareTurnouts(getPriorityType(), o.getPriorityType());
    		if(result==0){
    			final Class<?> aClass=this.getClass();
    			final Class<?> bClass=o.getClass();
    			if(aClass!=bClass){
    				// compare string identifier by class
    				result=aClass.getName().compareTo(bClass.getName());
    			} else {
    				result=compareDetails(o);
    			}
    		}
		}
		return result;
	}

	public final boolean isSelected() {
		return flagged;
	}
}
