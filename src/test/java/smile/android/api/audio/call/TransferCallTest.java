package smile.android.api.audio.call;

import static org.junit.Assert.assertEquals;
import static smile.android.api.audio.call.CallTestSupport.*;
import static smile.android.api.audio.call.SecondLineSupport.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.smile.telephony.CTIPort;
import com.smile.telephony.ResourceManager;
import com.smile.telephony.sip.SipPort;

import smile.TabsTestSupport;
import smile.ringotel.it.R;

@RunWith(RobolectricTestRunner.class)
public class TransferCallTest {
    @After
    public void tearDown() throws Exception {
        stopAll();
    }

    /**
     * dave's call picked up during the call with bob (held); bob resumed (dave held), transfer on
     * the held line's strip connects bob and dave and alice leaves; bob hanging up ends dave's call
     */
    @Test
    public void transferConnectsBobAndDave() throws Exception {
        secondCall("dave");
        pickUp();
        // With bob resumed and dave held, the held line's strip offers the transfer.
        TabsTestSupport.press(main.findViewById(R.id.ivPause));
        await("line2", 4);
        TabsTestSupport.press(main.findViewById(R.id.btTransferOnHold));
        await("line1", 0);
        await("line2", 0);
        assertEquals(0, client().getLine("line1").getState());
        assertEquals(0, client().getLine("line2").getState());
        // the phone's SIP channels of bob's and dave's calls are routed to each other
        int bridged = 0;
        for (CTIPort d : new ResourceManager("transfer").getPortDrivers())
            if (d.getPort() instanceof SipPort && d.getRoutedPort() != null && d.getRoutedPort().getPort() instanceof SipPort) bridged++;
        assertEquals(2, bridged);
        bob.send("state?");
        bob.await("EV LINE line1 3 .*", 5000);
        // dave's SecondClient (SecondLineSupport keeps it in secondCaller)
        secondCaller.send("state?");
        secondCaller.await("EV LINE line1 3 .*", 5000);
        bob.send("drop");
        secondCaller.await("EV STATE line1 0 .*", 10000);
    }
}
