package com.zalvavik.liveplay.constant;

import android.content.Context;
import android.content.res.ColorStateList;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.component.App;

import java.util.LinkedHashMap;
import java.util.UUID;

/**
 * The most central Constants class for the whole app.
 */
public final class C {

	//Miscellaneous
	public static final class bundleKey {
		public static final String data = "data";		//Data storage key for bundle
		public static final String title = "activity.title";
		public static final String objectId = "activity.objectId";
		public static final String game = "game";	//Game Bundle object
		
		/**
		 * Fragment-related constants
		 */
		public static final class fragmentParent {
			public static final String tagSet = "fragment.parent.tagSet";
			public static final String currentlySelectedFragTag = "fragment.parent.currentlySelectedFragTag";
			public static final String isLoading = "fragment.parent.isLoading";
		}
		
		/**
		 * SlidingMenu-related constants
		 */
		public static final class menu {
			public static final class sliding {
				public static final String menuActivated = "slidingMenu.menuActivated";
				public static final String contentFragment = "slidingMenu.contentFragment";
			}
			
			public static final class item {
				public static final String entryType = "menuAdapter.entryType";
				public static final String itemIcon = "menuAdapter.itemIcon";
				public static final String itemName = "menuAdapter.itemName";
				public static final String tag = "menuAdapter.tag";
				public static final String parameters = "menuAdapter.parameters";
				public static final String selected = "menuAdapter.selected";
				public static final String abTitle = "menuAdapter.abTitle";
				
				public static final class widget {
					public static final String profileImage = "menuAdapter.widget.profileImage";
					public static final String userName = "menuAdapter.widget.userName";
					public static final String points = "menuAdapter.widget.points";
				}
				
				public static final class notification {
					public static final String count = "menuAdapter.notification.count";
				}
			}
		}
		
		public static final class list {
			public static final String scopeId = "list.scopeId";
			public static final String scopeType = "list.scopeType";
			public static final String filters = "list.filters";
			
			public static final String currentPage = "list.currentPage";
			public static final String firstVisiblePosition = "list.firstVisiblePosition";
			public static final String fetched = "list.fetched";
			public static final String hasSeeMore = "list.hasSeeMore";
		}
		
		public static final class item {
			public static final String position = "item.position";
		}
	}
	
	//Parse Push notification-related constants
	public static final class push {
		public static final class parse {
			public static final String logTag = "com.parse.push";	//log tag for Parse push notifications
			/**
			 * Read once, when this nested class is first loaded. App.getContext() must already be
			 * usable by then, and the same applies to every resource-backed field in this file.
			 */
			public static final String[] projection = App.getContext().getResources().getStringArray(R.array.projection_parse_push);
			
			/**
			 * Keys for extracting extras from Intent
			 */
			public static final class extraKey {
				public static final String data = "com.parse.Data";
				public static final String channel = "com.parse.Channel";
			}
			
			/**
			 * Keys for extracting content from Push notification data
			 */
			public static final class objectKey {
				public static final String bundleId = "game_id";
				public static final String user = "user";
				public static final String masterId = "master_id";
				public static final String userId = "user_id";
			}
		}
	}
	
	//Map-related constants
	public static final class map {
		public static final float zoom = 18;	//Map zoom level
	}
	
	//General button appearance constants
	public static final class button {
		/**
		 * Loaded once per process when this class is first touched. Every caller shares this one
		 * ColorStateList instance.
		 */
		public static final ColorStateList tint = App.getContext().getResources().getColorStateList(R.color.tint);
	}
	
	//Maps which store the dropdown values of various attributes for users.
	public static final class dropdownTypes {
		/**
		 * LinkedHashMap keeps insertion order, so a dropdown built from these entries shows them
		 * in the order they are put below. Reordering the put calls reorders the choices on
		 * screen.
		 */
		public static final LinkedHashMap<Character, String> gender = new LinkedHashMap<Character, String>();
		public static final LinkedHashMap<Integer, String> ageGroup = new LinkedHashMap<Integer, String>();
		
		static {
			final Context c = App.getContext();
			// The "select" prompt is put first so it stays the first entry. Its key is a
			// placeholder char that none of the real gender codes below uses.
			gender.put('\u00ff', c.getString(R.string.txt_userprofile_edit_field_gender_select));
			gender.put('m', c.getString(R.string.txt_userprofile_edit_field_gender_male));
			gender.put('f', c.getString(R.string.txt_userprofile_edit_field_gender_female));
			gender.put('n', c.getString(R.string.txt_userprofile_edit_field_gender_neither));
			
			// -1 is kept apart from the real age groups, which run from 0 to 8. The prompt entry
			// is inserted first so it heads the list.
			ageGroup.put(-1, c.getString(R.string.txt_userprofile_edit_field_agegroup_select));
			ageGroup.put(0, c.getString(R.string.txt_userprofile_edit_field_agegroup_0));
			ageGroup.put(1, c.getString(R.string.txt_userprofile_edit_field_agegroup_1));
			ageGroup.put(2, c.getString(R.string.txt_userprofile_edit_field_agegroup_2));
			ageGroup.put(3, c.getString(R.string.txt_userprofile_edit_field_agegroup_3));
			ageGroup.put(4, c.getString(R.string.txt_userprofile_edit_field_agegroup_4));
			ageGroup.put(5, c.getString(R.string.txt_userprofile_edit_field_agegroup_5));
			ageGroup.put(6, c.getString(R.string.txt_userprofile_edit_field_agegroup_6));
			ageGroup.put(7, c.getString(R.string.txt_userprofile_edit_field_agegroup_7));
			ageGroup.put(8, c.getString(R.string.txt_userprofile_edit_field_agegroup_8));
		}
	}
	
