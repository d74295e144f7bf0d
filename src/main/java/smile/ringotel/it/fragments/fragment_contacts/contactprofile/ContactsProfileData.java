package smile.ringotel.it.fragments.fragment_contacts.contactprofile;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.contactdetails.TypeConstantsIT;
import smile.cti.client.ContactInfo;

/**
 * Builds the row list for the contact profile screen; -5 rows open a section, -10 rows close it,
 * and other type values label the row source.
 */
public class ContactsProfileData {
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy") ;
	private static final Hashtable<String, String> contact_names = new Hashtable<String, String>();
	private static final Hashtable<String, String> contact_ns = new Hashtable<String, String>();
	private static final Hashtable<String, String> contact_jobs = new Hashtable<String, String>();
	private static final Hashtable<String, String> contact_js = new Hashtable<String, String>();
	private static final Hashtable<String, String> contact_addresses = new Hashtable<String, String>();
	private static final String CONTACT_ABOUT = "contact_about";
	private static final String CONTACT_NUMBER = "contact_number";
	private static final String CONTACT_FULLNAME = "contact_fullname";

	/**
	 * Keyed by detail type, each holding that type's values; these tables are static, so they
	 * outlive a single getUserList call.
	 */
	private static final Hashtable<String, List> contacts = new Hashtable<>();
	private static final Hashtable<String, List> jobs = new Hashtable<>();
	private static final Hashtable<String, List> addresses = new Hashtable<>();

	@SuppressWarnings("unchecked")
	public static List<Detail> getUserList(ContactInfo contactInfo) {
		Context ctx = ClientSingleton.getApplicationContext();
		List<Detail> data = new ArrayList<Detail>();
		contacts.clear();
		jobs.clear();
		addresses.clear();
		// Row order here is the display order: name, group, number and about, each block separated
		// by -10 rows.
		data.add(new Detail(-5, "", ""));
		data.add(new Detail(-1, ctx.getString(ClientSingleton.getClassSingleton().getStringResourceId(CONTACT_FULLNAME)),
				contactInfo.getFullName()));

		ContactInfo.Detail customDetail = contactInfo.getCustomDetail("Group");

		data.add(new Detail(-10, "", ""));
		data.add(new Detail(-1, ctx.getString(ClientSingleton.getClassSingleton().getStringResourceId(CONTACT_FULLNAME)),
				customDetail != null ? customDetail.toString() : ""));
		data.add(new Detail(-10, "", ""));

		data.add(new Detail(-1, ctx.getString(ClientSingleton.getClassSingleton().getStringResourceId(CONTACT_NUMBER)),
				contactInfo.getNumber()));
		data.add(new Detail(-10, "", ""));
		data.add(new Detail(-1, ctx.getString(ClientSingleton.getClassSingleton().getStringResourceId(CONTACT_ABOUT)),
				contactInfo.getDescription()));

		String[] contact_types = TypeConstantsIT.CONTACT_TYPES;
		for (int i = 0; i < contact_types.length; i++) {
			String type = contact_types[i];

			ContactInfo.Detail detail = contactInfo.getCustomDetail(type);
			// Types that are missing or have a null value add no entry, so they produce no row.
			if (detail != null && detail.getValue() != null) {
				setPhone(type, detail.getValue().toString());
			}
		}

		String[] contact_addresses = TypeConstantsIT.CONTACT_ADDRESSES;
		for (int i = 0; i < contact_addresses.length; i++) {
			String type = contact_addresses[i];

			ContactInfo.Detail detail = contactInfo.getCustomDetail(type);
			if (detail != null && detail.getValue() != null) {
				setAddress(type, detail.getValue().toString());
			}
		}

		String[] contact_jobs = TypeConstantsIT.CONTACT_JOBS;
		for (int i = 0; i < contact_jobs.length; i++) {
			String type = contact_jobs[i];

			ContactInfo.Detail detail = contactInfo.getCustomDetail(type);
			if (detail != null && detail.getValue() != null) {
				setJob(type, detail.getValue().toString());
			}
		}

		// 0 = phones, 1 = jobs, 2 = addresses
		setData(data, 0);
		setData(data, 1);
		setData(data, 2);

		ContactInfo.Detail descriptionDetail = contactInfo.getDescriptionDetail();
		if (descriptionDetail != null && descriptionDetail.getValue() != null) {
			data.add(new Detail(-5, "", ""));
			data.add(new Detail(-1, ctx.getString(ClientSingleton.getClassSingleton().getStringResourceId("contact_about")),
					descriptionDetail.getValue().toString()));
			data.add(new Detail(-10, "", ""));
		}

		return data;
	}

	/**
	 * src 0 or any unrecognised value uses phones; 1 uses jobs; 2 uses addresses.
	 */
	@SuppressWarnings("unchecked")
	private static void setData(List<Detail> data, int src) {
		Hashtable contactJobs = contacts;
		Hashtable jobNames = contact_names;
		String[] fields = TypeConstantsIT.CONTACT_TYPES;

		if (src == 1) {
			contactJobs = jobs;
			jobNames = contact_jobs;
			fields = TypeConstantsIT.CONTACT_JOBS;
		}

		if (src == 2) {
			contactJobs = addresses;
			jobNames = contact_addresses;
			fields = TypeConstantsIT.CONTACT_ADDRESSES;
		}

		// Rows follow the order of the fields array, not the order the values were stored in.
		if (!contactJobs.isEmpty()) {
			// the section is wrapped in -5 (start) and -10 (end) marker rows
			boolean delimiter = false;
			int N = fields.length;
			for (int i = 0; i < N; i++) {
				String field = fields[i];

				if (contactJobs.containsKey(field)) {
					// The -5 opener is added only once at least one field matches, and -10 only if
					// -5 was added, so an empty section adds no rows.
					if (!delimiter) {
						data.add(new Detail(-5, "", ""));
						delimiter = true;
					}

					List<String> phs = (List<String>) contactJobs.get(field);
					String fo = (String) jobNames.get(field);
					for (String f : phs) {
						data.add(new Detail(src, fo, f));
					}
				}
			}
			if (delimiter) {
				data.add(new Detail(-10, "", ""));
			}
		}
	}

	/**
	 * The first argument is the table key (the detail type) and the second is the value stored
	 * under it.
	 */
	private static void setPhone(String number, String type) {
		Hashtable<String, List> table = contacts;
		List<String> nums = table.get(number);
		if (nums != null) {
			if (!nums.contains(type)) {
				// A repeated value is ignored, and a new value goes to index 0, so the latest
				// value is listed first.
				nums.add(0, type);
			}
		} else {
			nums = new ArrayList<String>();
			nums.add(type);
			table.put(number, nums);
		}
	}

	private static void setAddress(String number, String type) {
		Hashtable<String, List> table = addresses;
		List<String> nums = table.get(number);
		if (nums != null) {
			if (!nums.contains(type)) {
				nums.add(0, type);
			}
		} else {
			nums = new ArrayList<String>();
			nums.add(type);
			table.put(number, nums);
		}
	}

	private static void setJob(String number, String type) {
		Hashtable<String, List> table = jobs;
		List<String> nums = table.get(number);
		if (nums != null) {
			if (!nums.contains(type)) {
				nums.add(0, type);
			}
		} else {
			nums = new ArrayList<String>();
			nums.add(type);
			table.put(number, nums);
		}
	}

}
