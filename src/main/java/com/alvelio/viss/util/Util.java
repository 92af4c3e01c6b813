/*
 * Static helpers for an Android app: looking up drawable and string resources by built names,
 * mapping badge keys to icons and titles, hashing text to lowercase hex SHA-1, joining and
 * capitalizing strings, formatting timestamps, and checking package, intent and screen facts. The
 * badge methods and the tag-icon method each build a drawable name and pass it to
 * getDrawableResourceIdByName, which looks it up in the fixed com.alvelio.viss package. On old
 * platforms isTabletDevice falls back to getScreenSize, which gets its pixel and density figures
 * from getDisplayMetrics. The only shared state is the constant badge key table.
 */
package com.alvelio.viss.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.alvelio.viss.R;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Util {
	public static final int getDrawableResourceIdByName(Context context, String resourceImageName) {
		// Resources.getIdentifier returns 0 when no drawable has that name, so a missing icon
		// gives callers 0 rather than an exception.
		return context.getResources().getIdentifier(resourceImageName,"drawable", "com.alvelio.viss");
	}
	
	static public final String joinItemsToString(ArrayList<String> arrayValue, String separator) {
		
		// Each item is appended with a trailing separator, and the last separator is cut off
		// afterwards; for ["a","b"] and ", " the loop gives "a, b, " and the substring leaves "a,
		// b".
		String ret = "";
		for(String val : arrayValue) {					
			ret += val + separator;
		}
		 
		// An empty list leaves ret empty, so nothing is cut and "" is returned.
		if (ret.length() == 0)
		{
			ret = "";
		} else {
			ret = ret.substring(0, ret.length() - separator.length());
		}
		
		return ret;
	}
	
	private static String convertToHex(byte[] data) { 
		final StringBuilder buf = new StringBuilder();
		
		for (int i = 0; i < data.length; i++) { 
			// Each byte yields two characters, high nibble first. The do-while runs twice because
			// two_halfs is 0 at the first test and 1 at the second. For the byte 0x3C the first
			// pass writes '3', then halfbyte takes the low nibble and the second pass writes 'c'.
			int halfbyte = (data[i] >>> 4) & 0x0F;
			int two_halfs = 0;
			do { 
				// Nibbles 0 to 9 map to '0' to '9', and 10 to 15 map to lowercase 'a' to 'f'.
				if ((0 <= halfbyte) && (halfbyte <= 9)) 
					buf.append((char) ('0' + halfbyte));
				else 
					buf.append((char) ('a' + (halfbyte - 10)));
				halfbyte = data[i] & 0x0F;
			} while(two_halfs++ < 1);
		} 
		return buf.toString();
	} 
	
	public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException  { 
	    MessageDigest md;
	    md = MessageDigest.getInstance("SHA-1");
	    // ISO-8859-1 encodes each char as one byte, so text.length() equals the number of bytes
	    // passed to update.
	    md.update(text.getBytes("iso-8859-1"), 0, text.length());
	    byte[] sha1hash = md.digest();
	    // SHA-1 gives 20 bytes, so the result is always a 40-character lowercase hex string.
	    return convertToHex(sha1hash);
	}
	
	  /**
	   * Badge keys in rank order. The index of a match selects the case in both
	   * getBadgeImageResource and getBadgeTitleResource, so reordering this array changes which
	   * icon and title each key gets.
	   */
	  private static final String badges[] = new String[]{
	        "USER" ,
	        "STYLE_LOVER",
	        "STYLE_CRITIC",
	        "TREND_SETTER",
	        "CELEBRITY"  
	        };
	   static public int getBadgeImageResource(Context context, String badgeKey, String colorSuffix) {
		    
	        String resid = null;
	        // A null key, a key not in badges, and "USER" all end with the "vissbie" icon.
	        if(badgeKey != null) {
		        for(int i = 0; i < badges.length; i++) {
		        	if(badges[i].equals(badgeKey)) {
		        		switch(i) {
			        		case 1:
			        			resid = "fashionlover";
			        			break;
			        		case 2:
			        			resid = "columnist";
			        			break;
			        		case 3:
			        			resid = "trendsetter";
			        			break;
			        		case 4:
			        			resid = "celebrities";
			        			break;
		        			case 0:
		        			default:
		        				resid = "vissbie";
		        				break;
		        		}
		        		break;
		        	}
		        }
	        } 
	        if(resid == null) {
	        	resid = "vissbie";
	        }
	        // For "TREND_SETTER" with suffix "white" the name is "badge__icon_trendsetter_white";
	        // with a null suffix it is "badge__icon_trendsetter".
	        return Util.getDrawableResourceIdByName(context, "badge__icon_" + resid + (colorSuffix == null ? "" : "_" + colorSuffix));  
	  }
	  
	  static public int getBadgeTitleResource(String badgeKey) {
		  
		  // Starts at the user title, so a null or unknown key returns badge_user.
		  int title_id = R.string.badge_user;
	        if(badgeKey != null) {
		        for(int i = 0; i < badges.length; i++) {
		        	if(badges[i].equals(badgeKey)) {
		        		
		        		switch(i) {
		        		case 1:
		        			title_id = R.string.badge_style_lover;
		        			break;
		        		case 2:
		        			title_id = R.string.badge_style_critic;
		        			break;
		        		case 3:
		        			title_id = R.string.badge_trend_setter;
		        			break;
		        		case 4:
		        			title_id = R.string.badge_celebrity;
		        			break;
		        		case 0:
		        		default:
		        			title_id = R.string.badge_user;
		        			break;
		        		}
		        		break;
		        	}
		        }
	        } 
	        return title_id;
	  }
	  
	  static public String getPreferredLanguages(Context c) {
	      // Returns whatever the locale string resource holds for the current configuration, not a
	      // list built from system settings.
	      return c.getResources().getString(R.string.locale);
	    }
	  
	  static public String capitalize(String input) {
		  // Only the first char is upper-cased. Input must be non-null and at least one char long,
		  // because substring(0, 1) throws on an empty string.
		  return input.substring(0, 1).toUpperCase() + input.substring(1);
	  }
	  
	    static public void showDefaultToast(Context c, String text) {
	        final Toast toast = Toast.makeText(c, text, Toast.LENGTH_SHORT);
	        toast.show();
	    }
	    static public int getTagIconResource(Context context, String typeKey, String size, String colorSuffix) {
	        // typeKey must be non-null. The key "user" uses the "person" icon. size is inserted as
	        // given, so size "24", key "user" and no suffix give "itemtype__icon24_person".
	        if(typeKey.equals("user")) {
	            typeKey = "person";
	        }
	        return Util.getDrawableResourceIdByName(context, "itemtype__icon" + size + "_" + typeKey + (colorSuffix == null ? "" : "_" + colorSuffix));
	    }
	    
	    static public final JSONArray getItemTypeArray(Context context) {
	        JSONArray types = new JSONArray();
	        try {
	            String[] keys = context.getResources().getStringArray(R.array.item_type_key);
	            for(String key : keys){
	                JSONObject type = new JSONObject();
	                // The name is built as item_type_<key> in the app package. When no such string
	                // exists the id is 0 and getString throws NotFoundException.
	                int resId = context.getResources().getIdentifier("com.alvelio.viss:string/" + "item_type_" + key, null, null);
	                try {
	                    type.put("key", key);
	                    type.put("name", context.getResources().getString(resId));
	                } catch (JSONException e) {
	                    e.printStackTrace();
	                }
	                // The object is added only when both "key" and "name" were put, so a
	                // JSONException on either one leaves it out.
	                if(type.length() == 2) {
	                    types.put(type);
	                }
	            }
	        } catch(Resources.NotFoundException e) {
	            e.printStackTrace();
	        }
	        return types;
	    }
	    
	    static public int getVersionCode(Context context) {
		    PackageInfo pInfo = null;
		    try {
		        pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		    } catch (PackageManager.NameNotFoundException e) {
		        e.printStackTrace();
		    }
		    // 0 means the package info could not be read.
		    return pInfo != null ? pInfo.versionCode : 0;
		}
	    
	       public static boolean canHandleIntent(Context ctx, Intent intent)
	        {
	            PackageManager mgr = ctx.getPackageManager();
	            List<ResolveInfo> list = mgr.queryIntentActivities(intent, 0);
	            // True when at least one activity on the device resolves the intent.
	            return (list.size() > 0);
	        }
	    
	    static public String getCreated_time(long datetime){
	        // Uses the default locale and time zone. HH is the 24-hour hour, and aa appends the
	        // AM/PM marker.
	        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mmaa");
	        String nowTime = format.format(new Date(datetime));
	        return nowTime;
	    }
	    
	    public static boolean isTabletDevice(final Context activityContext) { 
	        try {
	            // A tablet has a smallest width of at least 600dp, or on older versions a diagonal of at least 6 inches
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
	                // HONEYCOMB_MR2 is the first level that has smallestScreenWidthDp.
	                return(activityContext.getResources().getConfiguration().smallestScreenWidthDp>=600);
	            } else {
	                return( getScreenSize(activityContext)>=6.0);
	            }
	        } catch (final Exception e) {
	            // Any failure counts as a non-tablet.
	            return false;
	        }
	    }
	    
	    static public float getScreenSize(Context context){
	        float screenSize = 0;
	        try{
	            DisplayMetrics dm = getDisplayMetrics(context);
	            // Pixels divided by dots per inch gives the inches on each side. A 1080×1920
	            // screen at 480 dpi on both axes is 2.25 by 4 inches, and its diagonal is
	            // sqrt(2.25² + 4²) ≈ 4.59.
	            final float x = dm.widthPixels / dm.xdpi;
	            final float y = dm.heightPixels / dm.ydpi;
	            // this is the screen size in inches
	            final double screenInches = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
	   
	            screenSize = (float)screenInches;
	   
	        }catch(Throwable t){
	            Log.e("CommonUtil", "deviceType:::exception is:::"+t.getMessage());
	        }
	        // Stays 0 when any step of the calculation throws.
	        return screenSize; 
	    }
	    static public DisplayMetrics getDisplayMetrics(Context context) {
	        final DisplayMetrics dm = new DisplayMetrics();
	        // From API 17, getRealMetrics reports the full display, including the areas used by
	        // system decorations.
	        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
	            ((WindowManager) context.getSystemService(context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(dm);
	        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	            // On API 14 to 16 the raw size is read by reflection. Only widthPixels and
	            // heightPixels are set in this branch, and if it fails dm is returned without
	            // them.
	            try {
	                final Display display = ((WindowManager) context.getSystemService(context.WINDOW_SERVICE)).getDefaultDisplay();
	                dm.widthPixels = (Integer)Display.class.getMethod("getRawWidth").invoke(display);
	                dm.heightPixels = (Integer)Display.class.getMethod("getRawHeight").invoke(display);
	            } catch (Exception e) {
	                Log.i("Logger", e.toString());
	            }
	        } else{
	            // Below API 14 the resources' own metrics object is returned instead of the new
	            // one.
	            return context.getResources().getDisplayMetrics();
	        }
	        return dm;
	    }
	    
}
