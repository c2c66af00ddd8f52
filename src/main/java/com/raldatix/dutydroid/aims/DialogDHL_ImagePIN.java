/*
 * A dialog fragment that downloads an image PIN picture, shows it, and passes the PIN the user
 * types to an ImagePinEnteredListener. onCreateDialog builds the view and posts the first download
 * two seconds later. downloadTheImagePin puts a fresh random value into sImageURL and starts a
 * DownloadImagePIN AsyncTask, which saves the image to external storage in the background and then
 * displays it on the UI thread. Start saves the PIN and hands it to the listener, Cancel sets the
 * shared abort flag and reports DIALOG_CANCELLED, and Reload repeats the download. sImageURL must
 * contain "&random=" followed by digits, otherwise only an error text is shown.
 */
package com.raldatix.dutydroid.aims;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.raldatix.dutydroid.Activity_Main;
import com.raldatix.dutydroid.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

public class DialogDHL_ImagePIN extends DialogFragment implements View.OnClickListener	
{

	static final String LOG_TAG = "DHL_ImagePIN";
	ProgressBar 	progBar;
	
	TextView 		tvInfinLoading;
    TextView        tvTextLine;
	ImageView 		imgView;
	EditText 		etImagePin;
	Button 		    bStart;
	Button		    bCancel;
	Button		    bReload;

	Context 		myCtx;
	
	String 			sImageURL;
	String 			sUserAgent;
	String 			sAirline;
	String     		cookies;
	/**
	 * Tag of the fragment to look up as listener when onCreate found no target fragment. It is
	 * read from the arguments under FRAG_TAG_CALLBACK_TARGET.
	 */
	String 			sCallbackFragmentTAG = "";
	SharedPreferences 	savedData;
	SharedPreferences.Editor sp_editor;
	/**
	 * The most recently started download task, replaced on every reload.
	 */
	DownloadImagePIN downloadImagePin;
	private ImagePinEnteredListener callback; 
    public static final String FRAG_TAG_CALLBACK_TARGET = "callback_target_tag";
    public static final String DIALOG_CANCELLED = "dialog_cancelled";

	AlertDialog dialog = null;
	/**
	 * Volatile because the Cancel button writes it on the UI thread while the download loop reads
	 * it on a background thread.
	 */
	volatile boolean 	abort = false;

	public DialogDHL_ImagePIN() 
	{
		log("Init DialogDHL_ImagePIN");
	}

