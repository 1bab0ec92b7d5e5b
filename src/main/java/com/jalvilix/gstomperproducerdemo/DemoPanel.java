/*
 * Builds the demo dialog, which offers the full version, a list of bundled demo projects to load,
 * or continuing. A static factory stands in for the private constructor. createDemoDialog inflates
 * a custom title and body, optionally wraps the title in a banner layout, and wires three buttons.
 * The banner is hidden on the store and load-demo buttons and on cancel, so it does not outlive
 * the dialog.
 */
package com.jalvilix.gstomperproducerdemo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvilix.gstompercommon.BaseApplication;
import com.jalvilix.gstompercommon.BaseEditorActivity;
import com.jalvilix.gstompercommon.GprdBaseActivity;
import com.jalvilix.gstompercommon.PromoPanelBase;

import ui.list.TextArrayAdapter;
import app.display.AppSettings;
import app.dialog.ExtendedAlertBuilder;
import app.display.IntentUtils;
import app.display.LicenseChecker;
import app.display.ProgressDialogHelper;
import app.touch.BaseScreen;

public class DemoPanel extends PromoPanelBase {

	private DemoPanel(GprdBaseActivity activity, ProgressDialogHelper dialogHelper) {
		super(activity, dialogHelper);
	}
	
	/**
	 * Both outcomes of the license check build a new DemoPanel, so callers always get a fresh
	 * instance typed as BaseEditorActivity.
	 */
	public static BaseEditorActivity create(GprdBaseActivity activity, ProgressDialogHelper dialogHelper) {
		return LicenseChecker.checkLicense(activity) ?
			new DemoPanel(activity, dialogHelper) :
			new DemoPanel(activity, dialogHelper);
	}
	
    /**
     * Builds a view intent from a base link string, the package string and the application's
     * purchase parameter, joined in that order with no separator; if no activity handles it,
     * ActivityNotFoundException is caught and nothing happens.
     */
    private void openStorePage() {
    	Resources r = getResources();
    	try {
    		Intent i = IntentUtils.createUriIntent(Intent.ACTION_VIEW, Uri.parse(r.getString(R.string.base_market_direct_link) + r.getString(R.string.gsproducer_package) + activity.getBaseApplication().getPurchaseParam("inapp", "dmdlg")));
    		startIntent(i);
    	} catch (ActivityNotFoundException ex) {
    	}
    }
    
    /**
     * demoLoadDisabled picks which of two string resources fills the body text; that string is
     * passed through AppSettings.userProfile.decode and wrapped in a new String before display.
     */
    @Override
    protected Dialog createDemoDialog(boolean demoLoadDisabled) {
    	Resources r = getResources();
		LayoutInflater factory = LayoutInflater.from(activity);
		final View textEntryView = factory.inflate(R.layout.demo,
				null);
					
        LayoutInflater titleFactory = LayoutInflater.from(activity);
        final View titleEntryView = titleFactory.inflate(R.layout.demo_title,
                null);
        ((TextView) titleEntryView.findViewById(R.id.demoTitle)).setText(R.string.app_name);
        
        ((TextView) textEntryView.findViewById(R.id.demoText)).setText(new String(AppSettings.userProfile.decode(r.getString(demoLoadDisabled ? R.string.assets_demo_load_disabled : R.string.assets_demo))));        
        
		final BaseApplication application = activity.getBaseApplication();
		// May return null, and then the bare title view is the dialog title; otherwise the title
		// is inserted at index 0 of the banner layout and that layout becomes the title.
		RelativeLayout bannerLayout = application.showBannerInLayout(11);
		
		View demoTitleView = titleEntryView;
		if (bannerLayout != null) {
			bannerLayout.addView(titleEntryView, 0);
			demoTitleView = bannerLayout;
		}
	
		final AlertDialog demoDialog =
			new ExtendedAlertBuilder(activity)
									.setCustomTitle(demoTitleView)
									.setView(textEntryView)
								    .setPositiveButton(r.getString(R.string.lbl_getfullversion), new DialogInterface.OnClickListener() {
								        public void onClick(DialogInterface dialog, int whichButton) {
								        	openStorePage();
											application.hideBanner();
								        }
								    })
								    .setNeutralButton(r.getString(R.string.lbl_loaddemo, r.getString(R.string.lbl_ic_project_simple)), new DialogInterface.OnClickListener() {
								        // Hides the banner, then shows a second dialog whose
								        // ListView lists the bundled demo names with no choice
								        // mode.
								        public void onClick(DialogInterface di, int whichButton) {
											application.hideBanner();
		
											// The display names double as file stems: position n
											// opens assets:demo/ plus values[n] plus .gpp, so a
											// changed name must match its asset file.
											final String[] values={
													"G-Stomper-Producer-Demo",
													"G-Stomper-Producer-Poly-Rhythm",
													"G-Stomper-Studio-2-Demo",
													"G-Stomper-Studio-3-ChipTune-Demo",
													"G-Stomper-Studio-3-Demo",
													"G-Stomper-Studio-4-Demo",
													"G-Stomper-Studio-5-Demo",
													"G-Stomper-Studio-5-Piano-Demo",
													"G-Stomper-Studio-Time-Signatures-Demo",
													"G-Stomper-XFX-Gate-and-Transient-Shaper",
													"G-Stomper-XFX-Side-Chaining1",
													"G-Stomper-XFX-Side-Chaining2",
													"G-Stomper-XFX-Vocoder",
											};

											ListView listView = new ListView(activity);
											listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
											listView.setItemsCanFocus(false);
											listView.setFastScrollEnabled(false);
											listView.setCacheColorHint(0);
						
											TextArrayAdapter listAdapter = new TextArrayAdapter(activity, R.layout.simple_list_item_1, R.id.list_content, values);
											listView.setAdapter(listAdapter);
											// Built before the click listener is set so that the
											// listener can dismiss it after openProject returns.
											final AlertDialog dialog = new ExtendedAlertBuilder(activity)
																						.setTitle(r.getString(R.string.lbl_loaddemo, r.getString(R.string.lbl_ic_project_simple)))
																						.setView(listView)
																						.create();
		            	
											listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
												@Override
												public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
													String filename = "assets:demo/" + values[position] + ".gpp";
													openProject(filename);
													dialog.dismiss();
												}
											});
											dialog.show();
								        }
								    })
								    .setNegativeButton(r.getString(R.string.lbl_continue), BaseScreen.cancelListener)
								    .create();
		// A cancel also hides the banner, as the store and load-demo buttons do.
		demoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {					
			@Override
			public void onCancel(DialogInterface dialog) {
				application.hideBanner();
			}
		});			
    	return demoDialog;
	}
}
