/*
 * Describes one entry of an outline view: fixed category, name, image, link and data, plus enabled
 * and badge flags set through chainable setters. The badge label is not set directly.
 * updateSourceBadge starts an UpdateBadgeTask that asks the IBadgeLabelProvider for a label,
 * stores it and fires a "badgeLabel" property change to registered listeners. Requests that arrive
 * while a task is running are merged into one follow-up run.
 */
package com.selsavio.ui;

import com.selsavio.cordage.base.BackgroundTask;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OutlineItem {
    public static final String BADGE_LABEL_PROP = "badgeLabel";
    
    public final String category;
    public final String name;
    public final String image;
    public final Object link;
    public final Object data;
    
    private boolean enabled = true;
    private boolean hasBadge = false;
    private boolean badgeEnabled = true;
    private boolean needsUpdate = false;
    /**
     * Null means no label; empty strings are stored as null.
     */
    private @Nullable String badgeLabel;
    private IBadgeLabelProvider badgeLabelProvider;
    
    private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
    
    private UpdateBadgeTask updateBadgeTask;
    
    public OutlineItem(String category, String name, String image, Object link) {
        this(category, name, image, link, null);
    }
    
    public OutlineItem(String category, String name, String image, Object link, Object data) {
        this.name = name;
        this.category = category;
        this.image = image;
        this.link = link;
        this.data = data;
    }
    
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener propertyChangeListener) {
        propertyChangeSupport.addPropertyChangeListener(propertyName, propertyChangeListener);
    }
    
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener propertyChangeListener) {
        propertyChangeSupport.removePropertyChangeListener(propertyName, propertyChangeListener);
    }
    
    public @NotNull OutlineItem setHasBadge(boolean hasBadge) {
        this.hasBadge = hasBadge;
        return this;
    }
    
    public @NotNull OutlineItem setBadgeEnabled(boolean badgeEnabled) {
		this.badgeEnabled = badgeEnabled;
		return this;
	}

	public boolean isBadgeEnabled() {
		return badgeEnabled;
	}

	public boolean hasBadge() {
        return hasBadge;
    }
    
    public @Nullable String getBadgeLabel() {
        return badgeLabel;
    }
    
    /**
     * PropertyChangeSupport skips the event when old and new values are equal, so setting null
     * over null, or the same text again, notifies nobody.
     */
    private void setBadgeLabel(@Nullable String label) {
        if (label != null && label.isEmpty()) {
            label = null;
        }
        
        String oldValue = badgeLabel;
        badgeLabel = label;
        
        propertyChangeSupport.firePropertyChange(BADGE_LABEL_PROP, oldValue, badgeLabel);
    }
    
    /**
     * A call while a task is still running only sets needsUpdate. The finish callback then starts
     * one more task, so three calls during one run cause a single extra run rather than three.
     */
    public synchronized void updateSourceBadge() {
        if (updateBadgeTask != null && !updateBadgeTask.isDone()) {
            needsUpdate = true;
            return;
        }
        
        needsUpdate = false;
        
        updateBadgeTask = (UpdateBadgeTask)new UpdateBadgeTask(this).setOnFinishCallback(new Runnable() {
            public void run() {
                if (needsUpdate) {
                    updateSourceBadge();
                }
            }
        });
        updateBadgeTask.start();
    }
    
    public @NotNull OutlineItem setBadgeLabelProvider(IBadgeLabelProvider labelProvider) {
        this.badgeLabelProvider = labelProvider;
        return this;
    }
    
    public @NotNull OutlineItem setEnabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}

	public boolean isEnabled() {
		return enabled;
	}

    protected interface IBadgeLabelProvider {
        String getLabel();
    }
    
    private class UpdateBadgeTask extends BackgroundTask {
        private final @Nullable OutlineItem item;
        
        public UpdateBadgeTask(@Nullable OutlineItem item) {
            super("Updating source badge for " + (item != null ? item.name : "NULL"));
            if (item == null) {
                throw new IllegalArgumentException("OutlineItem can't be null!");
            }
            setQuiet(true);
            setQuietThreshold(100L);
            this.item = item;
        }
        
        @Override
        public Object call() throws Exception {
            // Without a provider the label is cleared to null. The listeners are notified on
            // whatever thread runs call().
            if (item.badgeLabelProvider != null) {
                item.setBadgeLabel(item.badgeLabelProvider.getLabel());
            } else {
                item.setBadgeLabel(null);
            }
            
            return null;
        }
        
    }
    
    public String getName() {
    	return name;
    }
}
