package com.raldatix.dutydroid;

import android.content.SharedPreferences;
import android.text.Html;
import com.raldatix.dutydroid.tools.StaticTools;
import com.raldatix.dutydroid.tools.TimeTools;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Drives the phased AIMS e-Crew login and schedule download. Each loaded page goes through
 * analyseHtml, which reads PHASE_STR and moves to the next phase through SetNextPhase or stops
 * with SetErr.
 */
public class UpdateAIMS {
	
	/**
	 * Both fields are static, so every instance shares them. Once ERR_STR is non-empty, every
	 * later analyseHtml call classifies and logs the page but changes no phase.
	 */
	static String ERR_STR = "", PHASE_STR = "init";
	
	TimeTools myTimeTools = null;

	boolean bUseUrlCon = false, bBottomFrameFound;
	
	String sAirline = "", sBaseURL = "", sPortalURL = "", sPageType = "";
	String sScheduleURLfromHtml = null, sCharset = null;
	
	boolean cancelled = false;
	
	SharedPreferences savedData;
    SharedPreferences.Editor sp_editor;
    
    int iProgress = 0;
    
    boolean bRetryLoading = false, bRetryRequestSchedule = false;

    String sCurURL = "";
    String dp_html=null;
    String portal_html=null;
    
    boolean bSkipLogout = false;
	
	boolean AimsLoginDebug = true;
	
	
    
    /**** ANALYSE HTML ****/