	//Other display-related constants
	public static final class reporting {
		public static final class typeNounString {
			/**
			 * These are resolved from resources once, at class load. A locale change later in the
			 * same process is not reflected in these fields.
			 */
			public static final String challenge = App.getContext().getString(R.string.txt_reporting_challenge_title_noun);
			public static final String activity = App.getContext().getString(R.string.txt_reporting_activity_title_noun);
			public static final String userProfile = App.getContext().getString(R.string.txt_reporting_userprofile_title_noun);
			public static final String comment = App.getContext().getString(R.string.txt_reporting_comment_title_noun);
		}
		
		public static final class parent {
			public static final class typeNounString {
				public static final String challenge = App.getContext().getString(R.string.txt_reporting_parent_challenge_noun);
				public static final String activity = App.getContext().getString(R.string.txt_reporting_parent_activity_noun);
			}
		}
	}
	
	//Exception-related constants
	public static final class exception {
		//Wrapper
		public static final class wrapper {
			/**
			 * Unlike the other exception groups, these three flags are fixed in code rather than
			 * read from bool resources. A resource override has no effect on them.
			 */
			public static final boolean silent = true;	//whether the exception is silent or not
			public static final boolean surface = true;		//whether the exception should be displayed to user
			public static final boolean sendErrorReport = false;	//whether an error report should be sent for failure or not
			
			/**
			 * Exception Messages
			 */
			public static final class msg {
				public static final String debug = "GTWrapperException";	//message shown for developers
				public static final String userfriendly = "";	//User-friendly message. No error message for wrapper failures
			}
		}
		
		//Session
		public static final class session {
			/**
			 * All session flags and messages come from resources. They can differ between resource
			 * configurations but are frozen for the process once this class loads.
			 */
			public static final boolean silent = App.getContext().getResources().getBoolean(R.bool.exception_session_silent);	//whether the exception is silent or not
			public static final boolean surface = App.getContext().getResources().getBoolean(R.bool.exception_session_surface);		//whether the exception should be displayed to user
			public static final boolean sendErrorReport = App.getContext().getResources().getBoolean(R.bool.exception_session_send_error_report);	//whether an error report should be sent for failure or not
			
			/**
			 * Exception Messages
			 */
			public static final class msg {
				public static final String debug = App.getContext().getString(R.string.exception_session_msg_debug);	//message shown for developers
				public static final String userfriendly = App.getContext().getString(R.string.exception_session_msg_userfriendly);	//User-friendly message
				
				public static final class detail {
					public static final String bundleSave = App.getContext().getString(R.string.exception_session_msg_detail_bundle_save);
					public static final String bundleRestore = App.getContext().getString(R.string.exception_session_msg_detail_bundle_restore);
					public static final String cacheSave = App.getContext().getString(R.string.exception_session_msg_detail_cache_save);
				}
			}
		}
		
		//Connection 
		public static final class connection {
			public static final boolean silent = App.getContext().getResources().getBoolean(R.bool.exception_connection_silent);	//whether the exception is silent or not
			public static final boolean surface = App.getContext().getResources().getBoolean(R.bool.exception_connection_surface);		//whether the exception should be displayed to user
			public static final boolean sendErrorReport = App.getContext().getResources().getBoolean(R.bool.exception_connection_send_error_report);	//whether an error report should be sent for failure or not
			
			/**
			 * Exception Messages
			 */
			public static final class msg {
				public static final String debug = App.getContext().getString(R.string.exception_connection_msg_debug);	//message shown for developers
				public static final String userfriendly = App.getContext().getString(R.string.exception_connection_msg_userfriendly);	//User-friendly message
			
				public static final class detail {
					/**
					 * These literal strings are not localized, unlike the debug and userfriendly
					 * messages above them.
					 */
					public static final String closingInputStream = "upon closing input stream";
					public static final String closingOutputStream = "upon closing output stream";
				}
			}
		}
		
