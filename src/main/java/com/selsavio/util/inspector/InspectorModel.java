/*
 * Supplies rows to a JFace tree viewer for an inspector and hides top-level rows whose type the
 * user turned off. getElements asks the subclass for all rows and drops those named in the
 * inactive list, which is the available types minus the active ones stored in Preferences under
 * this model's identifier. The rows left are copied into a reusable wrapper array that is
 * returned. setActiveViewTypes writes chosen names back to that same preferences map, so the next
 * getElements call filters with them.
 */
package com.selsavio.util.inspector;

import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.cordage.util.inspector.InspectorRowProvider;
import com.selsavio.cordage.util.inspector.InspectorRowProviderWrapper;
import com.selsavio.cordage.util.inspector.StableWrapperArray;

import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class InspectorModel implements ITreeContentProvider {
	    
	/**
	 * Key of this model's entry in the shared preferences map of active row types.
	 */
	String identifier;
	
	private StableWrapperArray wrappers;
	
    /**
     * Constructor.
     */
    public InspectorModel(String identifier) {
        this.identifier = identifier;
        this.wrappers = new StableWrapperArray();
    }  
    
    @Override
    @NotNull
	public synchronized Object[] getChildren(@Nullable Object parentElement) {
    	if (parentElement == null) {
    		throw new NullPointerException("null argument");
    	} else 
    	if (!(parentElement instanceof InspectorRowProviderWrapper)) {
    		// Only wrappers carry children, so any other element is rejected instead of being
    		// answered with an empty array.
    		throw new IllegalArgumentException("only wrapped rows supported");
    	} else {
    		return ((InspectorRowProviderWrapper) parentElement).getChildren();
    	}
	}
    

    @Nullable
    public synchronized Object getParent(Object element) {
    	InspectorRowProvider row = (InspectorRowProviderWrapper) element;
        return row.getParent();
    }
    
    @Override
    public synchronized boolean hasChildren(Object element) {
    	if (element == null) {
    		return false;
    	} else {
	    	InspectorRowProvider row = (InspectorRowProviderWrapper) element;
	        return row.hasChildren();
    	}
    }
    
    @Override
    public Object[] getElements(Object inputElement) {
        
    	// Get all elements
    	ArrayList<InspectorRowProviderWrapper> elements = getAllElements(inputElement);
    	
    	// Filter out hidden rows
    	ArrayList<String> inactive = getInactiveViewTypes();
    	// Walks backwards so that removing index i does not shift rows not yet visited. A wrapper
    	// with no actual rows is always kept; otherwise the name of its first actual row decides.
    	for (int i = elements.size()-1; i >= 0; i--) {    		
    		ArrayList<InspectorRowProvider> actualRows = elements.get(i).getActual();
	       	if ((actualRows.size() ==0) || !inactive.contains(actualRows.get(0).getName())) {
    		} else {
    			elements.remove(i);
    		}
    	}
    	
    	// If we have different number of rows, resize
        wrappers.setSize(elements.size());
        
        // Set the actual rows of the stable wrappers
        for (int i = 0; i < elements.size(); i++) {
        	// The filtered rows are copied into the wrappers held in the field, so the array
        	// returned holds those wrappers, not the ones from getAllElements.
        	wrappers.get(i).setActual(elements.get(i).getActual());
        }
        
        return wrappers.toArray();
    }
    
    public void dispose() {
    	
    }
    
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
    
	/*
     *  LEAVE THESE TO DERIVED METHODS
     */
	protected abstract ArrayList<InspectorRowProviderWrapper> getAllElements(Object inputElement);
	
	public abstract ArrayList<String> getAvailableViewTypes();

	public boolean isEditable() {
		return true;
	}

	public ArrayList<String> getDefaultViewTypes() {
		return new ArrayList<String>();
	}
	
	public ArrayList<String> getActiveViewTypes() {
		
		@SuppressWarnings("unchecked")
		HashMap<String,ArrayList<String>> rows = (HashMap<String,ArrayList<String>>) Preferences.get(RegistryKey.INSPECTOR_MODEL_ROWS);
		
		// With no stored entry for this identifier the defaults apply, which are empty here, so
		// every available type counts as inactive until a subclass or the user says otherwise.
		if (rows.containsKey(identifier)) {
			return rows.get(identifier);
		} else {
			return getDefaultViewTypes();
		}
	}
	
	private ArrayList<String> getInactiveViewTypes() {

		ArrayList<String> available = getAvailableViewTypes();
    	ArrayList<String> active = getActiveViewTypes();

		// Removes entries from the list getAvailableViewTypes returned; for example, available [A,
		// B, C] with active [B] gives inactive [A, C].
		for (int i = available.size()-1; i >= 0; i--) {
			if (active.contains(available.get(i))) {
				available.remove(i);
			}
		}
		
		return available;
	}
	
	public synchronized void setActiveViewTypes(ArrayList<String> options) {
		
		@SuppressWarnings("unchecked")
		HashMap<String,ArrayList<String>> rows = (HashMap<String,ArrayList<String>>) Preferences.get(RegistryKey.INSPECTOR_MODEL_ROWS);
		rows.put(identifier, options);
		// The changed map is stored again under the same key.
		Preferences.put(RegistryKey.INSPECTOR_MODEL_ROWS, rows);
		
	}
    
}
