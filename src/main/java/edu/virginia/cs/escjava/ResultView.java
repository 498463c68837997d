/*
 * Shows ESC/Java results as a tree, filled in two ways. refreshView clears the tree and rebuilds
 * it from the workspace: one top-level item for each open project, a child for each ESC/Java
 * marker, and grandchildren for the marker's detail lines. Between refreshes, the view is
 * registered in EscjavaBuilder.LISTENERS from createPartControl until dispose, and addError
 * appends each reported error as a new top-level item with its detail lines. The "Refresh view"
 * button calls refreshView again.
 */
package edu.virginia.cs.escjava;

import java.util.Vector;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.part.ViewPart;

/**
 * The View for ESC/Java results.
 * 
 */
public class ResultView extends ViewPart implements SelectionListener, AuditListener {
	// widgets
	private Tree treeRoot;

	public void refreshView() {
		// Clearing first means errors appended by addError since the last refresh are dropped and
		// replaced by whatever the markers now hold.
		treeRoot.removeAll();

		IProject[] projectsArray = ResourcesPlugin.getWorkspace().getRoot().getProjects();
		for (int i = 0; i < projectsArray.length; i++) {
			IProject project = projectsArray[i];

			// Closed projects are skipped and get no tree item at all.
			if (project.isOpen()) {
				// Add project as a TreeItem
				TreeItem ti = new TreeItem(treeRoot, SWT.NONE);
				ti.setText(project.getName());

				try {
					// The true flag also matches subtypes of the marker type, and DEPTH_INFINITE
					// searches every resource inside the project.
					IMarker[] markers = project.findMarkers(EscjavaPlugin.ESCJAVA_MARKER_ID, true, IResource.DEPTH_INFINITE);
					for (int j = 0; j < markers.length; j++) {
						IMarker im = markers[j];
					
						// Get error message
						String text = (String) im.getAttribute(IMarker.MESSAGE);
						
						// Add error to tree
						TreeItem treeitem = new TreeItem(ti, SWT.NONE);
						treeitem.setText(text);
						
						
						// get detailed error message
						int numberOfLines = im.getAttribute("messagelength", 0);
						
						// Detail lines are stored as separate marker attributes. With
						// messagelength 2 the loop reads "message0" and "message1"; markers
						// without the attribute default to 0 and get no children.
						for(int k=0; k < numberOfLines; k++){
							TreeItem item = new TreeItem(treeitem, SWT.NONE);
							item.setText((String) im.getAttribute("message" + k));
						}
					}
				} catch (CoreException e) {
					// A failed lookup leaves this project's item without children, and the loop
					// goes on to the next project.
					e.printStackTrace();
				}
			}
		}
	}

	public ResultView() {
		super();
	}

	public void createPartControl(Composite parent) {
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		parent.setLayout(layout);

		// Create simple button
		Button refreshButton = new Button(parent, SWT.PUSH);
		refreshButton.setText("Refresh view");
		refreshButton.addSelectionListener(this);
		GridData buttonGridData = new GridData();
		buttonGridData.verticalAlignment = GridData.END;
		buttonGridData.horizontalAlignment = GridData.CENTER;
		refreshButton.setLayoutData(buttonGridData);

		// Create tree
		treeRoot = new Tree(parent, SWT.PUSH);
		GridData gridData = new GridData();
		// FILL plus grabbing the excess space gives the tree all the room left below the button.
		gridData.verticalAlignment = GridData.FILL;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		treeRoot.setLayoutData(gridData);

		// The tree gets its marker contents before registering, so builder callbacks only ever
		// append to an already filled tree.
		refreshView();
		EscjavaBuilder.LISTENERS.add(this);
	}

	public void dispose() {
		// Unregistering stops new callbacks, but runnables already queued by addError can still
		// run after disposal.
		EscjavaBuilder.LISTENERS.remove(this);
		super.dispose();
	}

	public void setFocus() {}

	public void fileStarted(AuditEvent aEvt) {}

	public void fileFinished(AuditEvent aEvt) {}

	public void addError(final AuditEvent event) {
		// Builds run in the background, so the tree is changed on the UI thread.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				// A queued update can run after the view has closed, and creating items on a
				// disposed SWT tree throws.
				if (treeRoot.isDisposed()) {
					return;
				}
				TreeItem ti = new TreeItem(treeRoot, SWT.NONE);
				ti.setText(event.getMessage());

				Vector details = event.getDetailedMessage();

				// Each detail string becomes a child of the error item; an empty vector leaves the
				// error without children.
				for (int i = 0; i < details.size(); i++) {
					TreeItem newItem = new TreeItem(ti, SWT.NONE);
					newItem.setText((String) details.get(i));
				}
			}
		});
	}

	public void auditStarted(AuditEvent aEvt) {}

	public void auditFinished(AuditEvent aEvt) {}

	public void addException(AuditEvent aEvt, Throwable aThrowable) {}

	public void widgetSelected(SelectionEvent e) {
		refreshView();
	}

	public void widgetDefaultSelected(SelectionEvent e) {}

}