		//Not connected
		public static final class notConnected {
			public static final boolean silent = App.getContext().getResources().getBoolean(R.bool.exception_notconnected_silent);	//whether the exception is silent or not
			public static final boolean surface = App.getContext().getResources().getBoolean(R.bool.exception_notconnected_surface);		//whether the exception should be displayed to user
			public static final boolean sendErrorReport = App.getContext().getResources().getBoolean(R.bool.exception_notconnected_send_error_report);	//whether an error report should be sent for failure or not
			
			/**
			 * Exception Messages
			 */
			public static final class msg {
				public static final String debug = App.getContext().getString(R.string.exception_notconnected_msg_debug);	//message shown for developers
				public static final String userfriendly = App.getContext().getString(R.string.exception_notconnected_msg_userfriendly);	//User-friendly message
			}
		}
		
		//HTTP
		public static final class http {
			public static final boolean silent = App.getContext().getResources().getBoolean(R.bool.exception_http_silent);	//whether the exception is silent or not
			public static final boolean surface = App.getContext().getResources().getBoolean(R.bool.exception_http_surface);		//whether the exception should be displayed to user
			public static final boolean sendErrorReport = App.getContext().getResources().getBoolean(R.bool.exception_http_send_error_report);	//whether an error report should be sent for failure or not
			
			/**
			 * Exception Messages
			 */
			public static final class msg {
				public static final String debug = App.getContext().getString(R.string.exception_http_msg_debug);	//message shown for developers
				public static final String userfriendly = App.getContext().getString(R.string.exception_http_msg_userfriendly);	//User-friendly message
			}
		}

		//UI
		public static final class ui {
			public static final boolean silent = App.getContext().getResources().getBoolean(R.bool.exception_ui_silent);	//whether the exception is silent or not
			public static final boolean surface = App.getContext().getResources().getBoolean(R.bool.exception_ui_surface);		//whether the exception should be displayed to user
			public static final boolean sendErrorReport = App.getContext().getResources().getBoolean(R.bool.exception_ui_send_error_report);	//whether an error report should be sent for failure or not
			
			/**
			 * Exception Messages
			 */
			public static final class msg {
				public static final String debug = App.getContext().getString(R.string.exception_ui_msg_debug);	//message shown for developers
				public static final String userfriendly = App.getContext().getString(R.string.exception_ui_msg_userfriendly);	//User-friendly message
				
				public static final class detail {
					public static final String showloading = "Error while starting loading animation";
					public static final String hideloading = "Error while hiding loading animation";
					public static final String attachParent = "Error while attaching to parent";
				}
			}
		}

		//API
		public static final class api {
			public static final boolean silent = App.getContext().getResources().getBoolean(R.bool.exception_api_silent);	//whether the exception is silent or not
			public static final boolean surface = App.getContext().getResources().getBoolean(R.bool.exception_api_surface);		//whether the exception should be displayed to user
			public static final boolean sendErrorReport = App.getContext().getResources().getBoolean(R.bool.exception_api_send_error_report);	//whether an error report should be sent for failure or not
			/**
			 * This flag exists only for the api group. No other exception group here has a
			 * noDetail switch.
			 */
			public static final boolean noDetail = App.getContext().getResources().getBoolean(R.bool.exception_api_no_detail);	//whether to reveal the detail portion of the error message
			
			/**
			 * Exception Messages
			 */
			public static final class msg {
				public static final String debug = App.getContext().getString(R.string.exception_api_msg_debug);	//message shown for developers
				public static final String userfriendly = App.getContext().getString(R.string.exception_api_msg_userfriendly);	//User-friendly message
				
				
				
				public static final class detail {
					public static final String parseInt = "Error while parsing int";
					public static final String parseFloat = "Error while parsing float";
					public static final String parseDouble = "Error while parsing double";
					public static final String userIDNotSupplied = "User ID not supplied";
					public static final String achievementIDNotSupplied = "Achievement ID not supplied";
					public static final String claimIDNotSupplied = "Claim ID not supplied";
					public static final String challengeIDNotSupplied = "Challenge ID not supplied";
					public static final String inventoryScopeNotSupplied = "Inventory scope not supplied";
					public static final String storeItemIDNotSupplied = "Store item ID not supplied";
					public static final String storeScopeNotSupplied = "Store scope not supplied";
				}
			}
		}

		//Translate
		public static final class translate {
			public static final boolean silent = App.getContext().getResources().getBoolean(R.bool.exception_translate_silent);	//whether the exception is silent or not
			public static final boolean surface = App.getContext().getResources().getBoolean(R.bool.exception_translate_surface);		//whether the exception should be displayed to user
			public static final boolean sendErrorReport = App.getContext().getResources().getBoolean(R.bool.exception_translate_send_error_report);	//whether an error report should be sent for failure or not
			
			/**
			 * Exception Messages
			 */
			public static final class msg {
				public static final String debug = App.getContext().getString(R.string.exception_translate_msg_debug);	//message shown for developers
				public static final String userfriendly = App.getContext().getString(R.string.exception_translate_msg_userfriendly);	//User-friendly message
				
				
				
