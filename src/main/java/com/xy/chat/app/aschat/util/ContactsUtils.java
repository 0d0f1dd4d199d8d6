/*
 * Reads the device phone book and maps a caller number to a contact name. getContacts loads every
 * phone-number row as a map with "name" and "number" keys. switchContract needs READ_CONTACTS,
 * loads that whole list on each call and returns the name of the first entry whose number
 * PhoneNumberUtils.compare treats as equal.
 */
package com.xy.chat.app.aschat.util;

import android.Manifest;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.support.v4.content.ContextCompat;

import com.xy.chat.app.aschat.context.ApplicationContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ContactsUtils {

    public static List<Map<String, Object>> getContacts() {
        //姓名、电话.注意权限
        List<Map<String, Object>> contacts = new ArrayList<Map<String, Object>>();
        ContentResolver cr = ApplicationContext.getCurrentActivity().getContentResolver();
        // Each row is one phone number, so a contact with several numbers appears once per number;
        // a null cursor leaves the list empty.
        Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                Map<String, Object> map = new HashMap<String, Object>();
                map.put("name", name);
                map.put("number", number);
                contacts.add(map);
            }
            cursor.close();
        }
        return contacts;
    }

    public static String switchContract(String fromMsisdn) {
        // Blank input returns a fixed placeholder string instead of the number.
        if (StringUtils.isBlank(fromMsisdn)) {
            return "未知号码";
        }
        //判断权限
        int matchContract = ContextCompat.checkSelfPermission(ApplicationContext.getCurrentActivity(), Manifest.permission.READ_CONTACTS);
        // Without the contacts permission the number is returned unchanged and no query is made.
        if (matchContract != PackageManager.PERMISSION_GRANTED) {
            return fromMsisdn;
        }
        List<Map<String, Object>> contactListObj = ContactsUtils.getContacts();
        if (contactListObj != null && contactListObj.size() > 0) {
            for (Map<String, Object> map : contactListObj) {
                String phoneAdress = (String) map.get("number");
                // compare tolerates formatting differences such as separators; if no row matches,
                // the original number is returned.
                if (!StringUtils.isBlank(phoneAdress) && PhoneNumberUtils.compare(fromMsisdn, phoneAdress)) {
                    fromMsisdn = (String) map.get("name");
                    break;
                }
            }
        }
        return fromMsisdn;
    }

}
