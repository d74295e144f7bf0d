/*
 * Builds the ordered list of rows that a contact profile screen shows for one ContactInfo.
 * getUserList clears the per-type value tables and adds fixed rows for full name, group, number
 * and about. For each known phone, address and job type it then records the localized label and
 * passes any value to setPhone, setAddress or setJob. Finally setData appends one section per
 * non-empty table. All state lives in static Hashtables, so each call overwrites what the previous
 * call left.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.contactdetails.TypeConstantsIT;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.R;

public class ContactsProfileData {
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy") ;
	/**
	 * Label tables map a type string to its localized display label; getUserList refills them on
	 * every call and nothing here clears them.
	 */
	private static final Hashtable<String, String> contact_names = new Hashtable<String, String>();
	private static final Hashtable<String, String> typeByPhoneLabel = new Hashtable<String, String>();
	private static final Hashtable<String, String> contact_jobs = new Hashtable<String, String>();
	private static final Hashtable<String, String> typeByJobLabel = new Hashtable<String, String>();
	private static final Hashtable<String, String> contact_addresses = new Hashtable<String, String>();
	private static final String CONTACT_ABOUT = "contact_about";
	private static final String CONTACT_NUMBER = "contact_number";
	private static final String CONTACT_FULLNAME = "contact_fullname";
	private static final String CONTACT_GROUP = "contact_group";

	/**
	 * Value tables map a type string to a list of distinct values for the current contact; each is
	 * cleared at the start of getUserList.
	 */
	private static final Hashtable<String, List> contacts = new Hashtable<>();
	private static final Hashtable<String, List> jobs = new Hashtable<>();
	private static final Hashtable<String, List> addresses = new Hashtable<>();

	@SuppressWarnings("unchecked")
	public static List<Detail> getUserList(ContactInfo contactInfo) {
		Context ctx = ClientSingleton.getApplicationContext();
		List<Detail> data = new ArrayList<Detail>();
		// Clearing first keeps values of the previously shown contact out of this list.
		contacts.clear();
		jobs.clear();
		addresses.clear();
		data.add(new Detail(-5, "", ""));
		data.add(new Detail(-1, ctx.getString(ClientSingleton.getClassSingleton().getStringResourceId(CONTACT_FULLNAME)),
				contactInfo.getFullName()));

		// The group comes from the custom detail named "Group"; when it is absent the row still
		// appears with an empty value.
		ContactInfo.Detail customDetail = contactInfo.getCustomDetail("Group");

		data.add(new Detail(-10, "", ""));
		data.add(new Detail(-1, ctx.getString(ClientSingleton.getClassSingleton().getStringResourceId(CONTACT_GROUP)),
				customDetail != null ? customDetail.toString() : ""));
		data.add(new Detail(-10, "", ""));

		data.add(new Detail(-1, ctx.getString(ClientSingleton.getClassSingleton().getStringResourceId(CONTACT_NUMBER)),
				contactInfo.getNumber()));
		data.add(new Detail(-10, "", ""));
		data.add(new Detail(-1, ctx.getString(ClientSingleton.getClassSingleton().getStringResourceId(CONTACT_ABOUT)),
				contactInfo.getDescription()));

		// The resource arrays hold the display labels at the same positions as the type arrays.
		String[] phoneTypes = TypeConstantsIT.CONTACT_TYPES;
		String[] phoneLabels = ctx.getResources().getStringArray(R.array.contact_types);
		// Each label array must have at least as many entries as its type array, or indexing
		// phoneLabels[i] throws.
		for (int i = 0; i < phoneTypes.length; i++) {
			String type = phoneTypes[i];
			contact_names.put(type, phoneLabels[i]);

			ContactInfo.Detail detail = contactInfo.getCustomDetail(type);
			// A type with no detail or a null value never enters the table, so setData leaves it
			// out.
			if (detail != null && detail.getValue() != null) {
				setPhone(type, detail.getValue().toString());
			}
		}

		String[] addressTypes = TypeConstantsIT.CONTACT_ADDRESSES;
		String[] addressLabels = ctx.getResources().getStringArray(R.array.contact_addresses);
		for (int i = 0; i < addressTypes.length; i++) {
			String type = addressTypes[i];
			contact_addresses.put(type, addressLabels[i]);

			ContactInfo.Detail detail = contactInfo.getCustomDetail(type);
			if (detail != null && detail.getValue() != null) {
				setAddress(type, detail.getValue().toString());
			}
		}

		String[] jobTypes = TypeConstantsIT.CONTACT_JOBS;
		String[] jobLabels = ctx.getResources().getStringArray(R.array.contact_jobs);
		for (int i = 0; i < jobTypes.length; i++) {
			String type = jobTypes[i];
			contact_jobs.put(type, jobLabels[i]);

			ContactInfo.Detail detail = contactInfo.getCustomDetail(type);
			if (detail != null && detail.getValue() != null) {
				setJob(type, detail.getValue().toString());
			}
		}

		// 0 = phones, 1 = jobs, 2 = addresses
		setData(data, 0);
		setData(data, 1);
		setData(data, 2);

		// The description section, with its own markers, is added only when the contact has a
		// non-null description value.
		ContactInfo.Detail descriptionDetail = contactInfo.getDescriptionDetail();
		if (descriptionDetail != null && descriptionDetail.getValue() != null) {
			data.add(new Detail(-5, "", ""));
			data.add(new Detail(-1, ctx.getString(ClientSingleton.getClassSingleton().getStringResourceId("contact_about")),
					descriptionDetail.getValue().toString()));
			data.add(new Detail(-10, "", ""));
		}

		return data;
	}

	@SuppressWarnings("unchecked")
	private static void setData(List<Detail> data, int src) {
		Hashtable valuesByType = contacts;
		Hashtable labelsByType = contact_names;
		String[] fields = TypeConstantsIT.CONTACT_TYPES;

		if (src == 1) {
			valuesByType = jobs;
			labelsByType = contact_jobs;
			fields = TypeConstantsIT.CONTACT_JOBS;
		}

		if (src == 2) {
			valuesByType = addresses;
			labelsByType = contact_addresses;
			fields = TypeConstantsIT.CONTACT_ADDRESSES;
		}

		// An empty table adds nothing, not even the marker rows.
		if (!valuesByType.isEmpty()) {
			// the section is wrapped in -5 (start) and -10 (end) marker rows
			boolean delimiter = false;
			int N = fields.length;
			for (int i = 0; i < N; i++) {
				String field = fields[i];

				if (valuesByType.containsKey(field)) {
					if (!delimiter) {
						data.add(new Detail(-5, "", ""));
						delimiter = true;
					}

					List<String> values = (List<String>) valuesByType.get(field);
					String label = (String) labelsByType.get(field);
					for (String f : values) {
						// The row type is src itself, so the consumer can tell which section a row
						// belongs to.
						data.add(new Detail(src, label, f));
					}
				}
			}
			if (delimiter) {
				data.add(new Detail(-10, "", ""));
			}
		}
	}

	/**
	 * The first value of a type creates its list, a later distinct value is inserted at the front,
	 * and a repeated value is ignored. For example, adding "a", "b", "a" gives ["b", "a"].
	 */
	private static void setPhone(String type, String value) {
		Hashtable<String, List> table = contacts;
		List<String> values = table.get(type);
		if (values != null) {
			if (!values.contains(value)) {
				values.add(0, value);
			}
		} else {
			values = new ArrayList<String>();
			values.add(value);
			table.put(type, values);
		}
	}

	/**
	 * Same insertion rules as setPhone, applied to the address table.
	 */
	private static void setAddress(String type, String value) {
		Hashtable<String, List> table = addresses;
		List<String> values = table.get(type);
		if (values != null) {
			if (!values.contains(value)) {
				values.add(0, value);
			}
		} else {
			values = new ArrayList<String>();
			values.add(value);
			table.put(type, values);
		}
	}

	/**
	 * Same insertion rules as setPhone, applied to the job table.
	 */
	private static void setJob(String type, String value) {
		Hashtable<String, List> table = jobs;
		List<String> values = table.get(type);
		if (values != null) {
			if (!values.contains(value)) {
				values.add(0, value);
			}
		} else {
			values = new ArrayList<String>();
			values.add(value);
			table.put(type, values);
		}
	}

}