				public static final class detail {
					/**
					 * This string is used as a java.util.Formatter pattern in incompleteSource. It
					 * must contain one placeholder for the source name, or that name is silently
					 * dropped.
					 */
					public static final String incomplete = App.getContext().getString(R.string.exception_translate_msg_detail_incomplete);
					
					public static final class incompleteSource {
						/**
						 * This fills the incomplete pattern with the "file" source text. Reading
						 * detail.incomplete first forces detail to load, so the pattern is always
						 * set before it is used here.
						 */
						public static final String file = String.format(detail.incomplete, App.getContext().getString(R.string.exception_translate_msg_detail_incomplete_source_file));
						public static final String internet = String.format(detail.incomplete, App.getContext().getString(R.string.exception_translate_msg_detail_incomplete_source_internet));						
					}
				}
			}
			
			public static final class type {
				public static final String JSON = "JSON";
			}
		}
		
		//User Input
		public static final class userinput {
			public static final boolean silent = App.getContext().getResources().getBoolean(R.bool.exception_userinput_silent);	//whether the exception is silent or not
			public static final boolean surface = App.getContext().getResources().getBoolean(R.bool.exception_userinput_surface);		//whether the exception should be displayed to user
			public static final boolean sendErrorReport = App.getContext().getResources().getBoolean(R.bool.exception_userinput_send_error_report);	//whether an error report should be sent for failure or not
			
			/**
			 * Exception Messages
			 */
			public static final class msg {
				public static final String debug = App.getContext().getString(R.string.exception_userinput_msg_debug);	//message shown for developers
				public static final String userfriendly = App.getContext().getString(R.string.exception_userinput_msg_userfriendly);	//User-friendly message
			}
			
			public static final class type {
				public static final String integerOnly = App.getContext().getString(R.string.txt_failure_userinput_integer);
				public static final String numberOnly = App.getContext().getString(R.string.txt_failure_userinput_number);
			}
		}
		
		//Unhandled API Validation
		public static final class uav {
			public static final boolean silent = App.getContext().getResources().getBoolean(R.bool.exception_uav_silent);	//whether the exception is silent or not
			public static final boolean surface = App.getContext().getResources().getBoolean(R.bool.exception_uav_surface);		//whether the exception should be displayed to user
			public static final boolean sendErrorReport = App.getContext().getResources().getBoolean(R.bool.exception_uav_send_error_report);	//whether an error report should be sent for failure or not
			
			/**
			 * Exception Messages
			 */
			public static final class msg {
				public static final String debug = App.getContext().getString(R.string.exception_uav_msg_debug);	//message shown for developers
				public static final String userfriendly = App.getContext().getString(R.string.exception_uav_msg_userfriendly);	//User-friendly message
			}
		}
		
		//Facebook login
		public static final class fblogin {
			public static final boolean silent = App.getContext().getResources().getBoolean(R.bool.exception_fblogin_silent);	//whether the exception is silent or not
			public static final boolean surface = App.getContext().getResources().getBoolean(R.bool.exception_fblogin_surface);		//whether the exception should be displayed to user
			public static final boolean sendErrorReport = App.getContext().getResources().getBoolean(R.bool.exception_fblogin_send_error_report);	//whether an error report should be sent for failure or not
			
			/**
			 * Exception Messages
			 */
			public static final class msg {
				public static final String debug = App.getContext().getString(R.string.exception_fblogin_msg_debug);	//message shown for developers
				public static final String userfriendly = App.getContext().getString(R.string.exception_fblogin_msg_userfriendly);	//User-friendly message
			}
		}

		//Login
		public static final class login {
			public static final boolean silent = App.getContext().getResources().getBoolean(R.bool.exception_login_silent);	//whether the exception is silent or not
			public static final boolean surface = App.getContext().getResources().getBoolean(R.bool.exception_login_surface);		//whether the exception should be displayed to user
			public static final boolean sendErrorReport = App.getContext().getResources().getBoolean(R.bool.exception_login_send_error_report);	//whether an error report should be sent for failure or not
			
			/**
			 * Exception Messages
			 */
			public static final class msg {
				public static final String debug = App.getContext().getString(R.string.exception_login_msg_debug);	//message shown for developers
				public static final String userfriendly = App.getContext().getString(R.string.exception_login_msg_userfriendly);	//User-friendly message
			}
		}
	}
	
	//API-related constants
	public static final class api {
		/**
		 * API Result Codes
		 */
		public static final class resultCode {
			/**
			 * This is the same value as HTTP 200 OK. The code is compared against the status code
			 * returned in the API body, under keyName.code.
			 */
			public static final int success = 200;	//success code
		}
		
