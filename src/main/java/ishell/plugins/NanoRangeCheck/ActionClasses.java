/*
 * Wraps four menu or toolbar commands as JFace actions, each with a label, tooltip and themed
 * icon, and each forwarding run() to one method of the plugin passed in. The actions are inner
 * classes, so they read the enclosing plugin field when they run, not when they are built.
 */
package ishell.plugins.NanoRangeCheck;

import ishell.util.IconTheme;

import org.eclipse.jface.action.Action;

public class ActionClasses {
	
	private PluginNanoRangeCheck plugin;

	/**
	 * These fields are created before the constructor body sets plugin, which does no harm because
	 * run() looks up plugin only when the action fires.
	 */
	public ClearAction clearAction = new ClearAction();
	public OpenProjectAction openProjectAction = new OpenProjectAction();
	public SaveProjectAction saveProjectAction = new SaveProjectAction();
	public NewProjectAction newProjectAction = new NewProjectAction();

	public ActionClasses(PluginNanoRangeCheck plugin) {
		this.plugin = plugin;
	}
	
	//Actions
	
	public class NewProjectAction extends Action {
		public NewProjectAction() {
			setText("New Project");
			setToolTipText("New Project");
		    setImageDescriptor(IconTheme.lookupDescriptor("appointment-new"));
		}
		public void run() {
			plugin.newProject();
		}
	}

	public class SaveProjectAction extends Action {
		public SaveProjectAction() {
			setText("Save Project");
			setToolTipText("Save Project File");
		    setImageDescriptor(IconTheme.lookupDescriptor("document-save-as"));
		}
		public void run() {
			plugin.saveProject();
		}
	}
	
	public class OpenProjectAction extends Action {
		public OpenProjectAction() {
			setText("Open Project");
			setToolTipText("Open Project File");
		    setImageDescriptor(IconTheme.lookupDescriptor("document-open"));
		}
		public void run() {
			plugin.openProject();
		}
	}
	
	public class ClearAction extends Action {
		public ClearAction() {
			setText("Clear Data");
			setToolTipText("Reset all preferences to default");
		    setImageDescriptor(IconTheme.lookupDescriptor("edit-clear"));
		}

		public void run() {
			plugin.clearData();
		}
	}

}
