package smile.cti.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * alice's contacts and contact groups through ClientConnector at the stand-in.
 */
public class ContactsTest {

	private static ClientConnector client;

	@BeforeClass
	public static void start() throws Exception {
		client = ClientTestSupport.start();
		assertTrue(client.signIn("alice", "alice-pass".toCharArray(), "", false));
	}

	@AfterClass
	public static void stop() throws Exception {
		ClientTestSupport.stop();
	}

	private static Set<String> names(List<ContactInfo> contacts) {
		Set<String> names = new HashSet<String>();
		for (ContactInfo c : contacts) {
			names.add(c.getName());
		}
		return names;
	}

	/**
	 * The contact (not in the seed) of the given name, as the client holds it
	 */
	private static ContactInfo named(String name) {
		for (ContactInfo c : client.getContacts()) {
			if (name.equals(c.getName())) {
				return c;
			}
		}
		return null;
	}

	/**
	 * After sign-in the directory users, alice's own contacts and her group "Team" are there
	 */
	@Test
	public void contactListAndGroupsArrive() throws Exception {
		assertTrue(names(client.getContacts()).containsAll(Arrays.asList("Bob Baker", "Carol Chen", "Dave Dunn", "Pat Plumber", "Quinn Supplier")));
		assertEquals(new HashSet<Object>(Arrays.asList("Team")), new HashSet<Object>(client.getContactListNames()));
		assertEquals(Arrays.asList("bob", "carol"), client.getContactList("Team"));
	}

	/**
	 * A search at the server finds the user by the start of a name
	 */
	@Test
	public void findContact() throws Exception {
		assertEquals(new HashSet<String>(Arrays.asList("Carol Chen")), names(client.findContacts("car")));
	}

	/**
	 * A contact alice creates, renames and deletes is so at the server: a full reload shows it
	 */
	@Test
	public void createUpdateDeleteContact() throws Exception {
		ContactInfo contact = ContactInfo.createContact(null);
		contact.setName("Zed Zimmer");
		contact.setCustomDetail("Phone", "+15550009009");
		client.createContact(contact, false);
		assertNotNull(contact.getGlobalId());
		client.reloadObjects();
		assertNotNull(named("Zed Zimmer"));

		contact = named("Zed Zimmer");
		contact.setName("Zed Zimmermann");
		client.setContactInfo(contact, false);
		client.reloadObjects();
		assertNull(named("Zed Zimmer"));
		assertEquals("+15550009009", named("Zed Zimmermann").getPrimaryPhoneNumber());

		client.deleteContact(named("Zed Zimmermann"));
		client.reloadObjects();
		assertNull(named("Zed Zimmermann"));
	}
}