		/**
		 * Key Names
		 */
		public static final class keyName {
			/**
			 * These key names are shared by translation.common further down. Changing a resource
			 * value here changes both places.
			 */
			public static final String code = App.getContext().getString(R.string.key_code);	//name of the key for status code in the return string
			public static final String more = App.getContext().getString(R.string.key_more);	//name of the key for hasMore in the return string
			public static final String error = App.getContext().getString(R.string.key_error);	//name of the key for error messages in the return string
		}
		
		/**
		 * Projections
		 */
		public static final class projection {
			public static final String[] apiLogin = App.getContext().getResources().getStringArray(R.array.projection_login_api);
			public static final String[] savedSession = App.getContext().getResources().getStringArray(R.array.projection_saved_session);
		}
		
		//Settings constants
		public static final class setting {
			public static final String secretKey = App.getContext().getResources().getString(R.string.webapi_secret);
		}
	}
	
	//Constants for extracting information regarding challenge type
	public static final class challengeType {
		/**
		 * The challenge type ids come from integer resources. They are plain int fields read at
		 * class load, so they cannot be switch case labels.
		 */
		public static final int noninteractive = App.getContext().getResources().getInteger(R.integer.type_noninteractive);
		public static final int api = App.getContext().getResources().getInteger(R.integer.type_api);
		public static final int code = App.getContext().getResources().getInteger(R.integer.type_code);
		public static final int key = App.getContext().getResources().getInteger(R.integer.type_key);
		public static final int invitation = App.getContext().getResources().getInteger(R.integer.type_invitation);
		public static final int normal = App.getContext().getResources().getInteger(R.integer.type_normal);
		public static final int prediction = App.getContext().getResources().getInteger(R.integer.type_prediction);
		public static final int poll = App.getContext().getResources().getInteger(R.integer.type_poll);
		public static final int qr = App.getContext().getResources().getInteger(R.integer.type_qr);
		public static final int quiz = App.getContext().getResources().getInteger(R.integer.type_quiz);
		public static final int quizrepeat = App.getContext().getResources().getInteger(R.integer.type_quizrepeat);
	}
	
	//Constants for extracting information regarding type of vote collected from challenges
	public static final class voteType {
		public static final class social {
			/**
			 * Social vote ids and challenge vote ids are separate resource integers. Nothing here
			 * keeps the two groups from sharing a value.
			 */
			public static final int vouch = App.getContext().getResources().getInteger(R.integer.vote_vouch);
			public static final int hi5 = App.getContext().getResources().getInteger(R.integer.vote_hi5);
			public static final int doubt = App.getContext().getResources().getInteger(R.integer.vote_doubt);
		}
		
		
		public static final class challenges {
			public static final int easy = App.getContext().getResources().getInteger(R.integer.vote_easy);
			public static final int hard = App.getContext().getResources().getInteger(R.integer.vote_hard);
			public static final int lol = App.getContext().getResources().getInteger(R.integer.vote_lol);
			
		}
	}

	public static final class io {
		public static final class typeface {
			public static final String folder = "fonts";
			public static final String extension = ".ttf";
		}
		
		public static final class cache {
			public static final class filename {
				public static final String session = "session";
			}
		}
		
		/**
		 * A char, not a String. Concatenating it into a String adds a single '/'.
		 */
		public static final char slash = '/';
	}
	
	public static final class translation {
		//Delimiters used to separate keys
		public static final class delimiter {
			/**
			 * These single characters are put into a regex character class in
			 * regex.delimiterPattern. Changing one to a class metacharacter such as ']', '^', '-'
			 * or '\' would break that pattern.
			 */
			public static final String list = "@";	//character to mark object list
			public static final String object = "#";	//character to mark parent
			public static final String type = ":";	//character to separate type from name
		}
		
		//Default values
		public static final class defaultValue {
			public static final String objectName = "main";
			/**
			 * Evaluates to "#main": the object delimiter followed by the default object name.
			 */
			public static final String object = delimiter.object + defaultValue.objectName;
			public static final String resultMap = "map";
			
			public static final String listName = App.getContext().getString(R.string.key_list);
			/**
			 * Deliberately the same string as listName, so a result list and a list key share one
			 * name.
			 */
			public static final String resultList = listName;
			public static final String list = delimiter.list + listName;
		}
		
		//Type identifier
		public static final class typeIdentifier {
			public static final String intType = "i";
			public static final String longType = "l";
			public static final String doubleType = "d";
			public static final String booleanType = "b";
		}
		
		//Common to API
		public static final class common {
			/**
			 * Here "api" resolves to C.api, not C.exception.api, because translation is a direct
			 * member of C.
			 */
			public static final String codeName = api.keyName.code;
			public static final String moreName = api.keyName.more;
			/**
			 * The type identifier, the type delimiter and the name together. For example, with a
			 * code key of "code" this becomes "i:code", which marks the status code as an int.
			 */
			public static final String code = typeIdentifier.intType + delimiter.type + common.codeName;	//returned JSON attribute name for status-code
			/**
			 * Same pattern with the boolean identifier. For example, "b:more" when the more key is
			 * "more".
			 */
			public static final String more = typeIdentifier.booleanType + delimiter.type + common.moreName; 	//returned JSON attribute name for whether result has more or not
			/**
			 * Unlike code and more, the error key carries no type prefix.
			 */
			public static final String error = api.keyName.error;
		}
		
