/*
 * Shows the call forwarding rules. The add button is shown only when the application capabilities
 * report that rules can be created and edited, and the list is fetched again on every resume.
 */
package com.galvevik.vera.activities;

import android.os.Bundle;
import android.view.View;

import com.galvevik.vera.R;
import com.galvevik.vera.models.ApplicationCapabilities;
import com.galvevik.vera.models.ForwardingRules;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.Ui;

public class ForwardingRulesActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_forwarding_rules);
		Ui.setupToolBar(this, R.id.toolbar_subpage);
		Ui.setToolbarTitle(this, R.string.title_activity_forwarding_rules);
		findViewById(R.id.button_add_forwarding).setVisibility(
				new ApplicationCapabilities(this).isForwardingCRUDSupported()
						? View.VISIBLE
						: View.GONE);
	}

	@Override
	protected void onResume() {
		// Fetching here, rather than in onCreate, reloads the rules each time the screen comes
		// back, for example after the detail screen closes.
		super.onResume();

		// Get the list of rules
		ForwardingRules.fetch(this);
	}

	public void addForwardingRule(View view) {
		NavigateTo.forwardingRuleDetailActivity(this, null);
	}
}
