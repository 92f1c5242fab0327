/*
 * Runs background work as a JavaFX task that disables a set of UI regions while it runs. Listeners
 * registered in the constructor follow the task's state: becoming running locks the regions; when
 * an error callback is given, a new exception unlocks them and calls it; and when a success
 * callback is given, stopping without an exception unlocks them and calls that. A per-region lock
 * count lets several tasks share a region, which stays disabled until the last one releases it. On
 * stopping, the task also removes itself from any tracker set through setTracker.
 */
package app.tasks;

import java.util.Arrays;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.scene.layout.Region;
import javafx.util.Callback;

public abstract class RegionLockTask extends Task {
    /**
     * Stays null when no regions are given; setRegions also turns an empty array into null.
     */
    private List <Region> regions = null;  
    private final Callback<Throwable, String> errorHandler;
    private final Callback<RegionLockTask, String> successHandler;
    private TaskProgressTracker tracker;
    private final String description;
    private final Object source;
    
    public RegionLockTask(String description, Object source, Callback<Throwable, String> onError, Callback<RegionLockTask, String> onSuccess) {
        this.errorHandler = onError;
        this.successHandler = onSuccess;
        this.description = description;
        this.source = source;

        RegionLockTask activeTask = this;
        
        this.exceptionProperty().addListener(new ChangeListener<Throwable>() {
            @Override
            public void changed(ObservableValue observable, Throwable oldValue, Throwable newValue) {
                if (newValue != null && onError != null) {
                    RegionLockTask.this.setRegionsDisabled(false);
                    onError.call((Throwable) RegionLockTask.this.exceptionProperty().getValue());
                }
            }
        });
        
        this.runningProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue observable, Boolean oldValue, Boolean newValue) {
                // Locking happens only on the change to running, so regions must be set before the
                // task starts.
                if (newValue && RegionLockTask.this.regions != null) { 
                   setRegionsDisabled(true);
                } else if (!newValue) {
                    // A failed task skips this branch, so only the exception listener unlocks its
                    // regions.
                    if (onSuccess != null && RegionLockTask.this.exceptionProperty().get() == null) {
                        RegionLockTask.this.setRegionsDisabled(false);
                        onSuccess.call(activeTask);
                    }
                    if (RegionLockTask.this.tracker != null) {
                        // The reference is cleared afterwards so a later stop event does not
                        // remove the task again.
                        RegionLockTask.this.tracker.removeTask(activeTask);
                        activeTask.tracker = null;
                    }
                }             
            }
        });
    }
    
    public void setRegions(Region[] regions) {
        if (regions != null && regions.length > 0) {
            this.regions = Arrays.asList(regions);
        } else {
            this.regions = null;
        }
    }
    
    public List<Region> getRegions() {
        return regions;
    }
    
    public void setTracker(TaskProgressTracker list) {
        this.tracker = list;
    }

    public String getDescription() {
        return description;
    }
    
    public Object getSource() {
        return this.source;
    }
    
    public boolean hasFailed() {
        return getException() != null;
    }
    
    private static final Object LOCK_COUNT_KEY = new Object();

    /**
     * Keeps a lock count in each region's properties map under a private key object. Example: two
     * tasks locking one region take the count to 1 and then 2. When one unlocks, it drops to 1 and
     * the region stays disabled. When the other unlocks, it reaches 0, the key is removed and the
     * region is enabled.
     */
    private void setRegionsDisabled(boolean isLocked) {
        if (regions != null) {
            for (Region r : regions) {
                Integer count = (Integer) r.getProperties().get(LOCK_COUNT_KEY);
                int locks = (count == null ? 0 : count) + (isLocked ? 1 : -1);
                if (locks > 0) {
                    r.getProperties().put(LOCK_COUNT_KEY, locks);
                } else {
                    r.getProperties().remove(LOCK_COUNT_KEY);
                }
                r.setDisable(locks > 0);
            }
        }
    }
 }