		public static final class regex {
			public static final String delimiterPattern = "(?=[" + delimiter.list + delimiter.object + "])";
		}
	}

	public static final class connection {
		/**
		 * Delimiter constants to facilitate building request and the content of those requests
		 */
		public static final class delimiter {
			/**
			 * Multipart bodies use CRLF line ends, not '\n'.
			 */
			public static final String lineEnd = "\r\n";
			public static final String twoHyphens = "--";
			public static final String boundaryPart = App.getContext().getString(R.string.connection_multipart_boundary);
			/**
			 * The random UUID is drawn once per process when this class loads. Every multipart
			 * request in the same process reuses this one boundary. The boundaryPart text on both
			 * sides wraps it.
			 */
			public static final String boundary = boundaryPart + UUID.randomUUID() + boundaryPart;
			/**
			 * The separator before each part: CRLF, "--", the boundary, CRLF. The leading CRLF
			 * ends the previous part's content.
			 */
			public static final String multipart = lineEnd + twoHyphens + boundary + lineEnd;
			/**
			 * The closing delimiter: the boundary followed by an extra "--", then CRLF. This marks
			 * the last part of the body.
			 */
			public static final String endRequest = lineEnd + twoHyphens + boundary + twoHyphens + lineEnd;
			
			public static final class header {
				public static final String def = ":";
				/**
				 * Same value as delimiter.lineEnd. Header lines also end with CRLF.
				 */
				public static final String end = "\r\n";
			}
			
			/**
			 * These are the pieces of form and disposition fields. For example, def and string
			 * make name="value", field.end separates fields within one header, and and joins query
			 * pairs.
			 */
			public static final class field {
				public static final String def = "=";
				public static final String and = "&";
				public static final String string = "\"";
				public static final String end = ";";
			}
		}
		
		//The structural elements necessary for each POST component
		public static final class postComponent {
			public static final class header {
				public static final String contentDisposition = "Content-Disposition";
				public static final String contentType = "Content-Type";
				public static final String contentLength = "Content-Length";
			}
			
			public static final class value {
				public static final String formData = "form-data";
				public static final String plainType = "text/plain";
				
				//Fields
				public static final class field {
					public static final String filename = "filename";
					public static final String name = "name";
					public static final String charset = "charset";
				}
			}
		}
		
		/**
		 * URL-related constants
		 */
		public static final class url {
			/**
			 * Breaking down URLs at certain predetermined characters
			 */
			public static final class delimiter {
				/**
				 * A char for the same reason as io.slash. It is appended to webbase as one '/'.
				 */
				public static final char urlString = '/';	//delimiter separating elements in the url string
				public static final String schemeDomainConnector = "://";
				
				public static final char startQuery = '?'; 	//symbol separating actual url string and query parameter string
				public static final char assignParamValue = '=';	//symbol separating parameter key and value
				public static final char nextParameter = '&';	//symbol separating multiple parameters
			}
			
			//url prefix information
			public static final String scheme = App.getContext().getString(R.string.web_url_scheme);
			public static final String domain = App.getContext().getString(R.string.web_url_domain);
			
			/**
			 * This is the scheme, then "://", then the domain, then "/". The trailing slash lets
			 * actions and webActions be appended directly with no separator.
			 */
			public static final String webbase = scheme + delimiter.schemeDomainConnector + domain + delimiter.urlString;
			/**
			 * The API prefix resource is appended after webbase's trailing slash.
			 */
			public static final String apibase = webbase + App.getContext().getString(R.string.webapi_url_prefix);
			public static final String extension = App.getContext().getString(R.string.webapi_url_extension);
			/**
			 * action is a nested class. Touching it here forces it to load while url is still
			 * initializing, which works because action depends only on resources.
			 */
			public static final String registrationUrl = webbase + action.register;
			
