/*
 * Exports tax rows computed elsewhere in the app to a Google Sheets spreadsheet from an Android
 * activity. onCreate reads the rows and the tax year from the launching intent and wires up the
 * buttons. onResume starts a licence check, and its callback decides between a full export and a
 * demo export. The export button goes through newOrOverwriteDialog to startSheetsApi, which checks
 * Play services, then the account, then the network; each unmet step is resolved through a dialog
 * or activity result that calls startSheetsApi again. Once all pass, SheetsApiTask makes every
 * network call off the UI thread, and all progress text collects in sLog, which tvMain displays.
 */
package com.raldatix.dutydroid.tax;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.raldatix.dutydroid.Activity_Main;
import com.raldatix.dutydroid.InAppBilling;
import com.raldatix.dutydroid.R;
import com.raldatix.dutydroid.tools.GooglePlayBilling;
import com.raldatix.dutydroid.tools.StaticTools;
import com.raldatix.dutydroid.tools.TimeTools;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.snackbar.Snackbar;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.sheets.v4.model.BatchUpdateSpreadsheetRequest;
import com.google.api.services.sheets.v4.model.ClearValuesRequest;
import com.google.api.services.sheets.v4.model.ClearValuesResponse;
import com.google.api.services.sheets.v4.model.DeleteDimensionRequest;
import com.google.api.services.sheets.v4.model.DeleteSheetRequest;
import com.google.api.services.sheets.v4.model.DimensionRange;
import com.google.api.services.sheets.v4.model.Request;
import com.google.api.services.sheets.v4.model.Sheet;
import com.google.api.services.sheets.v4.model.SheetProperties;
import com.google.api.services.sheets.v4.model.Spreadsheet;
import com.google.api.services.sheets.v4.model.UpdateSheetPropertiesRequest;
import com.google.api.services.sheets.v4.model.UpdateSpreadsheetPropertiesRequest;
import com.google.api.services.sheets.v4.model.UpdateValuesResponse;
import com.google.api.services.sheets.v4.model.ValueRange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implements the licence listener so GooglePlayBilling can hand its result to onLicenceChecked,
 * and ConsumeResponseListener, whose callback only logs.
 */
public class TaxExport extends FragmentActivity implements GooglePlayBilling.OnLicenceCheckedListener, ConsumeResponseListener {

	public static final String LOG_TAG = "TAX_XPRT";

	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them, and all except
	 * REQUEST_ACCOUNT_PICKER re-enter startSheetsApi on success.
	 */
	public static final int REQUEST_ACCOUNT_PICKER = 1000;
	public static final int REQUEST_ACCOUNT_MISSING = 1001;
	public static final int REQUEST_SCOPE_AUTHORIZATION = 1002;
	public static final int REQUEST_GOOGLE_PLAY_SERVICES = 1003;
	Context mCtx;
	GoogleAccountCredential mCredential;
	Button bChooseAccount;
	Button bExportRun;
	/**
	 * ID of the template spreadsheet whose sheets are copied into each newly created export.
	 */
	static final String sTemplateId = "1z9ii-EZyh-jLi6BWH7hm0yJGTvQ9BGOb_JPL6FkKyDE";
	/**
	 * Preference key for the ID of the last spreadsheet written, which newOrOverwriteDialog uses
	 * to offer overwrite or view.
	 */
	static final String PREF_SHEET_ID = "PREF_SHEET_ID";
	SharedPreferences savedData;
	SharedPreferences.Editor sp_editor;
	
	// views
	TextView tvMain;
	ScrollView scrollView;
	TextView tvStatus;
	Button bPurchaseLicence;
	ProgressBar progressBar;

	/* globals */
	ArrayList<ArrayList<Tax.Day>> alTouren = null;
	ArrayList<String[]> alCsv = null;
	/**
	 * Stays -1 when the intent has no "iTaxYear" extra; the value goes into the spreadsheet title
	 * and into the licence match.
	 */
	int iTaxYear = -1;
	/**
	 * Outer copy of the target ID, reloaded from preferences on each export click; SheetsApiTask
	 * keeps its own field of the same name.
	 */
	String spreadsheetId = null;

