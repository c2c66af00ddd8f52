/*
 * Shows a live-update dialog that hosts a WebView, which is handed to UpdateAIMS to run the
 * update. onCreateDialog wires up the views and buttons, then starts the update through startlogin
 * before the dialog is created. setProgress mirrors the WebView's URL, a status text and a
 * progress value, and reacts to the cancelled, error and finished states. The bCancelled flag
 * turns the cancel button into a two-step control: the first press stops the update and the second
 * closes the dialog.
 */
package com.raldatix.dutydroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class DialogWebView extends DialogFragment
{
   /**
    * Tag passed to Activity_Main.writelog.
    */
   static final String LOG_TAG      = "DialogWv";

   //Activity specific vars
   Context           mCtx;

   //Dlg specific vars
   AlertDialog       dialog                        = null;

   //Data specific vars
   SharedPreferences   savedData;
   SharedPreferences.Editor  sp_editor;

   //UI vars
   WebView           mWebView;
   Button            bCancel;
   Button            bReload;
   ProgressBar       progressBar;
   TextView          tvStatus;
   TextView          tvUrl;

   //Misc vars
   UpdateAIMS        updAims;
   /**
    * Set once the update stops; after that the cancel button only dismisses the dialog.
    */
   boolean           bCancelled        = false;
   /**
    * Passed to UpdateAIMS under the key "bConfirmChanges" in the start bundle.
    */
   boolean           bConfirmChanges   = false;
   String            sPassword         = "";


   /**
    * Stores the context here, so startlogin can build UpdateAIMS from within onCreateDialog.
    */
   @Override
   public void onAttach(Context context)
   {
      super.onAttach(context);
      mCtx = context;
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
   }


   //******** ON CREATE DIALOG  ***********************************************************************************************************
   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState)
   {
      // Data config
      Activity mActivity      = getActivity();
      savedData               = mActivity.getSharedPreferences(Activity_Main.PREFS_FILE, Context.MODE_PRIVATE);
      sp_editor               = savedData.edit();

      // Dialog config
      AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.MyAppCompatAlertDialogStyle);
      LayoutInflater      inflater = mActivity.getLayoutInflater();

      final View dialogView   = inflater.inflate(R.layout.dialog_webview, null); //Load Dialog content from layout file
      View customTitleView    = inflater.inflate(R.layout.alertdialog_title, null); //Load Dialog title from layout file
      builder.setCustomTitle(customTitleView);
      TextView titleText      = (TextView)customTitleView.findViewById(R.id.tvTitle); //get Dialog title
      titleText.setText("Live Update");
      ImageView titleIcon     = (ImageView)customTitleView.findViewById(R.id.ivTitle); //get Dialog Icon
      titleIcon.setImageResource(R.drawable.ic_track_changes_black_36dp);

      //get UI elements
      bCancel                 = dialogView.findViewById(R.id.bDialogWvCancel);
      bReload                 = dialogView.findViewById(R.id.bDialogWvReload);
      progressBar             = dialogView.findViewById(R.id.progressBar);
      tvStatus                = dialogView.findViewById(R.id.tvWvDialogStatus);
      tvUrl                   = dialogView.findViewById(R.id.tvWvDialogUrl);
      mWebView                = dialogView.findViewById(R.id.webview);

      // Config dialog
      builder.setView(dialogView);
      builder.setTitle("Live Update");
      builder.setIcon(R.drawable.ic_search_white_36dp);


      // Config Buttons
      bCancel.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // The first press stops the update and relabels the button as "close"; the next press
            // closes the dialog.
            if(!bCancelled)
            {
               updAims.onCancel();
               bCancelled = true;
               bCancel.setText("close");
            }
            else
            {
               dismiss();  //close dialog when button changed to close
            }
         }
      });

      bReload.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // Hands reload requests straight to the running update.
            updAims.OnReloadClick();
         }
      });

      //Airline specific adjustments
      String  sAirline        = savedData.getString("sAirline", "");
      // The reload button stays visible only for the two airline codes checked here, and is hidden
      // for all others, including an empty setting.
      if(!sAirline.equals(Activity_Main.ICAO_EASYJET_CON) && !sAirline.equals(Activity_Main.ICAO_DHL_MFA) )
      {
         bReload.setVisibility(View.GONE);
      }

      //Start Live Update process  /////////////////////////////////////////////////////////////////////////////
      startlogin();

      // Create dialog /////////////////////////////////////////////////////////////////////////////////////////
      dialog = builder.create();
      return dialog;
   }



   /**
    * Starts the update without auto-start, passing the confirm flag and password in a bundle. It
    * is called after mWebView has been looked up, so the WebView passed on is not null.
    */
   void startlogin()
   {
      Bundle bundle = new Bundle();
      bundle.putBoolean("bAutoStart", false);
      bundle.putBoolean("bConfirmChanges", bConfirmChanges);
      bundle.putString("sPassword", sPassword);

      // A new UpdateAIMS is created per start. The button handlers use this field, so they run
      // only after startlogin has set it.
      updAims     = new UpdateAIMS(mCtx);
      updAims.onCreate();
      updAims.mWebView = mWebView;
      // The WebView is assigned before run is called, so it is in place when the update starts.
      updAims.run(bundle);

   }


   /**
    * Shows the WebView's current URL, the given status text and the progress value i. The string s
    * selects the end state: "cancelled" or "error" switch the button to close, and "finished"
    * closes the dialog.
    */
   void setProgress(String s, int i, String tv2String)
   {

      String tv1String = mWebView.getUrl();
      int iProgress    = mWebView.getProgress();

      // The URL and status are set first; the cancelled and error branches below then overwrite
      // the status text.
      tvUrl.setText(tv1String);
      tvStatus.setText(tv2String);
      progressBar.setProgress(i);

      if(s.equals("cancelled"))
      {
         bCancelled = true;
         bCancel.setText("close");
         tvStatus.setText("cancelled");
      }
      else if(s.equals("error"))
      {
         bCancelled = true;
         bCancel.setText("close");
         tvStatus.setText("error");
      }
      else if(s.equals("finished"))
      {
         // A finished update closes the dialog without waiting for a button press.
         dismiss();
      }

   }






   /**
    * Writes the message to the shared app log with this dialog's tag.
    */
   public void log(String sMessage)
   {
      Activity_Main.writelog(LOG_TAG, sMessage);
   }

}