			public static final class param {	
				public static final String id = App.getContext().getString(R.string.key_id);
				public static final String deviceToken = App.getContext().getString(R.string.webapi_url_param_device_token);
				public static final String secretKey = App.getContext().getString(R.string.webapi_url_param_secret_key);
				public static final String filterType = App.getContext().getString(R.string.webapi_url_param_filter_type);
				public static final String referralCode = App.getContext().getString(R.string.webapi_url_param_referral_code);
				public static final String page = App.getContext().getString(R.string.webapi_url_param_page);
				public static final String limit = App.getContext().getString(R.string.webapi_url_param_limit);
				public static final String sessionKey = App.getContext().getString(R.string.webapi_url_param_session_key);
				public static final String username = App.getContext().getString(R.string.webapi_url_param_username);
				public static final String password = App.getContext().getString(R.string.webapi_url_param_password);
				public static final String email = App.getContext().getString(R.string.webapi_url_param_email);
				public static final String fbId = App.getContext().getString(R.string.webapi_url_param_fb_id);
				public static final String bundleId = App.getContext().getString(R.string.webapi_url_param_bundle_id);
				public static final String gameId = App.getContext().getString(R.string.webapi_url_param_game_id);
				public static final String questId = App.getContext().getString(R.string.webapi_url_param_quest_id);
				public static final String challengeId = App.getContext().getString(R.string.webapi_url_param_challenge_id);	
				public static final String tweet = App.getContext().getString(R.string.webapi_url_param_tweet);
				public static final String fbWallpost = App.getContext().getString(R.string.webapi_url_param_fb_wallpost);
				public static final String type = App.getContext().getString(R.string.webapi_url_param_type);
				public static final String typeId = App.getContext().getString(R.string.webapi_url_param_type_id);
				public static final String dimId = App.getContext().getString(R.string.webapi_url_param_dim_id);
				public static final String reason = App.getContext().getString(R.string.webapi_url_param_reason);
				public static final String userId = App.getContext().getString(R.string.webapi_url_param_user_id);
				public static final String keywords = App.getContext().getString(R.string.webapi_url_param_keywords);
				/**
				 * Unlike its siblings, this goes through getResources().getString. It returns the
				 * same string as Context.getString.
				 */
				public static final String callbackUrl = App.getContext().getResources().getString(R.string.webapi_url_param_callback_url);
			}
			
			/**
			 * URL elements after the domain for web use (i.e. webbase). Use in combination with domain.
			 */
			public static final class webAction { 
				public static final String challenge = App.getContext().getString(R.string.webapi_url_web_action_challenge);
				public static final String claim = App.getContext().getString(R.string.webapi_url_web_action_claim);
			}
			
			/**
			 * URL action strings
			 */
			public static final class action {
				public static final String login = App.getContext().getString(R.string.webapi_url_action_login);
				public static final String apiLogin = App.getContext().getString(R.string.webapi_url_action_login_api);
				public static final String join = App.getContext().getString(R.string.webapi_url_action_join);
				public static final String claim = App.getContext().getString(R.string.webapi_url_action_claim);
				public static final String accept = App.getContext().getString(R.string.webapi_url_action_accept);
				public static final String unaccept = App.getContext().getString(R.string.webapi_url_action_unaccept);
				public static final String rate = App.getContext().getString(R.string.webapi_url_action_rate);
				public static final String follow = App.getContext().getString(R.string.webapi_url_action_follow);
				public static final String comment = App.getContext().getString(R.string.webapi_url_action_comment);
				public static final String challengePeer = App.getContext().getString(R.string.webapi_url_action_challenge_peer);
				public static final String register = App.getContext().getString(R.string.webapi_url_action_register);
				public static final String settings = App.getContext().getString(R.string.webapi_url_action_settings);
				public static final String save = App.getContext().getString(R.string.webapi_url_action_savesettings);
				public static final String updateUser = App.getContext().getString(R.string.webapi_url_action_updateuser);
				public static final String updateUserFirstWrite = App.getContext().getString(R.string.webapi_url_action_updateuser_firstwrite);
				public static final String changePassword = App.getContext().getString(R.string.webapi_url_action_change_password);
				public static final String uploadProfilePicture = App.getContext().getString(R.string.webapi_url_action_upload_profile_picture);
				public static final String deleteClaim = App.getContext().getString(R.string.webapi_url_action_delete_claim);
				public static final String hideContent = App.getContext().getString(R.string.webapi_url_action_hide_content);
				public static final String purchaseItem = App.getContext().getString(R.string.webapi_url_action_purchase_item);
				public static final String redeemItem = App.getContext().getString(R.string.webapi_url_action_redeem_item);
			}
			
			/**
			 * URL object strings
			 */
			public static final class object {
				public static final String bundles = App.getContext().getString(R.string.webapi_url_object_bundles);
				public static final String games = App.getContext().getString(R.string.webapi_url_object_games);
				public static final String categories = App.getContext().getString(R.string.webapi_url_object_categories);
				public static final String challenges = App.getContext().getString(R.string.webapi_url_object_challenges);
				public static final String claims = App.getContext().getString(R.string.webapi_url_object_claims);
				public static final String validator = App.getContext().getString(R.string.webapi_url_object_validator);
				public static final String users = App.getContext().getString(R.string.webapi_url_object_users);
				public static final String achievements = App.getContext().getString(R.string.webapi_url_object_achievements);
				public static final String store = App.getContext().getString(R.string.webapi_url_object_store);
				public static final String purchases = App.getContext().getString(R.string.webapi_url_object_purchases);
				public static final String comments = App.getContext().getString(R.string.webapi_url_object_comments);
				public static final String score = App.getContext().getString(R.string.webapi_url_object_score);
				public static final String followers = App.getContext().getString(R.string.webapi_url_object_followers);
				public static final String following = App.getContext().getString(R.string.webapi_url_object_following);
				public static final String featured = App.getContext().getString(R.string.webapi_url_object_featured);
				public static final String notifications = App.getContext().getString(R.string.webapi_url_object_notifications);
				public static final String unread = App.getContext().getString(R.string.webapi_url_object_unread);
				public static final String accepts = App.getContext().getString(R.string.webapi_url_object_accepts);
				public static final String widget = App.getContext().getString(R.string.webapi_url_object_widget);
				public static final String peer = App.getContext().getString(R.string.webapi_url_object_peer);
			}
			