    @Override
    public void onClick(View v)
    {
        switch (v.getId()) {
            case R.id.bImagePIN_Cancel:
                // Setting abort makes a running download loop stop at its next chunk.
                abort = true;
                if (callback != null) {
                    callback.onImagePinEntered(DIALOG_CANCELLED);
                } else {
                    Toast.makeText(myCtx,
                            "Error pushing dialog cancel callback :(\n"
                                    +"callback isNull="+(callback==null)+")",
                            Toast.LENGTH_LONG).show();
                }
                dialog.dismiss();

                break;
            case R.id.bImagePIN_Reload:
                downloadTheImagePin(sImageURL);
                break;

            case R.id.bImagePIN_Start:
                String sImagePin = etImagePin.getText().toString();
                // An empty PIN shows a toast and then throws. In normal use this branch is not
                // reached, because the text watcher keeps Start disabled while the field is empty.
                if (sImagePin == null || sImagePin.isEmpty()) {
                    Toast.makeText(myCtx, "unable to retrieve entered PIN value", Toast.LENGTH_LONG).show();
                    throw new RuntimeException("DialogDHL_ImagePIN.onCreateDialog(): sImagePIN is empty or null");
                }
                try {
                    // Fallback for when onCreate received no target fragment: the listener is
                    // looked up by the tag taken from the arguments.
                    if (callback == null) {
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        List<Fragment> fragList = fm.getFragments();
                        if (sCallbackFragmentTAG.isEmpty()) {
                            throw new RuntimeException("DialogDHL_ImagePIN:OnStart\n"
                                    + "Unable to catch calling TargetFragment\n"
                                    + "callback == null\n\n"
                                    + "fragment list: " + fragList.toString() + "\n"
                                    + "TargetTAG: " + sCallbackFragmentTAG);
                        }
                        // A fragment that does not implement the listener is reported with the
                        // current fragment list and tag, to help diagnosis.
                        try {
                            callback = (ImagePinEnteredListener) fm.findFragmentByTag(sCallbackFragmentTAG);
                        } catch (ClassCastException cce) {
                            throw new RuntimeException("DialogDHL_ImagePIN:OnStart\n"
                                    + "Unable to catch calling TargetFragment\n"
                                    + "fragment list: " + fragList.toString() + "\n"
                                    + "TargetTAG: " + sCallbackFragmentTAG);
                        }
                    }
                    if (callback != null) {
                        // The PIN is committed under "sImagePIN" before the listener is called.
                        sp_editor.putString("sImagePIN", sImagePin).commit();
                        callback.onImagePinEntered(sImagePin); /* <<<< *** the MAGIC happens here *** >>>> */
                    } else {
                        Toast.makeText(myCtx,
                                "Error pushing dialog start callback :(\n(callback==null!)",
                                Toast.LENGTH_LONG).show();
                        throw new RuntimeException(
                                "DialogDHL_ImagePIN.OnStart(): callback still equals null :(");
                    }
                } catch (Exception e) {
                    throw new RuntimeException(
                            "DialogDHL_ImagePIN.OnStart(): caught Exception\n\n"
                                    + "Cause:\n" + e.getCause() + "\n\n"
                                    + "Message:\n" + e.getMessage() + "\n\n"
                                    + "StackTrace:\n" + e.getStackTrace().toString());
                }
                dialog.dismiss();
                break;
            default:
                break;
        }
    }


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		myCtx = getActivity();
		Bundle args = getArguments();
		// Requires non-null arguments. A missing tag becomes "", which triggers the exception in
		// onClick if the callback is still null.
		sCallbackFragmentTAG = args.getString(FRAG_TAG_CALLBACK_TARGET,"");
        try {
            // getTargetFragment may return null, and casting null succeeds. In that case callback
            // stays null and onClick falls back to the tag lookup.
            callback = (ImagePinEnteredListener) getTargetFragment();
        } catch(ClassCastException cce) {
            throw new ClassCastException(
                    "Calling fragment must implement ImagePinEnteredListener interface");
        }
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// The preferences and editor are created here and used later when Start saves the PIN.
		savedData = getActivity().getSharedPreferences(Activity_Main.PREFS_FILE, 0);
		sp_editor = savedData.edit();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.MyAppCompatAlertDialogStyle);
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_imagepin, null);

		View titleview = inflater.inflate(R.layout.alertdialog_title, null);
		builder.setCustomTitle(titleview);
		TextView mtitletext = (TextView)titleview.findViewById(R.id.tvTitle);
		mtitletext.setText("DHL ImagePIN");
		ImageView mtitleicon = (ImageView)titleview.findViewById(R.id.ivTitle);
		mtitleicon.setImageResource(R.drawable.ic_vpn_key_white_24dp);
		
		builder.setView(view);
		builder.setTitle("DHL ImagePIN");
		builder.setIcon(R.drawable.ic_vpn_key_white_24dp);

		progBar = (ProgressBar)view.findViewById(R.id.progBarImagePin);
		imgView = (ImageView)view.findViewById(R.id.imagePIN);
		tvInfinLoading = (TextView)view.findViewById(R.id.tvInfinLoading);
		tvTextLine = (TextView)view.findViewById(R.id.tvImagePIN);
		etImagePin = (EditText)view.findViewById(R.id.etImagePIN);
		
		bCancel = (Button)view.findViewById(R.id.bImagePIN_Cancel);
		bReload = (Button)view.findViewById(R.id.bImagePIN_Reload);
		bStart = (Button)view.findViewById(R.id.bImagePIN_Start);
		
		sAirline = savedData.getString("sAirline", "");

		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		String CookieValue = cookieManager.getCookie("https" + "://" + "avilogonpoint.aviweb.dhl.com");
		
		bCancel.setOnClickListener(this);
		bReload.setOnClickListener(this);
		bStart.setOnClickListener(this);


		etImagePin.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence text, int start, int before, int count) {
				// Start is enabled only while the field holds at least one character.
				boolean enableStartButton = (text != null && text.length() > 0);
				bStart.setEnabled(enableStartButton);
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		// Both buttons stay disabled until a download finishes. onPostExecute then enables Reload,
		// and typing enables Start.
		bReload.setEnabled(false);
		bStart.setEnabled(false);

		// start loading the image after a short delay
		Handler delayHandler = new Handler();
		// The Runnable runs on the looper of the thread that builds the dialog, two seconds later.
		delayHandler.postDelayed(new Runnable() { @Override
			public void run() { downloadTheImagePin(sImageURL); } }, 2000 );
		
		// Back presses and outside taps cannot close the dialog, so it only closes through Cancel
		// or a successful Start.
		setCancelable(false);
		dialog = builder.create();
	    return( dialog );
	}

	/**
	 * Keeps everything up to and including "&random=" and replaces the digits after it with a new
	 * number from 0 to 100000. For example, if Math.random() returns 0.04821, "...&random=123"
	 * becomes "...&random=4821". The parameter shadows the field of the same name.
	 */
	private void downloadTheImagePin(String sImageURL)
	{
		String sCorrectUrl = "";
		double d;
		String sRnd;

		Pattern p = Pattern.compile("(http.*?&random=)\\d+");
		Matcher m = p.matcher(sImageURL);
		String url;
		if(m.find()) {
			url = m.group(1);
		d = Math.random();
		d = d * 100000;
		sRnd = String.valueOf(Math.round(d));
		sCorrectUrl = url + sRnd;				
				
			if(downloadImagePin != null)
			{
				downloadImagePin = null;
			}
			
		downloadImagePin 		= new DownloadImagePIN(new String[]{sCorrectUrl});
		
		
			// On API 11 and above, the thread-pool executor is chosen explicitly. Plain execute()
			// is used only on older versions.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)		{
				downloadImagePin.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
				downloadImagePin.execute();
		}
						
				
		} else {
			// When the URL does not match, the progress views and the PIN field are hidden and
			// only the error text remains.
			tvTextLine.setText("Error parsing ImagePIN URL.\nPlease check your login data.");
			progBar.setVisibility(View.GONE);
			tvInfinLoading.setVisibility(View.GONE);
			etImagePin.setVisibility(View.GONE);
			
		}

	}
	
	

	/*
	 *  Downloads the ImagePIN picture to external storage.
	 */

	 private class DownloadImagePIN extends AsyncTask<Void, Integer, String> {
		
		protected String url;
		protected String filename = null;
		protected String absolutepath;
		protected String errorstring;
		
		/**
		 * Only the first URL is used. The fixed file name means every download overwrites the same
		 * ImagePIN.jpg.
		 */
		public DownloadImagePIN(String[] urls)
		{
			log("DownloadImagePIN()");
			url = urls[0];
			filename = "ImagePIN.jpg";

		}

		@Override
		protected void onPreExecute() 
		{
			log ("DownloadImagePIN - onPreExecute");
			super.onPreExecute();
			
			// errorstring is reset on each run, so onPostExecute judges only the current download.
			// Clearing the field also disables Start through the text watcher.
			errorstring = "";
			progBar.setVisibility(View.VISIBLE);
			tvInfinLoading.setVisibility(View.VISIBLE);
			imgView.setVisibility(View.GONE);
			bReload.setEnabled(false);
			bStart.setEnabled(false);
			etImagePin.setText("");
		}

		@Override
		protected void onProgressUpdate(Integer... progress) 
		{
			for (int i : progress) 
			{
				float f = i / 1000.0f;
				int round = (int)Math.round(f);
	        }
		}
		
		@Override
		protected String doInBackground(Void... params) 
		{
			log("DownloadImagePIN - doInBackground");
			HttpsURLConnection connection = null;
			FileOutputStream output = null;
			InputStream input = null;
			
	        try 
	        {
	        	publishProgress(0);
	        	
	        	File 	directory 			= new File(Environment.getExternalStorageDirectory(), "/DutyDroid/Downloads/");
										 	directory.mkdirs();
	        	File 	file 				= new File(directory, filename);
	        	absolutepath				= file.getAbsolutePath();
	        	
	        	URL urlOriginal = new URL(url);
	        	String sProtocol = "", sHostName = "";
	        	if(urlOriginal != null) {
	        		sProtocol = urlOriginal.getProtocol();
	        		sHostName = urlOriginal.getHost();
	        	}
	        	
	        	CookieManager cookieManager = CookieManager.getInstance();
	        	cookieManager.setAcceptCookie(true);
	        	
	        	URL imagePinUrl = new URL( url );
	        	connection = (HttpsURLConnection )imagePinUrl.openConnection();
	        	
	        	// Sends the value held in the cookies field as the request's Cookie header.
	        	connection.setRequestProperty("Cookie", cookies); 
	            
	            if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > 13)
	            	connection.setRequestProperty("Connection", "close");
	            // "identity" asks the server not to compress the response, so the bytes written to
	            // the file are the image itself.
	            connection.setRequestProperty("Accept-Encoding", "identity");

	            log ("DownloadImagePIN - connecting.. (" + url + ")");
	            connection.connect();
	            
	        	// The file is created or truncated only after a 200 status code is received.
	        	
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) 
				{
	            log ("DownloadImagePIN - connection established.");

	        	// The output file is opened only after a 200 response, so a failed request leaves
	        	// any earlier image untouched.
	        	output = new FileOutputStream(file);
				input = connection.getInputStream();
				
				int contentLength = connection.getContentLength();

				byte data[] = new byte[1024];
				long total = 0;
				int count;
				while ((count = input.read(data)) > 0)
				{
					// When abort is set, the loop breaks with a partial file. onPostExecute then
					// reports the abort instead of showing the image.
					if(abort) break;
					total += count;

					output.write(data, 0, count);
					publishProgress((int) total);
				}
				
				input.close();
				output.close();
				
				return absolutepath;
	        	} else {
	        		// A non-200 status is recorded in errorstring. The method then falls through
	        		// to the finally block and returns the path anyway.
	        		errorstring += "ImagePIN Download\r\n\r\n"
	        				+ "- HTTP response code: " + connection.getResponseCode() + "\r\n";
	        	}
	        } 
	        catch (MalformedURLException e) 
	        {
	    		log ("DownloadImagePIN - MalformedURLException");
				errorstring += "ImagePIN Download\r\n\r\n"
						+ "- MalformedURLException: " + e.toString() + "\r\n\r\n"
						+ "- Cause: " + e.getCause() + "\r\n\r\n"
						+ "- Message: " + e.getMessage() + "\r\n";
				e.printStackTrace();
	        } 
	        catch (Exception e) 
	        {	
	     		log ("DownloadImagePIN - Exception:\nCause: " + e.getCause() + "\nMessage: " + e.getMessage());
				errorstring += "ImagePIN Download\r\n\r\n"
						+ "- Exception: " + e.toString() + "\r\n\r\n"
						+ "- Cause: " + e.getCause() + "\r\n\r\n"
						+ "- Message: " + e.getMessage() + "\r\n";
				e.printStackTrace();
	        } 					

			finally 
			{	
				log ("DownloadImagePIN - finally..");
			    try { if (input != null) input.close(); } catch (Exception Exc) { Exc.printStackTrace(); }
			    try { if (output != null) output.close(); } catch (Exception Exc) { Exc.printStackTrace(); }
			    // disconnect is wrapped in its own try because connection is still null when a
			    // failure happens before openConnection.
			    try { connection.disconnect(); } catch (Exception Exc) { Exc.printStackTrace(); }
			} 

			// The path is returned on every outcome. onPostExecute decides success by errorstring
			// and abort, not by this value.
			return absolutepath;
		}
		
		@Override
		protected void onPostExecute(String sImagePinImageFile) 
		{
			log ("DownloadImagePIN - onPostExecute");
			super.onPostExecute(sImagePinImageFile);
			
			progBar.setVisibility(View.INVISIBLE);
			tvInfinLoading.setVisibility(View.INVISIBLE);
			
			// Errors are checked first, then abort, and only then is the image shown. Reload is
			// re-enabled in every case except a missing file.
			if( !errorstring.isEmpty())
			{
				Toast.makeText(myCtx, "Error loading ImagePIN:\r\n" + errorstring, Toast.LENGTH_LONG).show();
				bReload.setEnabled(true);
			} else if(abort) {
				Toast.makeText(myCtx, "loading ImagePIN aborted", Toast.LENGTH_LONG).show();
				bReload.setEnabled(true);
			} else {
				File file = new File(absolutepath);

				FileProvider.getUriForFile(myCtx, "dutydroid.files.authority", file);
				
				if(file.exists())
				{
					// The saved file is decoded straight into a Bitmap and shown in place of the
					// progress views.
					Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
					imgView.setImageBitmap(bmp);
					
					imgView.setVisibility(View.VISIBLE);
					progBar.setVisibility(View.GONE);
					tvInfinLoading.setVisibility(View.GONE);
					
					bReload.setEnabled(true);

				} else {
					Toast.makeText(myCtx, "Error opening image file", Toast.LENGTH_LONG).show();
				}
			}
			
		}
		 
		}
	
	
	/**
	 * Receives either the PIN the user typed or the DIALOG_CANCELLED constant.
	 */
	public interface ImagePinEnteredListener 
	{
		void onImagePinEntered(String imagePin);
	}

	public void log(String sMsg)
	{
		Activity_Main.writelog(LOG_TAG, sMsg);
	}
	
}
