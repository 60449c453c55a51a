/*
 * Stores contacts and per-contact upload records in a per-user SQLite file built on KiwiDatabase,
 * which opens the file and, on first setup, calls initCustomTables to create both tables. Contact
 * lookups build a WHERE fragment and pass it to contactsWithFilter, which runs queryTable and
 * turns each row map into a KiwiContact. getDistinctContacts instead folds rows that share a puid
 * into one contact. The record methods keep one last_modified text per _id to decide whether a
 * contact needs uploading.
 */
package com.draviria.database;

import com.draviria.contact.KiwiContact;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 存放联系人的db文件
 */
public class KiwiContactDatabase extends KiwiDatabase {
	/**
	 * name and version must be set before open(), which builds the file name from name and
	 * compares the stored version with version.
	 */
	public KiwiContactDatabase() {
		name = "__contacts__";
		version = KiwiDatabaseConfig.kDBVersion;
		open();
	}

	/**
	 * Runs only when open() finds db_info empty or missing, so files set up earlier never reach it
	 * again.
	 */
	@Override
	public void initCustomTables() {

		if (!createContactsTable()) {
			LogUtils.e("create contacts table failed");
		}
		
		if(!createRecordTable()){
			LogUtils.e("create record table failed");
		}
		
	}
	
	
	private boolean createRecordTable() {
		String createSql = LangUtils.format(
				"create table if not exists %s ( ", kTableRecord)
				+ LangUtils.format("%s integer primary key, ", kRecordID)
				+ LangUtils.format("%s text) ", kRecordLastModified);
				
		return createTable(createSql);
	}

	/**
	 * _ID is an integer primary key, so SQLite assigns it when insertContact leaves it out.
	 */
	private boolean createContactsTable() {
		String createSql = LangUtils.format(
				"create table if not exists %s ( ",
				"Contacts")
				+ LangUtils.format("%s integer primary key, ",
						"_ID")
				+ LangUtils.format("%s text, ", "name")
				+ LangUtils.format("%s text, ", "avatar")
				+ LangUtils.format("%s integer, ", "puid")
				+ LangUtils.format("%s integer default 0, ",
						"email_primary")
				+ LangUtils.format("%s integer, ", "type")
				+ LangUtils.format("%s text, ",	"addr")
				+ LangUtils.format("%s integer) ", "is_fb_f");
		return createTable(createSql);
	}

	/**
	 * 按条件获取contact
	 * 
	 * @return 没有结果时返回null
	 */
	public ArrayList<KiwiContact> contactsWithFilter(String filter,
			Object[] params, String group, String order) {
		ArrayList<HashMap<String, Object>> result = queryTable(
				"Contacts", null, filter, params,
				group, order);
		// A failed query gives null here, and an empty result, or one where no row converts, is
		// also turned into null below, so this method never returns an empty list.
		if (null == result) {
			return null;
		}
		ArrayList<KiwiContact> array = new ArrayList<KiwiContact>();
		for (HashMap<String, Object> dict : result) {
			KiwiContact contact = KiwiContact.contactFromPropertiesDictionary(dict);
			if (null != contact) {
				array.add(contact);
			}

		}
		if (array.size() <= 0) {
			array = null;
		}
		return array;
	}

	public KiwiContact contactByType(KiwiContact.KiwiContactType contactType,
			String address) {
		// The type is inlined as its enum ordinal and the address is bound as a parameter; only
		// the first match is returned.
		String filter = LangUtils.format("%s = %d and %s = ?",
				"type", contactType.ordinal(),
				"addr");
		ArrayList<KiwiContact> array = contactsWithFilter(filter, new Object[] { address }, null,
				null);
		return LangUtils.getFirstObj(array);
	}

	public ArrayList<KiwiContact> contactsByPUID(int puid) {
		String filter = LangUtils.format("%s = %d ",
				"puid", puid);
		ArrayList<KiwiContact> array = contactsWithFilter(filter, null,
				"addr", null);
		return array;
	}

	/**
	 * 用来获取该email相关的联系人, 用来寻找头像
	 * 
	 * @param email
	 * @return
	 */
	public ArrayList<KiwiContact> contactsByEmailForFindAvatar(String email) {
		String filter = LangUtils
				.format(
						"%s = ? ",
						"addr");
		filter += LangUtils.format(
				"and %s <> 'headpic_default' ", "avatar");
		// Only rows with type 1 and an avatar other than 'headpic_default' match; grouping by addr
		// keeps one row per address.
		filter += LangUtils.format("and %s = 1 ", "type");

		ArrayList<KiwiContact> array = contactsWithFilter(filter, new Object[] { email },
				"addr", null);
		return array;
	}

	/**
	 * 加载所有的联系人
	 */
	public ArrayList<KiwiContact> allContacts() {
		return contactsWithFilter(null, null, null, null);
	}

	/**
	 * 获取联系人数量
	 */
	public int countOfContacts() {
		return countForTable("Contacts");
	}