			/**
			 * Categorizing filter values in URL
			 */
			public static final class filter {
				public static final String category = App.getContext().getString(R.string.webapi_filter_param_category_id);
				public static final String featured = App.getContext().getString(R.string.webapi_filter_param_featured);
				public static final String latest = App.getContext().getString(R.string.webapi_filter_param_latest);
			}
			
			/**
			 * Callback parameters and constants
			 */
			public static final class callback {
				public static final String completed = App.getContext().getString(R.string.webapi_callback_param_completed);
			}
		}
		
		/**
		 * HTTP Header related constants
		 */
		public static final class httpHeader {
			//Types
			public static final String[] get = App.getContext().getResources().getStringArray(R.array.connection_httpheader_get);
			/**
			 * GET and POST headers are resource string arrays. How a name and value are paired
			 * inside each array is left to the code that reads them.
			 */
			public static final String[] post = App.getContext().getResources().getStringArray(R.array.connection_httpheader_post);
			
			public static final String multipart = App.getContext().getString(R.string.connection_httpheader_multipart);
		}
	
		/**
		 * Setting-related constants
		 */
		public static final class setting {
			/**
			 * 2 * 60 * 1000 = 120000 ms, which is two minutes. The value stays well within int
			 * range.
			 */
			public static final int connectTimeout = 2 * 60 * 1000; //Timeout for client connection in millisecond
			/**
			 * 200 * 1000 = 200000 ms, which is 200 seconds.
			 */
			public static final int readTimeout = 200 * 1000; //Timeout for reading information in millisecond
			/**
			 * 350 * 1000 = 350000 ms, which is 350 seconds. This is longer than both the connect
			 * and the read timeout.
			 */
			public static final int loginTimeout = 350 * 1000; //Timeout for login in millisecond
			
			public static final String characterEncoding = App.getContext().getString(R.string.setting_default_character_encoding);	//the character encoding to use when it comes to streams of text data
			/**
			 * Passed as a setting, so responses are not served from any HTTP cache.
			 */
			public static final boolean useCaches = false;	//whether to use cache or not
			/**
			 * 64 * 1024 = 65536 bytes, the largest chunk handled in one buffer.
			 */
			public static final int maxBufferSize = 64 * 1024;	//maximum size of the buffer in bytes
		}	
		
		/**
		 * Result keys and constants
		 */
		public static final class result {
			public static final String resultKey = "result";
			public static final String encodingKey = "encoding";
			public static final String contentTypeKey = "contentType";
			public static final String errorKey = "error";
			/**
			 * An upper-case marker value, distinct from errorKey, which is the lower-case key
			 * name.
			 */
			public static final String errorStr = "ERROR";
		}
	}

	public static final class claim {
		/**
		 * Settings
		 */
		public static final class setting {
			/**
			 * No unit is given here. Callers must agree on what 3000 means.
			 */
			public static final int claimTimeout = 3000;	//time allowed for claiming
			
			public static final class service {
				/**
				 * 500 ms.
				 */
				public static final int maxIdleTime = 500;	//maximum idle time in milliseconds
			}
		}
	}
	
	//Facebook-related
	public static final class facebook {
		public static final class graph {
			//field names - retrieving values
			public static final String email = App.getContext().getString(R.string.fb_graph_email);
			public static final String gender = App.getContext().getString(R.string.fb_graph_gender);
			public static final String ageRange = App.getContext().getString(R.string.fb_graph_age_range);
		}
		
		/**
		 * Message for sharing challenges with Facebook
		 */
		public static final class sharing {
			/**
			 * This URL ends with "=", so the caller must append the claim id. It is webbase, then
			 * the claim webAction, then "?", then the id parameter name, then "=". For example,
			 * with an id parameter of "id" it ends in "?id=". Loading this class also loads
			 * connection.url and its nested classes.
			 */
			public static final String claimLinkUrl = connection.url.webbase + connection.url.webAction.claim + connection.url.delimiter.startQuery + connection.url.param.id + connection.url.delimiter.assignParamValue;
		}
		
		//Facebook permissions
		public static final String[] permissions = App.getContext().getResources().getStringArray(R.array.setting_fb_permissions);
	}
}
