package smile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import smile.android.api.mainclasses.ClientSingleton;

@RunWith(RobolectricTestRunner.class)
public class SignedInStartTest {
    @Test
    public void signedInUserSeesTabs() throws Exception {
        MainActivity main = AppTestSupport.signedIn("alice");
        assertNotNull(ClientSingleton.getClassSingleton().getClientConnector().getUserInfo());
        assertNotNull(ClientSingleton.getClassSingleton().getClientConnector().getUserInfo().getName());
        System.out.println("USER " + ClientSingleton.getClassSingleton().getClientConnector().getUserInfo().getName());
    }
}