	public long insertContact(KiwiContact contact) {
		if (contact != null) {
			HashMap<String, Object> cdict = contact.propertiesDictionary();
			// Only the columns listed in kDBContactsKeys are copied, and _ID is dropped so the row
			// gets a fresh ID.
			ArrayList<String> as = new ArrayList<String>();
			for (int i = 0; i < KiwiDatabaseConfig.kDBContactsKeys.length; i++) {
				as.add(KiwiDatabaseConfig.kDBContactsKeys[i]);
			}
			HashMap<String, Object> dict = LangUtils.dictionaryWithValuesForKeys(cdict, as);
			dict.remove("_ID");
			return insertIntoTable(
					"Contacts",
					KiwiDatabaseConfig.dictToContentValues(dict));
		} else {
			LogUtils.e("contact is not valid ", contact);
		}
		// 0 means a null contact or an unopened database; Android's insertWithOnConflict reports
		// an insert error as -1 instead.
		return 0;
	}

	public ArrayList<KiwiContact> getDistinctContacts(boolean isFacebook) {
		ArrayList<HashMap<String, Object>> result = null;
		String filter = null;
		// Both branches group by puid and address and order by puid, then email_primary
		// descending, so the rows of one puid sit together with the primary address first.
		if (isFacebook) {
			result = queryTable(
					"Contacts",
					null,
					LangUtils.format("%s = ? or %s = ?",
							"type",
							"type"), new Integer[] {
							KiwiContact.KiwiContactType.KiwiContactTypeEmail.ordinal(),
							KiwiContact.KiwiContactType.KiwiContactTypeFBID.ordinal() },
					LangUtils.format("%s,%s", "puid",
							"addr"),
					LangUtils.format("%s,%s desc", "puid",
							"email_primary"));
		}

		else {
			filter = LangUtils.format("%s = %s",
					"type",
					KiwiContact.KiwiContactType.KiwiContactTypeEmail.ordinal());
			result = queryTable(
					"Contacts",
					null,
					filter,
					null,
					LangUtils.format("%s,%s", "puid",
							"addr"),
					LangUtils.format("%s,%s desc", "puid",
							"email_primary"));
		}

		ArrayList<KiwiContact> array = new ArrayList<KiwiContact>();
		// Unlike contactsWithFilter, a failed query yields an empty list here.
		if (null == result) {
			return array;
		}
		for (HashMap<String, Object> dict : result) {
			KiwiContact contact = KiwiContact
					.contactFromPropertiesDictionary(dict);
			// A row joins the previous contact's relatedContacts only when both share a nonzero
			// puid; for example rows (0, c), (7 primary, a), (7, b) give [c, a] with b related to
			// a.
			KiwiContact last = LangUtils.getLastObj(array);
			// 同一puid的联系人归并到前一个联系人的relatedContacts中
			if (null != last && last.getPuid() == contact.getPuid()
					&& contact.getPuid() != 0) {
				if (null == last.relatedContacts()) {
					last.setRelatedContacts(new ArrayList<KiwiContact>());
				}
				last.relatedContacts().add(contact);

			} else {
				array.add(contact);
			}

		}
		return array;

	}

	/**
	 * 判断是否有联系人存在
	 * 
	 * @param contact
	 * @return boolean true- 存在，false- 不存在
	 */
	public boolean containsContact(KiwiContact contact) {
		boolean result = false;
		if (contact != null) {
			String sql = LangUtils.format(
					"select count(*) from %s where %s = %d and %s = ?",
					"Contacts",
					"type", contact.getType().ordinal(),
					"addr");
			ArrayList<HashMap<String, Object>> dict = query(sql, new Object[] { contact.getAddress() });

			HashMap<String, Object> first = LangUtils.getFirstObj(dict);
			// count(*) gives one column, which query returns as a Long, so any positive value
			// means a contact with that type and address exists.
			Object count = (first == null || first.isEmpty()) ? null : first.values().iterator().next();
			if (count instanceof Number && ((Number) count).longValue() > 0) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * 清空所有联系人信息
	 * 
	 * @return boolean
	 */
	public boolean deleteAllContacts() {
		// Returns false when the table was already empty, since deleteFromTable needs at least one
		// deleted row.
		return deleteFromTable("Contacts", null,
				null);
	}

	public ArrayList<HashMap<String, Object>> getLocalContactRecords() {
		ArrayList<HashMap<String, Object>> records = queryTable(kTableRecord,
				null, null, null, null, null);
		return records;
	}

	public long addLocalContactRecord(HashMap<String, Object> content) {
		// Replacing on conflict makes re-adding an existing _id overwrite its last_modified
		// instead of failing.
		return insertIntoTable(kTableRecord,
				KiwiDatabaseConfig.dictToContentValues(content), Conflict.ConflictReplace);
	}

	public boolean checkIfNeedUploadRecord(HashMap<String, Object> content) {
		// True when no stored row has this id with a last_modified at or after the given one,
		// meaning the record is new or stored with an older value; both values are bound as
		// strings, so the comparison is textual.
		String filter = LangUtils.format("%s = ? and %s >= ?", kRecordID,
				kRecordLastModified);
		ArrayList<HashMap<String, Object>> result = queryTable(kTableRecord, null,
				filter, new Object[] { content.get(kRecordID), content.get(kRecordLastModified) },
				null, null);

		return LangUtils.isEmpty(result);
	}

	public boolean deleteLocalContactRecord(HashMap<String, Object> content) {
		String filter = LangUtils
				.format("%s = ?", kRecordID);
		// String.valueOf turns a missing _id into the text 'null'.
		return deleteFromTable(kTableRecord, filter,
				new String[] { String.valueOf(content.get(kRecordID)) });
	}

	public static final String kRecordID = "_id";
	public static final String kRecordLastModified = "last_modified";
	public static final String kTableRecord = "record";
}
