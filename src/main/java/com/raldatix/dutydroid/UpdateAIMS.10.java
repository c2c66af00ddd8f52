package com.raldatix.dutydroid;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import com.raldatix.dutydroid.aims.ProcessMain;
import com.raldatix.dutydroid.tools.ProcessTops;

public class UpdateAIMS
{
	static final String jsInterface = "jsUpdate";

	public interface UpdateAimsListener {
		public void onUpdateAimsListener(Bundle infos);
	}

	/**
	 * The processing runs off the UI thread, and onPostExecute reports back on the main thread.
	 */
	private class SavingUpTask extends AsyncTask<Void, Integer, String>
	{
		@Override
		protected String doInBackground(Void... params) {
			// Qatar data comes from the blocks collected earlier in myProcessTops; other airlines
			// are processed by ProcessMain.
			if (sAirline.equals(Activity_Main.ICAO_QATAR))
				return myProcessTops.processData();
			else {
				ProcessMain processMain = new ProcessMain(mCtx);
				return processMain.doit();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(String result) {
			// A non-empty result is an error text, reported before the task ends; the "finished"
			// phase is set either way.
			if (!result.isEmpty())
				SendProgress(result, 0, "process_error");

			SetNextPhase("finished");
		}
	}

	Context mCtx;
	ProcessTops myProcessTops;
	String sAirline = "";
	String sScheduleURLfromBottomFrame = null;
	String sCurHtml = "";
	boolean bNotifBtn, bNotifBtnChecked;
	boolean bConfirmChanges;
	boolean bBottomFrameFound;

	class jsInterface
	{
		@JavascriptInterface
		public void jsError(String sErr){
			SetErr(sErr);
		}
		@JavascriptInterface
		public void jsLog(String sMsg){
			UpdateAIMS.this.log("jsLog: " + sMsg);
		}
		@JavascriptInterface
		public void jsSendProgress(String sProgress){
			SendProgress(sProgress, "working");
		}
		@JavascriptInterface
		public void jsWaiting4MFAConfirmation(boolean bMFAConfirmationRequest){
			SetNextPhase("wait4mfa_dhl");
		}
		@JavascriptInterface
		public void jsLogIntercept(String jsonData){
			UpdateAIMS.this.log("jsLogIntercept - jsonData: " + jsonData.length());
			new loadQatarPDF(jsonData).execute();
		}
		@JavascriptInterface
		public void jsDutyBlocks(String jsonData, String sFirstBlockTime){
			UpdateAIMS.this.log("jsDutyBlocks - jsonData: " + jsonData.length());
			// The literal "FINISHED" marks the end of scrolling through duties and moves on to
			// saving; any other value is one duty block handed to myProcessTops.
			if (jsonData.equals("FINISHED")) {
				UpdateAIMS.this.log("update service finished scrolling through duties.." + jsonData.length());
				SetNextPhase("saving_up");
			} else {
				myProcessTops.addEventHtml(jsonData, sFirstBlockTime);
			}
		}

		@JavascriptInterface
		public void jsScheduleRequest() {
			UpdateAIMS.this.log("jsScheduleRequest..");
			SetNextPhase("request_schedule");
		}

		@JavascriptInterface
		public void check_date_format(boolean bOk) {
			SetNextPhase("check_notif_btn");
		}
		@JavascriptInterface
		public void check_notif_btn(boolean hasNotifBtn) {
			bNotifBtn = hasNotifBtn;
			bNotifBtnChecked = true;
			if (bNotifBtn)
				SendNotifications(0);

			// When changes must be confirmed, the acknowledge step runs before the bottom frame is
			// read.
			if (bConfirmChanges)
				SetNextPhase("acknowledge_changes");
			else
				SetNextPhase("get_bottomFrame");
		}
		@JavascriptInterface
		public void check_bottomFrame(boolean bOk, String sUrlfromBottomFrame, String sUrlfromQuickFrame) {
			bBottomFrameFound = bOk;
			if (sUrlfromBottomFrame.contains("undefined")) sUrlfromBottomFrame = "";	// a missing frame may come back as "undefined"
			if (sUrlfromQuickFrame.contains("undefined")) sUrlfromQuickFrame = "";

			if (sUrlfromQuickFrame != null && !sUrlfromQuickFrame.isEmpty()) {
				// the QuickUrl takes precedence over the bottom frame url
				if (!sUrlfromQuickFrame.equals(sUrlfromBottomFrame))
					UpdateAIMS.this.log("# using different QuickUrl!\nQuick_Url: " + sUrlfromQuickFrame + "\nBottomUrl: " + sUrlfromBottomFrame);

				sScheduleURLfromBottomFrame = sUrlfromQuickFrame;
			}
			else {
				sScheduleURLfromBottomFrame = sUrlfromBottomFrame;
			}

			UpdateAIMS.this.log("bottomFrame found: " + bBottomFrameFound + "\nUrl: "  + sUrlfromBottomFrame + "\nQuickUrl: " + sUrlfromQuickFrame);

			SetNextPhase("download_schedule");
		}

		@JavascriptInterface
		public void getHTML(String html) {
			sCurHtml = html;
			analyseHtml(html);
		}
	}
}