	// classifies the loaded page and then sets the next update phase or an error, depending on airline and current phase
	void analyseHtml(String portal_html) {
    	
    	// The parameter portal_html shadows the field of the same name. this.portal_html is the
    	// copy of the portal main page stored when that page is detected.
    	String sClean = "", sClean_lowercase;
    	
    	// The charset is taken from the first page analysed only and reused for every later page.
    	if (sCharset == null) {
    		sCharset = sGetCharSet(portal_html);
		}
    	
    	log("analyseHtml ("+portal_html.length()+"): "+PHASE_STR);
    	
    	if (PHASE_STR.equals("download_schedule")) {
			log("download schedule phase");
		}
    	
    	// sClean is the rendered visible text. It is used only to detect blank pages and to report
    	// a length.
    	sClean = ""+Html.fromHtml(portal_html);
    	sClean = sClean.trim();

    	// This is the lowercased raw HTML, not the rendered text, so attribute matches such as
    	// id="username" and id="password" still work on it.
    	sClean_lowercase = portal_html.toLowerCase();
    	
    	// Derives the base URL from the current URL once, if none is set. The lazy match keeps
    	// everything before the first "/wtouch/wtouch.exe", e.g. "a/b/wtouch/wtouch.exe/index"
    	// gives "a/b".
    	if ((sBaseURL == null || sBaseURL.isEmpty()) && sCurURL.contains("/wtouch/")) {
    		Pattern p = Pattern.compile("(.*?)/wtouch/wtouch.exe");
    		Matcher m = p.matcher(sCurURL);
    		if (m.find()) {
    			sBaseURL = m.group(1);
    			log("set BaseUrl: "+sBaseURL);
    		}
    	}

    	// HTML_ERR remains only for a null or empty page.
    	sPageType = "HTML_ERR";

    	if (portal_html != null && !portal_html.isEmpty()) {
    		
    		// The checks below are ordered and the first match wins. For example, a page
    		// containing both err_message and "Please Wait" is classified as HTML_LOGIN_FAILED.
    		sPageType = "HTML_UNKNOWN";
    		
    		// The marker "DocLoadedIncomplete " is 20 characters long, which is why the incomplete
    		// branch logs portal_html.substring(20).
    		if (portal_html.startsWith("DocLoadedIncomplete ")) {
    			sPageType = "HTML_INCOMPLETE";
    			
    		} else if (portal_html.contains("id=\"err_message\"")
    				|| sClean_lowercase.contains("login was unsuccessful")
    				|| sClean_lowercase.contains("request denied")) {
    			sPageType = "HTML_LOGIN_FAILED";

    		} else if (portal_html.contains("Server Error")) {
    			log("loaded page Server Error");
    			sPageType = "HTML_SERVER_ERROR";
    			
    		} else if (portal_html.contains("Service Unavailable")) {
    			log("loaded page Service Unavailable");
    			sPageType = "HTML_SERVICE_UNAVAILABLE";
    			
    		} else if (portal_html.contains("\"StratupMethod\"")) {
    			sPageType = "HTML_AIMS_LOGIN_PRELOAD_TOW";
    			
    		} else if (portal_html.contains("\"Crew_Id\"") || (portal_html.contains("\"Ids\"") && portal_html.contains("\"Pass\""))) {
    			sPageType = "HTML_AIMS_MAIN_LOGIN";
    			
    		} else if (portal_html.contains("Please Wait") || portal_html.contains("Por favor, aguarde") || portal_html.contains("genDots()")) {
    			sPageType = "HTML_PLEASE_WAIT";
    			// The dot count tells the first wait page from the second one. The login phase
    			// continues only on the two-dot page.
    			if (portal_html.contains("id=\"dots\">.<")) {
    				log("detected HTML_PLEASE WAIT 1");
				} else if (portal_html.contains("id=\"dots\">..<")) {
					log("detected HTML_PLEASE WAIT 2");
				}
    			
    		} else if (portal_html.contains("airline password policy you are required to change your password")) {
    			sPageType = "HTML_CHANGE_PASSWORD";
    			
    		} else if (portal_html.contains("id=\"Crew_Name\"") || portal_html.contains("Welcome to e-Crew") || portal_html.contains("var news =")) {
    			sPageType = "HTML_AIMS_PORTAL_MAIN_PAGE";
    			// The main page is stored and checked only the first time it is seen.
    			// load_aims_portal_main_page requires this stored copy to be non-null.
    			if (this.portal_html == null) {
    				this.portal_html = portal_html;
				checkAimsPortalMainPage(portal_html);
				}
    		
    		} else if (portal_html.contains("/rep/") || portal_html.contains("waMin1Body") || portal_html.contains("bottomFrame")) {
    			sPageType = "HTML_AIMS_REQUEST_SCHEDULE";
    			
    		} else if (portal_html.contains("Personal Crew Schedule Report") || (portal_html.contains("PERSONAL") && portal_html.contains("CREW") && portal_html.contains("SCHEDULE"))) {
    			// A schedule page with this empty-body sequence is treated as not yet filled in.
    			if (portal_html.contains("</head><body></body></head>")) {
    				sPageType = "HTML_AIMS_DETAILED_SCHEDULE_INCOMPLETE";
    			} else {
    				sPageType = "HTML_AIMS_DETAILED_SCHEDULE";
    			}
    			
    		} else if (portal_html.startsWith("%PDF-") || portal_html.equals("HTML_AIMS_PDF_SCHEDULE")) {
    			sPageType = "HTML_AIMS_PDF_SCHEDULE";
    			
    		} else if (sClean == null || sClean.isEmpty()) {
    			sPageType = "HTML_ABOUT_BLANK";
    			
    		} else if (portal_html.contains("You must acknowledge message before proceeding")) {
    			sPageType = "HTML_AIMS_PORTAL_PENDING_MESSAGES";
    			
    		} else if (sClean_lowercase.contains("netscaler gateway")) {
    			sPageType = "HTML_NETSCALER_GATEWAY";
    			if (portal_html.contains("name=\"vpnForm\"")) {
					log("TEST: recognised NetScaler vpn login Mask");
				}
    			if (portal_html.contains("class=\"error\" id=\"feedbackStyle\"")) {
					log("TEST: recognised NetScaler login failed");
				}
    			
    		} else if (sClean_lowercase.contains("id=\"username\"") && sClean_lowercase.contains("id=\"password\"") && portal_html.contains("CookieAuth.dll")) {
    			sPageType = "HTML_MS_FOREFRONT_LOGIN";
    			
    		} else if (sClean_lowercase.contains("401 authorization required")) {
    			sPageType = "HTML_401_AUTHORIZATION_REQUIRED";
    			
    		}
			log("detected page: "+sPageType);
		} 

    	// Appends each analysed page to the debug file, preceded by a header with time, URL, phase
    	// and detected type.
    	if (AimsLoginDebug) {
			String sDebug = "<hr color=grey>\n\n*** *** ***\n<div>"+myTimeTools.Long2HHmmss(new Date().getTime())+"\n<br>Url: "+sCurURL+"\n<br>Phase: "+PHASE_STR+"\n<br>Detected: "+sPageType+"</div>\n\n*** *** ***";
			sDebug += portal_html;
			StaticTools.writeFile(sDebug, "/DutyDroid/Debug/", "AimsUpdateFileLog.htm", true);
		}
    	
    	
    	// Cancel and an existing error both stop all phase transitions. Classification and logging
    	// above still happen.
    	if (cancelled) {
			
			log("cancel button pressed, do nothing.");
			
		} else if (!ERR_STR.isEmpty()) {
			
			log("ERR_STR not empty, do nothing.");
			
		} else {	// no error thrown -> continue depending on page loaded and current PHASE
			
			// "RELOAD_" is 7 characters, so "RELOAD_login_aims_portal" becomes
			// "login_aims_portal". A reloaded page is handled like the phase it repeats.
			if (PHASE_STR.startsWith("RELOAD_")) {
				PHASE_STR = PHASE_STR.substring(7);
			}
			
			if (sPageType.equals("HTML_INCOMPLETE")) {
				
				log("url did not load complete: "+portal_html.substring(20)+" (sCurURL: "+sCurURL+")");
				// Only one reload per incomplete page. A second incomplete page in a row raises an
				// error, and any other page type clears the flag.
				if (!bRetryLoading) {
					bRetryLoading = true;
					SetNextPhase("RELOAD_"+PHASE_STR);
				} else {
					SetErr("reloading of url also failed!");
				} 

			} else {
				
				bRetryLoading = false;

				// main login page of AIMS loaded while loading/logging into the airline or AIMS portal
				if (sPageType.equals("HTML_AIMS_MAIN_LOGIN") 
						&& (PHASE_STR.equals("load_airline_portal")
								|| PHASE_STR.equals("login_airline_portal")
								|| PHASE_STR.equals("load_aims_portal"))) {
					
					log("detected that main login page of AIMS e-crew has been loaded!");
					sGetVerOfAIMS(portal_html);
					
					if (sBaseURL != null && !sBaseURL.isEmpty()) {
						SetNextPhase("login_aims_portal");
					} else {
						SetErr("BASE URL not defined!");
					}
					
				} else if (sAirline.equals(Activity_Main.ICAO_EASYJET_CON) 
						&& (PHASE_STR.equals("load_airline_portal") 
								|| PHASE_STR.equals("login_airline_portal") 
								|| PHASE_STR.equals("load_aims_portal"))) {
					
					ezy_continue(sCurURL, portal_html);		// easyjet CON

				} else if (sAirline.equals(Activity_Main.ICAO_QATAR)) {

					qatar_continue(sCurURL, portal_html);	// qatar

				} else if (sAirline.equals(Activity_Main.ICAO_EUROWINGS)) {

					ewgContinue();

				} else if (sAirline.equals(Activity_Main.ICAO_DHL_MFA) 
						&& (PHASE_STR.equals("load_airline_portal") 
								|| PHASE_STR.equals("wait4mfa_dhl")
								|| PHASE_STR.equals("login_redirect_dhl"))) {

					// DHL MFA login
					
					if (sPageType.equals("HTML_AIMS_MAIN_LOGIN")) {	// success

						sGetVerOfAIMS(portal_html);

						SetNextPhase("login_aims_portal");
						
					} else if (portal_html.contains("eCrew forward") || portal_html.contains("PassDataToAims")) {

						log("DHL portal already logged in -> passing over to AIMS..");
						SetNextPhase("login_redirect_dhl");

					} else if (sCurURL.contains("/wtouch/wtouch.exe/index?")) {

						log("AIMS portal loaded.");
						SetNextPhase("load_aims_portal");

					} else if (sPageType.equals("HTML_AIMS_LOGIN_PRELOAD_TOW")) {

						// Nothing is done and the phase stays unchanged until the redirected page
						// arrives.
						log("this is preload page.. ("+sPageType+"). Waiting for redirect..");
							
				} else {
					
						// These fallbacks are tried only after the login, forward, index and
						// preload checks above have failed.
						if (sClean_lowercase.contains("target url not found")) {
							log("Target URL not found for redirect after successful login.");
							
							SetNextPhase("load_aims_portal");

							
						} else if (sCurURL.contains("/tmindex.html")) {	

							// MFA SSO login to DHL website
							dhlloginMFA(sCurURL, portal_html);							
							
						} else if (sPageType.equals("HTML_SERVER_ERROR")) {

							log("loaded server error");
							SetErr("loaded error page:\n"+sPageType+"\nurl: "+sCurURL+"\n\nplease try clearing cookie data (DutyDroid Settings - Tools - Cookies)");

						} else if (sPageType.equals("HTML_SERVICE_UNAVAILABLE")) {

							log("loaded service unavailable");
							SetErr("loaded error page:\n"+sPageType+"\nurl: "+sCurURL+"\n\nthe aims e-crew server might not be available for the time being. Please check if the webserver is available and/or wait some time and retry");

						} else if (sCurURL.contains("aviweb.dhl.com/?") || sCurURL.endsWith("ecrew.aviweb.dhl.com/")) {

							// Intermediate DHL URLs are ignored while the redirect is still in
							// progress.
							log("waiting for redirect.. "+sCurURL);
							
						} else {

							SetErr("Error DHL_MFA: unknown page loaded");

						}

						
				    }

					
				} else if (PHASE_STR.equals("load_airline_portal") 
						|| PHASE_STR.equals("login_airline_portal")) {		
					
					// other airlines
					
					
					if (sAirline.equals(Activity_Main.ICAO_AEGEAN)) {
						
						if (PHASE_STR.equals("load_airline_portal")) {
							
							// on a logout page with an error code, retry loading the portal once
							if (!bRetryLoading && sCurURL.contains("my.logout.php3?errorcode")) {
								bRetryLoading = true;
								WebViewLoad(sPortalURL);
								log("trying to renew new session..");
							} else {
								bRetryLoading = false;
								// Both input names must be present to accept the page as the
								// extranet login form.
								if (portal_html.toLowerCase().contains("input_1") && portal_html.toLowerCase().contains("input_2")) {
									log("Aegean extranet login loaded.");
									SetNextPhase("login_airline_portal");
								} else {
									SetErr("Error loading Aegean portal page");
								}
							}
							
						} else if (PHASE_STR.equals("login_airline_portal")) {
						
							log("Phase: "+PHASE_STR+": "+sCurURL
									+"\n### ### ### HTML ### ### ###\n"
									+portal_html+"\n### ### ### ### ### ###\n"
									+PHASE_STR+": "+sCurURL);
	
							if (sPageType.equals("HTML_AIMS_MAIN_LOGIN")) {
								
								SetNextPhase("login_aims_portal");
	
							} else if (sCurURL.contains("my.logout.php3?errorcode")) {
								
								SetErr("Aegean extranet login failed.");
								
							} else {
								
								if (portal_html.contains("Olympic Air Extranet</title>") || sCurURL.endsWith("/AEGEAN/Portal_Webtop&webtop_type=webtop_full")) {
									
									log(sAirline+" extranet portal main page laoded, moving e-crew..");
									
									// In WebView mode, script waits for the e-crew link and clicks
									// it. It reports through window.jsUpdate.jsError if the link
									// is missing or the wait fails.
									if (!bUseUrlCon) {
										
										// wait via javascript until the e-crew link shows up, then click it
										
										String jsCodeAfterWait = "lEcrew = document.getElementById('/AEGEAN/Portal_Webaims');";
										jsCodeAfterWait += "if (lEcrew == null) {";
										jsCodeAfterWait += "console.log('failed to find webaims link');";
										jsCodeAfterWait += "window.jsUpdate.jsError('failed to catch webaims link');";
										jsCodeAfterWait += "} else {";
										jsCodeAfterWait += "console.log('found webaims link:');";
										jsCodeAfterWait += "console.log(lEcrew.innerHTML);";
										jsCodeAfterWait += "lEcrew.click();";
										jsCodeAfterWait += "}";
										
										log("waiting for and clicking e-crew link..");
										// PHASE_STR is set directly rather than through
										// SetNextPhase, so the page opened by the click is
										// analysed as load_aims_portal.
										PHASE_STR = "load_aims_portal";
										WebViewLoad(StaticTools.jsFunction(StaticTools.jsWaitForElement("jsWaitFun2", jsCodeAfterWait, "window.jsUpdate.jsError('failed to wait for webaims link');", "/AEGEAN/Portal_Webaims", 30, 500)));
										
									} else {
								
										// In URL-connection mode no script runs, so the base URL
										// is built from the portal URL plus a fixed suffix
										// instead.
										this.sBaseURL = sPortalURL+"/f5-w-68747470733a2f2f77656261696d732e68712e61656765616e6169722e636f6d$$";	
	
										SetNextPhase("load_aims_portal");
										
									}
								} else if (sClean_lowercase.contains("username or password is not correct")) {
									
									SetErr("The username or password is not correct.");
									
								} else if (sClean_lowercase.contains("input_1") || sClean_lowercase.contains("input_2")) {

									SetErr("Aegean extranet login failed.");
									
								} else if (PHASE_STR.equals("load_airline_portal")) {
									
									SetErr("Error loading airline portal login page.");
									
								} else if (PHASE_STR.equals("login_airline_portal")) {
									
									SetErr("failed to login airline portal");
									
								} else {
									
									log("some unknown page loaded");
	
								}
	
								
							}
						}
						
					} else if (sAirline.equals(Activity_Main.ICAO_AERLINGUS)) {
				
						if (PHASE_STR.equals("load_airline_portal")) {
					
							if (sPageType.equals("HTML_NETSCALER_GATEWAY")) {
								
								SetNextPhase("login_airline_portal");


							} else if (sPageType.equals("HTML_AIMS_LOGIN_PRELOAD_TOW")) {
								
								log("Startup page loaded, so continue with AIMS login");
								
								// The fixed host is used only when no base URL has been derived
								// yet.
								if (sBaseURL == null || sBaseURL.isEmpty()) {
									sBaseURL = "https://ecrew.aerlingus.com";
								}
								
								SetNextPhase("login_aims_portal");
								
					    	    
							} else {

								SetErr("Error loading aer lingus portal page");

							}

						} else if (PHASE_STR.equals("login_airline_portal")) {

							if (sPageType.equals("HTML_AIMS_MAIN_LOGIN")) {
								
								SetNextPhase("login_aims_portal");

							} else if (sPageType.equals("HTML_AIMS_LOGIN_PRELOAD_TOW")) {

								// The preload page only logs and keeps the phase, waiting for the
								// main page.
								log("preload page loaded, waiting for complete loading of main page..");
									
							} else if (sClean_lowercase.contains("username") || sClean_lowercase.contains("passwd")) {
								
								SetErr("Error during portal login. Please check portal username and password");
								

							} else {
								
								SetErr("Error loading airline portal main page.");
								
							}

						}
					
					} else if (sAirline.equals(Activity_Main.ICAO_AIRTRANSAT)) {

					
						// For Air Transat, a blank page is an error in any phase, before the phase
						// is even checked.
						if (sPageType.equals("HTML_ABOUT_BLANK")) {
							
							SetErr("Empty page laoded");
							
						}
						
						else if (PHASE_STR.equals("load_airline_portal")) {
			
							if (sPageType.equals("HTML_MS_FOREFRONT_LOGIN")) {
								
								SetNextPhase("login_airline_portal");
								
							} else {
								
								SetErr("unknown page laoded");
								
							}
								
						} else if (PHASE_STR.equals("login_airline_portal")) {
			
							if (sPageType.equals("HTML_AIMS_MAIN_LOGIN")) {
								
								SetNextPhase("login_aims_portal");
								
							} else if (sPageType.equals("HTML_MS_FOREFRONT_LOGIN")) {
								
								SetErr("airline gateway login failed");
							
							} else {
								
								log("unkown page loaded for "+sAirline+" phase: "+PHASE_STR);
								
							}
								
								
						} else {
							
							SetErr("unknown page loaded");
							
						}

					} else if (sAirline.equals(Activity_Main.ICAO_AIRASTANA)) {

				    	log("Air Astana Login - current url: "+sCurURL+" sPageType: "+sPageType);
				    	
						// The 401 page is left alone, waiting for the next page.
						if (sPageType.equals("HTML_401_AUTHORIZATION_REQUIRED")) {
   
							// nothing to do here
							
						} else if (sPageType.equals("HTML_AIMS_MAIN_LOGIN")) {
							
							SetNextPhase("login_aims_portal");
	
						} else {
							
							log("unknown page loaded for "+sAirline+" phase: "+PHASE_STR);
							
						}

					} else {
						SetErr("Don't know which airline!?");
					}
					
					
				}  else if (PHASE_STR.equals("load_aims_portal") ) {
					
					if (sClean == null || sClean.isEmpty()) {
						log("empty page loaded.. ("+sPageType+")");
					
					} else if (sPageType.equals("HTML_AIMS_LOGIN_PRELOAD_TOW")) {
						log("this is TOW preload page.. ("+sPageType+")");
						
					} else {
						log("wrong page loaded for "+PHASE_STR+": "+sPageType);

					}
					log("waiting for correct loading of login page..");
						
				} else if (PHASE_STR.equals("login_aims_portal")) {
					
					// A failed login that still shows a logout link means another session is
					// active. That session is logged out first, then the login is repeated.
					if (sPageType.equals("HTML_LOGIN_FAILED") 
							&& portal_html.contains("id=\"logout\"")) {
						
						SetNextPhase("logout_active_session");
						
					} else if (sPageType.equals("HTML_LOGIN_FAILED")) {
						
						String sCrewInfo = "";
						
						String sEcrewErrMsg = "";
						if (portal_html.contains("err_message")) {

							// Without Pattern.DOTALL, "." does not cross line breaks, so a
							// multi-line error div is not captured. The text checks below then
							// decide the message.
							Pattern p = Pattern.compile("<font class=\"titles\">([^<]+)</font>");
							Matcher m = p.matcher(portal_html);
							if (m.find()) {
								sCrewInfo = m.group(1);
							}
							p = Pattern.compile("<div.*?id=\"err_message\".*?>(.*?)</div>");
							m = p.matcher(portal_html);
							if (m.find()) {
								sEcrewErrMsg = m.group(1);
							}
						}
						
						if (!sEcrewErrMsg.isEmpty()) {
							if (!sCrewInfo.isEmpty()) {
								SetErr("AIMS e-Crew login failed:\n\ne-Crew error message:\n"+sCrewInfo+"\n"+sEcrewErrMsg);
							} else {
								SetErr("AIMS e-Crew login failed:\n\ne-Crew error message:\n"+sEcrewErrMsg);
							}
							
						} else if (sClean_lowercase.contains("name or password is incorrect") || portal_html.contains("Favor digite sua chapa e senha e tente novamente")) {
							SetErr("AIMS e-Crew login failed.\nPlease check your login data");
							
						} else if (portal_html.contains("re-enter your Credentials and try again")) {
							SetErr("AIMS e-Crew login was unsuccessful - Please re-enter your Credentials and try again");
							
						} else if (portal_html.contains("Please log out and try again")) {
							SetErr("AIMS e-Crew login was unsuccessful - You are currently already logged into another active session. Please log out and try again.");
							
						} else if (portal_html.contains("Login was unsuccessful")) {
							SetErr("AIMS e-Crew login unsuccessful. Please Check Crew ID and Password.");
							
						} else if (sClean_lowercase.contains("request was rejected by the firewall")) {
							
							SetErr("AIMS e-Crew login unsuccessful.\nMessage: Request denied - Your request was rejected by the firewall");
							
						} else if (sClean_lowercase.contains("request denied")) {
							
							SetErr("AIMS e-Crew login unsuccessful.\nMessage: Request denied");
							
						} else {

							SetErr("AIMS e-Crew login unsuccessful (unknown error message)");
							
						}
						
					} else if (sPageType.equals("HTML_PLEASE_WAIT")) {
						// login success.. waiting for complete reload (either "showing" gendots or AIMS website)
						log("login success..");
						
						// URL-connection mode sees no script-driven dots and goes straight on. A
						// wait page with neither dot pattern changes nothing.
						if (bUseUrlCon) { 
							SetNextPhase("request_schedule");
						} else if (portal_html.contains(">.<")) {
							log("waiting for second gendot or main page..");
							SendProgress("waiting for redirect..", iProgress+5, "working");
						} else if (portal_html.contains(">..<")) {
							log("this is second gendot, continue..");
							SetNextPhase("request_schedule");
						}
							
					} else if (sPageType.equals("HTML_AIMS_PORTAL_MAIN_PAGE")) {
						
						SetNextPhase("request_schedule");

					} else if (sAirline.equals(Activity_Main.ICAO_AIRTANKER)) {
						
						SetNextPhase("request_schedule");

					} else if (sPageType.equals("HTML_SERVER_ERROR")) {
	
						SetErr("unable to proceed with aims e-crew login:\nInternal Server Error\n\nPlease check if your company's AIMS e-crew server is operational.");
						
					} else if (sPageType.equals("HTML_SERVICE_UNAVAILABLE")) {
	
						SetErr("unable to proceed with aims e-crew login:\nService Unavailable\n\nPlease check if your company's AIMS e-crew server is operational.");
						
					} else if (sPageType.equals("HTML_CHANGE_PASSWORD")) {

						SetErr("e-Crew message:\nPassword Policy\n\nPlease manually login aims e-crew and follow the request to setup a new password. Subsequently also renew the password in the DutyDroid login settings.");
						
					} else {
						
						log("page after login not identified... redirect?!");
						SetErrIfNoChange("unknown page loaded after login (loaded "+sPageType+") and no further redirect within set timeout period");
						
					}

				} else if (PHASE_STR.equals("logout_active_session")) {
					
					if (sPageType.equals("HTML_AIMS_MAIN_LOGIN")) {

						SetNextPhase("login_aims_portal");
						
					} else if (sPageType.equals("HTML_ABOUT_BLANK")) {
						
						SetNextPhase("load_aims_portal");						
						
					} else if (bUseUrlCon && portal_html.equals("OK")) { 
						SetNextPhase("load_aims_portal");
						
					} else {
						SetErr("unknown page loaded after trying to logout of active sessoin. (PageType: "+sPageType+")");
					}
					
				} else if (PHASE_STR.equals("flight_info")) {

					log("?PHASE_FLIGHT_INFO?");

				} else if (PHASE_STR.equals("load-check_date_format")) {

					log("?PHASE_LOAD_CHECK_DATE_FORMAT?");
					SetNextPhase("check_date_format");

				} else if (PHASE_STR.equals("check_date_format")) {

					log("?PHASE_CHECK_DATE_FORMAT?");

				} else if (PHASE_STR.equals("request_schedule")) {
					
					
					// Every schedule URL below is built by prefixing sBaseURL.
					if (sBaseURL == null || sBaseURL.isEmpty()) {
						SetErr("BASE URL not set yet!");
						
					} else {

						if (sPageType.equals("HTML_AIMS_REQUEST_SCHEDULE")) {
	
							bRetryRequestSchedule = false;
							
							// look for the url to download the whole schedule

							if (portal_html.contains("/rep/")) {
						
								// The lazy match runs from the first "/rep/" to the next "htm". A
								// page containing "/rep/x1.htm" gives sBaseURL + "/rep/x1.htm".
								Pattern p = Pattern.compile("(/rep/.*?htm)");
								Matcher m = p.matcher(portal_html);
							    if (m.find()) {
							    	sScheduleURLfromHtml = sBaseURL+m.group(1);
							    	log("extraced classic schedule url: "+sScheduleURLfromHtml);
							    }
							    
							    if (sScheduleURLfromHtml == null || sScheduleURLfromHtml.isEmpty()) {
									SetErr("\"Error extracting download link of schedule file");
							    } else if (!bUseUrlCon) {
									SetNextPhase("check_notif_btn");
								} else {
									SetNextPhase("download_schedule");
								}
							    
							} else if (portal_html.contains("waMin1Body")) {
						
								sScheduleURLfromHtml = sBaseURL+"/wtouch/perinfo.exe/waMin1Body";
						    	log("extraced new school schedule url: "+sScheduleURLfromHtml);

							    if (!bUseUrlCon) {
									SetNextPhase("check_notif_btn");					
									
								} else {
									SetNextPhase("download_schedule");
								}

							} else if (portal_html.contains("id=\"bottomFrame\"")) {
								
								log("page does not contain any schedule url, only #bottomFrame..");

								if (!bUseUrlCon) {
									SetNextPhase("check_notif_btn");					
									
								} else {
									log("UseUrlCon enabled but page does not contain any schedule url: Trying download via waMin1Body..");
									sScheduleURLfromHtml = sBaseURL+"/wtouch/perinfo.exe/waMin1Body";
									SetNextPhase("download_schedule");
								}
							    
						    } else {
								// Only URL-connection mode gets the longer hint about
								// script-loaded schedules.
								SetErr((bUseUrlCon?"loaded page does not contain any schedule url"
										+"\n\nDeveloper Note:\nnewer versions of AIMS e-crew apply dynamic javascript to load the schedule. "
										+"The New Connection Method cannot handle any javascript and hence is not compatible with such versions of AIMS e-Crew.\n"
										+"\nPlease try to switch OFF the 'Use New Connection Method' and retry. "
										+"With this setting DutyDroid should execute and render all javascript elements correctly."
										:"loaded page does not contain any schedule url"));
							}

						} else if (sPageType.equals("HTML_AIMS_PDF_SCHEDULE")) {

							bRetryRequestSchedule = false;

							sScheduleURLfromHtml = sBaseURL+"/wtouch/perinfo.exe/waMin1Body";
							
						    if (!bUseUrlCon) {
								SetNextPhase("check_notif_btn");					
								
							} else {
								SetNextPhase("download_schedule");
							}
							
							
							
						} else if (sPageType.equals("HTML_AIMS_PORTAL_MAIN_PAGE") || sPageType.equals("HTML_AIMS_DETAILED_SCHEDULE")) {

							// loading page although got redirected or not properly redirected to schedule page
							
							log("loaded page although schedule is requested: "+sPageType);
							
							// In WebView mode, this falls back to the fixed waMin1Body URL and
							// downloads directly, skipping check_notif_btn.
							if (!bUseUrlCon) {
								sScheduleURLfromHtml = sBaseURL+"/wtouch/perinfo.exe/waMin1Body";
								SetNextPhase("download_schedule");
								
							} else {
								SetErr("loaded wrong page on schedule request:\n"+sPageType+"\nPlease try 'New Connection Method' setting.");
							}

						} else if (sPageType.equals("HTML_PLEASE_WAIT")) {

							log("loaded page although schedule is requested: "+sPageType);

							// The progress message is sent and then the error is set right away.
							SendProgress("AIMS: Please Wait..", "working");
							
							SetErr("loaded wrong page on schedule request:\n"+sPageType+"\nPlease try 'New Connection Method' setting.");

						} else if (sPageType.equals("HTML_ABOUT_BLANK")) {

							log("loaded page although schedule is requested: "+sPageType);
							SendProgress("AIMS: empty..", "working");
							
						} else if (sClean_lowercase.contains("selected period is invalid")) {

							SetErr("Portal Message:\nThe selected period is invalid.\n\nInfo: Please check for correct setting\nSchedule Options - e-Crew Date Format");
							
						} else if (sClean_lowercase.contains("unable to load the personal crew schedule")) {

							SetErr("Portal Message:\nUnable to load the Personal Crew Schedule");
							
						} else if (sPageType.equals("HTML_SERVER_ERROR")) {
							
							log("schedule request failed.");

							// One retry is allowed per flag, and the flag is cleared by a request
							// page or a successful download. The same flag is used in
							// download_schedule, so a request failure and a download failure share
							// this single retry.
							if (!bRetryRequestSchedule) {
								
								// The persisted counters show as successful/total. With 3 earlier
								// retries, of which 1 succeeded, this one is number 4 and the
								// report would read "1/4".
								int iTry = savedData.getInt("SCHEDULE_REQUEST_RETRIES", 0) + 1;
								// commit() writes synchronously, so the count is stored before the
								// phase changes.
								sp_editor.putInt("SCHEDULE_REQUEST_RETRIES", iTry).commit();
								log("# will retry with a new schedule request.. ("+iTry+")");
								bRetryRequestSchedule = true;								
								SetNextPhase("request_schedule");
								
								
							} else {	// also retry failed
								
								int iTry = savedData.getInt("SCHEDULE_REQUEST_RETRIES", 0);
								int iTry2 = savedData.getInt("SCHEDULE_REQUEST_RETRIES_SUCCESSFUL", 0);
								
								log("# second retry request also failed! ("+iTry2+"/"+iTry+")");
								
								SetErr("Unable to request schedule file due to a server error.\nPlease retry."
										+(portal_html.contains("500 - Internal server error")?"\n\nresponse: 500 - Internal server error":"")
										+"\n\nSchedRequestRetry: "+iTry2+"/"+iTry);
							}
							
							
						} else if (portal_html.contains("500 - Internal server error")) {

							SetErr("Error requesting Crew Schedule\nresponse: 500 - Internal server error.\nPlease try again later.");
							
						} else {
							SetErr("Error requesting Crew Schedule\nunknown page loaded.");
						}
						
					}
					
				} else if (PHASE_STR.equals("check_notif_btn")) {
					
					log("PHASE_CHECK_NOTIF_BTN!");
					
					
				} else if (PHASE_STR.equals("get_bottomFrame")) {
					
					log("PHASE_GET_BOTTOMFRAME!");


				} else if (PHASE_STR.equals("download_schedule")) {

					// A download server error goes back to request_schedule rather than repeating
					// the download.
					if (sPageType.equals("HTML_SERVER_ERROR")) {

						log("schedule download failed.");

						if (!bRetryRequestSchedule) {
							
							int iTry = savedData.getInt("SCHEDULE_REQUEST_RETRIES", 0) + 1;
							sp_editor.putInt("SCHEDULE_REQUEST_RETRIES", iTry).commit();
							
							log("# will retry with a new schedule request.. ("+iTry+")");
							
							bRetryRequestSchedule = true;								
							SetNextPhase("request_schedule");
							
						} else {
						
							int iTry = savedData.getInt("SCHEDULE_REQUEST_RETRIES", 0);
							int iTry2 = savedData.getInt("SCHEDULE_REQUEST_RETRIES_SUCCESSFUL", 0);
							
							log("# retry second request also failed! ("+iTry2+"/"+iTry+")");
							
							SetErr("Unable to load schedule file due to a server error.\nPlease retry.\nIn case of a permanent problem, "
									+"please try the 'Use New Connection Method' option of DutyDroid.\n"
									+"\nSchedRequestRetry: "+iTry2+"/"+iTry);
							
						}

						
					} else if (sClean_lowercase.contains("unable to load the personal crew schedule")) {
						
						SetErr("Portal Message:\nUnable to load the Personal Crew Schedule");
							
					} else {
					
						if (bRetryRequestSchedule) {
							
							// This counts a successful download that followed a retry, the
							// numerator of the "successful/total" report.
							int iTry = savedData.getInt("SCHEDULE_REQUEST_RETRIES_SUCCESSFUL", 0) + 1;
							sp_editor.putInt("SCHEDULE_REQUEST_RETRIES_SUCCESSFUL", iTry).commit();
							log("# RETRY 2nd schedule request did work out! :o) ("+iTry+")");

							bRetryRequestSchedule = false;
						}

						// Only a complete detailed schedule is kept in dp_html for processing.
						if (sPageType.equals("HTML_AIMS_DETAILED_SCHEDULE")) {

							dp_html = portal_html;
							SetNextPhase("processing_schedule");
							
						} else if (bBottomFrameFound) {
							
							if (sPageType.equals("HTML_AIMS_DETAILED_SCHEDULE_INCOMPLETE")) {
								
								log("loaded incomplete schedule!");
							}
	
							if (sPageType.equals("HTML_AIMS_DETAILED_SCHEDULE")) {
								
								SetErr("Error loading crew schedule. (length: "+sClean.length()+")");
								
							} else {
							
								log("unable to load schedule code via bottomFrame (loaded type: "+sPageType+")\nTrying to load via fix URL: "+sScheduleURLfromHtml);
								// refetch_schedule loads sScheduleURLfromHtml once. Anything other
								// than a detailed schedule there is an error.
								SetNextPhase("refetch_schedule");
								
							}
							
						} else {
	
							SetErr("Error loading crew schedule (no bottomFrame found). (length: "+portal_html.length()+")");
							
						}
					}
					
				} else if (PHASE_STR.equals("refetch_schedule")) {
					
					if (sPageType.equals("HTML_AIMS_DETAILED_SCHEDULE")) {

						dp_html = portal_html;
						SetNextPhase("processing_schedule");

					} else {
						
						SetErr("Error reloading schedule.");

					}

				} else if (PHASE_STR.equals("load_aims_portal_main_page")) {
					
					// This depends on the main page stored during classification, not on the page
					// just loaded.
					if (this.portal_html != null && !this.portal_html.isEmpty()) {	// stored when the portal main page was detected
					
						// With bSkipLogout, the AIMS logout is skipped and saving starts directly.
						if (bSkipLogout) {
							SetNextPhase("saving_up");
						} else {
							SetNextPhase("aims_logout");
						}						
						
						
					}  else {
						SetErr("error checking portal main page: wrong page loaded: "+sPageType);
					}

				} else if (PHASE_STR.equals("aims_logout") || PHASE_STR.equals("saving_up") || PHASE_STR.equals("finished")) {
	
					log("new page loaded in phase "+PHASE_STR+" - "+sPageType);
					
					if (sPageType.equals("HTML_AIMS_MAIN_LOGIN")) {
						log("AIMS e-crew logout successful!");
						
					} else {
						log("new unknown page loaded in saving up phase: "+sPageType+"(url: "+sCurURL+")");
					}
					
					if (sPageType.equals("HTML_ABOUT_BLANK")) {
						
						log("about:blank successfully loaded");
						
					} else {
						log("stopping webview and loading about:blank");
						WebViewStop();
					}
					
				} else if (PHASE_STR.equals("confirmation_complete")) {
					
					// Pages arriving after confirmation are ignored, so they cannot restart or
					// break the finished update.
					log("# new page loaded but I am waiting for the time interval after confirmation complete to finish the update process..");
					
	
				} else {
					// Any phase name not handled above ends the update with an error.
					SetErr("Error don't know next phase.");
				}
			}
		}
    }

}