	/**
	 * OAuth2 scope for read/write access to the user's spreadsheets, requested by the credential
	 * when it fetches a token.
	 */
	private static final List<String> SCOPES = Collections.singletonList("https://www.googleapis.com/auth/spreadsheets");
	/**
	 * Sheet titles the export depends on: Touren receives the rows, Touren and Ergebnis are
	 * cleared on overwrite, and each one is looked up by title after writing.
	 */
	static final String sSheet_TOUREN  = "Touren";
	static final String sSheet_SPESEN  = "Spesen";
	static final String sSheet_ERGEBNIS= "Ergebnis";
	
	/**
	 * Create the tax export activity.
	 * 
	 * @param savedInstanceState previously saved instance data.
	 */
	
	public void onCreate(Bundle savedInstanceState) {

		mCtx = this;
		super.onCreate(savedInstanceState);

		setTitle("Tax Export");

		// Reset so a recreated activity starts with empty output.
		sLog = "";
		super.setTheme( R.style.AppTheme );
		setContentView(R.layout.tax_export);

		savedData = getSharedPreferences( Activity_Main.PREFS_FILE, 0 );
		sp_editor = savedData.edit();
		
		tvMain = (TextView) findViewById(R.id.tvTaxMain);
		tvMain.setTypeface(Typeface.MONOSPACE);
		scrollView = (ScrollView) findViewById(R.id.svTaxMain);
		tvStatus = (TextView) findViewById(R.id.tvStatus);
		tvStatus.setVisibility(View.GONE);
		progressBar = (ProgressBar) findViewById(R.id.pbProgress);
		progressBar.setVisibility(View.GONE);
		bChooseAccount = (Button) findViewById(R.id.bChoseAccount);
		bExportRun = (Button) findViewById(R.id.bExportRun);
		bPurchaseLicence = (Button) findViewById(R.id.bPurchaseLicence);
		
		// Initialize credentials.
		mCredential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), 
			SCOPES).setBackOff(new ExponentialBackOff());

		/* receive Tax data */
		Intent intent = getIntent();
		// Unchecked cast: the caller must put an ArrayList of String arrays under "alCsv", because
		// the export task iterates it without a null check.
		alCsv = (ArrayList<String[]>) intent.getSerializableExtra( "alCsv" );
		iTaxYear = intent.getIntExtra("iTaxYear", -1 );

		
		
		/* set OnClickListeners */

		bChooseAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// This picker only stores the chosen account (REQUEST_ACCOUNT_PICKER); unlike the
				// picker started from getAccount, it does not start an export.
				startActivityForResult( mCredential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
			}
		});
		
		bExportRun.setOnClickListener(new View.OnClickListener() {
			@Override 
			public void onClick(View view) {
				// Offers a fresh or a saved spreadsheet first; the real prerequisites are checked
				// later, in startSheetsApi.
				newOrOverwriteDialog();
			} } );
		
		bPurchaseLicence.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Re-arming the flag makes onResume repeat the licence check when the user returns
				// from the purchase screen, so a new purchase unlocks the full export without a
				// restart.
				bCheckLicenceOnResume = true;
				Intent i = new Intent( mCtx, InAppBilling.class );
				i.putExtra( "dialog_theme", true );
				i.putExtra( "iTaxYear", iTaxYear );
				startActivity( i );
			}
		});
	}

	String sLog = "";
	/**
	 * Starts true so the first onResume checks the licence; onResume clears it, so later resumes
	 * skip the check unless the purchase button re-arms it.
	 */
	boolean bCheckLicenceOnResume = true;
	/**
	 * False until onLicenceChecked finds a matching stored purchase; SheetsApiTask reads it to
	 * decide whether to mask data.
	 */
	boolean bValidLicence=false;

	protected void onResume() {
		super.onResume();

		if( bCheckLicenceOnResume ) {	
			bCheckLicenceOnResume = false;
			
			// The buffer is reset so the licence result follows the intro text instead of piling
			// onto earlier output.
			sLog = "";
			log( "Hier können die errechneten Daten der Dienstplanauswertung in ein Google Sheet exportiert werden.");
			
			GooglePlayBilling gpb = new GooglePlayBilling( this );
			
			// This activity is passed in as the listener, so the outcome arrives in
			// onLicenceChecked, which rewrites bValidLicence and the log.
			gpb.runCheck();
			log( "\nchecking tax licence (" + iTaxYear + ")..");
			tvMain.setText( sLog );
		}
	}
	
	@Override
	public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
		log( "onConsumeResponse" );
	}

	/**
	 * Ignores productId and works out validity again from the stored purchase set, whose entries
	 * have the form "productId|number". An entry without a "|" or with a non-numeric second part
	 * throws here.
	 */
	@Override
	public void onLicenceChecked( String productId ) {

		Set<String> ss_old = savedData.getStringSet("bProductLicensePurchases", new HashSet<String>());
		bValidLicence = false;
		String[] words = ss_old.toArray(new String[ss_old.size()]);
		for( String sx : words ) {
			// split takes a regex, so the pipe is escaped to match literally.
			String[] parts = sx.split( "\\|" );
			String sProductId = parts[0];
			Long lDate = Long.valueOf(Long.parseLong( parts[1] ));
			TimeTools tmpTT = new TimeTools( mCtx );

			// Plain substring test: a product ID containing "tax" in any case and the digits of
			// iTaxYear counts; with iTaxYear at -1, the year test looks for "-1".
			if( sProductId.toLowerCase().contains("tax") && sProductId.contains("" + iTaxYear)) {
				bValidLicence = true;
			}
		}

		// Without a licence the export still runs, but SheetsApiTask masks data after the tenth
		// month row, and the purchase button is shown.
		if( !bValidLicence ) {
			
			log( getResources().getString( R.string.CHAR_BALLOT_X ) + " no tax licence for " + iTaxYear + " found\noperating in DEMO mode.\n" );
			log( getResources().getString( R.string.CHAR_INFORMATION2 ) + "Für einen kompletten Export muss eine DutyDroid Tax Lizenz für das ausgewählte Steuerjahr erworben werden. Ohne diese Lizenz funktioniert der Export zu Testzwecken im >DEMO< Modus." );			
			bPurchaseLicence.setVisibility(View.VISIBLE);
		} else {
			
			log( getResources().getString( R.string.CHAR_CHECK_MARK ) + " found valid tax licence for " + iTaxYear + "\n" );
			bPurchaseLicence.setVisibility(View.GONE);
		}
		
		tvMain.setText( sLog );
	}

	
	/* dialog, if existing sheet or create new sheet of writing data to sheet */
	void newOrOverwriteDialog() {
		
		// An empty default means no saved sheet, which is handled like a request for a new
		// spreadsheet.
		spreadsheetId = savedData.getString( PREF_SHEET_ID, "" );

		// With no saved ID the export goes straight to creating a new spreadsheet; writeNewSheet
		// treats null and empty the same way.
		if( spreadsheetId == null || spreadsheetId.isEmpty() ) {			
			// no saved sheet id found
			startSheetsApi();

		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder( mCtx, R.style.MyAppCompatAlertDialogStyle );
			builder.setTitle("Existing file");
			builder.setMessage("found saved address of previously created tax sheet");
			builder.setIcon( R.drawable.ic_archive_black_36dp );

			// new sheet or overwrite sheet?
			builder.setNegativeButton("overwerite", new DialogInterface.OnClickListener() {
				// Keeps spreadsheetId, so the task clears and rewrites the saved spreadsheet.
				public void onClick(DialogInterface dialog, int which) {	
					// overwrite existing file
					startSheetsApi();
				} });
			
			// Clearing the ID makes SheetsApiTask build a new spreadsheet from the template, and
			// its ID then replaces the saved one.
			builder.setPositiveButton("create new", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// create new file
					spreadsheetId = null;
					startSheetsApi();
				} });
			
			// Only opens the saved spreadsheet in an app that handles the URL; no export runs.
			builder.setNeutralButton( "view sheet", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// view in external app
					
					String url = "https://docs.google.com/spreadsheets/d/" + spreadsheetId;
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse( url ) );
					startActivity( browserIntent );
				} });
			
			builder.show();
		} }
	
	
	/* Starting Sheets API, checking for mandatory preparations */	
	private void startSheetsApi() {

		// Each unmet prerequisite starts a resolution that calls startSheetsApi again on success,
		// through onActivityResult or getAccount, so the checks repeat in this order until all
		// pass and the task starts. If Play services are missing and the error cannot be resolved
		// by the user, nothing happens.
		if (!isGooglePlayServicesAvailable() ) {
			acquireGooglePlayServices();
			
		} else if (mCredential.getSelectedAccountName() == null) {
			getAccount();
			
		} else if (! StaticTools.bInternetConnection( mCtx ) ) {
			showMessage( "No network connection available" );
			
		} else { 
			// GO!
			new SheetsApiTask( this, mCredential, spreadsheetId ).execute();
		} }
	
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent intent) {
		super.onActivityResult( requestCode, resultCode, intent );
		
		switch( requestCode ) {
		
		case REQUEST_GOOGLE_PLAY_SERVICES:
			if (resultCode != Activity.RESULT_OK) {
				showMessage( "This app requires Google Play Services. Please install " + "Google Play Services on your device and relaunch this app." );
			} else {
				startSheetsApi();
			} 
			break;
			
		case REQUEST_ACCOUNT_PICKER:
		case REQUEST_ACCOUNT_MISSING:
			// Both account requests store the picked name in preferences, for getAccount on later
			// runs, and in the credential. Only REQUEST_ACCOUNT_MISSING comes from an export in
			// progress, so only it resumes startSheetsApi; a cancelled picker leaves the
			// credential unchanged.
			if (resultCode == Activity.RESULT_OK && intent != null && intent.getExtras() != null) {
				String accountName = intent.getStringExtra( AccountManager.KEY_ACCOUNT_NAME);
				if (accountName != null) {
					sp_editor.putString("accountName", accountName);
					sp_editor.apply();
					mCredential.setSelectedAccountName(accountName);
					if( requestCode == REQUEST_ACCOUNT_MISSING ) {
						startSheetsApi();
					} } } 
			break;
			
		case REQUEST_SCOPE_AUTHORIZATION:
			// Once the user grants the spreadsheet scope, the export restarts from the
			// prerequisite checks.
			if( resultCode == Activity.RESULT_OK ) {
				startSheetsApi();
			} 
			break;
		
		} //switch
	}
	

	
	/* Check that Google Play services is available */
	private boolean isGooglePlayServicesAvailable() {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable( this );
		// Only SUCCESS counts; any other status, such as an update being required, sends
		// startSheetsApi to acquireGooglePlayServices.
		return (connectionStatusCode == ConnectionResult.SUCCESS);
	}

	/* Attempt to resolve a missing, out-of-date, invalid or disabled Google Play Services installation via a user dialog, if possible. */
	private void acquireGooglePlayServices() {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable( this );
		
		// Statuses the user cannot resolve are ignored, so the export stops without a message.
		if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
			showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
		} }

	
	/* Display an error dialog showing that Google Play Services is missing or out of date. */
	void showGooglePlayServicesAvailabilityErrorDialog( int connectionStatusCode) {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		// The dialog's result returns as REQUEST_GOOGLE_PLAY_SERVICES, where RESULT_OK restarts
		// the export.
		Dialog dialog = apiAvailability.getErrorDialog(
			TaxExport.this, connectionStatusCode, REQUEST_GOOGLE_PLAY_SERVICES );
		dialog.show();
	}

	
	/* Attempts to set the account used with the API credentials.
	If an account name was previously saved it will use that one; otherwise an account picker dialog will be shown to the user. */
	private void getAccount() {

		// Reusing the saved name avoids the picker on every run; setting it on the credential
		// before calling startSheetsApi again lets the account check pass.
		String accountName = savedData.getString("accountName", null);

		if (accountName != null) {
			mCredential.setSelectedAccountName(accountName);
			startSheetsApi();
		} else {
			// Start a dialog from which the user can choose an account
			startActivityForResult( mCredential.newChooseAccountIntent(), REQUEST_ACCOUNT_MISSING);
		} }

	
	/**
	 * An asynchronous task that handles the Sheets API call. Placing the API calls in their own task ensures the UI stays responsive.
	 */
	
	private class SheetsApiTask extends AsyncTask<Void, Void, Spreadsheet> {
		
		/**
		 * Sheets client built per task from the shared credential; its calls block, so they belong
		 * inside doInBackground.
		 */
		private com.google.api.services.sheets.v4.Sheets mService = null;
		/**
		 * Set only by doInBackground; onCancelled uses its type to choose a recovery path.
		 */
		private Exception mLastError = null;
		/**
		 * Shadows the activity's field; writeNewSheet replaces it with the ID of a newly created
		 * spreadsheet, and that value is the one saved under PREF_SHEET_ID.
		 */
		private String spreadsheetId = null;

		SheetsApiTask( TaxExport parent, GoogleAccountCredential credential, String id ) {
			spreadsheetId = id;
			HttpTransport transport = AndroidHttp.newCompatibleTransport();
			JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();

			mService = new com.google.api.services.sheets.v4.Sheets.Builder( transport, jsonFactory, credential)
				.setApplicationName(getResources().getString(R.string.app_name)).build();
		}

		@Override
		protected Spreadsheet doInBackground(Void... params) {
			// Any exception cancels the task, so AsyncTask calls onCancelled instead of
			// onPostExecute, and the recovery logic there runs on the UI thread.
			try {
				return writeNewSheet();
			} catch (Exception e) {
				e.printStackTrace();
				mLastError = e;
				cancel(true);
				return null;
			} }

		@Override
		protected void onPostExecute(Spreadsheet output) {
			super.onPostExecute(output);
			
			if( mLastError == null ) {
				// output != null
				if( output != null ) {
					log_( "sheet created successfully" );
					
					String sheetId = output.getSpreadsheetId();
					// The URL is read by its JSON key through the generic get, from the
					// spreadsheet fetched after writing.
					String sLink = (String) output.get( "spreadsheetUrl" );
					log_( "sheet url: " + sLink );
					
					log_( "\nfinished, G'Sheets export complete.");
					
					// Opens the finished spreadsheet in whichever app handles the URL.
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse( sLink ) );
					startActivity( browserIntent );
				}
			} else {
				log_( "caught error" );
				log_( "getCause:\n" + mLastError.getCause() );
				log_( "getStackTrace:\n" + mLastError.getStackTrace() );
			} } // onPostExecute

		@Override
		protected void onCancelled() {
			
			if( mLastError != null ) {
				// In the client library both specific types are subclasses of
				// GoogleAuthIOException, so they are tested before it; otherwise they would land
				// in the generic logging branch.
				if( mLastError instanceof GooglePlayServicesAvailabilityIOException) {
					showGooglePlayServicesAvailabilityErrorDialog( ((GooglePlayServicesAvailabilityIOException) mLastError ).getConnectionStatusCode());
					
				} else if (mLastError instanceof UserRecoverableAuthIOException) {
					// The consent screen's result returns as REQUEST_SCOPE_AUTHORIZATION and
					// restarts the export if access was granted.
					startActivityForResult( ( (UserRecoverableAuthIOException) mLastError).getIntent(), REQUEST_SCOPE_AUTHORIZATION);
					
				} else if( mLastError instanceof GoogleAuthIOException ) {
					
					log_( "###"  );
					
					log_( "getCause: " + mLastError.getCause() );
					log_( "getLocalizedMessage: " + mLastError.getLocalizedMessage() );
					log_( "getMessage: " + mLastError.getMessage() );
					
					log_( "###" );
					
					showMessage( "GoogleAuthIOException: \n" + mLastError );
					
				} else {
					showMessage("The following error occurred:\n" + mLastError );
				}
			} else {
				// Reached when the task was cancelled without an exception.
				showMessage("Request Cancelled.");
			} } // onCancelled
		
		
		
		/**
		 * Either builds a new spreadsheet from the template or prepares the saved one. In both
		 * cases it then saves the ID, writes alCsv into Touren from A1, and trims surplus Touren
		 * rows. Each step is a blocking API call, so an IOException aborts the rest; a new
		 * spreadsheet can be left partly built, with its ID not yet saved.
		 */
		private Spreadsheet writeNewSheet() throws IOException {
			String title = "DutyDroid Tax " + iTaxYear;

			if( spreadsheetId == null || spreadsheetId.isEmpty() ) {
				// create new sheet out of template (by id)

				// new spreadsheet
				Spreadsheet spreadsheet = new Spreadsheet();
				
				// change file title
				com.google.api.services.sheets.v4.model.SpreadsheetProperties spreadsheetProperties = new com.google.api.services.sheets.v4.model.SpreadsheetProperties();
				
				// The title carries the tax year; the de_DE locale makes Sheets read the comma
				// decimals written later as numbers.
				spreadsheetProperties.setTitle( title );
				spreadsheetProperties.setLocale( "de_DE" );
				spreadsheet.setProperties( spreadsheetProperties );	
					
				// create file
				com.google.api.services.sheets.v4.Sheets.Spreadsheets.Create request = mService.spreadsheets().create(spreadsheet); 

				// The server's response replaces the local object and carries the new ID used by
				// every later call.
				spreadsheet = request.execute();

				spreadsheetId = spreadsheet.getSpreadsheetId();				
				log_( "new sheet created:\n   " + spreadsheetId );

				// download template
				int iOriginSheetid = -1;
				int iTargetSheetid = -1;

				String templateId = sTemplateId;
				Spreadsheet template = mService.spreadsheets().get(templateId).execute();

				List<Sheet> templateSheets = template.getSheets();
				List<String> al_titles = new ArrayList< String >();


				/* copy sheets to target spreadsheet */
				for( int pos=templateSheets.size()-1; pos>=0; pos-- ) {
					Sheet sheet = templateSheets.get(pos);
					iOriginSheetid = sheet.getProperties().getSheetId();
					String sTitle = sheet.getProperties().getTitle();

					com.google.api.services.sheets.v4.model.CopySheetToAnotherSpreadsheetRequest content = new com.google.api.services.sheets.v4.model.CopySheetToAnotherSpreadsheetRequest();					
					content.setDestinationSpreadsheetId( spreadsheetId );				

					com.google.api.services.sheets.v4.model.SheetProperties response = mService.spreadsheets().sheets().copyTo(
						templateId, iOriginSheetid, content).execute();

					iTargetSheetid = response.getSheetId();
					String sNewSheetName = response.getTitle();
					log_( "copied sheet from template:\n   " + sheet.getProperties().getTitle() + " (" + iOriginSheetid + ")\n   "
						+ "=> " + sNewSheetName + " (" + iTargetSheetid + ")" );

					// The collected titles decide which sheets survive the cleanup below.
					al_titles.add( sTitle );
	
					mService.spreadsheets().get(spreadsheetId).execute();

					List< Request> lsr_request = new ArrayList<Request>();
					UpdateSheetPropertiesRequest usp_request = new UpdateSheetPropertiesRequest();

					// The "title" field mask limits the update to the title, so the other copied
					// properties stay as they are.
					usp_request.setProperties( new SheetProperties().setSheetId( iTargetSheetid ).setTitle( sTitle ) );
					usp_request.setFields( "title" );
					Request req = new Request();
					req.setUpdateSheetProperties( usp_request ) ;

					lsr_request.add( req );

					com.google.api.services.sheets.v4.model.BatchUpdateSpreadsheetRequest rename_request = new com.google.api.services.sheets.v4.model.BatchUpdateSpreadsheetRequest();

					rename_request.setRequests( lsr_request );

					mService.spreadsheets().batchUpdate(
						spreadsheetId, rename_request ).execute();

					log_( "renamed sheet to " + sTitle );
				}

				// clean up sheets (delete leftovers of copy template)
				Spreadsheet targetSpreadsheet = mService.spreadsheets().get(spreadsheetId).execute();
				List<com.google.api.services.sheets.v4.model.Sheet> sheets = targetSpreadsheet.getSheets();

				for( Sheet sheet : sheets ){

					com.google.api.services.sheets.v4.model.SheetProperties sp = sheet.getProperties();
					int iSheetId = sp.getSheetId();
					String sTitle = sp.getTitle();

					// Any sheet not titled like a template sheet, such as the default sheet a
					// fresh spreadsheet starts with, is deleted, one batch request per sheet.
					if( !al_titles.contains( sTitle ) ) {
						// delete left over

						List< Request> lsr_request = new ArrayList<Request>();	

						Request req = new Request();
						DeleteSheetRequest dsr_request = new DeleteSheetRequest();
						dsr_request.setSheetId( iSheetId );
						req.setDeleteSheet( dsr_request );
						lsr_request.add( req );

						log_( "deleting sheet: " + sTitle + " (" + iSheetId + ")" );

						BatchUpdateSpreadsheetRequest del_request = new com.google.api.services.sheets.v4.model.BatchUpdateSpreadsheetRequest();
						del_request.setRequests( lsr_request );
						mService.spreadsheets().batchUpdate(
							spreadsheetId, del_request ).execute();
					} }				
	
				// ready with creating file out of template

			} else {

				// Overwrite path: the saved spreadsheet must still exist and be reachable,
				// otherwise get throws and the task is cancelled.
				Spreadsheet targetSpreadsheet = mService.spreadsheets().get(spreadsheetId).execute();

				String property_locale = targetSpreadsheet.getProperties().getLocale();
				String property_title = targetSpreadsheet.getProperties().getTitle();
				List< Request> lsr_request = new ArrayList<Request>();

				/* change title */
				UpdateSpreadsheetPropertiesRequest usp_request;

				// The title changes only when it differs, for example after the tax year changed;
				// if it matches, no batch request is sent and nothing is logged.
				if( ! title.equals( property_title ) ) {

					usp_request = new UpdateSpreadsheetPropertiesRequest();
					usp_request.setProperties( new com.google.api.services.sheets.v4.model.SpreadsheetProperties().setTitle( title ) );
					usp_request.setFields( "title" );
					Request req = new Request();
					req.setUpdateSpreadsheetProperties( usp_request ) ;

					lsr_request.add( req );
				}

				if( !lsr_request.isEmpty() ) {
					com.google.api.services.sheets.v4.model.BatchUpdateSpreadsheetRequest bat_request = new com.google.api.services.sheets.v4.model.BatchUpdateSpreadsheetRequest();

					bat_request.setRequests( lsr_request );

					com.google.api.services.sheets.v4.model.BatchUpdateSpreadsheetResponse response = null;
					response =	mService.spreadsheets().batchUpdate (
						spreadsheetId, bat_request ).execute();

					log_( "changed title\n   " + property_title + " => " + title + " (" + response.getSpreadsheetId() + ")" );
					log_( "changed locale\n   " + property_locale + " => de_DE (" + response.getSpreadsheetId() + ")" );
				}

				/* clear values in existing sheets from {row 2 to end} */
				Spreadsheet aktSS = mService.spreadsheets().get(spreadsheetId).execute();

				// Spesen is not in this list, so its rows are kept.
				List<String> al_rowsToClear = new ArrayList< String >( Arrays.asList( sSheet_TOUREN, sSheet_ERGEBNIS ) );

				for( com.google.api.services.sheets.v4.model.Sheet sheet : aktSS.getSheets() ) {

					com.google.api.services.sheets.v4.model.SheetProperties sheetProperties = sheet.getProperties();

					int iSheetId = sheetProperties.getSheetId();
					String sTitle = sheetProperties.getTitle();
					Integer iRowCount = sheetProperties.getGridProperties().getRowCount();
					Integer iColCount = sheetProperties.getGridProperties().getColumnCount();

					// A1 notation for whole rows 2 through the last grid row, e.g. "Touren!2:1000"
					// for a 1000-row grid, so the header row survives.
					String range = sTitle + "!2:" + iRowCount;

					/* clear rows from existing sheets */
					if( al_rowsToClear.contains(sTitle) ) {

						ClearValuesRequest cvr = new ClearValuesRequest();
						ClearValuesResponse cr = mService.spreadsheets().values().clear(
							spreadsheetId, range, cvr).execute();
					} } }

				// Saved before writing, so a newly created spreadsheet is offered for overwrite
				// next time even if a later call fails.
				sp_editor.putString( PREF_SHEET_ID, spreadsheetId ).apply();

				// write to sheet
				List<List<Object>> values = new ArrayList<>();

				int iManyMonths=0;
				String s;
				// Each alCsv row becomes one sheet row; null cells become empty strings, so the
				// isEmpty checks below never meet null.
				for( int i=0; i< alCsv.size(); i++ ) {
					String[] sa = alCsv.get( i );
					List<Object> liObj = new ArrayList<>();

					for( int j=0; j<sa.length; j++ ) {
						if( sa[j] == null ) {
							liObj.add( "" );

						} else {
							s = sa[j];

							// Plain decimals are rewritten in comma form, e.g. "12.5" → "12,5" and
							// "7.25" → "7,25"; "1.234" (three decimals) and "abc" stay unchanged.
							if( s.matches( "\\d+\\.\\d{1,2}" ) ) {
								s = s.replace( ".", "," );
							}
							liObj.add( s );
						} }

					// A first cell such as "3)" marks a month heading row and raises the count.
					// Every row must have at least one cell, or this get throws.
					s = (String) liObj.get( 0 );

					// count number of months of data export
					if( s.matches( "\\d+\\)" ) ) {
						++ iManyMonths;
					}

					// Demo mode: without a licence, from the eleventh month heading onward every
					// row is masked from the third column on, while the first two columns stay
					// readable. For example, "12,5" becomes "0,00", "Bus" becomes "DEMO", and
					// empty cells stay empty.
					if( iManyMonths > 10 && !bValidLicence ) {
						// demo mode
						// mask numbers as 0,00 and other values as DEMO
						for( int j=2; j<liObj.size(); j++ ) {

							s = (String) liObj.get( j );
							if( !s.isEmpty() ) {
								// The unescaped dot matches any character, so the comma form
								// produced above, e.g. "12,5", is recognised as a number here.
								if( s.matches( "\\d+.\\d{1,2}" ) ) {
									// non empty number
									s = "0,00";
								} else {
									s = "DEMO";
								} }
							liObj.set( j, s );
						} }
					values.add( liObj ); }

				// USER_ENTERED makes Sheets parse each string as if typed, so comma numbers become
				// numeric values in the de_DE spreadsheet; the first alCsv row lands in row 1.
				ValueRange content = new ValueRange().setValues( values );
				UpdateValuesResponse r = mService.spreadsheets().values().update(
					spreadsheetId, "Touren!A1",
					content).setValueInputOption("USER_ENTERED").execute();
			
				
				
				/* check for superfluous rows (data from different sheet size of before) */
				Spreadsheet spsh = mService.spreadsheets().get(spreadsheetId).execute();

				// -1 means the sheet was not found; if Touren is missing, the trimming below is
				// skipped.
				int iRowCount_Touren = -1;
				int iRowCount_Spesen = -1;
				int iRowCount_Ergeb  = -1;
				int iSheetId_Touren = -1;

				for( com.google.api.services.sheets.v4.model.Sheet sheet : spsh.getSheets() ) {

					com.google.api.services.sheets.v4.model.SheetProperties sp = sheet.getProperties();

					String sh_name = sp.getTitle();
					Integer iRowCount = sp.getGridProperties().getRowCount();
					Integer iColCount = sp.getGridProperties().getColumnCount();
					int iSheetId = sp.getSheetId();

					if       ( sh_name.equals( sSheet_TOUREN )) {
						iRowCount_Touren = iRowCount;
						iSheetId_Touren = iSheetId;
					} else if( sh_name.equals( sSheet_SPESEN )) {
						iRowCount_Spesen = iRowCount;
					} else if( sh_name.equals( sSheet_ERGEBNIS )) {
						iRowCount_Ergeb = iRowCount;
					} }

				// delete superfluous rows
				if( iRowCount_Touren > alCsv.size()+1 ) {
					// with +1 is a one row gap
					log( "deleting trailing rows " + (alCsv.size()+1) + " - " + iRowCount_Touren );
					// Example: with 50 rows in alCsv and a 1000-row Touren grid, zero-based rows
					// 51 to 999 are deleted (the end index is exclusive). That leaves the 50 data
					// rows plus one empty row.
					Request del_req = new Request().setDeleteDimension( new DeleteDimensionRequest().setRange( new DimensionRange()
						.setSheetId( iSheetId_Touren ).setDimension( "ROWS" ).setStartIndex( alCsv.size()+1 ).setEndIndex( iRowCount_Touren )));

					List<Request> lst_req = new ArrayList< Request>();
					lst_req.add( del_req );

					com.google.api.services.sheets.v4.model.BatchUpdateSpreadsheetRequest busr =
						new com.google.api.services.sheets.v4.model.BatchUpdateSpreadsheetRequest();
					busr.setRequests( lst_req );
					com.google.api.services.sheets.v4.model.BatchUpdateSpreadsheetResponse resp =
						mService.spreadsheets().batchUpdate ( spreadsheetId, busr ).execute();
				} // if

				// Returns the spreadsheet fetched before trimming; onPostExecute only reads its ID
				// and URL.
				return spsh;

			} //writeNewSheet()

		/**
		 * Runs on the background thread: it appends to the shared buffer, then publishProgress
		 * asks the UI thread to redisplay it through onProgressUpdate.
		 */
		void log_( String s ) { // used for spreadsheet creation
			log( s ) ;
			publishProgress(); }

		
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			
			// Shows the whole accumulated buffer, not only the newest line.
			tvMain.setText( sLog );
		}
	
	 } // class SheetsApiTask	

	 /**
	  * Always logs the text; the snackbar is anchored on bExportRun and is skipped if that view is
	  * not yet bound.
	  */
	 void showMessage( String sMessage ) { 
		 log( "showMessage: " + sMessage );
		 
		 if( bExportRun != null ) {
			 Snackbar.make(bExportRun, sMessage, Snackbar.LENGTH_LONG).show(); }
	 }
	
	/**
	 * appends a message to the log buffer and writes it via Activity_Main.writelog
	 * 
	 * @param 	s message
	 */
	
	public void log( String s ) {

		// Entries are joined by newlines, so the buffer never starts with an empty line.
		if( !sLog.isEmpty() )
			sLog = sLog + "\n";
		sLog = sLog + s;

		// Each message also goes to the app-wide log under the TAX_XPRT tag.
		Activity_Main.writelog( LOG_TAG, s );
	}

	
} // class TaxExport
