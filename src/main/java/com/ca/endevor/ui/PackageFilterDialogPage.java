/*
 * Builds a form for filtering a package list and turns its state into a PackageFilter.
 * createControl must run first, because it creates every widget the other methods read.
 * initializeDefaults then checks every status and clears the targets. getPackageFilter reads the
 * widgets into a new filter on each call, maps each combo by selection index onto its enum, and
 * turns empty inputs into null.
 */
package com.ca.endevor.ui;

import com.ca.endevor.model.PackageFilter;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The filter of a connection's package list: the package statuses, the package type, enterprise
 * and promotion packages, and the promotion target environment and stage. Its widgets are placed
 * into a composite with a FormLayout.
 */
public class PackageFilterDialogPage extends DialogPage
{
	/**
	 * The check box texts, which getPackageFilter reads back as the status values the filter
	 * carries.
	 */
	private static final String[] STATUSES = { "INEDIT", "INAPPROVAL", "APPROVED", "DENIED", "EXECUTED", "COMMITTED" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

	/**
	 * Parallel to STATUSES: index i holds the check box labelled STATUSES[i].
	 */
	private Button[] statusChecks;
	private Combo typeCombo;
	private Combo enterpriseCombo;
	private Combo promotionCombo;
	private Text targetEnvText;
	private Text targetStgText;

	public void createControl(Composite parent)
	{
		Composite container = new Composite(parent, SWT.NONE);
		// Places the container 10 pixels below the parent's top and 30 pixels in from each side;
		// the parent must use a FormLayout for this to apply.
		FormData formData = new FormData();
		formData.top = new FormAttachment(0, 10);
		formData.left = new FormAttachment(0, 30);
		formData.right = new FormAttachment(100, -30);
		container.setLayoutData(formData);
		// Two columns, so each addCombo or addText call fills one row with a label and its field.
		container.setLayout(new GridLayout(2, false));
		setControl(container);

		Group statusGroup = new Group(container, SWT.NONE);
		statusGroup.setText("Package status");
		// Spans both grid columns; its three equal columns lay the six checks out in two rows.
		statusGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		statusGroup.setLayout(new GridLayout(3, true));
		statusChecks = new Button[STATUSES.length];
		for (int i = 0; i < STATUSES.length; i++)
		{
			statusChecks[i] = new Button(statusGroup, SWT.CHECK);
			statusChecks[i].setText(STATUSES[i]);
		}
		// The items are in the order of the constants of their enum.
		typeCombo = addCombo(container, "Package type", new String[] { "All", "Standard", "Emergency" });
		enterpriseCombo = addCombo(container, "Enterprise packages", new String[] { "All", "Enterprise only", "Exclude enterprise" });
		promotionCombo = addCombo(container, "Promotion packages", new String[] { "All", "Promotion only", "Exclude promotion" });
		targetEnvText = addText(container, "Target environment");
		targetStgText = addText(container, "Target stage");
	}

	private Combo addCombo(Composite container, String label, String[] items)
	{
		new Label(container, SWT.NONE).setText(label);
		Combo combo = new Combo(container, SWT.READ_ONLY);
		combo.setItems(items);
		return combo;
	}

	private Text addText(Composite container, String label)
	{
		new Label(container, SWT.NONE).setText(label);
		Text text = new Text(container, SWT.BORDER);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return text;
	}

	/**
	 * No filtering: every status, all types and no target.
	 */
	public void initializeDefaults()
	{
		for (Button check : statusChecks)
		{
			check.setSelection(true);
		}
		// Index 0 is "All" in each combo, the first constant of each enum.
		typeCombo.select(0);
		enterpriseCombo.select(0);
		promotionCombo.select(0);
		targetEnvText.setText(""); //$NON-NLS-1$
		targetStgText.setText(""); //$NON-NLS-1$
	}

	/**
	 * @return the filter the widgets show
	 */
	public PackageFilter getPackageFilter()
	{
		PackageFilter filter = new PackageFilter();
		// Example: with four of six boxes checked, the filter gets those four texts in STATUSES
		// order; with all six checked, it gets null.
		List<String> statuses = new ArrayList<String>();
		for (Button check : statusChecks)
		{
			if (check.getSelection())
			{
				statuses.add(check.getText());
			}
		}
		// All statuses checked means no status filter.
		filter.setStatus(statuses.size() == STATUSES.length ? null : statuses.toArray(new String[statuses.size()]));
		// getSelectionIndex returns -1 when nothing is selected, so each combo needs a selection,
		// as initializeDefaults makes, before this call.
		filter.setType(PackageFilter.PackageType.values()[typeCombo.getSelectionIndex()]);
		filter.setEnterprise(PackageFilter.EnterprisePackage.values()[enterpriseCombo.getSelectionIndex()]);
		filter.setPromotion(PackageFilter.PackagePromotion.values()[promotionCombo.getSelectionIndex()]);
		String env = targetEnvText.getText().trim();
		String stg = targetStgText.getText().trim();
		// Input that is empty after trimming, such as "  ", becomes null.
		filter.setTargetEnv(env.isEmpty() ? null : env);
		filter.setTargetStg(stg.isEmpty() ? null : stg);
		return filter;
	}
}
