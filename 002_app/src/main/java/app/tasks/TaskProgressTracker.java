/*
 * Tracks running RegionLockTask instances and mirrors them in an optional progress bar and label.
 * addTask registers a task, disables its regions, shows its description and an indeterminate
 * progress bar, and starts it on a new thread; the task's running listener calls removeTask when
 * it stops. On removal, regions still claimed by another tracked task stay disabled, and the label
 * switches to a remaining task's description. Both controls are hidden once no task is left.
 */
package app.tasks;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.Region;

public class TaskProgressTracker {
    
    private enum TaskOperation {
        ADD,
        REMOVE
    }
    
    List <RegionLockTask> tasks = new ArrayList<>();
    
    private final ProgressBar progressBar;
    private final Label label; 
    
    public TaskProgressTracker(ProgressBar pBar, Label pLabel) {
        this.progressBar = pBar;
        this.label = pLabel;
    }
    
    public void addTask(RegionLockTask newTask) {
        // The tracker must be set before the thread starts so that the task can remove itself when
        // it stops.
        newTask.setTracker(this);
        tasks.add(newTask);
        updateUi(TaskOperation.ADD, newTask);  

        Thread th = new Thread(newTask);
        th.start(); 
    }
    
    public void removeTask(RegionLockTask task) {
        tasks.remove(task);
        updateUi(TaskOperation.REMOVE, task);
    }
    
    private synchronized void updateUi(TaskOperation op, RegionLockTask task) {
       if (op == TaskOperation.ADD) {
            if (task.getRegions() != null) {
                for (Region r : task.getRegions()) {
                    r.setDisable(true);
                };
            }
            if (label != null && task.getDescription() != null) {
                label.textProperty().set(task.getDescription());
                label.setVisible(true);
            } 
            if (progressBar != null) {
                // A negative progress value makes the bar indeterminate.
                progressBar.setProgress(-1);
                progressBar.setVisible(true);
            }
        } else {
            if (task.getRegions() != null) {
                // Re-enable only the regions no remaining task still locks
                for (Region r : task.getRegions()) {
                    boolean found = false;
                    for (RegionLockTask t : tasks) {
                        if (t.getRegions() != null && t.getRegions().contains(r)) {
                            found = true;
                            break;
                        }
                    }

                    if (!found)
                        r.disableProperty().set(false);
                };
            }
            if (label != null) {
                String lblText = null;
                // The loop keeps the last remaining task with a non-empty description; if none has
                // one, the label keeps its current text.
                for (RegionLockTask t : tasks) {
                    if (t.getDescription() != null && !t.getDescription().isEmpty())
                        lblText = t.getDescription();
                }
                if (lblText != null)
                    label.setText(lblText);
            }
            
            if (tasks.isEmpty()) {
                if (progressBar != null)
                    progressBar.setVisible(false);
                
                if (label != null)
                    label.setVisible(false); 
            }
        }
    }
    
    /**
     * Lets callers check whether a task for the given source is still tracked; o must not be null
     * because equals is called on it.
     */
    public boolean containsSource(Object o) {
        for (RegionLockTask t : tasks) {
            if (o.equals(t.getSource()))
                return true;
        }        
        return false;
    }
}
