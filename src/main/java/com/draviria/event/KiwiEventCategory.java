/*
 * Maps event categories to Android string resources and colour ints, and reads and writes a
 * category record as a string-keyed HashMap. The enum ordinals follow the numbers in its comments,
 * with unknown at 0 and FB at 11. The static lookups switch on the enum, so passing null throws
 * NullPointerException. categoryFromPropertiesDictionary fills a blank instance from a map, and
 * propertiesDictionary writes most fields back under the same keys.
 */
package com.draviria.event;

import com.draviria.utils.LangUtils;
import com.teltelix.kiwi.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class KiwiEventCategory {
	public enum EventCategory {

		    eCategoryUnknown,
		    
		    eCategoryBizTech,    // 1
		    
		    eCategoryMusic,      // 2
		    
		    eCategoryFoodWine,   // 3
		    
		    eCategoryMovie,      // 4       
		    
		    eCategoryOutdoor,    // 5
		    
		    eCategorySport,      // 6
		    
		    eCategoryArt,        // 7
		    
		    eCategoryNightlife,  // 8
		    
		    eCategorySocial,     // 9    
		    
		    eCategoryLecture,        // 10
		            
		    eCategoryFB,   
	}
	private int categoryId;	
	private String categoryName;
	private String pict;
	private boolean interested;
	private boolean dirty;
	
	/*取得本地网络背景图片名称*/
	public static int getLocalIconBGNameByID(EventCategory categoryId) {
		int rid = 0;
		switch (categoryId) {
		default:
			rid = 0;
			break;
		}
		return rid;
	}
	/*本地化CategoryName For iphone_bg*/
	public static int getLocalIconNameByID(EventCategory categoryId) {
		// Returns an R.string resource id; eCategoryUnknown and any value without its own case get
		// category_name_unknown.
		int stringId = 0;
		switch (categoryId) {
		case eCategoryBizTech:
			stringId = R.string.category_name_biztech;
			break;
		case eCategoryMusic:
			stringId = R.string.category_name_music;
			break;
		case eCategoryFoodWine:
			stringId = R.string.category_name_foodwine;
			break;
		case eCategoryMovie:
			stringId = R.string.category_name_movie;
			break;
		case eCategoryOutdoor:
			stringId = R.string.category_name_outdoor;
			break;
		case eCategorySport:
			stringId = R.string.category_name_sport;
			break;
		case eCategoryArt:
			stringId = R.string.category_name_art;
			break;
		case eCategoryNightlife:
			stringId = R.string.category_name_nightlife;
			break;
		case eCategorySocial:
			stringId = R.string.category_name_social;
			break;
		case eCategoryLecture:
			stringId = R.string.category_name_lecture;
			break;
		case eCategoryFB:
			stringId = R.string.category_name_fb;
			break;
		default:
			stringId = R.string.category_name_unknown;
			break;
		}
		return stringId;
	}
	/*本地化Category颜色*/
	public static int getLocalIconColorByID(EventCategory categoryId){
		// Returns an ARGB colour int whose 0xff alpha byte makes it fully opaque; eCategoryUnknown
		// and any unlisted value get the default.
		int color;
		switch (categoryId){
		case eCategoryBizTech:color = 0xff44234F;break;
		case eCategoryMusic:color = 0xff6AC6CC;break;
		case eCategoryFoodWine:color = 0xff87B343;break;
		case eCategoryMovie:color = 0xfff7790A;break;
		case eCategoryOutdoor:color = 0xff713D00;break;
		case eCategorySport:color = 0xff3C7A36;break;
		case eCategoryArt:color = 0xff53C2F6;break;
		case eCategoryNightlife:color = 0xffDB2C72;break;
		case eCategorySocial:color = 0xffAC2222;break;
		case eCategoryLecture:color = 0xffE6C800;break;
		case eCategoryFB:color = 0xff345799;break;
		default:color = 0xffAAD809; break;
		}
		return color;
	}
	public static KiwiEventCategory categoryFromPropertiesDictionary(
			HashMap<String, Object> dict) {
		// Fields whose keys are missing from the map keep their defaults: 0, null and false.
		KiwiEventCategory category = new KiwiEventCategory();
		category.parseDataFromPropertiesDictionary(dict);
		return category;
	}
	public HashMap<String, Object> propertiesDictionary() {
		HashMap<String, Object> dict = new HashMap<String, Object>();
		// interested is not written here although parseDataFromPropertiesDictionary reads it, so a
		// write-then-parse round trip leaves interested false.
		dict.put("_ID", categoryId);
		dict.put("name", categoryName);
		dict.put("picture", pict);
		dict.put("dirty", dirty);
		return dict;
	}
	public void parseDataFromPropertiesDictionary(HashMap<String, Object> dict) {
		Set<Map.Entry<String, Object>> set = dict.entrySet();
		Iterator<Map.Entry<String, Object>> i = set.iterator();
		while (i.hasNext()) {
			Map.Entry<String, Object> e = i.next();
			String key = e.getKey();
			Object value = e.getValue();
			// Empty keys and unknown keys are skipped, and fields with no matching key keep their
			// current values.
			if (!LangUtils.isEmpty(key)) {
				// _ID falls back to 0 when LangUtils.parseInt can't read the value; name and
				// picture are cast directly, so a non-String value throws ClassCastException.
				if (key.equals("_ID"))
					categoryId = LangUtils.parseInt(value, 0);
				else if (key.equals("name"))
					categoryName = (String) value;
				else if (key.equals("picture"))
					pict = (String) value;
				else if (key.equals("interested"))
					interested = LangUtils.parseBoolean(value);
				else if (key.equals("dirty"))
					dirty = LangUtils.parseBoolean(value);
			}
		}
	}
}
